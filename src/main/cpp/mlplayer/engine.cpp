// mlplayer-jni core: JNI_OnLoad, handle table, registration of every business class's natives,
// the generic bindings (construction, property trampolines) and the worker thread.
#include "engine.h"

#include <curl/curl.h>

#include <algorithm>
#include <array>
#include <condition_variable>
#include <cstdio>
#include <cstdlib>
#include <deque>
#include <filesystem>
#include <fstream>
#include <map>
#include <thread>
#include <unordered_map>
#include <utility>
#include <vector>

JavaVM* gVm = nullptr;

// Business classes; the ones not (yet) present are skipped at load time.
static const char* const kClasses[] = {
    "CMActivityApplyList", "CMActivityList", "CMBrowser", "CMCategory", "CMCategoryItem", "CMComment",
    "CMContacts", "CMContenthandler", "CMCourseCategory", "CMCourseCategoryItem", "CMCourseDownload",
    "CMCourseInfo", "CMEnterpriseInfo", "CMExam", "CMExamFailedList", "CMExamFailedListItem",
    "CMExamList", "CMExercise", "CMExerciseList", "CMFavorites", "CMFeedback", "CMGeneral",
    "CMGetNewContent", "CMHomePage", "CMLearnDetailList", "CMLearnRankList", "CMLogin",
    "CMMyActivityList", "CMMyFavorites", "CMMyInfo", "CMMyTaskList", "CMMyTrainList", "CMPlan",
    "CMPlanList", "CMPushMsg", "CMQACategory", "CMQACategoryItem", "CMQAList", "CMQuestionDetail",
    "CMRankList", "CMRecentContent", "CMRepalycomment", "CMReportData", "CMResetPassword",
    "CMRetrievePass", "CMSearch", "CMSearchCourse", "CMSearchHotKey", "CMSettings",
    "CMStaticDepartmentList", "CMStaticList", "CMSubjectList", "CMSurvey", "CMSurveyList",
    "CMTrainApplyList", "CMTrainSignInList", "CMUnDone", "CMUpdate", "CMWrongQuestion",
    "CMcourseSeachitem", "TADImages", "TActivityApplyItem", "TActivityItem", "TAnswerItem",
    "TBrowserItem", "TClassItem", "TCommentItem", "TContactsItem", "TCoursewareItem", "TDummyItem",
    "TExamListItem", "TExerciseListItem", "TGroupInfoItem", "THomePageItem", "TLearnDeatilItem",
    "TLearnRankItem", "TMyActivityItem", "TMyTaskItem", "TMyTrainItem", "TOption", "TPlanItem",
    "TPlanListItem", "TPlanOption", "TPlanQuestionType", "TPushItem", "TQAItem", "TQuestionItem",
    "TRankItem", "TRepalymentItem", "TReportItem", "TRootItem", "TStaticDepartItem", "TStaticItem",
    "TSubjectListiItem", "TSurveyItem", "TSurveyListItem", "TSurveyOption", "TTrainApplyItem",
    "TTrainSignInItem", "TUnDoneItem",
};
constexpr size_t kNumClasses = std::size(kClasses);
static jclass gClass[kNumClasses];   // global refs, taken in JNI_OnLoad

// ---------------------------------------------------------------- JNI helpers

JNIEnv* Env() {
    JNIEnv* e = nullptr;
    if (gVm->GetEnv(reinterpret_cast<void**>(&e), JNI_VERSION_1_6) != JNI_OK)
        gVm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&e), nullptr);
    return e;
}

bool Failed(JNIEnv* e) {
    if (!e->ExceptionCheck()) return false;
    e->ExceptionClear();
    return true;
}

