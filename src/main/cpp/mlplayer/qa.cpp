// mlplayer-jni Q&A: CMQAList (question lists of TQAItem, ask, answer, reply, attention), CMQACategory
// (the question categories, handed out as CMQACategoryItem) and CMQuestionDetail (a question's
// answers, TAnswerItem, with the best answer kept apart in props["best"]; like, best answer).
#include "engine.h"

#define S "Ljava/lang/String;"

// Under o.mu: the item of the list (or the best answer) with item's id takes its values.
static void Replace(Obj& o, const json& item) {
    std::string id = AsString(item.value("id", json()));
    json items = ListItems(o);
    for (json& it : items)
        if (AsString(it.value("id", json())) == id) it = item;
    ListSetItems(o, items);
    auto best = o.props.find("best");
    if (best != o.props.end() && best->is_object() && AsString(best->value("id", json())) == id) *best = item;
}

// POST of a change: message what with the server's code (6: in arg2, as OnRating takes it). On
// success the answer's item, if any, replaces the one of the same id.
static jboolean Send(JNIEnv* e, jobject thiz, const char* path, json args, int what) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [path, args, what](Obj& o) {
        json out;
        int code = Http(Api(path), args, out);
        if (code == 0 && out.contains("item")) {
            std::lock_guard<std::mutex> l(o.mu);
            Replace(o, out["item"]);
        }
        return what == 6 ? Msg{6, 0, code} : Msg{what, code};
    });
    return JNI_TRUE;
}

// ---------------------------------------------------------------- CMQAList

// qa/list {view: new|my|myanswer|attention|category|search, ...}
static jboolean View(JNIEnv* e, jobject thiz, const char* view, json args = json::object()) {
    args["view"] = view;
    return ListRequest(e, thiz, "qa/list", args);
}
static jboolean GetNew(JNIEnv* e, jobject thiz) { return View(e, thiz, "new"); }
static jboolean GetMyQuestion(JNIEnv* e, jobject thiz) { return View(e, thiz, "my"); }
static jboolean GetMyAnswer(JNIEnv* e, jobject thiz) { return View(e, thiz, "myanswer"); }
static jboolean GetMyAttention(JNIEnv* e, jobject thiz) { return View(e, thiz, "attention"); }
static jboolean GetByCategory(JNIEnv* e, jobject thiz, jstring id) { return View(e, thiz, "category", {{"category", Str(e, id)}}); }

static jboolean Search(JNIEnv* e, jobject thiz, jstring flag, jstring category, jstring key) {
    return View(e, thiz, "search", {{"flag", Str(e, flag)}, {"category", Str(e, category)}, {"key", Str(e, key)}});
}

// The list becomes [the question]; 4 if there is none of this id.
static jboolean GetQuestionbyId(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "qa/question", {{"id", Str(e, id)}});
}

// AskQuestion(category, anonymous, reward, text, picture path, expert ids): message 3.
static jboolean AskQuestion(JNIEnv* e, jobject thiz, jstring category, jint anonymous, jint value, jstring text,
                            jstring image, jstring experts) {
    return Send(e, thiz, "qa/ask", {{"category", Str(e, category)}, {"anonymous", anonymous}, {"value", value},
        {"question", Str(e, text)}, {"image", FileBase64(Str(e, image))}, {"experts", Str(e, experts)}}, 3);
}

// AnswerQuestion(question id, anonymous, text[, picture path, ids of the users @-ed]): message 3.
static jboolean Answer(JNIEnv* e, jobject thiz, jstring id, jint anonymous, jstring text, jstring image, jstring at) {
    return Send(e, thiz, "qa/answer", {{"id", Str(e, id)}, {"anonymous", anonymous}, {"answer", Str(e, text)},
        {"image", FileBase64(Str(e, image))}, {"at", Str(e, at)}}, 3);
}
static jboolean AnswerText(JNIEnv* e, jobject thiz, jstring id, jint anonymous, jstring text) {
    return Answer(e, thiz, id, anonymous, text, nullptr, nullptr);
}

// ReplayQuestion(question id, anonymous, text, answer id): an answer to that answer's author, message 3.
static jboolean Reply(JNIEnv* e, jobject thiz, jstring id, jint anonymous, jstring text, jstring answer) {
    return Send(e, thiz, "qa/answer", {{"id", Str(e, id)}, {"anonymous", anonymous}, {"answer", Str(e, text)},
        {"replyto", Str(e, answer)}}, 3);
}

// Follows the question or stops following it: message 6; the list's item takes the new state.
static jboolean AttentionQuestion(JNIEnv* e, jobject thiz, jstring id) {
    return Send(e, thiz, "qa/attention", {{"id", Str(e, id)}}, 6);
}

