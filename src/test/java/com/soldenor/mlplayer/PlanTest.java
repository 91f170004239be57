/*
 * Robolectric tests open the action-plan tab of a training class, with the StandInServer rule
 * answering requests, and check the plan list, the plan detail and the stage-filling screen. The
 * helpers build on one another: plans() signs in and reaches the tab, detail() opens the undone
 * plan and waits for its progress, and stage() reaches one stage's question list. The commit case
 * relies on the server keeping the committed stage, so a second call to detail() shows the changed
 * progress. Loaded content is awaited with AppFlow.waitUntil instead of being read at once.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan list, the plan detail and filling a plan stage, from a training class's Plan tab. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    /**
     * JUnit makes a new test instance for each case, so every test gets its own rule and server.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /** The plans of the class 新员工入职培训. */
    private static DetailActivity plans() {
        // The TrainTest helpers sign in, open the user's trainings and pick the class by its
        // title, and then the plan tab is tapped.
        DetailActivity klass = TrainTest.trainingClass(TrainTest.myTrainings(AppFlow.signedIn("zhangsan")), "新员工入职培训");
        TrainTest.tapTab(klass, "行动计划");
        return AppFlow.show(klass, CMActionPlanListFragment.class);
    }

    /** The undone plan's detail, its progress loaded. */
    private static DetailActivity detail(DetailActivity plans) {
        // Page 0 of the list screen holds the undone plans, and the row is awaited because it
        // arrives after the list loads.
        ListView undone = AppFlow.page(plans, 0);
        AppFlow.row(undone, AppFlow.awaitRow(undone, "新员工 90 天行动计划")).performClick();
        DetailActivity detail = AppFlow.show(plans, CMActionPlanDetailFragment.class);
        // The progress text stays empty until the detail has loaded, so a non-empty numdesc marks
        // the end of loading.
        AppFlow.waitUntil("plan loaded", () -> TrainTest.shown(detail, R.id.numdesc).length() > 0);
        return detail;
    }

    @Test
    public void planListShowsUndoneAndDonePlans() {
        DetailActivity plans = plans();
        assertEquals("行动计划", TrainTest.title(plans));
        ListView undone = AppFlow.page(plans, 0);
        int at = AppFlow.awaitRow(undone, "新员工 90 天行动计划");
        // The undone row sums up the stage count and the latest commit, and a plan that is already
        // done must not be listed here.
        assertTrue(AppFlow.text(AppFlow.row(undone, at)).contains("共3个阶段，最近提交：无"));
        assertFalse(AppFlow.text(undone).contains("入职准备清单"));

        ((SmartTabLayout) plans.findViewById(R.id.radiogroup)).getTabAt(1).performClick();
        // After tab 1 is tapped, page 1 lists the done plans, each row showing its deadline.
        ListView done = AppFlow.page(plans, 1);
        at = AppFlow.awaitRow(done, "入职准备清单");
        assertTrue(AppFlow.text(AppFlow.row(done, at)).contains("已完成，截止时间：2024-02-29"));
    }

    @Test
    public void planDetailShowsItsStagesAndProgress() {
        DetailActivity detail = detail(plans());
        assertEquals("新员工 90 天行动计划", TrainTest.shown(detail, com.emm.sdk.R.id.title));
        assertEquals("共3个阶段，已完成0个", TrainTest.shown(detail, R.id.numdesc));
        ListView stages = (ListView) detail.findViewById(R.id.stagelist);
        assertEquals(3, stages.getAdapter().getCount());
        // Each stage row joins its parts with a separator, which is removed before the comparison.
        assertEquals("第一阶段（2024-03-01 至 2024-03-31）", AppFlow.text(AppFlow.row(stages, 0)).replace(" | ", ""));
        // With no stage done, the button offers to start filling.
        assertEquals("开始填写", TrainTest.shown(detail, R.id.button));
    }

    @Test
    public void aCommittedStageMovesTheProgressAndAStageNotStartedIsRefused() {
        DetailActivity plans = plans();
        DetailActivity detail = detail(plans);
        detail.findViewById(R.id.button).performClick();
        // The intent is only peeked, so it stays available and can be handed back later as the
        // result the detail receives.
        Intent planIntent = shadowOf(detail).peekNextStartedActivity();
        DetailActivity plan = AppFlow.show(detail, CMActionPlanFragment.class);
        RecyclerView questions = stage(plan, 0);
        // the adapter counts the engine's items, which the worker fills before the list hears of them: wait for the bound row
        AppFlow.waitUntil("questions", () -> questions.getAdapter().getItemCount() == 3
                && questions.findViewHolderForAdapterPosition(0) instanceof CMActionPlanFragment.SingleHolder);
        ListView options = (ListView) questions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list);
        // Picks the first option of the single-choice question and types an answer into the second
        // question's text field.
        options.performItemClick(options.getChildAt(0), 0, 0);
        ((EditText) questions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edtanswer)).setText("熟悉了产品和流程");

        plan.findViewById(R.id.actionsubmit).performClick();
        // Idling the main looper lets the submit's confirmation dialog appear before its OK is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.tapDialogButton(plan.getString(R.string.OK));
        // The success message comes in a later dialog, once the server has replied, and tapping
        // its OK finishes the plan screen.
        AppFlow.waitUntil("committed", () -> AppFlow.text(org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(plan.getString(R.string.commit_success)));
        AppFlow.tapDialogButton(plan.getString(R.string.OK));
        assertTrue(plan.isFinishing());
        // Handing back RESULT_OK makes the detail finish as well, so the detail is opened again
        // from the list.
        shadowOf(detail).receiveResult(planIntent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());

        // The reopened detail shows one stage done, and its button changes to continue filling.
        DetailActivity again = detail(plans);
        assertEquals("共3个阶段，已完成1个", TrainTest.shown(again, R.id.numdesc));
        assertEquals("继续填写", TrainTest.shown(again, R.id.button));
        again.findViewById(R.id.button).performClick();
        DetailActivity next = AppFlow.show(again, CMActionPlanFragment.class);
        ViewPager pager = (ViewPager) next.findViewById(R.id.contentViewPagerExam);
        // The plan screen opens at the first unfilled stage, which is index 1.
        assertEquals(1, pager.getCurrentItem());
        ((SmartTabLayout) next.findViewById(R.id.radiogroup)).getTabAt(2).performClick();
        // Tapping the third stage's tab, which has not started, shows a refusal toast, and the
        // pager stays on stage 1.
        AppFlow.awaitToast(next.getString(R.string.plan_npstart));
        assertEquals(1, pager.getCurrentItem());
    }

    /** The question list of stage i of the plan screen. */
    private static RecyclerView stage(DetailActivity plan, int i) {
        // Takes the stage's page fragment from the pager's adapter by position and finds the
        // question RecyclerView in that page's view.
        ViewPager pager = (ViewPager) plan.findViewById(R.id.contentViewPagerExam);
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        return (RecyclerView) page.getView().findViewById(R.id.recyclerlist);
    }
}
