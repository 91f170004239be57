/*
 * Checks the session life cycle through Robolectric, against the StandInServer rule. It covers
 * loading with a user name, the main screen built from the server's categories, and the three ways
 * out: logout, exit and kick-out. Outcomes are read from CMGlobal's login flag, CMSettings' SID
 * and PINManager's PIN, and from which screen AppFlow.launch shows next. Dialogs are answered
 * through their buttons, and the main looper is idled so their handlers run before the checks.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.pattern.PINManager;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Session load, main screen and logout / exit / kick-out, against the e-learning server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private static DetailActivity loading(String user) {
        return AppFlow.loading(user);
    }

    private static CMMainUI signedIn() {
        return AppFlow.signedIn("zhangsan");
    }

    @Test
    public void sessionLoadOpensTheMainScreen() {
        DetailActivity loading = loading("zhangsan");
        // awaitStart waits for the loading screen to start its next activity without consuming the
        // intent; that activity must be CMMainUI.
        Intent main = awaitStart(loading);
        assertEquals(CMMainUI.class.getName(), main.getComponent().getClassName());
        assertEquals(loading.getString(R.string.loadingmsg),
                ((TextView) loading.findViewById(R.id.textviewLogin)).getText().toString());
        assertTrue(CMGlobal.getInstance().mLoginUIData.mblogin);
        // A successful load leaves the login flag set and the SID non-empty.
        assertFalse(CMSettings.GetInstance().GetSID().isEmpty());
    }

    @Test
    public void wrongPasswordShowsItsToastAndClosesTheLoading() {
        // The server refuses lisi, so the loading screen finishes by itself, toasts
        // userorpasserror and starts nothing.
        DetailActivity loading = loading("lisi");
        AppFlow.waitUntil("login refused", loading::isFinishing);
        assertEquals(loading.getString(R.string.userorpasserror), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsTheServersCategories() {
        CMMainUI main = signedIn();
        // The tab titles are the tab bar's radio buttons, read in child order.
        assertEquals(Arrays.asList("首页", "课程", "考试", "应用"), tabTitles(main));
        // the side menu lists the children of the server's "mycenter" category
        List<String> rows = menuRows(main);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("我的下载", "设置", "意见反馈")));
    }

    @Test
    public void logoutInTheSettingsClearsThePinAndTheNextStartAsksForTheLogin() {
        CMMainUI main = signedIn();
        AppFlow.tapMenuRow(main, "设置");
        DetailActivity settings = AppFlow.follow(main, DetailActivity.class);

        settings.findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.exitapp), shadowOf(confirm).getMessage().toString());
        // The positive button answers the exitapp question, and the idle lets the logout it starts
        // run before the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The logout starts a login screen that is already finishing, and it clears both the login
        // flag and the PIN, which becomes "".
        CMLoginUI closing = AppFlow.follow(settings, CMLoginUI.class);
        assertTrue(closing.isFinishing());
        assertFalse(CMGlobal.getInstance().mLoginUIData.mblogin);
        assertEquals("", PINManager.getInstance(main).getPIN());
        // With no PIN, the next launch shows the user name field, meaning a full login.
        CMLoginUI next = AppFlow.launch();
        assertEquals(View.VISIBLE, next.findViewById(R.id.EditUsername).getVisibility());
    }

    @Test
    public void exitKeepsThePinForTheNextStart() {
        CMMainUI main = signedIn();
        // Back on the main screen asks whether to exit. Confirming signs out like logout, but the
        // PIN stays, so the next launch opens the PIN check as a DetailActivity.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CMLoginUI closing = AppFlow.follow(main, CMLoginUI.class);
        assertTrue(closing.isFinishing());
        assertFalse(CMGlobal.getInstance().mLoginUIData.mblogin);
        DetailActivity pin = AppFlow.follow(AppFlow.launch(), DetailActivity.class);
        assertEquals(pin.getString(R.string.pin_check_title), ((TextView) pin.findViewById(R.id.titletext)).getText());
    }

    @Test
    public void kickOutReturnsToTheLoginWithTheSessionCleared() {
        CMMainUI main = signedIn();
        // what the XMPP connection does when another login takes the session
        CMGlobal.getInstance().KickOut();
        // The dialog appears only after KickOut has run, so the test waits for it.
        AppFlow.waitUntil("kick-out dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must say kickout and offer OK. After OK, the login form shows and both the
        // SID and the PIN are "".
        click(dialog, main.getString(R.string.kickout), main.getString(R.string.OK));

        CMLoginUI login = AppFlow.follow(main, CMLoginUI.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.EditUsername).getVisibility());
        assertEquals("", CMSettings.GetInstance().GetSID());
        assertEquals("", PINManager.getInstance(main).getPIN());
    }

    private static Intent awaitStart(Activity from) {
        AppFlow.waitUntil("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    private static List<String> tabTitles(CMMainUI main) {
        List<String> titles = new ArrayList<String>();
        RadioGroup bar = null;
        // The last RadioGroup in AppFlow.allViews order wins, since the loop keeps overwriting
        // bar.
        for (View v : AppFlow.allViews(main.getWindow().getDecorView())) {
            if (v instanceof RadioGroup) {
                bar = (RadioGroup) v;
            }
        }
        assertNotNull("tab bar", bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((RadioButton) bar.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The side menu's list. */
    private static ListView menu(CMMainUI main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainMenuFragment) {
                // The first MainMenuFragment found gives its view's list; if there is none, the
                // test fails.
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no side menu");
    }

    private static List<String> menuRows(CMMainUI main) {
        ListView menu = menu(main);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The titles come from the adapter's items, cast to CMMyCenterItem, not from drawn
            // views.
            rows.add(((MainMenuFragment.CMMyCenterItem) menu.getAdapter().getItem(i)).title);
        }
        return rows;
    }

    private static void click(Dialog dialog, String message, String button) {
        View root = dialog.getWindow().getDecorView();
        ArrayList<View> texts = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the string, ignoring case. The
        // first button match is clicked, and the looper is then idled so its handler runs.
        root.findViewsWithText(texts, message, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("dialog says " + message, texts.isEmpty());
        texts.clear();
        root.findViewsWithText(texts, button, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("button " + button, texts.isEmpty());
        texts.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
