// mlplayer-jni content lists: the CMContenthandler natives (items, head items, kind, the like
// Rating) shared by CMBrowser, CMFavorites, CMSearch and CMRecentContent; CMBrowser's course and
// news requests; CMRecentContent; CMFavorites, the favourites kept on the device, and CMMyFavorites,
// the server's; TBrowserItem.Refresh/Update; CMCourseCategory, the course category tree; the
// learning subjects (CMSubjectList, their courses and exams).
#include "engine.h"

#include <ctime>

LIST_NATIVES(CMContenthandler, TBrowserItem);

// 1 for courseware (a course item of model 1), which Java reads into a TCoursewareItem; else 0.
static jint GetItemKind(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return 0;
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    if (i < 0 || size_t(i) >= items.size()) return 0;
    const json& it = items[size_t(i)];
    return AsString(it.value("flag", json())) == "course" && AsInt(it.value("model", json())) == 1;
}

static json Head(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    json v = o->props.value("head", json());
    return v.is_array() ? v : json::array();
}

static jint GetHeadItemCount(JNIEnv* e, jobject thiz) { return jint(Head(e, thiz).size()); }

static jboolean GetHeadItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json head = Head(e, thiz);
    return i >= 0 && size_t(i) < head.size() && Fill(e, item, head[size_t(i)]);
}

// A like of the course: message 6 OnRating(likes now, code); -14 for a second like.
static jboolean Rating(JNIEnv* e, jobject thiz, jstring id) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string course = Str(e, id);
    Run(o, [course](Obj&) {
        json out;
        int code = Http(Api("course/like"), {{"id", course}}, out);
        return Msg{6, AsInt(out.value("pv", json())), code};
    });
    return JNI_TRUE;
}

static Natives gHandlerRows("CMContenthandler", {
    {"Rating", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(Rating)},
    {"GetItemKind", "(I)I", reinterpret_cast<void*>(GetItemKind)},
    {"GetHeadItemCount", "()I", reinterpret_cast<void*>(GetHeadItemCount)},
    {"GetHeadItem", "(I" BIZ "TBrowserItem;)Z", reinterpret_cast<void*>(GetHeadItem)},
});

// browse {type: course|news, id: category, order: news|hots|values, mode: position}
static jboolean Request(JNIEnv* e, jobject thiz, jstring type, jstring id) {
    return ListRequest(e, thiz, "browse", {{"type", Str(e, type)}, {"id", Str(e, id)}});
}

static jboolean RequestByOrder(JNIEnv* e, jobject thiz, jstring type, jstring id, jstring order) {
    return ListRequest(e, thiz, "browse", {{"type", Str(e, type)}, {"id", Str(e, id)}, {"order", Str(e, order)}});
}

// The courses of the user's position (the side menu's job courses).
static jboolean RequestPisitionCourse(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "browse", {{"type", "course"}, {"mode", "position"}});
}

// The courses of a learning subject (the type is always "course").
static jboolean RequestBySubject(JNIEnv* e, jobject thiz, jstring, jstring id) {
    return ListRequest(e, thiz, "subject/courses", {{"id", Str(e, id)}});
}

// The courses with a tag (mark).
static jboolean RequestMarkClass(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "mark/courses", {{"id", Str(e, id)}});
}

// One courseware or news item, as the only item of the list (a player opened by id).
static jboolean RequestCoursewareById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "courseware", {{"id", Str(e, id)}});
}

static jboolean RequestNewsById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "news/item", {{"id", Str(e, id)}});
}

#define S "Ljava/lang/String;"
static Natives gBrowserRows("CMBrowser", {
    {"RequestCoursewareById", "(" S ")Z", reinterpret_cast<void*>(RequestCoursewareById)},
    {"RequestNewsById", "(" S ")Z", reinterpret_cast<void*>(RequestNewsById)},
    {"Request", "(" S S ")Z", reinterpret_cast<void*>(Request)},
    {"RequestByOrder", "(" S S S ")Z", reinterpret_cast<void*>(RequestByOrder)},
    {"RequestPisitionCourse", "()Z", reinterpret_cast<void*>(RequestPisitionCourse)},
    {"RequestBySubject", "(" S S ")Z", reinterpret_cast<void*>(RequestBySubject)},
    {"RequestMarkClass", "(" S ")Z", reinterpret_cast<void*>(RequestMarkClass)},
});

