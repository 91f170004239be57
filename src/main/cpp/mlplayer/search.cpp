// mlplayer-jni search: CMSearch (courses or news by key or by course category, read through the
// CMContenthandler list natives; the keys searched are kept on the device, newest first, in the
// user's "searchkeys" document), CMSearchCourse (the course categories offered as search keys,
// CMcourseSeachitem) and CMSearchHotKey (the hot keys per kind).
#include "engine.h"

#define S "Ljava/lang/String;"

constexpr size_t kRecentKeys = 10;

static json RecentKeys(JNIEnv* e) {
    DataDir(e);
    json keys = DbGet("searchkeys");
    return keys.is_array() ? keys : json::array();
}

// search {flag: course|news, key}; the key goes first among the recent keys.
static jboolean Search(JNIEnv* e, jobject thiz, jstring flag, jstring key) {
    std::string k = Str(e, key);
    json keys = json::array({k});
    for (const json& old : RecentKeys(e))
        if (old != k && keys.size() < kRecentKeys) keys.push_back(old);
    if (!k.empty()) DbPut("searchkeys", keys);
    return ListRequest(e, thiz, "search", {{"flag", Str(e, flag)}, {"key", k}});
}

// CategorySearch(flag, category id, category name): the courses of that category.
static jboolean CategorySearch(JNIEnv* e, jobject thiz, jstring flag, jstring id, jstring) {
    return ListRequest(e, thiz, "search", {{"flag", Str(e, flag)}, {"category", Str(e, id)}});
}

static jint GetRecentKeyCount(JNIEnv* e, jobject) { return jint(RecentKeys(e).size()); }

static jstring GetRecentKeyItem(JNIEnv* e, jobject, jint i) {
    json keys = RecentKeys(e);
    return JStr(e, i >= 0 && size_t(i) < keys.size() ? AsString(keys[size_t(i)]) : "");
}

static Natives gSearchRows("CMSearch", {
    {"Search", "(" S S ")Z", reinterpret_cast<void*>(Search)},
    {"CategorySearch", "(" S S S ")Z", reinterpret_cast<void*>(CategorySearch)},
    {"GetRecentKeyCount", "()I", reinterpret_cast<void*>(GetRecentKeyCount)},
    {"GetRecentKeyItem", "(I)" S, reinterpret_cast<void*>(GetRecentKeyItem)},
});

static jboolean GetCourseKey(JNIEnv* e, jobject thiz) { return ListRequest(e, thiz, "searchkeys", json::object()); }

LIST_NATIVES(CMSearchCourse, CMcourseSeachitem);
static Natives gCourseKeyRows("CMSearchCourse", {
    {"GetCourseKey", "()Z", reinterpret_cast<void*>(GetCourseKey)},
});

// ---------------------------------------------------------------- hot keys: props course, news, qa [key]

static jboolean GetHotKey(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [](Obj& o) {
        json out;
        int code = Http(Api("hotkeys"), json::object(), out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props = out;
        }
        return Msg{2, code};
    });
    return JNI_TRUE;
}

static json Keys(JNIEnv* e, jobject thiz, const char* kind) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    json v = o->props.value(kind, json());
    return v.is_array() ? v : json::array();
}
template <const char* K> static jint KeyCount(JNIEnv* e, jobject thiz) { return jint(Keys(e, thiz, K).size()); }
template <const char* K> static jstring KeyItem(JNIEnv* e, jobject thiz, jint i) {
    json keys = Keys(e, thiz, K);
    return JStr(e, i >= 0 && size_t(i) < keys.size() ? AsString(keys[size_t(i)]) : "");
}
static constexpr char kCourse[] = "course", kNews[] = "news", kQa[] = "qa";

static Natives gHotKeyRows("CMSearchHotKey", {
    {"GetHotKey", "()Z", reinterpret_cast<void*>(GetHotKey)},
    {"GetCourseHotKeyItemCount", "()I", reinterpret_cast<void*>(KeyCount<kCourse>)},
    {"GetCourseHotKeyItem", "(I)" S, reinterpret_cast<void*>(KeyItem<kCourse>)},
    {"GetNewsHotKeyItemCount", "()I", reinterpret_cast<void*>(KeyCount<kNews>)},
    {"GetNewsHotKeyItem", "(I)" S, reinterpret_cast<void*>(KeyItem<kNews>)},
    {"GetQaHotKeyItemCount", "()I", reinterpret_cast<void*>(KeyCount<kQa>)},
    {"GetQaHotKeyItem", "(I)" S, reinterpret_cast<void*>(KeyItem<kQa>)},
});
#undef S
