// mlplayer-jni local db: the signed-in user's JSON documents (favorites, the failed-exam queue, ...)
// under <data dir>/mlplayer/db/<user>/<name>.json. A document is read on first use and then kept;
// CMLogin.LoadFromDbs reads them all again after a login.
#include "engine.h"

#include <cctype>
#include <cstdio>
#include <filesystem>
#include <map>

// Never destroyed: worker jobs may still use them while the process exits.
static auto& gDbMu = *new std::mutex;
static auto& gDbUser = *new std::string;   // whose documents gDocs holds
static auto& gDocs = *new std::map<std::string, json>;

// The user name as one path part: letters, digits, '-', '_' and '.' stay, other bytes become %XX.
// "" while the data dir is not known.
static std::string UserDir() {
    std::string user = Setting("username"), part, data = DataDir();
    if (data.empty()) return "";
    for (unsigned char c : user) {
        if (std::isalnum(c) || c == '-' || c == '_' || (c == '.' && !part.empty())) {
            part += char(c);
        } else {
            char hex[4];
            std::snprintf(hex, sizeof hex, "%%%02X", c);
            part += hex;
        }
    }
    return data + "/mlplayer/db/" + (part.empty() ? "_" : part);
}

// Under gDbMu: forgets the documents of a user who is no longer signed in.
static std::string Current() {
    std::string user = Setting("username");
    if (user != gDbUser) {
        gDocs.clear();
        gDbUser = user;
    }
    return UserDir();
}

json DbGet(const std::string& name) {
    std::lock_guard<std::mutex> l(gDbMu);
    std::string dir = Current();
    auto it = gDocs.find(name);
    if (it == gDocs.end()) {
        json doc;
        if (dir.empty() || !ReadJson(dir + "/" + name + ".json", doc)) doc = nullptr;
        it = gDocs.emplace(name, doc).first;
    }
    return it->second;
}

bool DbPut(const std::string& name, const json& v) {
    std::lock_guard<std::mutex> l(gDbMu);
    std::string dir = Current();
    gDocs[name] = v;
    return !dir.empty() && WriteJson(dir + "/" + name + ".json", v);
}

void DbLoadAll() {
    std::lock_guard<std::mutex> l(gDbMu);
    std::string dir = Current();
    gDocs.clear();
    if (dir.empty()) return;
    std::error_code ec;
    for (auto it = std::filesystem::directory_iterator(dir, ec); !ec && it != std::filesystem::directory_iterator();
         it.increment(ec)) {
        if (it->path().extension() != ".json") continue;
        json doc;
        if (ReadJson(it->path().string(), doc)) gDocs[it->path().stem().string()] = doc;
    }
}
