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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
            DISABLED = -13, NO_PHONE = -28, PHONE_MISMATCH = -35, DUPLICATE = -14, NO_RIGHT = -17, NOT_FOUND = -26;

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
        session("exam/start", this::examStart);
        session("exam/view", this::examView);
        session("exam/submit", this::examSubmit);
        session("examrank", this::examRank);
        session("exercise/questions", this::exerciseQuestions);
        session("surveys", this::surveys);
        session("survey", this::survey);
        session("survey/submit", this::surveySubmit);
        session("surveyresult", this::surveyResult);
        // E, L: Q&A and search
        session("qa/category", this::qaCategory);
        session("qa/list", this::qaList);
        session("qa/question", this::qaQuestion);
        session("qa/ask", this::qaAsk);
        session("qa/detail", this::qaDetail);
        session("qa/answer", this::qaAnswer);
        session("qa/like", this::qaLike);
        session("qa/best", this::qaBest);
        session("qa/attention", this::qaAttention);
        session("search", this::search);
        session("searchkeys", this::searchkeys);
        session("hotkeys", this::hotkeys);
        // F, G, H: trainings, sign-in, plans, activities
        for (final String kind : new String[] {"train", "activity"}) {
            final String events = "train".equals(kind) ? "trainings" : "activities";
            session(kind + "/my", c -> myEvents(c, events));
            session(kind + "/info", c -> eventInfo(c, events));
            session(kind + "/members", c -> members(c, events));
            session(kind + "/applylist", c -> applyList(c, events));
            session(kind + "/applyinfo", c -> applyInfo(c, events));
            session(kind + "/apply", c -> apply(c, events));
            session(kind + "/cancelapply", c -> cancelApply(c, events));
        }
        session("train/contents", this::eventContents);
        session("train/signinlist", this::signinList);
        session("train/signininfo", this::signinInfo);
        session("train/signin", this::signin);
        session("plan/list", this::planList);
        session("plan/info", this::planInfo);
        session("plan/stage", this::planStage);
        session("plan/submit", this::planSubmit);
        // I: contacts and groups
        session("contacts", this::contacts);
        session("group/enter", this::groupEnter);
        session("group/accept", this::groupAccept);
        session("group/refuse", this::groupRefuse);
        session("group/update", this::groupUpdate);
        // J, K, A: push, settings, my centre, passwords
        session("messages", this::messages);
        session("messages/read", this::messageRead);
        session("messages/clear", this::messagesClear);
        session("newcontent", this::newcontent);
        session("myinfo/photo", this::myinfoPhoto);
        session("feedback", this::feedback);
        session("version", this::version);
        open("password/find", this::passwordFind);
        open("password/reset", this::passwordReset);
        open("password/mail", this::passwordMail);
        session("password/change", this::passwordChange);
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
        xmppAccount(out, name);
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
     * headimage; detailurl and rankurl, the my-centre pages), points (value) with the level they
     * reach (level, title, currentminvalue,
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
        out.addProperty("detailurl", fileUrl("mycenter.html"));
        out.addProperty("rankurl", fileUrl("myrank.html"));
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
     * exams (session) {all, trainid, id, page, size}: the user's exams (those without a users list
     * are for everyone; with trainid those of that training, with id that one), newest first;
     * all=false leaves out the ones taken. Items as {@link #examItem}. 4 when none.
     */
    private JsonObject exams(Call c) {
        String name = str(c.user, "username");
        boolean all = !"false".equals(c.arg("all"));
        List<JsonObject> exams = picked("exams", c);
        sort(exams, "news");
        JsonArray items = new JsonArray();
        for (JsonObject exam : exams) {
            JsonObject item = examItem(exam, name);
            if (all || item.get("currnumber").getAsInt() == 0) {
                items.add(item);
            }
        }
        return page(items, c);
    }

    /**
     * exercises (session) {trainid, id, page, size}: the exercises, picked as the exams are, newest
     * first, with questioncount and the user's progress (completecount = questions done, curindex). 4
     * when none.
     */
    private JsonObject exercises(Call c) {
        String name = str(c.user, "username");
        List<JsonObject> exercises = picked("exercises", c);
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

    private static final int NOT_STARTED = -30, ENDED = -31, NOT_MEMBER = -33, TASK_DONE = -44;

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

    /** subjects (session): the user's learning subjects, [{id, title, image, description, categoryname, credit}]; 4 when none. */
    private JsonObject subjects(Call c) {
        JsonArray items = new JsonArray();
        for (JsonObject subject : userItems(array(seed, "subjects"), str(c.user, "username"))) {
            items.add(subjectItem(subject));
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

    private static final int PAPER_CHANGED = -41, NO_ATTEMPTS = -42;

    /** "user/exam" -> when the user's attempt in progress began (ms): the exam clock runs here. */
    private final Map<String, Long> examStarts = new HashMap<String, Long>();

    /**
     * An exam as the user sees it: the attempts allowed (requirecount, also totalnumber) and used
     * (currnumber), those left (uncompletecount), the best score (testscores, "0" before any), the last
     * completetime, usercompletecount = users who took it, questioncount, remaintime = seconds left of
     * the attempt in progress (else the whole duration), viewanswer and the ranking page (rankurl).
     */
    private JsonObject examItem(JsonObject exam, String name) {
        String id = str(exam, "id");
        int attempts = 0;
        int best = 0;
        String last = "";
        Set<String> takers = new HashSet<String>();
        for (JsonObject res : results("examresults", "exam", id)) {
            takers.add(str(res, "user"));
            if (str(res, "user").equals(name)) {
                attempts++;
                best = Math.max(best, res.get("score").getAsInt());
                last = str(res, "time").compareTo(last) > 0 ? str(res, "time") : last;
            }
        }
        int require = exam.has("requirecount") ? exam.get("requirecount").getAsInt() : 1;
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "title", "category", "pubdate", "desc", "times"}) {
            item.addProperty(key, str(exam, key));
        }
        for (String key : new String[] {"duration", "fullmark", "passmark"}) {
            item.addProperty(key, num(exam, key));
        }
        item.addProperty("requirecount", require);
        item.addProperty("totalnumber", require);
        item.addProperty("questioncount", array(exam, "questions").size());
        item.addProperty("currnumber", attempts);
        item.addProperty("testscores", String.valueOf(best));
        item.addProperty("completetime", last);
        item.addProperty("uncompletecount", Math.max(0, require - attempts));
        item.addProperty("usercompletecount", takers.size());
        item.addProperty("remaintime", remaining(exam, name));
        item.addProperty("viewanswer", true);
        item.addProperty("rankurl", url() + "/examrank?id=" + id);
        return item;
    }

    /** Seconds left of the user's attempt in progress; the whole duration when none runs. */
    private int remaining(JsonObject exam, String name) {
        Long began = examStarts.get(name + "/" + str(exam, "id"));
        long left = num(exam, "duration") * 60L - (began == null ? 0 : (System.currentTimeMillis() - began) / 1000);
        return (int) Math.max(0, left);
    }

    /**
     * exam/start (session) {id}: a new or the running attempt: questions without their keys and
     * duration = seconds left. -26 no such exam, -17 not the user's, -42 no attempts left.
     */
    private JsonObject examStart(Call c) {
        String name = str(c.user, "username");
        JsonObject exam = byId(array(seed, "exams"), c.arg("id"));
        int code = access(exam, name);
        if (code == OK && examItem(exam, name).get("uncompletecount").getAsInt() == 0) {
            code = NO_ATTEMPTS;
        }
        if (code != OK) {
            return result(code);
        }
        examStarts.putIfAbsent(name + "/" + c.arg("id"), System.currentTimeMillis());
        JsonObject out = result(OK);
        out.addProperty("duration", remaining(exam, name));
        out.add("questions", questions(exam, false, null));
        return out;
    }

    /** exam/view (session) {id}: the paper of the user's last attempt with the keys and the answers given (myanswer); 4 before any. */
    private JsonObject examView(Call c) {
        String name = str(c.user, "username");
        JsonObject exam = byId(array(seed, "exams"), c.arg("id"));
        int code = access(exam, name);
        JsonObject last = null;
        for (JsonObject res : code == OK ? results("examresults", "exam", c.arg("id")) : new ArrayList<JsonObject>()) {
            if (str(res, "user").equals(name) && (last == null || str(res, "time").compareTo(str(last, "time")) >= 0)) {
                last = res;
            }
        }
        if (code == OK && last == null) {
            code = NOTHING;
        }
        JsonObject out = result(code);
        if (code == OK) {
            out.add("questions", questions(exam, true, array(last, "answers")));
        }
        return out;
    }

    /**
     * exam/submit (session) {id, answers [{id, answer}]}: scores the attempt against the key, fullmark
     * shared evenly by the questions (choice letters in any order, text as given), and keeps it in
     * "examresults" {exam, user, score, time, answers}. -41 when the answers are not those of the
     * paper's questions, -42 with no attempts left, -26/-17 as exam/start. Answers score.
     */
    private JsonObject examSubmit(Call c) {
        String name = str(c.user, "username");
        JsonObject exam = byId(array(seed, "exams"), c.arg("id"));
        int code = access(exam, name);
        if (code == OK && examItem(exam, name).get("uncompletecount").getAsInt() == 0) {
            code = NO_ATTEMPTS;
        }
        JsonArray answers = array(c.args, "answers");
        Map<String, String> given = new HashMap<String, String>();
        for (JsonObject a : objects(answers)) {
            given.put(str(a, "id"), str(a, "answer"));
        }
        List<JsonObject> questions = code == OK ? objects(array(exam, "questions")) : new ArrayList<JsonObject>();
        if (code == OK && (given.size() != questions.size() || answers.size() != questions.size())) {
            code = PAPER_CHANGED;
        }
        int right = 0;
        for (JsonObject q : questions) {
            if (!given.containsKey(str(q, "id"))) {
                code = PAPER_CHANGED;
            } else if (normal(given.get(str(q, "id")), num(q, "type")).equals(normal(str(q, "answer"), num(q, "type")))) {
                right++;
            }
        }
        if (code != OK) {
            return result(code);
        }
        int score = questions.isEmpty() ? 0 : num(exam, "fullmark") * right / questions.size();
        JsonObject res = new JsonObject();
        res.addProperty("exam", c.arg("id"));
        res.addProperty("user", name);
        res.addProperty("score", score);
        res.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        res.add("answers", answers);
        seed.getAsJsonArray("examresults").add(res);
        examStarts.remove(name + "/" + c.arg("id"));
        JsonObject out = result(OK);
        out.addProperty("score", score);
        return out;
    }

    /** examrank (session) {id}: the ranking page of an exam, items [{rank, fullname, score}] by best score. */
    private JsonObject examRank(Call c) {
        Map<String, Integer> best = new HashMap<String, Integer>();
        for (JsonObject res : results("examresults", "exam", c.arg("id"))) {
            best.merge(str(res, "user"), res.get("score").getAsInt(), Math::max);
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Integer> e : ranked) {
            JsonObject row = new JsonObject();
            row.addProperty("rank", items.size() + 1);
            row.addProperty("fullname", str(user(e.getKey()), "fullname"));
            row.addProperty("score", e.getValue());
            items.add(row);
        }
        JsonObject out = result(OK);
        out.add("items", items);
        return out;
    }

    /** exercise/questions (session) {id}: the exercise's questions with their keys; -26/-17 as exam/start. */
    private JsonObject exerciseQuestions(Call c) {
        JsonObject ex = byId(array(seed, "exercises"), c.arg("id"));
        int code = access(ex, str(c.user, "username"));
        JsonObject out = result(code);
        if (code == OK) {
            out.add("questions", questions(ex, true, null));
        }
        return out;
    }

    /**
     * surveys (session) {finished, trainid, id, page, size}: the user's surveys picked as the exams
     * are; without id those answered (finished=true) or not. Per survey invitecount = users asked,
     * completecount = users who answered, iscomplete, completetime and for an answered one its result
     * page (analyze). 4 when none.
     */
    private JsonObject surveys(Call c) {
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        for (JsonObject s : picked("surveys", c)) {
            JsonObject mine = null;
            List<JsonObject> all = results("surveyresults", "survey", str(s, "id"));
            for (JsonObject res : all) {
                mine = str(res, "user").equals(name) ? res : mine;
            }
            if (c.arg("id").isEmpty() && (mine != null) != "true".equals(c.arg("finished"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "title", "desc", "expiredate"}) {
                item.addProperty(key, str(s, key));
            }
            item.addProperty("invitecount", s.has("users") ? array(s, "users").size() : array(seed, "users").size());
            item.addProperty("completecount", all.size());
            item.addProperty("iscomplete", mine != null);
            item.addProperty("completetime", mine == null ? "" : str(mine, "time"));
            item.addProperty("analyze", mine == null ? "" : url() + "/surveyresult?id=" + str(s, "id"));
            items.add(item);
        }
        return page(items, c);
    }

    /** survey (session) {id}: the survey's questions (one a page); -26/-17 as exam/start, -14 answered already. */
    private JsonObject survey(Call c) {
        String name = str(c.user, "username");
        JsonObject s = byId(array(seed, "surveys"), c.arg("id"));
        int code = access(s, name);
        for (JsonObject res : code == OK ? results("surveyresults", "survey", c.arg("id")) : new ArrayList<JsonObject>()) {
            code = str(res, "user").equals(name) ? DUPLICATE : code;
        }
        JsonObject out = result(code);
        if (code == OK) {
            out.add("questions", questions(s, false, null));
        }
        return out;
    }

    /** survey/submit (session) {id, answers [{id, answer}]}: kept in "surveyresults" {survey, user, time, answers}; codes as survey. */
    private JsonObject surveySubmit(Call c) {
        JsonObject out = survey(c);
        if (out.get("result").getAsInt() != OK) {
            return out;
        }
        JsonObject res = new JsonObject();
        res.addProperty("survey", c.arg("id"));
        res.addProperty("user", str(c.user, "username"));
        res.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        res.add("answers", array(c.args, "answers"));
        seed.getAsJsonArray("surveyresults").add(res);
        return result(OK);
    }

    /** surveyresult (session) {id}: the result page, items [{question, options [{text, count}]}] with the users who chose each option. */
    private JsonObject surveyResult(Call c) {
        JsonObject s = byId(array(seed, "surveys"), c.arg("id"));
        JsonArray items = new JsonArray();
        for (JsonObject q : s == null ? new ArrayList<JsonObject>() : objects(array(s, "questions"))) {
            JsonArray options = new JsonArray();
            for (int i = 0; i < array(q, "options").size(); i++) {
                int n = 0;
                for (JsonObject res : results("surveyresults", "survey", c.arg("id"))) {
                    for (JsonObject a : objects(array(res, "answers"))) {
                        n += str(a, "id").equals(str(q, "id")) && str(a, "answer").indexOf('A' + i) >= 0 ? 1 : 0;
                    }
                }
                JsonObject option = new JsonObject();
                option.addProperty("text", array(q, "options").get(i).getAsString());
                option.addProperty("count", n);
                options.add(option);
            }
            JsonObject item = new JsonObject();
            item.addProperty("question", str(q, "question"));
            item.add("options", options);
            items.add(item);
        }
        JsonObject out = result(s == null ? NOT_FOUND : OK);
        out.add("items", items);
        return out;
    }

    /** The entries of seed array key meant for the call's user, of the training trainid and with the id given. */
    private List<JsonObject> picked(String key, Call c) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : userItems(array(seed, key), str(c.user, "username"))) {
            if ((c.arg("trainid").isEmpty() || c.arg("trainid").equals(str(o, "train")))
                    && (c.arg("id").isEmpty() || c.arg("id").equals(str(o, "id")))) {
                out.add(o);
            }
        }
        return out;
    }

    /** 0 when the exam, exercise or survey exists and is meant for the user, else -26 or -17. */
    private static int access(JsonObject o, String name) {
        if (o == null) {
            return NOT_FOUND;
        }
        return o.has("users") && !contains(array(o, "users"), name) ? NO_RIGHT : OK;
    }

    /** The entries of seed array key whose field names the id. */
    private List<JsonObject> results(String key, String field, String id) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject res : objects(array(seed, key))) {
            if (str(res, field).equals(id)) {
                out.add(res);
            }
        }
        return out;
    }

    /**
     * The questions of an exam, exercise or survey as the engine takes them: {id, type, question,
     * category, options [text]} and with the key also answer (choice letters A, B, ... or the text)
     * and description; answers [{id, answer}] given earlier come as myanswer.
     */
    private static JsonArray questions(JsonObject paper, boolean key, JsonArray answers) {
        JsonArray out = new JsonArray();
        for (JsonObject q : objects(array(paper, "questions"))) {
            JsonObject item = new JsonObject();
            for (String k : key ? new String[] {"id", "type", "question", "category", "answer", "description"}
                    : new String[] {"id", "type", "question", "category"}) {
                if (q.has(k)) {
                    item.add(k, q.get(k));
                }
            }
            item.add("options", array(q, "options"));
            for (JsonObject a : answers == null ? new ArrayList<JsonObject>() : objects(answers)) {
                if (str(a, "id").equals(str(q, "id"))) {
                    item.addProperty("myanswer", str(a, "answer"));
                }
            }
            out.add(item);
        }
        return out;
    }

    /** An answer as it is compared with the key: choice letters (types 1-3) sorted, text trimmed. */
    private static String normal(String answer, int type) {
        if (type > 3) {
            return answer.trim();
        }
        char[] letters = answer.replaceAll("[^A-Za-z]", "").toUpperCase().toCharArray();
        Arrays.sort(letters);
        return new String(letters);
    }

    // ------------------------------------------------------------------ E, L: Q&A and search


    /** Pictures sent with questions and answers and head pictures (name -> bytes), served under /files/ like the seed files. */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    /** qa/category (session): the question categories, items [{id, categorytitle}]; 4 if none. */
    private JsonObject qaCategory(Call c) {
        JsonArray items = new JsonArray();
        for (JsonObject cat : objects(array(seed, "qacategories"))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(cat, "id"));
            item.addProperty("categorytitle", str(cat, "title"));
            items.add(item);
        }
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /**
     * qa/list (session) {view, category, key, flag, page, size}: a page of questions, newest first:
     * all (view new), the user's (my), those the user answered (myanswer) or follows (attention), those
     * of a category (category), or (search) those whose text holds key, of the category if one is
     * given, and for flag resolved only the resolved ones. 4 when none.
     */
    private JsonObject qaList(Call c) {
        String name = str(c.user, "username");
        String view = c.arg("view");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject q : objects(array(seed, "questions"))) {
            boolean answered = false;
            for (JsonObject a : objects(array(q, "answers"))) {
                answered |= str(a, "user").equals(name);
            }
            boolean in = "my".equals(view) ? str(q, "user").equals(name)
                    : "myanswer".equals(view) ? answered
                    : "attention".equals(view) ? contains(array(q, "followers"), name)
                    : "category".equals(view) ? str(q, "category").equals(c.arg("category"))
                    : !"search".equals(view) || str(q, "question").contains(c.arg("key"))
                            && (c.arg("category").isEmpty() || str(q, "category").equals(c.arg("category")))
                            && !("resolved".equals(c.arg("flag")) && str(q, "best").isEmpty());
            if (in) {
                found.add(q);
            }
        }
        sort(found, "news");
        JsonArray items = new JsonArray();
        for (JsonObject q : found) {
            items.add(questionItem(q, name));
        }
        return page(items, c);
    }

    /** qa/question (session) {id}: items [the question]; 4 if there is none of this id. */
    private JsonObject qaQuestion(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        JsonArray items = new JsonArray();
        if (q != null) {
            items.add(questionItem(q, str(c.user, "username")));
        }
        return page(items, c);
    }

    /**
     * qa/ask (session) {category, anonymous, value, question, image (base64), experts}: a new question
     * of the user, dated now; the reward (value) is taken from the user's points and goes to the
     * best answer. -1 for an unknown category, a blank or over-500 text, or a reward above the points.
     */
    private JsonObject qaAsk(Call c) {
        int value = c.arg("value").isEmpty() ? 0 : Integer.parseInt(c.arg("value"));
        String text = c.arg("question").trim();
        if (byId(array(seed, "qacategories"), c.arg("category")) == null || text.isEmpty() || text.length() > 500
                || value < 0 || value > num(c.user, "value")) {
            return result(UNKNOWN);
        }
        c.user.addProperty("value", num(c.user, "value") - value);
        JsonObject q = new JsonObject();
        q.addProperty("id", "q" + (array(seed, "questions").size() + 1));
        q.addProperty("category", c.arg("category"));
        q.addProperty("user", str(c.user, "username"));
        q.addProperty("question", text);
        q.addProperty("pubdate", now());
        q.addProperty("value", value);
        q.addProperty("anonymous", "1".equals(c.arg("anonymous")));
        q.addProperty("image", upload(c.arg("image")));
        q.addProperty("experts", c.arg("experts"));
        seed.getAsJsonArray("questions").add(q);
        return result(OK);
    }

    /** qa/detail (session) {id}: the question's answers, items [the others] and best (the best answer, if any); 4 for no question. */
    private JsonObject qaDetail(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        if (q == null) {
            return result(NOTHING);
        }
        JsonObject out = result(OK);
        JsonArray items = new JsonArray();
        for (JsonObject a : objects(array(q, "answers"))) {
            JsonObject item = answerItem(q, a, str(c.user, "username"));
            if (str(a, "id").equals(str(q, "best"))) {
                out.add("best", item);
            } else {
                items.add(item);
            }
        }
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /**
     * qa/answer (session) {id, anonymous, answer, image (base64), at, replyto}: the user's answer to
     * question id, dated now; with replyto (an answer's id) a reply to that answer's author. 4 for no
     * such question or answer, -1 for a blank or over-500 text.
     */
    private JsonObject qaAnswer(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        JsonObject to = q == null ? null : byId(array(q, "answers"), c.arg("replyto"));
        String text = c.arg("answer").trim();
        if (q == null || (to == null && !c.arg("replyto").isEmpty())) {
            return result(NOTHING);
        }
        if (text.isEmpty() || text.length() > 500) {
            return result(UNKNOWN);
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", str(q, "id") + "a" + (array(q, "answers").size() + 1));
        a.addProperty("user", str(c.user, "username"));
        a.addProperty("answer", text);
        a.addProperty("pubdate", now());
        a.addProperty("anonymous", "1".equals(c.arg("anonymous")));
        a.addProperty("image", upload(c.arg("image")));
        a.addProperty("at", c.arg("at"));
        a.addProperty("replyto", to == null ? "" : str(to, "user"));
        held(q, "answers").add(a);
        return result(OK);
    }

    /** qa/like (session) {id, answer}: the user likes the answer, once (-14 again); answers item = the answer as it now is. 4 if none. */
    private JsonObject qaLike(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        JsonObject a = q == null ? null : byId(array(q, "answers"), c.arg("answer"));
        String name = str(c.user, "username");
        if (a == null) {
            return result(NOTHING);
        }
        if (contains(array(a, "likes"), name)) {
            return result(DUPLICATE);
        }
        held(a, "likes").add(name);
        JsonObject out = result(OK);
        out.add("item", answerItem(q, a, name));
        return out;
    }

    /**
     * qa/best (session) {id, answer}: the asker makes the answer the best one, which resolves the
     * question and gives its reward to the answer's author. -17 for another user, -14 if resolved
     * already, 4 for no such question or answer.
     */
    private JsonObject qaBest(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        JsonObject a = q == null ? null : byId(array(q, "answers"), c.arg("answer"));
        if (a == null) {
            return result(NOTHING);
        }
        if (!str(q, "user").equals(str(c.user, "username"))) {
            return result(NO_RIGHT);
        }
        if (!str(q, "best").isEmpty()) {
            return result(DUPLICATE);
        }
        q.addProperty("best", str(a, "id"));
        JsonObject author = user(str(a, "user"));
        author.addProperty("value", num(author, "value") + num(q, "value"));
        return result(OK);
    }

    /** qa/attention (session) {id}: follows the question, or stops following it; item = the question as it now is. 4 if none. */
    private JsonObject qaAttention(Call c) {
        JsonObject q = byId(array(seed, "questions"), c.arg("id"));
        String name = str(c.user, "username");
        if (q == null) {
            return result(NOTHING);
        }
        JsonArray followers = held(q, "followers");
        if (!followers.remove(new com.google.gson.JsonPrimitive(name))) {
            followers.add(name);
        }
        JsonObject out = result(OK);
        out.add("item", questionItem(q, name));
        return out;
    }

    /** A question as the viewer sees it: pv = followers, attention = the viewer follows it, value = its reward. */
    private JsonObject questionItem(JsonObject q, String viewer) {
        JsonObject asker = user(str(q, "user"));
        JsonObject category = byId(array(seed, "qacategories"), str(q, "category"));
        boolean anonymous = q.has("anonymous") && q.get("anonymous").getAsBoolean();
        JsonObject item = new JsonObject();
        item.addProperty("id", str(q, "id"));
        item.addProperty("question", str(q, "question"));
        item.addProperty("qcategorytitle", category == null ? "" : str(category, "title"));
        item.addProperty("pubdate", str(q, "pubdate"));
        item.addProperty("questioner_username", str(q, "user"));
        item.addProperty("questioner_fullname", anonymous ? "匿名用户" : str(asker, "fullname"));
        item.addProperty("questioner_icon", anonymous ? "" : fileUrl(str(asker, "headimage")));
        item.addProperty("pic_url", fileUrl(str(q, "image")));
        item.addProperty("thumburl", fileUrl(str(q, "image")));
        item.addProperty("isanonymity", anonymous);
        item.addProperty("isresolved", !str(q, "best").isEmpty());
        item.addProperty("pv", array(q, "followers").size());
        item.addProperty("value", num(q, "value"));
        item.addProperty("answercount", array(q, "answers").size());
        item.addProperty("attention", contains(array(q, "followers"), viewer) ? 1 : 0);
        return item;
    }

    /** An answer as the viewer sees it: pv = likes, isliked = the viewer likes it, replyto_* = the user it replies to. */
    private JsonObject answerItem(JsonObject q, JsonObject a, String viewer) {
        boolean anonymous = a.has("anonymous") && a.get("anonymous").getAsBoolean();
        JsonObject by = user(str(a, "user"));
        JsonObject to = user(str(a, "replyto"));
        JsonObject item = new JsonObject();
        item.addProperty("id", str(a, "id"));
        item.addProperty("answer", str(a, "answer"));
        item.addProperty("answerer_username", str(a, "user"));
        item.addProperty("answerer_fullname", anonymous ? "匿名用户" : str(by, "fullname"));
        item.addProperty("answerer_icon", anonymous ? "" : fileUrl(str(by, "headimage")));
        item.addProperty("answerflag", str(a, "id").equals(str(q, "best")) ? 1 : 0);
        item.addProperty("pv", array(a, "likes").size());
        item.addProperty("isliked", contains(array(a, "likes"), viewer) ? 1 : 0);
        item.addProperty("pic_url", fileUrl(str(a, "image")));
        item.addProperty("thumburl", fileUrl(str(a, "image")));
        item.addProperty("pubdate", str(a, "pubdate"));
        item.addProperty("replyto_username", str(a, "replyto"));
        item.addProperty("replyto_fullname", to == null ? "" : str(to, "fullname"));
        item.addProperty("replyto_icon", to == null ? "" : fileUrl(str(to, "headimage")));
        return item;
    }

    /**
     * search (session) {flag: course|news, key, category, page, size}: a page of the courses (or news)
     * whose title, description (news: brief) holds key, or with category the courses of that course
     * category and its subcategories; newest first. 4 when none.
     */
    private JsonObject search(Call c) {
        boolean news = "news".equals(c.arg("flag"));
        String key = c.arg("key");
        JsonObject category = findCategory(array(seed, "coursecategories"), c.arg("category"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject o : objects(array(seed, news ? "news" : "courses"))) {
            boolean hit = !c.arg("category").isEmpty()
                    ? !news && category != null && categoryIds(category).contains(str(o, "categoryid"))
                    : !key.isEmpty() && (str(o, "title").contains(key) || str(o, news ? "brief" : "description").contains(key));
            if (hit) {
                found.add(o);
            }
        }
        sort(found, "news");
        JsonArray items = new JsonArray();
        for (JsonObject o : found) {
            items.add(browserItem(o, news ? "news" : "course", str(c.user, "username")));
        }
        return page(items, c);
    }

    /** searchkeys (session): the course categories offered as search keys, items [{id, title}] in the tree's order; 4 if none. */
    private JsonObject searchkeys(Call c) {
        JsonArray items = new JsonArray();
        List<JsonObject> nodes = objects(array(seed, "coursecategories"));
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(nodes.get(i), "categoryid"));
            item.addProperty("title", str(nodes.get(i), "categoryname"));
            items.add(item);
            nodes.addAll(i + 1, objects(array(nodes.get(i), "children")));
        }
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /** hotkeys (session): the hot search keys per kind, course, news and qa [key]. */
    private JsonObject hotkeys(Call c) {
        JsonObject out = result(OK);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("hotkeys").entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /** The array under key, added to o first if o has none. */
    private static JsonArray held(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** A picture sent as base64 kept under a new file name; "" for none. */
    private String upload(String base64) {
        if (base64.isEmpty()) {
            return "";
        }
        String name = "up" + randomHex(8) + ".jpg";
        uploads.put(name, java.util.Base64.getDecoder().decode(base64));
        return name;
    }

    // ------------------------------------------------------------------ F, G, H: trainings, plans, activities

    // A training ("trainings") and an activity ("activities") are events: members (user names),
    // managers, tablist "titles|types", roomid, courses (course ids), news and lecturers (news
    // items), and for enrolment apply {start, end, places} with applicants [{user, time, ispass}]
    // (ispass 0 auditing, 1 passed, 2 refused). An enrolment fills a place.

    /** train/my, activity/my (session) {page, size}: the trainings (activities) the user is a member of; 4 when none. */
    private JsonObject myEvents(Call c, String events) {
        JsonArray items = new JsonArray();
        for (JsonObject o : objects(array(seed, events))) {
            if (contains(array(o, "members"), str(c.user, "username"))) {
                items.add(eventItem(o));
            }
        }
        return page(items, c);
    }

    /** train/info, activity/info (session) {id}: item = the event; -26 unknown, -17 when the user is not a member. */
    private JsonObject eventInfo(Call c, String events) {
        JsonObject o = byId(array(seed, events), c.arg("id"));
        if (o == null) {
            return result(-26);
        }
        if (!contains(array(o, "members"), str(c.user, "username"))) {
            return result(-17);
        }
        JsonObject out = result(OK);
        out.add("item", eventItem(o));
        return out;
    }

    /** What TMyTrainItem and TMyActivityItem read; a member's activity is applied and passed. */
    private JsonObject eventItem(JsonObject o) {
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "title", "desc", "address", "trainnumber", "tablist", "roomid"}) {
            item.addProperty(key, str(o, key));
        }
        item.addProperty("traintime", str(o, "time"));
        item.addProperty("activitytime", str(o, "time"));
        item.addProperty("icon", fileUrl(str(o, "icon")));
        item.addProperty("usercount", array(o, "members").size());
        item.addProperty("flag", "applied");
        item.addProperty("ispass", 1);
        return item;
    }

    /**
     * train/contents (session) {type: course|news, id, kind: train|activity|lecturer, page, size}:
     * the courses of a training or activity, or its news (kind lecturer: its lecturers), as browse
     * items. -26 unknown, 4 when none.
     */
    private JsonObject eventContents(Call c) {
        JsonObject o = byId(array(seed, "activity".equals(c.arg("kind")) ? "activities" : "trainings"), c.arg("id"));
        if (o == null) {
            return result(-26);
        }
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        if ("news".equals(c.arg("type"))) {
            for (JsonObject n : objects(array(o, "lecturer".equals(c.arg("kind")) ? "lecturers" : "news"))) {
                items.add(browserItem(n, "news", name));
            }
        } else {
            for (JsonElement id : array(o, "courses")) {
                JsonObject course = byId(array(seed, "courses"), id.getAsString());
                if (course != null) {
                    items.add(browserItem(course, "course", name));
                }
            }
        }
        return page(items, c);
    }

    /**
     * train/members, activity/members (session) {id, page, size}: the members as contacts (name,
     * jid, ismanager 5 for a manager, ...). -26 unknown, -33 when the user is not a member.
     */
    private JsonObject members(Call c, String events) {
        JsonObject o = byId(array(seed, events), c.arg("id"));
        if (o == null) {
            return result(-26);
        }
        if (!contains(array(o, "members"), str(c.user, "username"))) {
            return result(-33);
        }
        JsonArray items = new JsonArray();
        for (JsonElement m : array(o, "members")) {
            JsonObject u = user(m.getAsString());
            if (u == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", str(u, "id"));
            item.addProperty("name", str(u, "fullname"));
            item.addProperty("jid", XmppService.jid(str(u, "username")));
            item.addProperty("ismanager", contains(array(o, "managers"), str(u, "username")) ? 5 : 0);
            item.addProperty("icon", fileUrl(str(u, "headimage")));
            for (String key : new String[] {"dep", "org", "sex", "position", "jobnumber"}) {
                item.addProperty(key, str(u, key));
            }
            item.addProperty("mobilenumber", str(u, "phone"));
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * train/applylist, activity/applylist (session) {flag: noapply|applied|over, page, size}: the
     * events open for enrolment that the user is not a member of, in the tab of their flag.
     */
    private JsonObject applyList(Call c, String events) {
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        for (JsonObject o : objects(array(seed, events))) {
            if (o.has("apply") && !contains(array(o, "members"), name)) {
                JsonObject item = applyItem(o, name);
                if (str(item, "flag").equals(c.arg("flag"))) {
                    items.add(item);
                }
            }
        }
        return page(items, c);
    }

    /** train/applyinfo, activity/applyinfo (session) {id}: item = the enrolment; -26 when there is none. */
    private JsonObject applyInfo(Call c, String events) {
        JsonObject o = byId(array(seed, events), c.arg("id"));
        if (o == null || !o.has("apply")) {
            return result(-26);
        }
        JsonObject out = result(OK);
        out.add("item", applyItem(o, str(c.user, "username")));
        return out;
    }

    /**
     * An enrolment as TTrainApplyItem and TActivityApplyItem read it: flag applied (the user's),
     * over (past its end) or noapply; enableapply 1 when full; the user may cancel while audited.
     */
    private JsonObject applyItem(JsonObject o, String name) {
        JsonObject apply = o.getAsJsonObject("apply");
        JsonObject mine = applicant(o, name);
        int applied = array(o, "applicants").size();
        JsonObject item = eventItem(o);
        item.addProperty("imageurl", str(item, "icon"));
        item.addProperty("applytime", str(apply, "start") + " ~ " + str(apply, "end"));
        item.addProperty("planperson", str(apply, "places"));
        item.addProperty("appliednum", applied);
        item.addProperty("appliedtime", mine == null ? "" : str(mine, "time"));
        item.addProperty("ispass", mine == null ? 0 : num(mine, "ispass"));
        item.addProperty("flag", mine != null ? "applied" : window(apply) == -31 ? "over" : "noapply");
        item.addProperty("enableapply", applied >= num(apply, "places") ? 1 : 0);
        item.addProperty("enablecancelapply", mine != null && num(mine, "ispass") == 0 ? 1 : 0);
        return item;
    }

    private static JsonObject applicant(JsonObject o, String name) {
        for (JsonObject a : objects(array(o, "applicants"))) {
            if (str(a, "user").equals(name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * train/apply, activity/apply (session) {id}: the user takes a place, audited (ispass 0).
     * -26 unknown, -14 applied or a member already, -30/-31 outside the window, -34 full.
     */
    private JsonObject apply(Call c, String events) {
        JsonObject o = byId(array(seed, events), c.arg("id"));
        String name = str(c.user, "username");
        if (o == null || !o.has("apply")) {
            return result(-26);
        }
        JsonObject apply = o.getAsJsonObject("apply");
        if (applicant(o, name) != null || contains(array(o, "members"), name)) {
            return result(-14);
        }
        if (window(apply) != OK) {
            return result(window(apply));
        }
        if (array(o, "applicants").size() >= num(apply, "places")) {
            return result(-34);
        }
        JsonObject a = new JsonObject();
        a.addProperty("user", name);
        a.addProperty("time", now());
        a.addProperty("ispass", 0);
        if (!o.has("applicants")) {
            o.add("applicants", new JsonArray());
        }
        o.getAsJsonArray("applicants").add(a);
        return result(OK);
    }

    /** train/cancelapply, activity/cancelapply (session) {id}: frees the user's place; -26 unknown, -32 not applied. */
    private JsonObject cancelApply(Call c, String events) {
        JsonObject o = byId(array(seed, events), c.arg("id"));
        if (o == null || !o.has("apply")) {
            return result(-26);
        }
        JsonObject mine = applicant(o, str(c.user, "username"));
        if (mine == null) {
            return result(-32);
        }
        o.getAsJsonArray("applicants").remove(mine);
        return result(OK);
    }

    /**
     * train/signinlist (session) {flag: signin|nosignin, train, page, size}: the sign-ins of the
     * user's trainings (of train only, when given) that the user signed (signin) or not (nosignin).
     */
    private JsonObject signinList(Call c) {
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        for (JsonObject t : objects(array(seed, "trainings"))) {
            if (!contains(array(t, "members"), name) || (!c.arg("train").isEmpty() && !c.arg("train").equals(str(t, "id")))) {
                continue;
            }
            for (JsonObject s : objects(array(t, "signins"))) {
                if (contains(array(s, "signed"), name) == "signin".equals(c.arg("flag"))) {
                    items.add(signinItem(t, s, name));
                }
            }
        }
        return page(items, c);
    }

    /**
     * train/signininfo (session) {id} or {train}: item = the sign-in (for a training, its first
     * one the user has not signed). -26 unknown, -33 when the user is not in the training.
     */
    private JsonObject signinInfo(Call c) {
        String name = str(c.user, "username");
        JsonObject[] found = findSignin(c.arg("id"));
        for (JsonObject t : objects(array(seed, "trainings"))) {
            for (JsonObject s : objects(array(t, "signins"))) {
                if (found == null && str(t, "id").equals(c.arg("train")) && !contains(array(s, "signed"), name)) {
                    found = new JsonObject[] {t, s};
                }
            }
        }
        if (found == null) {
            return result(-26);
        }
        if (!contains(array(found[0], "members"), name)) {
            return result(-33);
        }
        JsonObject out = result(OK);
        out.add("item", signinItem(found[0], found[1], name));
        return out;
    }

    /** train/signin (session) {id}: records the user's sign-in once; -26 unknown, -33 not in the training, -14 signed, -30/-31 outside its window. */
    private JsonObject signin(Call c) {
        String name = str(c.user, "username");
        JsonObject[] found = findSignin(c.arg("id"));
        if (found == null) {
            return result(-26);
        }
        JsonObject s = found[1];
        if (!contains(array(found[0], "members"), name)) {
            return result(-33);
        }
        if (contains(array(s, "signed"), name)) {
            return result(-14);
        }
        if (window(s) != OK) {
            return result(window(s));
        }
        s.getAsJsonArray("signed").add(name);
        if (!s.has("signtimes")) {
            s.add("signtimes", new JsonObject());
        }
        s.getAsJsonObject("signtimes").addProperty(name, now());
        return result(OK);
    }

    /** {training, sign-in} of the sign-in id, or null. */
    private JsonObject[] findSignin(String id) {
        for (JsonObject t : objects(array(seed, "trainings"))) {
            for (JsonObject s : objects(array(t, "signins"))) {
                if (str(s, "id").equals(id)) {
                    return new JsonObject[] {t, s};
                }
            }
        }
        return null;
    }

    /** A sign-in as TTrainSignInItem reads it: mode 0 by button, 1 by QR code only; flag signin, over or nosignin. */
    private static JsonObject signinItem(JsonObject t, JsonObject s, String name) {
        boolean signed = contains(array(s, "signed"), name);
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "title", "time", "address"}) {
            item.addProperty(key, str(s, key));
        }
        item.addProperty("trainid", str(t, "id"));
        item.addProperty("mode", num(s, "mode"));
        item.addProperty("signinnum", array(s, "signed").size());
        item.addProperty("signintime", signed && s.has("signtimes") ? str(s.getAsJsonObject("signtimes"), name) : "");
        item.addProperty("flag", signed ? "signin" : window(s) == -31 ? "over" : "nosignin");
        return item;
    }

    // An action plan ("plans") of a training has stages {id, title, start, end, questions [{id,
    // type 1 single, 2 multiple, 3 judge, 4 text, options}]}; "planresults" keeps a user's
    // answers per stage {plan, stage, user, time, answers [{id, answer, checks}]}.

    /** plan/list (session) {train, completed, page, size}: the training's plans that the user finished (completed=true) or not. */
    private JsonObject planList(Call c) {
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        for (JsonObject plan : objects(array(seed, "plans"))) {
            JsonObject item = planItem(plan, name);
            boolean done = num(item, "completecount") == num(item, "totalcount");
            if (str(plan, "train").equals(c.arg("train")) && done == "true".equals(c.arg("completed"))) {
                items.add(item);
            }
        }
        return page(items, c);
    }

    /** plan/info (session) {id, train}: items = [the plan]; -26 unknown. */
    private JsonObject planInfo(Call c) {
        JsonObject plan = byId(array(seed, "plans"), c.arg("id"));
        if (plan == null) {
            return result(-26);
        }
        JsonArray items = new JsonArray();
        items.add(planItem(plan, str(c.user, "username")));
        return page(items, c);
    }

    /**
     * A plan as TPlanListItem reads it: tablist "titles|starts|ends|ids|statuses" with status 1
     * submitted, -1 not started, 0 open; iscomplete 0 none, 1 some, 2 all stages submitted.
     */
    private JsonObject planItem(JsonObject plan, String name) {
        String[] parts = {"", "", "", "", ""};
        int done = 0;
        String last = "";
        for (JsonObject st : objects(array(plan, "stages"))) {
            JsonObject r = planResult(str(st, "id"), name);
            String status = r != null ? "1" : window(st) == -30 ? "-1" : "0";
            String[] values = {str(st, "title"), str(st, "start"), str(st, "end"), str(st, "id"), status};
            for (int i = 0; i < parts.length; i++) {
                parts[i] += (parts[i].isEmpty() ? "" : ",") + values[i];
            }
            if (r != null) {
                done++;
                last = str(r, "time").compareTo(last) > 0 ? str(r, "time") : last;
            }
        }
        int total = array(plan, "stages").size();
        JsonObject item = new JsonObject();
        item.addProperty("id", str(plan, "id"));
        item.addProperty("title", str(plan, "title"));
        item.addProperty("description", str(plan, "description"));
        item.addProperty("tablist", String.join("|", parts));
        item.addProperty("totalcount", total);
        item.addProperty("completecount", done);
        item.addProperty("iscomplete", done == 0 ? 0 : done < total ? 1 : 2);
        item.addProperty("lastsubmittime", last);
        return item;
    }

    private JsonObject planResult(String stage, String name) {
        for (JsonObject r : objects(array(seed, "planresults"))) {
            if (str(r, "stage").equals(stage) && str(r, "user").equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** {plan, stage} of the stage id, or null. */
    private JsonObject[] findStage(String id) {
        for (JsonObject plan : objects(array(seed, "plans"))) {
            for (JsonObject st : objects(array(plan, "stages"))) {
                if (str(st, "id").equals(id)) {
                    return new JsonObject[] {plan, st};
                }
            }
        }
        return null;
    }

    /**
     * plan/stage (session) {stage, train}: items = its questions [{id, type, question, answer,
     * options [{id, text, check}]}] with the user's submitted answers; -26 unknown.
     */
    private JsonObject planStage(Call c) {
        JsonObject[] found = findStage(c.arg("stage"));
        if (found == null) {
            return result(-26);
        }
        JsonObject r = planResult(c.arg("stage"), str(c.user, "username"));
        JsonArray items = new JsonArray();
        for (JsonObject q : objects(array(found[1], "questions"))) {
            JsonObject answer = r == null ? null : byId(array(r, "answers"), str(q, "id"));
            JsonObject item = new JsonObject();
            item.addProperty("id", str(q, "id"));
            item.addProperty("type", num(q, "type"));
            item.addProperty("question", str(q, "question"));
            item.addProperty("answer", answer == null ? "" : str(answer, "answer"));
            Set<String> checks = new HashSet<String>();
            for (JsonElement i : answer == null ? new JsonArray() : array(answer, "checks")) {
                checks.add(i.getAsString());
            }
            JsonArray options = new JsonArray();
            for (int i = 0; i < array(q, "options").size(); i++) {
                JsonObject option = new JsonObject();
                option.addProperty("id", String.valueOf(i));
                option.addProperty("text", array(q, "options").get(i).getAsString());
                option.addProperty("check", checks.contains(String.valueOf(i)) ? 1 : 0);
                options.add(option);
            }
            item.add("options", options);
            items.add(item);
        }
        JsonObject out = result(OK);
        out.add("items", items);
        return out;
    }

    /**
     * plan/submit (session) {train, stage, answers [{id, answer, checks}]}: records (or replaces)
     * the user's answers of the stage; -26 unknown, -30 not started yet.
     */
    private JsonObject planSubmit(Call c) {
        JsonObject[] found = findStage(c.arg("stage"));
        String name = str(c.user, "username");
        if (found == null) {
            return result(-26);
        }
        if (window(found[1]) == -30) {
            return result(-30);
        }
        JsonObject old = planResult(c.arg("stage"), name);
        if (old != null) {
            seed.getAsJsonArray("planresults").remove(old);
        }
        JsonObject r = new JsonObject();
        r.addProperty("plan", str(found[0], "id"));
        r.addProperty("stage", c.arg("stage"));
        r.addProperty("user", name);
        r.addProperty("time", now());
        r.add("answers", c.args.has("answers") && c.args.get("answers").isJsonArray() ? c.args.get("answers") : new JsonArray());
        if (!seed.has("planresults")) {
            seed.add("planresults", new JsonArray());
        }
        seed.getAsJsonArray("planresults").add(r);
        return result(OK);
    }

    /** -30 before the start day of o (a window with start/end "yyyy-MM-dd"), -31 after its end day, else 0; a missing bound is open. */
    private static int window(JsonObject o) {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        if (!str(o, "start").isEmpty() && today.compareTo(str(o, "start")) < 0) {
            return -30;
        }
        return !str(o, "end").isEmpty() && today.compareTo(str(o, "end")) > 0 ? -31 : OK;
    }

    // ------------------------------------------------------------------ I: contacts and groups


    /** The chat service while it runs (startXmpp), and each user's chat password, which the login hands out. */
    private XmppService xmpp;
    private final Map<String, String> xmppPasswords = new HashMap<String, String>();

    /**
     * Starts the chat service: Debian's prosody (see XmppService) with an account per user, the rooms
     * of the seed's groups, and the group admin messages still pending (invitations to the invitee,
     * applications to the owner), which prosody keeps for the user until the next sign-in. From then
     * on the login hands out the user's chat account. stop() stops it.
     */
    public synchronized void startXmpp() {
        try {
            for (JsonObject u : objects(array(seed, "users"))) {
                xmppPasswords.put(str(u, "username"), randomHex(8));
            }
            xmpp = XmppService.start(xmppPasswords, randomHex(8));
            for (JsonObject g : objects(array(seed, "groups"))) {
                List<String> members = new ArrayList<String>();
                for (JsonElement m : array(g, "members")) {
                    members.add(m.getAsString());
                }
                xmpp.createRoom(str(g, "id"), str(g, "name"), str(g, "desc"), str(g, "owner"), members);
                for (JsonElement invited : array(g, "invites")) {
                    notice(invited.getAsString(), 100, user(str(g, "owner")), g, "");
                }
                for (JsonObject apply : objects(array(g, "applies"))) {
                    notice(str(g, "owner"), 101, user(str(apply, "user")), g, str(apply, "reason"));
                }
            }
        } catch (Exception e) {
            stopXmpp();
            throw new IllegalStateException("chat service", e);
        }
    }

    private synchronized void stopXmpp() {
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
    }

    /** A client signed in to the user's chat account, as another device of the user or a colleague's app has. */
    public synchronized org.jivesoftware.smack.tcp.XMPPTCPConnection xmppClient(String user, String resource) throws Exception {
        return xmpp.connect(user, xmppPasswords.get(user), resource);
    }

    /** For the login: the user's chat account (xmppjid, xmpphostname = host:port, xmpppwd) while the chat service runs. */
    private void xmppAccount(JsonObject out, String name) {
        if (xmpp != null) {
            out.addProperty("xmppjid", XmppService.jid(name));
            out.addProperty("xmpphostname", xmpp.host());
            out.addProperty("xmpppwd", xmppPasswords.get(name));
        }
    }

    /**
     * contacts (session) {key | id, page, size}: the colleagues (the users) whose name, user name,
     * department or phone number contains key, or the one whose id, user name or jid is id: items [{id,
     * name, jid, sex, dep, org, position, jobnumber, phonenumber, mobilenumber, icon}]. 4 when none.
     */
    private JsonObject contacts(Call c) {
        String key = c.arg("key").trim();
        String id = c.arg("id");
        JsonArray items = new JsonArray();
        for (JsonObject u : objects(array(seed, "users"))) {
            String name = str(u, "username");
            boolean hit = id.isEmpty()
                    ? !key.isEmpty() && (str(u, "fullname").contains(key) || name.contains(key)
                            || str(u, "dep").contains(key) || str(u, "phone").contains(key))
                    : id.equals(str(u, "id")) || id.equals(name) || id.equals(XmppService.jid(name));
            if (!hit) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", str(u, "id"));
            item.addProperty("name", str(u, "fullname"));
            item.addProperty("jid", XmppService.jid(name));
            for (String k : new String[] {"sex", "dep", "org", "position", "jobnumber"}) {
                item.addProperty(k, str(u, k));
            }
            item.addProperty("phonenumber", str(u, "phone"));
            item.addProperty("mobilenumber", str(u, "phone"));
            item.addProperty("icon", fileUrl(str(u, "headimage")));
            items.add(item);
        }
        return page(items, c);
    }

    /**
     * group/enter (session) {id, reason}: I accept my invitation into group id: I become a member and
     * may enter its room. 0 also when I am a member already; -26 no such group, -17 not invited.
     */
    private JsonObject groupEnter(Call c) {
        JsonObject g = byId(array(seed, "groups"), c.arg("id"));
        String me = str(c.user, "username");
        if (g == null) {
            return result(NOT_FOUND);
        }
        if (contains(array(g, "members"), me)) {
            return result(OK);
        }
        if (!array(g, "invites").remove(new com.google.gson.JsonPrimitive(me))) {
            return result(NO_RIGHT);
        }
        return result(join(g, me, null) ? OK : UNKNOWN);
    }

    /**
     * group/accept (session) {id, user (id)}: the group's owner accepts the user's application: the user
     * becomes a member, may enter the room and gets admin message 102. -26 no such group or
     * application, -17 not the owner.
     */
    private JsonObject groupAccept(Call c) {
        JsonObject g = byId(array(seed, "groups"), c.arg("id"));
        JsonObject applicant = byId(array(seed, "users"), c.arg("user"));
        int refused = checkApplication(c, g, applicant);
        return refused != OK ? result(refused) : result(join(g, str(applicant, "username"), c.user) ? OK : UNKNOWN);
    }

    /** group/refuse (session) {id, user (id), reason}: the owner refuses the application; the user gets admin message 103. */
    private JsonObject groupRefuse(Call c) {
        JsonObject g = byId(array(seed, "groups"), c.arg("id"));
        JsonObject applicant = byId(array(seed, "users"), c.arg("user"));
        int refused = checkApplication(c, g, applicant);
        return result(refused != OK ? refused : onXmpp(() -> notice(str(applicant, "username"), 103, c.user, g, c.arg("reason"))) ? OK : UNKNOWN);
    }

    /** Drops the user's pending application to the group if the caller owns it: OK, or -26 / -17. */
    private static int checkApplication(Call c, JsonObject g, JsonObject applicant) {
        if (g == null || applicant == null) {
            return NOT_FOUND;
        }
        if (!str(g, "owner").equals(str(c.user, "username"))) {
            return NO_RIGHT;
        }
        for (JsonObject apply : objects(array(g, "applies"))) {
            if (str(apply, "user").equals(str(applicant, "username"))) {
                array(g, "applies").remove(apply);
                return OK;
            }
        }
        return NOT_FOUND;
    }

    /** The user joins the group and its room; with an accepting owner, the user gets admin message 102. */
    private boolean join(JsonObject g, String user, JsonObject owner) {
        array(g, "members").add(user);
        return onXmpp(() -> {
            xmpp.grantMembership(str(g, "id"), user);
            if (owner != null) {
                notice(user, 102, owner, g, "");
            }
        });
    }

    /**
     * group/update (session) {id, name | desc}: the owner gives the group a new name or description,
     * which its room shows. -26 no such group, -17 not the owner.
     */
    private JsonObject groupUpdate(Call c) {
        JsonObject g = byId(array(seed, "groups"), c.arg("id"));
        if (g == null) {
            return result(NOT_FOUND);
        }
        if (!str(g, "owner").equals(str(c.user, "username"))) {
            return result(NO_RIGHT);
        }
        String name = c.args.has("name") ? c.arg("name") : null;
        String desc = c.args.has("desc") ? c.arg("desc") : null;
        if (name != null) {
            g.addProperty("name", name);
        }
        if (desc != null) {
            g.addProperty("desc", desc);
        }
        return result(onXmpp(() -> xmpp.configureRoom(str(g, "id"), name, desc)) ? OK : UNKNOWN);
    }

    private interface XmppWork {
        void run() throws Exception;
    }

    /** Runs work on the chat service if it runs; false if it failed. */
    private boolean onXmpp(XmppWork work) {
        if (xmpp == null) {
            return true;
        }
        try {
            work.run();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Admin message no (100 invitation, 101 application, 102 accepted, 103 refused) about group g, from a user, to the user named to. */
    private void notice(String to, int no, JsonObject from, JsonObject g, String reason) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("no", no);
        body.addProperty("fromid", str(from, "id"));
        body.addProperty("fromname", str(from, "fullname"));
        body.addProperty("roomid", str(g, "id"));
        body.addProperty("roomname", str(g, "name"));
        body.addProperty("reason", reason);
        xmpp.send(to, body.toString());
    }


    // ------------------------------------------------------------------ J, K, A: push, settings, passwords

    private static final int SMS_CODE = -5, NO_MAIL = -8;

    /** The user's messages (those whose users list names the user), newest first. */
    private List<JsonObject> userMessages(String name) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : objects(array(seed, "messages"))) {
            if (contains(array(m, "users"), name)) {
                out.add(m);
            }
        }
        sort(out, "news");
        return out;
    }

    private int unread(String name) {
        int n = 0;
        for (JsonObject m : userMessages(name)) {
            n += contains(array(m, "read"), name) ? 0 : 1;
        }
        return n;
    }

    /**
     * messages (session) {page, size}: a page of the user's push messages, newest first, as items
     * [{id, msg, type, key, pubdate, isread}], with unread = how many of them the user has not read.
     * 4 when there are none.
     */
    private JsonObject messages(Call c) {
        String name = str(c.user, "username");
        JsonArray items = new JsonArray();
        for (JsonObject m : userMessages(name)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(m, "id"));
            item.addProperty("msg", str(m, "msg"));
            item.addProperty("type", str(m, "cmdtype"));
            item.addProperty("key", str(m, "cmdkeys"));
            item.addProperty("pubdate", str(m, "pubdate"));
            item.addProperty("isread", contains(array(m, "read"), name));
            items.add(item);
        }
        JsonObject out = page(items, c);
        out.addProperty("unread", unread(name));
        return out;
    }

    /** messages/read (session) {id}: the user has read the message; answers unread. 4 if the user has no such message. */
    private JsonObject messageRead(Call c) {
        String name = str(c.user, "username");
        for (JsonObject m : userMessages(name)) {
            if (str(m, "id").equals(c.arg("id"))) {
                if (!contains(array(m, "read"), name)) {
                    if (!m.has("read")) {
                        m.add("read", new JsonArray());
                    }
                    m.getAsJsonArray("read").add(name);
                }
                JsonObject out = result(OK);
                out.addProperty("unread", unread(name));
                return out;
            }
        }
        return result(NOTHING);
    }

    /** messages/clear (session): empties the user's message box (the user leaves every message's users). */
    private JsonObject messagesClear(Call c) {
        String name = str(c.user, "username");
        for (JsonObject m : userMessages(name)) {
            JsonArray left = new JsonArray();
            for (JsonElement u : array(m, "users")) {
                if (!u.getAsString().equals(name)) {
                    left.add(u);
                }
            }
            m.add("users", left);
        }
        return result(OK);
    }

    /**
     * newcontent (session) {id, type}: the content a push message names, items [one item] with
     * itemtype 1 course, 2 news, 3 exam, 4 exercise, 5 survey, 6 question, and the fields of the
     * lists that show it; 4 if the user has no such item (or no id is given). Without a type: the
     * newest course, news, exam, exercise and survey of the user, for the background update.
     */
    private JsonObject newcontent(Call c) {
        String id = c.arg("id");
        boolean lookup = c.args.has("type");
        JsonArray items = new JsonArray();
        String[] kinds = {"course", "news", "exam", "exercise", "survey", "qa"};
        for (int k = 0; k < kinds.length && !(lookup && id.isEmpty()); k++) {
            if (lookup && !c.arg("type").contains(kinds[k]) || !lookup && kinds[k].equals("qa")) {
                continue;
            }
            JsonObject item = contentItem(c, kinds[k], lookup ? id : "");
            if (item != null) {
                item.addProperty("itemtype", k + 1);
                items.add(item);
            }
            if (lookup) {
                break;
            }
        }
        JsonObject out = result(items.size() == 0 ? NOTHING : OK);
        out.add("items", items);
        out.addProperty("total", items.size());
        return out;
    }

    /** The item of this kind with this id ("" = the newest), as its list serves it; null if none. */
    private JsonObject contentItem(Call c, String kind, String id) {
        String name = str(c.user, "username");
        List<JsonObject> found;
        if (kind.equals("course") || kind.equals("news") || kind.equals("survey") || kind.equals("qa")) {
            String key = kind.equals("course") ? "courses" : kind.equals("news") ? "news"
                    : kind.equals("survey") ? "surveys" : "questions";
            found = kind.equals("survey") ? userItems(array(seed, key), name) : objects(array(seed, key));
            sort(found, "news");
        } else {
            JsonObject args = new JsonObject();
            args.addProperty("size", "1000");
            JsonObject list = kind.equals("exam") ? exams(new Call(args, c.user)) : exercises(new Call(args, c.user));
            found = objects(array(list, "items"));
        }
        for (JsonObject o : found) {
            if (!id.isEmpty() && !str(o, "id").equals(id)) {
                continue;
            }
            if (kind.equals("course") || kind.equals("news")) {
                return browserItem(o, kind, name);
            }
            JsonObject item = o.deepCopy();
            item.remove("questions");
            item.remove("users");
            return item;
        }
        return null;
    }

    /** myinfo/photo (session) {image: base64, name}: the user's new head image, served under /files/. */
    private JsonObject myinfoPhoto(Call c) {
        byte[] image;
        try {
            image = java.util.Base64.getDecoder().decode(c.arg("image"));
        } catch (IllegalArgumentException e) {
            return result(UNKNOWN);
        }
        if (image.length == 0) {
            return result(UNKNOWN);
        }
        String ext = c.arg("name").toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String file = "head-" + str(c.user, "id") + "-" + randomHex(4) + ext;
        uploads.put(file, image);
        c.user.addProperty("headimage", file);
        return result(OK);
    }

    /** feedback (session) {suggestion, contact}: kept in "feedbacks" with the user and the time; -1 if blank. */
    private JsonObject feedback(Call c) {
        if (c.arg("suggestion").trim().isEmpty()) {
            return result(UNKNOWN);
        }
        JsonObject fb = new JsonObject();
        fb.addProperty("user", str(c.user, "username"));
        fb.addProperty("suggestion", c.arg("suggestion"));
        fb.addProperty("contact", c.arg("contact"));
        fb.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        if (!seed.has("feedbacks")) {
            seed.add("feedbacks", new JsonArray());
        }
        seed.getAsJsonArray("feedbacks").add(fb);
        return result(OK);
    }

    /** version (session): the app's latest version and the URL of its APK; 4 when there is none. */
    private JsonObject version(Call c) {
        JsonElement v = seed.get("appversion");
        if (v == null || !v.isJsonObject() || !new File(filesDir, str(v.getAsJsonObject(), "file")).isFile()) {
            return result(NOTHING);
        }
        JsonObject out = result(OK);
        out.addProperty("version", str(v.getAsJsonObject(), "version"));
        out.addProperty("url", fileUrl(str(v.getAsJsonObject(), "file")));
        return out;
    }

    /**
     * The SMS-code check of a password recovery: -10 unknown user, -28 no phone bound, -35 phone
     * not the user's, -5 a code other than the one sent last for "findpwd"; else 0.
     */
    private int smsCheck(JsonObject user, String phone, String code) {
        if (user == null) {
            return USER_OR_PASS;
        }
        if (str(user, "phone").isEmpty()) {
            return NO_PHONE;
        }
        if (phone != null && !str(user, "phone").equals(phone.trim())) {
            return PHONE_MISMATCH;
        }
        String sent = smsCodes.get(str(user, "username") + "/findpwd");
        return sent != null && sent.equals(code) ? OK : SMS_CODE;
    }

    /** password/find {username, phone, checkcode}: the SMS code that sms sent for "findpwd" is right (see smsCheck). */
    private JsonObject passwordFind(Call c) {
        return result(smsCheck(user(c.arg("username")), c.arg("phone"), c.arg("checkcode")));
    }

    /** password/reset {username, checkcode, password}: with the right SMS code the password becomes the new one; the code is used up. */
    private JsonObject passwordReset(Call c) {
        JsonObject user = user(c.arg("username"));
        int code = smsCheck(user, null, c.arg("checkcode"));
        if (code == OK && c.arg("password").isEmpty()) {
            code = UNKNOWN;
        }
        if (code == OK) {
            user.addProperty("password", c.arg("password"));
            smsCodes.remove(c.arg("username") + "/findpwd");
        }
        return result(code);
    }

    /**
     * password/mail {username}: sends the user's mailbox a link to reset the password (no mail
     * server: the link is answered as pmsg). -8 for an unknown user or one without a mailbox.
     */
    private JsonObject passwordMail(Call c) {
        JsonObject user = user(c.arg("username"));
        if (user == null || str(user, "email").isEmpty()) {
            return result(NO_MAIL);
        }
        JsonObject out = result(OK);
        out.addProperty("pmsg", fileUrl("resetpwd.html") + "?user=" + str(user, "id") + "&token=" + randomHex(8));
        return out;
    }

    /** password/change (session) {oldpassword, password}: -10 if the old password is not the user's. */
    private JsonObject passwordChange(Call c) {
        if (!c.arg("oldpassword").equals(str(c.user, "password")) || c.arg("password").isEmpty()) {
            return result(USER_OR_PASS);
        }
        c.user.addProperty("password", c.arg("password"));
        return result(OK);
    }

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

    // ------------------------------------------------------------------ N: EMM file reader

    /**
     * /attachments/{id}: the seed's attachment {id, name, file} as a download named name; 401 unless
     * the request carries the header "sid" of a live session (the header parameters of an online file).
     */
    private void attachment(HttpExchange ex) throws IOException {
        try {
            JsonObject a = byId(array(seed, "attachments"), ex.getRequestURI().getPath().substring("/attachments/".length()));
            String sid = ex.getRequestHeaders().getFirst("sid");
            synchronized (this) {
                if (sid == null || !sessions.containsKey(sid)) {
                    send(ex, 401, "text/plain", new byte[0]);
                    return;
                }
            }
            if (a == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(str(a, "name"), "UTF-8").replace("+", "%20"));
            send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(filesDir, str(a, "file")).toPath()));
        } finally {
            ex.close();
        }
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

    /** The time now, as the records keep it: yyyy-MM-dd HH:mm. */
    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
    }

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
        http.createContext("/attachments/", this::attachment);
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
        stopXmpp();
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
            byte[] uploaded;
            synchronized (this) {
                uploaded = uploads.get(name);
            }
            if (uploaded != null) {
                send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", uploaded);
                return;
            }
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
