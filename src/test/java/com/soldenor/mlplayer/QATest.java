/*
 * Robolectric tests that drive the app's Q&A screens through their own views: the question square,
 * the my Q&A pager, asking, the question detail with answers and replies, the picture viewer, the
 * answer screen and Q&A search. Each test signs a user in with AppFlow.signedIn. It then opens
 * each next screen by taking the intent the current activity started and building a DetailActivity
 * from it with open or openForResult. Results go back by hand: openForResult stores the request
 * code for each built screen in the requests map, and returnResult feeds that code, with the
 * closed screen's result code and intent, into the opener's onActivityResult. Asynchronous loads
 * are awaited with AppFlow.waitUntil or by idling the main looper before each assertion.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.emm.EMMReceiverMsgActivity;
import com.soldenor.mlplayer.phone.DetailActivity;


import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** E: the Q&A square, my Q&A, asking, the question detail, the picture viewer and the answer and Q&A search screens. */
@RunWith(RobolectricTestRunner.class)
public class QATest {

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * The first page holds 10 questions. Clicking the footer, at the last position of the
     * header-wrapped adapter, appends page 2, so rows() reaches 11 and index 10 is the first
     * question of page 2. Tapping the title opens a popup of 4 categories, and row 3 both retitles
     * the screen and reloads the list with that category's 4 questions.
     */
    @Test
    public void squareShowsTheNewestQuestionsPagesAndFiltersByCategory() {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        ListView list = (ListView) square.findViewById(R.id.list);
        assertEquals(10, rows(list).getCount());
        assertEquals("手机上怎样下载课程离线学习？", text(list, 0, R.id.question));
        assertEquals("关注 1", text(list, 0, R.id.pv));
        assertEquals("20", text(list, 0, R.id.value));

        // the list's footer loads the next page
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        AppFlow.waitUntil("page 2", () -> rows(list).getCount() == 11);
        assertEquals("怎样修改个人头像？", text(list, 10, R.id.question));

        square.findViewById(R.id.titletext).performClick();
        AppFlow.waitUntil("categories", () -> popupList().getAdapter().getCount() == 4);
        AppFlow.tapRow(popupList(), 3);
        assertEquals("平台使用", ((TextView) square.findViewById(R.id.titletext)).getText().toString());
        AppFlow.waitUntil("category 平台使用", () -> rows(list).getCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals("平台使用", text(list, i, R.id.qacategorytext));
        }
    }

