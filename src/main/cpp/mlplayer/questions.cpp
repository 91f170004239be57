// mlplayer-jni papers answered one question at a time: CMWrongQuestion (with CMExam, an exam being
// taken or viewed, and CMExercise, an exercise or its wrong-question book) and CMSurvey. A paper keeps
// in its props the paper's "id", "questions" [{id, type, question, description, category, options
// [text], answer (the key, when the server gives it), myanswer (the answer committed), mine (the
// answer being given: option letters "AC" or the text), checked, wrong}], "cur" (the current
// question) and "doc", the user's db document that keeps the answers on the device
// (exam_<id>, exercise_<id>, survey_<id>) until the paper is committed.
#include "engine.h"

#include <algorithm>
#include <cctype>

// Choice letters sorted (types 1-3), a text trimmed: the form answers are compared in.
static std::string Normal(const std::string& answer, int type) {
    std::string out;
    if (type > 3) {
        size_t b = answer.find_first_not_of(" \t\r\n"), e = answer.find_last_not_of(" \t\r\n");
        return b == std::string::npos ? "" : answer.substr(b, e - b + 1);
    }
    for (unsigned char c : answer)
        if (std::isalpha(c)) out += char(std::toupper(c));
    std::sort(out.begin(), out.end());
    return out;
}

static std::string S(const json& q, const char* key) { return AsString(q.value(key, json())); }
static bool Answered(const json& q) { return !S(q, "mine").empty(); }
static bool Right(const json& q) {
    return Answered(q) && Normal(S(q, "mine"), AsInt(q.value("type", 0))) == Normal(S(q, "answer"), AsInt(q.value("type", 0)));
}

static json& Questions(Obj& o) {
    json& qs = o.props["questions"];
    if (!qs.is_array()) qs = json::array();
    return qs;
}

// Question i (-1: the current one), or null.
static json* Question(Obj& o, int i = -1) {
    json& qs = Questions(o);
    if (i < 0) i = AsInt(o.props.value("cur", 0));
    return i >= 0 && size_t(i) < qs.size() ? &qs[size_t(i)] : nullptr;
}

// Runs f on the paper behind thiz, under its lock; def when there is none.
template <class R, class F> static R With(JNIEnv* e, jobject thiz, R def, F f) {
    ObjPtr o = Self(e, thiz);
    if (!o) return def;
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    return f(*o);
}

// The paper of a server answer: its questions, with the answers kept in the db document merged in.
static void Load(Obj& o, const std::string& id, const json& questions, const std::string& doc) {
    json saved = doc.empty() ? json() : DbGet(doc), qs = questions.is_array() ? questions : json::array();
    if (saved.is_object())
        for (json& q : qs)
            for (const json& s : saved.value("questions", json::array()))
                if (S(s, "id") == S(q, "id"))
                    for (const char* k : {"mine", "checked", "wrong"})
                        if (s.contains(k)) q[k] = s[k];
    o.props["id"] = id;
    o.props["doc"] = doc;
    o.props["questions"] = qs;
    o.props["cur"] = saved.is_object() ? saved.value("cur", 0) : 0;
}

// The answers as the server takes them: [{id, answer}].
static json Answers(Obj& o) {
    json out = json::array();
    for (const json& q : Questions(o)) out.push_back({{"id", q.value("id", json())}, {"answer", S(q, "mine")}});
    return out;
}

static bool Save(Obj& o) {
    std::string doc = S(o.props, "doc");
    return !doc.empty() && DbPut(doc, {{"id", o.props.value("id", json())}, {"questions", Questions(o)}, {"cur", o.props.value("cur", 0)}});
}

// Fetches a paper (exam/start, exam/view, exercise/questions, survey) into the object: message 2.
static void Fetch(JNIEnv* e, jobject thiz, const char* path, jstring jid, const char* docPrefix) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    std::string id = Str(e, jid), doc = docPrefix ? docPrefix + id : "";
    Run(o, [path, id, doc](Obj& o) {
        json out;
        int code = Http(Api(path), {{"id", id}}, out);
        std::lock_guard<std::mutex> l(o.mu);
        if (code == 0) {
            Load(o, id, out.value("questions", json()), doc);
            o.props["duration"] = out.value("duration", 0);
            for (json& q : Questions(o))   // a paper viewed after its commit
                if (q.contains("myanswer"))
                    q["wrong"] = Normal(S(q, "myanswer"), AsInt(q.value("type", 0))) != Normal(S(q, "answer"), AsInt(q.value("type", 0)));
            if (Questions(o).empty()) code = 4;
        }
        return Msg{2, code};
    });
}

