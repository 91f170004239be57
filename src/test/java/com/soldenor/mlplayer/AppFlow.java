package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test support: waiting for callbacks on the paused main looper, following started activities, user input. */
final class AppFlow {

    interface Condition {
        boolean met();
    }

    /** The pattern that the tests draw as PIN: a first start draws it twice. */
    static final int[] PIN = {0, 3, 6, 7, 8};

    private static final List<ActivityController<CMMainUI>> mainScreens = new ArrayList<ActivityController<CMMainUI>>();

    private AppFlow() {
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that from started, checked to be of class cls, built and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The launcher as the user starts it, with the storage permission it asks for granted. */
    static CMLoginUI launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(CMLoginUI.class).setup().get();
    }

    /** Login form and SMS code of a first start: the screen that sets the PIN. */
    static DetailActivity signIn(String user) {
        CMLoginUI login = launch();
        submitLogin(login, user, "pwd-" + user);
        CMPhoneActivity phone = follow(login, CMPhoneActivity.class);
        submitSmsCode(phone);
        return follow(phone, DetailActivity.class);
    }

    /** Sign-in with the PIN set twice: the loading screen that the PIN screen opens, shown. */
    static DetailActivity loading(String user) {
        DetailActivity pin = signIn(user);
        drawPattern(lockView(pin), PIN);
        drawPattern(lockView(pin), PIN);
        return follow(pin, DetailActivity.class);
    }

