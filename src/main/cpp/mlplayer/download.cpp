// mlplayer-jni CMCourseDownload: the courses the user keeps on the device. The user's "downloads"
// document holds per course {class, items (its coursewares), status}; a courseware's file goes to
// <data dir>/dld/download/<courseware id>/<file name>, the folder that LocalScormWebServer serves.
// One course downloads at a time, on its own thread, courseware after courseware; a stopped course
// goes on from the courseware it had not finished. A package (a zip) is unpacked in the folder and
// opens at its index.html.
#include "engine.h"

#include <zlib.h>

#include <cstdio>
#include <filesystem>
#include <fstream>
#include <iterator>
#include <map>
#include <thread>

// Status: 1 downloading, 2 stopped, 3 done, 4 waiting (added, not started).
enum { kRunning = 1, kStopped = 2, kDone = 3, kWaiting = 4 };

static auto& gDlMu = *new std::mutex;                                 // guards what follows and the document
static auto& gRunning = *new std::string;                             // course id being downloaded, "" none
static auto& gLive = *new std::map<std::string, std::pair<long long, long long>>;   // courseware id -> bytes (now, total)
static auto& gThread = *new std::thread;
static std::atomic<bool> gStop{false};

static std::string Id(const json& v) { return AsString(v.value("id", json())); }
static std::string CourseId(const json& rec) { return Id(rec.value("class", json::object())); }
static std::string WareDir(const std::string& cwid) { return DataDir() + "/dld/download/" + cwid; }

// Under gDlMu.
static json Records() {
    json d = DbGet("downloads");
    return d.is_array() ? d : json::array();
}

static int StatusOf(const json& rec) {
    if (!gRunning.empty() && CourseId(rec) == gRunning) return kRunning;
    int s = AsInt(rec.value("status", json(kWaiting)));
    return s == kRunning ? kStopped : s;
}

// Under gDlMu: record i, null if none.
static json Record(int i) {
    json d = Records();
    return i >= 0 && size_t(i) < d.size() ? d[size_t(i)] : json();
}

// Under gDlMu: the record of course id gets f applied and is saved; false if it is gone.
template <class F> static bool Change(const std::string& course, F f) {
    json d = Records();
    for (json& rec : d)
        if (CourseId(rec) == course) {
            f(rec);
            DbPut("downloads", d);
            return true;
        }
    return false;
}

static int Percent(long long now, long long total) { return total > 0 ? int(now * 100 / total) : 0; }

// The course of a CMCourseInfo joins the list as waiting; its index (the one it had if it was
// there), -1 without a course.
static jint Append(JNIEnv* e, jobject, jobject info) {
    ObjPtr o = info ? Self(e, info) : nullptr;
    if (!o || DataDir(e).empty()) return -1;
    json cls, items;
    {
        std::lock_guard<std::mutex> l(o->mu);
        cls = o->props.value("class", json());
        items = ListItems(*o);
    }
    if (!cls.is_object() || Id(cls).empty()) return -1;
    json taken = json::array();
    for (json& it : items)
        if (AsInt(it.value("checkflag", json(1))) == 1) taken.push_back(it);
    std::lock_guard<std::mutex> l(gDlMu);
    json d = Records();
    for (size_t i = 0; i < d.size(); i++)
        if (CourseId(d[i]) == Id(cls)) return jint(i);
    d.push_back({{"class", cls}, {"items", taken}, {"status", kWaiting}});
    return DbPut("downloads", d) ? jint(d.size() - 1) : -1;
}

