// mlplayer-jni CMLogin: signing in at the e-learning server, the enterprise info and advert images that
// the login returns, the SMS code request and loading the user's local db. CMEnterpriseInfo (id, title,
// slogan) and TADImages (image) are plain items over their props.
#include "engine.h"

// Login(eid, user, password, vcode, ssoToken, save), the form CMLoadingFragment calls: message 4
// OnLogin(result, hasNewVersion). The old session ends first, so a refused login leaves none.
static void Login(JNIEnv* e, jobject thiz, jstring eid, jstring user, jstring pass, jstring vcode, jstring token,
                  jboolean save) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    json args = {{"eid", Str(e, eid)}, {"username", Str(e, user)}, {"password", Str(e, pass)},
                 {"vcode", Str(e, vcode)}, {"token", Str(e, token)}};
    bool keep = save;
    Run(o, [args, keep](Obj& o) {
        SetSettings({{"sid", ""}});
        json out;
        int code = Http(Api("login"), args, out);
        if (code != 0) return Msg{4, code, 0};
        // The session as CMSettings shows it; the server URL is the one the app named for the login.
        json session = {{"sid", AsString(out.value("sid", json()))},
                        {"userid", AsString(out.value("userid", json()))},
                        {"username", args["username"]},
                        {"userpass", keep ? args["password"] : json("")},
                        {"token", args["token"]},
                        {"customer", args["eid"]}};
        if (Setting("serverurl").empty()) session["serverurl"] = Setting("centerserverurl");
        // the chat account that XmppConnection signs in with (CMSettings XMPPJid, XMPPHostname, XMPPPwd)
        for (const char* k : {"xmppjid", "xmpphostname", "xmpppwd"}) session[k] = AsString(out.value(k, json()));
        json ent = out.value("enterprise", json());
        if (ent.is_object()) {
            session["defautlenterpriseid"] = args["eid"];
            session["defautlenterprisetitle"] = AsString(ent.value("title", json()));
            session["defautlenterpriseslogan"] = AsString(ent.value("slogan", json()));
        }
        SetSettings(session);
        {
            std::lock_guard<std::mutex> l(o.mu);
            json images = out.value("images", json());
            o.props["images"] = images.is_array() ? images : json::array();
            o.props["username"] = args["username"];
        }
        return Msg{4, 0, AsInt(out.value("hasnewversion", json()))};
    });
}

// Title and slogan of the enterprise set by item.SetID, as the last login returned them.
static jboolean GetEnterpriseInfo(JNIEnv* e, jobject, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it) return JNI_FALSE;
    DataDir(e);
    std::string id = Setting("defautlenterpriseid");
    std::lock_guard<std::mutex> l(it->mu);
    if (id.empty() || AsString(it->props.value("id", json())) != id) return JNI_FALSE;
    it->props["title"] = Setting("defautlenterprisetitle");
    it->props["slogan"] = Setting("defautlenterpriseslogan");
    return JNI_TRUE;
}

static json Images(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    return o->props.value("images", json::array());
}

static jint GetImagesItemCount(JNIEnv* e, jobject thiz) { return jint(Images(e, thiz).size()); }

// The advert images of the last login: {"image": url} each.
static jboolean GetImagesItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json images = Images(e, thiz);
    if (i < 0 || size_t(i) >= images.size()) return JNI_FALSE;
    json& img = images[size_t(i)];
    return Fill(e, item, img.is_object() ? img : json{{"image", AsString(img)}});
}

// RequestSMSCode(user, eid, domain, phone, type) as CMSMSRetrievePasswordFragment calls it: message 5
// OnSMSCode(result). True once the request is under way.
static jboolean RequestSMSCode(JNIEnv* e, jobject thiz, jstring user, jstring eid, jstring domain, jstring phone,
                               jstring type) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    json args = {{"username", Str(e, user)}, {"eid", Str(e, eid)}, {"domain", Str(e, domain)},
                 {"phone", Str(e, phone)}, {"type", Str(e, type)}};
    Run(o, [args](Obj&) {
        json out;
        return Msg{5, Http(Api("sms"), args, out)};
    });
    return JNI_TRUE;
}

// After a login: the signed-in user's local documents (favorites, failed exams, ...); none is fine.
static void LoadFromDbs(JNIEnv* e, jobject) {
    DataDir(e);
    DbLoadAll();
}

#define S "Ljava/lang/String;"
static Natives gRows("CMLogin", {
    {"Login", "(" S S S S S "Z)V", reinterpret_cast<void*>(Login)},
    {"GetEnterpriseInfo", "(Lcom/soldenor/mlplayer/business/CMEnterpriseInfo;)Z", reinterpret_cast<void*>(GetEnterpriseInfo)},
    {"GetImagesItemCount", "()I", reinterpret_cast<void*>(GetImagesItemCount)},
    {"GetImagesItem", "(ILcom/soldenor/mlplayer/business/TADImages;)Z", reinterpret_cast<void*>(GetImagesItem)},
    {"RequestSMSCode", "(" S S S S S ")Z", reinterpret_cast<void*>(RequestSMSCode)},
    {"LoadFromDbs", "()V", reinterpret_cast<void*>(LoadFromDbs)},
});
#undef S
