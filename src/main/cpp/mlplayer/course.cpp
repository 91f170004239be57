// mlplayer-jni course info: CMCourseInfo (a course as props["class"] and its coursewares as the list's
// items, TCoursewareItem), TClassItem (the course item with its star rating), the comment and like of
// a TBrowserItem, CMComment (the comments on a course, courseware or news item), CMRepalycomment (the
// replies to a comment) and CMReportData (study time of a courseware).
#include "engine.h"

LIST_NATIVES(CMCourseInfo, TCoursewareItem);

// course {id}: message 2 with the server's code; the course's own item is kept as props["class"].
static jboolean RequestCourseAndClass(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "course", {{"id", Str(e, id)}}, [](Obj& o, int code, const json& out) {
        if (code != 0) return;
        std::lock_guard<std::mutex> l(o.mu);
        o.props["class"] = out.value("class", json::object());
    });
}

static jboolean GetClassItem(JNIEnv* e, jobject thiz, jobject item) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    json cls;
    {
        std::lock_guard<std::mutex> l(o->mu);
        cls = o->props.value("class", json());
    }
    return cls.is_object() && Fill(e, item, cls);
}

// Courseware i takes the item's values.
static jboolean SetCourseware(JNIEnv* e, jobject thiz, jint i, jobject item) {
    ObjPtr o = Self(e, thiz), it = item ? Self(e, item) : nullptr;
    if (!o || !it) return JNI_FALSE;
    json props;
    {
        std::lock_guard<std::mutex> l(it->mu);
        props = it->props;
    }
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    if (i < 0 || size_t(i) >= items.size()) return JNI_FALSE;
    items[size_t(i)] = props;
    ListSetItems(*o, items);
    return JNI_TRUE;
}

// The mark that chooses the coursewares a download of the course takes (1 = taken).
static void SetCoursewareFlag(JNIEnv* e, jobject thiz, jint i, jint flag) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    if (i < 0 || size_t(i) >= items.size()) return;
    items[size_t(i)]["checkflag"] = flag;
    ListSetItems(*o, items);
}

#define WARE BIZ "TCoursewareItem;"
static Natives gInfoRows("CMCourseInfo", {
    {"RequestCourseAndClass", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(RequestCourseAndClass)},
    {"GetClassItem", "(" BIZ "TClassItem;)Z", reinterpret_cast<void*>(GetClassItem)},
    {"GetCourseware", "(I" WARE ")Z", reinterpret_cast<void*>(ListGet)},
    {"SetCourseware", "(I" WARE ")Z", reinterpret_cast<void*>(SetCourseware)},
    {"CoursewareCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"SetCoursewareFlag", "(II)V", reinterpret_cast<void*>(SetCoursewareFlag)},
});
#undef WARE

// ---------------------------------------------------------------- the course item

// This item takes the other item's values; returns this item.
static jobject CopyFromTBrowserItem(JNIEnv* e, jobject thiz, jobject other) {
    ObjPtr from = other ? Self(e, other) : nullptr;
    if (from) {
        json props;
        {
            std::lock_guard<std::mutex> l(from->mu);
            props = from->props;
        }
        Fill(e, thiz, props);
    }
    return thiz;
}

// The user's stars for the course (message 3 with the code); on success the item shows them
// (mystar) and the course's new mean (commonstar). -14 when the user rated it before.
static jboolean CommitStar(JNIEnv* e, jobject thiz, jint star) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [star](Obj& o) {
        std::string id;
        {
            std::lock_guard<std::mutex> l(o.mu);
            id = AsString(o.props.value("id", json()));
        }
        json out;
        int code = Http(Api("course/star"), {{"id", id}, {"star", star}}, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["mystar"] = out.value("mystar", json(star));
            o.props["commonstar"] = out.value("commonstar", json(0));
        }
        return Msg{3, code};
    });
    return JNI_TRUE;
}

// What the item's comment or like is about: a courseware (model 1) under its course (setid), else the item.
static json Target(const json& props) {
    std::string flag = AsString(props.value("flag", json())), id = AsString(props.value("id", json()));
    if (flag == "course" && AsInt(props.value("model", json())) == 1)
        return {{"flag", flag}, {"id", AsString(props.value("setid", json()))}, {"courseware", id}};
    return {{"flag", flag}, {"id", id}, {"courseware", ""}};
}

// The user's comment on the item: message 2 with the code; on success the item counts it.
static jboolean ItemSendComment(JNIEnv* e, jobject thiz, jstring text, jboolean anonymous) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string t = Str(e, text);
    bool anon = anonymous != JNI_FALSE;
    Run(o, [t, anon](Obj& o) {
        json args;
        {
            std::lock_guard<std::mutex> l(o.mu);
            args = Target(o.props);
        }
        args["text"] = t;
        args["anonymous"] = anon;
        json out;
        int code = Http(Api("comment"), args, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["commentcount"] = AsInt(o.props.value("commentcount", json())) + 1;
        }
        return Msg{2, code};
    });
    return JNI_TRUE;
}

// The user's like of the item (a courseware, else a course): message 6 with the code; -14 for a
// second like. On success the item shows it liked (israted).
static jboolean RatingCourseinfo(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [](Obj& o) {
        json target;
        {
            std::lock_guard<std::mutex> l(o.mu);
            target = Target(o.props);
        }
        bool ware = !AsString(target["courseware"]).empty();
        json out;
        int code = Http(Api(ware ? "courseware/like" : "course/like"), {{"id", target[ware ? "courseware" : "id"]}}, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["israted"] = true;
        }
        return Msg{6, 0, code};
    });
    return JNI_TRUE;
}