// What the user studied lately, the latest first.
static jboolean RecentUpdate(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "recent", json::object()); }

static Natives gRecentRows("CMRecentContent", {
    {"Update", "()Z", reinterpret_cast<void*>(RecentUpdate)},
});

// ---------------------------------------------------------------- favourites

static auto& gFavorites = *new std::weak_ptr<Obj>;   // the CMFavorites object, told when the server's favourites change

static ObjPtr Favorites(JNIEnv*, ObjPtr o) {
    o->props["db"] = "favorites";
    o->paging.end = true;
    gFavorites = o;
    return o;
}
static Init gFavInit("CMFavorites", Favorites);

static bool IsFavorite(const std::string& id) {
    json favs = DbGet("favorites");
    if (!favs.is_array()) return false;
    for (const json& f : favs)
        if (AsString(f.value("id", json())) == id) return true;
    return false;
}

// 1 added (at the end, as the newest, with isstore 1 and favoritedate), 2 there already, 0 not stored.
static jint AddFavorite(JNIEnv* e, jobject, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it || DataDir(e).empty()) return 0;
    json props;
    {
        std::lock_guard<std::mutex> l(it->mu);
        props = it->props;
    }
    std::string id = AsString(props.value("id", json()));
    if (id.empty()) return 0;
    if (IsFavorite(id)) return 2;
    char date[20];
    std::time_t now = std::time(nullptr);
    std::strftime(date, sizeof date, "%Y-%m-%d %H:%M", std::localtime(&now));
    props["isstore"] = 1;
    props["favoritedate"] = date;
    json favs = DbGet("favorites");
    if (!favs.is_array()) favs = json::array();
    favs.push_back(props);
    return DbPut("favorites", favs) ? 1 : 0;
}

static jboolean RemoveFavorite(JNIEnv* e, jobject, jint i) {
    DataDir(e);
    json favs = DbGet("favorites");
    if (!favs.is_array() || i < 0 || size_t(i) >= favs.size()) return JNI_FALSE;
    favs.erase(favs.begin() + i);
    return DbPut("favorites", favs);
}

static Natives gFavRows("CMFavorites", {
    {"nativeAddFavorite", "(" BIZ "TBrowserItem;)I", reinterpret_cast<void*>(AddFavorite)},
    {"nativeRemoveItem", "(I)Z", reinterpret_cast<void*>(RemoveFavorite)},
});

// The item's state kept on the device: isstore = whether it is among the favourites.
static jboolean ItemRefresh(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string id;
    {
        std::lock_guard<std::mutex> l(o->mu);
        id = AsString(o->props.value("id", json()));
    }
    bool stored = !id.empty() && IsFavorite(id);
    std::lock_guard<std::mutex> l(o->mu);
    o->props["isstore"] = stored ? 1 : 0;
    return JNI_TRUE;
}

// The item's values go to its copy among the favourites, if it is one.
static jboolean ItemUpdate(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json props;
    {
        std::lock_guard<std::mutex> l(o->mu);
        props = o->props;
    }
    json favs = DbGet("favorites");
    if (!favs.is_array()) return JNI_TRUE;
    for (json& f : favs) {
        if (AsString(f.value("id", json())) != AsString(props.value("id", json()))) continue;
        props["isstore"] = 1;
        props["favoritedate"] = f.value("favoritedate", json(""));
        f = props;
        return DbPut("favorites", favs);
    }
    return JNI_TRUE;
}

static Natives gItemRows("TBrowserItem", {
    {"Refresh", "()Z", reinterpret_cast<void*>(ItemRefresh)},
    {"Update", "()Z", reinterpret_cast<void*>(ItemUpdate)},
});

