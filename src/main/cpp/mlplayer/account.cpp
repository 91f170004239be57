// mlplayer-jni account: the head picture upload (CMMyInfo.UpheadPhoto), feedback (CMFeedback),
// password recovery and change (CMRetrievePass, CMResetPassword) and the app update (CMUpdate:
// the server's latest APK downloaded with progress).
#include "engine.h"

#include <filesystem>

// A request whose answer is message 3 with the server's result; done (optional) sees the answer.
static jboolean Simple(JNIEnv* e, jobject thiz, const std::string& path, json args,
                       std::function<void(Obj&, const json&)> done = nullptr) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [path, args, done](Obj& o) {
        json out;
        int code = Http(Api(path), args, out);
        if (done) done(o, out);
        return Msg{3, code};
    });
    return JNI_TRUE;
}

// The picture file at path becomes the user's head image (sent as base64); -1 if it can't be read.
static jboolean UpheadPhoto(JNIEnv* e, jobject thiz, jstring path) {
    std::string file = Str(e, path);
    return Simple(e, thiz, "myinfo/photo",
                  {{"image", FileBase64(file)}, {"name", std::filesystem::path(file).filename().string()}});
}

static Natives gInfoRows("CMMyInfo", {
    {"UpheadPhoto", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(UpheadPhoto)},
});

static jboolean CommitFeedback(JNIEnv* e, jobject thiz, jstring suggestion, jstring contact) {
    return Simple(e, thiz, "feedback", {{"suggestion", Str(e, suggestion)}, {"contact", Str(e, contact)}});
}

static Natives gFeedbackRows("CMFeedback", {
    {"CommitFeedback", "(Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(CommitFeedback)},
});

// By mail: the server sends a reset link, which getPMsg (a property) then gives.
static jboolean RetrieveCommit(JNIEnv* e, jobject thiz, jstring user) {
    return Simple(e, thiz, "password/mail", {{"username", Str(e, user)}}, [](Obj& o, const json& out) {
        std::lock_guard<std::mutex> l(o.mu);
        o.props["pmsg"] = AsString(out.value("pmsg", json()));
    });
}

// By phone: the SMS code that CMLogin.RequestSMSCode had sent is checked.
static jboolean FindPWD(JNIEnv* e, jobject thiz, jstring user, jstring phone, jstring code) {
    return Simple(e, thiz, "password/find",
                  {{"username", Str(e, user)}, {"phone", Str(e, phone)}, {"checkcode", Str(e, code)}});
}

static Natives gRetrieveRows("CMRetrievePass", {
    {"Commit", "(Ljava/lang/String;)Z", reinterpret_cast<void*>(RetrieveCommit)},
    {"FindPWD", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(FindPWD)},
});

// The signed-in user's password, checked against the old one.
static jboolean ResetCommit(JNIEnv* e, jobject thiz, jstring oldPass, jstring newPass) {
    return Simple(e, thiz, "password/change", {{"oldpassword", Str(e, oldPass)}, {"password", Str(e, newPass)}});
}

// A forgotten password, with the SMS code of the recovery.
static jboolean ChangePWD(JNIEnv* e, jobject thiz, jstring user, jstring code, jstring newPass) {
    return Simple(e, thiz, "password/reset",
                  {{"username", Str(e, user)}, {"checkcode", Str(e, code)}, {"password", Str(e, newPass)}});
}

static Natives gResetRows("CMResetPassword", {
    {"Commit", "(Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(ResetCommit)},
    {"ChangePWD", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(ChangePWD)},
});

// ---- CMUpdate

// url to path, the server's URLs only (loopback, as Http allows), with message 1 at each new
// percentage; Cancel stops it. True when it all came.
static bool Fetch(Obj& o, int gen, const std::string& url, const std::string& path) {
    std::string base = Api("");
    size_t host = base.find("://"), end = base.find('/', host == std::string::npos ? 0 : host + 3);
    if (host == std::string::npos || url.compare(0, end, base, 0, end) != 0) return false;
    std::error_code ec;
    std::filesystem::create_directories(std::filesystem::path(path).parent_path(), ec);
    int percent = -1;
    bool ok = Download(url, path, [&](long long now, long long total) {
        if (gen != o.gen) return false;
        int p = total > 0 ? int(now * 100 / total) : 0;
        if (p != percent) Post(o, 1, percent = p);
        return true;
    }) == 0;
    if (!ok) std::filesystem::remove(path, ec);
    return ok;
}

// Asks the server for the latest version and downloads its APK to <data dir>/mlplayer/update/:
// messages 1 with the progress, then 2 with 0 (the GetPathName property is the file), the
// server's code, or 1.
static jboolean UpdateApp(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    std::string dir = DataDir(e);
    Run(o, [dir, gen = int(o->gen)](Obj& o) {
        json out;
        int code = Http(Api("version"), json::object(), out);
        if (code != 0) return Msg{2, code};
        std::string url = AsString(out.value("url", json()));
        std::string path = dir + "/mlplayer/update/" + std::filesystem::path(url.substr(0, url.find('?'))).filename().string();
        if (dir.empty() || !Fetch(o, gen, url, path)) return Msg{2, 1};
        std::lock_guard<std::mutex> l(o.mu);
        o.props["pathname"] = path;
        return Msg{2, 0};
    });
    return JNI_TRUE;
}

static Natives gUpdateRows("CMUpdate", {
    {"Update", "()Z", reinterpret_cast<void*>(UpdateApp)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
});
