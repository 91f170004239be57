// mlplayer-jni exam centre lists: CMExamList (the user's exams, TExamListItem), CMExerciseList
// (TExerciseListItem), CMSurveyList (TSurveyListItem) and CMExamFailedList, the exam submissions that
// failed to upload, kept in the user's db ("examfailed": [{id, title, committime}]) until they are sent
// again. The papers themselves are in questions.cpp.
#include "engine.h"

// GetList(true): every exam of the user; GetList(false): the ones not taken yet.
static jboolean GetExamList(JNIEnv* e, jobject thiz, jboolean all) {
    return ListRequest(e, thiz, "exams", {{"all", all != JNI_FALSE}});
}

// The same for the exams of a training.
static jboolean GetTrainExamList(JNIEnv* e, jobject thiz, jstring train, jboolean all) {
    return ListRequest(e, thiz, "exams", {{"trainid", Str(e, train)}, {"all", all != JNI_FALSE}});
}

// One exam (the list of it), for its cover; tp (subject, course) and a scanned code name the same exam.
static jboolean GetExamById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "exams", {{"id", Str(e, id)}});
}

static jboolean GetExamByIdAndTp(JNIEnv* e, jobject thiz, jstring id, jstring) { return GetExamById(e, thiz, id); }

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
    {"GetTrainList", "(Ljava/lang/String;Z)Z", reinterpret_cast<void*>(GetTrainExamList)},
    {"GetExamById", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(GetExamById)},
    {"GetExamByIdAndTp", "(Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(GetExamByIdAndTp)},
    {"GetScanExamById", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(GetExamById)},
    {"RemoveItem", "(I)Z", reinterpret_cast<void*>(RemoveExam)},
});

// An exercise is answered on the device (questions.cpp keeps it in the db as "exercise_<id>"): its
// progress there, when there is any, replaces the server's (completecount = questions checked,
// curindex = where the user left).
static void Progress(json& item) {
    json doc = DbGet("exercise_" + AsString(item.value("id", json())));
    if (!doc.is_object()) return;
    int checked = 0;
    for (const json& q : doc.value("questions", json::array())) checked += q.value("checked", false);
    item["completecount"] = checked;
    item["curindex"] = doc.value("cur", 0);
}

static jboolean Exercises(JNIEnv* e, jobject thiz, json args) {
    return ListRequest(e, thiz, "exercises", std::move(args), [](Obj& o, int, const json&) {
        std::lock_guard<std::mutex> l(o.mu);
        json items = ListItems(o);
        for (json& it : items) Progress(it);
        ListSetItems(o, items);
    });
}

static jboolean GetExerciseList(JNIEnv* e, jobject thiz) { return Exercises(e, thiz, json::object()); }
static jboolean GetTrainExercises(JNIEnv* e, jobject thiz, jstring train) { return Exercises(e, thiz, {{"trainid", Str(e, train)}}); }
static jboolean GetExerciseById(JNIEnv* e, jobject thiz, jstring id) { return Exercises(e, thiz, {{"id", Str(e, id)}}); }

static jboolean RefreshExercise(JNIEnv* e, jobject thiz, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it || !ListRefresh(e, thiz, item)) return JNI_FALSE;
    std::lock_guard<std::mutex> l(it->mu);
    Progress(it->props);
    return JNI_TRUE;
}

// Before LIST_NATIVES: the first row of a name wins.
static Natives gExerciseRows("CMExerciseList", {
    {"GetList", "()Z", reinterpret_cast<void*>(GetExerciseList)},
    {"GetTrainList", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(GetTrainExercises)},
    {"GetExerciseById", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(GetExerciseById)},
    {"Refresh", "(" BIZ "TExerciseListItem;)Z", reinterpret_cast<void*>(RefreshExercise)},
});
LIST_NATIVES(CMExerciseList, TExerciseListItem);

// ---------------------------------------------------------------- surveys

// GetList(true): the surveys the user answered; GetList(false): the ones still to answer.
static jboolean GetSurveyList(JNIEnv* e, jobject thiz, jboolean finished) {
    return ListRequest(e, thiz, "surveys", {{"finished", finished != JNI_FALSE}});
}

static jboolean GetTrainSurveyList(JNIEnv* e, jobject thiz, jstring train, jboolean finished) {
    return ListRequest(e, thiz, "surveys", {{"trainid", Str(e, train)}, {"finished", finished != JNI_FALSE}});
}

static jboolean GetSurveyById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "surveys", {{"id", Str(e, id)}});
}

LIST_NATIVES(CMSurveyList, TSurveyListItem);
static Natives gSurveyRows("CMSurveyList", {
    {"GetList", "(Z)Z", reinterpret_cast<void*>(GetSurveyList)},
    {"GetTrainSurveyList", "(Ljava/lang/String;Z)Z", reinterpret_cast<void*>(GetTrainSurveyList)},
    {"GetSurveyById", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(GetSurveyById)},
    {"RemoveItem", "(I)Z", reinterpret_cast<void*>(RemoveExam)},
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
