// Stand-in for the e-learning platform server that the mlplayer engine talks to: JSON over HTTP on 127.0.0.1, data from seed.json.
package elearning.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every answer is a JSON object {"result":code,...}: 0 for success, else the engine's codes (-4 no
 * valid session, -10 user or password, -13 user disabled, -28 no phone bound, -35 phone not the
 * user's, 4 nothing there). A request carries its arguments as a JSON body (POST) or as query
 * parameters. Login issues a session id; a session endpoint refuses a call whose "sid" is missing or
 * unknown. The endpoints are the rows of {@link #routes()}: a new one is one row and one method.
 * Seed files (advert images) are served under /files/.
 */
public final class ELearningServer {

    private static final int OK = 0, NOTHING = 4, UNKNOWN = -1, KICKED = -4, USER_OR_PASS = -10,
            DISABLED = -13, NO_PHONE = -28, PHONE_MISMATCH = -35, DUPLICATE = -14, NOT_FOUND = -26;

    /** One endpoint: its answer to a call. */
    private interface Endpoint {
        JsonObject answer(Call call);
    }

    /** A request's arguments, and for a session endpoint the user whose session it carries. */
    private static final class Call {
        final JsonObject args;
        final JsonObject user;

        Call(JsonObject args, JsonObject user) {
            this.args = args;
            this.user = user;
        }

        String arg(String name) {
            return str(args, name);
        }
    }

    private static final class Route {
        final boolean session;
        final Endpoint endpoint;

        Route(boolean session, Endpoint endpoint) {
            this.session = session;
            this.endpoint = endpoint;
        }
    }

    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<String, String> sessions = new HashMap<String, String>();   // sid -> user name
    private final Map<String, String> smsCodes = new HashMap<String, String>();   // "user/type" -> code sent last
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final File filesDir;
    private final HttpServer http;

    private void routes() {
        open("login", this::login);
        open("sms", this::sms);
        session("category", this::category);
        session("homepage", this::homepage);
        session("myinfo", this::myinfo);
        session("undone", this::undone);
        session("browse", this::browse);
        session("coursecategory", this::coursecategory);
        session("exams", this::exams);
        session("exercises", this::exercises);
        // B: main shell
        // C: courses and players
        session("course", this::course);
        session("course/like", this::courseLike);
        session("course/star", this::courseStar);
        session("favorite/add", this::favoriteAdd);
        session("favorite/cancel", this::favoriteCancel);
        session("comments", this::comments);
        session("comment", this::comment);
        session("recent", this::recent);
        session("subjects", this::subjects);
        session("subject/courses", this::subjectCourses);
        session("subject/exams", this::subjectExams);
        session("mark/courses", this::markCourses);
        session("courseware", this::courseware);
        session("courseware/like", this::coursewareLike);
        session("news/item", this::newsItem);
        session("comment/item", this::commentItem);
        session("comment/like", this::commentLike);
        session("replies", this::replies);
        session("reply", this::reply);
        session("report", this::report);
        // D: exams, exercises, surveys
        // E, L: Q&A and search
        // F, G, H: trainings, sign-in, plans, activities
        // I: contacts and groups
        // J, K, A: push, settings, my centre, passwords
        // M: rankings and statistics
    }

    private void open(String path, Endpoint endpoint) {
        routes.put(path, new Route(false, endpoint));
    }

    private void session(String path, Endpoint endpoint) {
        routes.put(path, new Route(true, endpoint));
    }

    // ------------------------------------------------------------------ endpoints

    /**
     * login {eid, username, password, vcode, token}: the user must exist with this password and be
     * enabled; a non-empty token (the EMM sign-in's SSO JSON) must have result "0" and name the same
     * useraccount. Answers sid, userid, username, fullname and, for a known eid, enterprise
     * {id, title, slogan} and its advert images [{image}].
     */
    private JsonObject login(Call c) {
        String name = c.arg("username");
        JsonObject user = user(name);
        if (user == null || !c.arg("password").equals(str(user, "password")) || !tokenNames(c.arg("token"), name)) {
            return result(USER_OR_PASS);
        }
        if (user.has("enabled") && !user.get("enabled").getAsBoolean()) {
            return result(DISABLED);
        }
        String sid = randomHex(16);
        sessions.put(sid, name);
        JsonObject out = result(OK);
        out.addProperty("sid", sid);
        out.addProperty("userid", str(user, "id"));
        out.addProperty("username", name);
        out.addProperty("fullname", str(user, "fullname"));
        JsonObject ent = enterprise(c.arg("eid"));
        if (ent != null) {
            JsonObject info = new JsonObject();
            info.addProperty("id", str(ent, "id"));
            info.addProperty("title", str(ent, "title"));
            info.addProperty("slogan", str(ent, "slogan"));
            out.add("enterprise", info);
            JsonArray images = new JsonArray();
            for (JsonElement img : array(ent, "images")) {
                JsonObject one = new JsonObject();
                one.addProperty("image", fileUrl(img.getAsString()));
                images.add(one);
            }
            out.add("images", images);
        }
        return out;
    }

    /**
     * sms {username, eid, domain, phone, type}: sends a 6-digit code to the user's bound phone. There
     * is no SMS gateway: the code goes to standard output.
     */
    private JsonObject sms(Call c) {
        String name = c.arg("username");
        JsonObject user = user(name);
        if (user == null) {
            return result(USER_OR_PASS);
        }
        String phone = str(user, "phone");
        if (phone.isEmpty()) {
            return result(NO_PHONE);
        }
        if (!phone.equals(c.arg("phone").trim())) {
            return result(PHONE_MISMATCH);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(random.nextInt(10));
        }
        smsCodes.put(name + "/" + c.arg("type"), code.toString());
        System.out.println("SMS code for " + name + " (" + c.arg("type") + ") to " + phone + ": " + code);
        return result(OK);
    }

    /**
     * category (session): the category tree, items [{id, title, type, groupid, children}]; a node
     * of a type with pending work (exam, survey, train_signin) carries the user's count as
     * itemcount. 4 if empty.
     */
    private JsonObject category(Call c) {
        JsonArray items = array(seed, "categories").deepCopy();
        countNodes(items, undoneCounts(c.user));
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        return out;
    }

    private static void countNodes(JsonArray nodes, Map<String, Integer> counts) {
        for (JsonElement n : nodes) {
            JsonObject node = n.getAsJsonObject();
            Integer count = counts.get(str(node, "type"));
            if (count != null) {
                node.addProperty("itemcount", count);
            }
            countNodes(array(node, "children"), counts);
        }
    }

    /**
     * homepage (session): the home tab's modules, roots [{categoryid, categoryname, type,
     * children}]: the banners (categoryname "advertisement"; children with title, image,
     * relatedmodetype, relatedmodeid, join = whether the user is in the related training), the
     * user's task tiles (categoryname "mytask": exam, sign and task with the pending count) and per
     * top course category its newest courses (type "course", up to 4).
     */
    private JsonObject homepage(Call c) {
        String name = str(c.user, "username");
        JsonArray roots = new JsonArray();

        JsonArray banners = new JsonArray();
        for (JsonElement b : array(seed, "banners")) {
            JsonObject banner = b.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", str(banner, "relatedmodeid"));
            item.addProperty("title", str(banner, "title"));
            item.addProperty("image", fileUrl(str(banner, "image")));
            item.addProperty("relatedmodetype", str(banner, "relatedmodetype"));
            item.addProperty("relatedmodeid", str(banner, "relatedmodeid"));
            JsonObject training = "training".equals(str(banner, "relatedmodetype"))
                    ? byId(array(seed, "trainings"), str(banner, "relatedmodeid")) : null;
            item.addProperty("join", training != null && contains(array(training, "members"), name) ? 1 : 0);
            banners.add(item);
        }
        roots.add(root("advertisement", "advertisement", "advertisement", banners));

        Map<String, Integer> undone = undoneCounts(c.user);
        JsonArray tiles = new JsonArray();
        tiles.add(tile("exam", "考试", undone.get("exam")));
        tiles.add(tile("sign", "签到", undone.get("train_signin")));
        tiles.add(tile("task", "任务", openTasks(name)));
        roots.add(root("mytask", "mytask", "task", tiles));

        for (JsonElement cat : array(seed, "coursecategories")) {
            JsonObject category = cat.getAsJsonObject();
            List<JsonObject> courses = coursesIn(categoryIds(category));
            sort(courses, "news");
            JsonArray children = new JsonArray();
            for (JsonObject course : courses.subList(0, Math.min(4, courses.size()))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(course, "id"));
                item.addProperty("title", str(course, "title"));
                item.addProperty("image", fileUrl(str(course, "image")));
                item.addProperty("type", "course");
                item.addProperty("description", str(course, "description"));
                item.addProperty("credit", str(course, "credit"));
                item.addProperty("categoryname", str(category, "categoryname"));
                children.add(item);
            }
            if (children.size() > 0) {
                roots.add(root(str(category, "categoryid"), str(category, "categoryname"), "course", children));
            }
        }
        roots.add(root("subject", "学习专题", "subject", subjectItems()));
        JsonObject out = result(OK);
        out.add("items", roots);
        out.addProperty("total", roots.size());
        return out;
    }

    private static JsonObject root(String id, String name, String type, JsonArray children) {
        JsonObject root = new JsonObject();
        root.addProperty("categoryid", id);
        root.addProperty("categoryname", name);
        root.addProperty("type", type);
        root.add("children", children);
        return root;
    }

    private static JsonObject tile(String type, String title, int count) {
        JsonObject tile = new JsonObject();
        tile.addProperty("type", type);
        tile.addProperty("title", title);
        tile.addProperty("count", count);
        return tile;
    }

    /**
     * myinfo (session): the user's profile (uid, fullname, sex, dep, org, position, jobnumber,
     * headimage), points (value) with the level they reach (level, title, currentminvalue,
     * nextvalue = the next level's threshold), credit = credits of the finished courses,
     * studyrecord = courses studied, positioncoursecount = courses of the user's position and
     * undoexam = exams not taken yet.
     */
    private JsonObject myinfo(Call c) {
        JsonObject u = c.user;
        String name = str(u, "username");
        JsonObject out = result(OK);
        out.addProperty("uid", str(u, "id"));
        for (String key : new String[] {"fullname", "sex", "dep", "org", "position", "jobnumber"}) {
            out.addProperty(key, str(u, key));
        }
        out.addProperty("headimage", fileUrl(str(u, "headimage")));
        int value = u.has("value") ? u.get("value").getAsInt() : 0;
        JsonArray levels = array(seed, "levels");
        int level = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (value >= levels.get(i).getAsJsonObject().get("min").getAsInt()) {
                level = i;
            }
        }
        out.addProperty("value", value);
        out.addProperty("level", level + 1);
        if (levels.size() > 0) {
            JsonObject cur = levels.get(level).getAsJsonObject();
            out.addProperty("title", str(cur, "title"));
            out.addProperty("currentminvalue", cur.get("min").getAsInt());
            out.addProperty("nextvalue", level + 1 < levels.size()
                    ? levels.get(level + 1).getAsJsonObject().get("min").getAsInt() : value);
        }
        int credit = 0;
        int studied = 0;
        for (JsonElement l : array(seed, "learning")) {
            JsonObject rec = l.getAsJsonObject();
            if (!str(rec, "user").equals(name)) {
                continue;
            }
            studied++;
            JsonObject course = byId(array(seed, "courses"), str(rec, "course"));
            if (course != null && rec.has("finished") && rec.get("finished").getAsBoolean() && course.has("credit")) {
                credit += course.get("credit").getAsInt();
            }
        }
        out.addProperty("credit", credit);
        out.addProperty("studyrecord", studied);
        out.addProperty("positioncoursecount", positionCourses(str(u, "position")).size());
        out.addProperty("undoexam", undoneCounts(u).get("exam"));
        return out;
    }

    /** undone (session): the user's pending work per type, items [{type, itemcount}] for exam, survey and train_signin. */
    private JsonObject undone(Call c) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Integer> e : undoneCounts(c.user).entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("type", e.getKey());
            item.addProperty("itemcount", e.getValue());
            items.add(item);
        }
        JsonObject out = result(OK);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /**
     * browse (session) {type: course|news, id, order: news|hots|values, mode: position, page, size}:
     * a page of courses (flag course, model 0) or news (flag news). Courses are those of the course
     * category id and its subcategories (any other id: all), or with mode position those of the
     * user's position; news newest first. Order: news = newest, hots = most viewed, values = best
     * rated. Page 1 of a course list also has head [the courses marked head]. 4 when none.
     */
    private JsonObject browse(Call c) {
        String name = str(c.user, "username");
        List<JsonObject> found;
        if ("news".equals(c.arg("type"))) {
            found = objects(array(seed, "news"));
            sort(found, "news");
        } else {
            if ("position".equals(c.arg("mode"))) {
                found = positionCourses(str(c.user, "position"));
            } else {
                JsonObject category = findCategory(array(seed, "coursecategories"), c.arg("id"));
                found = category == null ? objects(array(seed, "courses")) : coursesIn(categoryIds(category));
            }
            sort(found, c.arg("order"));
        }
        JsonArray items = new JsonArray();
        for (JsonObject o : found) {
            items.add(browserItem(o, "news".equals(c.arg("type")) ? "news" : "course", name));
        }
        JsonObject out = page(items, c);
        if (!"news".equals(c.arg("type")) && page(c) == 1) {
            JsonArray head = new JsonArray();
            for (JsonObject o : found) {
                if (o.has("head") && o.get("head").getAsBoolean()) {
                    head.add(browserItem(o, "course", name));
                }
            }
            out.add("head", head);
        }
        return out;
    }

    private JsonObject browserItem(JsonObject o, String flag, String user) {
        JsonObject item = new JsonObject();
        item.addProperty("id", str(o, "id"));
        item.addProperty("title", str(o, "title"));
        item.addProperty("flag", flag);
        item.addProperty("model", 0);
        item.addProperty("brief", str(o, "brief"));
        item.addProperty("description", str(o, "description"));
        item.addProperty("pubdate", str(o, "pubdate"));
        item.addProperty("pv", o.has("pv") ? o.get("pv").getAsInt() : 0);
        item.addProperty("vc", o.has("pv") ? o.get("pv").getAsInt() : 0);
        item.addProperty("image", fileUrl(str(o, "image")));
        item.addProperty("thumbs", fileUrl(str(o, "image")));
        item.addProperty("largeimage", fileUrl(str(o, "largeimage")));
        if ("news".equals(flag)) {
            item.addProperty("type", "text/html");
            item.addProperty("url", fileUrl(str(o, "url")));
            return item;
        }
        item.addProperty("commentcount", o.has("commentcount") ? o.get("commentcount").getAsInt() : 0);
        item.addProperty("commonstar", o.has("commonstar") ? o.get("commonstar").getAsInt() : 0);
        item.addProperty("credit", str(o, "credit"));
        item.addProperty("coursewarecount", array(o, "coursewares").size());
        item.addProperty("enablerating", true);
        item.addProperty("enablecomment", true);
        item.addProperty("enabledownload", true);
        int finished = 0;
        for (JsonElement l : array(seed, "learning")) {
            JsonObject rec = l.getAsJsonObject();
            if (str(rec, "user").equals(user) && str(rec, "course").equals(str(o, "id"))
                    && rec.has("finished") && rec.get("finished").getAsBoolean()) {
                finished = 1;
            }
        }
        item.addProperty("isfinished", finished);
        courseState(item, o, user);
        return item;
    }

    /** coursecategory (session): the course category tree, items [{categoryid, categoryname, type, children}]; 4 if empty. */
    private JsonObject coursecategory(Call c) {
        JsonArray items = array(seed, "coursecategories").deepCopy();
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /**
     * exams (session) {all, page, size}: the user's exams (those without a users list are for
     * everyone), newest first; all=false leaves out the ones taken. Per exam the user's attempts
     * (currnumber), best score (testscores, "" before any), last completetime, attempts left
     * (uncompletecount of requirecount), usercompletecount = users who took it, questioncount,
     * remaintime = duration in seconds. 4 when none.
     */
    private JsonObject exams(Call c) {
        String name = str(c.user, "username");
        boolean all = !"false".equals(c.arg("all"));
        List<JsonObject> exams = userItems(array(seed, "exams"), name);
        sort(exams, "news");
        JsonArray items = new JsonArray();
        for (JsonObject exam : exams) {
            String id = str(exam, "id");
            int attempts = 0;
            int best = -1;
            String last = "";
            Set<String> takers = new HashSet<String>();
            for (JsonElement r : array(seed, "examresults")) {
                JsonObject res = r.getAsJsonObject();
                if (!str(res, "exam").equals(id)) {
                    continue;
                }
                takers.add(str(res, "user"));
                if (str(res, "user").equals(name)) {
                    attempts++;
                    best = Math.max(best, res.get("score").getAsInt());
                    last = str(res, "time").compareTo(last) > 0 ? str(res, "time") : last;
                }
            }
            if (!all && attempts > 0) {
                continue;
            }
            int require = exam.has("requirecount") ? exam.get("requirecount").getAsInt() : 1;
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "title", "category", "pubdate", "desc"}) {
                item.addProperty(key, str(exam, key));
            }
            for (String key : new String[] {"duration", "fullmark", "passmark"}) {
                item.addProperty(key, exam.has(key) ? exam.get(key).getAsInt() : 0);
            }
            item.addProperty("requirecount", require);
            item.addProperty("questioncount", array(exam, "questions").size());
            item.addProperty("totalnumber", array(exam, "questions").size());
            item.addProperty("currnumber", attempts);
            item.addProperty("testscores", best < 0 ? "" : String.valueOf(best));
            item.addProperty("completetime", last);
            item.addProperty("uncompletecount", Math.max(0, require - attempts));
            item.addProperty("usercompletecount", takers.size());
            item.addProperty("remaintime", (exam.has("duration") ? exam.get("duration").getAsInt() : 0) * 60);
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * exercises (session) {page, size}: the exercises, newest first, with questioncount and the
     * user's progress (completecount = questions done, curindex). 4 when none.
     */
    private JsonObject exercises(Call c) {
        String name = str(c.user, "username");
        List<JsonObject> exercises = userItems(array(seed, "exercises"), name);
        sort(exercises, "news");
        JsonArray items = new JsonArray();
        for (JsonObject ex : exercises) {
            int done = 0;
            for (JsonElement r : array(seed, "exerciseresults")) {
                JsonObject res = r.getAsJsonObject();
                if (str(res, "exercise").equals(str(ex, "id")) && str(res, "user").equals(name)) {
                    done = res.get("done").getAsInt();
                }
            }
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "title", "category", "pubdate", "desc"}) {
                item.addProperty(key, str(ex, key));
            }
            item.addProperty("questioncount", array(ex, "questions").size());
            item.addProperty("completecount", done);
            item.addProperty("curindex", done);
            items.add(item);
        }
        return page(items, c);
    }

    // ------------------------------------------------------------------ B: main shell

    // ------------------------------------------------------------------ C: courses and players

    /**
     * course (session) {id}: the course as class {browse item, credit, laststudydate, studyduration,
     * studyprogress} and its coursewares as items [{id, title, type, url, downloadurl, flag course,
     * model 1, setid = the course id, pubdate, islearned}]. -26 for an unknown course.
     */
    private JsonObject course(Call c) {
        JsonObject course = byId(array(seed, "courses"), c.arg("id"));
        if (course == null) {
            return result(NOT_FOUND);
        }
        String name = str(c.user, "username");
        JsonObject cls = browserItem(course, "course", name);
        int duration = 0;
        int progress = 0;
        String last = "";
        Set<String> learned = new HashSet<String>();
        for (JsonObject rec : learning(name)) {
            if (str(rec, "course").equals(str(course, "id"))) {
                duration += num(rec, "duration");
                progress = Math.max(progress, num(rec, "progress"));
                last = str(rec, "date").compareTo(last) > 0 ? str(rec, "date") : last;
                learned.add(str(rec, "courseware"));
            }
        }
        cls.addProperty("laststudydate", last);
        cls.addProperty("studyduration", duration);
        cls.addProperty("studyprogress", progress);
        JsonArray items = new JsonArray();
        for (JsonObject ware : objects(array(course, "coursewares"))) {
            items.add(coursewareItem(course, ware, name, learned.contains(str(ware, "id"))));
        }
        JsonObject out = result(OK);
        out.add("class", cls);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /** course/like (session) {id}: the user likes the course once (its pv counts the likes, answered as pv); -14 for a second like. */
    private JsonObject courseLike(Call c) {
        JsonObject course = byId(array(seed, "courses"), c.arg("id"));
        if (course == null) {
            return result(NOT_FOUND);
        }
        if (!addOnce(course, "likes", str(c.user, "username"))) {
            return result(DUPLICATE);
        }
        course.addProperty("pv", num(course, "pv") + 1);
        JsonObject out = result(OK);
        out.addProperty("pv", num(course, "pv"));
        return out;
    }

    /**
     * course/star (session) {id, star 1..5}: the user's star rating, once; commonstar becomes the
     * rounded mean with the earlier ones. -14 for a second rating.
     */
    private JsonObject courseStar(Call c) {
        JsonObject course = byId(array(seed, "courses"), c.arg("id"));
        int star = c.arg("star").isEmpty() ? 0 : Integer.parseInt(c.arg("star"));
        if (course == null || star < 1 || star > 5) {
            return result(course == null ? NOT_FOUND : UNKNOWN);
        }
        JsonObject stars = course.has("stars") ? course.getAsJsonObject("stars") : new JsonObject();
        String name = str(c.user, "username");
        if (stars.has(name)) {
            return result(DUPLICATE);
        }
        int count = num(course, "starcount");
        course.addProperty("commonstar", Math.round((num(course, "commonstar") * Math.max(count, 1) + star) / (float) (Math.max(count, 1) + 1)));
        course.addProperty("starcount", Math.max(count, 1) + 1);
        stars.addProperty(name, star);
        course.add("stars", stars);
        JsonObject out = result(OK);
        out.addProperty("mystar", star);
        out.addProperty("commonstar", num(course, "commonstar"));
        return out;
    }

    /** favorite/add (session) {id}: the course among the user's favourites, answered as item (its browse item). */
    private JsonObject favoriteAdd(Call c) {
        JsonObject course = byId(array(seed, "courses"), c.arg("id"));
        if (course == null) {
            return result(NOT_FOUND);
        }
        String name = str(c.user, "username");
        if (!isFavorite(name, c.arg("id"))) {
            JsonObject fav = new JsonObject();
            fav.addProperty("user", name);
            fav.addProperty("course", c.arg("id"));
            array(seed, "favorites").add(fav);
        }
        JsonObject out = result(OK);
        out.add("item", browserItem(course, "course", name));
        return out;
    }

    /** favorite/cancel (session) {id}: the course leaves the user's favourites. */
    private JsonObject favoriteCancel(Call c) {
        String name = str(c.user, "username");
        JsonArray favs = array(seed, "favorites");
        for (int i = favs.size() - 1; i >= 0; i--) {
            JsonObject fav = favs.get(i).getAsJsonObject();
            if (str(fav, "user").equals(name) && str(fav, "course").equals(c.arg("id"))) {
                favs.remove(i);
            }
        }
        return result(OK);
    }

    /**
     * comments (session) {flag, id, courseware, page, size}: the comments on the item (courseware
     * "" = on the item itself), newest first, as [{id, comment, datetime, fullname, headimage,
     * pv = likes, isliked, reply = replies}]. 4 when none.
     */
    private JsonObject comments(Call c) {
        String name = str(c.user, "username");
        List<JsonObject> found = commentsOn(c.arg("flag"), c.arg("id"), c.arg("courseware"));
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "date").compareTo(str(a, "date"));
            }
        });
        JsonArray items = new JsonArray();
        for (JsonObject cm : found) {
            items.add(commentView(cm, name));
        }
        return page(items, c);
    }

    /** comment (session) {flag, id, courseware, text}: appends the user's comment; a course counts it in commentcount. */
    private JsonObject comment(Call c) {
        if (c.arg("text").trim().isEmpty()) {
            return result(UNKNOWN);
        }
        JsonArray all = array(seed, "comments");
        JsonObject cm = new JsonObject();
        cm.addProperty("id", "cm" + (all.size() + 1));
        cm.addProperty("flag", c.arg("flag"));
        cm.addProperty("target", c.arg("id"));
        cm.addProperty("courseware", c.arg("courseware"));
        cm.addProperty("user", str(c.user, "username"));
        cm.addProperty("text", c.arg("text").trim());
        cm.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        cm.add("likes", new JsonArray());
        all.add(cm);
        JsonObject course = "course".equals(c.arg("flag")) ? byId(array(seed, "courses"), c.arg("id")) : null;
        if (course != null) {
            course.addProperty("commentcount", num(course, "commentcount") + 1);
        }
        return result(OK);
    }

    /**
     * recent (session) {page, size}: the courses the user studied ("learning"), the latest first,
     * as browse items with laststudydate and studyduration ("N分钟" in all). 4 when none.
     */
    private JsonObject recent(Call c) {
        String name = str(c.user, "username");
        final Map<String, String> last = new HashMap<String, String>();
        Map<String, Integer> seconds = new HashMap<String, Integer>();
        for (JsonObject rec : learning(name)) {
            String id = str(rec, "course");
            if (!last.containsKey(id) || str(rec, "date").compareTo(last.get(id)) > 0) {
                last.put(id, str(rec, "date"));
            }
            seconds.put(id, (seconds.containsKey(id) ? seconds.get(id) : 0) + num(rec, "duration"));
        }
        List<String> ids = new ArrayList<String>(last.keySet());
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return last.get(b).compareTo(last.get(a));
            }
        });
        JsonArray items = new JsonArray();
        for (String id : ids) {
            JsonObject course = byId(array(seed, "courses"), id);
            if (course != null) {
                JsonObject item = browserItem(course, "course", name);
                item.addProperty("laststudydate", last.get(id));
                item.addProperty("studyduration", (seconds.get(id) + 59) / 60 + "分钟");
                items.add(item);
            }
        }
        return page(items, c);
    }

    /** subjects (session) {id}: the learning subjects (only the one of id when given), [{id, title, image, description, categoryname, credit}]; 4 when none. */
    private JsonObject subjects(Call c) {
        JsonArray items = new JsonArray();
        for (JsonElement e : subjectItems()) {
            if (c.arg("id").isEmpty() || str(e.getAsJsonObject(), "id").equals(c.arg("id"))) {
                items.add(e);
            }
        }
        return page(items, c);
    }

    /** subject/courses (session) {id}: the subject's courses as browse items; 4 when none. */
    private JsonObject subjectCourses(Call c) {
        JsonObject subject = byId(array(seed, "subjects"), c.arg("id"));
        JsonArray items = new JsonArray();
        for (JsonElement id : subject == null ? new JsonArray() : array(subject, "courses")) {
            JsonObject course = byId(array(seed, "courses"), id.getAsString());
            if (course != null) {
                items.add(browserItem(course, "course", str(c.user, "username")));
            }
        }
        return page(items, c);
    }

    /** subject/exams (session) {id}: the subject's exams as the exam list gives them; 4 when none. */
    private JsonObject subjectExams(Call c) {
        JsonObject subject = byId(array(seed, "subjects"), c.arg("id"));
        JsonObject every = new JsonObject();
        every.addProperty("size", Integer.MAX_VALUE);
        JsonArray items = new JsonArray();
        for (JsonElement e : array(exams(new Call(every, c.user)), "items")) {
            if (subject != null && contains(array(subject, "exams"), str(e.getAsJsonObject(), "id"))) {
                items.add(e);
            }
        }
        return page(items, c);
    }

    /** mark/courses (session) {id}: the courses with the tag (mark), newest first, as browse items; 4 when none. */
    private JsonObject markCourses(Call c) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject course : objects(array(seed, "courses"))) {
            if (!c.arg("id").isEmpty() && str(course, "mark").equals(c.arg("id"))) {
                found.add(course);
            }
        }
        sort(found, "news");
        JsonArray items = new JsonArray();
        for (JsonObject course : found) {
            items.add(browserItem(course, "course", str(c.user, "username")));
        }
        return page(items, c);
    }

    /**
     * courseware (session) {id}: the courseware as the one item of a list (as course gives it);
     * 4 for an unknown one.
     */
    private JsonObject courseware(Call c) {
        JsonArray items = new JsonArray();
        String name = str(c.user, "username");
        for (JsonObject course : objects(array(seed, "courses"))) {
            JsonObject ware = byId(array(course, "coursewares"), c.arg("id"));
            if (ware != null) {
                boolean learned = false;
                for (JsonObject rec : learning(name)) {
                    learned |= str(rec, "courseware").equals(c.arg("id"));
                }
                items.add(coursewareItem(course, ware, name, learned));
            }
        }
        return page(items, c);
    }

    /** courseware/like (session) {id}: the user likes the courseware once; -14 for a second like. */
    private JsonObject coursewareLike(Call c) {
        for (JsonObject course : objects(array(seed, "courses"))) {
            JsonObject ware = byId(array(course, "coursewares"), c.arg("id"));
            if (ware != null) {
                return result(addOnce(ware, "likes", str(c.user, "username")) ? OK : DUPLICATE);
            }
        }
        return result(NOT_FOUND);
    }

    /** news/item (session) {id}: the news item as the one item of a list; 4 for an unknown one. */
    private JsonObject newsItem(Call c) {
        JsonObject news = byId(array(seed, "news"), c.arg("id"));
        JsonArray items = new JsonArray();
        if (news != null) {
            JsonObject item = browserItem(news, "news", str(c.user, "username"));
            item.addProperty("commentcount", commentsOn("news", c.arg("id"), "").size());
            item.addProperty("enablecomment", true);
            items.add(item);
        }
        return page(items, c);
    }

    /** comment/item (session) {flag, id}: the comment of id as the one item of a list (as comments gives it); 4 for none. */
    private JsonObject commentItem(Call c) {
        JsonObject cm = byId(array(seed, "comments"), c.arg("id"));
        JsonArray items = new JsonArray();
        if (cm != null) {
            items.add(commentView(cm, str(c.user, "username")));
        }
        return page(items, c);
    }

    /** comment/like (session) {id}: the user likes the comment once; -14 for a second like. */
    private JsonObject commentLike(Call c) {
        JsonObject cm = byId(array(seed, "comments"), c.arg("id"));
        if (cm == null) {
            return result(NOT_FOUND);
        }
        return result(addOnce(cm, "likes", str(c.user, "username")) ? OK : DUPLICATE);
    }

    /** replies (session) {flag, id = the comment}: its replies, oldest first, [{fullname, headimage, comment, datetime}]; 4 when none. */
    private JsonObject replies(Call c) {
        JsonObject cm = byId(array(seed, "comments"), c.arg("id"));
        JsonArray items = new JsonArray();
        for (JsonObject r : cm == null ? new ArrayList<JsonObject>() : objects(array(cm, "replies"))) {
            JsonObject writer = user(str(r, "user"));
            JsonObject item = new JsonObject();
            item.addProperty("fullname", writer == null ? str(r, "user") : str(writer, "fullname"));
            item.addProperty("headimage", writer == null ? "" : fileUrl(str(writer, "headimage")));
            item.addProperty("comment", str(r, "text"));
            item.addProperty("datetime", str(r, "date"));
            items.add(item);
        }
        return page(items, c);
    }

    /** reply (session) {flag, id, courseware, comment, text}: the user's reply to the comment; -26 for an unknown comment. */
    private JsonObject reply(Call c) {
        JsonObject cm = byId(array(seed, "comments"), c.arg("comment"));
        if (cm == null || c.arg("text").trim().isEmpty()) {
            return result(cm == null ? NOT_FOUND : UNKNOWN);
        }
        JsonObject r = new JsonObject();
        r.addProperty("user", str(c.user, "username"));
        r.addProperty("text", c.arg("text").trim());
        r.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        if (!cm.has("replies")) {
            cm.add("replies", new JsonArray());
        }
        cm.getAsJsonArray("replies").add(r);
        return result(OK);
    }

    /**
     * report (session) {id = courseware, type, time = seconds studied, duration = percent of the
     * medium played (0 for a page), courseid}: a "learning" record {user, course, courseware,
     * duration = the seconds, progress, finished, date}. Progress is that percent (100 for a page); a
     * courseware counts as learned from 90 %, and the course is finished when all its coursewares
     * are. Answers learned. -26 for an unknown courseware.
     */
    private JsonObject report(Call c) {
        String name = str(c.user, "username");
        JsonObject course = null;
        for (JsonObject o : objects(array(seed, "courses"))) {
            course = course == null && byId(array(o, "coursewares"), c.arg("id")) != null ? o : course;
        }
        if (course == null) {
            return result(NOT_FOUND);
        }
        int time = c.arg("time").isEmpty() ? 0 : Integer.parseInt(c.arg("time"));
        int duration = c.arg("duration").isEmpty() ? 0 : Integer.parseInt(c.arg("duration"));
        int progress = duration > 0 ? Math.min(100, duration) : 100;
        Set<String> learned = new HashSet<String>();
        for (JsonObject rec : learning(name)) {
            if (num(rec, "progress") >= 90) {
                learned.add(str(rec, "courseware"));
            }
        }
        if (progress >= 90) {
            learned.add(c.arg("id"));
        }
        boolean finished = true;
        for (JsonObject ware : objects(array(course, "coursewares"))) {
            finished &= learned.contains(str(ware, "id"));
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("user", name);
        rec.addProperty("course", str(course, "id"));
        rec.addProperty("courseware", c.arg("id"));
        rec.addProperty("duration", time);
        rec.addProperty("progress", progress);
        rec.addProperty("finished", finished);
        rec.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        array(seed, "learning").add(rec);
        JsonObject out = result(OK);
        out.addProperty("learned", progress >= 90);
        return out;
    }

    /** A courseware as an item: flag course, model 1, setid = its course, url and downloadurl of its files, commentcount, israted. */
    private JsonObject coursewareItem(JsonObject course, JsonObject ware, String user, boolean learned) {
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "title", "type"}) {
            item.addProperty(key, str(ware, key));
        }
        item.addProperty("url", fileUrl(str(ware, "url")));
        item.addProperty("downloadurl", fileUrl(str(ware, ware.has("package") ? "package" : "url")));
        item.addProperty("flag", "course");
        item.addProperty("model", 1);
        item.addProperty("setid", str(course, "id"));
        item.addProperty("pubdate", str(course, "pubdate"));
        item.addProperty("enablecomment", true);
        item.addProperty("enablerating", true);
        item.addProperty("commentcount", commentsOn("course", str(course, "id"), str(ware, "id")).size());
        item.addProperty("israted", contains(array(ware, "likes"), user));
        item.addProperty("islearned", learned);
        return item;
    }

    private List<JsonObject> commentsOn(String flag, String id, String courseware) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject cm : objects(array(seed, "comments"))) {
            if (str(cm, "flag").equals(flag) && str(cm, "target").equals(id) && str(cm, "courseware").equals(courseware)) {
                found.add(cm);
            }
        }
        return found;
    }

    private JsonObject commentView(JsonObject cm, String user) {
        JsonObject writer = user(str(cm, "user"));
        JsonObject item = new JsonObject();
        item.addProperty("id", str(cm, "id"));
        item.addProperty("comment", str(cm, "text"));
        item.addProperty("datetime", str(cm, "date"));
        item.addProperty("fullname", writer == null ? str(cm, "user") : str(writer, "fullname"));
        item.addProperty("headimage", writer == null ? "" : fileUrl(str(writer, "headimage")));
        item.addProperty("pv", array(cm, "likes").size());
        item.addProperty("isliked", contains(array(cm, "likes"), user));
        item.addProperty("reply", array(cm, "replies").size());
        return item;
    }

    /** The home page's subject items [{id, title, image, description, categoryname, credit, type subject}]. */
    private JsonArray subjectItems() {
        JsonArray items = new JsonArray();
        for (JsonObject subject : objects(array(seed, "subjects"))) {
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "title", "description", "categoryname", "credit"}) {
                item.addProperty(key, str(subject, key));
            }
            item.addProperty("image", fileUrl(str(subject, "image")));
            item.addProperty("type", "subject");
            items.add(item);
        }
        return items;
    }

    /**
     * What a course item shows of the user and of earlier calls: its tag (markid, marktitle,
     * markpicurl), examid, the user's favourite (isstore), like (israted) and stars (mystar).
     */
    private void courseState(JsonObject item, JsonObject course, String user) {
        JsonObject mark = byId(array(seed, "marks"), str(course, "mark"));
        item.addProperty("markid", mark == null ? "" : str(mark, "id"));
        item.addProperty("marktitle", mark == null ? "" : str(mark, "title"));
        item.addProperty("markpicurl", mark == null ? "" : fileUrl(str(mark, "image")));
        item.addProperty("examid", str(course, "examid"));
        item.addProperty("isstore", isFavorite(user, str(course, "id")) ? 1 : 0);
        item.addProperty("israted", contains(array(course, "likes"), user));
        JsonObject stars = course.has("stars") ? course.getAsJsonObject("stars") : new JsonObject();
        item.addProperty("mystar", stars.has(user) ? stars.get(user).getAsInt() : 0);
    }

    private boolean isFavorite(String user, String course) {
        for (JsonObject fav : objects(array(seed, "favorites"))) {
            if (str(fav, "user").equals(user) && str(fav, "course").equals(course)) {
                return true;
            }
        }
        return false;
    }

    /** The user's "learning" records. */
    private List<JsonObject> learning(String user) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject rec : objects(array(seed, "learning"))) {
            if (str(rec, "user").equals(user)) {
                out.add(rec);
            }
        }
        return out;
    }

    /** Adds name to the array key of o (made if missing); false if it was there already. */
    private static boolean addOnce(JsonObject o, String key, String name) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        if (contains(array(o, key), name)) {
            return false;
        }
        o.getAsJsonArray(key).add(name);
        return true;
    }

    // ------------------------------------------------------------------ D: exams, exercises, surveys

    // ------------------------------------------------------------------ E, L: Q&A and search

    // ------------------------------------------------------------------ F, G, H: trainings, plans, activities

    // ------------------------------------------------------------------ I: contacts and groups

    // ------------------------------------------------------------------ J, K, A: push, settings, passwords

    // ------------------------------------------------------------------ M: rankings and statistics

    // ------------------------------------------------------------------ computed from the data

    /**
     * The user's pending work: exam = exams not taken, survey = surveys not answered,
     * train_signin = sign-ins of the user's trainings not signed.
     */
    private Map<String, Integer> undoneCounts(JsonObject user) {
        String name = str(user, "username");
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        counts.put("exam", notDone(userItems(array(seed, "exams"), name), "examresults", "exam", name));
        counts.put("survey", notDone(userItems(array(seed, "surveys"), name), "surveyresults", "survey", name));
        int signins = 0;
        for (JsonElement t : array(seed, "trainings")) {
            JsonObject training = t.getAsJsonObject();
            if (!contains(array(training, "members"), name)) {
                continue;
            }
            for (JsonElement s : array(training, "signins")) {
                if (!contains(array(s.getAsJsonObject(), "signed"), name)) {
                    signins++;
                }
            }
        }
        counts.put("train_signin", signins);
        return counts;
    }

    /** Of items, those without a result of the user in the seed array results (matched on key). */
    private int notDone(List<JsonObject> items, String results, String key, String name) {
        int n = 0;
        for (JsonObject item : items) {
            boolean done = false;
            for (JsonElement r : array(seed, results)) {
                JsonObject res = r.getAsJsonObject();
                done |= str(res, key).equals(str(item, "id")) && str(res, "user").equals(name);
            }
            n += done ? 0 : 1;
        }
        return n;
    }

    /** The user's tasks with a course not finished yet. */
    private int openTasks(String name) {
        int n = 0;
        for (JsonElement t : array(seed, "tasks")) {
            JsonObject task = t.getAsJsonObject();
            if (!contains(array(task, "users"), name)) {
                continue;
            }
            for (JsonElement course : array(task, "courses")) {
                boolean finished = false;
                for (JsonElement l : array(seed, "learning")) {
                    JsonObject rec = l.getAsJsonObject();
                    finished |= str(rec, "user").equals(name) && str(rec, "course").equals(course.getAsString())
                            && rec.has("finished") && rec.get("finished").getAsBoolean();
                }
                if (!finished) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** Items meant for the user: those with no "users" list are for everyone. */
    private static List<JsonObject> userItems(JsonArray all, String name) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : objects(all)) {
            if (!o.has("users") || contains(array(o, "users"), name)) {
                out.add(o);
            }
        }
        return out;
    }

    private List<JsonObject> positionCourses(String position) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject course : objects(array(seed, "courses"))) {
            if (!position.isEmpty() && contains(array(course, "positions"), position)) {
                out.add(course);
            }
        }
        return out;
    }

    private List<JsonObject> coursesIn(Set<String> categoryIds) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject course : objects(array(seed, "courses"))) {
            if (categoryIds.contains(str(course, "categoryid"))) {
                out.add(course);
            }
        }
        return out;
    }

    /** The node's id and those of all its descendants. */
    private static Set<String> categoryIds(JsonObject node) {
        Set<String> ids = new HashSet<String>();
        ids.add(str(node, "categoryid"));
        for (JsonElement child : array(node, "children")) {
            ids.addAll(categoryIds(child.getAsJsonObject()));
        }
        return ids;
    }

    private static JsonObject findCategory(JsonArray nodes, String id) {
        for (JsonElement n : nodes) {
            JsonObject node = n.getAsJsonObject();
            JsonObject hit = str(node, "categoryid").equals(id) ? node : findCategory(array(node, "children"), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Newest first (news, and any other order), most viewed first (hots) or best rated first (values). */
    private static void sort(List<JsonObject> items, final String order) {
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                if ("hots".equals(order) || "values".equals(order)) {
                    String key = "hots".equals(order) ? "pv" : "commonstar";
                    int d = num(b, key) - num(a, key);
                    if (d != 0) {
                        return d;
                    }
                }
                return str(b, "pubdate").compareTo(str(a, "pubdate"));
            }
        });
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** The requested page (page from 1, size 10 unless given): {result, total, items}; 4 when there are no items at all. */
    private static JsonObject page(JsonArray items, Call c) {
        int size = c.arg("size").isEmpty() ? 10 : Math.max(1, Integer.parseInt(c.arg("size")));
        int from = (page(c) - 1) * size;
        JsonArray part = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            part.add(items.get(i));
        }
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.addProperty("total", items.size());
        out.add("items", part);
        return out;
    }

    private static int page(Call c) {
        return c.arg("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(c.arg("page")));
    }

    // ------------------------------------------------------------------ data

    private JsonObject user(String name) {
        for (JsonElement u : array(seed, "users")) {
            if (str(u.getAsJsonObject(), "username").equals(name)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject enterprise(String eid) {
        for (JsonElement e : array(seed, "enterprises")) {
            if (str(e.getAsJsonObject(), "id").equals(eid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> objects(JsonArray items) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : items) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static boolean contains(JsonArray names, String name) {
        for (JsonElement e : names) {
            if (e.getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** An empty token leaves the password alone to decide; else it must be a sign-in of this user. */
    private static boolean tokenNames(String token, String name) {
        if (token.isEmpty()) {
            return true;
        }
        try {
            JsonObject sso = JsonParser.parseString(token).getAsJsonObject();
            return "0".equals(str(sso, "result")) && name.equals(str(sso, "useraccount")) && !str(sso, "token").isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The URL of a seed file under /files/; "" for no file. */
    private String fileUrl(String name) {
        if (name.isEmpty()) {
            return "";
        }
        try {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    // ------------------------------------------------------------------ HTTP

    private ELearningServer(JsonObject seed, File filesDir, int port) throws IOException {
        this.seed = seed;
        this.filesDir = filesDir;
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::file);
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 = any free port) with the data of the seed file named by
     * the system property elearning.seed, else stubs/elearning/stub/seed.json of the working directory.
     */
    public static ELearningServer start(int port) {
        File seedFile = new File(System.getProperty("elearning.seed", "stubs/elearning/stub/seed.json")).getAbsoluteFile();
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            ELearningServer s = new ELearningServer(JsonParser.parseReader(in).getAsJsonObject(),
                    new File(seedFile.getParentFile(), "files"), port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The API base URL, http://127.0.0.1:port/api. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    /** Port from args[0] (default 8300); prints the URL and serves until killed. */
    public static void main(String[] args) {
        ELearningServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8300);
        System.out.println(s.url());
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            Route route = routes.get(ex.getRequestURI().getPath().substring("/api/".length()));
            JsonObject out;
            int status = 200;
            if (route == null) {
                status = 404;
                out = result(UNKNOWN);
            } else {
                JsonObject args = args(ex);
                synchronized (this) {
                    String name = sessions.get(str(args, "sid"));
                    JsonObject user = name == null ? null : user(name);
                    out = route.session && user == null ? result(KICKED) : route.endpoint.answer(new Call(args, user));
                }
            }
            send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            File f = new File(filesDir, name);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".pdf") ? "application/pdf"
                    : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    /** Query parameters, then the body: a JSON object or form fields. */
    private static JsonObject args(HttpExchange ex) throws IOException {
        JsonObject args = new JsonObject();
        form(ex.getRequestURI().getRawQuery(), args);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                args.add(e.getKey(), e.getValue());
            }
        } else {
            form(text, args);
        }
        return args;
    }

    private static void form(String text, JsonObject args) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!key.isEmpty()) {
                args.addProperty(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