// Unpacks the zip at path (its stored and deflated entries) into dir; false for a broken zip or an
// entry that would land outside dir.
static bool Unzip(const std::string& path, const std::string& dir) {
    std::ifstream in(path, std::ios::binary);
    std::string z((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    auto u16 = [&](size_t at) { return at + 2 <= z.size() ? unsigned(uint8_t(z[at]) | uint8_t(z[at + 1]) << 8) : 0u; };
    auto u32 = [&](size_t at) { return u16(at) | u16(at + 2) << 16; };
    size_t end = z.rfind(std::string("PK\x05\x06", 4));
    if (end == std::string::npos) return false;
    size_t at = u32(end + 16);
    for (unsigned n = u16(end + 10); n > 0; n--) {
        if (u32(at) != 0x02014b50 || at + 46 > z.size()) return false;
        unsigned method = u16(at + 10), csize = u32(at + 20), size = u32(at + 24), local = u32(at + 42);
        std::string name = z.substr(at + 46, u16(at + 28));
        at += 46 + u16(at + 28) + u16(at + 30) + u16(at + 32);
        if (name.empty() || name[0] == '/' || name.find("..") != std::string::npos) return false;
        std::filesystem::path target = std::filesystem::path(dir) / name;
        std::error_code ec;
        std::filesystem::create_directories(name.back() == '/' ? target : target.parent_path(), ec);
        if (name.back() == '/') continue;
        size_t start = local + 30 + u16(local + 26) + u16(local + 28);
        if (u32(local) != 0x04034b50 || start + csize > z.size()) return false;
        std::string out = method == 0 ? z.substr(start, csize) : std::string(size, '\0');
        if (method == 8) {
            z_stream s{};
            inflateInit2(&s, -MAX_WBITS);
            s.next_in = reinterpret_cast<Bytef*>(&z[start]);
            s.avail_in = csize;
            s.next_out = reinterpret_cast<Bytef*>(&out[0]);
            s.avail_out = size;
            int r = inflate(&s, Z_FINISH);
            inflateEnd(&s);
            if (r != Z_STREAM_END) return false;
        } else if (method != 0) {
            return false;
        }
        std::ofstream(target, std::ios::binary | std::ios::trunc) << out;
    }
    return true;
}

// On the download thread: the course's coursewares not done yet, one after the other.
static void DownloadCourse(ObjPtr o, std::string course) {
    int code = 0;
    for (;;) {
        json ware;
        {
            std::lock_guard<std::mutex> l(gDlMu);
            Change(course, [&](json& rec) {
                for (json& it : rec["items"])
                    if (!AsBool(it.value("done", json(false)))) { ware = it; break; }
                if (ware.is_null() && !gStop) rec["status"] = kDone;
            });
            if (ware.is_null() || gStop) break;
        }
        std::string cwid = Id(ware), url = AsString(ware.value("downloadurl", json()));
        if (url.empty()) url = AsString(ware.value("url", json()));
        std::string name = url.substr(url.find_last_of('/') + 1);
        name = name.substr(0, name.find_first_of("?#"));
        if (name.empty() || name == "." || name == "..") name = cwid;
        std::string dir = WareDir(cwid), path = dir + "/" + name;
        std::error_code ec;
        std::filesystem::create_directories(dir, ec);
        code = Download(url, path + ".part", [cwid](long long now, long long total) {
            std::lock_guard<std::mutex> l(gDlMu);
            gLive[cwid] = {now, total};
            return !gStop;
        });
        std::lock_guard<std::mutex> l(gDlMu);
        gLive.erase(cwid);
        if (code != 0 || gStop) {
            Change(course, [](json& rec) { rec["status"] = kStopped; });
            break;
        }
        std::filesystem::rename(path + ".part", path, ec);
        if (name.size() > 4 && name.compare(name.size() - 4, 4, ".zip") == 0) {
            if (!Unzip(path, dir)) {
                Change(course, [](json& rec) { rec["status"] = kStopped; });
                code = 1;
                break;
            }
            std::filesystem::remove(path, ec);
            name = "index.html";
            path = dir + "/" + name;
        }
        Change(course, [&](json& rec) {
            for (json& it : rec["items"])
                if (Id(it) == cwid) {
                    it["done"] = true;
                    it["entryfilepath"] = name;
                    it["localfilepath"] = path;
                }
        });
    }
    {
        std::lock_guard<std::mutex> l(gDlMu);
        if (gRunning == course) gRunning.clear();
    }
    Post(*o, 2, code);
    gVm->DetachCurrentThread();
}

// Under gDlMu: stops the running download and waits for its thread.
static void StopRunning(std::unique_lock<std::mutex>& l) {
    if (gRunning.empty() && !gThread.joinable()) return;
    std::string course = gRunning;
    gStop = true;
    if (!course.empty()) Change(course, [](json& rec) { rec["status"] = kStopped; });
    gRunning.clear();
    l.unlock();
    if (gThread.joinable()) gThread.join();
    l.lock();
}

// Downloads course i (after stopping another); false if it is done or not there.
static jboolean Start(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o || DataDir(e).empty()) return JNI_FALSE;
    std::unique_lock<std::mutex> l(gDlMu);
    json rec = Record(i);
    if (rec.is_null() || StatusOf(rec) == kDone) return JNI_FALSE;
    if (StatusOf(rec) == kRunning) return JNI_TRUE;
    StopRunning(l);
    gStop = false;
    gRunning = CourseId(rec);
    Change(gRunning, [](json& r) { r["status"] = kRunning; });
    gThread = std::thread(DownloadCourse, o, gRunning);
    return JNI_TRUE;
}

// Stops the running download: it shows as stopped at once, and its thread ends with the transfer.
static void Stop(JNIEnv* e, jobject) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    if (gRunning.empty()) return;
    gStop = true;
    Change(gRunning, [](json& rec) { rec["status"] = kStopped; });
    gRunning.clear();
}

static jint Status(JNIEnv* e, jobject, jint i) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    json rec = Record(i);
    return rec.is_null() ? 0 : StatusOf(rec);
}

