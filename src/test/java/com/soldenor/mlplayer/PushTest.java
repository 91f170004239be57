/*
 * Robolectric tests feed push messages to the app's receiving activities, its background service
 * and the JPush receiver. Each case checks which screen was handed to DetailActivity, reading it
 * back with AppFlow.nextScreen and checking its class and one argument. Messages are built as JSON
 * strings: emmMessage nests the command inside a param text, while relay puts it at the top level
 * and follows the receiver to TransitionActivity. appRunning reports the main screen as a running
 * task so that a push opens its screen at once; without it, the push opens only after a sign-in.
 * The content-service case swaps the service's timer for RotationTimer so that each tick is run by
 * hand.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.lorvoza.emm.elearning.Manifest;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.emm.EMMReceiverMsgActivity;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.JPushNoticeReceiver;
import com.soldenor.mlplayer.phone.TransitionActivity;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * EMM push, push relay, message box, content service and the JPush receiver, against the
 * e-learning server stand-in. A push opens screens of other areas: each case checks that the right
 * screen was handed to DetailActivity with the arguments it reads, and stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit makes a new test instance for each case, so each case gets its own rule and server.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An EMM push as the EMM client delivers it: the command in param's android.extras. */
    private static String emmMessage(String cmdtype, String cmdkeys) throws Exception {
        // cmdtype selects the target screen and cmdkeys gives the id it opens, both nested in
        // extras under android.
        JSONObject extras = new JSONObject().put("cmdtype", cmdtype).put("cmdkeys", cmdkeys);
        JSONObject param = new JSONObject().put("android", new JSONObject().put("extras", extras));
        // param is stored as JSON text, not as a nested object, alongside a fixed timestamp, title
        // and content.
        return new JSONObject().put("timestamp", 1710900000000L).put("title", "学习平台").put("content", "新消息")
                .put("param", param.toString()).toString();
    }

    private static EMMReceiverMsgActivity receive(String message) {
        // Builds the intent with the message in EMM_MESSAGE, and setup runs the activity through
        // its start-up so it has handled the message before it is returned.
        Intent intent = new Intent("com.velnevik.seldarex.emm.RECEIVE_MESSAGE");
        intent.setClass(app(), EMMReceiverMsgActivity.class);
        intent.putExtra("EMM_MESSAGE", message);
        return Robolectric.buildActivity(EMMReceiverMsgActivity.class, intent).setup().get();
    }

    /** The app's task runs (what PushMessageUtils.isAppRun looks for). */
    private static void appRunning() {
        // Robolectric's ActivityManager shadow reports this one task, whose base and top activity
        // are both the main screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), CMMainUI.class);
        task.topActivity = task.baseActivity;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The screen handed over is of class cls with argument key = value. */
    private static BaseFragment assertScreen(BaseFragment screen, Class<?> cls, String key, Object value) {
        assertEquals(cls, screen.getClass());
        // The failure message names the screen and the key, so a failing row of the route table
        // can be told apart.
        assertEquals(cls.getSimpleName() + "." + key, value, screen.getArguments().get(key));
        return screen;
    }

    @Test
    public void emmPushOpensTheScreenOfEachCommandType() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        appRunning();

        // An empty message finishes the receiver and starts no activity.
        EMMReceiverMsgActivity empty = receive("");
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // Each row holds the cmdtype, the cmdkeys, the expected screen class, the argument key to
        // check and its expected value. position_course has an empty key and is checked by its
        // title string argument.
        Object[][] routes = {
                {"position_course", "", CMWorkingFragment.class, "string", main.getString(R.string.mywork)},
                {"trainclass", "t1", CMMyTrainTabStripFragment.class, "id", "t1"},
                {"coursecommentreply", "r1", CMCommentRepalyListFragment.class, "mid", "r1"},
                {"ActivityApply", "a1", CMActivityApplyInfoFragment.class, "id", "a1"},
                {"Activity", "a1", CMMyActivityTabStripFragment.class, "id", "a1"},
                {"apply", "t1", CMApplyInfoFragment.class, "id", "t1"},
                {"signin", "si2", CMSignInfoFragment.class, "id", "si2"},
                {"course", "c1", CMCourseInfoFragment.class, "id", "c1"},
                {"news", "n1", CMWmlFragment.class, "sId", "n1"},
                {"exam", "e1", CMSurveyMedelFragment.class, "id", "e1"},
                {"survey", "s1", CMSurveyMedelFragment.class, "id", "s1"},
                {"qa", "q1", CMQDetailFragment.class, "questionid", "q1"},
        };
        for (Object[] r : routes) {
            EMMReceiverMsgActivity receiver = receive(emmMessage((String) r[0], (String) r[1]));
            BaseFragment screen = assertScreen(AppFlow.nextScreen(receiver), (Class<?>) r[2], (String) r[3], r[4]);
            assertTrue(receiver.isFinishing());
            // Exam and survey share one screen class and are told apart by the type argument: 3
            // for an exam and 1 for a survey.
            if (r[0].equals("exam") || r[0].equals("survey")) {
                assertEquals(r[0].equals("exam") ? 3 : 1, screen.getArguments().getInt("type"));
            }
        }

        // a changed category tree: its date is forgotten, the service stops and the login comes back
        EMMReceiverMsgActivity receiver = receive(emmMessage("item_category", ""));
        // The stored update date is set to an empty string, not removed, so the null default would
        // fail this check.
        assertEquals("", main.getSharedPreferences("cat_info", Context.MODE_PRIVATE).getString("update_date", null));
        // Robolectric records services the receiver stopped and activities it started on its
        // shadow, where they are taken in order.
        assertEquals(CMBackService.class.getName(), shadowOf(receiver).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(receiver).getNextStartedActivity();
        assertEquals(CMLoginUI.class.getName(), login.getComponent().getClassName());
        // Masking keeps only the clear-top bit, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void pushWhileTheAppIsNotRunningOpensAfterTheSignIn() throws Exception {
        // No task is reported as running, so the receiver sends the user to the login screen
        // first.
        EMMReceiverMsgActivity receiver = receive(emmMessage("course", "c3"));
        AppFlow.follow(receiver, CMLoginUI.class);

        // The main screen starts only after the loading screen's work finishes, hence the wait.
        DetailActivity loading = AppFlow.loading("zhangsan");
        AppFlow.waitUntil("main screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        CMMainUI main = AppFlow.follow(loading, CMMainUI.class);
        appRunning();
        // The main screen starts the receiver again with the held push, and with the app now
        // running that push opens the course.
        EMMReceiverMsgActivity replayed = AppFlow.follow(main, EMMReceiverMsgActivity.class);
        assertScreen(AppFlow.nextScreen(replayed), CMCourseInfoFragment.class, "id", "c3");
        // Once replayed, the held message is cleared from CMGlobal, so the same push cannot open a
        // second time.
        assertNull(CMGlobal.getInstance().mPushMessageData.mJsonMessage);
    }

    /** A message with its command at the top level, through the relay: the content is looked up first. */
    private static TransitionActivity relay(String cmdtype, String cmdkeys) throws Exception {
        // Puts cmdtype and cmdkeys at the top level, next to an id and a msg, and the receiver
        // hands the message on to TransitionActivity.
        String message = new JSONObject().put("id", "m1").put("msg", "新消息").put("cmdtype", cmdtype)
                .put("cmdkeys", cmdkeys).toString();
        TransitionActivity relay = AppFlow.follow(receive(message), TransitionActivity.class);
        // The relay finishes once the lookup reply has been handled, whether content was found or
        // not.
        AppFlow.waitUntil("content looked up", relay::isFinishing);
        return relay;
    }

    @Test
    public void relayLooksTheContentUpAndOpensIt() throws Exception {
        AppFlow.signedIn("zhangsan");
        appRunning();

        BaseFragment course = assertScreen(AppFlow.nextScreen(relay("course", "c1")), CMCourseInfoFragment.class, "id", "c1");
        // The course opens with model 0, and the item that was looked up stays in CMGlobal's
        // browser data.
        assertEquals(0, course.getArguments().getInt("model"));
        assertEquals("高效沟通技巧", CMGlobal.getInstance().mBrowserUIData.item.GetTitle());

        BaseFragment cover = assertScreen(AppFlow.nextScreen(relay("exam", "e1")), CMSurveyMedelFragment.class, "id", "e1");
        assertEquals(3, cover.getArguments().getInt("type"));
        // The exam that was looked up is kept in CMGlobal's exam data.
        assertEquals("信息安全基础考试", CMGlobal.getInstance().mExamExeciseUIData.examitem.GetTitle());

        BaseFragment survey = assertScreen(AppFlow.nextScreen(relay("survey", "s1")), CMSurveyMedelFragment.class, "id", "s1");
        assertEquals(1, survey.getArguments().getInt("type"));

        // commands that need no lookup go straight to their screen
        TransitionActivity train = AppFlow.follow(receive(new JSONObject().put("id", "m5").put("msg", "培训")
                .put("cmdtype", "trainclass").put("cmdkeys", "t1").toString()), TransitionActivity.class);
        // trainclass goes through the relay too, but the test gives it no lookup wait and its
        // screen is read straight away.
        assertScreen(AppFlow.nextScreen(train), CMMyTrainTabStripFragment.class, "id", "t1");

        // An empty key finds no content, so an error toast shows and no screen opens.
        TransitionActivity none = relay("course", "");
        assertEquals(none.getString(R.string.getpushmessagerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    /** The message box's list, its rows as the adapter shows them. */
    private static ListView box(DetailActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static View row(ListView list, int i) {
        // Header views shift adapter positions, so i counts data rows only, and getView builds a
        // fresh row on each call.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** The home's message button: the message box, shown. */
    private static DetailActivity openBox(CMMainUI main) {
        // rightbutton3 on the home screen starts DetailActivity with the message box, and peeking
        // the intent lets the test build that activity itself.
        main.findViewById(R.id.rightbutton3).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(CMPushMsgFragment.class, AppFlow.nextScreen(main).getClass());
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView list = box(screen);
        // The box counts as loaded once the adapter holds more than the header views plus the
        // footer row.
        AppFlow.waitUntil("messages", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
        return screen;
    }

    @Test
    public void messageBoxPagesOpensAMessageThatIsThenReadAndClears() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        DetailActivity screen = openBox(main);
        assertEquals(main.getString(R.string.news_box), ((TextView) screen.findViewById(R.id.titletext)).getText().toString());
        ListView list = box(screen);
        int header = list.getHeaderViewsCount();
        // one page of 10, then the 11th of zhangsan's messages through the footer
        assertEquals(10, list.getAdapter().getCount() - header - 1);
        View first = row(list, 0);
        assertEquals("新课程《高效沟通技巧》已发布", ((TextView) first.findViewById(R.id.textMsg)).getText().toString());
        assertEquals("2024-03-20 09:00", ((TextView) first.findViewById(R.id.textDate)).getText().toString());
        assertFalse(first.findViewById(R.id.imgRead).isSelected());
        // The read flag shows as the imgRead view's selected state.
        assertTrue(row(list, 3).findViewById(R.id.imgRead).isSelected());   // the survey message was read before
        // Clicking the footer row loads the next page, which raises the count to the 11th message.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        AppFlow.waitUntil("page 2", () -> list.getAdapter().getCount() - header - 1 == 11);
        assertEquals("您的问题有了新回答", ((TextView) row(list, 10).findViewById(R.id.textMsg)).getText().toString());

        // tapRow takes adapter positions, so the header count is added. The first row opens a
        // course, and the sixth opens a plan detail with train and plan ids.
        AppFlow.tapRow(list, header);
        assertScreen(AppFlow.nextScreen(screen), CMCourseInfoFragment.class, "id", "c1");
        AppFlow.tapRow(list, header + 5);
        BaseFragment plan = assertScreen(AppFlow.nextScreen(screen), CMActionPlanDetailFragment.class, "trainid", "t1");
        assertEquals("p1", plan.getArguments().getString("planid"));

        // A fresh box marks the two opened rows as read and leaves an unopened row unread.
        DetailActivity again = openBox(main);
        ListView list2 = box(again);
        assertTrue(row(list2, 0).findViewById(R.id.imgRead).isSelected());
        assertTrue(row(list2, 5).findViewById(R.id.imgRead).isSelected());
        assertFalse(row(list2, 1).findViewById(R.id.imgRead).isSelected());
        CMPushMsg msgs = new CMPushMsg();
        // MIN_VALUE stands for no reply yet, since the test waits for the codes 0 and 4.
        final int[] done = {Integer.MIN_VALUE};
        msgs.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int index) {
            }

            @Override
            public void OnUpdateDataFinish(int errcode) {
                done[0] = errcode;
            }
        });
        // A separate CMPushMsg asks the server directly, and its listener stores the finishing
        // errcode.
        msgs.RequestMessage();
        AppFlow.waitUntil("unread count", () -> done[0] == 0);
        // Eleven messages less three read ones: the one read before and the two opened above.
        assertEquals(11 - 3, msgs.GetUnReadCount());

        // clear: the screen wires it to its right button (which setRightNaviNone keeps hidden)
        again.findViewById(R.id.rightbutton).performClick();
        // After clearing, only the header views and the footer row remain.
        AppFlow.waitUntil("box cleared", () -> list2.getAdapter().getCount() == list2.getHeaderViewsCount() + 1);
        msgs.RequestMessage();
        // Once the box is cleared, the same request finishes with errcode 4, which the test takes
        // to mean the server holds no messages.
        AppFlow.waitUntil("box empty at the server", () -> done[0] == 4);
    }

    /** The service's rotation timer: the test runs its tick where the service would run it every 15 s. */
    private static final class RotationTimer extends Timer {
        /**
         * Holds the task the service hands to scheduleAtFixedRate.
         */
        TimerTask tick;

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            // The task is stored instead of scheduled, so nothing ticks on its own, and each
            // tapNextItem runs exactly one tick.
            tick = task;
        }
    }

    /** The rotation's next tick: its notification, checked to show title and text, tapped; the screen it opens, or null. */
    private static BaseFragment tapNextItem(ServiceController<CMBackService> controller, RotationTimer rotation,
                                            String title, String text) {
        // One tick posts the next item's notification, under the app_name resource id used as the
        // notification id.
        rotation.tick.run();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification sends an intent to the service, so delivering that intent
        // through startCommand does what the tap would do.
        assertTrue(shadowOf(shown.contentIntent).isServiceIntent());
        controller.withIntent(shadowOf(shown.contentIntent).getSavedIntent()).startCommand(0, 2);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        // A null result means the tapped item opens no screen.
        if (opened == null) {
            return null;
        }
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is read from CMGlobal, and the started intent's hash extra must equal that
        // screen's hashCode.
        BaseFragment screen = CMGlobal.getInstance().mDetailFragment;
        assertEquals(screen.hashCode(), opened.getIntExtra("hash", 0));
        return screen;
    }

    @Test
    public void contentServiceShowsTheNewItemsInTurnAndTheTappedOneOpens() throws Exception {
        // The settings object is shared across tests, so new-content is switched on before signing
        // in.
        CMSettings.GetInstance().SetNewContent(true);   // as a first start has it (the engine outlives a test)
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // Signing in starts CMBackService, and its start intent is used to build the service under
        // test.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(CMBackService.class.getName(), start.getComponent().getClassName());
        ServiceController<CMBackService> controller = Robolectric.buildService(CMBackService.class, start);
        // The service's own timer in mTimer2 is cancelled and replaced by reflection before
        // create, so only the test's ticks run.
        Field timer = CMBackService.class.getDeclaredField("mTimer2");
        timer.setAccessible(true);
        ((Timer) timer.get(controller.get())).cancel();
        RotationTimer rotation = new RotationTimer();
        timer.set(controller.get(), rotation);
        // create and then startCommand with start id 1 begin the content fetch.
        controller.create().startCommand(0, 1);
        CMGetNewContent content = CMGetNewContent.GetInstance();
        // The fetch counts as done once there are five items and the last one has type 5.
        AppFlow.waitUntil("new content", () -> content.GetItemCount() == 5 && content.GetItemType(4) == 5);

        // the items in turn from the first: the course, the news page, the exam not taken yet to be taken (nType 4)
        assertScreen(tapNextItem(controller, rotation, "5", "信息安全意识"), CMCourseInfoFragment.class, "id", "c3");
        assertScreen(tapNextItem(controller, rotation, "5", "2024 年度学习节开幕"), CMWmlFragment.class, "sId", "n1");
        BaseFragment exam = assertScreen(tapNextItem(controller, rotation, "5", "沟通技巧结业考试"),
                CMExamExerciseFragment.class, "sID", "e3");
        // The exam screen also receives nType in its arguments.
        assertEquals(4, exam.getArguments().getInt("nType"));

        // a question, which a push looked up (its screen opened), is shown next but opens nothing
        appRunning();
        // appRunning lets the relay open the question at once, and that lookup gives the rotation
        // a question to show.
        AppFlow.nextScreen(relay("qa", "q1"));
        assertNull(tapNextItem(controller, rotation, "1", ""));
        // Destroying the service removes its notifications, so the manager is left with none.
        controller.destroy();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // the hourly update's task has returned, so its Timer thread ends with the service
        AppFlow.waitUntil("update task returned", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(CMBackService.class.getName() + "$")));
    }

    @Test
    public void jpushReceiverIsRegisteredAndIgnoresWhatItReceives() throws Exception {
        // The manifest declares the JPush receiver guarded by the JPUSH_MESSAGE permission.
        ActivityInfo info = app().getPackageManager().getReceiverInfo(new ComponentName(app(), JPushNoticeReceiver.class), 0);
        assertEquals(Manifest.permission.JPUSH_MESSAGE, info.permission);
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        Bundle extras = new Bundle();
        // The extra carries a course command in the same form as a relay message.
        extras.putString("cn.jpush.android.EXTRA", "{\"cmdtype\":\"course\",\"cmdkeys\":\"c1\"}");
        push.putExtras(extras);
        ((JPushNoticeReceiver) Class.forName(info.name).newInstance()).onReceive(app(), push);
        // The receiver starts no activity or service on the application, so the push has no
        // effect.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