std::string Str(JNIEnv* e, jstring s) {
    std::string out;
    if (!s) return out;
    jsize n = e->GetStringLength(s);
    const jchar* c = e->GetStringChars(s, nullptr);
    for (jsize i = 0; i < n; i++) {
        uint32_t u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (u < 0x80) out += char(u);
        else if (u < 0x800) out += {char(0xC0 | u >> 6), char(0x80 | (u & 0x3F))};
        else if (u < 0x10000) out += {char(0xE0 | u >> 12), char(0x80 | (u >> 6 & 0x3F)), char(0x80 | (u & 0x3F))};
        else out += {char(0xF0 | u >> 18), char(0x80 | (u >> 12 & 0x3F)), char(0x80 | (u >> 6 & 0x3F)), char(0x80 | (u & 0x3F))};
    }
    e->ReleaseStringChars(s, c);
    return out;
}

jstring JStr(JNIEnv* e, const std::string& s) {
    std::u16string w;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int len = b < 0x80 ? 1 : b >> 5 == 6 ? 2 : b >> 4 == 14 ? 3 : b >> 3 == 30 ? 4 : 0;
        uint32_t u = len == 1 ? b : len == 2 ? b & 0x1F : len == 3 ? b & 0x0F : b & 0x07;
        bool ok = len && i + len <= s.size();
        for (int k = 1; ok && k < len; k++) {
            ok = (s[i + k] & 0xC0) == 0x80;
            u = u << 6 | (s[i + k] & 0x3F);
        }
        if (!ok) { w += u'\uFFFD'; i++; continue; }   // broken UTF-8 from outside
        i += len;
        if (u >= 0x10000) { u -= 0x10000; w += char16_t(0xD800 + (u >> 10)); w += char16_t(0xDC00 + (u & 0x3FF)); }
        else w += char16_t(u);
    }
    return e->NewString(reinterpret_cast<const jchar*>(w.data()), jsize(w.size()));
}

