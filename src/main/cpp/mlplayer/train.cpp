// mlplayer-jni trainings, sign-ins, action plans and activities: the user's trainings and
// activities (CMMyTrainList, CMMyActivityList and their items' RequestInfo), their contents
// (CMBrowser.RequestTrain/RequestActivity/RequestLectureInfo) and members (CMContacts), the
// enrolments (CMTrainApplyList, CMActivityApplyList, Apply/CancelApply), the sign-ins
// (CMTrainSignInList, TTrainSignInItem.SignInTrain) and the action plans (CMPlanList, CMPlan).
#include "engine.h"

#define S "Ljava/lang/String;"

// ---------------------------------------------------------------- lists

static jboolean RequestTrain(JNIEnv* e, jobject thiz, jstring type, jstring id) {
    return ListRequest(e, thiz, "train/contents", {{"type", Str(e, type)}, {"id", Str(e, id)}, {"kind", "train"}});
}

static jboolean RequestActivity(JNIEnv* e, jobject thiz, jstring type, jstring id) {
    return ListRequest(e, thiz, "train/contents", {{"type", Str(e, type)}, {"id", Str(e, id)}, {"kind", "activity"}});
}

// A training's lecturers, listed as news items.
static jboolean RequestLectureInfo(JNIEnv* e, jobject thiz, jstring type, jstring id) {
    return ListRequest(e, thiz, "train/contents", {{"type", Str(e, type)}, {"id", Str(e, id)}, {"kind", "lecturer"}});
}

static Natives gBrowserRows("CMBrowser", {
    {"RequestTrain", "(" S S ")Z", reinterpret_cast<void*>(RequestTrain)},
    {"RequestActivity", "(" S S ")Z", reinterpret_cast<void*>(RequestActivity)},
    {"RequestLectureInfo", "(" S S ")Z", reinterpret_cast<void*>(RequestLectureInfo)},
});

static jboolean MyTrains(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "train/my", json::object()); }
static jboolean MyActivities(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "activity/my", json::object()); }

LIST_NATIVES(CMMyTrainList, TMyTrainItem);
static Natives gMyTrainRows("CMMyTrainList", {{"RequestTrainApplyList", "()Z", reinterpret_cast<void*>(MyTrains)}});
LIST_NATIVES(CMMyActivityList, TMyActivityItem);
static Natives gMyActivityRows("CMMyActivityList", {{"RequestActivityApplyList", "()Z", reinterpret_cast<void*>(MyActivities)}});

// The members of a training or an activity (TContactsItem).
static jboolean TrainMembers(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "train/members", {{"id", Str(e, id)}});
}

static jboolean ActivityMembers(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "activity/members", {{"id", Str(e, id)}});
}

static Natives gMemberRows("CMContacts", {
    {"RequestTrainList", "(" S ")Z", reinterpret_cast<void*>(TrainMembers)},
    {"RequestActivityList", "(" S ")Z", reinterpret_cast<void*>(ActivityMembers)},
});

// Enrolments by tab flag: noapply, applied, over.
static jboolean TrainApplyList(JNIEnv* e, jobject thiz, jstring flag) {
    return ListRequest(e, thiz, "train/applylist", {{"flag", Str(e, flag)}});
}

static jboolean ActivityApplyList(JNIEnv* e, jobject thiz, jstring flag) {
    return ListRequest(e, thiz, "activity/applylist", {{"flag", Str(e, flag)}});
}

// Sign-ins by tab flag (signin, nosignin), of all the user's trainings or of one.
static jboolean SignInList(JNIEnv* e, jobject thiz, jstring flag) {
    return ListRequest(e, thiz, "train/signinlist", {{"flag", Str(e, flag)}});
}

static jboolean SignInListOfTrain(JNIEnv* e, jobject thiz, jstring flag, jstring train) {
    return ListRequest(e, thiz, "train/signinlist", {{"flag", Str(e, flag)}, {"train", Str(e, train)}});
}

// Drops row i (an enrolment or sign-in that left this tab); the Java list then reads its rows again.
static jboolean RemoveSuccessItem(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    {
        std::lock_guard<std::mutex> l(o->mu);
        json items = ListItems(*o);
        if (i < 0 || size_t(i) >= items.size()) return JNI_FALSE;
        items.erase(items.begin() + i);
        ListSetItems(*o, items);
        o->paging.refresh = true;
    }
    Run(o, [](Obj&) { return Msg{2, 0}; });
    return JNI_TRUE;
}