// ---------------------------------------------------------------- questions and options

static jint Size(JNIEnv* e, jobject thiz) { return With(e, thiz, 0, [](Obj& o) { return jint(Questions(o).size()); }); }

// A TQuestionItem / TSurveyItem: answer = the answer being given, rightanswer = the key,
// questionitemchecked / schecked = checked, swrong = wrong.
static jboolean GetQuestion(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json props = With(e, thiz, json(), [i](Obj& o) {
        json* q = Question(o, i);
        if (!q) return json();
        json p = *q;
        p["answer"] = S(*q, "mine");
        p["rightanswer"] = S(*q, "answer");
        p["questionitemchecked"] = p["schecked"] = q->value("checked", false);
        p["swrong"] = q->value("wrong", false);
        return p;
    });
    return props.is_object() && Fill(e, item, props);
}

static jint OptionCount(JNIEnv* e, jobject thiz) {
    return With(e, thiz, 0, [](Obj& o) {
        json* q = Question(o);
        return q ? jint(q->value("options", json::array()).size()) : 0;
    });
}

// A TOption / TSurveyOption of the current question: "A. text", check = chosen now, myanswer =
// chosen in the committed answer.
static jboolean GetOption(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json props = With(e, thiz, json(), [i](Obj& o) {
        json* q = Question(o);
        json options = q ? q->value("options", json::array()) : json::array();
        if (i < 0 || size_t(i) >= options.size()) return json();
        std::string letter(1, char('A' + i));
        return json{{"text", letter + ". " + AsString(options[size_t(i)])},
                    {"check", S(*q, "mine").find(letter) != std::string::npos},
                    {"myanswer", S(*q, "myanswer").find(letter) != std::string::npos}};
    });
    return props.is_object() && Fill(e, item, props);
}

// Option i of the current question chosen or not: one letter for single choice and true/false,
// the sorted letters for multiple choice.
static void SetOption(JNIEnv* e, jobject thiz, jint i, jboolean check) {
    With(e, thiz, 0, [i, check](Obj& o) {
        json* q = Question(o);
        if (!q || i < 0 || i > 25) return 0;
        std::string mine = AsInt(q->value("type", 0)) == 2 ? S(*q, "mine") : "", letter(1, char('A' + i));
        mine.erase(std::remove(mine.begin(), mine.end(), letter[0]), mine.end());
        if (check) mine += letter;
        (*q)["mine"] = Normal(mine, 1);
        return 0;
    });
}

static void SetText(JNIEnv* e, jobject thiz, jstring text) {
    std::string t = Str(e, text);
    With(e, thiz, 0, [&t](Obj& o) {
        if (json* q = Question(o)) (*q)["mine"] = t;
        return 0;
    });
}

static jint GetCur(JNIEnv* e, jobject thiz) { return With(e, thiz, 0, [](Obj& o) { return jint(AsInt(o.props.value("cur", 0))); }); }

static void SetCur(JNIEnv* e, jobject thiz, jint i) {
    With(e, thiz, 0, [i](Obj& o) {
        if (i >= 0 && size_t(i) < Questions(o).size()) o.props["cur"] = i;
        return 0;
    });
}

static jboolean IsFirst(JNIEnv* e, jobject thiz) { return GetCur(e, thiz) <= 0; }
static jboolean IsLast(JNIEnv* e, jobject thiz) { return GetCur(e, thiz) + 1 >= Size(e, thiz); }

// A flag of the current question (checked, wrong).
template <const char* K> static void SetFlag(JNIEnv* e, jobject thiz, jboolean v) {
    With(e, thiz, 0, [v](Obj& o) {
        if (json* q = Question(o)) (*q)[K] = v != JNI_FALSE;
        return 0;
    });
}
static const char kChecked[] = "checked", kWrong[] = "wrong", kWrongTime[] = "wrongtime";

