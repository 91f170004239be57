// mlplayer-jni HTTP helper (libcurl): JSON request, JSON answer {"result":code,...}; files down and up.
#include "engine.h"

#include <arpa/inet.h>
#include <cstdio>
#include <fstream>
#include <iterator>
#include <curl/curl.h>

// Only this machine is ever contacted: 127.0.0.0/8, ::1 or localhost.
static bool Loopback(const std::string& url) {
    CURLU* u = curl_url();
    char *host = nullptr, *scheme = nullptr;
    bool ok = false;
    if (!curl_url_set(u, CURLUPART_URL, url.c_str(), 0) && !curl_url_get(u, CURLUPART_HOST, &host, 0) &&
        !curl_url_get(u, CURLUPART_SCHEME, &scheme, 0)) {
        std::string h = host, s = scheme;
        in_addr a4{};
        ok = (s == "http" || s == "https") &&
             (h == "localhost" || h == "[::1]" || (inet_pton(AF_INET, h.c_str(), &a4) == 1 && (ntohl(a4.s_addr) >> 24) == 127));
    }
    curl_free(host);
    curl_free(scheme);
    curl_url_cleanup(u);
    return ok;
}

static size_t Collect(char* p, size_t size, size_t n, void* to) {
    static_cast<std::string*>(to)->append(p, size * n);
    return size * n;
}

int Http(const std::string& url, const json& args, json& out, bool post) {
    out = json::object();
    if (!Loopback(url)) return 1;
    json a = args.is_object() ? args : json::object();
    std::string sid = Sid();
    if (!sid.empty() && !a.contains("sid")) a["sid"] = sid;

    CURL* c = curl_easy_init();
    if (!c) return 1;
    std::string target = url, body = a.dump(), answer;
    curl_slist* headers = curl_slist_append(nullptr, "Content-Type: application/json");
    if (post) {
        curl_easy_setopt(c, CURLOPT_POSTFIELDS, body.c_str());
        curl_easy_setopt(c, CURLOPT_HTTPHEADER, headers);
    } else {
        char sep = target.find('?') == std::string::npos ? '?' : '&';
        for (auto& [k, v] : a.items()) {
            std::string val = AsString(v);
            char* esc = curl_easy_escape(c, val.c_str(), int(val.size()));
            target += sep + k + "=" + esc;
            curl_free(esc);
            sep = '&';
        }
    }
    curl_easy_setopt(c, CURLOPT_URL, target.c_str());
    curl_easy_setopt(c, CURLOPT_NOPROXY, "*");
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 3L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 10L);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, Collect);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &answer);
    CURLcode r = curl_easy_perform(c);
    long status = 0;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(c);
    curl_slist_free_all(headers);

    if (r == CURLE_OPERATION_TIMEDOUT) return 2;
    if (r != CURLE_OK || status != 200) return 1;
    json parsed = json::parse(answer, nullptr, false);
    if (!parsed.is_object()) return 1;
    out = std::move(parsed);
    return out.contains("result") ? AsInt(out["result"]) : -1;
}

static int Progress(void* p, curl_off_t total, curl_off_t now, curl_off_t, curl_off_t) {
    return (*static_cast<std::function<bool(long long, long long)>*>(p))(now, total) ? 0 : 1;
}

int Download(const std::string& url, const std::string& path, std::function<bool(long long, long long)> progress) {
    if (!Loopback(url)) return 1;
    FILE* f = std::fopen(path.c_str(), "wb");
    CURL* c = f ? curl_easy_init() : nullptr;
    if (!c) {
        if (f) std::fclose(f);
        return 1;
    }
    curl_easy_setopt(c, CURLOPT_URL, url.c_str());
    curl_easy_setopt(c, CURLOPT_NOPROXY, "*");
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 3L);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, f);
    curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, Progress);
    curl_easy_setopt(c, CURLOPT_XFERINFODATA, &progress);
    CURLcode r = curl_easy_perform(c);
    long status = 0;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(c);
    std::fclose(f);
    if (r == CURLE_OPERATION_TIMEDOUT) return 2;
    if (r != CURLE_OK) return 1;
    return status == 200 ? 0 : int(status);
}

// The file's bytes in base64, as a picture travels to the server; "" for no or an unreadable file.
std::string FileBase64(const std::string& path) {
    static const char kAbc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::ifstream in(path, std::ios::binary);
    std::string data((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>()), out;
    for (size_t i = 0; i < data.size(); i += 3) {
        size_t left = data.size() - i;
        uint32_t n = uint32_t(uint8_t(data[i])) << 16;
        if (left > 1) n |= uint32_t(uint8_t(data[i + 1])) << 8;
        if (left > 2) n |= uint8_t(data[i + 2]);
        out += kAbc[n >> 18 & 63];
        out += kAbc[n >> 12 & 63];
        out += left > 1 ? kAbc[n >> 6 & 63] : '=';
        out += left > 2 ? kAbc[n & 63] : '=';
    }
    return out;
}
