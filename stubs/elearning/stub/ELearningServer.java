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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
            DISABLED = -13, NO_PHONE = -28, PHONE_MISMATCH = -35;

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
        session("tasklist", this::tasklist);
        session("scantask", this::scantask);
        session("subject", this::subject);
        session("corpactivity", this::corpactivity);
        // C: courses and players
        // D: exams, exercises, surveys
        // E, L: Q&A and search
        // F, G, H: trainings, sign-in, plans, activities
        // I: contacts and groups
        // J, K, A: push, settings, my centre, passwords
        // M: rankings and statistics
        session("rank", this::rank);
        session("learnrank", this::learnrank);
        session("depts", this::depts);
        session("stats", this::stats);
        session("learndetail", this::learndetail);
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
     * children}]: the user's banners (categoryname "advertisement"; children with title, image,
     * relatedmodetype, relatedmodeid, join = whether the user is in the related training or
     * activity, applyid = its enrolment when not), the user's task tiles (categoryname "mytask":
     * exam, sign and task with the pending count), per top course category its newest courses
     * (type "course", up to 4) and the user's subjects (type "subject").
     */
    private JsonObject homepage(Call c) {
        String name = str(c.user, "username");
        JsonArray roots = new JsonArray();

        JsonArray banners = new JsonArray();
        for (JsonObject banner : userItems(array(seed, "banners"), name)) {
            String type = str(banner, "relatedmodetype");
            boolean enrols = "training".equals(type) || "activity".equals(type);
            JsonObject item = new JsonObject();
            item.addProperty("id", str(banner, "relatedmodeid"));
            item.addProperty("title", str(banner, "title"));
            item.addProperty("image", fileUrl(str(banner, "image")));
            item.addProperty("relatedmodetype", type);
            item.addProperty("relatedmodeid", str(banner, "relatedmodeid"));
            JsonObject joinable = enrols ? byId(array(seed, "training".equals(type) ? "trainings" : "activities"),
                    str(banner, "relatedmodeid")) : null;
            boolean join = joinable != null && contains(array(joinable, "members"), name);
            item.addProperty("join", join ? 1 : 0);
            // a training or activity that the user is not in opens its enrolment, of the same id
            item.addProperty("applyid", enrols && !join ? str(banner, "relatedmodeid") : "");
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
        JsonArray subjects = new JsonArray();
        for (JsonObject subject : userItems(array(seed, "subjects"), name)) {
            subjects.add(subjectItem(subject));
        }
        if (subjects.size() > 0) {
            roots.add(root("subjects", "精品专题", "subject", subjects));
        }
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

    private static final int NO_RIGHT = -17, NOT_STARTED = -30, ENDED = -31, NOT_MEMBER = -33, TASK_DONE = -44;

    /**
     * tasklist (session) {type: obligatory_task|optional_task, page, size}: the courses of the
     * user's running tasks that are obligatory (or not), each once, with isfinished. 4 when none.
     */
    private JsonObject tasklist(Call c) {
        String name = str(c.user, "username");
        boolean obligatory = "obligatory_task".equals(c.arg("type"));
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonObject task : userItems(array(seed, "tasks"), name)) {
            if (taskWindow(task) == OK && (task.has("obligatory") && task.get("obligatory").getAsBoolean()) == obligatory) {
                for (JsonElement id : array(task, "courses")) {
                    ids.add(id.getAsString());
                }
            }
        }
        JsonArray items = new JsonArray();
        for (String id : ids) {
            items.add(browserItem(byId(array(seed, "courses"), id), "course", name));
        }
        return page(items, c);
    }

    /**
     * scantask (session) {id, flag: course|exam, page, size}: a scanned task's courses (as browse
     * gives them) or exams (as exams gives them). -33 when the task is missing or not the user's,
     * -30 before its begin day, -31 after its end day, -44 when the user finished all its courses
     * and took all its exams; 4 when it has none of the kind.
     */
    private JsonObject scantask(Call c) {
        String name = str(c.user, "username");
        JsonObject task = byId(array(seed, "tasks"), c.arg("id"));
        if (task == null || (task.has("users") && !contains(array(task, "users"), name))) {
            return result(NOT_MEMBER);
        }
        if (taskWindow(task) != OK) {
            return result(taskWindow(task));
        }
        boolean done = true;
        for (JsonElement id : array(task, "courses")) {
            done &= courseFinished(name, id.getAsString());
        }
        for (JsonElement id : array(task, "exams")) {
            done &= notDone(Collections.singletonList(byId(array(seed, "exams"), id.getAsString())), "examresults", "exam", name) == 0;
        }
        if (done) {
            return result(TASK_DONE);
        }
        JsonArray items = new JsonArray();
        if ("exam".equals(c.arg("flag"))) {
            JsonObject all = new JsonObject();
            all.addProperty("size", "1000");
            for (JsonElement exam : array(exams(new Call(all, c.user)), "items")) {
                if (contains(array(task, "exams"), str(exam.getAsJsonObject(), "id"))) {
                    items.add(exam);
                }
            }
        } else {
            for (JsonElement id : array(task, "courses")) {
                items.add(browserItem(byId(array(seed, "courses"), id.getAsString()), "course", name));
            }
        }
        return page(items, c);
    }

    /** OK while the task runs today, else -30 before its begin day or -31 after its end day (days yyyy-MM-dd, open when absent). */
    private static int taskWindow(JsonObject task) {
        String today = LocalDate.now().toString();
        if (!str(task, "begin").isEmpty() && today.compareTo(str(task, "begin")) < 0) {
            return NOT_STARTED;
        }
        return !str(task, "end").isEmpty() && today.compareTo(str(task, "end")) > 0 ? ENDED : OK;
    }

    private boolean courseFinished(String name, String course) {
        for (JsonObject rec : objects(array(seed, "learning"))) {
            if (str(rec, "user").equals(name) && str(rec, "course").equals(course)
                    && rec.has("finished") && rec.get("finished").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * subject (session) {id}: the subject, items [{id, title, image, description, categoryname,
     * credit}]; -17 when it names its users and the user is not one of them; 4 when there is none.
     */
    private JsonObject subject(Call c) {
        JsonObject subject = byId(array(seed, "subjects"), c.arg("id"));
        JsonArray items = new JsonArray();
        if (subject != null) {
            if (subject.has("users") && !contains(array(subject, "users"), str(c.user, "username"))) {
                return result(NO_RIGHT);
            }
            items.add(subjectItem(subject));
        }
        return page(items, c);
    }

    private JsonObject subjectItem(JsonObject subject) {
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "title", "description", "categoryname", "credit"}) {
            item.addProperty(key, str(subject, key));
        }
        item.addProperty("image", fileUrl(str(subject, "image")));
        item.addProperty("type", "subject");
        return item;
    }

    /**
     * corpactivity (session) {id}: the corporate timeline id, items [{id, title, flag:
     * course|exam|live, url, begindate, enddate, status}] by begin time; a course or exam has its
     * own title; status 0 until the entry begins, then 1. 4 when there is none.
     */
    private JsonObject corpactivity(Call c) {
        JsonObject timeline = byId(array(seed, "corpactivities"), c.arg("id"));
        List<JsonObject> entries = timeline == null ? new ArrayList<JsonObject>() : objects(array(timeline, "items"));
        Collections.sort(entries, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(a, "begin").compareTo(str(b, "begin"));
            }
        });
        String now = LocalDateTime.now().toString();
        JsonArray items = new JsonArray();
        for (JsonObject entry : entries) {
            String flag = str(entry, "flag");
            JsonObject target = byId(array(seed, "course".equals(flag) ? "courses" : "exams"), str(entry, "id"));
            JsonObject item = new JsonObject();
            item.addProperty("id", str(entry, "id"));
            item.addProperty("title", "live".equals(flag) || target == null ? str(entry, "title") : str(target, "title"));
            item.addProperty("flag", flag);
            item.addProperty("url", fileUrl(str(entry, "url")));
            item.addProperty("begindate", str(entry, "begin"));
            item.addProperty("enddate", str(entry, "end"));
            item.addProperty("status", str(entry, "begin").compareTo(now) <= 0 ? 1 : 0);
            items.add(item);
        }
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        return out;
    }

    // ------------------------------------------------------------------ C: courses and players

    // ------------------------------------------------------------------ D: exams, exercises, surveys

    // ------------------------------------------------------------------ E, L: Q&A and search

    // ------------------------------------------------------------------ F, G, H: trainings, plans, activities

    // ------------------------------------------------------------------ I: contacts and groups

    // ------------------------------------------------------------------ J, K, A: push, settings, passwords

    // ------------------------------------------------------------------ M: rankings and statistics

    /**
     * rank (session): the user's rankings, items [{id, title, flag: person|department, first,
     * second, third}] with the names of the user's department at levels 1 to 3 ("" below the
     * user's own).
     */
    private JsonObject rank(Call c) {
        List<String> path = deptPath(array(seed, "departments"), str(c.user, "dep"));
        JsonArray items = new JsonArray();
        String[][] ranks = {{"person", "个人学分排名"}, {"department", "部门学分排名"}};
        for (String[] r : ranks) {
            JsonObject item = new JsonObject();
            item.addProperty("id", r[0]);
            item.addProperty("title", r[1]);
            item.addProperty("flag", r[0]);
            String[] levels = {"first", "second", "third"};
            for (int i = 0; i < levels.length; i++) {
                item.addProperty(levels[i], i < path.size() ? path.get(i) : "");
            }
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * learnrank (session) {flag: person|department, id, page, size}: by credit (the credits of the
     * courses finished), highest first. person: the users of the department tree, items [{id,
     * rank, name, department, credit}]; department: the departments under id ("" = under the top
     * department), items [{id, rank, department, credit = their users' credits, haschildren}]. 4
     * when none.
     */
    private JsonObject learnrank(Call c) {
        final Map<JsonObject, Integer> credits = new HashMap<JsonObject, Integer>();
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        boolean person = "person".equals(c.arg("flag"));
        JsonObject top = deptNode(person ? "" : c.arg("id"));
        if (top != null) {
            ranked = person ? deptUsers(top) : objects(array(top, "children"));
        }
        for (JsonObject o : ranked) {
            int credit = 0;
            for (JsonObject u : person ? Collections.singletonList(o) : deptUsers(o)) {
                credit += credit(str(u, "username"));
            }
            credits.put(o, credit);
        }
        Collections.sort(ranked, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return credits.get(b) - credits.get(a);
            }
        });
        JsonArray items = new JsonArray();
        for (JsonObject o : ranked) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(o, "id"));
            item.addProperty("rank", String.valueOf(items.size() + 1));
            item.addProperty("credit", String.valueOf(credits.get(o)));
            if (person) {
                item.addProperty("name", str(o, "fullname"));
                item.addProperty("department", str(o, "dep"));
            } else {
                item.addProperty("department", str(o, "title"));
                item.addProperty("haschildren", array(o, "children").size() > 0 ? 1 : 0);
            }
            items.add(item);
        }
        return page(items, c);
    }

    /** depts (session) {id}: "" = the top department, else the departments under id; items [{id, title, haschildren}]. 4 when none. */
    private JsonObject depts(Call c) {
        JsonObject node = deptNode(c.arg("id"));
        JsonArray items = new JsonArray();
        List<JsonObject> found = node == null ? new ArrayList<JsonObject>()
                : c.arg("id").isEmpty() ? Collections.singletonList(node) : objects(array(node, "children"));
        for (JsonObject d : found) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(d, "id"));
            item.addProperty("title", str(d, "title"));
            item.addProperty("haschildren", array(d, "children").size() > 0 ? 1 : 0);
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * stats (session) {begin, end, dept, page, size}: the users of department dept and the ones
     * under it ("" = all), items [{id, name, department, coursecount, examcount, traincount}]: the
     * courses learnt, exams taken and trainings joined from begin to end (days as yyyy/MM/dd or
     * yyyy-MM-dd, both included). 4 when none.
     */
    private JsonObject stats(Call c) {
        JsonObject node = deptNode(c.arg("dept"));
        JsonArray items = new JsonArray();
        for (JsonObject u : node == null ? new ArrayList<JsonObject>() : deptUsers(node)) {
            String name = str(u, "username");
            JsonObject item = new JsonObject();
            item.addProperty("id", str(u, "id"));
            item.addProperty("name", str(u, "fullname"));
            item.addProperty("department", str(u, "dep"));
            item.addProperty("coursecount", learnt(name, c, null).size());
            item.addProperty("examcount", taken(name, c, null).size());
            item.addProperty("traincount", joined(name, c).size());
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * learndetail (session) {user (id), flag: course|exam|train, train, begin, end, page, size}:
     * what the user's counts in stats are made of, of training train's courses and exams if given.
     * course: [{id, title, coursetype (category), startdate (first study day)}]; exam: [{id,
     * title, totalscore, answerdate (last), userscore (best), state, submitcount}]; train: the
     * trainings joined, [{id, title, manager, publictime, coursecount, examcount}]. 4 when none.
     */
    private JsonObject learndetail(Call c) {
        JsonObject user = byId(array(seed, "users"), c.arg("user"));
        String name = user == null ? "" : str(user, "username");
        JsonObject train = byId(array(seed, "trainings"), c.arg("train"));
        JsonArray items = new JsonArray();
        if ("train".equals(c.arg("flag"))) {
            for (JsonObject t : joined(name, c)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(t, "id"));
                item.addProperty("title", str(t, "title"));
                item.addProperty("manager", str(t, "manager"));
                item.addProperty("publictime", str(t, "traintime"));
                item.addProperty("coursecount", learnt(name, c, t).size());
                item.addProperty("examcount", taken(name, c, t).size());
                items.add(item);
            }
        } else if ("course".equals(c.arg("flag"))) {
            for (Map.Entry<String, List<JsonObject>> e : learnt(name, c, train).entrySet()) {
                JsonObject course = byId(array(seed, "courses"), e.getKey());
                JsonObject category = findCategory(array(seed, "coursecategories"), str(course, "categoryid"));
                JsonObject item = new JsonObject();
                item.addProperty("id", e.getKey());
                item.addProperty("title", str(course, "title"));
                item.addProperty("coursetype", category == null ? "" : str(category, "categoryname"));
                item.addProperty("startdate", str(e.getValue().get(0), "date"));
                items.add(item);
            }
        } else {
            for (Map.Entry<String, List<JsonObject>> e : taken(name, c, train).entrySet()) {
                JsonObject exam = byId(array(seed, "exams"), e.getKey());
                int best = -1;
                String last = "";
                for (JsonObject res : e.getValue()) {
                    best = Math.max(best, res.get("score").getAsInt());
                    last = str(res, "time").compareTo(last) > 0 ? str(res, "time") : last;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", e.getKey());
                item.addProperty("title", str(exam, "title"));
                item.addProperty("totalscore", str(exam, "fullmark"));
                item.addProperty("answerdate", last);
                item.addProperty("userscore", String.valueOf(best));
                item.addProperty("state", best >= num(exam, "passmark") ? "通过" : "未通过");
                item.addProperty("submitcount", String.valueOf(e.getValue().size()));
                items.add(item);
            }
        }
        return page(items, c);
    }

    /** The user's study records from begin to end per course (of training's courses if given), earliest first. */
    private Map<String, List<JsonObject>> learnt(String name, Call c, JsonObject training) {
        List<JsonObject> records = dated(array(seed, "learning"), name, "date", c);
        Collections.sort(records, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(a, "date").compareTo(str(b, "date"));
            }
        });
        return byKey(records, "course", training == null ? null : array(training, "courses"));
    }

    /** The user's exam results from begin to end per exam (of training's exams if given). */
    private Map<String, List<JsonObject>> taken(String name, Call c, JsonObject training) {
        return byKey(dated(array(seed, "examresults"), name, "time", c), "exam", training == null ? null : array(training, "exams"));
    }

    /** The trainings the user joined from begin to end ("joined": {user: day}). */
    private List<JsonObject> joined(String name, Call c) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject t : objects(array(seed, "trainings"))) {
            JsonObject dates = t.has("joined") ? t.getAsJsonObject("joined") : new JsonObject();
            if (contains(array(t, "members"), name) && dates.has(name) && inPeriod(str(dates, name), c)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Records of the user whose day (the start of field) is from begin to end. */
    private static List<JsonObject> dated(JsonArray records, String name, String field, Call c) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : objects(records)) {
            if (str(r, "user").equals(name) && inPeriod(str(r, field), c)) {
                out.add(r);
            }
        }
        return out;
    }

    private static Map<String, List<JsonObject>> byKey(List<JsonObject> records, String key, JsonArray only) {
        Map<String, List<JsonObject>> out = new LinkedHashMap<String, List<JsonObject>>();
        for (JsonObject r : records) {
            if (only == null || contains(only, str(r, key))) {
                if (!out.containsKey(str(r, key))) {
                    out.put(str(r, key), new ArrayList<JsonObject>());
                }
                out.get(str(r, key)).add(r);
            }
        }
        return out;
    }

    /** Whether the day that time starts with is within the call's begin and end (an empty bound is open). */
    private static boolean inPeriod(String time, Call c) {
        String day = day(time);
        String begin = day(c.arg("begin"));
        String end = day(c.arg("end"));
        return !day.isEmpty() && (begin.isEmpty() || day.compareTo(begin) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    private static String day(String time) {
        String d = time.trim().replace('/', '-');
        return d.length() > 10 ? d.substring(0, 10) : d;
    }

    /** Credits of the courses the user finished. */
    private int credit(String name) {
        Set<String> finished = new HashSet<String>();
        for (JsonObject rec : objects(array(seed, "learning"))) {
            if (str(rec, "user").equals(name) && rec.has("finished") && rec.get("finished").getAsBoolean()) {
                finished.add(str(rec, "course"));
            }
        }
        int credit = 0;
        for (String id : finished) {
            JsonObject course = byId(array(seed, "courses"), id);
            credit += course == null ? 0 : num(course, "credit");
        }
        return credit;
    }

    /** The department id of the tree, the top one for ""; null if there is none. */
    private JsonObject deptNode(String id) {
        JsonArray tree = array(seed, "departments");
        if (id.isEmpty()) {
            return tree.size() == 0 ? null : tree.get(0).getAsJsonObject();
        }
        return byId(flatten(tree), id);
    }

    /** The users whose dep is the department or one under it. */
    private List<JsonObject> deptUsers(JsonObject dept) {
        Set<String> titles = new HashSet<String>();
        for (JsonElement d : flatten(Collections.singletonList((JsonElement) dept))) {
            titles.add(str(d.getAsJsonObject(), "title"));
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : objects(array(seed, "users"))) {
            if (titles.contains(str(u, "dep"))) {
                out.add(u);
            }
        }
        return out;
    }

    /** The nodes and all their descendants. */
    private static JsonArray flatten(Iterable<JsonElement> nodes) {
        JsonArray out = new JsonArray();
        for (JsonElement n : nodes) {
            out.add(n);
            out.addAll(flatten(array(n.getAsJsonObject(), "children")));
        }
        return out;
    }

    /** The titles from the top of the tree down to the department with this title; empty if none has it. */
    private static List<String> deptPath(JsonArray nodes, String title) {
        for (JsonElement n : nodes) {
            JsonObject node = n.getAsJsonObject();
            List<String> below = deptPath(array(node, "children"), title);
            if (str(node, "title").equals(title) || !below.isEmpty()) {
                below.add(0, str(node, "title"));
                return below;
            }
        }
        return new ArrayList<String>();
    }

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

    /** The user's running tasks with a course not finished yet. */
    private int openTasks(String name) {
        int n = 0;
        for (JsonElement t : array(seed, "tasks")) {
            JsonObject task = t.getAsJsonObject();
            if (!contains(array(task, "users"), name) || taskWindow(task) != OK) {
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
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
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