static jboolean IsWrong(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) { json* q = Question(o); return jboolean(q && q->value("wrong", false)); });
}
static void SetRight(JNIEnv* e, jobject thiz) { SetFlag<kWrong>(e, thiz, JNI_FALSE); }

static void UpdateWrongTime(JNIEnv* e, jobject thiz, jint t) {
    With(e, thiz, 0, [t](Obj& o) {
        if (json* q = Question(o)) (*q)[kWrongTime] = t;
        return 0;
    });
}

static jstring RightAnswer(JNIEnv* e, jobject thiz) {
    return JStr(e, With(e, thiz, std::string(), [](Obj& o) { json* q = Question(o); return q ? S(*q, "answer") : ""; }));
}

static jboolean IsRightAt(JNIEnv* e, jobject thiz, jint i) {
    return With(e, thiz, JNI_FALSE, [i](Obj& o) { json* q = Question(o, i); return jboolean(q && Right(*q)); });
}
static jboolean IsRight(JNIEnv* e, jobject thiz) { return IsRightAt(e, thiz, -1); }

static jboolean IsComplete(JNIEnv* e, jobject thiz, jint i) {
    return With(e, thiz, JNI_FALSE, [i](Obj& o) { json* q = i < 0 ? nullptr : Question(o, i); return jboolean(q && Answered(*q)); });
}
static jboolean CurAnswered(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) { json* q = Question(o); return jboolean(q && Answered(*q)); });
}

static jint DoneCount(JNIEnv* e, jobject thiz) {
    return With(e, thiz, 0, [](Obj& o) {
        jint n = 0;
        for (const json& q : Questions(o)) n += Answered(q);
        return n;
    });
}

static jboolean SaveStatus(JNIEnv* e, jobject thiz) { return With(e, thiz, JNI_FALSE, [](Obj& o) { return jboolean(Save(o)); }); }

// The wrong-question book saves its wrong flags into the exercise's document.
static jboolean SaveWrongStatus(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) -> jboolean {
        json doc = DbGet(S(o.props, "doc"));
        if (!doc.is_object()) return JNI_FALSE;
        for (json& d : doc["questions"])
            for (const json& q : Questions(o))
                if (S(q, "id") == S(d, "id")) d["wrong"] = q.value("wrong", false);
        return jboolean(DbPut(S(o.props, "doc"), doc));
    });
}

// An exercise done again: the answers go, the wrong flags stay.
static jboolean ClearAnswer(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) {
        for (json& q : Questions(o)) {
            q["mine"] = "";
            q["checked"] = false;
        }
        o.props["cur"] = 0;
        return jboolean(Save(o));
    });
}

// The exam's answers to the server (exam/submit), kept in the db until it takes them (0) or refuses
// them for good (-41 paper changed, -42 no attempts left), after which the paper keeps nothing more:
// message 3 with the code.
static jboolean Commit(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json args;
    std::string doc;
    {
        std::lock_guard<std::mutex> l(o->mu);
        Save(*o);
        args = {{"id", o->props.value("id", json())}, {"answers", Answers(*o)}};
        doc = S(o->props, "doc");
    }
    Run(o, [args, doc](Obj& o) {
        json out;
        int code = Http(Api("exam/submit"), args, out);
        if ((code == 0 || code == -41 || code == -42) && !doc.empty()) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["doc"] = "";   // the screen closing after the commit saves nothing more
            DbPut(doc, nullptr);
        }
        return Msg{3, code};
    });
    return JNI_TRUE;
}

