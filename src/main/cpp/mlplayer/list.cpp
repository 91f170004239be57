// mlplayer-jni lists: the standard natives that every list class shares (LIST_NATIVES in engine.h),
// paging against the server, the cached first page for SetRequestType(1), the lists kept in the
// user's db, and the children of tree node items.
#include "engine.h"

#include <cstdio>
#include <functional>

json ListItems(Obj& o) {
    auto db = o.props.find("db");
    json v = db != o.props.end() ? DbGet(AsString(*db)) : o.props.value("items", json());
    return v.is_array() ? v : json::array();
}

void ListSetItems(Obj& o, const json& items) {
    auto db = o.props.find("db");
    if (db != o.props.end()) DbPut(AsString(*db), items);
    else o.props["items"] = items;
}

// <data dir>/mlplayer/cache/lists/<key>.json: page 1 of a request as the user last got it.
static std::string CacheFile(const std::string& path, const json& args) {
    std::string dir = DataDir();
    if (dir.empty()) return "";
    char name[24];
    std::snprintf(name, sizeof name, "%016zx", std::hash<std::string>()(Setting("username") + "\n" + path + "\n" + args.dump()));
    return dir + "/mlplayer/cache/lists/" + name + ".json";
}

// One page of the list's request (path and args as they were when it was asked for): page 1
// replaces the items and the head, a later page appends.
// 4 (nothing there) empties page 1; any other failure leaves the items as they were.
static Msg LoadPage(Obj& o, const std::string& path, const json& args, int page, const ListDone& done) {
    json query = args, out;
    query["page"] = page;
    query["size"] = kPageSize;
    int code = Http(Api(path), query, out);
    json items = out.value("items", json()), head = out.value("head", json());
    if (!items.is_array()) items = json::array();
    if (!head.is_array()) head = json::array();
    if (code == 0 || code == 4) {
        std::lock_guard<std::mutex> l(o.mu);
        json all = page == 1 ? json::array() : ListItems(o);
        for (json& it : items) all.push_back(std::move(it));
        ListSetItems(o, all);
        if (page == 1) o.props["head"] = head;
        int total = out.contains("total") ? AsInt(out["total"]) : -1;
        o.paging.page = page;
        o.paging.refresh = page == 1;
        o.paging.end = items.size() < size_t(kPageSize) || (total >= 0 && all.size() >= size_t(total));
        if (page == 1 && code == 0) {
            std::string file = CacheFile(path, args);
            if (!file.empty()) WriteJson(file, {{"items", all}, {"head", head}, {"end", o.paging.end}});
        }
    }
    if (done) done(o, code, out);
    return Msg{2, code};
}

jboolean ListRequest(JNIEnv* e, jobject thiz, const std::string& path, json args, ListDone done) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    bool cacheFirst;
    {
        std::lock_guard<std::mutex> l(o->mu);
        o->paging.path = path;
        o->paging.args = args;
        cacheFirst = o->paging.cacheFirst;
    }
    if (cacheFirst) {
        // message 2 with 100: the Java list takes the cached items without telling its listener
        Run(o, [path, args](Obj& o) {
            json cached;
            std::string file = CacheFile(path, args);
            if (file.empty() || !ReadJson(file, cached) || !cached.is_object()) return Msg{};
            std::lock_guard<std::mutex> l(o.mu);
            ListSetItems(o, cached.value("items", json::array()));
            o.props["head"] = cached.value("head", json::array());
            o.paging.refresh = true;
            o.paging.end = cached.value("end", true);
            return Msg{2, 100};
        });
    }
    Run(o, [path, args, done](Obj& o) { return LoadPage(o, path, args, 1, done); });
    return JNI_TRUE;
}

// The next page; false at the end, before a first page and while a request runs.
jboolean ListMore(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o || o->pending > 0) return JNI_FALSE;
    int next;
    std::string path;
    json args;
    {
        std::lock_guard<std::mutex> l(o->mu);
        if (o->paging.path.empty() || o->paging.end || o->paging.page == 0) return JNI_FALSE;
        next = o->paging.page + 1;
        path = o->paging.path;
        args = o->paging.args;
    }
    DataDir(e);
    Run(o, [next, path, args](Obj& o) { return LoadPage(o, path, args, next, nullptr); });
    return JNI_TRUE;
}

static json Items(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    return ListItems(*o);
}

jint ListCount(JNIEnv* e, jobject thiz) { return jint(Items(e, thiz).size()); }

jboolean ListGet(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json items = Items(e, thiz);
    return i >= 0 && size_t(i) < items.size() && Fill(e, item, items[size_t(i)]);
}

jboolean ListIsRefresh(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    std::lock_guard<std::mutex> l(o->mu);
    return o->paging.refresh;
}

jboolean ListIsEnd(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_TRUE;
    std::lock_guard<std::mutex> l(o->mu);
    return o->paging.end;
}

void ListSetType(JNIEnv* e, jobject thiz, jint type) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    std::lock_guard<std::mutex> l(o->mu);
    o->paging.cacheFirst = type == 1;
}

// Drops the queued and running requests: their results change nothing and post nothing.
void ListCancel(JNIEnv* e, jobject thiz) {
    if (ObjPtr o = Self(e, thiz)) o->gen++;
}

jboolean ListIsRunning(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    return o && o->pending > 0;
}

static std::string ItemId(JNIEnv* e, jobject item, json* props = nullptr) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it) return "";
    std::lock_guard<std::mutex> l(it->mu);
    if (props) *props = it->props;
    return AsString(it->props.value("id", json()));
}

// The item as the list now has it.
jboolean ListRefresh(JNIEnv* e, jobject thiz, jobject item) {
    std::string id = ItemId(e, item);
    if (id.empty()) return JNI_FALSE;
    for (const json& it : Items(e, thiz))
        if (AsString(it.value("id", json())) == id) return Fill(e, item, it);
    return JNI_FALSE;
}

// The list takes the item's values (a local list saves them).
jboolean ListUpdate(JNIEnv* e, jobject thiz, jobject item) {
    json props;
    std::string id = ItemId(e, item, &props);
    ObjPtr o = Self(e, thiz);
    if (id.empty() || !o) return JNI_FALSE;
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    for (json& it : items) {
        if (AsString(it.value("id", json())) != id) continue;
        it = props;
        ListSetItems(*o, items);
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

static json Children(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    json v = o->props.value("children", json());
    return v.is_array() ? v : json::array();
}

jint ChildCount(JNIEnv* e, jobject thiz) { return jint(Children(e, thiz).size()); }

jboolean ChildGet(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json children = Children(e, thiz);
    return i >= 0 && size_t(i) < children.size() && Fill(e, item, children[size_t(i)]);
}
