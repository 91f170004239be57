/*
 * Runs end-to-end UI tests against a local ELearningServer whose XMPP service is started fresh for
 * each test. Each test signs in through AppFlow, then drives screens by pushing fragments or
 * tapping rows and following the started intents into new DetailActivity or DialogActivity
 * instances. Colleagues are Smack XMPPTCPConnections, recorded in clients so stopServer can
 * disconnect them. The app's chat singletons are reset before and after every test. Every wait
 * polls the paused main looper through AppFlow.waitUntil, because replies, room joins and list
 * loads arrive asynchronously.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMAdminMessageList;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.hudong.CMMessage;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.RoomInfoWrap;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DialogActivity;

import elearning.stub.ELearningServer;

import me.maxwin.view.XListView;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The directory and picker, the person card, the chat (CMChatFragment, CMInteractiveFragment), group
 * admin messages, group info and the kick-out, against the server stand-in and its prosody.
 * Colleagues (and a second device) are XMPP clients signed in to their seed accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsChatTest {

    /**
     * Created in startServer with argument 0 and stopped in stopServer; the app finds it through
     * the mlplayer.server.url system property set there.
     */
    private ELearningServer server;
    /**
     * JUnit 4 builds a new test instance per test method, so this list starts empty for each test.
     */
    private final List<XMPPTCPConnection> clients = new ArrayList<XMPPTCPConnection>();

    @Before
    public void startServer() {
        // Reset before the new server starts, so that no connection or list left by an earlier
        // test in this JVM carries over.
        resetChat();
        server = ELearningServer.start(0);
        server.startXmpp();
        // The url is only known once the server has started, so the property is set last.
        System.setProperty("mlplayer.server.url", server.url());
    }

    @After
    public void stopServer() {
        // The order matters: screens end while the server is still up, then the chat state is
        // reset, colleagues disconnect, and the server stops last.
        AppFlow.closeMainScreens();
        resetChat();
        for (XMPPTCPConnection c : clients) {
            c.disconnect();
        }
        // Cleared so that a later test does not read the url of this stopped server.
        System.clearProperty("mlplayer.server.url");
        server.stop();
    }

    /** What the app's exit does to the chat (the chat state outlives a test in this JVM). */
    private static void resetChat() {
        // The connection is closed before the lists that its incoming messages fill are cleared.
        XmppConnection.getInstance().closeConnection();
        CMChatList.getInstance().Close();
        CMMyGroup.getInstance().clear();
        CMUserList.getInstance().clear();
    }

    @Test
    public void directoryFindsColleaguesAndALongPressTextsOrDials() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The directory (通讯录) opens as a fragment in a new DetailActivity, which is followed on
        // the next line.
        AppFlow.tapAppsRow(main, "通讯录");
        DetailActivity contacts = AppFlow.follow(main, DetailActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.listSearch);

        // Searching while the key field is still empty only shows the search_empty toast.
        contacts.findViewById(R.id.Btnsearch).performClick();
        assertEquals(contacts.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());

        search(contacts, "研发");
        // With the seed data, the key 研发 matches exactly these two colleagues, in this order.
        assertEquals("[李四, 何丽]", contactNames(list).toString());
        // Position 1, not 0: the list has a header view, so adapter position 1 is the first
        // contact, 李四.
        longPressAndPick(list, 1, contacts.getString(R.string.sendmsg));
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        // The send-message item starts an ACTION_SENDTO intent whose sms: uri carries the
        // colleague's phone number.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:13800000002", sms.getDataString());

        search(contacts, "钱二");
        longPressAndPick(list, 1, contacts.getString(R.string.makecall));
        // 钱二 has no phone number, so the call item only toasts nophonenumber and starts no
        // activity.
        assertEquals(contacts.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(contacts).getNextStartedActivity());

        // a key that matches more than a page: the next page comes with pulling up
        search(contacts, "1380000");
        // The first page holds 10 contacts. The wrapped adapter is the IXListViewListener, so
        // calling onLoadMore on it asks for the next page, which adds an 11th match.
        assertEquals(10, contactNames(list).size());
        ((XListView.IXListViewListener) unwrap(list)).onLoadMore();
        AppFlow.waitUntil("second page", () -> contactNames(list).size() == 11);
    }

    @Test
    public void aPickedExpertIsReturnedToTheCallerAndBecomesARecentContact() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        Bundle bd = new Bundle();
        // The fragment built with argument 1 is checked below to show the askexpert title and to
        // return its pick as an activity result.
        main.PushFragmentToDetails(CMContactsFragment.newInstance(bd, 1));
        // open keeps the ActivityController, so the test can read the picker's finishing state and
        // result intent.
        ActivityController<DetailActivity> picker = open(main, DetailActivity.class);
        assertEquals(picker.get().getString(R.string.askexpert), title(picker.get()));
        search(picker.get(), "孙七");
        AppFlow.tapRow((ListView) picker.get().findViewById(R.id.listSearch), 1);

        // A tap on the single match (position 1, after the header) ends the picker at once.
        assertTrue(picker.get().isFinishing());
        Intent result = shadowOf(picker.get()).getResultIntent();
        // The result carries a Bundle under name with the expert's id (1005 in the seed) and
        // display name.
        assertEquals("1005", result.getBundleExtra("name").getString("expertId"));
        assertEquals("孙七", result.getBundleExtra("name").getString("expertName"));

        // the directory opens with the recent contacts
        AppFlow.tapAppsRow(main, "通讯录");
        DetailActivity contacts = AppFlow.follow(main, DetailActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.listSearch);
        // The pick is stored as a recent contact, so the directory opened with no key lists only
        // 孙七. The wait covers the list's asynchronous load.
        AppFlow.waitUntil("recent contacts", () -> contactNames(list).equals(Collections.singletonList("孙七")));
    }

    @Test
    public void thePersonCardCallsAndItsChatReachesTheColleagueWhoseReplyShowsWithItsUnreadCount() throws Exception {
        // The colleague signs in and starts collecting before zhangsan signs in, so no later
        // message can be missed.
        XMPPTCPConnection lisi = colleague("lisi");
        List<Message> lisiGot = inbox(lisi);
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapAppsRow(main, "通讯录");
        DetailActivity contacts = AppFlow.follow(main, DetailActivity.class);
        search(contacts, "李四");
        AppFlow.tapRow((ListView) contacts.findViewById(R.id.listSearch), 1);

        // Tapping a contact opens the person card in a DialogActivity rather than a
        // DetailActivity.
        DialogActivity card = AppFlow.follow(contacts, DialogActivity.class);
        assertEquals("李四", ((TextView) card.findViewById(R.id.dep)).getText().toString());
        assertEquals("R2001", ((TextView) card.findViewById(R.id.pos)).getText().toString());
        ListView details = (ListView) card.findViewById(R.id.list);
        // Detail row 1 is the phone row. Its phone button starts ACTION_DIAL, which opens the
        // dialer with the number rather than placing the call.
        View phoneRow = details.getAdapter().getView(1, null, details);
        assertEquals("13800000002", ((TextView) phoneRow.findViewById(R.id.detail)).getText().toString());
        phoneRow.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        card.findViewById(R.id.save).performClick();
        // The card's save button opens the one-to-one chat with 李四 in a new DetailActivity.
        ActivityController<DetailActivity> chat = open(card, DetailActivity.class);
        send(chat.get(), "你好，明天的培训几点开始？");
        // inbox keeps only chat messages that have a body, so exactly one arrives, and its bare
        // jid shows it came from zhangsan's own session.
        AppFlow.waitUntil("message at the colleague", () -> lisiGot.size() == 1);
        assertEquals("你好，明天的培训几点开始？", lisiGot.get(0).getBody());
        assertEquals("zhangsan@localhost", lisiGot.get(0).getFrom().asBareJid().toString());

        tell(lisi, "zhangsan", "上午九点，三楼会议室");
        ListView messages = (ListView) chat.get().findViewById(R.id.list);
        // Row 0 is the message sent and row 1 the reply, drawn with the sender's name before the
        // body.
        AppFlow.waitUntil("reply in the chat", () -> messages.getAdapter().getCount() == 2);
        View reply = messages.getAdapter().getView(1, null, messages);
        assertEquals("李四: 上午九点，三楼会议室", ((TextView) reply.findViewById(R.id.replayname)).getText().toString());

        // away from the chat, the next message counts as unread in the conversation list
        chat.pause();
        tell(lisi, "zhangsan", "别忘了带笔记本");
        // The conversation list is opened fresh from the main screen; lisiRow finds 李四's row by
        // its index in CMChatList.
        DetailActivity conversations = conversationList(main);
        // The row title gains the unread count in parentheses, and the same row shows the last
        // message.
        AppFlow.waitUntil("unread count", () -> lisiRow(conversations).contains("李四 (1)"));
        assertTrue(lisiRow(conversations).contains("别忘了带笔记本"));
    }

    @Test
    public void aClassmatesPersonCardIsFetchedByJidAndOffersNoCallWithoutANumber() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // as a training's classmates open it: by jid, without the contact
        main.PushFragmentToDetails(CMPersonInfoFragment.newInstance("qianer@localhost", false, null));
        DetailActivity card = AppFlow.follow(main, DetailActivity.class);
        // The card is built from the jid alone, so the name reaches dep only when the asynchronous
        // fetch returns.
        AppFlow.waitUntil("person fetched", () -> "钱二".equals(((TextView) card.findViewById(R.id.dep)).getText().toString()));
        ListView details = (ListView) card.findViewById(R.id.list);
        // Detail row 0 holds the department the server returned for 钱二.
        assertEquals("人力资源部", ((TextView) details.getAdapter().getView(0, null, details).findViewById(R.id.detail)).getText().toString());
        View phoneRow = details.getAdapter().getView(1, null, details);
        // With no number, the phone row shows justempty and hides its call button entirely (GONE).
        assertEquals(card.getString(R.string.justempty), ((TextView) phoneRow.findViewById(R.id.detail)).getText().toString());
        assertEquals(View.GONE, phoneRow.findViewById(R.id.phone).getVisibility());
    }

    @Test
    public void messagesAreKeptAndShowAgainAfterARestart() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        awaitChatSession();
        // isSecureConnection reports whether the app's own XMPP stream is encrypted;
        // awaitChatSession first makes sure that stream is up.
        assertTrue("the chat session is encrypted", appConnection().isSecureConnection());
        XMPPTCPConnection lisi = colleague("lisi");
        tell(lisi, "zhangsan", "周五前请提交学习总结");
        // A stored conversation shows up as an entry for lisi@localhost in CMChatList.
        AppFlow.waitUntil("message stored", () -> CMChatList.getInstance().indexOf("lisi@localhost") >= 0);

        // Back on the main screen asks to exit. The positive button confirms, and the app returns
        // to CMLoginUI with CMChatList emptied.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.follow(main, CMLoginUI.class);
        // The in-memory list is empty after the exit, so the conversation shown after the restart
        // has been read back rather than kept in memory.
        assertEquals(0, CMChatList.getInstance().size());

        // With the PIN already set, the launcher goes straight to the PIN screen, and drawing the
        // pattern once is enough.
        DetailActivity pin = AppFlow.follow(AppFlow.launch(), DetailActivity.class);
        AppFlow.drawPattern(AppFlow.lockView(pin), AppFlow.PIN);
        DetailActivity loading = AppFlow.follow(pin, DetailActivity.class);
        // The loading screen starts the main screen asynchronously, so the test polls for the
        // started intent.
        AppFlow.waitUntil("main screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        CMMainUI again = AppFlow.follow(loading, CMMainUI.class);
        AppFlow.nextScreen(again);   // the start advert

        DetailActivity conversations = conversationList(again);
        // The position tapped is the index in CMChatList plus 1 for the list's header.
        int row = CMChatList.getInstance().indexOf("lisi@localhost");
        assertTrue(lisiRow(conversations).contains("周五前请提交学习总结"));
        AppFlow.tapRow((ListView) conversations.findViewById(R.id.list), row + 1);
        DetailActivity chat = AppFlow.follow(conversations, DetailActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.list);
        // The first message of the reopened chat is the one received before the exit.
        assertEquals("周五前请提交学习总结", ((CMMessage) messages.getAdapter().getItem(0)).body);
    }

    @Test
    public void aTrainingsGroupChatReachesEveryMemberAndShowsTheirMessages() throws Exception {
        XMPPTCPConnection zhaoliu = colleague("zhaoliu");
        // zhaoliu joins room t1 before zhangsan signs in. Smack calls the listener on its own
        // threads, so additions to heard are synchronized.
        MultiUserChat room = joinRoom(zhaoliu, "t1", "zhaoliu");
        List<Message> heard = new ArrayList<Message>();
        room.addMessageListener(m -> {
            synchronized (heard) {
                heard.add(m);
            }
        });
        CMMainUI main = AppFlow.signedIn("zhangsan");
        ActivityController<DetailActivity> chat = trainingGroupChat(main);
        // The title switches from the 新员工入职培训 passed in to the room's own name once the app has
        // joined t1.
        AppFlow.waitUntil("room joined", () -> "新员工入职培训群".equals(title(chat.get())));

        send(chat.get(), "各位好，我是市场部的张三");
        // bodies copies the list under the same lock the listener takes, so the check does not
        // race it.
        AppFlow.waitUntil("message in the room", () -> bodies(heard).contains("各位好，我是市场部的张三"));
        room.sendMessage("欢迎张三");
        ListView messages = (ListView) chat.get().findViewById(R.id.list);
        // Row 0 is zhangsan's own message; row 1 is zhaoliu's, prefixed with the nickname.
        AppFlow.waitUntil("member's message", () -> messages.getAdapter().getCount() == 2);
        View row = messages.getAdapter().getView(1, null, messages);
        assertEquals("zhaoliu: 欢迎张三", ((TextView) row.findViewById(R.id.replayname)).getText().toString());
    }

    @Test
    public void anAcceptedInvitationJoinsTheGroupsRoomAndOneNamingNoGroupIsRefused() throws Exception {
        XMPPTCPConnection lisi = colleague("lisi");
        // lisi is in g2 beforehand, so it can see zhangsan enter and then send a room message.
        MultiUserChat g2 = joinRoom(lisi, "g2", "lisi");
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The invitation to g2 is among the admin messages that arrive with the chat session.
        awaitChatSession();
        ActivityController<DetailActivity> conversations = open(conversationsOf(main), DetailActivity.class);
        ListView admin = adminMessages(conversations);
        // A row title joins the inviter, 邀请您加入群 and the group name, and adminRow matches it
        // exactly.
        int invitation = adminRow(admin, "李四 邀请您加入群 产品交流群");

        // judge is the row's accept button; the join runs asynchronously, so the test waits for
        // the addgroup_success toast.
        adminView(admin, invitation).findViewById(R.id.judge).performClick();
        AppFlow.waitUntil("invitation accepted",
                () -> conversations.get().getString(R.string.addgroup_success).equals(ShadowToast.getTextOfLatestToast()));
        // The row is redrawn through getView, so judgeInfo shows the new state 已同意.
        assertEquals("已同意", ((TextView) adminView(admin, invitation).findViewById(R.id.judgeInfo)).getText().toString());

        // back in the conversation list the group's room is joined: its messages come in
        conversations.resume();
        // The app joins under the nickname zhangsan, so an occupant jid ending in /zhangsan shows
        // it is in the room.
        AppFlow.waitUntil("in the room", () -> g2.getOccupants().toString().contains("/zhangsan"));
        g2.sendMessage("欢迎加入产品交流群");
        // The room's conversation is row 0 of CMChatList and shows the room message after the
        // group name.
        AppFlow.waitUntil("room message", () -> conversationRow(conversations.get(), 0).contains("欢迎加入产品交流群"));
        assertTrue(conversationRow(conversations.get(), 0).contains("产品交流群"));

        // an invitation that names no group is refused
        tell(lisi, "zhangsan", "{\"no\":100,\"fromid\":\"1002\",\"fromname\":\"李四\",\"roomname\":\"读书会\"}");
        // The invitation with no group id becomes the third admin message, after the two that come
        // with the session.
        AppFlow.waitUntil("second invitation", () -> CMAdminMessageList.getInstance().GetItemCount() == 3);
        // The admin list is opened again so that it shows the new row.
        ListView again = adminMessages(conversations);
        adminView(again, adminRow(again, "李四 邀请您加入群 读书会")).findViewById(R.id.judge).performClick();
        // The refusal needs no wait: the group_fail toast is already showing after the tap.
        assertEquals(conversations.get().getString(R.string.group_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anApprovedJoinRequestLetsTheApplicantIntoTheRoom() throws Exception {
        XMPPTCPConnection lisi = colleague("lisi");
        List<Message> lisiGot = inbox(lisi);
        try {
            joinRoom(lisi, "t1", "lisi");
            fail("an applicant enters the members-only room");
        } catch (XMPPException.XMPPErrorException refused) {
            // The server refuses a join from a non-member with an error whose text contains
            // registration-required; any other outcome fails the test.
            assertTrue(refused.toString(), refused.toString().contains("registration-required"));
        }
        CMMainUI main = AppFlow.signedIn("zhangsan");
        awaitChatSession();
        ActivityController<DetailActivity> conversations = open(conversationsOf(main), DetailActivity.class);
        ListView admin = adminMessages(conversations);
        // A request row names the applicant, 申请加入群 and the room, and verifyinfo carries the
        // applicant's note after 附加信息:.
        int request = adminRow(admin, "李四 申请加入群 新员工入职培训群");
        assertEquals("附加信息:我也参加了这期入职培训",
                ((TextView) adminView(admin, request).findViewById(R.id.verifyinfo)).getText().toString());

        adminView(admin, request).performClick();
        // The admin list's context is its DetailActivity, so the request detail's intent is read
        // from that activity.
        DetailActivity detail = AppFlow.follow((Activity) admin.getContext(), DetailActivity.class);
        detail.findViewById(R.id.agree).performClick();
        // The approval completes asynchronously; the detail screen finishes and then the
        // group_success toast is showing.
        AppFlow.waitUntil("request approved", detail::isFinishing);
        assertEquals(detail.getString(R.string.group_success), ShadowToast.getTextOfLatestToast());

        AppFlow.waitUntil("admin message 102", () -> lisiGot.size() == 1);
        // The applicant is told by a chat message whose JSON body holds "no":102.
        assertTrue(lisiGot.get(0).getBody(), lisiGot.get(0).getBody().contains("\"no\":102"));
        // Now a member, lisi's second join of t1 succeeds.
        assertTrue(joinRoom(lisi, "t1", "lisi").isJoined());
    }

    @Test
    public void anAdminMessageArrivingWhileTheirListIsOpenIsShownThere() throws Exception {
        XMPPTCPConnection lisi = colleague("lisi");
        CMMainUI main = AppFlow.signedIn("zhangsan");
        awaitChatSession();
        // The admin list is already open before the message is sent, so the new row can only come
        // from a live update.
        ListView admin = adminMessages(open(conversationsOf(main), DetailActivity.class));
        tell(lisi, "zhangsan", "{\"no\":100,\"fromid\":\"1002\",\"fromname\":\"李四\",\"roomname\":\"读书会\"}");
        // The two admin messages that arrive with the session, plus the invitation, make 3.
        AppFlow.waitUntil("invitation listed", () -> admin.getAdapter().getCount() == 3);
        adminRow(admin, "李四 邀请您加入群 读书会");
    }

    @Test
    public void groupNameAndDescriptionEditedFromTheGroupChatAreSavedAndShown() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        ActivityController<DetailActivity> chat = trainingGroupChat(main);
        AppFlow.waitUntil("room joined", () -> "新员工入职培训群".equals(title(chat.get())));

        // Row 0 of the group-info popup edits the group name.
        DetailActivity edit = editGroupInfo(chat, 0);
        EditText text = (EditText) edit.findViewById(R.id.edit);
        assertEquals("新员工入职培训群", text.getText().toString());
        text.setText("");
        edit.findViewById(R.id.rightbutton).performClick();
        // An empty name is refused with a toast, and the edit screen stays open.
        assertEquals("群名称不能为空", ShadowToast.getTextOfLatestToast());
        text.setText("培训一班\uD83D\uDE00");
        edit.findViewById(R.id.rightbutton).performClick();
        // A name with an emoji (a surrogate pair) is refused with groupname_error.
        assertEquals(edit.getString(R.string.groupname_error), ShadowToast.getTextOfLatestToast());
        text.setText("2024年春季新员工入职培训第一班学员交流群");
        // The text is 22 characters long, and the field keeps only the first 20.
        assertEquals(20, text.getText().length());
        text.setText("入职培训一班");
        edit.findViewById(R.id.rightbutton).performClick();
        // A valid name is saved asynchronously; the edit screen finishes and then shows
        // succefullupdate.
        AppFlow.waitUntil("name saved", edit::isFinishing);
        assertEquals(edit.getString(R.string.succefullupdate), ShadowToast.getTextOfLatestToast());

        // editGroupInfo paused the chat, and resuming it reloads the title with the new name.
        chat.resume();
        AppFlow.waitUntil("new name shown", () -> "入职培训一班".equals(title(chat.get())));
        DetailActivity desc = editGroupInfo(chat, 1);
        EditText descText = (EditText) desc.findViewById(R.id.edit);
        // The description field starts with the room's current description.
        assertEquals("入职培训班的交流群", descText.getText().toString());
        descText.setText("每周五下午交流学习心得");
        desc.findViewById(R.id.rightbutton).performClick();
        AppFlow.waitUntil("description saved", desc::isFinishing);

        // what the group's room shows every member
        RoomInfo info = MultiUserChatManager.getInstanceFor(colleague("zhaoliu"))
                .getRoomInfo(JidCreate.entityBareFrom("t1@conference.localhost"));
        // A separate member's client reads the room info from the server, so these are the values
        // the server stored.
        assertEquals("入职培训一班", info.getName());
        assertEquals("每周五下午交流学习心得", info.getDescription());
    }

    @Test
    public void signingInElsewhereEndsTheChatSessionAndReturnsToTheLogin() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        awaitChatSession();
        // The second sign-in of zhangsan uses resource mlplayer, and the app answers it with the
        // kickout dialog waited for below.
        colleague("zhangsan", "mlplayer");   // the same account on another device

        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches text contained in any view of the
        // dialog, ignoring case.
        AppFlow.waitUntil("kick-out dialog", () -> ShadowDialog.getLatestDialog() != null
                && !texts(ShadowDialog.getLatestDialog(), main.getString(R.string.kickout)).isEmpty());
        texts(ShadowDialog.getLatestDialog(), main.getString(R.string.OK)).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CMLoginUI login = AppFlow.follow(main, CMLoginUI.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.EditUsername).getVisibility());
        // Confirming the dialog returns to the login form and clears the stored session id to an
        // empty string.
        assertEquals("", CMSettings.GetInstance().GetSID());
    }

    // ------------------------------------------------------------------ helpers

    private XMPPTCPConnection colleague(String user) throws Exception {
        // Colleagues sign in with the resource test unless a test names another one.
        return colleague(user, "test");
    }

    private XMPPTCPConnection colleague(String user, String resource) throws Exception {
        XMPPTCPConnection c = server.xmppClient(user, resource);
        clients.add(c);
        return c;
    }

    /** The app's own XMPP connection (XmppConnection's). */
    private static XMPPTCPConnection appConnection() throws Exception {
        // Reads XmppConnection's private mConnection by reflection; the cast fails if the field
        // holds another type.
        Field f = XmppConnection.class.getDeclaredField("mConnection");
        f.setAccessible(true);
        return (XMPPTCPConnection) f.get(XmppConnection.getInstance());
    }

    private static List<Message> inbox(XMPPTCPConnection c) {
        // A synchronized list, because the async listener adds from Smack's threads while the test
        // thread reads size and items.
        List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
        // The filter passes only chat-type messages with a body, so presences and empty stanzas
        // never count.
        c.addAsyncStanzaListener(p -> got.add((Message) p),
                p -> p instanceof Message && ((Message) p).getBody() != null && ((Message) p).getType() == Message.Type.chat);
        return got;
    }

    private static void tell(XMPPTCPConnection from, String to, String body) {
        try {
            // Builds a chat message to user@localhost; any failure fails the test as an
            // AssertionError.
            from.sendStanza(from.getStanzaFactory().buildMessageStanza().to(JidCreate.from(to + "@localhost"))
                    .ofType(Message.Type.chat).setBody(body).build());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static MultiUserChat joinRoom(XMPPTCPConnection c, String room, String nick) throws Exception {
        // Rooms live under conference.localhost. join throws XMPPErrorException when the server
        // refuses, which the members-only test relies on.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.localhost"));
        muc.join(Resourcepart.from(nick));
        return muc;
    }

    private static List<String> bodies(List<Message> messages) {
        List<String> out = new ArrayList<String>();
        // Copies under the list's own lock, the one the room listener takes while adding.
        synchronized (messages) {
            for (Message m : messages) {
                out.add(m.getBody());
            }
        }
        return out;
    }

    /** The app's chat session is up: the admin messages that waited for it have come in. */
    private static void awaitChatSession() {
        // The admin conversation appears in CMChatList only once the session has delivered it.
        AppFlow.waitUntil("chat session", () -> CMChatList.getInstance().indexOf(CMChatList.ADMIN_JID) >= 0);
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Same checks as AppFlow.follow, but the controller is kept so tests can later pause or
        // resume the screen.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.titletext)).getText().toString();
    }

    /** Types the key: the list shows (and has laid out) the colleagues found. */
    private static void search(Activity contacts, String key) {
        ListView list = (ListView) contacts.findViewById(R.id.listSearch);
        // The names shown before typing are kept so the wait can tell new results from old ones.
        List<String> before = contactNames(list);
        ((EditText) contacts.findViewById(R.id.edit)).setText(key);
        // Typing alone starts the search. The wait also needs the ListView's count to match its
        // adapter and no pending layout, so getChildAt finds the new rows.
        AppFlow.waitUntil("contacts of " + key, () -> !contactNames(list).isEmpty() && !contactNames(list).equals(before)
                && list.getCount() == list.getAdapter().getCount() && !list.isLayoutRequested());
    }

    private static ListAdapter unwrap(ListView list) {
        // The lists passed here have header views, so their adapter is a HeaderViewListAdapter;
        // the wrapped adapter holds only the data rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<String> contactNames(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter rows = unwrap(list);
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(((TContactsItem) rows.getItem(i)).GetName());
        }
        return names;
    }

    /** A long press on row i and the context menu item with this title. */
    private static void longPressAndPick(ListView list, int i, String item) {
        // getChildAt counts only laid-out rows, so the child index is the position minus the first
        // visible position.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // The list shows its context menu as an AlertDialog whose list items are the menu titles.
        assertTrue(list.showContextMenuForChild(row));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            if (items.getAdapter().getItem(k).toString().equals(item)) {
                // No item view is passed; the position and the id are both k.
                items.performItemClick(null, k, k);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + item);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit)).setText(text);
        chat.findViewById(R.id.replaycomit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The training's Group tab: the chat in the training's room (t1 in the seed). */
    private static ActivityController<DetailActivity> trainingGroupChat(CMMainUI main) {
        // Opens a room chat on t1 under the display name 新员工入职培训, which the app replaces with the
        // room's own name once joined.
        main.PushFragmentToDetails(CMChatFragment.newInstance(CMChatFragment.TYPE_ROOM, null,
                new RoomInfoWrap("t1", "新员工入职培训"), 1, "t1"));
        return open(main, DetailActivity.class);
    }

    /** 群资料 in the group chat, then 群名称 (0) or 群简介 (1): the edit screen, shown. */
    private static DetailActivity editGroupInfo(ActivityController<DetailActivity> chat, int which) {
        chat.get().findViewById(R.id.rightbutton).performClick();
        // rightbutton opens the 群资料 popup, taken as the latest PopupWindow from the application
        // shadow.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppFlow.tapRow((ListView) pop.getContentView().findViewById(R.id.qalistview), which);
        // Paused as leaving the screen would pause it, so that a later resume reloads the edited
        // values.
        chat.pause();
        return AppFlow.follow(chat.get(), DetailActivity.class);
    }

    /** The conversation list (互动): no row or button of the app opens it, so it is shown in the host its fragment has, as the screens beside it are. */
    private static Activity conversationsOf(CMMainUI main) {
        main.PushFragmentToDetails(CMInteractiveFragment.newInstance(CMInteractiveFragment.TYPE_CHATLIST, null));
        return main;
    }

    private static DetailActivity conversationList(CMMainUI main) {
        return open(conversationsOf(main), DetailActivity.class).get();
    }

    private static String lisiRow(Activity conversations) {
        // indexOf gives -1 while 李四 has no conversation; conversationRow then returns an empty
        // string and the waits keep polling.
        return conversationRow(conversations, CMChatList.getInstance().indexOf("lisi@localhost"));
    }

    /** Row i (of CMChatList) of the conversation list: its title and last message. */
    private static String conversationRow(Activity conversations, int i) {
        ListView list = (ListView) conversations.findViewById(R.id.list);
        ListAdapter rows = unwrap(list);
        if (i < 0 || i >= rows.getCount()) {
            return "";
        }
        // The row is drawn fresh through getView, so its text is current even before the list lays
        // out again.
        View row = rows.getView(i, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.org_dep)).getText();
    }

    /** Taps 验证消息 in the conversation list: the admin messages' list, filled. */
    private static ListView adminMessages(ActivityController<DetailActivity> conversations) {
        int row = CMChatList.getInstance().indexOf(CMChatList.ADMIN_JID);
        // The title is the text before the first space and must be adminmessage; the tap position
        // adds 1 for the header.
        assertEquals(conversations.get().getString(R.string.adminmessage), conversationRow(conversations.get(), row).split(" ")[0]);
        AppFlow.tapRow((ListView) conversations.get().findViewById(R.id.list), row + 1);
        // Paused as leaving the screen would pause it, so a later resume refreshes the list.
        conversations.pause();
        DetailActivity admin = AppFlow.follow(conversations.get(), DetailActivity.class);
        ListView list = (ListView) admin.findViewById(R.id.groupverify);
        // The list fills asynchronously, and a list whose adapter is not yet set counts as not
        // ready.
        AppFlow.waitUntil("admin messages", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static View adminView(ListView admin, int i) {
        return admin.getAdapter().getView(i, null, admin);
    }

    private static int adminRow(ListView admin, String text) {
        // Titles must match exactly; if no row matches, the test fails with the title searched
        // for.
        for (int i = 0; i < admin.getAdapter().getCount(); i++) {
            if (((TextView) adminView(admin, i).findViewById(R.id.name)).getText().toString().equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no admin message " + text);
    }

    private static ArrayList<View> texts(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