// CMMyFavorites: the server's favourites (message 3 with the code). The device's list follows:
// an added course joins it, a cancelled one leaves it, and CMFavorites reads its items again.
static jboolean MyFavorite(JNIEnv* e, jobject thiz, jstring id, bool add) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string course = Str(e, id);
    Run(o, [course, add](Obj&) {
        json out;
        int code = Http(Api(add ? "favorite/add" : "favorite/cancel"), {{"id", course}}, out);
        if (code != 0) return Msg{3, code};
        json favs = DbGet("favorites"), kept = json::array();
        for (json& f : favs.is_array() ? favs : json::array())
            if (AsString(f.value("id", json())) != course) kept.push_back(std::move(f));
        if (add && out.value("item", json()).is_object()) {
            char date[20];
            std::time_t now = std::time(nullptr);
            std::strftime(date, sizeof date, "%Y-%m-%d %H:%M", std::localtime(&now));
            json item = out["item"];
            item["isstore"] = 1;
            item["favoritedate"] = date;
            kept.push_back(item);
        }
        DbPut("favorites", kept);
        if (ObjPtr favorites = gFavorites.lock()) Post(*favorites, 2, 0);
        return Msg{3, 0};
    });
    return JNI_TRUE;
}
static jboolean AddMyFavorite(JNIEnv* e, jobject thiz, jstring id) { return MyFavorite(e, thiz, id, true); }
static jboolean CancelMyFavorite(JNIEnv* e, jobject thiz, jstring id) { return MyFavorite(e, thiz, id, false); }

static Natives gMyFavRows("CMMyFavorites", {
    {"AddFavorite", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(AddMyFavorite)},
    {"CancelFavorite", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(CancelMyFavorite)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});

// ---------------------------------------------------------------- course categories, downloads

static jboolean UpdateCourseCategories(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "coursecategory", json::object());
}

LIST_NATIVES(CMCourseCategory, CMCourseCategoryItem);
static Natives gCourseCatRows("CMCourseCategory", {
    {"UpdateCategoryList", "()Z", reinterpret_cast<void*>(UpdateCourseCategories)},
});

// A new CMCourseCategoryItem over a copy of child i, built with the (int handle) constructor.
static jobject CourseChild(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    auto child = std::make_shared<Obj>();
    {
        std::lock_guard<std::mutex> l(o->mu);
        json children = o->props.value("children", json());
        if (!children.is_array() || i < 0 || size_t(i) >= children.size()) return nullptr;
        child->props = children[size_t(i)];
    }
    jclass cls = e->GetObjectClass(thiz);
    jmethodID init = e->GetMethodID(cls, "<init>", "(I)V");
    jobject item = Failed(e) ? nullptr : e->NewObject(cls, init, NewHandle(child));
    e->DeleteLocalRef(cls);
    return Failed(e) ? nullptr : item;
}

static Natives gCourseCatItemRows("CMCourseCategoryItem", {
    {"ChildItemCount", "()I", reinterpret_cast<void*>(ChildCount)},
    {"GetChildItem", "(I)" BIZ "CMCourseCategoryItem;", reinterpret_cast<void*>(CourseChild)},
});

// The courses in the download list (the user's "downloads" document).
static jint DownloadCount(JNIEnv* e, jobject) {
    DataDir(e);
    json d = DbGet("downloads");
    return d.is_array() ? jint(d.size()) : 0;
}

static Natives gDownloadRows("CMCourseDownload", {
    {"GetItemCount", "()I", reinterpret_cast<void*>(DownloadCount)},
});

// ---------------------------------------------------------------- learning subjects

static jboolean SubjectList(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "subjects", json::object()); }

LIST_NATIVES(CMSubjectList, TSubjectListiItem);
static Natives gSubjectRows("CMSubjectList", {
    {"GetList", "()Z", reinterpret_cast<void*>(SubjectList)},
});

static jboolean ExamsBySubject(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "subject/exams", {{"id", Str(e, id)}});
}

static Natives gSubjectExamRows("CMExamList", {
    {"GetExamListBySubject", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(ExamsBySubject)},
});