    /** Signed in as user from the program's start: the main screen, its start advert (CMAdvertFragment) taken off. */
    static CMMainUI signedIn(String user) {
        DetailActivity loading = loading(user);
        waitUntil("main screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent intent = shadowOf(loading).getNextStartedActivity();
        assertEquals(CMMainUI.class.getName(), intent.getComponent().getClassName());
        ActivityController<CMMainUI> main = Robolectric.buildActivity(CMMainUI.class, intent).setup();
        mainScreens.add(main);
        assertEquals(CMAdvertFragment.class, nextScreen(main.get()).getClass());
        return main.get();
    }

    /** Ends the main screens that signedIn showed, as leaving the app does: what goes on running in them (the home banner's timer) then finds them gone. */
    static void closeMainScreens() {
        for (ActivityController<CMMainUI> main : mainScreens) {
            main.pause().stop().destroy();
        }
        mainScreens.clear();
    }

    /** The screen that from handed to the DetailActivity it started, shown. */
    static DetailActivity show(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        nextScreen(from);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** Taps the bottom tab with this title. */
    static void selectTab(CMMainUI main, String title) {
        // what the worker has posted comes first, as on a device, and not to the tab that the tap takes away
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : allViews(main.getWindow().getDecorView())) {
            if (v instanceof RadioGroup) {
                RadioGroup bar = (RadioGroup) v;
                for (int i = 0; i < bar.getChildCount(); i++) {
                    RadioButton tab = (RadioButton) bar.getChildAt(i);
                    if (tab.getText().toString().equals(title)) {
                        tab.performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        fail("no tab " + title);
    }

    /** Taps the side menu's row with this title. */
    static void tapMenuRow(CMMainUI main, String title) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainMenuFragment) {
                ListView menu = (ListView) f.getView().findViewById(R.id.list);
                for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                    if (((MainMenuFragment.CMMyCenterItem) menu.getAdapter().getItem(i)).title.equals(title)) {
                        tapRow(menu, i);
                        return;
                    }
                }
            }
        }
        fail("no side-menu row " + title);
    }

    /** Opens the apps tab (应用) and taps its row with this title. */
    static void tapAppsRow(CMMainUI main, String title) {
        selectTab(main, "应用");
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CMApplicationFragment && f.getView() != null) {
                ListView rows = (ListView) f.getView().findViewById(R.id.list);
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    if (((com.soldenor.mlplayer.business.CMCategoryItem) rows.getAdapter().getItem(i)).GetTitle().equals(title)) {
                        tapRow(rows, i);
                        return;
                    }
                }
            }
        }
        fail("no apps row " + title);
    }

    /** Taps row i of a list, as a finger does: through the list's item click listener. */
    static void tapRow(AdapterView<?> list, int i) {
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> allViews(View root) {
        List<View> out = new ArrayList<View>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(allViews(g.getChildAt(i)));
            }
        }
        return out;
    }

    static PatternLockView lockView(Activity pinScreen) {
        return (PatternLockView) pinScreen.findViewById(R.id.patter_lock_view);
    }

    /** The fragment that from handed to the DetailActivity it started. */
    static BaseFragment nextScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        BaseFragment fragment = CMGlobal.getInstance().mDetailFragment;
        assertEquals(fragment.hashCode(), intent.getIntExtra("hash", 0));
        return fragment;
    }

    /** Fills the login form with the captcha shown and taps login. */
    static void submitLogin(CMLoginUI login, String user, String password) {
        login.findViewById(R.id.BtnRefush).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.EditUsername, user);
        type(login, R.id.EditPassword, password);
        type(login, R.id.EditAuthcode, EMMToolsUtil.getIssuedImageCode());
        login.findViewById(R.id.BtnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for the SMS code and enters the one issued. */
    static void submitSmsCode(CMPhoneActivity phone) {
        phone.findViewById(R.id.bt_getPhoneCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(phone, R.id.et_code, EMMToolsUtil.getIssuedPhoneCode());
        phone.findViewById(R.id.tv_veryPhoneCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the pattern through the dots, numbered row by row from 0 at the top left, with the finger. */
    static void drawPattern(PatternLockView view, int... dots) {
        float cw = view.getWidth() / 3f;
        float ch = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (dots[i] % 3 + 0.5f) * cw;
            float y = (dots[i] / 3 + 0.5f) * ch;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, t, action, x, y);
            if (i == dots.length - 1) {
                touch(view, t, MotionEvent.ACTION_UP, x, y);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(PatternLockView view, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    // ---------- F, G, H: trainings, sign-in, plans, activities

    /** The fragment that from handed over, checked to be of cls. */
    static <T extends BaseFragment> T nextScreen(Activity from, Class<T> cls) {
        BaseFragment f = nextScreen(from);
        assertEquals(cls, f.getClass());
        return cls.cast(f);
    }

    /** The screen that from handed over, checked to be of cls, shown in its DetailActivity. */
    static DetailActivity show(Activity from, Class<? extends BaseFragment> cls) {
        assertEquals(cls, CMGlobal.getInstance().mDetailFragment.getClass());
        return show(from);
    }

    /** The texts of a view and its descendants that are not hidden themselves, joined by " | ". */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : allViews(root)) {
            if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE) {
                sb.append(((android.widget.TextView) v).getText()).append(" | ");
            }
        }
        return sb.toString();
    }

    /** Row i of a list (headers counted) as its adapter draws it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Waits until a row of the list shows text; its position (headers counted). */
    static int awaitRow(ListView list, String text) {
        int[] at = {-1};
        waitUntil("a row showing " + text, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && at[0] < 0; i++) {
                at[0] = text(row(list, i)).contains(text) ? i : -1;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** The list of page i of a screen's tab pager, that page selected. */
    static ListView page(Activity screen, int i) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.contentViewPagerExam);
        pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        return (ListView) f.getView().findViewById(R.id.list);
    }

    /** Taps the button with this text in the dialog shown last. */
    static void tapDialogButton(String text) {
        List<View> found = new ArrayList<View>();
        for (View v : allViews(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(text) && v.isShown()) {
                found.add(v);
            }
        }
        assertEquals("dialog button " + text, 1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with this text. */
    static void awaitToast(String text) {
        waitUntil("toast " + text, () -> org.robolectric.shadows.ShadowToast.showedToast(text));
    }
}
