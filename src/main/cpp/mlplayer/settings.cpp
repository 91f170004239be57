// mlplayer-jni CMSettings: the engine's settings and session, one object behind every CMSettings.
// Its Get/Set natives are the generic property trampolines over this object's props.
#include "engine.h"

#include <fstream>

static const ObjPtr gSettings = std::make_shared<Obj>();
static std::mutex gDirMu;
static std::string gDataDir;

// What a first start shows; the other settings start as "" / 0 / false.
static const json kDefaults = {
    {"newcontent", true}, {"playmode", 2}, {"fullscreenmode", 1}, {"buftime", 30}, {"autoloadmore", true}};

std::string DataDir(JNIEnv* e) {
    std::string dir = SysProp(e, "mlplayer.data.dir");
    if (dir.empty()) {   // the app's files dir: ActivityThread.currentApplication().getFilesDir()
        jclass at = e->FindClass("android/app/ActivityThread");
        jmethodID cur = at ? e->GetStaticMethodID(at, "currentApplication", "()Landroid/app/Application;") : nullptr;
        jobject app = cur ? e->CallStaticObjectMethod(at, cur) : nullptr;
        if (!Failed(e) && app) {
            jclass ac = e->GetObjectClass(app);
            jobject f = e->CallObjectMethod(app, e->GetMethodID(ac, "getFilesDir", "()Ljava/io/File;"));
            if (!Failed(e) && f) {
                jclass fc = e->GetObjectClass(f);
                auto p = static_cast<jstring>(e->CallObjectMethod(f, e->GetMethodID(fc, "getAbsolutePath", "()Ljava/lang/String;")));
                if (!Failed(e)) dir = Str(e, p);
            }
        }
        Failed(e);
    }
    std::lock_guard<std::mutex> l(gDirMu);
    return gDataDir = dir;
}

std::string DataDir() {
    std::lock_guard<std::mutex> l(gDirMu);
    return gDataDir;
}

static std::string SettingsFile(const std::string& dir) { return dir + "/mlplayer/settings.json"; }

static bool gLoaded = false;   // props hold the saved settings (under gSettings->mu)

// Under gSettings->mu: the saved settings, once the data dir is known, for a session without a CMSettings yet.
static void LoadSaved() {
    std::string dir = DataDir();
    if (gLoaded || dir.empty()) return;
    json saved;
    gSettings->props = kDefaults;
    if (ReadJson(SettingsFile(dir), saved) && saved.is_object()) gSettings->props.update(saved);
    gLoaded = true;
}

std::string Setting(const char* key) {
    std::lock_guard<std::mutex> l(gSettings->mu);
    LoadSaved();
    return AsString(gSettings->props.value(key, json()));
}

std::string Sid() { return Setting("sid"); }

// key=value line of <data dir>/mlplayer.cfg (copied from res/raw/mlplayer by CMGlobal.CopyRawFile).
static std::string Cfg(const std::string& key) {
    std::ifstream in(DataDir() + "/mlplayer.cfg");
    for (std::string line; std::getline(in, line);) {
        size_t eq = line.find('=');
        if (line.empty() || line[0] == '#' || eq == std::string::npos) continue;
        auto trim = [](std::string s) {
            s.erase(0, s.find_first_not_of(" \t\r"));
            s.erase(s.find_last_not_of(" \t\r") + 1);
            return s;
        };
        if (trim(line.substr(0, eq)) == key) return trim(line.substr(eq + 1));
    }
    return "";
}

// The server the engine talks to. The app stores the URL it was built with (CMLoadingFragment), so
// a setting of this machine comes first: -Dmlplayer.server.url, then server_url of mlplayer.cfg;
// the stored URLs only without them. Http refuses any host but loopback.
std::string Api(const std::string& path) {
    std::string base = SysProp(Env(), "mlplayer.server.url");
    if (base.empty()) base = Cfg("server_url");
    if (base.empty()) base = Setting("serverurl");
    if (base.empty()) base = Setting("centerserverurl");
    while (!base.empty() && base.back() == '/') base.pop_back();
    return base + "/" + path;
}

// CMSettings.Load is never called: every CMSettings reads the saved settings when it is built.
static ObjPtr Load(JNIEnv* e, ObjPtr) {
    json props = kDefaults, saved;
    std::string dir = DataDir(e);
    if (!dir.empty() && ReadJson(SettingsFile(dir), saved) && saved.is_object()) props.update(saved);
    std::lock_guard<std::mutex> l(gSettings->mu);
    gSettings->props = props;
    gLoaded = true;
    return gSettings;
}
static Init gInit("CMSettings", Load);

// A login's session (sid, user, ...), also before any CMSettings was built: the saved settings are
// read first, so saving keeps them.
void SetSettings(const json& patch) {
    std::string dir = DataDir();
    json props;
    {
        std::lock_guard<std::mutex> l(gSettings->mu);
        LoadSaved();
        gSettings->props.update(patch);
        props = gSettings->props;
    }
    if (!dir.empty()) WriteJson(SettingsFile(dir), props);
}

static jboolean Save(JNIEnv* e, jobject) {
    std::string dir = DataDir(e);
    json props;
    {
        std::lock_guard<std::mutex> l(gSettings->mu);
        props = gSettings->props;
    }
    return !dir.empty() && WriteJson(SettingsFile(dir), props);
}

// Logout (CMGlobal.Exit/ExitAndClearPin) ends the sign-in but keeps the session id, which other apps
// still get through CMGlobal.createMapForWE; LogoutWithClearSid (LogOut, BackToLogin, a kicked
// session) drops the session too, so GetSID() is "" = logged out. The user name stays for the login view.
static jboolean SignOut(JNIEnv* e, bool clearSid) {
    {
        std::lock_guard<std::mutex> l(gSettings->mu);
        gSettings->props["userpass"] = "";
        gSettings->props["token"] = "";
        if (clearSid) gSettings->props["sid"] = "";
    }
    Save(e, nullptr);
    return JNI_TRUE;
}
static jboolean Logout(JNIEnv* e, jobject) { return SignOut(e, false); }
static jboolean LogoutWithClearSid(JNIEnv* e, jobject) { return SignOut(e, true); }

static Natives gRows("CMSettings", {
    {"Save", "()Z", reinterpret_cast<void*>(Save)},
    {"Logout", "()Z", reinterpret_cast<void*>(Logout)},
    {"LogoutWithClearSid", "()Z", reinterpret_cast<void*>(LogoutWithClearSid)},
});