#define Q "Lcom/soldenor/mlplayer/business/"
static Natives gWrongRows("CMWrongQuestion", {
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
    {"IsRunning", "()Z", reinterpret_cast<void*>(ListIsRunning)},
    {"size", "()I", reinterpret_cast<void*>(Size)},
    {"GetQuestionItem", "(I" Q "TQuestionItem;)Z", reinterpret_cast<void*>(GetQuestion)},
    {"GetItemOptionCount", "()I", reinterpret_cast<void*>(OptionCount)},
    {"GetItemOption", "(I" Q "TOption;)Z", reinterpret_cast<void*>(GetOption)},
    {"GetRightAnswer", "()Ljava/lang/String;", reinterpret_cast<void*>(RightAnswer)},
    {"GetCurIndex", "()I", reinterpret_cast<void*>(GetCur)},
    {"SetCurIndex", "(I)V", reinterpret_cast<void*>(SetCur)},
    {"isFirst", "()Z", reinterpret_cast<void*>(IsFirst)},
    {"isLast", "()Z", reinterpret_cast<void*>(IsLast)},
    {"SetAnswer", "(IZ)V", reinterpret_cast<void*>(SetOption)},
    {"SetAnswer", "(Ljava/lang/String;)V", reinterpret_cast<void*>(SetText)},
    {"ClearAnswer", "()Z", reinterpret_cast<void*>(ClearAnswer)},
    {"SetIsChecked", "(Z)V", reinterpret_cast<void*>(SetFlag<kChecked>)},
    {"SetExerciseAnswer", "(Z)V", reinterpret_cast<void*>(SetFlag<kChecked>)},
    {"GetDoneCount", "()I", reinterpret_cast<void*>(DoneCount)},
    {"IsQuestionComplete", "(I)Z", reinterpret_cast<void*>(IsComplete)},
    {"isOptionAnswerRight", "()Z", reinterpret_cast<void*>(IsRight)},
    {"isOptionAnswerRight", "(I)Z", reinterpret_cast<void*>(IsRightAt)},
    {"isWrong", "()Z", reinterpret_cast<void*>(IsWrong)},
    {"SetWrong", "(Z)V", reinterpret_cast<void*>(SetFlag<kWrong>)},
    {"setRight", "()V", reinterpret_cast<void*>(SetRight)},
    {"UpdateWrongTime", "(I)V", reinterpret_cast<void*>(UpdateWrongTime)},
    {"SaveStatus", "()Z", reinterpret_cast<void*>(SaveStatus)},
    {"SaveExerciseStatus", "()Z", reinterpret_cast<void*>(SaveStatus)},
    {"SaveWrongStatus", "()Z", reinterpret_cast<void*>(SaveWrongStatus)},
    {"Commit", "()Z", reinterpret_cast<void*>(Commit)},
});

// ---------------------------------------------------------------- exam

// An attempt: the questions without their keys and GetDuration = seconds left (-42 no attempts left,
// -17 not the user's). The answers given before on the device come back.
static void StartExam(JNIEnv* e, jobject thiz, jstring id) { Fetch(e, thiz, "exam/start", id, "exam_"); }

// The last attempt's paper with the key and the answers committed; each question's wrong flag says
// whether it was answered right.
static void ViewExamQuestion(JNIEnv* e, jobject thiz, jstring id) {
    Fetch(e, thiz, "exam/view", id, nullptr);
}

// The answers of exam setExamId kept on the device (a commit that did not reach the server).
static jboolean LoadFromDB(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) {
        std::string id = S(o.props, "examid");
        json doc = DbGet("exam_" + id);
        if (id.empty() || !doc.is_object()) return JNI_FALSE;
        Load(o, id, doc.value("questions", json()), "exam_" + id);
        return JNI_TRUE;
    });
}

static Natives gExamRows("CMExam", {
    {"StartExam", "(Ljava/lang/String;)V", reinterpret_cast<void*>(StartExam)},
    {"ViewExamQuestion", "(Ljava/lang/String;)V", reinterpret_cast<void*>(ViewExamQuestion)},
    {"LoadFromDB", "()Z", reinterpret_cast<void*>(LoadFromDB)},
});

// ---------------------------------------------------------------- exercise

static void GetExerciseQuestion(JNIEnv* e, jobject thiz, jstring id) { Fetch(e, thiz, "exercise/questions", id, "exercise_"); }

