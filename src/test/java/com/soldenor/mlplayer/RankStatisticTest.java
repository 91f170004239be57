/*
 * Drives the rankings and learning-statistics screens of a signed-in app through Robolectric,
 * against the StandInServer rule's data, and checks what each list row shows. Each test opens a
 * screen from the apps tab, then follows each DetailActivity that screen starts with show and
 * reads its list once rows reports the expected data-row count. Clicks inside rows go one level
 * deeper. The helpers work in a fixed order: rows waits for the count, row scrolls a data row into
 * sight and returns its laid-out view, and texts reads that row's TextViews by id. Dates are set
 * by real touch events on the date dialog's wheels.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.datepicker.WheelView;

import me.maxwin.view.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rankings and learning statistics, from the apps tab, against the e-learning server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RankStatisticTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void rankingsShowPeopleByCreditAndDepartmentsDrillDown() {
        // The 排行榜 row of the apps tab starts a DetailActivity, and show checks and opens it; its
        // list holds two rows, one opening the person ranking and one the department ranking.
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "排行榜");
        DetailActivity ranks = show(main);
        ListView list = rows(ranks, 2);
        // zhangsan's department: 示范企业 / 市场部, no third level
        assertEquals(Arrays.asList("示范企业", "市场部", "--", "我的排名"),
                texts(row(list, 0), R.id.rankfirstname, R.id.ranksecondname, R.id.rankthirdname, R.id.learn_total_rank));

        // The look button of row 0 opens the person ranking, whose first page holds 10 rows.
        row(list, 0).findViewById(R.id.learn_rank_look).performClick();
        DetailActivity people = show(ranks);
        list = rows(people, 10);
        // The columns are rank, name, department and credit, so ranks 1 and 2 follow credits 4 and
        // 2.
        assertEquals(Arrays.asList("1", "李四", "研发部", "4"), texts(row(list, 0), R.id.rank, R.id.name, R.id.department, R.id.cridet));
        assertEquals(Arrays.asList("2", "张三", "市场部", "2"), texts(row(list, 1), R.id.rank, R.id.name, R.id.department, R.id.cridet));

        // The ranks list is looked up again because the variable now holds the people list; row 1
        // opens the department ranking with three departments.
        row(rows(ranks, 2), 1).findViewById(R.id.learn_rank_look).performClick();
        DetailActivity depts = show(ranks);
        list = rows(depts, 3);
        // Department rows carry rank, name and credit, and rank 3 with credit 0 is the last of the
        // three.
        assertEquals(Arrays.asList("1", "研发部", "5"), texts(row(list, 0), R.id.rank, R.id.departmentlayout, R.id.cridet));
        assertEquals(Arrays.asList("3", "人力资源部", "0"), texts(row(list, 2), R.id.rank, R.id.departmentlayout, R.id.cridet));
        // a leaf department is not clickable
        assertFalse(row(list, 2).findViewById(R.id.departmentlayout).isEnabled());

        // Tapping an enabled department name loads its child groups into the same list, in place.
        // The wait is needed because until the load ends, row 0 still reads the old department.
        row(list, 0).findViewById(R.id.departmentlayout).performClick();
        AppFlow.waitUntil("研发部's groups", () -> texts(row(depts.findViewById(R.id.list), 0), R.id.departmentlayout).equals(Arrays.asList("平台开发组")));
        list = rows(depts, 2);
        assertEquals(Arrays.asList("2", "测试组", "0"), texts(row(list, 1), R.id.rank, R.id.departmentlayout, R.id.cridet));
        // Row 0 of the groups has no lower level, so it is disabled like the leaf department
        // above.
        assertFalse(row(list, 0).findViewById(R.id.departmentlayout).isEnabled());
    }

    @Test
    public void personRankingLoadsItsNextPage() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "排行榜");
        DetailActivity ranks = show(main);
        // Opens the person ranking, as in the first test.
        row(rows(ranks, 2), 0).findViewById(R.id.learn_rank_look).performClick();
        DetailActivity people = show(ranks);
        ListView list = rows(people, 10);
        // the footer: 12 people, 10 a page
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        // The second page of 2 is appended to the first 10 rather than replacing them, so rows
        // waits for 12.
        rows(people, 12);
    }

    @Test
    public void statisticsCountWhatEachUserDidInThePickedPeriod() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The 学习统计 row opens the statistics screen, which first shows the current day for the
        // user's top department.
        AppFlow.tapAppsRow(main, "学习统计");
        DetailActivity stats = show(main);
        // today: nothing was done
        AppFlow.waitUntil("department", () -> text(stats, R.id.textDepartValue).equals("示范企业"));
        // The five columns are name, department, course count, exam count and training count.
        assertEquals(Arrays.asList("张三", "市场部", "0", "0", "0"), statRow(rows(stats, 10), 0));

        // The wheels are set from the date: for 2024/3/1, pickDate rolls the year, month and day
        // wheels to indexes 24, 2 and 0.
        pickDate(stats, R.id.btnDateFrom, "选择开始日期", 2024, 3, 1);
        pickDate(stats, R.id.btnDateTo, "选择结束日期", 2024, 3, 31);
        // The buttons show the picked dates as yyyy/MM/dd, and btnSearch then reloads the counts
        // for that range.
        assertEquals("2024/03/01", text(stats, R.id.btnDateFrom));
        assertEquals("2024/03/31", text(stats, R.id.btnDateTo));
        stats.findViewById(R.id.btnSearch).performClick();
        // zhangsan learnt c1 on 03-05 (c2 on 02-10 is outside), took e2 on 02-21 (outside) and joined t1 on 03-02
        AppFlow.waitUntil("March", () -> statRow((ListView) stats.findViewById(R.id.list), 0).equals(Arrays.asList("张三", "市场部", "1", "0", "1")));
        ListView list = rows(stats, 10);
        assertEquals(Arrays.asList("李四", "研发部", "2", "0", "0"), statRow(list, 1));
        // zhaoliu learnt c4 on 02-28 (outside); sunqi joined t6 on 04-01 (outside)
        assertEquals(Arrays.asList("赵六", "华东销售组", "2", "1", "1"), statRow(list, 2));
        assertEquals(Arrays.asList("孙七", "华东销售组", "0", "0", "0"), statRow(list, 3));
        // A count of 0 leaves its cell disabled, so it opens nothing; row 1 has 0 exams.
        assertFalse(row(list, 1).findViewById(R.id.examnum).isEnabled());

        // Clicking a non-zero count opens a DetailActivity listing what was counted. This row's
        // course count of 2 gives two course rows, each with a title, a category and a date.
        row(list, 2).findViewById(R.id.coursenum).performClick();
        DetailActivity courses = show(stats);
        assertEquals("课程统计", text(courses, R.id.titletext));
        ListView detail = rows(courses, 2);
        assertEquals(Arrays.asList("信息安全意识", "信息安全", "2024-03-15"), texts(row(detail, 0), R.id.text4, R.id.text5, R.id.text6));
        assertEquals(Arrays.asList("高效沟通技巧", "沟通表达", "2024-03-19"), texts(row(detail, 1), R.id.text4, R.id.text5, R.id.text6));

        // The single exam row is checked on all six of its text fields.
        row(list, 2).findViewById(R.id.examnum).performClick();
        DetailActivity exams = show(stats);
        assertEquals(Arrays.asList("信息安全基础考试", "100", "2024-03-18 14:20", "90", "通过", "2"),
                texts(row(rows(exams, 1), 0), R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6));

        // The training row is checked on five fields. Its text7 cell, here 1, opens the courses of
        // that training.
        row(list, 2).findViewById(R.id.trainnum).performClick();
        DetailActivity trainings = show(stats);
        ListView trains = rows(trainings, 1);
        assertEquals(Arrays.asList("销售技能提升培训", "黄梅", "2024-03-12", "1", "1"),
                texts(row(trains, 0), R.id.text1, R.id.text2, R.id.text3, R.id.text7, R.id.text8));
        // of the training's courses c3 and c4, the one learnt in the period
        row(trains, 0).findViewById(R.id.text7).performClick();
        DetailActivity trainCourses = show(trainings);
        assertEquals(Arrays.asList("信息安全意识"), texts(row(rows(trainCourses, 1), 0), R.id.text4));
    }

    @Test
    public void aDepartmentPickedInTheTreeLimitsTheStatistics() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "学习统计");
        DetailActivity stats = show(main);
        AppFlow.waitUntil("department", () -> text(stats, R.id.textDepartValue).equals("示范企业"));
        // Clicking the department value opens the tree panel, whose list shows the children of the
        // top department.
        stats.findViewById(R.id.textDepartValue).performClick();
        View panel = stats.findViewById(R.id.statisticDepartmentContent);
        ListView tree = rows(panel, 3);
        assertEquals(Arrays.asList("市场部", "研发部", "人力资源部"), departs(tree));
        // The child button shows only on a department that has children; 人力资源部 has none, as the
        // ranking showed.
        assertEquals(View.VISIBLE, row(tree, 0).findViewById(R.id.orgViewChildBtn).getVisibility());
        assertEquals(View.GONE, row(tree, 2).findViewById(R.id.orgViewChildBtn).getVisibility());

        // At the top level goAbove does not move; it only toasts alreadlyTop.
        panel.findViewById(R.id.goAbove).performClick();
        assertEquals(stats.getString(R.string.alreadlyTop), ShadowToast.getTextOfLatestToast());

        // tapRow takes an adapter position, so the header count is added to reach data row 0. The
        // pick writes the path into the value, with top and child joined by a slash.
        AppFlow.tapRow(tree, tree.getHeaderViewsCount());
        assertEquals("示范企业/市场部", text(stats, R.id.textDepartValue));
        // the pick closes the tree; opened again, it shows the groups of the picked department
        stats.findViewById(R.id.textDepartValue).performClick();
        AppFlow.waitUntil("市场部's groups", () -> departs(tree).equals(Arrays.asList("华东销售组", "华南销售组")));

        // With 市场部 picked, the search lists only users under it or its groups: five here, in list
        // order.
        stats.findViewById(R.id.btnSearch).performClick();
        ListView list = rows(stats, 5);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            names.add(statRow(list, i).get(0));
        }
        assertEquals(Arrays.asList("张三", "赵六", "孙七", "周八", "黄梅"), names);
    }

    @Test
    public void aRefreshOfTheTreeReloadsTheDepartmentItShows() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "学习统计");
        DetailActivity stats = show(main);
        AppFlow.waitUntil("department", () -> text(stats, R.id.textDepartValue).equals("示范企业"));
        stats.findViewById(R.id.textDepartValue).performClick();
        ListView tree = rows(stats.findViewById(R.id.statisticDepartmentContent), 3);
        // Unlike a row tap, the child button opens the department inside the tree and keeps the
        // panel open.
        row(tree, 0).findViewById(R.id.orgViewChildBtn).performClick();
        AppFlow.waitUntil("市场部's groups", () -> departs(tree).equals(Arrays.asList("华东销售组", "华南销售组")));
        ((XListView) tree).showHeadViewForRefresh();
        // Adapter position 0 is the refresh header. When its first child's height is back to 0 the
        // refresh is over, and the tree must still show the same department's groups, not the top
        // level.
        ViewGroup header = (ViewGroup) tree.getAdapter().getView(0, null, tree);
        AppFlow.waitUntil("refreshed", () -> header.getChildAt(0).getLayoutParams().height == 0);
        assertEquals(Arrays.asList("华东销售组", "华南销售组"), departs(tree));
    }

    /** Opens the date dialog of the button and picks the day by rolling the wheels with the finger. */
    private static void pickDate(Activity stats, int button, String title, int year, int month, int day) {
        // The button opens a dialog, which ShadowDialog.getLatestDialog returns; its title tells
        // the start-date dialog from the end-date one.
        stats.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The wheels are zero-based, with year 2000 at index 0: 2024/3/31 rolls to 24, 2 and 30.
        roll((WheelView) dialog.findViewById(R.id.year), year - 2000);
        roll((WheelView) dialog.findViewById(R.id.month), month - 1);
        roll((WheelView) dialog.findViewById(R.id.date), day - 1);
        // btnEnter confirms, and the main looper is idled so the button text is set before the
        // caller reads it.
        dialog.findViewById(R.id.btnEnter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the wheel by whole rows until item index is in the middle, then holds still and lifts the finger. */
    private static void roll(WheelView wheel, int index) {
        // The row height is 16sp in pixels times 2.4, truncated; at a scale of 1 that is 38.4, so
        // 38 pixels.
        int rowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, wheel.getResources().getDisplayMetrics()) * 2.4f);
        float from = 1000;
        // Dragging up moves to later items. Going from item 0 to index 24 moves the finger from y
        // 1000 to 1000 - 24 * 38 = 88.
        float to = from - (index - wheel.getCurrentItem()) * rowHeight;
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t. The first move comes 50 ms after it, and the
        // second repeats the same point at 1000 ms, so the finger is still before the lift; the
        // assert then checks the wheel stopped on index.
        touch(wheel, t, t, MotionEvent.ACTION_DOWN, from);
        touch(wheel, t, t + 50, MotionEvent.ACTION_MOVE, to);
        touch(wheel, t, t + 1000, MotionEvent.ACTION_MOVE, to);
        touch(wheel, t, t + 1000, MotionEvent.ACTION_UP, to);
        assertEquals(index, wheel.getCurrentItem());
    }

    private static void touch(View view, long down, long time, int action, float y) {
        // x stays at 10 and meta state at 0; only y, the action and the event time change between
        // calls.
        MotionEvent e = MotionEvent.obtain(down, time, action, 10, y, 0);
        view.dispatchTouchEvent(e);
        // recycle gives the event back to the pool that obtain took it from, once dispatch is
        // done.
        e.recycle();
    }

    private static List<String> statRow(ListView list, int i) {
        // The order matches the columns asserted in the tests.
        return texts(row(list, i), R.id.name, R.id.depart, R.id.coursenum, R.id.examnum, R.id.trainnum);
    }

    /** The tree's rows as its adapter draws them: a pick closes the panel, whose list is then no longer laid out. */
    private static List<String> departs(ListView tree) {
        List<String> out = new ArrayList<String>();
        // Positions are offset by the header count, and data excludes headers and footers, so the
        // loop covers data rows only.
        for (int i = 0; i < data(tree); i++) {
            out.addAll(texts(tree.getAdapter().getView(tree.getHeaderViewsCount() + i, null, tree), R.id.orgTitle));
        }
        return out;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen that from handed to the DetailActivity it started, shown (AppFlow.show takes the started intent twice). */
    private static DetailActivity show(Activity from) {
        // peekNextStartedActivity leaves the intent in place for AppFlow.follow. Its hash extra, 0
        // if absent, must equal the hashCode of CMGlobal's mDetailFragment.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(CMGlobal.getInstance().mDetailFragment.hashCode(), intent.getIntExtra("hash", 0));
        return AppFlow.follow(from, DetailActivity.class);
    }

    /** The list of the screen once it holds n rows. */
    private static ListView rows(Activity screen, int n) {
        return rows(screen.getWindow().getDecorView(), n);
    }

    private static ListView rows(View screen, int n) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The data-row count must equal n exactly, with headers and footers excluded; a list that
        // never holds exactly n rows never passes.
        AppFlow.waitUntil(n + " rows", () -> data(list) == n);
        return list;
    }

    private static int data(ListView list) {
        // For example, a list with one header, one footer and 10 people has getCount 12, which
        // gives 10.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row view of data row i, scrolled into sight. */
    private static View row(View list, int i) {
        ListView l = (ListView) list;
        int position = l.getHeaderViewsCount() + i;
        // Only a row outside the visible range is scrolled to, and the looper is then idled so the
        // new children are laid out.
        if (position < l.getFirstVisiblePosition() || position > l.getLastVisiblePosition()) {
            l.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Children are indexed from the first visible position, so position 12 with 10 first
        // visible is child 2.
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    private static List<String> texts(View row, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            // Each id must name a TextView inside the row; otherwise the cast or the null lookup
            // fails the test.
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }
}
