// mlplayer-jni rankings and learning statistics: CMRankList (the user's rankings), CMLearnRankList
// (people or departments by credit), CMStaticList (per-user counts of a department in a period),
// CMStaticDepartmentList (the department tree, a level at a time) and CMLearnDetailList (a user's
// courses, exams or trainings behind those counts, in the period of the last statistics request).
#include "engine.h"

#define S "Ljava/lang/String;"

static jboolean GetRankList(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "rank", json::object()); }

LIST_NATIVES(CMRankList, TRankItem);
static Natives gRankRows("CMRankList", {
    {"GetRankList", "()Z", reinterpret_cast<void*>(GetRankList)},
});

static jboolean GetPersonList(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "learnrank", {{"flag", "person"}});
}

// The departments under id ("" = under the top department).
static jboolean GetDepartmentList(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "learnrank", {{"flag", "department"}, {"id", Str(e, id)}});
}

LIST_NATIVES(CMLearnRankList, TLearnRankItem);
static Natives gLearnRankRows("CMLearnRankList", {
    {"GetPersonList", "()Z", reinterpret_cast<void*>(GetPersonList)},
    {"GetDepartmentList", "(" S ")Z", reinterpret_cast<void*>(GetDepartmentList)},
});

// The period of the last statistics request ("yyyy/MM/dd" as the date buttons show it): the
// details opened from its rows count in the same period.
static std::mutex gPeriodMu;
static json gPeriod = {{"begin", ""}, {"end", ""}};

static jboolean GetStaticList(JNIEnv* e, jobject thiz, jstring begin, jstring end, jstring dept) {
    json period = {{"begin", Str(e, begin)}, {"end", Str(e, end)}};
    {
        std::lock_guard<std::mutex> l(gPeriodMu);
        gPeriod = period;
    }
    period["dept"] = Str(e, dept);
    return ListRequest(e, thiz, "stats", period);
}

LIST_NATIVES(CMStaticList, TStaticItem);
static Natives gStaticRows("CMStaticList", {
    {"GetList", "(" S S S ")Z", reinterpret_cast<void*>(GetStaticList)},
});

// "" = the top department; else the children of department id.
static jboolean GetDepartments(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "depts", {{"id", Str(e, id)}});
}

LIST_NATIVES(CMStaticDepartmentList, TStaticDepartItem);
static Natives gDepartRows("CMStaticDepartmentList", {
    {"GetList", "(" S ")Z", reinterpret_cast<void*>(GetDepartments)},
});

static jboolean Detail(JNIEnv* e, jobject thiz, json args) {
    {
        std::lock_guard<std::mutex> l(gPeriodMu);
        args.update(gPeriod);
    }
    return ListRequest(e, thiz, "learndetail", args);
}

// flag course|exam: the user's courses or exams (of training train, if given).
static jboolean GetRankListByFlag(JNIEnv* e, jobject thiz, jstring user, jstring train, jstring flag) {
    return Detail(e, thiz, {{"user", Str(e, user)}, {"train", Str(e, train)}, {"flag", Str(e, flag)}});
}

static jboolean GetTrainRank(JNIEnv* e, jobject thiz, jstring user) {
    return Detail(e, thiz, {{"user", Str(e, user)}, {"flag", "train"}});
}

LIST_NATIVES(CMLearnDetailList, TLearnDeatilItem);
static Natives gDetailRows("CMLearnDetailList", {
    {"GetRankListByFlag", "(" S S S ")Z", reinterpret_cast<void*>(GetRankListByFlag)},
    {"GetTrainRank", "(" S ")Z", reinterpret_cast<void*>(GetTrainRank)},
});
#undef S
