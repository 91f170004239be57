// mlplayer-jni content lists: the CMContenthandler natives (items, head items, kind) shared by
// CMBrowser, CMFavorites, CMSearch and CMRecentContent; CMBrowser's course and news requests;
// CMFavorites, the favourites kept on the device; TBrowserItem.Refresh; CMCourseCategory, the
// course category tree; and the number of course downloads.
#include "engine.h"

#include <ctime>

LIST_NATIVES(CMContenthandler, TBrowserItem);

// 1 for courseware (a course item of model 1), which Java reads into a TCoursewareItem; else 0.
static jint GetItemKind(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return 0;
    DataDir(e);
    std::lock_guard<std::mutex> l(o->mu);
    json items = ListItems(*o);
    if (i < 0 || size_t(i) >= items.size()) return 0;
    const json& it = items[size_t(i)];
    return AsString(it.value("flag", json())) == "course" && AsInt(it.value("model", json())) == 1;
}

static json Head(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return json::array();
    std::lock_guard<std::mutex> l(o->mu);
    json v = o->props.value("head", json());
    return v.is_array() ? v : json::array();
}

static jint GetHeadItemCount(JNIEnv* e, jobject thiz) { return jint(Head(e, thiz).size()); }

static jboolean GetHeadItem(JNIEnv* e, jobject thiz, jint i, jobject item) {
    json head = Head(e, thiz);
    return i >= 0 && size_t(i) < head.size() && Fill(e, item, head[size_t(i)]);
}

static Natives gHandlerRows("CMContenthandler", {
    {"GetItemKind", "(I)I", reinterpret_cast<void*>(GetItemKind)},
    {"GetHeadItemCount", "()I", reinterpret_cast<void*>(GetHeadItemCount)},
    {"GetHeadItem", "(I" BIZ "TBrowserItem;)Z", reinterpret_cast<void*>(GetHeadItem)},
});

// browse {type: course|news, id: category, order: news|hots|values, mode: position}
static jboolean Request(JNIEnv* e, jobject thiz, jstring type, jstring id) {
    return ListRequest(e, thiz, "browse", {{"type", Str(e, type)}, {"id", Str(e, id)}});
}

static jboolean RequestByOrder(JNIEnv* e, jobject thiz, jstring type, jstring id, jstring order) {
    return ListRequest(e, thiz, "browse", {{"type", Str(e, type)}, {"id", Str(e, id)}, {"order", Str(e, order)}});
}

// The courses of the user's position (the side menu's job courses).
static jboolean RequestPisitionCourse(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "browse", {{"type", "course"}, {"mode", "position"}});
}

#define S "Ljava/lang/String;"
static Natives gBrowserRows("CMBrowser", {
    {"Request", "(" S S ")Z", reinterpret_cast<void*>(Request)},
    {"RequestByOrder", "(" S S S ")Z", reinterpret_cast<void*>(RequestByOrder)},
    {"RequestPisitionCourse", "()Z", reinterpret_cast<void*>(RequestPisitionCourse)},
});
#undef S

// ---------------------------------------------------------------- favourites

static ObjPtr Favorites(JNIEnv*, ObjPtr o) {
    o->props["db"] = "favorites";
    o->paging.end = true;
    return o;
}
static Init gFavInit("CMFavorites", Favorites);

static bool IsFavorite(const std::string& id) {
    json favs = DbGet("favorites");
    if (!favs.is_array()) return false;
    for (const json& f : favs)
        if (AsString(f.value("id", json())) == id) return true;
    return false;
}

