// mlplayer-jni: the business engine behind the native methods of com.soldenor.mlplayer.business.
// Shared parts: native objects and handles, JNI helpers, registration tables, worker, HTTP.
#pragma once

#include <jni.h>

#include <atomic>
#include <functional>
#include <initializer_list>
#include <memory>
#include <mutex>
#include <string>

#include <nlohmann/json.hpp>

using json = nlohmann::json;

// The native object behind a Java object's mNativeObj handle. A server item is its JSON object:
// Get<Name>/Set<Name> natives read and write props["<name>"] (see engine.cpp).
struct Obj {
    std::mutex mu;                  // guards props and whatever a class adds next to them
    json props = json::object();
    jobject weak = nullptr;         // global ref to the WeakReference given to nativeConstructor
    jclass cls = nullptr;           // class whose static callback(Object,int,int,int) gets events
    jmethodID cb = nullptr;
    std::atomic<int> gen{0};        // Cancel bumps it: jobs queued before are dropped, their results too
    std::atomic<int> pending{0};    // jobs queued or running (IsRunning)
    ~Obj();
};
using ObjPtr = std::shared_ptr<Obj>;

// ---- JNI helpers
extern JavaVM* gVm;
JNIEnv* Env();                                   // this thread's env; attaches a native thread as daemon
bool Failed(JNIEnv* e);                          // clears a pending Java exception; true if there was one
std::string Str(JNIEnv* e, jstring s);           // UTF-8, "" for null
jstring JStr(JNIEnv* e, const std::string& s);   // never null
std::string SysProp(JNIEnv* e, const char* name);

// ---- handles (never reused; 0 = no object)
int NewHandle(ObjPtr o);
ObjPtr FromHandle(int h);
ObjPtr Self(JNIEnv* e, jobject thiz);            // object behind thiz.mNativeObj, null if none

// ---- JSON values as the Java getters want them
std::string AsString(const json& v);
int AsInt(const json& v);
bool AsBool(const json& v);
bool ReadJson(const std::string& path, json& out);
bool WriteJson(const std::string& path, const json& v);

// ---- registration. A .cpp adds its hand-written natives for a class ("*" = every class):
//   static Natives rows("CMQAList", {{"AskQuestion", "(Ljava/lang/String;...)Z", (void*)AskQuestion}, ...});
// A row wins over the generic bindings (nativeConstructor/Destructor, nativeSetListener, Get/Set).
struct Row { const char* name; const char* sig; void* fn; };
struct Natives { Natives(const char* cls, std::initializer_list<Row> rows); };
// Class-specific construction, run by nativeConstructor: returns the object the new handle refers to.
using InitFn = ObjPtr (*)(JNIEnv* e, ObjPtr fresh);
struct Init { Init(const char* cls, InitFn fn); };

// ---- worker: one thread runs the jobs in order; a job's returned message goes to the Java callback
struct Msg { int what = 0, a1 = 0, a2 = 0; };   // what 0 = nothing to post
void Run(const ObjPtr& o, std::function<Msg(Obj&)> job);
void Post(Obj& o, int what, int a1 = 0, int a2 = 0);   // calls callback(weak, what, a1, a2) now

// ---- files and server (settings.cpp)
std::string DataDir(JNIEnv* e);   // refreshed on a Java thread: -Dmlplayer.data.dir, else the app's files dir
std::string DataDir();            // last value seen, for worker jobs
std::string Api(const std::string& path);   // server base URL + "/" + path
std::string Sid();

// ---- HTTP (http.cpp): JSON in, JSON out. Returns the server's "result", or 1 on a network error,
// 2 on a timeout. Only loopback hosts are contacted; any other host is a network error.
int Http(const std::string& url, const json& args, json& out, bool post = true);
