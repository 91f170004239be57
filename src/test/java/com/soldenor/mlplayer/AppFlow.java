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
import android.widget.EditText;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: waiting for callbacks on the paused main looper, following started activities, user input. */
final class AppFlow {

    interface Condition {
        boolean met();
    }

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
}
