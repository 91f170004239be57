// mlplayer-jni contacts and chat groups: CMContacts, the colleagues of the server's directory (a quick
// search, one colleague by id or jid) and the recent contacts kept in the user's db ("recentcontacts":
// [contact props], newest first); TContactsItem is a plain item over its props; TGroupInfoItem sends the
// requests about the chat group whose id SetID gave: enter it on an invitation, accept or refuse a
// user's application, a new name or description.
#include "engine.h"

#define BIZ_S "Ljava/lang/String;"

static jboolean QuickSearch(JNIEnv* e, jobject thiz, jstring key) {
    return ListRequest(e, thiz, "contacts", {{"key", Str(e, key)}});
}

// The colleague whose id, user name or jid this is (the callers pass the jid).
static jboolean RequestById(JNIEnv* e, jobject thiz, jstring id) {
    return ListRequest(e, thiz, "contacts", {{"id", Str(e, id)}});
}

// The list shows the recent contacts: message 2 with 0; there is nothing more to load.
static jboolean GetRecentContacts(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o || DataDir(e).empty()) return JNI_FALSE;
    {
        // here, not in the job: a search asked for before the job runs keeps its request
        std::lock_guard<std::mutex> l(o->mu);
        o->paging = Paging{};
        o->paging.end = true;
    }
    Run(o, [](Obj& o) {
        json recent = DbGet("recentcontacts");
        std::lock_guard<std::mutex> l(o.mu);
        ListSetItems(o, recent.is_array() ? recent : json::array());
        return Msg{2, 0};
    });
    return JNI_TRUE;
}

static std::string ItemId(JNIEnv* e, jobject item, json& props) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it) return "";
    std::lock_guard<std::mutex> l(it->mu);
    props = it->props;
    return AsString(props.value("id", json()));
}

static jboolean IsAdded(JNIEnv* e, jobject, jobject item) {
    json props, recent;
    std::string id = ItemId(e, item, props);
    DataDir(e);
    recent = DbGet("recentcontacts");
    if (!id.empty() && recent.is_array())
        for (const json& c : recent)
            if (AsString(c.value("id", json())) == id) return JNI_TRUE;
    return JNI_FALSE;
}

// The contact goes to the top of the recent contacts (once).
static jboolean AddRecentContact(JNIEnv* e, jobject, jobject item) {
    json props, recent;
    std::string id = ItemId(e, item, props);
    if (id.empty() || DataDir(e).empty()) return JNI_FALSE;
    json list = json::array({props});
    recent = DbGet("recentcontacts");
    if (recent.is_array())
        for (const json& c : recent)
            if (AsString(c.value("id", json())) != id) list.push_back(c);
    return DbPut("recentcontacts", list);
}

LIST_NATIVES(CMContacts, TContactsItem);
static Natives gContactRows("CMContacts", {
    {"QuickSearch", "(" BIZ_S ")Z", reinterpret_cast<void*>(QuickSearch)},
    {"RequestById", "(" BIZ_S ")Z", reinterpret_cast<void*>(RequestById)},
    {"getRecentContacts", "()Z", reinterpret_cast<void*>(GetRecentContacts)},
    {"isAdded", "(" BIZ "TContactsItem;)Z", reinterpret_cast<void*>(IsAdded)},
    {"addRecentContact", "(" BIZ "TContactsItem;)Z", reinterpret_cast<void*>(AddRecentContact)},
});

// ---------------------------------------------------------------- TGroupInfoItem

// A request about the group: message 2 with the server's result. False without a group id.
static jboolean GroupRequest(JNIEnv* e, jobject thiz, const char* path, json args) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    {
        std::lock_guard<std::mutex> l(o->mu);
        args["id"] = AsString(o->props.value("id", json()));
    }
    if (args["id"] == "") return JNI_FALSE;
    DataDir(e);
    std::string api = path;
    Run(o, [api, args](Obj&) {
        json out;
        return Msg{2, Http(Api(api), args, out)};
    });
    return JNI_TRUE;
}

static jboolean EnterGroup(JNIEnv* e, jobject thiz, jstring reason) {
    return GroupRequest(e, thiz, "group/enter", {{"reason", Str(e, reason)}});
}
static jboolean AcceptApply(JNIEnv* e, jobject thiz, jstring user) {
    return GroupRequest(e, thiz, "group/accept", {{"user", Str(e, user)}});
}
static jboolean RefuseApply(JNIEnv* e, jobject thiz, jstring user, jstring reason) {
    return GroupRequest(e, thiz, "group/refuse", {{"user", Str(e, user)}, {"reason", Str(e, reason)}});
}
static jboolean UpdateName(JNIEnv* e, jobject thiz, jstring name) {
    return GroupRequest(e, thiz, "group/update", {{"name", Str(e, name)}});
}
static jboolean UpdateDesc(JNIEnv* e, jobject thiz, jstring desc) {
    return GroupRequest(e, thiz, "group/update", {{"desc", Str(e, desc)}});
}

static Natives gGroupRows("TGroupInfoItem", {
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
    {"RequestEnterGroup", "(" BIZ_S ")Z", reinterpret_cast<void*>(EnterGroup)},
    {"AcceptUserApply", "(" BIZ_S ")Z", reinterpret_cast<void*>(AcceptApply)},
    {"RefuseUserApply", "(" BIZ_S BIZ_S ")Z", reinterpret_cast<void*>(RefuseApply)},
    {"updateGruopInfoWithName", "(" BIZ_S ")Z", reinterpret_cast<void*>(UpdateName)},
    {"updateGruopInfoWithDesc", "(" BIZ_S ")Z", reinterpret_cast<void*>(UpdateDesc)},
});
#undef BIZ_S
