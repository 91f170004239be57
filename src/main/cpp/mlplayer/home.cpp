// mlplayer-jni main screen: CMHomePage (the home tab's modules: TRootItem roots whose children are
// THomePageItem), CMMyInfo (the signed-in user's profile and counts that the side menu shows) and
// CMUnDone (pending work per type, [{type, itemcount}], also put on the category tree's nodes).
#include "engine.h"

static jboolean HomeRequest(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "homepage", json::object()); }

LIST_NATIVES(CMHomePage, TRootItem);
static Natives gHomeRows("CMHomePage", {
    {"Request", "()Z", reinterpret_cast<void*>(HomeRequest)},
});
static Natives gRootRows("TRootItem", {
    {"ChildItemCount", "()I", reinterpret_cast<void*>(ChildCount)},
    {"GetChildItem", "(I" BIZ "THomePageItem;)Z", reinterpret_cast<void*>(ChildGet)},
});

// Message 2 with the server's result; on success the props are the user's profile (fullname,
// credit, value, currentminvalue, nextvalue, undoexam, studyrecord, positioncoursecount, ...).
static jboolean UpdateData(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [](Obj& o) {
        json out;
        int code = Http(Api("myinfo"), json::object(), out);
        if (code == 0) {
            out.erase("result");
            out["fetchedfor"] = Setting("username");
            std::lock_guard<std::mutex> l(o.mu);
            o.props = out;
        }
        return Msg{2, code};
    });
    return JNI_TRUE;
}

// True once a profile of the user now signed in has come.
static jboolean IsFetched(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string user = Setting("username");
    std::lock_guard<std::mutex> l(o->mu);
    auto it = o->props.find("fetchedfor");
    return it != o->props.end() && !user.empty() && AsString(*it) == user;
}

static Natives gInfoRows("CMMyInfo", {
    {"UpdateData", "()Z", reinterpret_cast<void*>(UpdateData)},
    {"isFetched", "()Z", reinterpret_cast<void*>(IsFetched)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});

static jboolean GetUnDone(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "undone", json::object(), [](Obj&, int code, const json& out) {
        if (code == 0) CategoryCounts(out.value("items", json::array()));
    });
}

LIST_NATIVES(CMUnDone, TUnDoneItem);
static Natives gUnDoneRows("CMUnDone", {
    {"GetUnDone", "()Z", reinterpret_cast<void*>(GetUnDone)},
});