// 1 added (newest first, with isstore 1 and favoritedate), 2 there already, 0 not stored.
static jint AddFavorite(JNIEnv* e, jobject, jobject item) {
    ObjPtr it = item ? Self(e, item) : nullptr;
    if (!it || DataDir(e).empty()) return 0;
    json props;
    {
        std::lock_guard<std::mutex> l(it->mu);
        props = it->props;
    }
    std::string id = AsString(props.value("id", json()));
    if (id.empty()) return 0;
    if (IsFavorite(id)) return 2;
    char date[20];
    std::time_t now = std::time(nullptr);
    std::strftime(date, sizeof date, "%Y-%m-%d %H:%M", std::localtime(&now));
    props["isstore"] = 1;
    props["favoritedate"] = date;
    json favs = DbGet("favorites");
    if (!favs.is_array()) favs = json::array();
    favs.insert(favs.begin(), props);
    return DbPut("favorites", favs) ? 1 : 0;
}

static jboolean RemoveFavorite(JNIEnv* e, jobject, jint i) {
    DataDir(e);
    json favs = DbGet("favorites");
    if (!favs.is_array() || i < 0 || size_t(i) >= favs.size()) return JNI_FALSE;
    favs.erase(favs.begin() + i);
    return DbPut("favorites", favs);
}

static Natives gFavRows("CMFavorites", {
    {"nativeAddFavorite", "(" BIZ "TBrowserItem;)I", reinterpret_cast<void*>(AddFavorite)},
    {"nativeRemoveItem", "(I)Z", reinterpret_cast<void*>(RemoveFavorite)},
});

// The item's state kept on the device: isstore = whether it is among the favourites.
static jboolean ItemRefresh(JNIEnv* e, jobject thiz) {
    ObjPtr o = Self(e, thiz);
    if (!o) return JNI_FALSE;
    DataDir(e);
    std::string id;
    {
        std::lock_guard<std::mutex> l(o->mu);
        id = AsString(o->props.value("id", json()));
    }
    bool stored = !id.empty() && IsFavorite(id);
    std::lock_guard<std::mutex> l(o->mu);
    o->props["isstore"] = stored ? 1 : 0;
    return JNI_TRUE;
}

static Natives gItemRows("TBrowserItem", {
    {"Refresh", "()Z", reinterpret_cast<void*>(ItemRefresh)},
});

// ---------------------------------------------------------------- course categories, downloads

static jboolean UpdateCourseCategories(JNIEnv* e, jobject thiz) {
    return ListRequest(e, thiz, "coursecategory", json::object());
}

LIST_NATIVES(CMCourseCategory, CMCourseCategoryItem);
static Natives gCourseCatRows("CMCourseCategory", {
    {"UpdateCategoryList", "()Z", reinterpret_cast<void*>(UpdateCourseCategories)},
});

// A new CMCourseCategoryItem over a copy of child i, built with the (int handle) constructor.
static jobject CourseChild(JNIEnv* e, jobject thiz, jint i) {
    ObjPtr o = Self(e, thiz);
    if (!o) return nullptr;
    auto child = std::make_shared<Obj>();
    {
        std::lock_guard<std::mutex> l(o->mu);
        json children = o->props.value("children", json());
        if (!children.is_array() || i < 0 || size_t(i) >= children.size()) return nullptr;
        child->props = children[size_t(i)];
    }
    jclass cls = e->GetObjectClass(thiz);
    jmethodID init = e->GetMethodID(cls, "<init>", "(I)V");
    jobject item = Failed(e) ? nullptr : e->NewObject(cls, init, NewHandle(child));
    e->DeleteLocalRef(cls);
    return Failed(e) ? nullptr : item;
}

static Natives gCourseCatItemRows("CMCourseCategoryItem", {
    {"ChildItemCount", "()I", reinterpret_cast<void*>(ChildCount)},
    {"GetChildItem", "(I)" BIZ "CMCourseCategoryItem;", reinterpret_cast<void*>(CourseChild)},
});

// The courses in the download list (the user's "downloads" document).
static jint DownloadCount(JNIEnv* e, jobject) {
    DataDir(e);
    json d = DbGet("downloads");
    return d.is_array() ? jint(d.size()) : 0;
}

static Natives gDownloadRows("CMCourseDownload", {
    {"GetItemCount", "()I", reinterpret_cast<void*>(DownloadCount)},
});
