/*
 * Robolectric tests of the activities flow reached from the apps tab. A signed-in user opens their
 * list of activities, goes through one activity's tabs, and applies to and cancels an enrolment,
 * with AppFlow and TrainTest helpers driving the screens against the server rule's responses. Each
 * screen is a DetailActivity hosting a fragment and is reached through the intent the previous
 * screen started.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMActivityApplyListFragment;
import com.soldenor.mlplayer.activity.CMMyActivityListFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.train.CMMyTrainMemberFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My activities and activity enrolment, from the apps tab. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * As a JUnit rule, a fresh server is set up before each test and torn down after it.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Signs in, taps the apps row titled 活动 and returns the DetailActivity showing the user's
     * activity list.
     */
    private static DetailActivity myActivities() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "活动");
        return AppFlow.show(main, CMMyActivityListFragment.class);
    }

    @Test
    public void anActivitysTabsOpenItsCoursesMembersAndTheWeToolsPage() {
        DetailActivity activities = myActivities();
        ListView rows = TrainTest.list(activities);
        int at = AppFlow.awaitRow(rows, "春季健步走");
        // The row shows the approved status before it is tapped.
        assertTrue(AppFlow.text(AppFlow.row(rows, at)).contains("已通过"));
        AppFlow.tapRow(rows, at);
        DetailActivity tabs = AppFlow.show(activities, CMMyActivityTabStripFragment.class);
        assertEquals("春季健步走", TrainTest.title(tabs));

        // Each tab tap is checked by the arguments it hands to the screen it starts.
        TrainTest.assertArgs(TrainTest.tapTab(tabs, "活动课程"), "type", "course", "id", "a1", "mode", 3);
        AppFlow.awaitRow(TrainTest.list(AppFlow.show(tabs)), "商务邮件写作");
        TrainTest.assertArgs(TrainTest.tapTab(tabs, "活动资讯"), "type", "news", "id", "a1", "mode", 3);
        // The news tab's screen is passed over with nextScreen rather than shown and checked.
        AppFlow.nextScreen(tabs);
        TrainTest.assertArgs(TrainTest.tapTab(tabs, "报名信息"), "id", "a1", "flag", 1);
        // The enrolment tab leads to the member list, whose search list must come to hold the
        // member row.
        DetailActivity members = AppFlow.show(tabs, CMMyTrainMemberFragment.class);
        AppFlow.awaitRow((ListView) members.findViewById(R.id.listSearch), "张三");

        // the WE tools app is not installed
        TrainTest.tapTab(tabs, "WE工具");
        // With no tools app installed, the page opens and its text carries the not-installed
        // message.
        DetailActivity we = AppFlow.show(tabs, CMWeToolsFragment.class);
        assertTrue(AppFlow.text(we.getWindow().getDecorView()).contains("尚未安装WE工具"));
    }

    @Test
    public void theWeToolsPageOpensWhenTheWeAppIsKnownButDoesNotStart() {
        DetailActivity activities = myActivities();
        ListView rows = TrainTest.list(activities);
        AppFlow.tapRow(rows, AppFlow.awaitRow(rows, "春季健步走"));
        DetailActivity tabs = AppFlow.show(activities, CMMyActivityTabStripFragment.class);
        // uninstalled with its data kept: the package is known, but nothing answers its action
        PackageInfo we = new PackageInfo();
        we.packageName = "com.lorvoza.app.wetools";
        we.applicationInfo = new ApplicationInfo();
        we.applicationInfo.packageName = we.packageName;
        shadowOf(tabs.getPackageManager()).installPackage(we);
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent. The test passes only if the tools page still appears instead of the tap
        // crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        TrainTest.tapTab(tabs, "WE工具");
        AppFlow.show(tabs, CMWeToolsFragment.class);
    }

    /** The screen that from handed over, checked to be of cls, in a DetailActivity that can be recreated. */
    private static ActivityController<DetailActivity> shown(Activity from, Class<? extends BaseFragment> cls) {
        // The intent is peeked before nextScreen takes it, so that a separate DetailActivity can
        // be built from it; only that controller can recreate the screen.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        AppFlow.nextScreen(from, cls);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    @Test
    public void enrolmentScreensCloseWithoutACrashWhenTheSystemRecreatesThem() {
        DetailActivity activities = myActivities();
        activities.findViewById(R.id.rightbutton).performClick();
        ActivityController<DetailActivity> enrolments = shown(activities, CMActivityApplyListFragment.class);
        ListView open = AppFlow.page(enrolments.get(), 0);
        AppFlow.tapRow(open, AppFlow.awaitRow(open, "读书分享会"));
        ActivityController<DetailActivity> info = shown(enrolments.get(), CMActivityApplyInfoFragment.class);

        // After recreation each screen finishes itself instead of crashing. The inner info screen
        // is recreated first, then the list.
        assertTrue(info.recreate().get().isFinishing());
        assertTrue(enrolments.recreate().get().isFinishing());
    }

    @Test
    public void enrolmentInAnActivityAppliesAndCancelsAfterConfirmation() {
        DetailActivity activities = myActivities();
        activities.findViewById(R.id.rightbutton).performClick();
        DetailActivity enrolments = AppFlow.show(activities, CMActivityApplyListFragment.class);
        ListView open = AppFlow.page(enrolments, 0);
        AppFlow.tapRow(open, AppFlow.awaitRow(open, "读书分享会"));
        DetailActivity info = AppFlow.show(enrolments, CMActivityApplyInfoFragment.class);
        // Before applying, the message offers enrolment and shows the current count.
        assertEquals("我要报名 已报名1人", TrainTest.shown(info, R.id.text_msg));

        info.findViewById(R.id.btn_apply).performClick();
        AppFlow.awaitToast("报名成功");
        AppFlow.waitUntil("applied", () -> TrainTest.shown(info, R.id.text_msg).equals("报名成功，等待审核"));
        // Once applied, the apply button is disabled and the cancel button appears.
        assertFalse(info.findViewById(R.id.btn_apply).isEnabled());
        View cancel = info.findViewById(R.id.rightbuttonexecise);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Running the main looper lets the confirmation dialog appear before its OK button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.tapDialogButton(info.getString(R.string.OK1));
        AppFlow.awaitToast("取消报名成功");
        // After cancelling, the message returns to the same text as before applying.
        AppFlow.waitUntil("place freed", () -> TrainTest.shown(info, R.id.text_msg).equals("我要报名 已报名1人"));
    }
}