std::string SysProp(JNIEnv* e, const char* name) {
    jclass sys = e->FindClass("java/lang/System");
    if (Failed(e) || !sys) return "";
    jmethodID get = e->GetStaticMethodID(sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = JStr(e, name);
    auto v = static_cast<jstring>(e->CallStaticObjectMethod(sys, get, key));
    std::string out = Failed(e) ? "" : Str(e, v);
    e->DeleteLocalRef(key);
    if (v) e->DeleteLocalRef(v);
    e->DeleteLocalRef(sys);
    return out;
}

// ---------------------------------------------------------------- handles

static std::mutex gHandleMu;
static auto& gHandles = *new std::unordered_map<int, ObjPtr>;   // never destroyed: ~Obj needs a live VM
static int gNextHandle = 1;

Obj::~Obj() {
    if (weak) Env()->DeleteGlobalRef(weak);
}

int NewHandle(ObjPtr o) {
    std::lock_guard<std::mutex> l(gHandleMu);
    gHandles[gNextHandle] = std::move(o);
    return gNextHandle++;
}

ObjPtr FromHandle(int h) {
    std::lock_guard<std::mutex> l(gHandleMu);
    auto it = gHandles.find(h);
    return it == gHandles.end() ? nullptr : it->second;
}

static void FreeHandle(int h) {
    ObjPtr gone;   // released after the lock: ~Obj may call into the VM
    std::lock_guard<std::mutex> l(gHandleMu);
    auto it = gHandles.find(h);
    if (it == gHandles.end()) return;
    gone = std::move(it->second);
    gHandles.erase(it);
}

// mNativeObj as seen from the object's own class, so every native of a hierarchy uses one field.
static jfieldID HandleField(JNIEnv* e, jobject thiz) {
    jclass c = e->GetObjectClass(thiz);
    jfieldID f = e->GetFieldID(c, "mNativeObj", "I");
    e->DeleteLocalRef(c);
    return Failed(e) ? nullptr : f;
}

ObjPtr Self(JNIEnv* e, jobject thiz) {
    jfieldID f = HandleField(e, thiz);
    return f ? FromHandle(e->GetIntField(thiz, f)) : nullptr;
}

// ---------------------------------------------------------------- JSON values

std::string AsString(const json& v) {
    if (v.is_string()) return v.get<std::string>();
    if (v.is_null()) return "";
    if (v.is_number_integer()) return std::to_string(v.get<long long>());
    return v.dump();
}

int AsInt(const json& v) {
    if (v.is_number()) return v.get<int>();
    if (v.is_boolean()) return v.get<bool>();
    if (v.is_string()) return std::atoi(v.get_ref<const std::string&>().c_str());
    return 0;
}

bool AsBool(const json& v) {
    if (v.is_boolean()) return v.get<bool>();
    if (v.is_string()) return v == "true" || AsInt(v) != 0;
    return AsInt(v) != 0;
}

bool ReadJson(const std::string& path, json& out) {
    std::ifstream in(path);
    if (!in) return false;
    out = json::parse(in, nullptr, false);
    return !out.is_discarded();
}

bool WriteJson(const std::string& path, const json& v) {
    std::error_code ec;
    std::filesystem::create_directories(std::filesystem::path(path).parent_path(), ec);
    std::string tmp = path + ".tmp";
    {
        std::ofstream out(tmp, std::ios::trunc);
        if (!(out << v.dump(1))) return false;
    }
    std::filesystem::rename(tmp, path, ec);
    return !ec;
}

bool Fill(JNIEnv* e, jobject item, const json& props) {
    ObjPtr o = item ? Self(e, item) : nullptr;
    if (!o) return false;
    std::lock_guard<std::mutex> l(o->mu);
    o->props = props.is_object() ? props : json::object();
    return true;
}

// ---------------------------------------------------------------- registration tables

static std::map<std::string, std::vector<Row>>& Rows() {
    static std::map<std::string, std::vector<Row>> rows;
    return rows;
}
Natives::Natives(const char* cls, std::initializer_list<Row> rows) {
    auto& v = Rows()[cls];
    v.insert(v.end(), rows);
}
static std::map<std::string, InitFn>& Inits() {
    static std::map<std::string, InitFn> inits;
    return inits;
}
Init::Init(const char* cls, InitFn fn) { Inits()[cls] = fn; }

// ---------------------------------------------------------------- generic bindings

// nativeConstructor(): a fresh object; with (WeakReference) it also gets the callback route. The
// method id and the class are global refs taken here on a Java thread, as a worker cannot find them.
static void Construct(JNIEnv* e, jobject thiz, size_t ci, jobject weak) {
    auto o = std::make_shared<Obj>();
    if (weak) {
        o->cls = gClass[ci];
        o->cb = e->GetStaticMethodID(o->cls, "callback", "(Ljava/lang/Object;III)V");
        if (Failed(e)) o->cb = nullptr;
        else o->weak = e->NewGlobalRef(weak);
    }
    auto it = Inits().find(kClasses[ci]);
    if (it != Inits().end()) o = it->second(e, o);
    jfieldID f = HandleField(e, thiz);
    if (!f) return;
    FreeHandle(e->GetIntField(thiz, f));
    e->SetIntField(thiz, f, NewHandle(std::move(o)));
}
template <size_t C> static void Ctor0(JNIEnv* e, jobject thiz) { Construct(e, thiz, C, nullptr); }
template <size_t C> static void Ctor1(JNIEnv* e, jobject thiz, jobject weak) { Construct(e, thiz, C, weak); }
template <size_t... C> static std::array<void*, kNumClasses> Ctors0(std::index_sequence<C...>) { return {{reinterpret_cast<void*>(&Ctor0<C>)...}}; }
template <size_t... C> static std::array<void*, kNumClasses> Ctors1(std::index_sequence<C...>) { return {{reinterpret_cast<void*>(&Ctor1<C>)...}}; }
static const auto gCtor0 = Ctors0(std::make_index_sequence<kNumClasses>());
static const auto gCtor1 = Ctors1(std::make_index_sequence<kNumClasses>());

// nativeDestructor: finalize calls it for objects of the (int) constructors too, so 0 is fine.
static void Destruct(JNIEnv* e, jobject thiz) {
    jfieldID f = HandleField(e, thiz);
    if (!f) return;
    int h = e->GetIntField(thiz, f);
    if (!h) return;
    FreeHandle(h);
    e->SetIntField(thiz, f, 0);
}

// nativeSetListener: the Java object keeps its listeners and its handler picks them per message,
// so the native side has nothing to store.
static void Listen1(JNIEnv*, jobject, jobject) {}
static void Listen2(JNIEnv*, jobject, jobject, jobject) {}
static void Listen3(JNIEnv*, jobject, jobject, jobject, jobject) {}

static Natives gCommon("*", {
    {"nativeDestructor", "()V", reinterpret_cast<void*>(Destruct)},
    {"nativeSetListener", "(Ljava/lang/Object;)V", reinterpret_cast<void*>(Listen1)},
    {"nativeSetListener", "(Ljava/lang/Object;Ljava/lang/Object;)V", reinterpret_cast<void*>(Listen2)},
    {"nativeSetListener", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", reinterpret_cast<void*>(Listen3)},
    {"nativesetListener", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", reinterpret_cast<void*>(Listen3)},
});

// Property trampolines: Get<Name>/Set<Name> of shape ()S|I|Z and (S|I|Z)V|Z read and write
// props[lower(Name)]. Each kind has a pool of functions; slot N of a kind serves one key.
enum { GS, GI, GZ, SSV, SSZ, SIV, SIZ, SZV, SZZ, KINDS };
static std::vector<std::string> gKeys[KINDS];

static json Prop(JNIEnv* e, jobject thiz, const std::string& key) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    std::lock_guard<std::mutex> l(o->mu);
    auto it = o->props.find(key);
    return it == o->props.end() ? json() : *it;
}

static bool Put(JNIEnv* e, jobject thiz, const std::string& key, json v) {
    ObjPtr o = Self(e, thiz);
    if (!o) return false;
    std::lock_guard<std::mutex> l(o->mu);
    o->props[key] = std::move(v);
    return true;
}

static json Val(JNIEnv* e, jstring v) { return Str(e, v); }
static json Val(JNIEnv*, jint v) { return v; }
static json Val(JNIEnv*, jboolean v) { return v != JNI_FALSE; }
template <class R> R Get(JNIEnv* e, jobject thiz, const std::string& key);
template <> jstring Get(JNIEnv* e, jobject thiz, const std::string& key) { return JStr(e, AsString(Prop(e, thiz, key))); }
template <> jint Get(JNIEnv* e, jobject thiz, const std::string& key) { return AsInt(Prop(e, thiz, key)); }
template <> jboolean Get(JNIEnv* e, jobject thiz, const std::string& key) { return AsBool(Prop(e, thiz, key)); }

template <int K, size_t N, class R, class... A> static R Tramp(JNIEnv* e, jobject thiz, A... a) {
    const std::string& key = gKeys[K][N];
    if constexpr (sizeof...(A) == 0) return Get<R>(e, thiz, key);
    else if constexpr (std::is_void_v<R>) Put(e, thiz, key, Val(e, a...));
    else return Put(e, thiz, key, Val(e, a...));
}
template <int K, class R, class... A> struct Pool {
    template <size_t... N> static std::vector<void*> Make(std::index_sequence<N...>) {
        return {reinterpret_cast<void*>(&Tramp<K, N, R, A...>)...};
    }
};
struct Kind { bool getter; const char* sig; std::vector<void*> fns; std::map<std::string, size_t> slot; };
template <size_t N> using Seq = std::make_index_sequence<N>;
static Kind gKinds[KINDS] = {
    {true, "()Ljava/lang/String;", Pool<GS, jstring>::Make(Seq<256>())},
    {true, "()I", Pool<GI, jint>::Make(Seq<128>())},
    {true, "()Z", Pool<GZ, jboolean>::Make(Seq<64>())},
    {false, "(Ljava/lang/String;)V", Pool<SSV, void, jstring>::Make(Seq<64>())},
    {false, "(Ljava/lang/String;)Z", Pool<SSZ, jboolean, jstring>::Make(Seq<256>())},
    {false, "(I)V", Pool<SIV, void, jint>::Make(Seq<32>())},
    {false, "(I)Z", Pool<SIZ, jboolean, jint>::Make(Seq<128>())},
    {false, "(Z)V", Pool<SZV, void, jboolean>::Make(Seq<32>())},
    {false, "(Z)Z", Pool<SZZ, jboolean, jboolean>::Make(Seq<32>())},
};

static void* Property(const std::string& name, const std::string& sig) {
    std::string pre = name.substr(0, 3);
    bool get = pre == "Get" || pre == "get", set = pre == "Set" || pre == "set";
    if (name.size() < 4 || (!get && !set)) return nullptr;
    std::string key = name.substr(3);
    std::transform(key.begin(), key.end(), key.begin(), [](unsigned char c) { return std::tolower(c); });
    for (int k = 0; k < KINDS; k++) {
        Kind& kind = gKinds[k];
        if (kind.getter != get || sig != kind.sig) continue;
        auto it = kind.slot.find(key);
        if (it == kind.slot.end()) {
            if (gKeys[k].size() == kind.fns.size()) {
                std::fprintf(stderr, "mlplayer-jni: no free slot for %s%s\n", name.c_str(), sig.c_str());
                return nullptr;
            }
            it = kind.slot.emplace(key, gKeys[k].size()).first;
            gKeys[k].push_back(key);
        }
        return kind.fns[it->second];
    }
    return nullptr;
}

// ---------------------------------------------------------------- registration

static void* Pick(size_t ci, const std::string& name, const std::string& sig) {
    for (const char* cls : {kClasses[ci], "*"})
        for (const Row& r : Rows()[cls])
            if (name == r.name && sig == r.sig) return r.fn;
    if (name == "nativeConstructor" && sig == "()V") return gCtor0[ci];
    if (name == "nativeConstructor" && sig == "(Ljava/lang/Object;)V") return gCtor1[ci];
    return Property(name, sig);
}

// o.mid() of an object-returning method; null if o is null or the call throws.
static jobject CallObj(JNIEnv* e, jobject o, jmethodID mid) {
    jobject r = o ? e->CallObjectMethod(o, mid) : nullptr;
    return Failed(e) ? nullptr : r;
}

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*) {
    gVm = vm;
    JNIEnv* e = nullptr;
    if (vm->GetEnv(reinterpret_cast<void**>(&e), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    curl_global_init(CURL_GLOBAL_DEFAULT);

    jclass cls = e->FindClass("java/lang/Class");
    jclass met = e->FindClass("java/lang/reflect/Method");
    jclass mt = e->FindClass("java/lang/invoke/MethodType");
    jmethodID declared = e->GetMethodID(cls, "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
    jmethodID mName = e->GetMethodID(met, "getName", "()Ljava/lang/String;");
    jmethodID mMods = e->GetMethodID(met, "getModifiers", "()I");
    jmethodID mParams = e->GetMethodID(met, "getParameterTypes", "()[Ljava/lang/Class;");
    jmethodID mRet = e->GetMethodID(met, "getReturnType", "()Ljava/lang/Class;");
    jmethodID methodType = e->GetStaticMethodID(mt, "methodType", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;");
    jmethodID descriptor = e->GetMethodID(mt, "toMethodDescriptorString", "()Ljava/lang/String;");

    int classes = 0, bound = 0, unbound = 0;
    for (size_t ci = 0; ci < kNumClasses; ci++) {
        jclass c = e->FindClass((std::string("com/soldenor/mlplayer/business/") + kClasses[ci]).c_str());
        if (Failed(e) || !c) continue;
        gClass[ci] = static_cast<jclass>(e->NewGlobalRef(c));
        auto ms = static_cast<jobjectArray>(e->CallObjectMethod(c, declared));
        if (Failed(e) || !ms) { std::fprintf(stderr, "mlplayer-jni: cannot list %s\n", kClasses[ci]); continue; }
        std::vector<std::pair<std::string, std::string>> names;   // storage behind JNINativeMethod
        std::vector<void*> fns;
        for (jsize i = 0, n = e->GetArrayLength(ms); i < n; i++) {
            e->PushLocalFrame(32);
            jobject m = e->GetObjectArrayElement(ms, i);
            jint mods = e->CallIntMethod(m, mMods);
            if (!Failed(e) && (mods & 0x100)) {   // Modifier.NATIVE
                jobject type = e->CallStaticObjectMethod(mt, methodType, CallObj(e, m, mRet), CallObj(e, m, mParams));
                std::string sig = Failed(e) ? "" : Str(e, static_cast<jstring>(CallObj(e, type, descriptor)));
                std::string name = Str(e, static_cast<jstring>(CallObj(e, m, mName)));
                if (void* fn = Pick(ci, name, sig)) { names.emplace_back(name, sig); fns.push_back(fn); }
                else unbound++;   // left for a later task: calling it throws UnsatisfiedLinkError
            }
            e->PopLocalFrame(nullptr);
        }
        std::vector<JNINativeMethod> reg;
        for (size_t i = 0; i < fns.size(); i++)
            reg.push_back({const_cast<char*>(names[i].first.c_str()), const_cast<char*>(names[i].second.c_str()), fns[i]});
        if (!reg.empty() && e->RegisterNatives(c, reg.data(), jint(reg.size())) != JNI_OK) {
            Failed(e);
            std::fprintf(stderr, "mlplayer-jni: RegisterNatives failed for %s\n", kClasses[ci]);
        } else {
            classes++;
            bound += int(reg.size());
        }
        e->DeleteLocalRef(ms);
        e->DeleteLocalRef(c);
    }
    std::fprintf(stderr, "mlplayer-jni: %d natives bound in %d classes, %d not bound yet\n", bound, classes, unbound);
    return JNI_VERSION_1_6;
}

// ---------------------------------------------------------------- worker

// Never destroyed: the worker still waits on it while the process exits.
static struct Queue {
    std::mutex mu;
    std::condition_variable cv;
    std::deque<std::function<void()>> jobs;
    bool started = false;
}& gQueue = *new Queue;

static void WorkerLoop() {
    Env();   // attached once, as a daemon, for the callbacks
    for (;;) {
        std::function<void()> job;
        {
            std::unique_lock<std::mutex> l(gQueue.mu);
            gQueue.cv.wait(l, [] { return !gQueue.jobs.empty(); });
            job = std::move(gQueue.jobs.front());
            gQueue.jobs.pop_front();
        }
        job();
    }
}

void Run(const ObjPtr& o, std::function<Msg(Obj&)> job) {
    int gen = o->gen;
    o->pending++;
    {
        std::lock_guard<std::mutex> l(gQueue.mu);
        gQueue.jobs.push_back([o, gen, job = std::move(job)] {
            Msg m;
            if (gen == o->gen) m = job(*o);
            o->pending--;   // before the post, so the Java side sees the job as done
            if (m.what && gen == o->gen) Post(*o, m.what, m.a1, m.a2);
        });
        if (!gQueue.started) {
            gQueue.started = true;
            std::thread(WorkerLoop).detach();
        }
    }
    gQueue.cv.notify_one();
}

void Post(Obj& o, int what, int a1, int a2) {
    if (!o.cb || !o.weak) return;
    JNIEnv* e = Env();
    e->CallStaticVoidMethod(o.cls, o.cb, o.weak, what, a1, a2);
    if (e->ExceptionCheck()) {
        e->ExceptionDescribe();
        e->ExceptionClear();
    }
}
