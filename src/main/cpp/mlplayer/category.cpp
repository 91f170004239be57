// mlplayer-jni CMCategory / CMCategoryItem: the category tree whose top items are the main screen's tabs
// and side menu. A node is its JSON object {id, title, type, groupid, itemcount, children}; an item holds
// a copy of its node, children included. The last tree loaded is kept in
// <data dir>/mlplayer/cache/category.json, so a failed update still leaves the one before.
#include "engine.h"

static std::string CacheFile(const std::string& dir) { return dir + "/mlplayer/cache/category.json"; }

static auto& gTree = *new std::weak_ptr<Obj>;   // the CMCategory built last (GetInstance keeps one)

static ObjPtr Load(JNIEnv* e, ObjPtr o) {
    std::string dir = DataDir(e);
    json tree;
    if (!dir.empty() && ReadJson(CacheFile(dir), tree) && tree.is_array()) o->props["items"] = tree;
    gTree = o;
    return o;
}

static void SetCounts(json& nodes, const json& undone) {
    for (json& n : nodes) {
        if (!n.is_object()) continue;
        std::string type = AsString(n.value("type", json()));
        for (const json& u : undone)
            if (u.is_object() && AsString(u.value("type", json())) == type) n["itemcount"] = AsInt(u.value("itemcount", json()));
        auto children = n.find("children");
        if (children != n.end() && children->is_array()) SetCounts(*children, undone);
    }
}

void CategoryCounts(const json& undone) {
    ObjPtr o = gTree.lock();
    if (!o || !undone.is_array()) return;
    std::lock_guard<std::mutex> l(o->mu);
    auto items = o->props.find("items");
    if (items != o->props.end() && items->is_array()) SetCounts(*items, undone);
}
static Init gInit("CMCategory", Load);

static json Nodes(const ObjPtr& o, const char* key) {
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    json v = o->props.value(key, json());
    return v.is_array() ? v : json::array();
}

// Messages 2 with the server's result; the tree is replaced only by one the server sent.
static jboolean UpdateCategoryList(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [](Obj& o) {
        json out;
        int code = Http(Api("category"), json::object(), out);
        json items = out.value("items", json());
        if (code == 0 && items.is_array()) {
            {
                std::lock_guard<std::mutex> l(o.mu);
                o.props["items"] = items;
            }
            if (!DataDir().empty()) WriteJson(CacheFile(DataDir()), items);
        }
        return Msg{2, code};
    });
    return JNI_TRUE;
}

static jint Size(JNIEnv* e, jobject thiz) { return jint(Nodes(Self(e, thiz), "items").size()); }

static jboolean CopyNode(JNIEnv* e, const json& nodes, jint i, jobject item) {
    if (i < 0 || size_t(i) >= nodes.size()) return JNI_FALSE;
    return Fill(e, item, nodes[size_t(i)]);
}

static jboolean GetTopItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    return CopyNode(e, Nodes(Self(e, thiz), "items"), i, item);
}

static const json* Find(const json& nodes, const std::string& id) {
    for (const json& n : nodes) {
        if (!n.is_object()) continue;
        if (AsString(n.value("id", json())) == id) return &n;
        auto children = n.find("children");
        if (children != n.end() && children->is_array())
            if (const json* hit = Find(*children, id)) return hit;
    }
    return nullptr;
}

// The item's node as the tree now has it (its counts may have changed).
static jboolean Refresh(JNIEnv* e, jobject thiz, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it) return JNI_FALSE;
    std::string id;
    {
        std::lock_guard<std::mutex> l(it->mu);
        id = AsString(it->props.value("id", json()));
    }
    json tree = Nodes(Self(e, thiz), "items");
    const json* node = id.empty() ? nullptr : Find(tree, id);
    return node && Fill(e, item, *node);
}

static jint ChildItemCount(JNIEnv* e, jobject thiz) { return jint(Nodes(Self(e, thiz), "children").size()); }

static jboolean GetChildItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    return CopyNode(e, Nodes(Self(e, thiz), "children"), i, item);
}

#define ITEM "Lcom/soldenor/mlplayer/business/CMCategoryItem;"
static Natives gRows("CMCategory", {
    {"UpdateCategoryList", "()Z", reinterpret_cast<void*>(UpdateCategoryList)},
    {"size", "()I", reinterpret_cast<void*>(Size)},
    {"GetTopItem", "(I" ITEM ")Z", reinterpret_cast<void*>(GetTopItem)},
    {"Refresh", "(" ITEM ")Z", reinterpret_cast<void*>(Refresh)},
});
static Natives gItemRows("CMCategoryItem", {
    {"ChildItemCount", "()I", reinterpret_cast<void*>(ChildItemCount)},
    {"GetChildItem", "(I" ITEM ")Z", reinterpret_cast<void*>(GetChildItem)},
});
#undef ITEM