// The wrong-question book of an exercise, from the device at once: its questions flagged wrong, to be
// answered again.
static void GetWrongQuestion(JNIEnv* e, jobject thiz, jstring jid) {
    std::string id = Str(e, jid);
    With(e, thiz, 0, [&id](Obj& o) {
        json doc = DbGet("exercise_" + id), wrong = json::array();
        for (const json& q : doc.is_object() ? doc.value("questions", json::array()) : json::array())
            if (q.value("wrong", false)) {
                wrong.push_back(q);
                wrong.back()["mine"] = "";
                wrong.back()["checked"] = false;
            }
        o.props = {{"id", id}, {"doc", "exercise_" + id}, {"questions", wrong}, {"cur", 0}};
        return 0;
    });
}

// Of the exercise's questions kept on the device, those checked and right, or those flagged wrong.
template <bool Wrong> static jint CountExercise(JNIEnv* e, jobject, jstring id) {
    DataDir(e);
    json doc = DbGet("exercise_" + Str(e, id));
    jint n = 0;
    for (const json& q : doc.is_object() ? doc.value("questions", json::array()) : json::array())
        n += Wrong ? q.value("wrong", false) : q.value("checked", false) && Right(q);
    return n;
}

static Natives gExerciseRows("CMExercise", {
    {"GetExerciseQuestion", "(Ljava/lang/String;)V", reinterpret_cast<void*>(GetExerciseQuestion)},
    {"GetWrongQuestion", "(Ljava/lang/String;)V", reinterpret_cast<void*>(GetWrongQuestion)},
    {"GetRightCountExcise", "(Ljava/lang/String;)I", reinterpret_cast<void*>(CountExercise<false>)},
    {"GetWrongCountExcise", "(Ljava/lang/String;)I", reinterpret_cast<void*>(CountExercise<true>)},
});

// ---------------------------------------------------------------- survey

static void GetSurvey(JNIEnv* e, jobject thiz, jstring id) { Fetch(e, thiz, "survey", id, "survey_"); }

// One question on, or back; false at the end.
template <int Step> static jboolean Move(JNIEnv* e, jobject thiz) {
    return With(e, thiz, JNI_FALSE, [](Obj& o) {
        int next = AsInt(o.props.value("cur", 0)) + Step;
        if (next < 0 || size_t(next) >= Questions(o).size()) return JNI_FALSE;
        o.props["cur"] = next;
        return JNI_TRUE;
    });
}

// The answers to the server (survey/submit): message 3; the device forgets them once it has them.
static void CommitAnswer(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    json args;
    std::string doc;
    {
        std::lock_guard<std::mutex> l(o->mu);
        args = {{"id", o->props.value("id", json())}, {"answers", Answers(*o)}};
        doc = S(o->props, "doc");
    }
    Run(o, [args, doc](Obj&) {
        json out;
        int code = Http(Api("survey/submit"), args, out);
        if (code == 0 && !doc.empty()) DbPut(doc, nullptr);
        return Msg{3, code};
    });
}

static Natives gSurveyRows("CMSurvey", {
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
    {"GetSurvey", "(Ljava/lang/String;)V", reinterpret_cast<void*>(GetSurvey)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(Size)},
    {"GetItem", "(I" Q "TSurveyItem;)Z", reinterpret_cast<void*>(GetQuestion)},
    {"GetItemOptionCount", "()I", reinterpret_cast<void*>(OptionCount)},
    {"GetItemOption", "(I" Q "TSurveyOption;)Z", reinterpret_cast<void*>(GetOption)},
    {"SetAnswer", "(IZ)V", reinterpret_cast<void*>(SetOption)},
    {"SetAnswer", "(Ljava/lang/String;)V", reinterpret_cast<void*>(SetText)},
    {"GetCurIndex", "()I", reinterpret_cast<void*>(GetCur)},
    {"Next", "()Z", reinterpret_cast<void*>(Move<1>)},
    {"Prev", "()Z", reinterpret_cast<void*>(Move<-1>)},
    {"isLast", "()Z", reinterpret_cast<void*>(IsLast)},
    {"isFirst", "()Z", reinterpret_cast<void*>(IsFirst)},
    {"GetCurIsAchieve", "()Z", reinterpret_cast<void*>(CurAnswered)},
    {"SaveStatus", "()Z", reinterpret_cast<void*>(SaveStatus)},
    {"CommitAnswer", "()V", reinterpret_cast<void*>(CommitAnswer)},
});
#undef Q
