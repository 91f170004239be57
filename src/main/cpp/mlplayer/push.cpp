// mlplayer-jni push messages and new content: CMPushMsg (the user's message box, paged, with the
// read state and the unread count the server keeps; TPushItem is a plain item over its props) and
// CMGetNewContent (the content a push message names, or the newest content for the background
// service: items with itemtype 1 course, 2 news, 3 exam, 4 exercise, 5 survey, 6 question).
#include "engine.h"

static jboolean RequestMessage(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "messages", json::object(), [](Obj& o, int code, const json& out) {
        std::lock_guard<std::mutex> l(o.mu);
        o.props["unread"] = code == 0 ? AsInt(out.value("unread", json())) : 0;
    });
}

static jint GetUnReadCount(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return 0;
    std::lock_guard<std::mutex> l(o->mu);
    return AsInt(o->props.value("unread", json()));
}

// The list takes the item; an item now read is reported to the server, which keeps the read state.
static jboolean UpdateMessage(JNIEnv* e, jobject thiz, jobject item) {
    if (!ListUpdate(e, thiz, item)) return JNI_FALSE;
    ObjPtr o = Self(e, thiz), it = Self(e, item);
    json props;
    {
        std::lock_guard<std::mutex> l(it->mu);
        props = it->props;
    }
    if (!AsBool(props.value("isread", json()))) return JNI_TRUE;
    Run(o, [id = AsString(props.value("id", json()))](Obj& o) {
        json out;
        if (Http(Api("messages/read"), {{"id", id}}, out) == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["unread"] = AsInt(out.value("unread", json()));
        }
        return Msg{};
    });
    return JNI_TRUE;
}

// Empties the message box at the server; message 2 with the result, the list then empty.
static jboolean ClearCache(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    Run(o, [](Obj& o) {
        json out;
        int code = Http(Api("messages/clear"), json::object(), out);
        if (code == 0) {
            std::lock_guard<std::mutex> l(o.mu);
            ListSetItems(o, json::array());
            o.props["unread"] = 0;
            o.paging.refresh = true;
            o.paging.end = true;
        }
        return Msg{2, code};
    });
    return JNI_TRUE;
}

static Natives gPushRows("CMPushMsg", {
    {"RequestMessage", "()Z", reinterpret_cast<void*>(RequestMessage)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"GetItem", "(I" BIZ "TPushItem;)Z", reinterpret_cast<void*>(ListGet)},
    {"IsRefresh", "()Z", reinterpret_cast<void*>(ListIsRefresh)},
    {"IsEnd", "()Z", reinterpret_cast<void*>(ListIsEnd)},
    {"RequestMore", "()Z", reinterpret_cast<void*>(ListMore)},
    {"Cancel", "()V", reinterpret_cast<void*>(ListCancel)},
    {"IsRunning", "()Z", reinterpret_cast<void*>(ListIsRunning)},
    {"Update", "(" BIZ "TPushItem;)Z", reinterpret_cast<void*>(UpdateMessage)},
    {"GetUnReadCount", "()I", reinterpret_cast<void*>(GetUnReadCount)},
    {"ClearCache", "()Z", reinterpret_cast<void*>(ClearCache)},
});

// The items of the last lookup or update replace the ones held; a failed lookup leaves none, a
// failed update keeps the ones there. Message 2 with the server's result.
static void Load(JNIEnv* e, jobject thiz, json args, bool lookup) {
    ObjPtr o = Self(e, thiz);
    if (!o) return;
    DataDir(e);
    Run(o, [args, lookup](Obj& o) {
        json out;
        int code = Http(Api("newcontent"), args, out);
        json items = out.value("items", json());
        if (code == 0 || lookup) {
            std::lock_guard<std::mutex> l(o.mu);
            o.props["items"] = code == 0 && items.is_array() ? items : json::array();
        }
        return Msg{2, code};
    });
}

static jboolean GetNewContent(JNIEnv* e, jobject thiz, jstring id, jstring type) {
    Load(e, thiz, {{"id", Str(e, id)}, {"type", Str(e, type)}}, true);
    return JNI_TRUE;
}

static jboolean Update(JNIEnv* e, jobject thiz) {
    Load(e, thiz, json::object(), false);
    return JNI_TRUE;
}

// Which getter reads item i (its itemtype); 0 past the end.
static jint GetItemType(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return 0;
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    return i >= 0 && size_t(i) < items.size() ? AsInt(items[size_t(i)].value("itemtype", json())) : 0;
}

#define ITEM(name, cls) {name, "(I" BIZ cls ";)Z", reinterpret_cast<void*>(ListGet)}
static Natives gContentRows("CMGetNewContent", {
    {"GetNewContent", "(Ljava/lang/String;Ljava/lang/String;)Z", reinterpret_cast<void*>(GetNewContent)},
    {"Update", "()Z", reinterpret_cast<void*>(Update)},
    {"GetItemCount", "()I", reinterpret_cast<void*>(ListCount)},
    {"GetItemType", "(I)I", reinterpret_cast<void*>(GetItemType)},
    ITEM("GetBrowserItem", "TBrowserItem"),
    ITEM("GetExamItem", "TExamListItem"),
    ITEM("GetExerciseItem", "TExerciseListItem"),
    ITEM("GetSurveyItem", "TSurveyListItem"),
    ITEM("GetQuestionItem", "TQAItem"),
    ITEM("GetApplyItem", "TTrainApplyItem"),
    ITEM("GetSignInItem", "TTrainSignInItem"),
    ITEM("GetMyTrainItem", "TMyTrainItem"),
});
#undef ITEM