static Natives gBrowserItemRows("TBrowserItem", {
    {"SendComment", "(Ljava/lang/String;Z)Z", reinterpret_cast<void*>(ItemSendComment)},
    {"RatingCourseinfo", "()Z", reinterpret_cast<void*>(RatingCourseinfo)},
});

static Natives gClassRows("TClassItem", {
    {"CopyFromTBrowserItem", "(" BIZ "TBrowserItem;)" BIZ "TClassItem;", reinterpret_cast<void*>(CopyFromTBrowserItem)},
    {"CommitStar", "(I)Z", reinterpret_cast<void*>(CommitStar)},
});

// ---------------------------------------------------------------- comments

LIST_NATIVES(CMComment, TCommentItem);

// The comments on item id of flag (course, news, ...), on its courseware cwid when not "".
static jboolean RequestCommentList(JNIEnv* e, jobject thiz, jstring flag, jstring id, jstring cwid) {
    return ListRequest(e, thiz, "comments", {{"flag", Str(e, flag)}, {"id", Str(e, id)}, {"courseware", Str(e, cwid)}});
}

// Message 3 with the code.
static jboolean SendComment(JNIEnv* e, jobject thiz, jstring flag, jstring id, jstring cwid, jstring text, jboolean anonymous) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json args = {{"flag", Str(e, flag)}, {"id", Str(e, id)}, {"courseware", Str(e, cwid)}, {"text", Str(e, text)},
                 {"anonymous", anonymous != JNI_FALSE}};
    Run(o, [args](Obj&) {
        json out;
        return Msg{3, Http(Api("comment"), args, out)};
    });
    return JNI_TRUE;
}

// One comment by its id, as the only item of the list (a reply notice names only the comment).
static jboolean RequestCommentById(JNIEnv* e, jobject thiz, jstring flag, jstring commentId) {
    return ListRequest(e, thiz, "comment/item", {{"flag", Str(e, flag)}, {"id", Str(e, commentId)}});
}

// The user's like of a comment: message 6 with the code (-14 for a second like); on success the
// comment in the list counts it and shows it liked.
static jboolean CommentLike(JNIEnv* e, jobject thiz, jstring, jstring, jstring, jstring commentId) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string id = Str(e, commentId);
    Run(o, [id](Obj& o) {
        json out;
        int code = Http(Api("comment/like"), {{"id", id}}, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            json items = ListItems(o);
            for (json& it : items)
                if (AsString(it.value("id", json())) == id) {
                    it["pv"] = AsInt(it.value("pv", json())) + 1;
                    it["isliked"] = true;
                }
            ListSetItems(o, items);
        }
        return Msg{6, 0, code};
    });
    return JNI_TRUE;
}

#define S "Ljava/lang/String;"
static Natives gCommentRows("CMComment", {
    {"RequestCommentList", "(" S S S ")Z", reinterpret_cast<void*>(RequestCommentList)},
    {"SendComment", "(" S S S S "Z)Z", reinterpret_cast<void*>(SendComment)},
    {"RequestCommentById", "(" S S ")Z", reinterpret_cast<void*>(RequestCommentById)},
    {"CommentLike", "(" S S S S ")Z", reinterpret_cast<void*>(CommentLike)},
});

// ---------------------------------------------------------------- replies

LIST_NATIVES(CMRepalycomment, TRepalymentItem);

static jboolean RequestReplies(JNIEnv* e, jobject thiz, jstring flag, jstring commentId) {
    return ListRequest(e, thiz, "replies", {{"flag", Str(e, flag)}, {"id", Str(e, commentId)}});
}

// The user's reply to comment commentId (on item id of flag, courseware cwid): message 3 with the code.
static jboolean ReplyComment(JNIEnv* e, jobject thiz, jstring flag, jstring id, jstring cwid, jstring commentId, jstring text) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json args = {{"flag", Str(e, flag)}, {"id", Str(e, id)}, {"courseware", Str(e, cwid)}, {"comment", Str(e, commentId)},
                 {"text", Str(e, text)}};
    Run(o, [args](Obj&) {
        json out;
        return Msg{3, Http(Api("reply"), args, out)};
    });
    return JNI_TRUE;
}

static Natives gReplyRows("CMRepalycomment", {
    {"RequestRepalyCommentList", "(" S S ")Z", reinterpret_cast<void*>(RequestReplies)},
    {"ReplyComment", "(" S S S S S ")Z", reinterpret_cast<void*>(ReplyComment)},
});
#undef S

// ---------------------------------------------------------------- study reports

// The study of a courseware (TReportItem: id, type, time and duration in seconds, courseid):
// message 3 with the code; Getslearned then tells whether the courseware now counts as learned.
static jboolean Report(JNIEnv* e, jobject thiz, jobject item) {
    ObjPtr o = Self(e, thiz), it = item ? Self(e, item) : nullptr;
    if (!o || !it) return JNI_FALSE;
    DataDir(e);
    json args;
    {
        std::lock_guard<std::mutex> l(it->mu);
        args = it->props;
    }
    Run(o, [args](Obj& o) {
        json out;
        int code = Http(Api("report"), args, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["slearned"] = AsBool(out.value("learned", json(false)));
        }
        return Msg{3, code};
    });
    return JNI_TRUE;
}

static Natives gReportRows("CMReportData", {
    {"report", "(" BIZ "TReportItem;)Z", reinterpret_cast<void*>(Report)},
});