    /**
     * With the session id cleared, choosing ask from the menu only toasts networkerr formatted
     * with the quesqa label; getNextStartedActivity returning null shows that no screen was
     * started.
     */
    @Test
    public void askingOfflineShowsTheNetworkError() {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        CMSettings.GetInstance().SetSID("");   // no session: the engine is offline
        menu(square, R.id.qaask);
        assertEquals(String.format(square.getString(R.string.networkerr), square.getString(R.string.quesqa)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(square).getNextStartedActivity());
    }

    /**
     * The my Q&A pager has three pages, read by index 0, 1 and 2, each holding its own list of
     * questions.
     */
    @Test
    public void myQaListsMyQuestionsMyAnswersAndTheQuestionsIFollow() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "我的问答");
        DetailActivity my = open(main);
        assertEquals("我的问答", ((TextView) my.findViewById(R.id.titletext)).getText().toString());
        assertEquals(Arrays.asList("信息安全考试可以考几次？"), questions(page(my, 0)));
        ((ViewPager) my.findViewById(R.id.contentViewPagerQA)).setCurrentItem(1);
        assertEquals(Arrays.asList("手机上怎样下载课程离线学习？", "课程学习进度多久同步一次？"), questions(page(my, 1)));
        ((ViewPager) my.findViewById(R.id.contentViewPagerQA)).setCurrentItem(2);
        assertEquals(Arrays.asList("手机上怎样下载课程离线学习？"), questions(page(my, 2)));
    }

    /**
     * The order of the toasts shows the ask screen's checks: a missing category is reported before
     * the text is looked at, so the category is picked before empty and overlong text are tried. A
     * valid question with a reward, an expert and a picture then becomes row 0 of the square.
     */
    @Test
    public void askedQuestionWithRewardPictureAndExpertComesFirstInTheSquare() throws IOException {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        menu(square, R.id.qaask);
        DetailActivity ask = openForResult(square);
        EditText text = (EditText) ask.findViewById(R.id.edit);

        commit(ask);
        assertEquals(ask.getString(R.string.qachoicecatenotice), ShadowToast.getTextOfLatestToast());
        ask.findViewById(R.id.buttonquestion).performClick();
        AppFlow.tapRow((ListView) popup().getContentView(), 0);
        assertEquals("课程学习", ((Button) ask.findViewById(R.id.buttonquestion)).getText().toString());
        commit(ask);
        assertEquals(ask.getString(R.string.content_isempty), ShadowToast.getTextOfLatestToast());
        // new char[501] holds 501 NUL characters and replace turns each into 问, one character more
        // than the 500 allowed.
        text.setText(new String(new char[501]).replace('\0', '问'));
        commit(ask);
        assertEquals("内容不能超过500个字", ShadowToast.getTextOfLatestToast());
        text.setText("怎样在手机上做课后练习？");

        // a reward above the points is refused, one within them is taken
        ask.findViewById(R.id.reward).performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        // The math field shows the user's points, 150 for zhangsan; taking the 10-point tile
        // leaves the 140 awaited at the end of the test.
        assertEquals("150", ((TextView) reward.findViewById(R.id.math)).getText().toString());
        reward(reward, "10分");
        assertEquals("悬赏10分", ((Button) ask.findViewById(R.id.reward)).getText().toString());

        ask.findViewById(R.id.expert).performClick();
        // Mode 1 is the select mode the expert button hands to the contact picker; picking 李四 puts
        // the @ mention into the question text.
        pickPerson(ask, 1, "lisi", "李四");
        assertTrue(text.getText().toString(), text.getText().toString().contains("@李四"));
        pickPicture(ask);
        assertEquals(View.VISIBLE, ask.findViewById(R.id.picture_image).getVisibility());

        commit(ask);
        // The ask screen finishes after a successful send, so isFinishing is awaited before the
        // toast is read.
        AppFlow.waitUntil("question sent", ask::isFinishing);
        assertEquals(ask.getString(R.string.sendsuccess), ShadowToast.getTextOfLatestToast());
        // The square only learns of the new question through this result; the list is then polled
        // until row 0 is that question, with its category, its 10-point reward and its picture
        // marker.
        returnResult(ask, square);
        ListView list = (ListView) square.findViewById(R.id.list);
        AppFlow.waitUntil("new question", () -> text(list, 0, R.id.question).contains("课后练习"));
        assertEquals("课程学习", text(list, 0, R.id.qacategorytext));
        assertEquals("10", text(list, 0, R.id.value));
        assertEquals(View.VISIBLE, rows(list).getView(0, null, list).findViewById(R.id.qaimage).getVisibility());
        // 150 points less the 10-point reward gives 140.
        AppFlow.waitUntil("points less the reward", () -> CMMyInfo.GetInstance().GetValue() == 140);
    }

    /**
     * zhaoliu's dialog shows 30 points, so the 50-point tile is refused with wanttoomore and the
     * button keeps the label it had before the click.
     */
    @Test
    public void aRewardAboveThePointsIsRefused() {
        DetailActivity square = square(AppFlow.signedIn("zhaoliu"));
        menu(square, R.id.qaask);
        DetailActivity ask = openForResult(square);
        Button button = (Button) ask.findViewById(R.id.reward);
        String unset = button.getText().toString();
        button.performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("30", ((TextView) reward.findViewById(R.id.math)).getText().toString());
        reward(reward, "50分");
        assertEquals(ask.getString(R.string.wanttoomore), ShadowToast.getTextOfLatestToast());
        assertEquals(unset, button.getText().toString());
    }

    @Test
    public void anAnswerWithAPictureAndAMentionIsAddedUnderItsQuestion() throws IOException {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        DetailActivity detail = question(square, 1);
        assertEquals("信息安全考试可以考几次？", ((TextView) detail.findViewById(R.id.question)).getText().toString());
        ListView answers = (ListView) detail.findViewById(R.id.list);
        // The answer text sits in a view whose id comes from the com.emm.sdk resource class, not
        // the app's own R.
        assertEquals("信息安全基础考试可以考两次，成绩取最高分。", text(answers, 0, com.emm.sdk.R.id.title));
        EditText text = (EditText) detail.findViewById(R.id.edit);

        detail.findViewById(R.id.commit).performClick();
        assertEquals(detail.getString(R.string.content_isempty), ShadowToast.getTextOfLatestToast());
        text.setText(new String(new char[501]).replace('\0', '答'));
        detail.findViewById(R.id.commit).performClick();
        assertEquals("内容不能超过500个字", ShadowToast.getTextOfLatestToast());

        text.setText("补考前可以先做每日一练。");
        detail.findViewById(R.id.person).performClick();
        pickPerson(detail, 5, "lisi", "李四");
        pickPicture(detail);
        detail.findViewById(R.id.commit).performClick();
        AppFlow.waitUntil("answer added", () -> rows(answers).getCount() == 2);
        assertEquals(detail.getString(R.string.sendsuccess), ShadowToast.getTextOfLatestToast());
        View mine = rows(answers).getView(1, null, answers);
        assertEquals("@李四 补考前可以先做每日一练。", ((TextView) mine.findViewById(com.emm.sdk.R.id.title)).getText().toString());
        assertEquals("张三", ((TextView) mine.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.qaimage).getVisibility());
        assertEquals("回答 2", ((TextView) detail.findViewById(R.id.answer)).getText().toString());
    }

    /**
     * Like, reply, best answer and follow all run on one detail screen, and each step is awaited
     * through its visible outcome before the next begins.
     */
    @Test
    public void theAskerLikesRepliesPicksTheBestAnswerAndFollows() {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        DetailActivity detail = question(square, 1);
        ListView answers = (ListView) detail.findViewById(R.id.list);

        // getView builds the row afresh on each read, so the wait sees the row as the adapter
        // draws it after the like, with 1 in pvp.
        rows(answers).getView(0, null, answers).findViewById(R.id.pv).performClick();
        AppFlow.waitUntil("liked", () -> "1".equals(text(answers, 0, R.id.pvp)));

        // Tapping the answerer's area aims the reply box at that person, as the hint shows; the
        // sent reply appears as row 1 with its right-hand layout visible.
        rows(answers).getView(0, null, answers).findViewById(R.id.userlayout).performClick();
        EditText reply = (EditText) detail.findViewById(R.id.replyedit);
        assertEquals("回复李四：", reply.getHint().toString());
        reply.setText("谢谢，明白了。");
        detail.findViewById(R.id.replaycomit).performClick();
        AppFlow.waitUntil("reply added", () -> rows(answers).getCount() == 2);
        View mine = rows(answers).getView(1, null, answers);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_right).getVisibility());
        assertEquals("李四", ((TextView) mine.findViewById(R.id.name_right)).getText().toString());

        // After qadebest, the chosen answer moves into the rightanswer panel under the qarightansw
        // heading, and the list is left with a single row.
        rows(answers).getView(0, null, answers).findViewById(R.id.qadebest).performClick();
        View best = detail.findViewById(R.id.rightanswer);
        AppFlow.waitUntil("best answer", () -> best.getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.qarightansw), ((TextView) best.findViewById(R.id.qadetailtext)).getText().toString());
        assertEquals("信息安全基础考试可以考两次，成绩取最高分。", ((TextView) best.findViewById(com.emm.sdk.R.id.title)).getText().toString());
        assertEquals(1, rows(answers).getCount());

        CheckBox follow = (CheckBox) detail.findViewById(R.id.but);
        follow.performClick();
        // The test waits for the checkbox to be enabled again before it reads the checked label
        // and the follow count.
        AppFlow.waitUntil("followed", follow::isEnabled);
        assertEquals(detail.getString(R.string.qa_attention_checked), follow.getText().toString());
        assertEquals("关注 1", ((TextView) detail.findViewById(R.id.pv)).getText().toString());

        // The detail is finished before its result is handed back, as when the screen closes; the
        // square's row 1 then shows the resolved marker, one follow and two answers.
        detail.finish();
        returnResult(detail, square);
        ListView list = (ListView) square.findViewById(R.id.list);
        assertEquals(View.VISIBLE, rows(list).getView(1, null, list).findViewById(R.id.resolve).getVisibility());
        assertEquals("关注 1", text(list, 1, R.id.pv));
        assertEquals("回答 2", text(list, 1, R.id.answer));
    }

    /**
     * Calls the business object directly, with no views. The callback collects only the result
     * codes in the order they arrive, so the list must read 0 for the first like and -14 for the
     * repeat.
     */
    @Test
    public void aSecondLikeOfTheSameAnswerIsRefused() {
        AppFlow.signedIn("zhangsan");
        List<Integer> results = new ArrayList<Integer>();
        CMQuestionDetail answers = new CMQuestionDetail(null, null, (value, result) -> results.add(result));
        answers.LikeAnswer("q1", "a11");
        answers.LikeAnswer("q1", "a11");
        AppFlow.waitUntil("both likes answered", () -> results.size() == 2);
        assertEquals(Arrays.asList(0, -14), results);   // -14: the detail shows qaanswerlikedupli
    }

    /**
     * The push for q1 opens its detail, titled after the asker 李四. The push for q99 shows a dialog
     * that carries the nopowerviewquestion text instead.
     */
    @Test
    public void aPushOpensItsQuestionAndAnUnknownQuestionIsRefused() throws JSONException {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(main, CMMainUI.class);   // the app runs
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        // push builds the receiving activity, and open builds the DetailActivity that activity
        // started.
        DetailActivity detail = open(push("q1"));
        TextView question = (TextView) detail.findViewById(R.id.question);
        AppFlow.waitUntil("question", () -> question.getText().length() > 0);
        assertEquals("手机上怎样下载课程离线学习？", question.getText().toString());
        assertEquals("李四的问题", ((TextView) detail.findViewById(R.id.titletext)).getText().toString());

        DetailActivity none = open(push("q99"));
        AppFlow.waitUntil("refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<View> said = new ArrayList<View>();
        // findViewsWithText fills the list with the dialog's views whose text matches; exactly one
        // match shows the refusal message is there.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText((ArrayList<View>) said,
                none.getString(R.string.nopowerviewquestion), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, said.size());
    }

    /**
     * q1's picture opens the viewer with no delete button and a single page. A picture picked on
     * the ask screen opens the viewer for a result with delete shown; deleting closes it and hides
     * the ask screen's thumbnail.
     */
    @Test
    public void pictureViewerShowsAPictureAndDeletesTheAttachmentBeingWritten() throws IOException {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        ListView list = (ListView) square.findViewById(R.id.list);
        rows(list).getView(0, null, list).findViewById(R.id.qaimage).performClick();   // q1's picture
        DetailActivity picture = open(square);
        assertEquals(View.GONE, picture.findViewById(R.id.deletbutton).getVisibility());
        assertEquals(1, ((ViewPager) picture.findViewById(R.id.viewPager)).getAdapter().getCount());

        menu(square, R.id.qaask);
        DetailActivity ask = openForResult(square);
        pickPicture(ask);
        ask.findViewById(R.id.picture_image).performClick();
        DetailActivity mine = openForResult(ask);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.deletbutton).getVisibility());
        mine.findViewById(R.id.deletbutton).performClick();
        assertTrue(mine.isFinishing());
        returnResult(mine, ask);
        assertEquals(View.GONE, ask.findViewById(R.id.picture_image).getVisibility());
    }

    /**
     * CMQAnswerFragment reads its question from the bundle keys questionid, name and question.
     * Empty text toasts content_isempty, and filled text finishes the screen with RESULT_OK.
     */
    @Test
    public void answerScreenChecksTheTextAndPostsTheAnswer() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        Bundle question = new Bundle();
        question.putString("questionid", "q4");
        question.putString("name", "李四");
        question.putString("question", "必修课和选修课有什么区别？");
        main.PushFragmentToDetails(CMQAnswerFragment.newInstance(question));   // nothing starts it: shown as the host shows a screen
        DetailActivity answer = open(main);
        assertEquals("必修课和选修课有什么区别？", ((TextView) answer.findViewById(R.id.question)).getText().toString());
        answer.findViewById(R.id.rightbutton).performClick();
        assertEquals(answer.getString(R.string.content_isempty), ShadowToast.getTextOfLatestToast());
        ((EditText) answer.findViewById(R.id.edit)).setText("必修课计入考核，选修课按兴趣学。");
        answer.findViewById(R.id.rightbutton).performClick();
        AppFlow.waitUntil("answer posted", answer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());

        // Reopening the square reloads it, and q4 at row 3 now counts the new answer as 回答 1.
        DetailActivity square = square(main);
        ListView list = (ListView) square.findViewById(R.id.list);
        assertEquals("必修课和选修课有什么区别？", text(list, 3, R.id.question));
        assertEquals("回答 1", text(list, 3, R.id.answer));
    }

    /**
     * An empty key toasts search_empty. The key 考试 finds two questions, and tapping the first
     * result, offset by the header count, hands a CMQDetailFragment to the next screen.
     */
    @Test
    public void qaSearchScreenFindsQuestionsByKey() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        main.PushFragmentToDetails(CMQASearchFragment.newInstance(null));   // nothing starts it: shown as the host shows a screen
        DetailActivity search = open(main);
        search.findViewById(R.id.Btnsearch).performClick();
        assertEquals(search.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.EditSearch)).setText("考试");
        search.findViewById(R.id.Btnsearch).performClick();
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        AppFlow.waitUntil("found", () -> rows(list).getCount() == 2);
        assertEquals(Arrays.asList("信息安全考试可以考几次？", "考试中途断网会怎样？"), questions(list));
        AppFlow.tapRow(list, list.getHeaderViewsCount());
        assertTrue(AppFlow.nextScreen(search) instanceof CMQDetailFragment);
    }

    /**
     * A category chosen in the square must not carry over. After asking from a filtered square,
     * the list reloads with all questions, and a new ask screen starts with the qachoicecate
     * label. The ask screen is built with its own ActivityController so it can be paused, stopped
     * and destroyed before its result reaches the square, as happens when a screen closes.
     */
    @Test
    public void afterAQuestionTheSquareAndTheNextQuestionStartWithoutACategory() {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        ListView list = (ListView) square.findViewById(R.id.list);
        square.findViewById(R.id.titletext).performClick();
        AppFlow.waitUntil("categories", () -> popupList().getAdapter().getCount() == 4);
        AppFlow.tapRow(popupList(), 3);
        AppFlow.waitUntil("category 平台使用", () -> rows(list).getCount() == 4);

        menu(square, R.id.qaask);
        // The request code and intent are both read before AppFlow.nextScreen, the same steps
        // openForResult and open take.
        int code = shadowOf(square).getNextStartedActivityForResult().requestCode;
        Intent intent = shadowOf(square).peekNextStartedActivity();
        AppFlow.nextScreen(square);
        ActivityController<DetailActivity> asking = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        DetailActivity ask = asking.get();
        ask.findViewById(R.id.buttonquestion).performClick();
        AppFlow.tapRow((ListView) popup().getContentView(), 0);
        ((EditText) ask.findViewById(R.id.edit)).setText("怎样在手机上做课后练习？");
        commit(ask);
        AppFlow.waitUntil("question sent", ask::isFinishing);
        asking.pause().stop().destroy();
        square.onActivityResult(code, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        // Both conditions are needed: row 0 must be the new question and the pull header's wheel
        // must be hidden, so the reload has ended before the filter is picked again.
        AppFlow.waitUntil("all questions", () -> text(list, 0, R.id.question).contains("课后练习") && !loading(list));

        square.findViewById(R.id.titletext).performClick();
        AppFlow.tapRow(popupList(), 3);
        AppFlow.waitUntil("category 平台使用 again", () -> rows(list).getCount() == 4);
        menu(square, R.id.qaask);
        assertEquals(square.getString(R.string.qachoicecate),
                ((Button) openForResult(square).findViewById(R.id.buttonquestion)).getText().toString());
    }

    /**
     * A picture picked before a reply is not sent with that reply: the later answer at row 2,
     * after the reply at row 1, still carries the picture marker.
     */
    @Test
    public void aPicturePickedBeforeAReplyGoesWithTheNextAnswer() throws IOException {
        DetailActivity square = square(AppFlow.signedIn("zhangsan"));
        DetailActivity detail = question(square, 1);
        ListView answers = (ListView) detail.findViewById(R.id.list);
        pickPicture(detail);
        rows(answers).getView(0, null, answers).findViewById(R.id.userlayout).performClick();
        ((EditText) detail.findViewById(R.id.replyedit)).setText("谢谢，明白了。");
        detail.findViewById(R.id.replaycomit).performClick();
        AppFlow.waitUntil("reply added", () -> rows(answers).getCount() == 2);
        ((EditText) detail.findViewById(R.id.edit)).setText("补考前可以先做每日一练。");
        detail.findViewById(R.id.commit).performClick();
        AppFlow.waitUntil("answer added", () -> rows(answers).getCount() == 3);
        assertEquals(View.VISIBLE, rows(answers).getView(2, null, answers).findViewById(R.id.qaimage).getVisibility());
    }

    /**
     * The key ？ matches enough questions for a full page: 10 question rows plus the more row
     * inside the wrapped adapter, 11 in all. The answer entry at list position first opens the
     * answer screen with that question's id, while position first + 10, the more row, starts
     * nothing.
     */
    @Test
    public void aLongPressInTheQaSearchAnswersThePressedQuestionAndNotTheMoreRow() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        CMQASearchFragment screen = CMQASearchFragment.newInstance(null);
        main.PushFragmentToDetails(screen);
        DetailActivity search = open(main);
        ((EditText) search.findViewById(R.id.EditSearch)).setText("？");
        search.findViewById(R.id.Btnsearch).performClick();
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        AppFlow.waitUntil("first page and the more row", () -> rows(list).getCount() == 11);
        int first = list.getHeaderViewsCount();
        screen.onContextItemSelected(answerMenu(first));
        assertEquals(((TQAItem) rows(list).getItem(0)).GetID(), AppFlow.nextScreen(search).getArguments().getString("questionid"));
        screen.onContextItemSelected(answerMenu(first + 10));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** The answer entry of the context menu that a long press on list position opens. */
    private static MenuItem answerMenu(int position) {
        // Position and id are both the given list position, which already includes any header
        // offset the caller added, and the target view is null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // A dynamic proxy implements MenuItem: getItemId answers 1 and getMenuInfo the info above.
        // Every other method answers null, which throws NullPointerException for any method that
        // returns a primitive.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? 1 : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** The screen that from opened for a result, built and shown; its request code is kept for returnResult. */
    private DetailActivity openForResult(Activity from) {
        // The request code comes from the start recorded on from and is stored under the built
        // screen, so returnResult can hand it back.
        int code = shadowOf(from).getNextStartedActivityForResult().requestCode;
        DetailActivity screen = open(from);
        requests.put(screen, code);
        return screen;
    }

    /**
     * Keys are the built Activity instances, which compare by identity because Activity does not
     * override equals; a screen not opened through openForResult has no entry.
     */
    private final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();

    /** What Android does when a screen opened for a result closes: its result goes to the opener. */
    private void returnResult(DetailActivity closed, BaseActivity opener) {
        // For a screen not opened with openForResult, requests.get returns null, and unboxing it
        // into the int request code throws NullPointerException. Idling the looper afterwards runs
        // whatever the opener posted in response.
        opener.onActivityResult(requests.get(closed), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps question i of the square: its detail, answers loaded. */
    private DetailActivity question(DetailActivity square, int i) {
        ListView list = (ListView) square.findViewById(R.id.list);
        // tapRow takes a position in the header-wrapped list, so the header count is added to the
        // data index i.
        AppFlow.tapRow(list, i + list.getHeaderViewsCount());
        DetailActivity detail = openForResult(square);
        ListView answers = (ListView) detail.findViewById(R.id.list);
        // Waiting for at least one answer row lets callers read row 0 straight away.
        AppFlow.waitUntil("answers", () -> rows(answers).getCount() > 0);
        return detail;
    }

    /** The contact picker (CMContactsFragment) opened in this mode, and the person it would return. */
    private static void pickPerson(BaseActivity screen, int mode, String id, String name) {
        // The request code is read before AppFlow.nextScreen, so the result can be sent back with
        // the code the screen used when it asked.
        int code = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        BaseFragment picker = AppFlow.nextScreen(screen);
        assertTrue(picker instanceof CMContactsFragment);
        assertEquals(mode, picker.getArguments().getInt("selectmode"));
        Bundle person = new Bundle();
        person.putString("expertId", id);
        person.putString("expertName", name);
        // The person goes back as a Bundle under the extra name, holding expertId and expertName.
        screen.onActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("name", person));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture picked from the album through the screen's picture dialog. */
    static void pickPicture(Activity screen) throws IOException {
        // The picture dialog's album button must start an ACTION_GET_CONTENT request, which the
        // test then answers itself.
        screen.findViewById(R.id.takepicture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picture = File.createTempFile("album", ".png");
        picture.deleteOnExit();
        // The image is copied from a path relative to the working directory into a new temp file,
        // which deleteOnExit removes when the JVM ends; the screen is given that file's Uri.
        Files.copy(new File("stubs/elearning/stub/files/ad1.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // receiveResult is given the very intent that was started, so the screen gets the result
        // under that request's code.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the reward tile with this label in the reward dialog. */
    private static void reward(Dialog dialog, String label) {
        GridView grid = (GridView) dialog.findViewById(R.id.qagridview);
        // The main looper is advanced by 100 ms so work posted within that time runs before the
        // tiles are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the grid's laid-out children are searched, so the label must be on a tile the grid
        // has drawn; a label with no match fails the test with AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.gridTextview)).getText().toString().equals(label)) {
                // Position and id are both i, the child index.
                grid.performItemClick(grid.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no reward " + label);
    }

    private static void commit(Activity ask) {
        // The right title button submits the screen, and idling runs what was posted to the main
        // looper before the caller reads the toast.
        ask.findViewById(R.id.rightbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EMM push of a question as the device hands it to the app. */
    private static EMMReceiverMsgActivity push(String id) throws JSONException {
        // cmdtype qa carries the question id in cmdkeys. param is put into the message as JSON
        // text, not as a nested object.
        JSONObject extras = new JSONObject().put("cmdtype", "qa").put("cmdkeys", id);
        JSONObject param = new JSONObject().put("android", new JSONObject().put("extras", extras));
        JSONObject message = new JSONObject().put("timestamp", 1L).put("title", "问答").put("content", "有新回答")
                .put("param", param.toString());
        // The message travels as a JSON string in the EMM_MESSAGE extra, and the receiving
        // activity is built and set up directly from this intent.
        Intent intent = new Intent("com.velnevik.seldarex.emm.RECEIVE_MESSAGE").putExtra("EMM_MESSAGE", message.toString());
        return Robolectric.buildActivity(EMMReceiverMsgActivity.class, intent).setup().get();
    }

    /** Page i of my Q&A, its questions loaded. */
    private static ListView page(DetailActivity my, int i) {
        // Looks first for the CMQAListFragment among the activity's fragments, then among its
        // children for the inner page at position i whose view exists. Every child is cast to
        // CMQAListInnerFragment, so a child of another type would throw ClassCastException.
        for (Fragment f : my.getSupportFragmentManager().getFragments()) {
            if (f instanceof CMQAListFragment) {
                for (Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (((CMQAListFragment.CMQAListInnerFragment) p).mPosition == i && p.getView() != null) {
                        ListView list = (ListView) p.getView().findViewById(R.id.list);
                        // The wait ensures callers always get a list with loaded rows.
                        AppFlow.waitUntil("page " + i, () -> rows(list).getCount() > 0);
                        return list;
                    }
                }
            }
        }
        throw new AssertionError("no page " + i);
    }

    /** The Q&A square from the apps tab, its first page loaded. */
    private static DetailActivity square(CMMainUI main) {
        // Opens the square through the apps-tab row with this label and waits for a non-empty
        // first page.
        AppFlow.tapAppsRow(main, "问答广场");
        DetailActivity square = open(main);
        ListView list = (ListView) square.findViewById(R.id.list);
        AppFlow.waitUntil("questions", () -> rows(list).getCount() > 0);
        return square;
    }

    /** The screen that from handed to the DetailActivity it started, built and shown. */
    static DetailActivity open(Activity from) {
        // peekNextStartedActivity reads the started intent without removing it, and
        // AppFlow.nextScreen is then given the same activity; setup runs create, start and resume
        // on the built screen.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        AppFlow.nextScreen(from);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** Taps the button of the square's "more" menu. */
    static void menu(Activity square, int button) {
        // The right title button opens a popup; the item is found by id in the latest popup's
        // content and clicked, then the looper is idled.
        square.findViewById(R.id.rightbutton).performClick();
        popup().getContentView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popup() {
        // The latest popup window shown anywhere in the application, read from the application's
        // shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView popupList() {
        return (ListView) popup().getContentView().findViewById(R.id.qalistview);
    }

    /** The list's own rows, without the pull header and the load-more footer. */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // Adapters without the header wrapper are returned unchanged.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Whether the list's pull header still shows its progress wheel, as while a load runs. */
    private static boolean loading(ListView list) {
        // Position 0 of the full adapter is the pull header; the first child of its first child
        // group is the wheel read here, so the list must have that header.
        ViewGroup header = (ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        return header.getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /** The text of view id in row i as the list draws it. */
    private static String text(ListView list, int i, int id) {
        // Each call builds a new row view, so the text reflects the adapter's current data.
        View row = rows(list).getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects the question text of every data row, leaving out the header and the footer.
     */
    private static List<String> questions(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            out.add(text(list, i, R.id.question));
        }
        return out;
    }
}
