package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMMyTrainInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMMyTrainMemberFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/** My trainings, training class, classmates, enrolment, sign-in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {

    /**
     * Holds the QR PNGs that qr writes; JUnit gives each test a fresh folder and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test gets its own server and engine URL, so state the server changes in one test (an
     * enrolment, a sign-in) does not carry into the next.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /** The side menu's 我的培训 with its rows shown. */
    static DetailActivity myTrainings(CMMainUI main) {
        // The menu tap launches a DetailActivity; show builds it and checks that the list fragment
        // is the one handed over.
        AppFlow.tapMenuRow(main, "我的培训");
        DetailActivity trainings = AppFlow.show(main, CMMyTrainListFragment.class);
        // Waiting for a row the user is known to have means the list is loaded before any caller
        // taps or reads it.
        AppFlow.awaitRow(list(trainings), "新员工入职培训");
        return trainings;
    }

    /** The training class of the row showing title. */
    static DetailActivity trainingClass(DetailActivity trainings, String title) {
        // awaitRow yields the position of the row that shows title, which tapRow then taps; the
        // class screen lists its tabs as rows of the same list view.
        AppFlow.tapRow(list(trainings), AppFlow.awaitRow(list(trainings), title));
        return AppFlow.show(trainings, CMMyTrainTabStripFragment.class);
    }

    /** Taps the class's tab with this title: the screen it hands over (still to be shown). */
    static BaseFragment tapTab(DetailActivity trainingClass, String title) {
        AppFlow.tapRow(list(trainingClass), AppFlow.awaitRow(list(trainingClass), title));
        // The screen is not shown yet, so a caller can check its arguments first and then build it
        // with AppFlow.show if it needs the content.
        return CMGlobal.getInstance().mDetailFragment;
    }

    /** Taps the class's tab with this title: the screen it hands over. */
    private static BaseFragment tab(DetailActivity trainingClass, String title) {
        tapTab(trainingClass, title);
        // Used for tabs whose content is not inspected: nextScreen takes the handed-over fragment
        // without building its activity.
        return AppFlow.nextScreen(trainingClass);
    }

    /**
     * Every screen built on DetailActivity is assumed to have this list id; a screen without it
     * returns null, which fails at the first use.
     */
    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.titletext)).getText().toString();
    }

    /**
     * Reads any TextView by id; tests use it for status texts such as text_msg that change after a
     * server answer.
     */
    static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myTrainingsListTheUsersTrainingsAndApplyOpensTheEnrolment() {
        DetailActivity trainings = myTrainings(AppFlow.signedIn("zhangsan"));
        assertEquals("我的培训", title(trainings));
        // The user takes part in both of these trainings but not in 销售技巧提升班, which appears only
        // later in the enrolment list.
        AppFlow.awaitRow(list(trainings), "安全生产专题培训");
        assertFalse(AppFlow.text(list(trainings)).contains("销售技巧提升班"));

        // The title bar's right button leads from my trainings to the enrolment list, and a row
        // there opens the same class screen.
        trainings.findViewById(R.id.rightbutton).performClick();
        AppFlow.nextScreen(trainings, CMApplyListFragment.class);
        AppFlow.tapRow(list(trainings), AppFlow.awaitRow(list(trainings), "新员工入职培训"));
        AppFlow.nextScreen(trainings, CMMyTrainTabStripFragment.class);
    }

    @Test
    public void trainingClassTabsOpenTheirScreensWithTheTrainingsId() {
        DetailActivity trainings = myTrainings(AppFlow.signedIn("zhangsan"));
        DetailActivity klass = trainingClass(trainings, "新员工入职培训");
        assertEquals("新员工入职培训", title(klass));

        // Courses and news tabs share a handed-over fragment class and differ only in type and
        // mode; 讲师介绍 is the news type with mode 4.
        assertArgs(tapTab(klass, "课程"), "type", "course", "id", "t1", "mode", 1);
        DetailActivity courses = AppFlow.show(klass, CMBrowserNewFragment.CMBrowserInnerFragment.class);
        AppFlow.awaitRow(list(courses), "高效沟通技巧");
        AppFlow.awaitRow(list(courses), "信息安全意识");
        assertArgs(tab(klass, "培训资讯"), "type", "news", "id", "t1", "mode", 1);
        // show without a fragment class builds the screen whatever fragment was handed over, so
        // the lecturer list is checked only by its rows.
        assertArgs(tapTab(klass, "讲师介绍"), "type", "news", "id", "t1", "mode", 4);
        AppFlow.awaitRow(list(AppFlow.show(klass)), "王老师：企业文化");

        // the group chat (XMPP) gets the class's room; exams, exercises and surveys
        // get the training's id
        BaseFragment group = tab(klass, "班级群");
        assertEquals(CMChatFragment.class, group.getClass());
        assertEquals("t1", group.getArguments().getString("trainId"));
        assertArgs(tab(klass, "考试"), "id", "t1", "index", R.string.examlist, "mode", 1);
        assertArgs(tab(klass, "练习"), "id", "t1", "index", R.string.exercisecategory, "mode", 1);
        BaseFragment survey = tab(klass, "问卷");
        assertEquals(CMSurveyReportFragment.class, survey.getClass());
        assertArgs(survey, "id", "t1", "mode", 1);

        tapTab(klass, "签到");
        DetailActivity signs = AppFlow.show(klass, CMSignListFragment.class);
        assertEquals("签到", title(signs));
        // The sign-in tab opens a paged screen; page 0 is the list of open sessions, as in
        // signInfo.
        AppFlow.awaitRow(AppFlow.page(signs, 0), "第二天签到");
        assertArgs(tab(klass, "同学录"), "id", "t1", "flag", 0);
        assertArgs(tab(klass, "行动计划"), "trainid", "t1");

        // The class screen's right button opens the training's details; 2 is the member count the
        // server reports for t1.
        klass.findViewById(R.id.rightbutton).performClick();
        DetailActivity details = AppFlow.show(klass, CMMyTrainInfoFragment.class);
        assertEquals("新员工入职培训", shown(details, R.id.train_title));
        assertEquals("2", shown(details, R.id.train_membe_count));
        assertEquals("总部培训中心", shown(details, R.id.train_address));

        // a class without a chat room has no group tab
        DetailActivity other = trainingClass(trainings, "安全生产专题培训");
        // Waiting for 课程 first ensures the tabs have loaded, so the missing 班级群 means no group tab
        // rather than an empty list.
        AppFlow.awaitRow(list(other), "课程");
        assertFalse(AppFlow.text(list(other)).contains("班级群"));
    }

    @Test
    public void theHomeBannerOfOnesTrainingOpensItsClassLoadedById() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) main.findViewById(R.id.headfliper);
        // The pager gets its adapter only once the banners arrive, so the wait checks both that an
        // adapter exists and that it has five pages.
        AppFlow.waitUntil("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 5);
        banners.setCurrentItem(2);
        // Idling the main looper runs the page change and layout that setCurrentItem posts before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        // every page's picture opens the banner shown
        banners.getChildAt(0).performClick();
        DetailActivity klass = AppFlow.show(main, CMMyTrainTabStripFragment.class);
        AppFlow.awaitRow(list(klass), "班级群");
        assertEquals("新员工入职培训", title(klass));
    }

    @Test
    public void classmatesAreFilteredByNameAndOpenTheirPersonCard() {
        DetailActivity klass = trainingClass(myTrainings(AppFlow.signedIn("zhangsan")), "新员工入职培训");
        tapTab(klass, "同学录");
        DetailActivity mates = AppFlow.show(klass, CMMyTrainMemberFragment.class);
        // The member list has one row besides the members on each end, so row 0 is not a member
        // and the manager comes at position 1.
        ListView members = (ListView) mates.findViewById(R.id.listSearch);
        AppFlow.awaitRow(members, "张三");
        // the manager first
        assertTrue(AppFlow.text(AppFlow.row(members, 1)).contains("李四 | " + mates.getString(R.string.groupmanager)));

        EditText key = (EditText) mates.findViewById(R.id.edit);
        // The filter runs from the text change; idling lets it finish, leaving one member, since
        // two rows of the count are not members.
        key.setText("张");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, members.getAdapter().getCount() - 2);
        // With an empty key the search button does not search but shows the empty-search toast.
        key.setText("");
        mates.findViewById(R.id.Btnsearch).performClick();
        AppFlow.awaitToast(mates.getString(R.string.search_empty));

        // the person card (CMContacts.RequestById) is handed the member's jid
        AppFlow.row(members, AppFlow.awaitRow(members, "李四")).performClick();
        CMPersonInfoFragment card = AppFlow.nextScreen(mates, CMPersonInfoFragment.class);
        // The person card gets the member's jid on the server's XMPP domain, here localhost.
        assertEquals("lisi@localhost", card.getArguments().getString("to"));
    }

    @Test
    public void enrolmentAppliesAndCancelsAfterConfirmationAndAFullSessionCannotBeApplied() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "培训报名");
        DetailActivity enrolments = AppFlow.show(main, CMApplyListFragment.class);
        assertEquals("培训报名", title(enrolments));
        // Page 0 of the enrolment screen lists the enrolments still open; full sessions appear
        // there too.
        ListView open = AppFlow.page(enrolments, 0);

        AppFlow.tapRow(open, AppFlow.awaitRow(open, "销售技巧提升班"));
        DetailActivity info = AppFlow.show(enrolments, CMApplyInfoFragment.class);
        // The count already includes one other applicant, which is why after the cancel the text
        // returns to the same 已报名1人.
        assertEquals("我要报名 已报名1人", shown(info, R.id.text_msg));
        info.findViewById(R.id.btn_apply).performClick();
        AppFlow.awaitToast("报名成功");
        AppFlow.waitUntil("applied", () -> shown(info, R.id.text_msg).equals("报名成功，等待审核"));
        assertFalse(info.findViewById(R.id.btn_apply).isEnabled());

        // The cancel button in the title bar is checked only after applying; the test asserts it
        // is visible at that point.
        Button cancel = (Button) info.findViewById(R.id.rightbuttonexecise);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is read from Robolectric's latest dialog, whose decor view holds
        // the message text.
        assertTrue(AppFlow.text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("确定要取消报名吗？"));
        AppFlow.tapDialogButton(info.getString(R.string.OK1));
        AppFlow.awaitToast("取消报名成功");
        AppFlow.waitUntil("place freed", () -> shown(info, R.id.text_msg).equals("我要报名 已报名1人"));

        AppFlow.tapRow(open, AppFlow.awaitRow(open, "项目管理实战"));
        DetailActivity full = AppFlow.show(enrolments, CMApplyInfoFragment.class);
        // For a full session the status text replaces the apply prompt and the apply button is
        // disabled.
        assertEquals("报名人数已满", shown(full, R.id.text_msg));
        assertFalse(full.findViewById(R.id.btn_apply).isEnabled());
    }

    @Test
    public void signInByTheButtonIsRecorded() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "我的签到");
        DetailActivity signs = AppFlow.show(main, CMSignListFragment.class);
        assertEquals("我的签到", title(signs));
        DetailActivity info = signInfo(signs, "第二天签到");
        assertEquals("签到 已签到0人", shown(info, R.id.text_msg));

        info.findViewById(R.id.btn_singin).performClick();
        AppFlow.awaitToast("签到成功");
        AppFlow.waitUntil("signed", () -> shown(info, R.id.text_msg).equals("签到成功"));
        // The sign-in time is compared only up to the hour, since the server records the minute at
        // the moment of signing.
        String now = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
        assertTrue(shown(info, R.id.my_signin_time).startsWith("签到时间：" + now));
        assertFalse(info.findViewById(R.id.btn_singin).isEnabled());
    }

    @Test
    public void aScannedCodeSignsItsSessionAndACodeOfAnotherSessionOpensThatSession() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "培训签到");
        DetailActivity info = signInfo(AppFlow.show(main, CMSignListFragment.class), "第二天签到");

        // si1 is a session the user signed earlier (08:55), so scanning it opens that session's
        // own screen with its stored time and leaves the shown session (0 signed) unchanged.
        scan(info, "ulp://signin?id=si1");
        assertEquals("si1", CMGlobal.getInstance().mDetailFragment.getArguments().getString("id"));
        DetailActivity opened = AppFlow.show(info, CMSignInfoFragment.class);
        AppFlow.waitUntil("session shown", () -> shown(opened, R.id.text_msg).equals("签到成功"));
        assertEquals("签到时间：2024-03-01 08:55", shown(opened, R.id.my_signin_time));
        assertEquals("签到 已签到0人", shown(info, R.id.text_msg));

        // si2 is the session already on screen, so its code signs it in place and no new screen is
        // handed over.
        scan(info, "ulp://signin?id=si2");
        AppFlow.waitUntil("signed by the code", () -> shown(info, R.id.text_msg).equals("签到成功"));
    }

    @Test
    public void signedSessionsPageByTen() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "我的签到");
        DetailActivity signs = AppFlow.show(main, CMSignListFragment.class);
        ((com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout) signs.findViewById(R.id.radiogroup)).getTabAt(1).performClick();
        ListView signed = AppFlow.page(signs, 1);
        AppFlow.awaitRow(signed, "开班签到");
        // The first load brings ten sessions; the two extra adapter rows include the load-more
        // footer at the last position.
        assertEquals(10, signed.getAdapter().getCount() - 2);
        // the load-more footer
        AppFlow.row(signed, signed.getAdapter().getCount() - 1).performClick();
        AppFlow.awaitRow(signed, "结业签到");
        assertEquals(11, signed.getAdapter().getCount() - 2);
    }

    @Test
    public void theSignInScreensSurviveBeingRecreatedAsAfterARotation() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "我的签到");
        // The screens are built from the peeked intents with Robolectric directly, rather than
        // through AppFlow.show, so the test keeps the controllers that recreate needs.
        ActivityController<DetailActivity> signs = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
        AppFlow.nextScreen(main, CMSignListFragment.class);
        ListView open = AppFlow.page(signs.get(), 0);
        AppFlow.tapRow(open, AppFlow.awaitRow(open, "第二天签到"));
        ActivityController<DetailActivity> info = Robolectric.buildActivity(DetailActivity.class, shadowOf(signs.get()).peekNextStartedActivity()).setup();
        // nextScreen checks that the handed-over fragment is the sign-in info fragment and takes
        // it, as show would do.
        AppFlow.nextScreen(signs.get(), CMSignInfoFragment.class);
        // the fragment manager brings the screens' fragments back by their constructors; the screens then close
        assertTrue(signs.recreate().get().isFinishing());
        assertTrue(info.recreate().get().isFinishing());
    }

    @Test
    public void theServerRefusesWhatTheScreensReportWithTheirCodes() {
        AppFlow.signedIn("zhangsan");
        // One Answer serves every request in turn; each to call waits for the next code and then
        // clears it.
        Answer answer = new Answer();
        // a full session, an enrolment twice, a cancel without one, an enrolment that has ended
        assertEquals(-34, answer.to(apply("t3", answer).Apply()));
        // The same item applies twice: 0 the first time, -14 the second, because the server
        // already holds the enrolment.
        TTrainApplyItem t2 = apply("t2", answer);
        assertEquals(0, answer.to(t2.Apply()));
        assertEquals(-14, answer.to(t2.Apply()));
        assertEquals(-32, answer.to(apply("t4", answer).CancelApply()));
        assertEquals(-31, answer.to(apply("t4", answer).Apply()));
        // a sign-in once, and only in one's own training; a training one is not in
        TTrainSignInItem si2 = signIn("si2", answer);
        assertEquals(0, answer.to(si2.SignInTrain()));
        assertEquals(-14, answer.to(si2.SignInTrain()));
        assertEquals(-33, answer.to(signIn("si20", answer).SignInTrain()));
        // A training item is checked the same way; -17 is the code for a training the user is not
        // in.
        TMyTrainItem t4 = new TMyTrainItem();
        t4.SetID("t4");
        t4.SetListener(answer, answer);
        answer.items.add(t4);
        assertEquals(-17, answer.to(t4.RequestInfo()));
    }

    /**
     * Opens a session from the open list (page 0) and checks the info screen's title, which uses
     * the title id from the com.emm.sdk resources.
     */
    private static DetailActivity signInfo(DetailActivity signs, String title) {
        ListView open = AppFlow.page(signs, 0);
        AppFlow.tapRow(open, AppFlow.awaitRow(open, title));
        DetailActivity info = AppFlow.show(signs, CMSignInfoFragment.class);
        // The title view's id comes from com.emm.sdk.R, not the app's R, since the info screen's
        // layout uses that id.
        assertEquals(title, shown(info, com.emm.sdk.R.id.title));
        return info;
    }

    /** The sign-in screen's scan button, then a QR picture of code through the scanner's album. */
    private void scan(DetailActivity info, String code) throws Exception {
        // The scan intent is peeked, not taken, before follow, so it stays available to pair with
        // the capture screen's result at the end.
        info.findViewById(R.id.rightbutton).performClick();
        Intent scanIntent = shadowOf(info).peekNextStartedActivity();
        CaptureActivity capture = AppFlow.follow(info, CaptureActivity.class);
        // The album button is found by its text, since the capture screen's views are searched one
        // by one; any button with that text is clicked.
        for (View v : AppFlow.allViews(capture.getWindow().getDecorView())) {
            if (v instanceof Button && "相册".equals(((Button) v).getText().toString())) {
                v.performClick();
            }
        }
        // The album request is taken off the queue, checked to be a content pick, and answered
        // with the file URI of the generated QR picture.
        Intent album = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr(code))));
        // The capture screen finishes after decoding the picture, then its OK result is forwarded
        // to the sign-in screen as the answer to the scan intent.
        AppFlow.waitUntil("scan result", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(info).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // Idling runs the sign-in screen's handling of the scanned code, which either signs the
        // session or hands over another screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG of the QR code of text. */
    private File qr(String text) throws Exception {
        // ZXing encodes text into a 240 by 240 module matrix; set modules become black pixels and
        // the rest white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // newFile gives a unique file in the test's temporary folder, so two scans in one test do
        // not overwrite each other.
        File f = tmp.newFile();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * keyValues alternates key and expected value: ("id", "t1", "mode", 1) checks two entries, and
     * an odd count fails at the missing value.
     */
    static void assertArgs(BaseFragment f, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // assertEquals compares with equals, so an expected 1 boxes to Integer and only
            // matches an int stored in the arguments; the message names the fragment class and
            // key.
            assertEquals(f.getClass().getSimpleName() + " " + keyValues[i], keyValues[i + 1],
                    f.getArguments().get((String) keyValues[i]));
        }
    }

    /**
     * Every item gets Answer as both of its listeners and is kept in Answer's list, so it stays
     * referenced while its request runs.
     */
    private static TTrainApplyItem apply(String id, Answer answer) {
        TTrainApplyItem item = new TTrainApplyItem();
        item.SetID(id);
        item.SetListener(answer, answer);
        answer.items.add(item);
        return item;
    }

    /**
     * Same set-up as apply, for a sign-in session item.
     */
    private static TTrainSignInItem signIn(String id, Answer answer) {
        TTrainSignInItem item = new TTrainSignInItem();
        item.SetID(id);
        item.SetListener(answer, answer);
        answer.items.add(item);
        return item;
    }

    /** The code of the next message 2 or 3 that a request's item gets; it keeps the items alive. */
    private static final class Answer implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {
        final java.util.List<Object> items = new java.util.ArrayList<Object>();
        /**
         * Null means no answer yet; to sets it back to null after reading it, so the next request
         * waits for a fresh code.
         */
        private Integer code;

        /**
         * started is the value the request method returns, and the test fails at once if the
         * request was not sent; otherwise it waits for a listener to set code.
         */
        int to(boolean started) {
            assertTrue(started);
            AppFlow.waitUntil("the server's answer", () -> code != null);
            int c = code;
            code = null;
            return c;
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public void OnUpdateDataFinish(int result) {
            code = result;
        }

        @Override
        public void OnRequestFinish(int result) {
            code = result;
        }
    }
}
