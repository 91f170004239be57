// mlplayer-jni CMGeneral: the offline state, URLs that carry the session, and the engine's cache.
#include "engine.h"

#include <cctype>
#include <cstdio>
#include <filesystem>

// Nothing in the app signs in offline, so the app is offline while it has no session: before a
// login, after a refused one and after LogoutWithClearSid.
static jboolean IsOffline(JNIEnv* e, jobject) {
    DataDir(e);
    return Sid().empty();
}

static std::string Escape(const std::string& s) {
    std::string out;
    for (unsigned char c : s) {
        if (std::isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            out += char(c);
        } else {
            char hex[4];
            std::snprintf(hex, sizeof hex, "%%%02X", c);
            out += hex;
        }
    }
    return out;
}

// A web, PDF or flash URL of the server with sid=<SID> as its last query parameter (an old sid
// parameter is replaced). Local files, and any URL while there is no session, stay as they are.
static jstring FormatUrlBySID(JNIEnv* e, jobject, jstring url) {
    std::string u = Str(e, url), sid = Sid(), scheme;
    for (size_t i = 0; i < u.size() && u[i] != ':'; i++) scheme += char(std::tolower(static_cast<unsigned char>(u[i])));
    if (sid.empty() || (scheme != "http" && scheme != "https") || u.compare(scheme.size(), 3, "://") != 0)
        return JStr(e, u);
    size_t hash = u.find('#');
    std::string tail = hash == std::string::npos ? "" : u.substr(hash);
    std::string head = u.substr(0, hash);
    size_t q = head.find('?');
    std::string query = q == std::string::npos ? "" : head.substr(q + 1), kept;
    head = head.substr(0, q);
    for (size_t at = 0; at <= query.size() && !query.empty();) {
        size_t amp = query.find('&', at);
        std::string part = query.substr(at, amp == std::string::npos ? std::string::npos : amp - at);
        if (!part.empty() && part != "sid" && part.compare(0, 4, "sid=") != 0) kept += part + "&";
        if (amp == std::string::npos) break;
        at = amp + 1;
    }
    return JStr(e, head + "?" + kept + "sid=" + Escape(sid) + tail);
}

// Drops what the engine keeps of server answers (<data dir>/mlplayer/cache).
static jboolean ClearCache(JNIEnv* e, jobject) {
    std::string dir = DataDir(e);
    if (dir.empty()) return JNI_FALSE;
    std::error_code ec;
    std::filesystem::remove_all(dir + "/mlplayer/cache", ec);
    return !ec;
}

static Natives gRows("CMGeneral", {
    {"IsOffline", "()Z", reinterpret_cast<void*>(IsOffline)},
    {"FormatUrlBySID", "(Ljava/lang/String;)Ljava/lang/String;", reinterpret_cast<void*>(FormatUrlBySID)},
    {"ClearCache", "()Z", reinterpret_cast<void*>(ClearCache)},
});
