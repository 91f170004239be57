/*
 * Robolectric tests that drive the course features through the real screens: the course tab's
 * paged lists, the category tree, course info actions, subjects, tags, recent learning,
 * favourites, downloads, and the web, PDF, audio and Flash players. Each test signs in with
 * AppFlow and navigates by tapping views. It polls with AppFlow.waitUntil for asynchronous loads,
 * then checks lists, toasts, started intents and pushed fragments. The StandInServer rule answers
 * the app's requests and the files the tests fetch directly. The helpers at the end pair the
 * fragment recorded in CMGlobal with the DetailActivity that shows it, and read rows by their
 * TBrowserItem titles so header and footer rows never count.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Courses: browser, category tree, course info, opening items and the other course lists, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    /**
     * As a JUnit rule, the server is set up before each test and torn down after it. Every test
     * therefore starts from the same course, comment and rating data, even though some tests
     * change it.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void courseTabListsTheNewestCoursesPagesAndOpensACourse() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "课程");
        ListView list = page(main);
        // titles counts only TBrowserItem rows. The refresh header and the "more" footer never add
        // to the ten, so the wait ends only when a full first page has arrived.
        AppFlow.waitUntil("first page", () -> titles(list).size() == 10);
        assertEquals(Arrays.asList("信息安全意识", "高效沟通技巧", "Excel 数据处理入门"), titles(list).subList(0, 3));
        loadMore(list);
        AppFlow.waitUntil("second page", () -> titles(list).size() == 11);
        assertEquals("Word 长文档排版", titles(list).get(10));

        AppFlow.tapRow(list, rowOf(list, "高效沟通技巧"));
        CMCourseInfoFragment info = screen(main, CMCourseInfoFragment.class);
        // The null check lets the poll keep going until the courseware list can be found, rather
        // than failing on a missing view. The count of two is the coursewares of this course.
        AppFlow.waitUntil("course", () -> info.getView().findViewById(R.id.listcourseware) != null
                && ((ListView) info.getView().findViewById(R.id.listcourseware)).getAdapter().getCount() == 2);
        assertEquals("高效沟通技巧", text(info, R.id.course_title));
    }

    @Test
    public void searchButtonOfTheCourseTabOpensTheCourseSearch() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "课程");
        // The left button of the course tab is its search entry. It pushes a new screen rather
        // than starting a separate activity, so AppFlow.nextScreen finds the search fragment.
        tab(main).getView().findViewById(R.id.leftbutton).performClick();
        assertEquals(CMSearchNewFragment.class, AppFlow.nextScreen(main).getClass());
    }

    @Test
    public void hotTabOrdersByViewsAndNewsListsTheNewsOfTheAppsTab() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "课程");
        CMBrowserNewFragment tab = tab(main);
        ((android.support.v4.view.ViewPager) tab.getView().findViewById(R.id.contentViewPagerCourse)).setCurrentItem(1);
        // Idling the main looper lets the ViewPager finish the switch and update the visible hints
        // of its pages. page(main) then picks the hot page and not the newest one.
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.waitUntil("hot courses", () -> titles(page(main)).size() == 10);
        assertEquals(Arrays.asList("Excel 数据处理入门", "高效沟通技巧", "信息安全意识"), titles(page(main)).subList(0, 3));

        AppFlow.tapAppsRow(main, "新闻资讯");
        CMBrowserNewFragment news = screen(main, CMBrowserNewFragment.class);
        ListView list = page(news);
        AppFlow.waitUntil("news", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("2024 年度学习节开幕", "信息安全考试安排通知"), titles(list));
        AppFlow.tapRow(list, rowOf(list, "2024 年度学习节开幕"));
        // The news list is hosted in a DetailActivity, so the next screen is read from the news
        // fragment's own activity rather than from the main UI.
        assertEquals(CMWmlFragment.class, AppFlow.nextScreen(news.getActivity()).getClass());
    }

    @Test
    public void categoryTreeOpensTheTabbedListOfANode() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.selectTab(main, "课程");
        tab(main).getView().findViewById(R.id.rightbutton).performClick();
        CMBrowserCategoryFragment tree = screen(main, CMBrowserCategoryFragment.class);
        android.widget.ExpandableListView groups = (android.widget.ExpandableListView) tree.getView().findViewById(R.id.list_browser_category);
        AppFlow.waitUntil("categories", () -> groups.getExpandableListAdapter().getGroupCount() == 2);
        // With group 0 expanded, flat position 0 is the group row and position 1 is its first
        // child. Idling first makes the child rows exist before the click.
        groups.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        groups.performItemClick(groups, 1, 0);   // the first child of 通用技能
        // The tree itself is shown in a DetailActivity, so the node's screen is followed from the
        // tree's activity. The title view must show the child's name.
        CMBrowserFragment node = screen(tree.getActivity(), CMBrowserFragment.class);
        assertEquals("沟通表达", text(node, R.id.titletext));
        ListView list = page(node);
        // The node's list holds five courses in this exact order. They include 高效沟通技巧, which other
        // tests open from the course tab.
        AppFlow.waitUntil("courses of the node", () -> titles(list).size() == 5);
        assertEquals(Arrays.asList("高效沟通技巧", "商务邮件写作", "会议组织与主持", "客户拜访礼仪", "时间管理"), titles(list));
    }

    @Test
    public void courseInfoTakesAConfirmedStarRatingThatShowsAgain() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "高效沟通技巧");
        RatingBar stars = (RatingBar) info.getView().findViewById(R.id.ratMyStar);
        // Before any rating the bar is editable. Setting four stars does not store anything yet;
        // it raises a confirmation dialog, and only its OK button sends the rating.
        assertFalse(stars.isIndicator());
        stars.setRating(4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        tapText(confirm.getWindow().getDecorView(), main.getString(R.string.OK));
        AppFlow.waitUntil("rating stored", () -> main.getString(R.string.ratingstarsuccess).equals(ShadowToast.getTextOfLatestToast()));

        CMCourseInfoFragment again = openCourse(main, "高效沟通技巧");
        RatingBar shown = (RatingBar) again.getView().findViewById(R.id.ratMyStar);
        // On a second opening the stored four stars come back from the server, and the bar becomes
        // an indicator, so the same user cannot rate again.
        AppFlow.waitUntil("rating shown", () -> shown.getRating() == 4f);
        assertTrue(shown.isIndicator());
    }

    @Test
    public void aLikeCountsOnceAndTheCourseShowsItLiked() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "商务邮件写作");
        TextView likes = (TextView) info.getView().findViewById(R.id.pv);
        // The like count starts at 45 for this course. One click stores a like, and on reopening
        // it reads 46, with the view marked selected and disabled so a second like cannot be sent.
        assertEquals("45", likes.getText().toString());
        likes.performClick();
        AppFlow.waitUntil("like stored", () -> main.getString(R.string.ratingsuccess).equals(ShadowToast.getTextOfLatestToast()));

        CMCourseInfoFragment again = openCourse(main, "商务邮件写作");
        TextView shown = (TextView) again.getView().findViewById(R.id.pv);
        AppFlow.waitUntil("like shown", () -> "46".equals(shown.getText().toString()));
        assertTrue(shown.isSelected());
        assertFalse(shown.isEnabled());
    }

    @Test
    public void aCommentFromTheCourseRaisesItsCommentCount() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "高效沟通技巧");
        // The comment count is read before commenting, so the check at the end is relative. It
        // holds whatever count the server starts with.
        int before = info.item.GetCommentcount();
        info.getView().findViewById(R.id.commentbutton).performClick();
        // peek leaves the intent in the started-activity queue, so screen can still follow it into
        // the DetailActivity. The same intent is needed later to hand back the result.
        Intent request = shadowOf(info.getActivity()).peekNextStartedActivity();
        CMCommentFragment comments = screen(main, CMCommentFragment.class);
        ListView list = (ListView) comments.getView().findViewById(R.id.list);
        // This course starts with two comments; posting one raises the list to three.
        AppFlow.waitUntil("comments", () -> list.getAdapter().getCount() == 2);
        ((EditText) comments.getView().findViewById(R.id.edit)).setText("学到了倾听的技巧。");
        comments.getView().findViewById(R.id.replaycomit).performClick();
        AppFlow.waitUntil("comment listed", () -> list.getAdapter().getCount() == 3);
        Activity shown = comments.getActivity();
        // Going back finishes the comment activity with a result. Robolectric does not route it to
        // the caller by itself, so receiveResult hands the code and intent to the info activity by
        // hand, and only then is the count raised by one.
        shown.onBackPressed();
        assertTrue(shown.isFinishing());
        shadowOf(info.getActivity()).receiveResult(request, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        assertEquals(before + 1, info.item.GetCommentcount());
    }

    @Test
    public void examOfACourseOpensItsCoverAndACourseWithoutOneSaysSo() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "高效沟通技巧");
        // A course without an exam only shows the noexamid toast and pushes nothing. A course with
        // one opens CMSurveyMedelFragment with mode 6 and the exam's id e1.
        info.getView().findViewById(R.id.exambutton).performClick();
        assertEquals(main.getString(R.string.noexamid), ShadowToast.getTextOfLatestToast());

        CMCourseInfoFragment security = openCourse(main, "信息安全意识");
        security.getView().findViewById(R.id.exambutton).performClick();
        BaseFragment cover = AppFlow.nextScreen(security.getActivity());
        assertEquals(CMSurveyMedelFragment.class, cover.getClass());
        assertEquals(6, cover.getArguments().getInt("mode"));
        assertEquals("e1", cover.getArguments().getString("id"));
    }

    @Test
    public void eachCoursewareTypeOpensItsScreen() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // This course has five coursewares, one of each kind the info screen handles: web page,
        // PDF, audio, Flash, and one type it does not open.
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        ListView wares = (ListView) info.getView().findViewById(R.id.listcourseware);
        Activity host = info.getActivity();

        AppFlow.tapRow(wares, 0);
        BaseFragment web = AppFlow.nextScreen(host);
        assertEquals(CMWmlFragment.class, web.getClass());
        // The web row pushes CMWmlFragment with the file's server URL plus a sid query of word
        // characters. The port is matched loosely because it comes from the running server.
        assertTrue(web.getArguments().getString("sUrl"), web.getArguments().getString("sUrl").matches("http://127\\.0\\.0\\.1:\\d+/files/w51\\.html\\?sid=\\w+"));
        AppFlow.tapRow(wares, 1);
        BaseFragment pdf = AppFlow.nextScreen(host);
        assertEquals(CMPDFViewFragment.class, pdf.getClass());
        assertTrue(pdf.getArguments().getString("sUrl").contains("/files/w52.pdf?sid="));
        AppFlow.tapRow(wares, 2);
        // Audio does not push a fragment. It starts CMVideoUI as its own activity and passes the
        // MIME type in the "type" extra.
        Intent audio = shadowOf(host).getNextStartedActivity();
        assertEquals(CMVideoUI.class.getName(), audio.getComponent().getClassName());
        assertEquals("audio/aac", audio.getStringExtra("type"));

        AppFlow.tapRow(wares, 3);
        // Without the Flash player package the row only toasts notflash. After the package is
        // installed in the shadow package manager, the same row starts CMFlashUI with the page URL
        // in its extra.
        assertEquals(main.getString(R.string.notflash), ShadowToast.getTextOfLatestToast());
        PackageInfo flash = new PackageInfo();
        flash.packageName = "com.adobe.flashplayer";
        // The ApplicationInfo carries the same package name as the PackageInfo, so a lookup by
        // package name finds a complete entry.
        flash.applicationInfo = new ApplicationInfo();
        flash.applicationInfo.packageName = flash.packageName;
        shadowOf(host.getPackageManager()).installPackage(flash);
        AppFlow.tapRow(wares, 3);
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(CMFlashUI.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("com.soldenor.mlplayer.CMWmlUI.url").contains("/files/w54.html?sid="));

        AppFlow.tapRow(wares, 4);
        // A courseware type the screen does not know only shows the nottype toast.
        assertEquals(main.getString(R.string.nottype), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subjectsOfTheHomePageListTheirCoursesAndExams() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The home page fragment is already among the main UI's fragments after sign-in. Its
        // subject module appears only once its modules load, which is why subjectModule returns
        // null until then.
        Fragment home = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CMHomePageFragment).findFirst().get();
        AppFlow.waitUntil("home modules", () -> subjectModule(home) != null);
        tapText(subjectModule(home), "精品专题");
        CMSubjectListFragment subjects = screen(main, CMSubjectListFragment.class);
        ListView list = (ListView) subjects.getView().findViewById(R.id.list_subject_title);
        // Four rows are the refresh header, the two subjects and the footer. getItem(1) is
        // therefore the first subject.
        AppFlow.waitUntil("subjects", () -> list.getAdapter().getCount() == 4);   // the refresh header, two subjects, the footer
        assertEquals("新员工成长专题", ((com.soldenor.mlplayer.business.TSubjectListiItem) list.getAdapter().getItem(1)).GetTitle());
        AppFlow.tapRow(list, 1);
        CMCourseDetailFragment subject = screen(subjects.getActivity(), CMCourseDetailFragment.class);
        ListView courses = (ListView) subject.getView().findViewById(R.id.lv_list_course_detail);
        AppFlow.waitUntil("subject courses", () -> titles(courses).size() == 3);
        assertEquals(Arrays.asList("高效沟通技巧", "商务邮件写作", "移动学习平台使用指南"), titles(courses));

        subject.getView().findViewById(R.id.startexam).performClick();
        CMSubjectExamFragment exams = screen(subject.getActivity(), CMSubjectExamFragment.class);
        ListView examList = (ListView) exams.getView().findViewById(R.id.list);
        // Three rows are the header, the one exam and the footer. The exam cover opens with mode 5
        // and id e3, unlike the course exam's mode 6.
        AppFlow.waitUntil("subject exams", () -> examList.getAdapter().getCount() == 3);   // header, exam, footer
        assertEquals("沟通技巧结业考试", ((com.soldenor.mlplayer.business.TExamListItem) examList.getAdapter().getItem(1)).GetTitle());
        AppFlow.tapRow(examList, 1);
        BaseFragment cover = AppFlow.nextScreen(exams.getActivity());
        assertEquals(CMSurveyMedelFragment.class, cover.getClass());
        assertEquals(5, cover.getArguments().getInt("mode"));
        assertEquals("e3", cover.getArguments().getString("id"));

        // Row 2 of the subject list is the second subject, which has no courses. Its detail screen
        // shows the searchfail toast and lists no titles.
        AppFlow.tapRow(list, 2);
        CMCourseDetailFragment empty = screen(subjects.getActivity(), CMCourseDetailFragment.class);
        AppFlow.waitUntil("empty subject", () -> main.getString(R.string.searchfail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, titles((ListView) empty.getView().findViewById(R.id.lv_list_course_detail)).size());
    }

    @Test
    public void aTagOfACourseListsTheCoursesWithIt() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "信息安全意识");
        TextView tag = (TextView) info.getView().findViewById(R.id.coureinfo_title_tag);
        // The tag text arrives with the course details, so the test waits for 必修 before tapping.
        // The tagged list then holds the two courses carrying that tag.
        AppFlow.waitUntil("tag", () -> "必修".equals(tag.getText().toString()));
        tag.performClick();
        TagCourseFragment tagged = screen(info.getActivity(), TagCourseFragment.class);
        ListView list = (ListView) tagged.getView().findViewById(R.id.list);
        AppFlow.waitUntil("tagged courses", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("信息安全意识", "移动学习平台使用指南"), titles(list));
        AppFlow.tapRow(list, rowOf(list, "移动学习平台使用指南"));
        assertEquals(CMCourseInfoFragment.class, AppFlow.nextScreen(tagged.getActivity()).getClass());
    }

    @Test
    public void aTagWithoutCoursesSaysTheCategoryIsEmpty() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The tag screen is pushed directly with a name and an id. The tag m2 has no courses, so
        // its only visible result is the category_empty toast.
        main.PushFragmentToDetails(TagCourseFragment.newInstance("精品", "m2"));
        screen(main, TagCourseFragment.class);
        AppFlow.waitUntil("empty", () -> main.getString(R.string.category_empty).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recentLearningListsTheLatestFirstAndOpensAgain() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "学习记录");
        CMRecentContentFragment recent = screen(main, CMRecentContentFragment.class);
        ListView list = (ListView) recent.getView().findViewById(R.id.list);
        AppFlow.waitUntil("recent", () -> titles(list).size() == 2);
        // The two recent courses are listed with the latest first. A row also shows the
        // courese_learned label joined with a space to the learned time, here thirty minutes.
        assertEquals(Arrays.asList("高效沟通技巧", "Excel 数据处理入门"), titles(list));
        assertTrue(hasText(list, main.getString(R.string.courese_learned) + " 30分钟"));
        AppFlow.tapRow(list, rowOf(list, "Excel 数据处理入门"));
        CMCourseInfoFragment info = screen(recent.getActivity(), CMCourseInfoFragment.class);
        assertEquals("Excel 数据处理入门", text(info, R.id.course_title));
    }

    @Test
    public void favouriteOfACourseShowsInTheFavouritesAndALongPressDeletesIt() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "时间管理");
        info.getView().findViewById(R.id.favoritebutton).performClick();
        AppFlow.waitUntil("favourite", () -> main.getString(R.string.favoritesuccess).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful favourite, the button stays selected. The favourites screen then
        // lists exactly this one course.
        assertTrue(info.getView().findViewById(R.id.favoritebutton).isSelected());

        AppFlow.tapMenuRow(main, "我的收藏");
        CMFavoriteFragment favorites = screen(main, CMFavoriteFragment.class);
        ListView list = (ListView) favorites.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("时间管理"), titles(list));
        AppFlow.tapRow(list, rowOf(list, "时间管理"));
        assertEquals(CMCourseInfoFragment.class, AppFlow.nextScreen(favorites.getActivity()).getClass());

        int row = rowOf(list, "时间管理");
        // Context item 2 is the row's delete action here, as the test name states. The
        // AdapterContextMenuInfo carries the row's view, position and id as a long press would.
        // Idling lets the list refresh to empty.
        favorites.onContextItemSelected(menuItem(2, new android.widget.AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, titles(list).size());
    }

    @Test
    public void contentListShowsACategoryAndSaysWhenItIsEmpty() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The content screen takes a title, a category id and the kind "course". Category cc21
        // holds two courses; cc22 holds none and yields the category_empty toast.
        main.PushFragmentToDetails(CMContentFragment.newInstance("信息安全", "cc21", "course"));
        CMContentFragment content = screen(main, CMContentFragment.class);
        ListView list = (ListView) content.getView().findViewById(R.id.listContent);
        AppFlow.waitUntil("content", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("信息安全意识", "数据保密规范"), titles(list));
        AppFlow.tapRow(list, rowOf(list, "数据保密规范"));
        assertEquals(CMCourseInfoFragment.class, AppFlow.nextScreen(content.getActivity()).getClass());

        main.PushFragmentToDetails(CMContentFragment.newInstance("合规制度", "cc22", "course"));
        screen(main, CMContentFragment.class);
        AppFlow.waitUntil("empty", () -> main.getString(R.string.category_empty).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadOfACourseLandsInTheDownloadFolderWithPauseResumeAndDelete() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        info.getView().findViewById(R.id.downbutton).performClick();
        // Adding a download only queues it and toasts adddownsucc. Nothing is fetched until the
        // expand button on the download row is pressed.
        assertEquals(main.getString(R.string.adddownsucc), ShadowToast.getTextOfLatestToast());

        AppFlow.tapMenuRow(main, "我的下载");
        CMCourseDownloadFragment downloads = screen(main, CMCourseDownloadFragment.class);
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) downloads.getView().findViewById(R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // getGroupView is asked for a fresh row, with no view to reuse, so the row reflects the
        // current download state without waiting for the list to lay out.
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertTrue(hasText(group, "移动学习平台使用指南"));
        com.soldenor.mlplayer.business.CMCourseDownload loader = com.soldenor.mlplayer.business.CMCourseDownload.GetInstance();
        // Status values are read straight from the CMCourseDownload singleton. The test pins only
        // the values seen before starting, after pausing, and once finished.
        assertEquals(4, loader.Status(0));
        View button = group.findViewById(R.id.expand);
        button.performClick();   // start
        button.performClick();   // pause
        assertEquals(2, loader.Status(0));
        button.performClick();   // resume
        // The third click resumes the download. The wait ends when the loader reports the finished
        // status, and the files then sit under filesDir/dld/download, one folder per courseware
        // id.
        AppFlow.waitUntil("downloaded", () -> loader.Status(0) == 3);
        java.io.File root = new java.io.File(main.getFilesDir(), "dld/download");
        assertTrue(new java.io.File(root, "w51/w51.html").isFile());
        // The group row, rendered again, shows the course_down string filled with 100%.
        assertTrue(hasText(list.getExpandableListAdapter().getGroupView(0, false, null, list), main.getString(R.string.course_down, "100%")));

        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the PDF courseware. A downloaded PDF opens from its file path in the download
        // folder, not from a server URL. Child 4 is the unknown type, which only toasts.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.downlinear).performClick();
        BaseFragment pdf = AppFlow.nextScreen(downloads.getActivity());
        assertEquals(CMPDFViewFragment.class, pdf.getClass());
        assertEquals(new java.io.File(root, "w52/w52.pdf").getPath(), pdf.getArguments().getString("sUrl"));
        list.getExpandableListAdapter().getChildView(0, 4, false, null, list).findViewById(R.id.downlinear).performClick();
        assertEquals(main.getString(R.string.nottype), ShadowToast.getTextOfLatestToast());

        // Context item 1 over the packed position of group 0 deletes the whole download. This
        // empties the loader and removes the courseware's folder from disk.
        downloads.onContextItemSelected(menuItem(1, new android.widget.ExpandableListView.ExpandableListContextMenuInfo(group,
                android.widget.ExpandableListView.getPackedPositionForGroup(0), 0)));
        assertEquals(0, loader.GetItemCount());
        assertFalse(new java.io.File(root, "w51").exists());
    }


    // ------------------------------------------------------------------ players

    @Test
    public void webCoursewareLoadsFromTheServerFollowsItsLinksAndReportsTheStudyTime() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        ListView wares = (ListView) info.getView().findViewById(R.id.listcourseware);
        AppFlow.tapRow(wares, 0);
        // detail builds the DetailActivity from the intent the info activity started, so the
        // WebView and its clients are real objects whose shadows can be queried.
        ActivityController<DetailActivity> page = detail(info.getActivity());
        WebView web = (WebView) page.get().findViewById(com.emm.sdk.R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/w51\\.html\\?sid=\\w+"));
        // The URL the WebView loaded is fetched over HTTP here, which checks that the server
        // really serves the page with its heading.
        assertTrue(fetch(url).contains("平台功能概览"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads nothing by itself, so onPageFinished is called by hand. The
        // page-finished state is what the study report depends on.
        client.onPageFinished(web, url);

        // Each row gives a ulp link, the simple name of the fragment it must push, the argument
        // key it must fill, and that argument's value. For example, gotoqa with id q1 must push
        // CMQDetailFragment whose questionid is q1.
        String[][] links = {{"ulp://gotoclass?id=c1", "CMCourseInfoFragment", "id", "c1"},
                {"ulp://gotocourseware?id=w11", "CMWmlFragment", "sId", "w11"},
                {"ulp://gotonews?id=n1", "CMWmlFragment", "sId", "n1"},
                {"ulp://gotosurvey?id=s1", "CMSurveyMedelFragment", "id", "s1"},
                {"ulp://gotoexam?id=e1", "CMSurveyMedelFragment", "id", "e1"},
                {"ulp://gotoexercise?id=x1", "CMSurveyMedelFragment", "id", "x1"},
                {"ulp://gotoqa?id=q1", "CMQDetailFragment", "questionid", "q1"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            BaseFragment next = AppFlow.nextScreen(page.get());
            assertEquals(link[0], link[1], next.getClass().getSimpleName());
            assertEquals(link[0], link[3], next.getArguments().getString(link[2]));
        }
        // A link to a media file on the server is not pushed as a screen; it starts CMVideoUI.
        client.shouldOverrideUrlLoading(web, url.replace("w51.html", "w12.mp4"));
        assertEquals(CMVideoUI.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
        Object images = shadowOf(web).getJavascriptInterface("imagelistener");
        // replaceAll drops everything from w51.html to the end, including the query. The picture
        // is therefore ad1.png in the same server folder.
        String picture = url.replaceAll("w51\\.html.*", "ad1.png");
        // The JavaScript interface is reached by reflection, because only its registered object is
        // at hand here. getTotalImage sets the page's image list, and openImage then pushes the
        // image viewer.
        images.getClass().getMethod("getTotalImage", String[].class).invoke(images, (Object) new String[] {picture});
        images.getClass().getMethod("openImage", String.class).invoke(images, picture);
        assertEquals(CMQdeletImageFragement.class, AppFlow.nextScreen(page.get()).getClass());

        // This is real time, not looper time: the study period is measured by the clock.
        // Destroying the activity afterwards sends the report.
        Thread.sleep(2100);   // the page counts as studied after two seconds
        page.pause().stop().destroy();
        // Once reported, courseware row 0 on the info screen reads courese_learned. Recent
        // learning grows from two to three entries, with this course first.
        AppFlow.waitUntil("studied", () -> main.getString(R.string.courese_learned).equals(
                ((TextView) wares.getAdapter().getView(0, null, wares).findViewById(R.id.textlearn)).getText().toString()));
        AppFlow.tapMenuRow(main, "学习记录");
        ListView recent = (ListView) screen(main, CMRecentContentFragment.class).getView().findViewById(R.id.list);
        AppFlow.waitUntil("recent", () -> titles(recent).size() == 3);
        assertEquals("移动学习平台使用指南", titles(recent).get(0));
    }

    @Test
    public void aWebPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        WebView web = (WebView) courseware(main, 0).get().findViewById(com.emm.sdk.R.id.webview);
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // The prompt only raises a dialog; the callback is not called until a button is tapped.
        // answers records each decision in order: Cancel gives false, OK gives true.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.test", callback);
        assertTrue(answers.isEmpty());
        AppFlow.tapDialogButton(main.getString(com.emm.sdk.R.string.cancel));
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.test", callback);
        AppFlow.tapDialogButton(main.getString(R.string.OK));
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void aWebCoursewareLeftBeforeItsPageLoadedReportsNoStudy() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The page is left without onPageFinished ever being called, so no study time is reported,
        // and the row of the reopened course shows no courese_learned label.
        courseware(main, 0).pause().stop().destroy();
        // the engine runs its requests in order: the course loads again after any report
        ListView wares = (ListView) openCourse(main, "移动学习平台使用指南").getView().findViewById(R.id.listcourseware);
        assertFalse(hasText(wares.getAdapter().getView(0, null, wares), main.getString(R.string.courese_learned)));
    }

    @Test
    public void aNewsCommentIsCheckedForLengthAndCounted() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "新闻资讯");
        CMBrowserNewFragment news = screen(main, CMBrowserNewFragment.class);
        ListView list = page(news);
        AppFlow.waitUntil("news", () -> titles(list).size() == 2);
        AppFlow.tapRow(list, rowOf(list, "2024 年度学习节开幕"));
        ActivityController<DetailActivity> page = detail(news.getActivity());
        DetailActivity act = page.get();
        act.findViewById(R.id.rightbutton).performClick();   // the comment bar
        EditText edit = (EditText) act.findViewById(R.id.edit);
        // Whitespace alone counts as empty and is refused with content_isempty. Nothing is posted,
        // so the count button stays unchanged.
        edit.setText("   ");
        act.findViewById(R.id.replaycomit).performClick();
        assertEquals(main.getString(R.string.content_isempty), ShadowToast.getTextOfLatestToast());
        // A new char array holds NUL characters, and replace turns all 501 of them into 学. That is
        // one character over the limit of 500 that the content_over toast names.
        edit.setText(new String(new char[501]).replace('\0', '学'));
        act.findViewById(R.id.replaycomit).performClick();
        assertEquals(main.getString(R.string.content_over, 500), ShadowToast.getTextOfLatestToast());
        edit.setText("期待今年的学习节。");
        act.findViewById(R.id.replaycomit).performClick();
        Button count = (Button) act.findViewById(R.id.wmbutton);
        // The comment button's label is the count followed by the coursecomment text. It becomes
        // "1" plus that text once the post succeeds.
        AppFlow.waitUntil("comment counted", () -> ("1" + main.getString(R.string.coursecomment)).equals(count.getText().toString()));
        count.performClick();
        CMCommentFragment comments = screen(act, CMCommentFragment.class);
        ListView shown = (ListView) comments.getView().findViewById(R.id.list);
        AppFlow.waitUntil("comment listed", () -> shown.getAdapter().getCount() == 1);
        // A comment row shows the poster's display name, a colon and a space, then the text.
        assertTrue(hasText(shown.getAdapter().getView(0, null, shown), "张三: 期待今年的学习节。"));
        page.pause().stop().destroy();
    }

    @Test
    public void aCommentOnACoursewarePageOrItsPdfRaisesTheCountOnItsButton() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        String one = "1" + main.getString(R.string.coursecomment);
        // Row 0 is the web page and row 1 the PDF. Both start at a count of zero and reach one
        // after a comment made through the "more" menu.
        for (int row = 0; row < 2; row++) {   // the web page, then the PDF
            ActivityController<DetailActivity> page = courseware(main, row);
            Button count = (Button) page.get().findViewById(R.id.wmbutton);
            assertEquals("0" + main.getString(R.string.coursecomment), count.getText().toString());
            menu(page.get(), main.getString(R.string.courese_comment));
            ((EditText) page.get().findViewById(R.id.edit)).setText("讲解清楚，收获很大。");
            page.get().findViewById(R.id.replaycomit).performClick();
            AppFlow.waitUntil("comment counted", () -> one.equals(count.getText().toString()));
            page.pause().stop().destroy();
            // Opening the courseware again fetches its count anew, so the label must come from the
            // server's stored count rather than from the destroyed page.
            ActivityController<DetailActivity> again = courseware(main, row);   // as the server counts it now
            assertEquals(one, ((Button) again.get().findViewById(R.id.wmbutton)).getText().toString());
            again.pause().stop().destroy();
        }
    }

    @Test
    public void coursewareMenuLikesOnceFavouritesAndShares() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        AppFlow.tapRow((ListView) info.getView().findViewById(R.id.listcourseware), 0);
        ActivityController<DetailActivity> page = detail(info.getActivity());
        DetailActivity act = page.get();
        menu(act, main.getString(R.string.like));
        AppFlow.waitUntil("liked", () -> main.getString(R.string.ratingsuccess).equals(ShadowToast.getTextOfLatestToast()));
        // A second like on the same courseware is refused with the duplicaterating toast instead
        // of being counted again.
        menu(act, main.getString(R.string.like));
        assertEquals(main.getString(R.string.duplicaterating), ShadowToast.getTextOfLatestToast());
        menu(act, main.getString(R.string.courese_favorate));
        assertEquals(main.getString(R.string.favoritesuccess), ShadowToast.getTextOfLatestToast());
        // The favourite is stored under the page's own title, taken from the loaded page, not
        // under the course's title.
        assertEquals("平台功能概览", com.soldenor.mlplayer.business.CMFavorites.GetInstance().get(0).GetTitle());
        menu(act, main.getString(com.emm.sdk.R.string.share));
        // Sharing pushes CMInteractiveFragment from the player's activity.
        assertEquals(com.soldenor.mlplayer.hudong.CMInteractiveFragment.class, AppFlow.nextScreen(act).getClass());
        page.pause().stop().destroy();
    }

    @Test
    public void downloadedCoursewareIsServedFromTheDownloadFolderOnly() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        info.getView().findViewById(R.id.downbutton).performClick();
        com.soldenor.mlplayer.business.CMCourseDownload loader = com.soldenor.mlplayer.business.CMCourseDownload.GetInstance();
        AppFlow.tapMenuRow(main, "我的下载");
        CMCourseDownloadFragment downloads = screen(main, CMCourseDownloadFragment.class);
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) downloads.getView().findViewById(R.id.list);
        // Pressing the expand button of group 0 starts the download. The test waits for the
        // finished status before opening anything offline.
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.expand).performClick();
        AppFlow.waitUntil("downloaded", () -> loader.Status(0) == 3);

        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.downlinear).performClick();
        ActivityController<DetailActivity> page = detail(downloads.getActivity());
        WebView web = (WebView) page.get().findViewById(com.emm.sdk.R.id.webview);
        // A downloaded web courseware is loaded from the app's local HTTP server, under a path
        // made of its id folder and file name with a trailing slash.
        assertEquals("http://127.0.0.10:8000/w51/w51.html/", shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("平台功能概览"));
        // The PDF is served as raw bytes, so its body begins with the PDF header.
        assertTrue(fetch("http://127.0.0.10:8000/w52/w52.pdf").startsWith("%PDF"));
        // Paths that climb above the download folder, plain or percent-encoded, get no 200 answer,
        // so fetch returns null.
        assertEquals(null, fetch("http://127.0.0.10:8000/../mlplayer/settings.json"));
        assertEquals(null, fetch("http://127.0.0.10:8000/%2e%2e/mlplayer/settings.json"));
        page.pause().stop().destroy();

        // Child 5 is a courseware package. Its root URL answers with a page framing the package's
        // index.html, which carries the package's own title.
        list.getExpandableListAdapter().getChildView(0, 5, false, null, list).findViewById(R.id.downlinear).performClick();
        ActivityController<DetailActivity> pack = detail(downloads.getActivity());
        WebView packWeb = (WebView) pack.get().findViewById(com.emm.sdk.R.id.webview);
        assertEquals("http://127.0.0.10:8000/", shadowOf(packWeb).getLastLoadedUrl());
        assertTrue(fetch("http://127.0.0.10:8000/").contains("<iframe src=\"/w56/index.html\">"));
        assertTrue(fetch("http://127.0.0.10:8000/w56/index.html").contains("安全上网课件包"));
        pack.pause().stop().destroy();
    }

    @Test
    public void pdfCoursewareOpensWithItsPagesAndPageIndicator() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        AppFlow.tapRow((ListView) info.getView().findViewById(R.id.listcourseware), 1);
        ActivityController<DetailActivity> page = detail(info.getActivity());
        DetailActivity act = page.get();
        TextView current = (TextView) act.findViewById(R.id.current_page);
        // The indicator text has a leading space and counts pages from one: " 1 / 3" once the
        // three-page PDF is open.
        AppFlow.waitUntil("pdf loaded", () -> " 1 / 3".equals(current.getText().toString()));
        act.findViewById(R.id.next_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 2 / 3", current.getText().toString());
        // From page 2, the first press goes to page 1 and the second wraps to the last page, so
        // the indicator reads " 3 / 3".
        act.findViewById(R.id.pre_page).performClick();
        act.findViewById(R.id.pre_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 3 / 3", current.getText().toString());
        menu(act, main.getString(R.string.courese_favorate));
        assertEquals(main.getString(R.string.favoritesuccess), ShadowToast.getTextOfLatestToast());
        page.pause().stop().destroy();
    }

    @Test
    public void audioPlaysThroughTheCachingProxyAndReportsItsProgressAtTheEnd() throws Exception {
        // Every data source reports a 3000 ms duration, so the player knows when playback ends.
        // The five seconds of looper time later are enough to reach that end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        AppFlow.tapRow((ListView) info.getView().findViewById(R.id.listcourseware), 2);
        Intent intent = shadowOf(info.getActivity()).getNextStartedActivity();
        ActivityController<CMVideoUI> video = Robolectric.buildActivity(CMVideoUI.class, intent).setup();
        // Looper time, not real time, lets the player's delayed start run before its data source
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));   // playing starts
        // The expected proxy URL is built the same way the player builds it: the sid is added to
        // the intent's url first, then it is mapped through the caching proxy.
        String proxied = CMMPlayer.getProxy(main).getProxyUrl(new com.soldenor.mlplayer.business.CMGeneral().FormatUrlBySID(intent.getStringExtra("url")));
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(proxied),
                shadowOf(com.gsyvideo.GSYVideoManager.instance().getMediaPlayer()).getDataSource());
        // Fetching through the proxy returns the whole 559-byte file and fills the video-cache
        // folder, which lives in the external cache dir when there is one and otherwise in the
        // internal cache dir.
        byte[] audio = fetchBytes(proxied);
        assertEquals(559, audio.length);
        java.io.File cache = new java.io.File(main.getExternalCacheDir() != null ? main.getExternalCacheDir() : main.getCacheDir(), "video-cache");
        assertTrue(cache.list().length > 0);

        // One real second passes so that the listening time is measured. Looper time then runs the
        // player to the end, and reaching the end reports the progress that marks row 2 as
        // learned.
        Thread.sleep(1100);   // a second of listening
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));   // to the end
        AppFlow.waitUntil("studied", () -> hasText(((ListView) info.getView().findViewById(R.id.listcourseware)).getAdapter()
                .getView(2, null, (ListView) info.getView().findViewById(R.id.listcourseware)), main.getString(R.string.courese_learned)));
        video.pause().stop().destroy();
    }

    @Test
    public void playersSendAUserWhoIsNotSignedInBackToTheLogin() {
        // With the login flag cleared, both players start CMLoginUI when created, whatever their
        // intent carries.
        CMGlobal.getInstance().mLoginUIData.mblogin = false;
        Intent video = new Intent().putExtra("url", "http://127.0.0.1/files/w12.mp4");
        CMVideoUI player = Robolectric.buildActivity(CMVideoUI.class, video).setup().get();
        assertEquals(CMLoginUI.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        CMFlashUI flash = Robolectric.buildActivity(CMFlashUI.class, new Intent()).setup().get();
        assertEquals(CMLoginUI.class.getName(), shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flashCoursewareLoadsItsPageFromTheServer() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        PackageInfo flash = new PackageInfo();
        flash.packageName = "com.adobe.flashplayer";
        flash.applicationInfo = new ApplicationInfo();
        flash.applicationInfo.packageName = flash.packageName;
        shadowOf(main.getPackageManager()).installPackage(flash);
        AppFlow.tapRow((ListView) info.getView().findViewById(R.id.listcourseware), 3);
        // follow takes the intent the info activity started and shows CMFlashUI. The page it loads
        // must embed the shockwave MIME type.
        CMFlashUI player = AppFlow.follow(info.getActivity(), CMFlashUI.class);
        WebView web = (WebView) player.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/w54\\.html\\?sid=\\w+"));
        assertTrue(fetch(url).contains("application/x-shockwave-flash"));
    }

    @Test
    public void repliesToACommentListTakeARepliesAndALikeOnce() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMCourseInfoFragment info = openCourse(main, "高效沟通技巧");
        info.getView().findViewById(R.id.commentbutton).performClick();
        CMCommentFragment comments = screen(main, CMCommentFragment.class);
        ListView list = (ListView) comments.getView().findViewById(R.id.list);
        AppFlow.waitUntil("comments", () -> list.getAdapter().getCount() == 2);
        // Row 1 is the older of the course's two comments. It already has one reply, shown as the
        // poster's name followed by the text.
        AppFlow.tapRow(list, 1);   // 李四's, the older one
        CMCommentRepalyListFragment replies = screen(comments.getActivity(), CMCommentRepalyListFragment.class);
        ListView shown = (ListView) replies.getView().findViewById(R.id.list);
        AppFlow.waitUntil("replies", () -> shown.getAdapter().getCount() == 1);
        assertTrue(hasText(shown.getAdapter().getView(0, null, shown), "张三: 同感，尤其是倾听部分。"));
        EditText edit = (EditText) replies.getView().findViewById(R.id.edit);
        edit.setText("  ");
        replies.getView().findViewById(R.id.replaycomit).performClick();
        assertEquals(main.getString(R.string.content_isempty), ShadowToast.getTextOfLatestToast());
        edit.setText("谢谢分享。");
        replies.getView().findViewById(R.id.replaycomit).performClick();
        AppFlow.waitUntil("reply listed", () -> shown.getAdapter().getCount() == 2);

        replies.getView().findViewById(R.id.pv).performClick();
        // A like on the comment sets RESULT_OK on the replies activity. The poll also guards
        // against the fragment being detached from its activity.
        AppFlow.waitUntil("liked", () -> replies.getActivity() != null && shadowOf(replies.getActivity()).getResultCode() == Activity.RESULT_OK);
        // The comment list was not refreshed after the like, so the same row opens again, and the
        // server refuses the second like with commentlikdupli.
        AppFlow.tapRow(list, 1);   // the same comment again, from the list as it was
        CMCommentRepalyListFragment again = screen(comments.getActivity(), CMCommentRepalyListFragment.class);
        again.getView().findViewById(R.id.pv).performClick();
        AppFlow.waitUntil("second like", () -> main.getString(R.string.commentlikdupli).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCommentReplyNoticeOpensTheRepliesOfItsComment() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        Bundle notice = new Bundle();   // what a coursecommentreply push hands on: the comment's id only
        notice.putString("mid", "cm1");
        notice.putString("sflag", "course");
        // A notice passes only the comment id and its kind. The replies screen must load the
        // comment text and its replies itself from that id.
        main.PushFragmentToDetails(CMCommentRepalyListFragment.newInstance(notice));
        CMCommentRepalyListFragment replies = screen(main, CMCommentRepalyListFragment.class);
        AppFlow.waitUntil("comment", () -> "案例很实用，推荐。".equals(text(replies, R.id.comment)));
        ListView shown = (ListView) replies.getView().findViewById(R.id.list);
        AppFlow.waitUntil("replies", () -> shown.getAdapter().getCount() == 1);
    }

    // ------------------------------------------------------------------ helpers

    /** The DetailActivity that from started, with its screen, shown; its controller to end it. */
    private static ActivityController<DetailActivity> detail(Activity from) {
        // The intent must name DetailActivity. setup then runs it through create, start and
        // resume, and idling lets the pushed screen draw before the controller is returned for
        // tearing down.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Courseware row of 移动学习平台使用指南, opened from the course tab: its page shown. */
    private static ActivityController<DetailActivity> courseware(CMMainUI main, int row) {
        // Each call opens the course again from the course tab, so every page starts from a
        // freshly loaded info screen.
        CMCourseInfoFragment info = openCourse(main, "移动学习平台使用指南");
        AppFlow.tapRow((ListView) info.getView().findViewById(R.id.listcourseware), row);
        return detail(info.getActivity());
    }

    /** Opens the player's "more" menu and taps its row with this title. */
    private static void menu(Activity player, String title) {
        // The right button shows a PopupWindow. Robolectric keeps the latest one on the
        // application's shadow, which is where its list of rows is found.
        player.findViewById(R.id.rightbutton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is rendered fresh and matched by exact text. The first match is clicked,
            // and a missing title fails the test.
            if (hasText(rows.getAdapter().getView(i, null, rows), title)) {
                rows.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** The body of an HTTP GET, null unless it answers 200. */
    private static String fetch(String url) throws IOException {
        // A null body means the answer was not 200; otherwise the bytes are decoded as UTF-8.
        byte[] body = fetchBytes(url);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any code other than 200 gives null without reading the body. A failed connection
            // throws IOException instead, and disconnect runs in every case.
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, so the loop copies blocks of up to
                // 4096 bytes until then.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /** The course tab's browser. */
    private static CMBrowserNewFragment tab(CMMainUI main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a browser that has a view counts, so a CMBrowserNewFragment without a view is
            // passed over.
            if (f instanceof CMBrowserNewFragment && f.getView() != null) {
                return (CMBrowserNewFragment) f;
            }
        }
        throw new AssertionError("no course tab");
    }

    /** Signed in, the course tab's list, the course tapped: its info screen with its coursewares loaded. */
    private static CMCourseInfoFragment openCourse(CMMainUI main, String title) {
        // The course tab is selected only when no course browser is showing, so a test that has
        // already opened it is not sent through the tab again.
        if (main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CMBrowserNewFragment && f.getView() != null)) {
            AppFlow.selectTab(main, "课程");
        }
        ListView list = page(main);
        // Ten titles means the first page has arrived. rowOf searches only loaded rows, so the
        // course must be on that page.
        AppFlow.waitUntil("courses", () -> titles(list).size() >= 10);
        AppFlow.tapRow(list, rowOf(list, title));
        CMCourseInfoFragment info = screen(main, CMCourseInfoFragment.class);
        ListView wares = (ListView) info.getView().findViewById(R.id.listcourseware);
        // A count above zero means the course's coursewares are in, so callers can tap a
        // courseware row at once.
        AppFlow.waitUntil("course " + title, () -> wares.getAdapter().getCount() > 0);
        return info;
    }

    /** The first row of the home page's subject module (its heading, 精品专题, and the user's subjects), null before it loads. */
    private static View subjectModule(Fragment home) {
        // Every view under the home page is checked. The first ListView holding a TRootItem of
        // type "subject" is the module list, and its row is rendered to reach the inner dataList.
        for (View v : AppFlow.allViews(home.getView())) {
            ListAdapter modules = v instanceof ListView ? ((ListView) v).getAdapter() : null;
            for (int i = 0; modules != null && i < modules.getCount(); i++) {
                if (modules.getItem(i) instanceof com.soldenor.mlplayer.business.TRootItem
                        && ((com.soldenor.mlplayer.business.TRootItem) modules.getItem(i)).GetType().equals("subject")) {
                    View row = modules.getView(i, null, (ListView) v);
                    ListView grid = (ListView) row.findViewById(R.id.dataList);
                    return grid.getAdapter().getView(0, null, grid);
                }
            }
        }
        return null;
    }

    private static boolean hasText(View root, String text) {
        for (View v : AppFlow.allViews(root)) {
            // The match is on the whole text, so a label that only contains the text does not
            // count.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** A context-menu row with this id over menuInfo, as a long press selects it. */
    private static MenuItem menuItem(int id, ContextMenu.ContextMenuInfo menuInfo) {
        // Only getItemId and getMenuInfo answer; every other method returns null. A call that
        // returns a primitive would therefore throw when the null is unboxed.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? menuInfo : null);
    }

    /** The list of the course tab's current page. */
    private static ListView page(CMMainUI main) {
        return page(tab(main));
    }

    /** The list of a tabbed browser's current page. */
    private static ListView page(Fragment browser) {
        for (Fragment inner : browser.getChildFragmentManager().getFragments()) {
            // The ViewPager marks its current page with the user-visible hint. The first child
            // that has the hint and a view gives the list.
            if (inner.getUserVisibleHint() && inner.getView() != null) {
                return (ListView) inner.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no page");
    }

    /** Titles of the browser items a list shows. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Rows of other item types, such as the refresh header and the footer, are skipped.
            if (a.getItem(i) instanceof TBrowserItem) {
                out.add(((TBrowserItem) a.getItem(i)).GetTitle());
            }
        }
        return out;
    }

    private static int rowOf(ListView list, String title) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // The first row with an exactly equal title wins; the test fails if no row matches.
            if (a.getItem(i) instanceof TBrowserItem && ((TBrowserItem) a.getItem(i)).GetTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the list's footer, "查看更多", as the user does at the end of the list. */
    private static void loadMore(ListView list) {
        ListAdapter a = list.getAdapter();
        // The footer is the adapter's last row. The second view in its tree must be visible, which
        // shows that the list offers more to load.
        View footer = a.getView(a.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, AppFlow.allViews(footer).get(1).getVisibility());
        footer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view under root that shows this text. */
    private static void tapText(View root, String text) {
        for (View v : AppFlow.allViews(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                View target = v;
                // The text may sit inside a clickable container, so the walk climbs to the first
                // clickable ancestor. It stops at the root, whose parent is not a View.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The screen that from started in a DetailActivity, checked to be of class cls, shown. */
    private static <T extends BaseFragment> T screen(Activity from, Class<T> cls) {
        // The fragment is read from CMGlobal before following the intent, since the push records
        // it there and the DetailActivity only shows it. Idling afterwards lets the shown screen
        // start its loads.
        BaseFragment fragment = CMGlobal.getInstance().mDetailFragment;
        AppFlow.follow(from, DetailActivity.class);
        assertEquals(cls, fragment.getClass());
        shadowOf(Looper.getMainLooper()).idle();
        return cls.cast(fragment);
    }

    private static String text(Fragment f, int id) {
        // The view with this id must be a TextView in the fragment's view; its text is returned as
        // a string.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
