/*
 * Exercises two search screens through Robolectric, against the StandInServer rule: the course
 * search opened from the home page's right button and the Q&A search opened from the Q&A square's
 * menu. submit types a key and fires the keyboard's search action. QATest.open then follows to the
 * result screen, whose listSearch rows are read through QATest.rows by texts. A key used in one
 * course search comes back as a suggestion in the course search box.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** L: course search from the home page, Q&A search from the Q&A square, and their results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void courseSearchFromTheHomeFindsCoursesAndKeepsTheKey() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        DetailActivity search = homeSearch(main);
        GridView categories = (GridView) search.findViewById(R.id.gridview);
        // The category grid is filled from the server, so the test waits for its six entries.
        AppFlow.waitUntil("course categories", () -> categories.getAdapter().getCount() == 6);
        assertEquals("通用技能", gridText(categories, 0));

        // A key of one space counts as empty: it only toasts search_empty and starts no result
        // screen.
        submit(search, " ");
        assertEquals(search.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        submit(search, "沟通");
        DetailActivity results = QATest.open(search);
        ListView list = (ListView) results.findViewById(R.id.listSearch);
        AppFlow.waitUntil("results", () -> QATest.rows(list).getCount() > 0);
        assertEquals(Arrays.asList("高效沟通技巧"), texts(list, R.id.course_title));
        AppFlow.tapRow(list, list.getHeaderViewsCount());   // opens the course
        assertTrue(AppFlow.nextScreen(results) instanceof CMCourseInfoFragment);

        // When the search is opened again, the box suggests only 沟通, since the blank key was not
        // kept.
        DetailActivity again = homeSearch(main);
        AutoCompleteTextView edit = (AutoCompleteTextView) again.findViewById(R.id.edit);
        assertEquals(1, edit.getAdapter().getCount());
        assertEquals("沟通", edit.getAdapter().getItem(0));
        GridView grid = (GridView) again.findViewById(R.id.gridview);
        AppFlow.waitUntil("course categories", () -> grid.getAdapter().getCount() == 6);
        AppFlow.tapRow(grid, 3);   // 安全合规
        // A category tap lists that category's courses, with the category name as the title.
        DetailActivity category = QATest.open(again);
        ListView courses = (ListView) category.findViewById(R.id.listSearch);
        AppFlow.waitUntil("category results", () -> QATest.rows(courses).getCount() > 0);
        assertEquals("安全合规", ((TextView) category.findViewById(R.id.titletext)).getText().toString());
        assertEquals(Arrays.asList("信息安全意识", "数据保密规范"), texts(courses, R.id.course_title));
    }

    @Test
    public void aKeyWithoutMatchesSaysSo() {
        DetailActivity search = homeSearch(AppFlow.signedIn("zhangsan"));
        submit(search, "区块链");
        DetailActivity results = QATest.open(search);
        // With no match, the result screen toasts searchempty and its list stays empty.
        AppFlow.waitUntil("no results", () -> results.getString(R.string.searchempty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, QATest.rows((ListView) results.findViewById(R.id.listSearch)).getCount());
    }

    @Test
    public void qaSearchFromTheSquareTakesAHotKey() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "问答广场");
        DetailActivity square = QATest.open(main);
        // QATest.menu picks the qasearch item of the square's menu, which starts the Q&A search
        // screen.
        QATest.menu(square, R.id.qasearch);
        DetailActivity search = QATest.open(square);

        submit(search, "");
        assertEquals(search.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        List<View> hot = new ArrayList<View>();
        // On each check the lambda idles the looper for 300 ms before looking. findViewsWithText
        // adds every view under the pager whose text contains 考试, ignoring case.
        AppFlow.waitUntil("hot keys", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the screen draws them after 300 ms
            search.findViewById(R.id.contentViewPagerSearch).findViewsWithText((ArrayList<View>) hot, "考试", View.FIND_VIEWS_WITH_TEXT);
            return !hot.isEmpty();
        });
        hot.get(0).performClick();
        AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.edit);
        assertEquals("考试", edit.getText().toString());
        // This is the same search action as submit but without setting the text, so the key the
        // hot-key tap put there is used.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();

        DetailActivity results = QATest.open(search);
        ListView list = (ListView) results.findViewById(R.id.listSearch);
        AppFlow.waitUntil("results", () -> QATest.rows(list).getCount() > 0);
        // Both questions contain 考试; the tap below opens the first one's detail screen.
        assertEquals(Arrays.asList("信息安全考试可以考几次？", "考试中途断网会怎样？"), texts(list, R.id.question));
        AppFlow.tapRow(list, list.getHeaderViewsCount());
        DetailActivity detail = QATest.open(results);
        assertEquals("信息安全考试可以考几次？", ((TextView) detail.findViewById(R.id.question)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The home page's search button: the course search screen. */
    private static DetailActivity homeSearch(CMMainUI main) {
        // Only a home-page fragment that has a view is used; without one the test fails with "no
        // home page".
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CMHomePageFragment && f.getView() != null) {
                f.getView().findViewById(R.id.rightbutton).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return QATest.open(main);
            }
        }
        throw new AssertionError("no home page");
    }

    /** Types the key into the search box and presses the keyboard's search key. */
    private static void submit(DetailActivity search, String key) {
        AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.edit);
        // The key goes in as given, spaces included. The idle lets the screen react before the
        // caller checks toasts or started screens.
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        // Each row is read as the adapter draws it, so rows out of sight are included.
        for (int i = 0; i < QATest.rows(list).getCount(); i++) {
            out.add(((TextView) QATest.rows(list).getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String gridText(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.gridtext)).getText().toString();
    }
}
