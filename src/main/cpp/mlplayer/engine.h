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

// A list's paging (list.cpp): the request behind its items, the last page loaded and the flags the UI reads.
struct Paging {
    std::string path;               // endpoint of the last Request*; "" = none yet
    json args = json::object();
    int page = 0;                   // pages loaded
    bool end = false;               // the last page was short
    bool refresh = true;            // items were replaced by page 1 (true until a RequestMore completes)
    bool cacheFirst = false;        // SetRequestType(1): a cached page 1 goes out before the server's
};

// The native object behind a Java object's mNativeObj handle. A server item is its JSON object:
// Get<Name>/Set<Name> natives read and write props["<name>"] (see engine.cpp).
struct Obj {
    std::mutex mu;                  // guards props and whatever a class adds next to them
    json props = json::object();
    Paging paging;                  // lists only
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
bool Fill(JNIEnv* e, jobject item, const json& props);   // a GetItem copy: item's props become props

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
std::string Setting(const char* key);            // a CMSettings property ("" if unset)
void SetSettings(const json& patch);             // merges patch into the settings and saves them

// ---- local db (db.cpp): JSON documents of the signed-in user, <data dir>/mlplayer/db/<user>/<name>.json,
// read once and then kept in memory (favorites, examfailed, ...)
json DbGet(const std::string& name);                 // null when the user has none
bool DbPut(const std::string& name, const json& v);  // kept and written to its file
void DbLoadAll();                                    // drops what is kept and reads every document again

// ---- lists (list.cpp). A list keeps its items in props["items"] and the head items shown above a
// content list in props["head"]; a list kept on the device names its db document in props["db"]
// instead (an array of items). Items are matched by their "id" for Refresh/Update.
// One line per class gives the standard natives:
//   LIST_NATIVES(CMQAList, TQAItem);   // GetItemCount GetItem IsRefresh IsEnd RequestMore SetRequestType
//                                      // Cancel IsRunning Refresh(item) Update(item)
// and a request native is ListRequest(e, thiz, "endpoint", {args}): page 1, message 2 with the result.
constexpr int kPageSize = 10;
using ListDone = std::function<void(Obj& o, int code, const json& out)>;   // on the worker, after a page
jboolean ListRequest(JNIEnv* e, jobject thiz, const std::string& path, json args, ListDone done = nullptr);
json ListItems(Obj& o);                          // under o.mu: the items (the db document's for a local list)
void ListSetItems(Obj& o, const json& items);    // under o.mu: replaces them (and saves a local list)
jint ListCount(JNIEnv* e, jobject thiz);
jboolean ListGet(JNIEnv* e, jobject thiz, jint i, jobject item);
jboolean ListIsRefresh(JNIEnv* e, jobject thiz);
jboolean ListIsEnd(JNIEnv* e, jobject thiz);
jboolean ListMore(JNIEnv* e, jobject thiz);
void ListSetType(JNIEnv* e, jobject thiz, jint type);
void ListCancel(JNIEnv* e, jobject thiz);
jboolean ListIsRunning(JNIEnv* e, jobject thiz);
jboolean ListRefresh(JNIEnv* e, jobject thiz, jobject item);
jboolean ListUpdate(JNIEnv* e, jobject thiz, jobject item);
// props["children"] of a tree node item (TRootItem, CMCourseCategoryItem, ...)
jint ChildCount(JNIEnv* e, jobject thiz);
jboolean ChildGet(JNIEnv* e, jobject thiz, jint i, jobject item);
#define BIZ "Lcom/soldenor/mlplayer/business/"
#define LIST_NATIVES(cls, item)                                                                   \
    static Natives gList##cls(#cls, {                                                             \
        {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},                              \
        {"GetItem", "(I" BIZ #item ";)Z", reinterpret_cast<void*>(ListGet)},                      \
        {"IsRefresh", "()Z", reinterpret_cast<void*>(ListIsRefresh)},                             \
        {"IsEnd", "()Z", reinterpret_cast<void*>(ListIsEnd)},                                     \
        {"RequestMore", "()Z", reinterpret_cast<void*>(ListMore)},                                \
        {"SetRequestType", "(I)V", reinterpret_cast<void*>(ListSetType)},                         \
        {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},                                   \
        {"IsRunning", "()Z", reinterpret_cast<void*>(ListIsRunning)},                             \
        {"Refresh", "(" BIZ #item ";)Z", reinterpret_cast<void*>(ListRefresh)},                   \
        {"Update", "(" BIZ #item ";)Z", reinterpret_cast<void*>(ListUpdate)},                     \
    })

// ---- category tree (category.cpp): the pending-work counts [{type, itemcount}] of CMUnDone on the
// tree's nodes of those types, which the apps tab shows as badges
void CategoryCounts(const json& undone);

// ---- HTTP (http.cpp): JSON in, JSON out. Returns the server's "result", or 1 on a network error,
// 2 on a timeout. Only loopback hosts are contacted; any other host is a network error.
int Http(const std::string& url, const json& args, json& out, bool post = true);
// The file's bytes in base64, as a picture travels to the server; "" for no or an unreadable file.
std::string FileBase64(const std::string& path);

// ---- C: courses (http.cpp) — a file fetched from this machine's server into path; progress(now,
// total) is called as bytes come and stops the transfer by returning false. 0 ok, 1 network error
// (or stopped), 2 timeout, else the HTTP status.
int Download(const std::string& url, const std::string& path, std::function<bool(long long, long long)> progress);
