// mlplayer-jni exam centre lists: CMExamList (the user's exams, TExamListItem), CMExerciseList
// (TExerciseListItem) and CMExamFailedList, the exam submissions that failed to upload, kept in the
// user's db ("examfailed": [{id, title, committime}]) until they are sent again.
#include "engine.h"

// GetList(true): every exam of the user; GetList(false): the ones not taken yet.
static jboolean GetExamList(JNIEnv* e, jobject thiz, jboolean all) {
    return ListRequest(e, thiz, "exams", {{"all", all != JNI_FALSE}});
}

// Drops item i from the list as shown (a finished exam leaves the list of undone ones).
static jboolean RemoveExam(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    if (i < 0 || size_t(i) >= items.size()) return JNI_FALSE;
    items.erase(items.begin() + i);
    ListSetItems(*o, items);
    return JNI_TRUE;
}

LIST_NATIVES(CMExamList, TExamListItem);
static Natives gExamRows("CMExamList", {
    {"GetList", "(Z)Z", reinterpret_cast<void*>(GetExamList)},
    {"RemoveItem", "(I)Z", reinterpret_cast<void*>(RemoveExam)},
});

static jboolean GetExerciseList(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "exercises", json::object()); }

LIST_NATIVES(CMExerciseList, TExerciseListItem);
static Natives gExerciseRows("CMExerciseList", {
    {"GetList", "()Z", reinterpret_cast<void*>(GetExerciseList)},
});

// ---------------------------------------------------------------- failed submissions

static ObjPtr FailedList(JNIEnv*, ObjPtr o) {
    o->props["db"] = "examfailed";
    o->paging.end = true;
    return o;
}
static Init gFailedInit("CMExamFailedList", FailedList);

// The list reads the db document each time; this only makes sure the data dir is known.
static jboolean LoadFromDB(JNIEnv* e, jobject) { return !DataDir(e).empty(); }

static json ItemProps(JNIEnv* e, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it) return nullptr;
    std::lock_guard<std::mutex> l(it->mu);
    return it->props;
}

// Adds the submission, or replaces the one of the same exam id.
static jboolean AddExamFailed(JNIEnv* e, jobject thiz, jobject item) {
    json props = ItemProps(e, item);
    ObjPtr o = Self(e, thiz);
    std::string id = props.is_object() ? AsString(props.value("id", json())) : "";
    if (!o || id.empty() || DataDir(e).empty()) return JNI_FALSE;
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o), kept = json::array();
    for (json& it : items)
        if (AsString(it.value("id", json())) != id) kept.push_back(std::move(it));
    kept.push_back(props);
    ListSetItems(*o, kept);
    return JNI_TRUE;
}

static jboolean RemoveExamFailed(JNIEnv* e, jobject thiz, jobject item) {
    json props = ItemProps(e, item);
    ObjPtr o = Self(e, thiz);
    std::string id = props.is_object() ? AsString(props.value("id", json())) : "";
    if (!o || id.empty()) return JNI_FALSE;
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o), kept = json::array();
    for (json& it : items)
        if (AsString(it.value("id", json())) != id) kept.push_back(std::move(it));
    if (kept.size() == items.size()) return JNI_FALSE;
    ListSetItems(*o, kept);
    return JNI_TRUE;
}

#define ITEM BIZ "CMExamFailedListItem;"
static Natives gFailedRows("CMExamFailedList", {
    {"LoadFromDB", "()Z", reinterpret_cast<void*>(LoadFromDB)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"GetItem", "(I" ITEM ")Z", reinterpret_cast<void*>(ListGet)},
    {"AddExamFailed", "(" ITEM ")Z", reinterpret_cast<void*>(AddExamFailed)},
    {"RemoveItem", "(" ITEM ")Z", reinterpret_cast<void*>(RemoveExamFailed)},
});
#undef ITEM