// Under gDlMu: bytes of courseware it as (now, total): a done one counts whole.
static std::pair<long long, long long> Bytes(const json& it) {
    if (AsBool(it.value("done", json(false)))) return {1, 1};
    auto live = gLive.find(Id(it));
    return live == gLive.end() ? std::pair<long long, long long>{0, 1} : live->second;
}

// "N%" of the course: its coursewares' parts done.
static jstring CourseText(JNIEnv* e, jobject, jint i) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    json rec = Record(i), items = rec.is_null() ? json::array() : rec.value("items", json::array());
    double part = 0;
    for (const json& it : items) {
        auto b = Bytes(it);
        part += b.second > 0 ? double(b.first) / double(b.second) : 0;
    }
    int pct = items.empty() ? 0 : int(part * 100 / double(items.size()));
    return JStr(e, std::to_string(StatusOf(rec.is_null() ? json::object() : rec) == kDone ? 100 : pct) + "%");
}

// Under gDlMu: courseware j of course i, null if none.
static json Ware(jint i, jint j) {
    json rec = Record(i), items = rec.is_null() ? json::array() : rec.value("items", json::array());
    return j >= 0 && size_t(j) < items.size() ? items[size_t(j)] : json();
}

static jstring WareText(JNIEnv* e, jobject, jint i, jint j) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    json it = Ware(i, j);
    auto b = it.is_null() ? std::pair<long long, long long>{0, 1} : Bytes(it);
    return JStr(e, std::to_string(Percent(b.first, b.second)) + "%");
}

static jboolean IsComplete(JNIEnv* e, jobject, jint i, jint j) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    json it = Ware(i, j);
    return !it.is_null() && AsBool(it.value("done", json(false)));
}

// A CMCourseInfo with course i: its class and its coursewares.
static jboolean GetItem(JNIEnv* e, jobject, jint i, jobject info) {
    DataDir(e);
    json rec;
    {
        std::lock_guard<std::mutex> l(gDlMu);
        rec = Record(i);
    }
    return !rec.is_null() && Fill(e, info, {{"class", rec["class"]}, {"items", rec["items"]}});
}

// Course i leaves the list and its coursewares' files the device.
static void Delete(JNIEnv* e, jobject, jint i) {
    DataDir(e);
    std::unique_lock<std::mutex> l(gDlMu);
    json rec = Record(i);
    if (rec.is_null()) return;
    if (StatusOf(rec) == kRunning) StopRunning(l);
    json d = Records();
    d.erase(d.begin() + i);
    DbPut("downloads", d);
    std::error_code ec;
    for (const json& it : rec.value("items", json::array())) std::filesystem::remove_all(WareDir(Id(it)), ec);
}

// Under gDlMu: a downloaded courseware's value of key, "" if it is not downloaded.
static std::string Downloaded(const std::string& cwid, const char* key) {
    for (const json& rec : Records())
        for (const json& it : rec.value("items", json::array()))
            if (Id(it) == cwid && AsBool(it.value("done", json(false)))) return AsString(it.value(key, json()));
    return "";
}

// The file to open of a downloaded courseware, under its folder.
static jstring EntryFilePath(JNIEnv* e, jobject, jstring cwid) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    return JStr(e, Downloaded(Str(e, cwid), "entryfilepath"));
}

// The whole path of a downloaded courseware's file.
static jstring LocalFilePath(JNIEnv* e, jobject, jstring cwid) {
    DataDir(e);
    std::lock_guard<std::mutex> l(gDlMu);
    return JStr(e, Downloaded(Str(e, cwid), "localfilepath"));
}

#define S "Ljava/lang/String;"
static Natives gRows("CMCourseDownload", {
    {"Append", "(" BIZ "CMCourseInfo;)I", reinterpret_cast<void*>(Append)},
    {"Start", "(I)Z", reinterpret_cast<void*>(Start)},
    {"Stop", "()V", reinterpret_cast<void*>(Stop)},
    {"Status", "(I)I", reinterpret_cast<void*>(Status)},
    {"GetStatusText", "(I)" S, reinterpret_cast<void*>(CourseText)},
    {"GetStatusText", "(II)" S, reinterpret_cast<void*>(WareText)},
    {"isComplete", "(II)Z", reinterpret_cast<void*>(IsComplete)},
    {"GetItem", "(I" BIZ "CMCourseInfo;)Z", reinterpret_cast<void*>(GetItem)},
    {"Delete", "(I)V", reinterpret_cast<void*>(Delete)},
    {"GetEntryFilePath", "(" S ")" S, reinterpret_cast<void*>(EntryFilePath)},
    {"GetLocalFilePath", "(" S ")" S, reinterpret_cast<void*>(LocalFilePath)},
});
#undef S
