/*
 * Signs in through AppFlow, then drives the main screen's home tab, side menu, apps tab, task
 * lists, scanned codes, corporate timeline and start advert against the server held by the rule
 * field, checking which screen each tap opens. Most screens open as a DetailActivity holding a
 * BaseFragment. opened() takes that fragment through AppFlow.nextScreen and compares its class and
 * argument pairs. Asynchronous loads are awaited with AppFlow.waitUntil and the main looper is
 * idled after taps, so assertions read settled views. List helpers scroll rows into view or build
 * rows from the adapter, because a ListView holds only its laid-out children.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityListFragment;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The main shell: home page, side menu, apps tab, my tasks, scanned task, corporate timeline,
 * start advert and shake, against the e-learning server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * As a JUnit rule it wraps each test. Tests build expected urls from its url(), and one test
     * stops it midway.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    // ------------------------------------------------------------------ home

    @Test
    public void homeShowsTheUsersBannersTaskTilesAndNewestCourses() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // loadedHome waits until the banners have pages and the load progress is gone.
        View home = loadedHome(main);
        // six banners are zhangsan's; five show
        ViewPager banners = (ViewPager) home.findViewById(R.id.headfliper);
        // The adapter count is the number of banners shown, which is five.
        assertEquals(5, banners.getAdapter().getCount());
        assertEquals(Arrays.asList("信息安全意识月", "员工满意度调查", "新员工入职培训", "新员工成长日程", "年度表彰大会"),
                bannerTitles(main));
        // exams not taken (e1, e3), sign-ins not signed (t1's second), running tasks with a course to go (k1, k2)
        View tiles = ((ViewGroup) home.findViewById(R.id.taskheadfliper)).getChildAt(0);
        // The counts of the three tiles, left to right: exams, sign-ins, tasks.
        assertEquals(Arrays.asList("2", "1", "2"), texts(tiles, R.id.text_one, R.id.text_two, R.id.text_three));
        // per course category its newest courses
        assertEquals(Arrays.asList("通用技能", "安全合规", "精品专题"), inRows(home, R.id.courseCategory));
        // listtitle1 appears in several rows, and inRows gathers them top to bottom, so the first
        // three come from the first category's row.
        assertEquals(Arrays.asList("高效沟通技巧", "商务邮件写作", "信息安全意识"), inRows(home, R.id.listtitle1).subList(0, 3));
        assertEquals(Arrays.asList("Excel 数据处理入门"), inRows(home, R.id.listtitle2).subList(0, 1));
        // then the user's subjects (sj2 is lisi's)
        assertTrue(inRows(home, R.id.listtitle1).contains("新员工成长专题"));
    }

    @Test
    public void tabsAndAClosedDetailScreenStillDrawAndTheBannerShowsAt17Of32OfTheWidth() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        loadedHome(main);
        // Each tab is selected and drawn in turn, and the loop ends back on the home tab.
        for (String tab : new String[] {"课程", "考试", "应用", "首页"}) {
            AppFlow.selectTab(main, tab);
            draw(main);
        }
        // the home tab came back with a new view, which loads the page again and then lets the banner move up
        View banner = loadedHome(main).findViewById(R.id.headfliper);
        draw(main);
        // The height is the screen width times 17/32, truncated. For example, a 320 px wide screen
        // gives a 170 px banner.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels * 17 / 32, banner.getHeight());
        // a finger on the first banner (the pager turns every 3 s) opens its course; its back button closes it, and its title bar's bitmaps stay whole
        ((ViewPager) banner).setCurrentItem(0, false);
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        // A real touch at the banner's centre in window coordinates, so the pager's own touch
        // handling decides the click.
        tap(main, at[0] + banner.getWidth() / 2, at[1] + banner.getHeight() / 2);
        DetailActivity info = AppFlow.show(main, CMCourseInfoFragment.class);
        // Drawing the detail screen checks that its title bar's bitmaps still draw.
        draw(info);
        info.findViewById(R.id.leftbutton).performClick();
        // Idling runs the finish that the back button requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        draw(main);
    }

    @Test
    public void aPullWhileTheServerIsGoneKeepsTheHomePageAndSaysSo() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        View home = loadedHome(main);
        ListView list = (ListView) home.findViewById(R.id.list);
        // Drawing lays the list out, so it gains a height and children to measure.
        draw(main);
        assertTrue(list.getHeight() > 0);
        assertEquals("refresh header at rest", 0, list.getChildAt(0).getHeight());
        // With the server stopped, the refresh request that the pull starts fails.
        server.stop();
        pull(list);
        expectToast(main, R.string.networkerr);
        // After the failure the loaded page stays: the banner is visible and the empty placeholder
        // is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.headfliper).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.browser_nullp).getVisibility());
    }

    @Test
    public void eachBannerOpensItsScreenAndOneWithoutARelatedContentSaysSo() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        loadedHome(main);
        tapBanner(main, 0);
        // The argument pairs are key then value, compared against the opened fragment's Bundle.
        opened(main, CMCourseInfoFragment.class, "index", -1, "id", "c3", "model", 0);
        tapBanner(main, 1);
        opened(main, CMSurveyMedelFragment.class, "mode", 1, "type", 1, "id", "s1");
        // zhangsan is in training t1: its class
        tapBanner(main, 2);
        opened(main, CMMyTrainTabStripFragment.class, "id", "t1", "mode", 1);
        tapBanner(main, 3);
        opened(main, UICorporationFragment.class, "id", "ca1", "stitle", "新员工成长日程");

        tapBanner(main, 4);
        // The fifth banner has nothing related, so it gives a toast and starts no screen.
        assertEquals(main.getString(R.string.noreleatecontent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bannersOfEnrolmentsExamsAndSubjectsOpenTheirScreens() {
        CMMainUI main = AppFlow.signedIn("qianliu");
        loadedHome(main);
        assertEquals(Arrays.asList("新员工入职培训", "信息安全基础考试", "读书分享会", "新员工成长专题", "研发管理专题"),
                bannerTitles(main));
        // qianliu is in neither the training nor the activity: their enrolments
        tapBanner(main, 0);
        opened(main, CMApplyInfoFragment.class, "id", "t1", "mode", 1, "index", 0);
        tapBanner(main, 1);
        opened(main, CMSurveyMedelFragment.class, "mode", 1, "type", 3, "id", "e1");
        tapBanner(main, 2);
        opened(main, CMActivityApplyInfoFragment.class, "id", "a1", "mode", 1, "index", 0);
        // a subject is looked up first (CMSubjectList.GetSubjectById)
        tapBanner(main, 3);
        // The subject screen starts only after the lookup answers, so the test waits for a started
        // activity before opened() reads it.
        AppFlow.waitUntil("subject", () -> shadowOf(main).peekNextStartedActivity() != null);
        opened(main, CMCourseDetailFragment.class, "cmdTitle", "新员工成长专题", "cmdID", "sj1", "cmdCategory", "通用技能",
                "cmdCredit", "3", "cmdDescription", "入职第一个月的必学内容。");
        // sj2 is lisi's
        tapBanner(main, 4);
        String refused = main.getString(R.string.nopowerwatchsubject);
        // The refusal also arrives after the lookup, so the test waits for the toast text.
        AppFlow.waitUntil("refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tilesGridAndTitleButtonsOpenTheirScreens() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        View home = loadedHome(main);
        View tiles = ((ViewGroup) home.findViewById(R.id.taskheadfliper)).getChildAt(0);
        // Each tile opens its list, and the exam tile passes index -10.
        tiles.findViewById(R.id.framelayout_one).performClick();
        opened(main, CMExamCenterFragment.class, "index", -10);
        tiles.findViewById(R.id.framelayout_two).performClick();
        opened(main, CMSignListFragment.class);
        tiles.findViewById(R.id.framelayout_three).performClick();
        opened(main, CMMyTaskListFragment.class);

        // tile() taps the grid cell that holds this title, not the title's text view.
        tile(home, "高效沟通技巧").performClick();
        opened(main, CMCourseInfoFragment.class, "index", -1, "id", "c1", "model", 1);
        // the category title: its whole list
        ((View) scrolledTo(home, R.id.courseCategory, "安全合规").getParent()).performClick();
        opened(main, CMSearchListFragment.class, "type", 1, "stredit", "cc2", "title", "安全合规");

        // The subjects sit at the bottom of the list, so the list is scrolled to its last data row
        // first.
        scrollToEnd(home);
        tile(home, "新员工成长专题").performClick();
        opened(main, CMCourseDetailFragment.class, "cmdTitle", "新员工成长专题", "cmdID", "sj1", "cmdCategory", "通用技能",
                "cmdCredit", "3", "cmdDescription", "入职第一个月的必学内容。");
        ((View) withText(home, R.id.courseCategory, "精品专题").getParent()).performClick();
        opened(main, CMSubjectListFragment.class, "stredit", "subjects", "title", "精品专题");

        // The title bar's buttons open the message box and the search.
        home.findViewById(R.id.rightbutton3).performClick();
        opened(main, CMPushMsgFragment.class, "title", main.getString(R.string.news_box));
        home.findViewById(R.id.rightbutton).performClick();
        opened(main, CMSearchNewFragment.class, "sCourse", "course");
    }

    // ------------------------------------------------------------------ side menu

    @Test
    public void sideMenuShowsTheProfileAndBadgesAndOpensEachRow() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        MainMenuFragment menu = fragment(main, MainMenuFragment.class);
        // The profile loads asynchronously, so the test waits for the name before reading the
        // other fields.
        AppFlow.waitUntil("profile", () -> "张三".equals(text(menu.getView(), R.id.name)));
        assertEquals("150/300", text(menu.getView(), R.id.my_text_bar));
        assertEquals("学习达人", text(menu.getView(), R.id.credit));
        ListView rows = (ListView) menu.getView().findViewById(R.id.list);
        // courses of the position (销售: c1, c3), courses studied, the sign-in of CMUnDone
        AppFlow.waitUntil("sign-in badge", () -> "1".equals(badge(rows, "我的签到")));
        assertEquals("2", badge(rows, "岗位课程"));
        assertEquals("2", badge(rows, "学习记录"));
        // A hidden badge reads as null.
        assertEquals(null, badge(rows, "我的下载"));
        assertEquals(null, badge(rows, "我的考试"));

        // The profile area opens the personal centre.
        menu.getView().findViewById(R.id.center_layout).performClick();
        opened(main, CMMyCenterNewFragment.class);
        // tapMenuRow taps the side menu row with this title.
        AppFlow.tapMenuRow(main, "岗位课程");
        opened(main, CMBrowserNewFragment.class, "index", -2, "string", "岗位课程", "formapplication", true);
        AppFlow.tapMenuRow(main, "学习记录");
        opened(main, CMRecentContentFragment.class, "title", "学习记录");
        AppFlow.tapMenuRow(main, "我的签到");
        opened(main, CMSignListFragment.class, "title", "我的签到");
        // entered: its badge is gone
        assertEquals(null, badge(rows, "我的签到"));
        AppFlow.tapMenuRow(main, "我的培训");
        opened(main, CMMyTrainListFragment.class, "title", "我的培训");
        AppFlow.tapMenuRow(main, "我的问答");
        opened(main, CMQAListFragment.class, "type", 1, "title", "我的问答");
        AppFlow.tapMenuRow(main, "我的下载");
        opened(main, CMCourseDownloadFragment.class, "title", "我的下载");
        AppFlow.tapMenuRow(main, "我的收藏");
        opened(main, CMFavoriteFragment.class, "title", "我的收藏");
        AppFlow.tapMenuRow(main, "我的考试");
        opened(main, CMExamCenterFragment.class, "index", -10, "title", "我的考试");
        AppFlow.tapMenuRow(main, "意见反馈");
        opened(main, CMFeedbackFragment.class, "title", "意见反馈");
        // a row of a type the app does not know does nothing
        AppFlow.tapMenuRow(main, "我的钱包");
        // The row of an unknown type starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ apps tab, shake

    @Test
    public void appsTabShowsPendingCountsAndOpensEachRow() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "应用");
        // The apps fragment's first list holds the rows with badges.
        ListView rows = (ListView) fragment(main, CMApplicationFragment.class).getView().findViewById(R.id.list);
        // survey s1 not answered, t1's second sign-in, exams e1 and e3
        AppFlow.waitUntil("badges", () -> "1".equals(badge(rows, "问卷调查")));
        assertEquals("1", badge(rows, "培训签到"));
        assertEquals("2", badge(rows, "在线考试"));
        // The Q&A row has no pending count, so its badge is hidden.
        assertEquals(null, badge(rows, "问答广场"));

        AppFlow.tapAppsRow(main, "在线考试");
        opened(main, CMExamCenterFragment.class, "index", -10, "title", "在线考试");
        // opened: its badge is gone
        assertEquals(null, badge(rows, "在线考试"));
        AppFlow.tapAppsRow(main, "新闻资讯");
        opened(main, CMBrowserNewFragment.class, "string", "news");
        AppFlow.tapAppsRow(main, "问答广场");
        opened(main, CMQAListFragment.class, "type", 0, "title", "问答广场");
        AppFlow.tapAppsRow(main, "通讯录");
        opened(main, CMContactsFragment.class, "title", "通讯录", "selectmode", 0);
        AppFlow.tapAppsRow(main, "问卷调查");
        opened(main, CMSurveyReportFragment.class, "title", "问卷调查");
        AppFlow.tapAppsRow(main, "培训报名");
        opened(main, CMApplyListFragment.class, "title", "培训报名");
        AppFlow.tapAppsRow(main, "培训签到");
        opened(main, CMSignListFragment.class, "title", "培训签到");
        AppFlow.tapAppsRow(main, "活动");
        opened(main, CMMyActivityListFragment.class, "title", "活动");
        AppFlow.tapAppsRow(main, "排行榜");
        opened(main, CMMyRankFragment.class, "title", "排行榜");
        AppFlow.tapAppsRow(main, "学习统计");
        opened(main, CMMyStaticFragment.class, "title", "学习统计");
        AppFlow.tapAppsRow(main, "最近学习");
        opened(main, CMRecentContentFragment.class, "title", "最近学习");
        AppFlow.tapAppsRow(main, "我的下载");
        opened(main, CMCourseDownloadFragment.class, "title", "我的下载");
        AppFlow.tapAppsRow(main, "我的收藏");
        opened(main, CMFavoriteFragment.class, "title", "我的收藏");

        // the WE tools app is not installed here
        AppFlow.tapAppsRow(main, "WE工具");
        // The tools row whose app is absent shows a screen with the install prompt in the load
        // library's message view.
        DetailActivity we = AppFlow.show(main);
        assertEquals("尚未安装WE工具，请先下载安装", text(we.getWindow().getDecorView(), com.seldarex.emm.load.R.id.message));
    }

    @Test
    public void appsTabShowsTheSettingsGroupInAListOfItsOwn() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "应用");
        ListView group = null;
        for (View v : AppFlow.allViews(fragment(main, CMApplicationFragment.class).getView())) {
            // The loop keeps the last ListView with exactly two laid-out children and takes it as
            // the settings group.
            if (v instanceof ListView && ((ListView) v).getChildCount() == 2) group = (ListView) v;
        }
        // Item 1 of that group is the feedback row.
        assertEquals("意见反馈", ((com.soldenor.mlplayer.business.CMCategoryItem) group.getAdapter().getItem(1)).GetTitle());
        AppFlow.tapRow(group, 1);
        opened(main, CMFeedbackFragment.class, "title", "意见反馈");
    }

    @Test
    public void shakingOnTheShakeScreenOpensACourseOfTheServer() {
        // The accelerometer is added before sign-in, so it exists before the screens that listen
        // for shakes are built.
        sensor();
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "摇一摇");
        DetailActivity shake = AppFlow.show(main);
        assertEquals("摇一摇", text(shake.getWindow().getDecorView(), R.id.titletext));
        shake();
        // The shake's course comes from the server, so the test waits for a started screen.
        AppFlow.waitUntil("a course", () -> shadowOf(shake).peekNextStartedActivity() != null);
        BaseFragment course = opened(shake, CMCourseInfoFragment.class, "index", -1, "model", 0);
        // Only the pattern of the course id is asserted, not a particular course.
        assertTrue(course.getArguments().getString("id").matches("c\\d+"));
    }

    @Test
    public void aShakeOnTheHomeOpensTheShakeScreenWhenShakeIsOn() {
        sensor();
        // what the settings' shake switch turns on
        CMSettings.GetInstance().SetShake(true);
        // The try lets the finally block switch shake off again even when the test fails.
        try {
            CMMainUI main = AppFlow.signedIn("zhangsan");
            loadedHome(main);
            shake();
            opened(main, CMShakeFragment.class, "title", "摇一摇");
        } finally {
            // CMSettings.GetInstance is shared, so the switch is reset for the tests that follow.
            CMSettings.GetInstance().SetShake(false);
        }
    }

    // ------------------------------------------------------------------ my tasks

    @Test
    public void myTasksListTheObligatoryAndOptionalCoursesOfRunningTasks() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        View home = loadedHome(main);
        ((ViewGroup) home.findViewById(R.id.taskheadfliper)).getChildAt(0).findViewById(R.id.framelayout_three).performClick();
        // The tasks tile opens the task list screen.
        DetailActivity tasks = AppFlow.show(main);
        assertEquals("我的任务", text(tasks.getWindow().getDecorView(), R.id.titletext));
        // k1 and k5 (k3 has ended); c1 is finished: it has the task mark
        ListView obligatory = taskList(tasks, 0);
        // data() counts only data rows, leaving out the header and footer rows.
        AppFlow.waitUntil("obligatory courses", () -> data(obligatory) == 2);
        assertEquals(Arrays.asList("高效沟通技巧", "信息安全意识"), courseTitles(obligatory));
        // Only the finished course shows the task mark, hence a single text.
        assertEquals(Arrays.asList("任务"), all(obligatory, R.id.is_read));

        // The tab title is found by its text alone (id 0), then idled so the second page builds.
        withText(tasks.getWindow().getDecorView(), 0, "选修课").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // k2 (k4 has not started)
        ListView optional = taskList(tasks, 1);
        AppFlow.waitUntil("optional courses", () -> data(optional) == 2);
        assertEquals(Arrays.asList("Excel 数据处理入门", "商务邮件写作"), courseTitles(optional));
        // The header count plus 1 is the second data row. With one header row, that is position 2.
        AppFlow.tapRow(optional, optional.getHeaderViewsCount() + 1);
        opened(tasks, CMCourseInfoFragment.class, "index", -1, "id", "c4", "model", 0);
    }

    // ------------------------------------------------------------------ scanned task

    @Test
    public void aScannedTaskCodeListsTheTasksCoursesOrExams() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        loadedHome(main);
        // scan() goes through the scan button, the capture screen and the album pick, and returns
        // the screen the code opened.
        DetailActivity courses = scan(main, "ulp://task?id=k2");
        ListView list = (ListView) courses.findViewById(R.id.list);
        AppFlow.waitUntil("task courses", () -> data(list) == 2);
        assertEquals(Arrays.asList("Excel 数据处理入门", "商务邮件写作"), courseTitles(list));
        // The first data row sits just past the header rows.
        AppFlow.tapRow(list, list.getHeaderViewsCount());
        opened(courses, CMCourseInfoFragment.class, "index", -1, "id", "c2", "model", 0);

        DetailActivity exams = scan(main, "ulp://examtask?id=k1");
        assertEquals(main.getString(R.string.examcenter), text(exams.getWindow().getDecorView(), R.id.titletext));
        ListView examList = (ListView) exams.findViewById(R.id.list);
        AppFlow.waitUntil("task exams", () -> data(examList) == 1);
        // The exam titles use the SDK's text id, not the course title id.
        assertEquals(Arrays.asList("信息安全基础考试"), all(examList, com.emm.sdk.R.id.text));
        AppFlow.tapRow(examList, examList.getHeaderViewsCount());
        opened(exams, CMSurveyMedelFragment.class, "mode", 0, "type", 3, "id", "e1");
    }

    @Test
    public void aScannedCodeOfAMissingTaskSaysSo() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        loadedHome(main);
        DetailActivity task = scan(main, "ulp://task?id=k9");
        expectToast(task, R.string.tasknotexit);
        // The missing task leaves the list without data rows.
        assertEquals(0, data((ListView) task.findViewById(R.id.list)));
    }

    @Test
    public void aScannedTaskOutsideItsRunOrDoneSaysWhy() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // as a scanned code is routed: k3 ended, k4 has not begun, zhangsan finished k5's course
        main.OpenScanResult("ulp://task?id=k3");
        // AppFlow.show picks up the screen that OpenScanResult started, and the toast is expected
        // on that screen.
        expectToast(AppFlow.show(main), R.string.taskend);
        main.OpenScanResult("ulp://task?id=k4");
        expectToast(AppFlow.show(main), R.string.tasknostart);
        main.OpenScanResult("ulp://examtask?id=k5");
        expectToast(AppFlow.show(main), R.string.taskcompltet);
    }

    // ------------------------------------------------------------------ corporate timeline

    @Test
    public void corporateTimelineGroupsItsEntriesAndOpensThem() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        loadedHome(main);
        tapBanner(main, 3);
        DetailActivity timeline = AppFlow.show(main);
        View root = timeline.getWindow().getDecorView();
        assertEquals("新员工成长日程", text(root, R.id.titletext));
        // The timeline loads asynchronously, so the test waits for at least three entries.
        AppFlow.waitUntil("timeline", () -> all(root, R.id.ui_event_item_title).size() >= 3);
        assertEquals("培训时间：2024年4月28日至2099年5月6日", text(root, R.id.mytextview));
        // two entries on the morning of 4月28日, one on the afternoon of 4月29日
        assertEquals(Arrays.asList("4月28日（上午）", "4月29日（下午）"), all(root, R.id.ui_event_item_group_title).subList(0, 2));
        assertEquals(Arrays.asList("信息安全意识", "入职直播答疑", "信息安全基础考试"), all(root, R.id.ui_event_item_title).subList(0, 3));
        assertEquals(Arrays.asList("09:00—09:45", "10:00—11:00", "14:00—15:00"), all(root, R.id.ui_event_item_time).subList(0, 3));

        // entry() climbs from the title to the clickable item view.
        entry(root, "信息安全基础考试").performClick();
        opened(timeline, CMSurveyMedelFragment.class, "mode", 1, "type", 3, "id", "e1");
        entry(root, "信息安全意识").performClick();
        opened(timeline, CMCourseInfoFragment.class, "index", -1, "id", "c3", "model", 0);
        entry(root, "入职直播答疑").performClick();
        // The live entry starts a view intent for an html file instead of a screen.
        Intent live = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        assertTrue(live.getDataString(), live.getDataString().endsWith("/files/live1.html"));
        // further down, in 2099: not begun yet
        RecyclerView entries = (RecyclerView) root.findViewById(R.id.myviewlist);
        // Scrolls to the last entry, so entries further down are laid out.
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        AppFlow.waitUntil("last entry", () -> all(root, R.id.ui_event_item_group_title).contains("5月6日（上午）"));
        entry(root, "高效沟通技巧").performClick();
        // An entry that has not begun shows a toast and starts nothing.
        assertEquals(timeline.getString(R.string.tasknostart), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(timeline).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ start advert

    @Test
    public void startAdvertShowsTheEnterprisesImageAndClosesOnTap() {
        DetailActivity advert = AppFlow.show(mainWithAdvert());
        // A tap on the image closes the advert at once.
        advert.findViewById(R.id.adImg).performClick();
        assertTrue(advert.isFinishing());
    }

    @Test
    public void startAdvertClosesByItself() {
        CMMainUI main = mainWithAdvert();
        // The clock starts before the advert is shown, so the 2900 ms floor below allows 100 ms
        // less than the three seconds.
        long start = System.currentTimeMillis();
        DetailActivity advert = AppFlow.show(main);
        AppFlow.waitUntil("advert closed", advert::isFinishing);
        // 3 s once its image is shown
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }

    @Test
    public void startAdvertWhoseImageDoesNotComeClosesByTheTimeout() {
        CMMainUI main = mainWithAdvert();
        // The url argument is changed before the screen is shown, so the advert asks for an image
        // the server does not have.
        CMGlobal.getInstance().mDetailFragment.getArguments().putString("url", server.url().replace("/api", "/files/none.png"));
        long start = System.currentTimeMillis();
        DetailActivity advert = AppFlow.show(main);
        // up to the 10 s timeout, then 3 s more
        AppFlow.waitUntil("9 s", () -> System.currentTimeMillis() - start > 9000);
        assertFalse(advert.isFinishing());
        AppFlow.waitUntil("advert closed", advert::isFinishing);
    }

    /** The main screen after the login, with its advert handed over: the enterprise's image of the login. */
    private CMMainUI mainWithAdvert() {
        // AppFlow.loading signs in and returns the loading screen, which starts the main screen.
        DetailActivity loading = AppFlow.loading("zhangsan");
        AppFlow.waitUntil("main screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        CMMainUI main = AppFlow.follow(loading, CMMainUI.class);
        // The advert fragment waits in CMGlobal's detail slot for the next DetailActivity to show.
        BaseFragment advert = CMGlobal.getInstance().mDetailFragment;
        assertEquals(CMAdvertFragment.class, advert.getClass());
        // The image url is the server's files root with /api removed.
        assertEquals(server.url().replace("/api", "/files/ad1.png"), advert.getArguments().getString("url"));
        return main;
    }

    // ------------------------------------------------------------------ helpers

    /** The fragment from handed to the DetailActivity it started, of class cls, with these arguments (key, value, ...). */
    private static BaseFragment opened(Activity from, Class<? extends BaseFragment> cls, Object... args) {
        // AppFlow.nextScreen gives the fragment of the screen that 'from' started last.
        BaseFragment f = AppFlow.nextScreen(from);
        assertEquals(cls, f.getClass());
        Bundle bd = f.getArguments();
        // Arguments come as key and value pairs, so an odd count throws at args[i + 1]. Values are
        // compared with equals on what Bundle.get returns, so a boxed int must meet an int
        // argument. The failure message names the class and the key.
        for (int i = 0; i < args.length; i += 2) {
            assertEquals(cls.getSimpleName() + " " + args[i], args[i + 1], bd.get((String) args[i]));
        }
        return f;
    }

    private static <T extends Fragment> T fragment(CMMainUI main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so only a shown fragment of the class is
            // returned.
            if (cls.isInstance(f) && f.getView() != null) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The home tab's view once the server's home page shows. */
    private static View loadedHome(CMMainUI main) {
        View home = fragment(main, CMHomePageFragment.class).getView();
        ViewPager banners = (ViewPager) home.findViewById(R.id.headfliper);
        // Both conditions must hold: the banners have pages and the load progress is gone.
        AppFlow.waitUntil("home page", () -> banners.getAdapter() != null && banners.getAdapter().getCount() > 0
                && home.findViewById(R.id.LoadProgress).getVisibility() == View.GONE);
        return home;
    }

    /** Draws the screen as a device draws a frame. */
    private static void draw(Activity screen) {
        // Idling first runs pending layout and posts, so the drawn frame reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        // The bitmap has the decor's size, and drawing into it runs every view's drawing as a
        // frame does.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger put down and lifted at x, y of the screen's window. */
    private static void tap(Activity screen, float x, float y) {
        // Both events share the down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            screen.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Idling runs the click that the touch produced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the banner to page i and taps it. */
    private static void tapBanner(CMMainUI main, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager banners = (ViewPager) fragment(main, CMHomePageFragment.class).getView().findViewById(R.id.headfliper);
        // Without smooth scrolling, page i is current at once.
        banners.setCurrentItem(i, false);
        // Clicks the pager's child at index 0.
        banners.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> bannerTitles(CMMainUI main) {
        List<String> titles = new ArrayList<String>();
        View home = fragment(main, CMHomePageFragment.class).getView();
        ViewPager banners = (ViewPager) home.findViewById(R.id.headfliper);
        for (int i = 0; i < banners.getAdapter().getCount(); i++) {
            // The title view follows the current page, and the loop leaves the pager on the last
            // page.
            banners.setCurrentItem(i, false);
            titles.add(text(home, R.id.headtitle));
        }
        return titles;
    }

    /** The texts with this id in the home list's rows, top to bottom, each row scrolled into view. */
    private static List<String> inRows(View home, int id) {
        ListView list = (ListView) home.findViewById(R.id.list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // setSelection scrolls row i into view, and idling lays it out. The child index is i
            // minus the first visible position; for example, i = 7 with first visible 5 gives
            // child 2.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            // A row that is still not laid out is skipped.
            if (row != null) {
                out.addAll(all(row, id));
            }
        }
        return out;
    }

    /** The view with this id and text in the home list, its row scrolled into view. */
    private static View scrolledTo(View home, int id, String text) {
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && all(row, id).contains(text)) {
                return withText(row, id, text);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static void scrollToEnd(View home) {
        ListView list = (ListView) home.findViewById(R.id.list);
        // The last data row is count minus footers minus 1. For example, 10 rows with one footer
        // select row 8.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls the list down from its top with the finger, past its refresh header, and lets go. On a laid-out list the
     * first move past the touch slop only takes the gesture from the row under the finger, as on a device.
     */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10, moves to 40, 150 and 300, and lifts at 300, all at x 100,
        // for 290 px of travel in total.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 150},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), step[0], 100, step[1], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid tile of the course or subject with this title. */
    private static View tile(View home, String title) {
        View text = withText(home, R.id.listtitle1, title);
        // The tile is the title's parent view, which takes the click.
        return (View) text.getParent();
    }

    /** Data rows of a list (without its header and footer rows). */
    private static int data(ListView list) {
        // For example, a count of 4 with one header and one footer gives 2 data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static List<String> courseTitles(ListView list) {
        return all(list, R.id.course_title);
    }

    /** The list of the task tab at position, once its page is there. */
    private static ListView taskList(DetailActivity tasks, int position) {
        CMMyTaskListFragment f = (CMMyTaskListFragment) CMGlobal.getInstance().mDetailFragment;
        // The page must exist at this index and already have its view.
        AppFlow.waitUntil("tab " + position, () -> f.getChildFragmentManager().getFragments().size() > position
                && f.getChildFragmentManager().getFragments().get(position).getView() != null);
        return (ListView) f.getChildFragmentManager().getFragments().get(position).getView().findViewById(R.id.list);
    }

    /** The badge of the row (side menu, apps tab) with this title, as the row shows it; null when hidden. */
    private static String badge(ListView rows, String title) {
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row from the adapter, so it reflects the adapter's current data.
            View row = adapter.getView(i, null, rows);
            if (title.equals(text(row, com.emm.sdk.R.id.text))) {
                TextView value = (TextView) row.findViewById(R.id.value);
                // A badge that is not VISIBLE reads as null.
                return value.getVisibility() == View.VISIBLE ? value.getText().toString() : null;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The timeline entry with this title, as the finger taps it. */
    private static View entry(View root, String title) {
        View v = withText(root, R.id.ui_event_item_title, title);
        // Climbs parents until one has click listeners; that view takes the tap.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Scans the code with the home page's scan button, as a picture from the album: the screen it opens, shown. */
    private static DetailActivity scan(CMMainUI main, String code) throws Exception {
        // rightbutton4 is the home page's scan button.
        fragment(main, CMHomePageFragment.class).getView().findViewById(R.id.rightbutton4).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The capture screen is started for a result with SCAN_REQUEST, and its answer is relayed
        // back below.
        assertEquals(BaseActivity.SCAN_REQUEST, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The album button is found by its text alone.
        withText(capture.getWindow().getDecorView(), 0, "相册").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        // The picked picture is the generated QR image, answered with RESULT_OK.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(qrPicture(code)));
        assertTrue(capture.isFinishing());
        // Relays the capture screen's result code and intent to the main screen as the answer to
        // the scan request.
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return AppFlow.show(main);
    }

    /** A PNG file of the QR code of text. */
    private static Uri qrPicture(String text) throws Exception {
        // The text is encoded into a 300 by 300 bit matrix.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                // Set modules are drawn black and all others white.
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    private static void expectToast(Activity screen, int message) {
        String text = screen.getString(message);
        // Waits until the latest toast equals the resource's text.
        AppFlow.waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The phone's accelerometer. */
    private static void sensor() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer for getDefaultSensor to find.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Two samples of the accelerometer 0.1 s apart, the second far from the first. */
    private static void shake() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two samples, x = 0 and then x = 200, 100 ms apart: a jump of 200 on one axis.
        for (float x : new float[] {0, 200}) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0}).build());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Idling runs whatever the shake listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            out.add(text(root, id));
        }
        return out;
    }

    /** The texts of the shown text views with this id under root, in order. */
    private static List<String> all(View root, int id) {
        List<String> out = new ArrayList<String>();
        for (View v : AppFlow.allViews(root)) {
            // Only shown text views with the id count, in AppFlow.allViews order.
            if (v.getId() == id && v instanceof TextView && v.isShown()) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    /** The first text view under root with this id (0: any) and text. */
    private static View withText(View root, int id, String text) {
        for (View v : AppFlow.allViews(root)) {
            // An id of 0 matches any id, so the text alone decides.
            if ((id == 0 || v.getId() == id) && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no view with text " + text);
    }
}
