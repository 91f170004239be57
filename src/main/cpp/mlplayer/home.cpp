// mlplayer-jni main screen: CMHomePage (the home tab's modules: TRootItem roots whose children are
// THomePageItem), CMMyInfo (the signed-in user's profile and counts that the side menu shows),
// CMUnDone (pending work per type, [{type, itemcount}], also put on the category tree's nodes), the
// task lists of my tasks and of a scanned task, a subject by id and the corporate timeline.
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

// ---------------------------------------------------------------- tasks, subject, corporate timeline

// My tasks (type obligatory_task|optional_task): the courses of the user's running tasks of that kind.
static jboolean RequestTaskList(JNIEnv* e, jobject thiz, jstring type) {
    return ListRequest(e, thiz, "tasklist", {{"type", Str(e, type)}});
}

// A scanned task's courses, and (CMExamList) its exams; the server's code tells a task done,
// not started, ended or missing.
static jboolean RequestScanTaskList(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "scantask", {{"id", Str(e, id)}, {"flag", "course"}});
}

static jboolean GetExamTaskList(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "scantask", {{"id", Str(e, id)}, {"flag", "exam"}});
}

#define S "Ljava/lang/String;"
static Natives gTaskRows("CMBrowser", {
    {"RequestTaskList", "(" S ")Z", reinterpret_cast<void*>(RequestTaskList)},
    {"RequestScanTaskList", "(" S ")Z", reinterpret_cast<void*>(RequestScanTaskList)},
});
static Natives gExamTaskRows("CMExamList", {
    {"GetExamTaskList", "(" S ")Z", reinterpret_cast<void*>(GetExamTaskList)},
});

// The subject a home banner names, as a list of one.
static jboolean GetSubjectById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "subject", {{"id", Str(e, id)}});
}

static Natives gSubjectRows("CMSubjectList", {
    {"GetSubjectById", "(" S ")Z", reinterpret_cast<void*>(GetSubjectById)},
});

// The corporate timeline's entries (TActivityItem is its own list): message 3 with the server's result.
static jboolean GetActivityList(JNIEnv* e, jobject thiz, jstring id) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json args = {{"id", Str(e, id)}};
    Run(o, [args](Obj& o) {
        json out;
        int code = Http(Api("corpactivity"), args, out);
        if (code == 0 || code == 4) {
            std::lock_guard<std::mutex> l(o.mu);
            ListSetItems(o, out.value("items", json::array()));
        }
        return Msg{3, code};
    });
    return JNI_TRUE;
}

static Natives gActivityRows("TActivityItem", {
    {"GetActivityList", "(" S ")Z", reinterpret_cast<void*>(GetActivityList)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"GetItem", "(I" BIZ "TActivityItem;)Z", reinterpret_cast<void*>(ListGet)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
#undef S