LIST_NATIVES(CMQAList, TQAItem);
static Natives gQARows("CMQAList", {
    {"GetNew", "()Z", reinterpret_cast<void*>(GetNew)},
    {"GetMyQuestion", "()Z", reinterpret_cast<void*>(GetMyQuestion)},
    {"GetMyAnswer", "()Z", reinterpret_cast<void*>(GetMyAnswer)},
    {"GetMyAttention", "()Z", reinterpret_cast<void*>(GetMyAttention)},
    {"GetByCategory", "(" S ")Z", reinterpret_cast<void*>(GetByCategory)},
    {"GetAllQAByCategoryId", "(" S ")Z", reinterpret_cast<void*>(GetByCategory)},
    {"Search", "(" S S S ")Z", reinterpret_cast<void*>(Search)},
    {"GetQuestionbyId", "(" S ")Z", reinterpret_cast<void*>(GetQuestionbyId)},
    {"AskQuestion", "(" S "II" S S S ")Z", reinterpret_cast<void*>(AskQuestion)},
    {"AnswerQuestion", "(" S "I" S ")Z", reinterpret_cast<void*>(AnswerText)},
    {"AnswerQuestion", "(" S "I" S S S ")Z", reinterpret_cast<void*>(Answer)},
    {"ReplayQuestion", "(" S "I" S S ")Z", reinterpret_cast<void*>(Reply)},
    {"AttentionQuestion", "(" S ")Z", reinterpret_cast<void*>(AttentionQuestion)},
});

// ---------------------------------------------------------------- CMQACategory

static jboolean UpdateCategories(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "qa/category", json::object()); }

// A new CMQACategoryItem over a copy of category i, built with its (int handle) constructor.
static jobject GetTopItem(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    auto item = std::make_shared<Obj>();
    {
        std::lock_guard<std::mutex> l(o->mu);
        json items = ListItems(*o);
        if (i < 0 || size_t(i) >= items.size()) return nullptr;
        item->props = items[size_t(i)];
    }
    jclass cls = e->FindClass("com/soldenor/mlplayer/business/CMQACategoryItem");
    jmethodID init = cls ? e->GetMethodID(cls, "<init>", "(I)V") : nullptr;
    jobject out = Failed(e) || !init ? nullptr : e->NewObject(cls, init, NewHandle(item));
    if (cls) e->DeleteLocalRef(cls);
    return Failed(e) ? nullptr : out;
}

static Natives gCategoryRows("CMQACategory", {
    {"UpdateData", "()Z", reinterpret_cast<void*>(UpdateCategories)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"TopItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"GetTopItem", "(I)" BIZ "CMQACategoryItem;", reinterpret_cast<void*>(GetTopItem)},
    {"IsRunning", "()Z", reinterpret_cast<void*>(ListIsRunning)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});

// ---------------------------------------------------------------- CMQuestionDetail

static jboolean GetDetail(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "qa/detail", {{"id", Str(e, id)}}, [](Obj& o, int code, const json& out) {
        std::lock_guard<std::mutex> l(o.mu);
        if (code == 0 || code == 4) o.props["best"] = out.value("best", json());
    });
}

static json Best(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    std::lock_guard<std::mutex> l(o->mu);
    return o->props.value("best", json());
}

static jboolean HasAnswerFlag(JNIEnv* e, jobject thiz) { return Best(e, thiz).is_object(); }

static jboolean GetHasFlagAnswerItem(JNIEnv* e, jobject thiz, jobject item) {
    json best = Best(e, thiz);
    return best.is_object() && Fill(e, item, best);
}

// message 6, -14 for a second like; the answer takes its new count
static jboolean LikeAnswer(JNIEnv* e, jobject thiz, jstring question, jstring answer) {
    return Send(e, thiz, "qa/like", {{"id", Str(e, question)}, {"answer", Str(e, answer)}}, 6);
}

static jboolean SetBestAnswer(JNIEnv* e, jobject thiz, jstring question, jstring answer) {
    return Send(e, thiz, "qa/best", {{"id", Str(e, question)}, {"answer", Str(e, answer)}}, 3);
}

LIST_NATIVES(CMQuestionDetail, TAnswerItem);
static Natives gDetailRows("CMQuestionDetail", {
    {"GetDetail", "(" S ")Z", reinterpret_cast<void*>(GetDetail)},
    {"HasAnswerFlag", "()Z", reinterpret_cast<void*>(HasAnswerFlag)},
    {"GetHasFlagAnswerItem", "(" BIZ "TAnswerItem;)Z", reinterpret_cast<void*>(GetHasFlagAnswerItem)},
    {"LikeAnswer", "(" S S ")Z", reinterpret_cast<void*>(LikeAnswer)},
    {"SetBestAnswer", "(" S S ")Z", reinterpret_cast<void*>(SetBestAnswer)},
});
#undef S
