/*
 * Drives the exam centre, exam covers, exam and exercise pagers and survey screens under
 * Robolectric, and checks what the user sees against data served by the `server` rule. Each test
 * starts from a signed-in main screen. The Screen helpers open and close DetailActivity instances
 * by hand: open() builds the activity from the last intent the opener started, and back() hands
 * the child's result to the parent and resumes it. The main looper only runs on idle() or inside a
 * waitUntil poll, so every tap is followed by one of them before anything is asserted.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Exam centre, cover, taking an exam or exercise, filling a survey and the survey list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExamCenterTest {

    /**
     * Started around each test; it serves every exam, exercise and survey asserted below, and its
     * url() is the prefix that ranking and survey-result links must carry.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    // ------------------------------------------------------------------ exam centre

    @Test
    public void examCentreListsTheUsersExamsAndExercisesInItsTabs() {
        // main() returns a screen without a controller, so open() and back() never pause or resume
        // the main activity.
        Screen main = main();
        CMExamCenterFragment centre = examCentre(main);
        // The tab argument is a string resource id, matched against each tab fragment's "index"
        // argument.
        ListView all = tabList(centre, R.string.examlist);
        awaitRows(all, 3);
        assertEquals(Arrays.asList("沟通技巧结业考试", "信息安全基础考试", "产品知识季度测评"), titles(all));
        // row() joins every visible text view, so the trailing "|" comes from a third text view
        // that is visible but empty for an exam with attempts left.
        assertEquals("信息安全基础考试|应考2次，已考0次|", row(all, 1));
        assertEquals("产品知识季度测评|成绩：85，完成时间：2024-02-21 10:30|已通过", row(all, 2));

        tapTab(centre, "未完成");
        // The undone tab leaves out the third exam, the one the first tab shows as passed.
        ListView undone = tabList(centre, R.string.examlist_uncomplete);
        awaitRows(undone, 2);
        assertEquals(Arrays.asList("沟通技巧结业考试", "信息安全基础考试"), titles(undone));

        // the exercises page by ten: the footer loads the eleventh
        tapTab(centre, "练习");
        ListView exercises = tabList(centre, R.string.exercisecategory);
        awaitRows(exercises, 10);
        assertEquals("信息安全每日一练|已完成1题，共3题|", row(exercises, 0));
        // getAdapter() still includes the footer, so its last position is the load-more view.
        // rowCount() unwraps to the data rows, so the count goes from 10 to 11 once the second
        // page arrives.
        ListAdapter withFooter = exercises.getAdapter();
        withFooter.getView(withFooter.getCount() - 1, null, exercises).performClick();
        awaitRows(exercises, 11);
        assertEquals("沟通技巧练习一", titles(exercises).get(10));
    }

    @Test
    public void aTrainingsExamAndSurveyTabsListThatTrainingsOnly() {
        // The inner exam page is pushed directly with training id "t1", so only that training's
        // exams should reach the list.
        Screen main = main();
        // the inner pages a training's Exam and Survey tabs show (CMMyTrainTabStripFragment)
        Bundle train = new Bundle();
        // The survey report fragment reads "mode" and "id" from this bundle; with the training id
        // set, the test expects a single undone survey.
        train.putInt("mode", 1);
        train.putString("id", "t1");
        ((BaseActivity) main.activity()).PushFragmentToDetails(
                CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(null, R.string.examlist, 1, "t1", "新员工入职培训"));
        // PushFragmentToDetails starts a detail activity from main, which open() takes as the next
        // activity started for a result.
        Screen exams = open(main);
        ListView list = (ListView) exams.activity().findViewById(R.id.list);
        awaitRows(list, 1);
        assertEquals(Arrays.asList("沟通技巧结业考试"), titles(list));

        ((BaseActivity) main.activity()).PushFragmentToDetails(CMSurveyReportFragment.newInstance(train));
        Screen surveys = open(main);
        ListView undone = surveyList(surveys, 0);
        awaitRows(undone, 1);
        assertEquals(Arrays.asList("员工满意度调查"), titles(undone));
    }

    // ------------------------------------------------------------------ cover

    @Test
    public void coverShowsTheRulesAndTheRankingAndStartingOfflineGivesNetworkerr() {
        Screen main = main();
        // Row 1 is the exam with 2 attempts and none used, so the cover offers to start it.
        Screen cover = openExam(main, 1);
        assertEquals("信息安全基础考试", text(cover, R.id.title));
        assertEquals("应考2次，已考0次", text(cover, R.id.need_text));
        List<String> rules = texts(cover.activity().findViewById(R.id.content));
        // The rules are label and value text views side by side; containsAll checks that they are
        // present, not the order they appear in.
        assertTrue(rules.toString(), rules.containsAll(Arrays.asList("考试时长", "30分钟", "总分", "100", "剩余考试次数", "2")));
        Button start = (Button) cover.activity().findViewById(R.id.button);
        assertEquals("开始考试", start.getText().toString().trim());

        // the ranking: the server's page of the exam, with the session
        Button rank = (Button) cover.activity().findViewById(R.id.rightbutton);
        assertEquals("排行榜", rank.getText().toString());
        rank.performClick();
        idle();
        Screen ranking = open(cover);
        String url = ranking.fragment().getArguments().getString("sUrl");
        assertTrue(url, url.startsWith(server.url() + "/examrank?id=e1") && url.contains("sid="));
        // Going back resumes the cover, so the start button below acts on a live activity.
        back(ranking, cover);

        // With the session id cleared, starting fails with the networkerr toast.
        // getNextStartedActivity is null because open() already drained the ranking intent.
        CMSettings.GetInstance().SetSID("");
        start.performClick();
        idle();
        assertEquals(cover.activity().getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cover.activity()).getNextStartedActivity());
    }

    @Test
    public void anExamWithoutAttemptsLeftOpensItsPaperForReview() {
        // Row 2 is the passed exam with no attempts left. Its cover shows the score with one
        // decimal (85.0), while the list row showed 85.
        Screen cover = openExam(main(), 2);
        assertEquals("成绩：85.0，完成时间：2024-02-21 10:30", text(cover, R.id.need_text));
        assertEquals("已通过", text(cover, R.id.textTag));
        Button view = (Button) cover.activity().findViewById(R.id.button);
        assertEquals("查看试卷", view.getText().toString());
        view.performClick();
        idle();
        Screen paper = open(cover);
        // The paper opens in review mode: question 1 is judged right with option 1 checked, and
        // question 2 is judged wrong and shows the correct option.
        awaitQuestions(paper, 2);
        View q1 = page(paper, 0);
        assertEquals("回答正确", text(q1, R.id.answerjudge));
        assertTrue(((ListView) q1.findViewById(R.id.list)).isItemChecked(1));
        paper.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals("回答错误", text(page(paper, 1), R.id.answerjudge));
        assertEquals("正确答案：A", text(page(paper, 1), R.id.rightanswer));
    }

    // ------------------------------------------------------------------ taking an exam

    @Test
    public void anExamIsAnsweredCommittedAfterItsConfirmationAndScoredByTheServer() {
        Screen main = main();
        Screen cover = openExam(main, 1);
        cover.activity().findViewById(R.id.button).performClick();
        idle();
        Screen exam = open(cover);
        awaitQuestions(exam, 4);
        // The countdown starts at the cover's 30-minute duration. It does not move here because
        // idle() never advances the looper clock.
        assertEquals("30:00", text(exam, R.id.time));
        View q1 = page(exam, 0);
        assertEquals("[单选题]收到要求提供密码的邮件应当？", text(q1, R.id.txtquestion));
        assertEquals(Arrays.asList("A. 直接回复密码", "B. 向信息安全部门报告"), options(q1));

        // On the first question the previous button does not move the pager; it shows the
        // survey_begin toast.
        exam.activity().findViewById(R.id.butlast).performClick();
        idle();
        assertEquals(exam.activity().getString(R.string.survey_begin), ShadowToast.getTextOfLatestToast());

        // a single choice moves on at once; Q2 wrong, the multiple choice and the text right
        AppFlow.tapRow((ListView) q1.findViewById(R.id.list), 1);
        // Choosing an option on a single-choice question moves the pager to the next page without
        // pressing next.
        assertEquals(1, pager(exam).getCurrentItem());
        AppFlow.tapRow((ListView) page(exam, 1).findViewById(R.id.list), 1);
        ListView q3 = (ListView) page(exam, 2).findViewById(R.id.list);
        // Question 3 takes several choices, so tapping does not advance and next must be pressed.
        AppFlow.tapRow(q3, 0);
        AppFlow.tapRow(q3, 2);
        exam.activity().findViewById(R.id.butnext).performClick();
        idle();
        ((EditText) page(exam, 3).findViewById(R.id.edtanswer)).setText("信息安全部");

        // answers stay while moving back and forth
        exam.activity().findViewById(R.id.butlast).performClick();
        idle();
        assertTrue(q3.isItemChecked(0) && !q3.isItemChecked(1) && q3.isItemChecked(2));
        exam.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals("信息安全部", text(page(exam, 3), R.id.edtanswer));

        // the answer card: all four answered; a cell jumps to its question
        Screen sheet = openAnswerCard(exam);
        // The card text begins with the totals: 4 questions and 4 answered, followed by the time
        // left.
        assertTrue(text(sheet, R.id.exam_textviewone), text(sheet, R.id.exam_textviewone).startsWith("共4道题，已答4道，"));
        // Tapping grid cell 1 finishes the card with a result; back() hands it to the exam, which
        // jumps the pager to index 1.
        AppFlow.tapRow((android.widget.AdapterView<?>) sheet.activity().findViewById(R.id.exam_gridview), 1);
        back(sheet, exam);
        assertEquals(1, pager(exam).getCurrentItem());

        sheet = openAnswerCard(exam);
        // The submit button asks for confirmation first. The commit runs only after "确定交卷", and
        // the success dialog then appears asynchronously.
        sheet.activity().findViewById(R.id.rightbuttonexecise).performClick();
        idle();
        assertEquals("确定要交卷吗？", dialogTitle());
        tapDialog("确定交卷");
        AppFlow.waitUntil("commit", () -> "提交成功".equals(dialogTitle()));
        tapDialog(cover.activity().getString(R.string.OK));
        back(sheet, exam);
        back(exam, cover);
        // The cover refreshes after returning. The expected scores fit 25 points per question:
        // three right answers here give 75.0, and one right answer in the failed-commit test gives
        // 25.
        AppFlow.waitUntil("score", () -> text(cover, R.id.need_text).startsWith("成绩：75.0，完成时间："));
        assertEquals("已通过", text(cover, R.id.textTag));
        List<String> rules = texts(cover.activity().findViewById(R.id.content));
        // Remaining attempts drop from 2 to 1 after one committed paper; the value is the text
        // right after its label.
        assertEquals("1", rules.get(rules.indexOf("剩余考试次数") + 1));
    }

    @Test
    public void theAnswerCardShowsTheTimeLeftOfTheExam() {
        Screen cover = openExam(main(), 1);
        cover.activity().findViewById(R.id.button).performClick();
        idle();
        Screen exam = open(cover);
        awaitQuestions(exam, 4);
        String card = text(openAnswerCard(exam), R.id.exam_textviewone);
        // The card may read the timer just before or after a tick, so both 30分0秒 and any 29-minute
        // value are accepted.
        assertTrue(card, card.matches(".*剩余时间(30分0|29分[0-9]+)秒"));
    }

    @Test
    public void aCommitThatCannotReachTheServerIsResubmittedFromTheExamCentreAfterItsConfirmation() {
        Screen main = main();
        Screen cover = openExam(main, 1);
        cover.activity().findViewById(R.id.button).performClick();
        idle();
        Screen exam = open(cover);
        awaitQuestions(exam, 4);
        AppFlow.tapRow((ListView) page(exam, 0).findViewById(R.id.list), 1);
        // Advancing the looper clock by five seconds ticks the countdown from 30:00 to 29:55,
        // showing that the timer runs on main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("29:55", text(exam, R.id.time));

        Screen sheet = openAnswerCard(exam);
        // Port 1 on loopback refuses the connection, so the commit fails. The test expects the
        // property to be read when each request is made, and restores it before the resubmit.
        System.setProperty("mlplayer.server.url", "http://127.0.0.1:1/api");
        sheet.activity().findViewById(R.id.rightbuttonexecise).performClick();
        idle();
        tapDialog("确定交卷");
        AppFlow.waitUntil("failed commit", () -> "试卷提交失败".equals(dialogTitle()));
        System.setProperty("mlplayer.server.url", server.url());
        tapDialog("取消");
        back(sheet, exam);
        back(exam, cover);
        // The unsent paper is still pending, so the cover offers to continue the exam instead of
        // starting it.
        assertEquals("继续考试", ((Button) cover.activity().findViewById(R.id.button)).getText().toString().trim());
        back(cover, main);

        // the undone tab offers the failed paper again, to be sent after the confirmation
        CMExamCenterFragment centre = examCentre(main);
        // Switching away and back to the undone tab re-enters it, which raises the resubmit prompt
        // for the failed paper.
        tapTab(centre, "已完成");
        tapTab(centre, "未完成");
        assertEquals("试卷《信息安全基础考试》提交失败，是否重新提交？", dialogTitle());
        tapDialog("重新提交");
        AppFlow.waitUntil("resubmitted", () -> "提交成功".equals(dialogTitle()));
        tapDialog(main.activity().getString(R.string.OK));
        // After the resubmit, the exam leaves the undone list and shows in the completed tab with
        // its score of 25.
        AppFlow.waitUntil("undone list", () -> titles(tabList(centre, R.string.examlist_uncomplete)).equals(Arrays.asList("沟通技巧结业考试")));
        tapTab(centre, "已完成");
        AppFlow.waitUntil("score", () -> row(tabList(centre, R.string.examlist_completed), 1).startsWith("信息安全基础考试|成绩：25，"));
    }

    @Test
    public void anExamBeyondItsAttemptsIsRefused() {
        // main() signs in, which gives CMExam the session it needs for the request.
        main();
        // Final so that the anonymous listeners can add to it; both listeners write into the same
        // list.
        final List<Integer> results = new ArrayList<Integer>();
        CMExam exam = new CMExam();
        exam.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {
            }

            @Override
            public void OnUpdateDataFinish(int result) {
                results.add(result);
            }
        }, new IMCommon.IMSimpleResultListener() {
            @Override
            public void OnRequestFinish(int result) {
                results.add(result);
            }
        });
        // "e2" is the exam with no attempts left, so the first reported result must be the single
        // value -42.
        exam.StartExam("e2");
        AppFlow.waitUntil("start", () -> results.size() == 1);
        assertEquals(Arrays.asList(-42), results);
    }

    // ------------------------------------------------------------------ exercise and its wrong questions

    @Test
    public void anExerciseShowsItsAnswersAndKeepsTheWrongQuestionsForTheirOwnSet() {
        Screen main = main();
        CMExamCenterFragment centre = examCentre(main);
        tapTab(centre, "练习");
        ListView exercises = tabList(centre, R.string.exercisecategory);
        awaitRows(exercises, 10);
        // Position 1 holds the first exercise row, the one with 1 of 3 questions done.
        AppFlow.tapRow(exercises, 1);
        Screen cover = open(main);
        assertEquals("已完成1题，共3题，正确率0.00%", text(cover, R.id.need_text));
        Button wrong = (Button) cover.activity().findViewById(R.id.rightbutton);
        // The wrong-question button is hidden while the set is empty, but performClick still runs
        // its handler, which shows the "no wrong questions" toast.
        assertFalse(wrong.isShown());
        wrong.performClick();
        assertEquals("没有错题", ShadowToast.getTextOfLatestToast());

        // a choice shows at once whether it was right
        cover.activity().findViewById(R.id.button).performClick();
        idle();
        Screen exercise = open(cover);
        awaitQuestions(exercise, 3);
        View q1 = page(exercise, 0);
        // In an exercise a choice is judged at once; option A is wrong here and the correct option
        // B is shown.
        AppFlow.tapRow((ListView) q1.findViewById(R.id.list), 0);
        assertEquals("回答错误", text(q1, R.id.answerjudge));
        assertEquals("正确答案：B", text(q1, R.id.rightanswer));
        back(exercise, cover);
        assertEquals("1", text(cover, R.id.wrongtext));
        // The wrong count becomes 1, while the completion line keeps its earlier numbers.
        assertEquals("已完成1题，共3题，正确率0.00%", text(cover, R.id.need_text));

        // the wrong-question set: answered right now, the toggle takes it out and puts it back
        wrong.performClick();
        idle();
        Screen book = open(cover);
        View w1 = page(book, 0);
        assertEquals("[判断题]公共 Wi-Fi 下可以登录公司系统处理机密文件。", text(w1, R.id.txtquestion));
        // Answering right in the wrong-question set takes the question out, so the toggle offers
        // to add it again. Pressing it twice adds it and removes it, which leaves the set empty
        // and hides the count on the cover.
        AppFlow.tapRow((ListView) w1.findViewById(R.id.list), 1);
        Button toggle = (Button) book.activity().findViewById(R.id.butdo);
        assertEquals("加入错题", toggle.getText().toString());
        toggle.performClick();
        assertEquals("移出错题", toggle.getText().toString());
        toggle.performClick();
        back(book, cover);
        assertFalse(cover.activity().findViewById(R.id.wrongtext).isShown());
    }

    // ------------------------------------------------------------------ surveys

    @Test
    public void aSurveyIsFilledPageByPageAndLeavesTheUndoneList() {
        Screen main = main();
        AppFlow.tapAppsRow((CMMainUI) main.activity(), "问卷调查");
        Screen list = open(main);
        ListView undone = surveyList(list, 0);
        awaitRows(undone, 1);
        // The undone row shows 14 invited and 0 finished; the list's first position comes before
        // this row, hence the tap on 1.
        assertEquals("员工满意度调查|邀请14人，已完成0人", row(undone, 0));
        AppFlow.tapRow(undone, 1);
        Screen cover = open(list);
        assertEquals("员工满意度调查", text(cover, R.id.title));
        cover.activity().findViewById(R.id.button).performClick();
        idle();
        Screen survey = open(cover);
        awaitQuestions(survey, 3);
        View p1 = page(survey, 0);
        assertEquals("[单选题]您对目前的培训安排是否满意？", text(p1, R.id.txtquestion));

        // an unanswered question blocks next
        survey.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals("请回答本题后再继续", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager(survey).getCurrentItem());

        // A single-choice answer advances the pager by itself, as in exams.
        AppFlow.tapRow((ListView) p1.findViewById(R.id.list), 0);
        assertEquals(1, pager(survey).getCurrentItem());
        ListView p2 = (ListView) page(survey, 1).findViewById(R.id.list);
        AppFlow.tapRow(p2, 0);
        AppFlow.tapRow(p2, 2);
        survey.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals(2, pager(survey).getCurrentItem());

        // ... and submit
        ShadowToast.reset();
        survey.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals("请回答本题后再继续", ShadowToast.getTextOfLatestToast());
        ((EditText) page(survey, 2).findViewById(R.id.edtanswer)).setText("希望多一些案例研讨");
        // On the last page, next asks for confirmation instead of moving on.
        survey.activity().findViewById(R.id.butnext).performClick();
        idle();
        assertEquals("确定要提交吗？", dialogTitle());
        tapDialog(survey.activity().getString(R.string.OK));
        AppFlow.waitUntil("submitted", () -> "提交成功".equals(dialogTitle()));
        tapDialog(survey.activity().getString(R.string.OK));
        back(survey, cover);
        back(cover, list);
        // Returning refreshes the undone page until it is empty, and the done page then holds two
        // surveys, including this one.
        AppFlow.waitUntil("undone list", () -> rowCount(undone) == 0);
        tapTab(list.fragment(), "已完成");
        ListView done = surveyList(list, 1);
        awaitRows(done, 2);
        assertTrue(titles(done).contains("员工满意度调查"));
    }

    @Test
    public void aFinishedSurveyOpensItsResultPage() {
        Screen main = main();
        AppFlow.tapAppsRow((CMMainUI) main.activity(), "问卷调查");
        Screen list = open(main);
        tapTab(list.fragment(), "已完成");
        ListView done = surveyList(list, 1);
        awaitRows(done, 1);
        assertEquals("培训需求调研|完成时间：2024-03-02 09:15", row(done, 0));
        // A finished survey opens a web result page instead of the cover, with the survey id and
        // session id in its URL.
        AppFlow.tapRow(done, 1);
        BaseFragment result = AppFlow.nextScreen(list.activity());
        assertEquals(CMWmlMycenterFragment.class, result.getClass());
        String url = result.getArguments().getString("sUrl");
        assertTrue(url, url.startsWith(server.url() + "/surveyresult?id=s2") && url.contains("sid="));
    }

    // ------------------------------------------------------------------ screens

    /** An activity with its controller (none for the main screen), and the request code its opener started it under (-1: none). */
    private static final class Screen {
        final Activity activity;
        /**
         * Null for the main screen; back() requires it on the child.
         */
        final ActivityController<DetailActivity> controller;
        /**
         * Kept so that back() can deliver the child's result under the code the opener used.
         */
        final int requestCode;

        Screen(Activity activity, ActivityController<DetailActivity> controller, int requestCode) {
            this.activity = activity;
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return activity;
        }

        /**
         * DetailActivity hosts the pushed fragment in android.R.id.content, which is where tests
         * read arguments and child pages from.
         */
        BaseFragment fragment() {
            return (BaseFragment) ((FragmentActivity) activity()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    private static Screen main() {
        return new Screen(AppFlow.signedIn("zhangsan"), null, -1);
    }

    /** The screen that from started last, shown; from pauses as it goes behind. */
    private static Screen open(Screen from) {
        // Reads the intent together with its request code; it fails if the opener started nothing.
        ShadowActivity.IntentForResult started = shadowOf(from.activity()).getNextStartedActivityForResult();
        assertNotNull("no screen opened", started);
        // The started-for-result and started queues are drained separately, so both are consumed
        // here; otherwise a later null check on getNextStartedActivity would see this intent.
        shadowOf(from.activity()).getNextStartedActivity();
        if (from.controller != null) {
            from.controller.pause();
        }
        // setup() runs create, start and resume with the started intent, so the fragment gets its
        // extras as in the app.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, started.intent).setup();
        return new Screen(c.get(), c, started.requestCode);
    }

    /** Leaves child (back, unless it finished itself): its result goes to parent, which shows again. */
    private static void back(Screen child, Screen parent) {
        // A screen that finished itself, such as the answer card after a cell tap, must not be
        // sent back again.
        if (!child.activity().isFinishing()) {
            child.activity().onBackPressed();
        }
        // The child pauses before the parent hears the result and resumes, the order Android uses
        // when going back.
        child.controller.pause();
        // Only screens started for a result get their result code and intent delivered.
        if (child.requestCode >= 0) {
            shadowOf(parent.activity()).callOnActivityResult(child.requestCode, shadowOf(child.activity()).getResultCode(),
                    shadowOf(child.activity()).getResultIntent());
        }
        if (parent.controller != null) {
            parent.controller.resume();
        }
        // Stopped and destroyed after the parent resumes; idle() then runs any refresh the parent
        // posted.
        child.controller.stop().destroy();
        idle();
    }

    /** The exam tab of the main screen: the exam centre. */
    private static CMExamCenterFragment examCentre(Screen main) {
        // After the tab is selected, the exam centre is found among the main activity's fragments.
        AppFlow.selectTab((CMMainUI) main.activity(), "考试");
        for (Fragment f : ((FragmentActivity) main.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CMExamCenterFragment) {
                return (CMExamCenterFragment) f;
            }
        }
        throw new AssertionError("no exam centre");
    }

    /** The cover of the exam at row i of the exam centre's first tab. */
    private static Screen openExam(Screen main, int i) {
        ListView all = tabList(examCentre(main), R.string.examlist);
        // Waiting for all three exams keeps the tap from landing on an empty list.
        awaitRows(all, 3);
        AppFlow.tapRow(all, i + 1);
        return open(main);
    }

    private static ListView tabList(CMExamCenterFragment centre, int tab) {
        for (Fragment f : centre.getChildFragmentManager().getFragments()) {
            // Tab fragments without a view yet are skipped, so only a created tab's list is
            // returned.
            if (f.getArguments().getInt("index") == tab && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** Page i (0 undone, 1 done) of a survey list. */
    private static ListView surveyList(Screen list, int i) {
        for (Fragment f : list.fragment().getChildFragmentManager().getFragments()) {
            // Survey pages are told apart by their "isCompleted" argument, 0 or 1.
            if (f.getArguments().getInt("isCompleted") == i && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no survey page " + i);
    }

    /** Taps the tab with this title in the fragment's tab strip. */
    private static void tapTab(Fragment f, String title) {
        // allViews walks the whole tab strip; a tab is matched by its exact title, and idle() runs
        // the switch before returning.
        for (View v : AppFlow.allViews(f.getView().findViewById(R.id.radiogroup))) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(title)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private static Screen openAnswerCard(Screen exam) {
        exam.activity().findViewById(R.id.rightbutton).performClick();
        idle();
        return open(exam);
    }

    private static ViewPagerCustom pager(Screen s) {
        return (ViewPagerCustom) s.activity().findViewById(R.id.contentViewPagerExercise);
    }

    /** The view of page i of a question pager. */
    private static View page(Screen s, int i) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a page
        // the pager has not created yet fails with "no page".
        Fragment f = s.fragment().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.contentViewPagerExercise + ":" + i);
        assertNotNull("no page " + i, f);
        return f.getView();
    }

    private static void awaitQuestions(Screen s, int n) {
        // Both the adapter and its count must be in place, because questions load asynchronously
        // after the screen opens.
        AppFlow.waitUntil(n + " questions", () -> pager(s).getAdapter() != null && pager(s).getAdapter().getCount() == n);
    }

    // ------------------------------------------------------------------ what the user sees

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so countdowns
        // stay still unless idleFor is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Screen s, int id) {
        return ((TextView) s.activity().findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The texts of the visible text views under root, in order. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        for (View v : AppFlow.allViews(root)) {
            // Hidden views are skipped, but visible empty ones still add an empty string, which is
            // how row() gets its blank fields.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // Unwrapping drops header and footer views, so counts and indexes cover data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int rowCount(ListView list) {
        return rows(list).getCount();
    }

    private static void awaitRows(ListView list, int n) {
        AppFlow.waitUntil(n + " rows", () -> rowCount(list) == n);
    }

    /** Row i as drawn: its texts joined with "|". */
    private static String row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, so the text is what the
        // adapter binds now.
        return String.join("|", texts(rows(list).getView(i, null, list)));
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rowCount(list); i++) {
            // The pipe is escaped because split takes a regex; the first field of each row is its
            // title.
            out.add(row(list, i).split("\\|")[0]);
        }
        return out;
    }

    private static List<String> options(View page) {
        ListView list = (ListView) page.findViewById(R.id.list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rowCount(list); i++) {
            out.add(row(list, i));
        }
        return out;
    }

    private static SweetAlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing SweetAlertDialog, so tapDialog never acts on
        // a closed dialog.
        assertTrue("no dialog", d instanceof SweetAlertDialog && d.isShowing());
        return (SweetAlertDialog) d;
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null instead of failing, so waitUntil can poll it while the next dialog is still
        // on its way.
        if (!(d instanceof SweetAlertDialog) || !d.isShowing()) {
            return null;
        }
        for (View v : AppFlow.allViews(d.getWindow().getDecorView())) {
            // The first visible text view that is not a button is taken as the title.
            if (v instanceof TextView && !(v instanceof Button) && v.getVisibility() == View.VISIBLE) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    private static void tapDialog(String label) {
        for (View v : AppFlow.allViews(dialog().getWindow().getDecorView())) {
            // The label must match exactly on a visible button; idle() then lets the dialog's
            // action run.
            if (v instanceof Button && v.getVisibility() == View.VISIBLE && ((Button) v).getText().toString().equals(label)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog button " + label);
    }
}