LIST_NATIVES(CMTrainApplyList, TTrainApplyItem);
static Natives gTrainApplyRows("CMTrainApplyList", {
    {"RequestTrainApplyList", "(" S ")Z", reinterpret_cast<void*>(TrainApplyList)},
    {"RemoveSuccessItem", "(I)Z", reinterpret_cast<void*>(RemoveSuccessItem)},
});
LIST_NATIVES(CMActivityApplyList, TActivityApplyItem);
static Natives gActivityApplyRows("CMActivityApplyList", {
    {"RequestActivityApplyList", "(" S ")Z", reinterpret_cast<void*>(ActivityApplyList)},
    {"RemoveSuccessItem", "(I)Z", reinterpret_cast<void*>(RemoveSuccessItem)},
});
LIST_NATIVES(CMTrainSignInList, TTrainSignInItem);
static Natives gSignInRows("CMTrainSignInList", {
    {"RequestTrainApplyList", "(" S ")Z", reinterpret_cast<void*>(SignInList)},
    {"RequestByFlagAndId", "(" S S ")Z", reinterpret_cast<void*>(SignInListOfTrain)},
    {"RemoveSuccessItem", "(I)Z", reinterpret_cast<void*>(RemoveSuccessItem)},
});

// ---------------------------------------------------------------- items' own requests

// A request with the item's id and args: message `what` with the server's code; a success that
// answers an "item" gives the item its values.
static jboolean ItemRequest(JNIEnv* e, jobject thiz, const std::string& path, int what, json args = json::object()) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    {
        std::lock_guard<std::mutex> l(o->mu);
        args["id"] = AsString(o->props.value("id", json()));
    }
    Run(o, [path, args, what](Obj& o) {
        json out;
        int code = Http(Api(path), args, out);
        if (code == 0 && out.contains("item")) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props = out["item"];
        }
        return Msg{what, code};
    });
    return JNI_TRUE;
}

static jboolean TrainInfo(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/info", 2); }
static jboolean ActivityInfo(JNIEnv* e, jobject t) { return ItemRequest(e, t, "activity/info", 2); }
static jboolean TrainApplyInfo(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/applyinfo", 2); }
static jboolean TrainApply(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/apply", 3); }
static jboolean TrainCancelApply(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/cancelapply", 3); }
static jboolean ActivityApplyInfo(JNIEnv* e, jobject t) { return ItemRequest(e, t, "activity/applyinfo", 2); }
static jboolean ActivityApply(JNIEnv* e, jobject t) { return ItemRequest(e, t, "activity/apply", 3); }
static jboolean ActivityCancelApply(JNIEnv* e, jobject t) { return ItemRequest(e, t, "activity/cancelapply", 3); }
static jboolean SignInInfo(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/signininfo", 2); }
static jboolean SignIn(JNIEnv* e, jobject t) { return ItemRequest(e, t, "train/signin", 3); }

// The training's first sign-in that the user has not signed.
static jboolean SignInInfoOfTrain(JNIEnv* e, jobject t, jstring train) {
    return ItemRequest(e, t, "train/signininfo", 2, {{"train", Str(e, train)}});
}

static Natives gMyTrainItemRows("TMyTrainItem", {
    {"RequestInfo", "()Z", reinterpret_cast<void*>(TrainInfo)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
static Natives gMyActivityItemRows("TMyActivityItem", {
    {"RequestInfo", "()Z", reinterpret_cast<void*>(ActivityInfo)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
// RequestScanInfo: the enrolment of a scanned code, whose value is the enrolment's id.
static Natives gTrainApplyItemRows("TTrainApplyItem", {
    {"RequestInfo", "()Z", reinterpret_cast<void*>(TrainApplyInfo)},
    {"RequestScanInfo", "()Z", reinterpret_cast<void*>(TrainApplyInfo)},
    {"Apply", "()Z", reinterpret_cast<void*>(TrainApply)},
    {"CancelApply", "()Z", reinterpret_cast<void*>(TrainCancelApply)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
static Natives gActivityApplyItemRows("TActivityApplyItem", {
    {"RequestInfo", "()Z", reinterpret_cast<void*>(ActivityApplyInfo)},
    {"Apply", "()Z", reinterpret_cast<void*>(ActivityApply)},
    {"CancelApply", "()Z", reinterpret_cast<void*>(ActivityCancelApply)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
static Natives gSignInItemRows("TTrainSignInItem", {
    {"RequestInfo", "()Z", reinterpret_cast<void*>(SignInInfo)},
    {"RequestInfoByTrain", "(" S ")Z", reinterpret_cast<void*>(SignInInfoOfTrain)},
    {"SignInTrain", "()Z", reinterpret_cast<void*>(SignIn)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});

// ---------------------------------------------------------------- action plans

static jboolean PlansOfTrain(JNIEnv* e, jobject thiz, jstring train, jboolean completed) {
    return ListRequest(e, thiz, "plan/list", {{"train", Str(e, train)}, {"completed", completed != JNI_FALSE}});
}

static jboolean PlanById(JNIEnv* e, jobject thiz, jstring id, jstring train) {
    return ListRequest(e, thiz, "plan/info", {{"id", Str(e, id)}, {"train", Str(e, train)}});
}

LIST_NATIVES(CMPlanList, TPlanListItem);
static Natives gPlanListRows("CMPlanList", {
    {"GetTrainList", "(" S "Z)Z", reinterpret_cast<void*>(PlansOfTrain)},
    {"GetPlanById", "(" S S ")Z", reinterpret_cast<void*>(PlanById)},
});

// CMPlan holds one stage: props {stage, items [{id, type, question, answer, options [{id, text,
// check}]}]}, the user's answers included; the answers given here are sent by CommitAnswer.
static void GetPlan(JNIEnv* e, jobject thiz, jstring stage, jstring train) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    json args = {{"stage", Str(e, stage)}, {"train", Str(e, train)}};
    Run(o, [args](Obj& o) {
        json out;
        int code = Http(Api("plan/stage"), args, out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props = {{"stage", args["stage"]}, {"items", out.value("items", json::array())}};
        }
        return Msg{2, code};
    });
}

// Question i (null if none); with options, its option list.
static json Question(JNIEnv* e, jobject thiz, jint i, bool options = false) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    std::lock_guard<std::mutex> l(o->mu);
    json items = o->props.value("items", json::array());
    if (!items.is_array() || i < 0 || size_t(i) >= items.size()) return nullptr;
    json q = items[size_t(i)];
    if (!options) return q;
    json opts = q.value("options", json::array());
    return opts.is_array() ? opts : json::array();
}

static jint PlanItemCount(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return 0;
    std::lock_guard<std::mutex> l(o->mu);
    json items = o->props.value("items", json::array());
    return items.is_array() ? jint(items.size()) : 0;
}

static jboolean PlanItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json q = Question(e, thiz, i);
    return !q.is_null() && Fill(e, item, q);
}

static jint OptionCount(JNIEnv* e, jobject thiz, jint i) {
    json opts = Question(e, thiz, i, true);
    return opts.is_array() ? jint(opts.size()) : 0;
}

static jboolean Option(JNIEnv* e, jobject thiz, jint i, jint j, jobject option) {
    json opts = Question(e, thiz, i, true);
    return opts.is_array() && j >= 0 && size_t(j) < opts.size() && Fill(e, option, opts[size_t(j)]);
}

// Option j of question i: a single choice (types 1 and 3) keeps only it; a tap toggles a
// multiple choice (type 2), as its list shows it.
static void SetAnswer(JNIEnv* e, jobject thiz, jint i, jint j, jboolean check) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    std::lock_guard<std::mutex> l(o->mu);
    json& items = o->props["items"];
    if (!items.is_array() || i < 0 || size_t(i) >= items.size()) return;
    json& q = items[size_t(i)];
    bool multiple = AsInt(q.value("type", json())) == 2;
    json& opts = q["options"];
    for (size_t k = 0; opts.is_array() && k < opts.size(); k++) {
        bool on = AsBool(opts[k].value("check", json()));
        if (k == size_t(j)) on = multiple ? check && !on : check;
        else if (!multiple) on = false;
        opts[k]["check"] = on ? 1 : 0;
    }
}

static void SetEditAnswer(JNIEnv* e, jobject thiz, jint i, jstring answer) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    std::string text = Str(e, answer);
    std::lock_guard<std::mutex> l(o->mu);
    json& items = o->props["items"];
    if (items.is_array() && i >= 0 && size_t(i) < items.size()) items[size_t(i)]["answer"] = text;
}

// Sends the stage's answers [{id, answer, checks}]: message 3 with the server's code.
static void CommitAnswer(JNIEnv* e, jobject thiz, jstring train) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    json args = {{"train", Str(e, train)}, {"answers", json::array()}};
    {
        std::lock_guard<std::mutex> l(o->mu);
        args["stage"] = o->props.value("stage", json(""));
        for (const json& q : o->props.value("items", json::array())) {
            json checks = json::array();
            json opts = q.value("options", json::array());
            for (size_t k = 0; opts.is_array() && k < opts.size(); k++)
                if (AsBool(opts[k].value("check", json()))) checks.push_back(k);
            args["answers"].push_back({{"id", q.value("id", json(""))}, {"answer", q.value("answer", json(""))}, {"checks", checks}});
        }
    }
    Run(o, [args](Obj&) {
        json out;
        return Msg{3, Http(Api("plan/submit"), args, out)};
    });
}

static Natives gPlanRows("CMPlan", {
    {"GetPlan", "(" S S ")V", reinterpret_cast<void*>(GetPlan)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(PlanItemCount)},
    {"GetItem", "(I" BIZ "TPlanItem;)Z", reinterpret_cast<void*>(PlanItem)},
    {"GetItemOptionCountWithIndex", "(I)I", reinterpret_cast<void*>(OptionCount)},
    {"GetItemOptionWithItemIndex", "(II" BIZ "TPlanOption;)Z", reinterpret_cast<void*>(Option)},
    {"SetAnswerWithItemIndex", "(IIZ)V", reinterpret_cast<void*>(SetAnswer)},
    {"SetEditAnswerWithItemIndex", "(I" S ")V", reinterpret_cast<void*>(SetEditAnswer)},
    {"CommitAnswer", "(" S ")V", reinterpret_cast<void*>(CommitAnswer)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
#undef S
