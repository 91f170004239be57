/*
 * Drives four password and support screens through Robolectric against the server run by the JUnit
 * rule, asserting on toasts, view state, started intents and the next login's result. open()
 * stores a fragment in the shared CMGlobal slot and builds a DetailActivity whose intent carries
 * that fragment's hashCode. tapExpecting() checks the toasts that appear synchronously on a click,
 * while AppFlow.waitUntil() polls for anything that waits on the server. login() reports the error
 * code of a fresh CMLogin, so a test can show which password the server now accepts.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Password by SMS, password by link, change password and the support hotline, against the
 * e-learning server stand-in. Nothing in the app opens these screens: DetailActivity admits the
 * first, second and last before a sign-in, so they run there, handed over the way
 * BaseActivity.PushFragmentToDetails hands a screen over.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * A new server comes with each test instance, so a password changed in one test does not carry
     * into another; the tests assume zhangsan starts with 123456, the old password the change test
     * has accepted.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * The fragment is stored before the activity is built, and the "hash" extra must be the
     * hashCode of that same object; setup() drives the activity through create, start and resume,
     * so the returned screen's views can be searched and clicked at once.
     */
    private static DetailActivity open(BaseFragment screen) {
        CMGlobal.getInstance().mDetailFragment = screen;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("hash", screen.hashCode());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /**
     * The toast is read right after the click with no waiting, so this suits only checks made
     * locally before any request; a check that awaits the server needs AppFlow.waitUntil instead.
     */
    private static void tapExpecting(Activity screen, int button, int toast) {
        screen.findViewById(button).performClick();
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** The result of CMLogin.Login(eid, user, password) with no SSO token, the password alone deciding. */
    private static int login(String user, String password) {
        // Integer.MIN_VALUE marks that no callback has arrived yet, and the one-element array lets
        // the anonymous listener write the code back out.
        final int[] result = {Integer.MIN_VALUE};
        CMLogin login = new CMLogin(new IMCommon.IMLoginListener() {
            @Override
            public void OnLogin(int errcode, int index) {
                result[0] = errcode;
            }

            @Override
            public void OnSMSCode(int errcode) {
            }
        });
        login.Login("YOUR_ENTERPRISE_ID", user, password, "", "", false);
        // This blocks until OnLogin fires; OnSMSCode is ignored because a plain password login is
        // expected to answer only through OnLogin.
        AppFlow.waitUntil("login", () -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    @Test
    public void passwordBySmsCodeIsTheOneTheNextLoginNeeds() throws Exception {
        AppFlow.launch();
        CMSMSRetrievePasswordFragment sms = CMSMSRetrievePasswordFragment.newInstance();
        // The finally block cancels the timer even when an assertion fails, reaching the private
        // mTimer field by reflection.
        try {
            passwordBySmsCode(open(sms));
        } finally {
            // the screen's resend countdown (a Timer) outlives it: stopped, so it ticks into no later test
            Field timer = CMSMSRetrievePasswordFragment.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(sms)).cancel();
        }
    }

    private void passwordBySmsCode(DetailActivity screen) {
        assertEquals(screen.getString(R.string.findbackpassword), ((TextView) screen.findViewById(R.id.titletext)).getText());
        // The three empty-field checks fire in this order, username, then phone, then code, and
        // each click stops at the first field still empty.
        tapExpecting(screen, R.id.BtnNext, R.string.userempty);
        AppFlow.type(screen, R.id.EditUsername, "zhangsan");
        tapExpecting(screen, R.id.BtnNext, R.string.phoneempty);
        AppFlow.type(screen, R.id.EditPhoneId, "13800000001");
        tapExpecting(screen, R.id.BtnNext, R.string.checkcodeempty);

        // there is no SMS gateway: the server writes the code it sends to its output
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // With autoflush on, the server's printed line is in the buffer once the toast shows, and
        // System.out is restored in finally even if the wait times out.
        System.setOut(new PrintStream(sent, true));
        try {
            screen.findViewById(R.id.getauthcode).performClick();
            AppFlow.waitUntil("code sent", () -> screen.getString(R.string.checkcodesendsuccess).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setOut(out);
        }
        // The regex takes the six digits that follow the username, the findpwd purpose and the
        // phone number in the printed line.
        Matcher m = Pattern.compile("SMS code for zhangsan \\(findpwd\\) to 13800000001: (\\d{6})")
                .matcher(new String(sent.toByteArray(), StandardCharsets.UTF_8));
        assertTrue(m.find());
        String code = m.group(1);

        // A code is chosen that cannot match: if the sent code is 000000 the test types 111111,
        // otherwise 000000.
        AppFlow.type(screen, R.id.EditAuthcode, code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.BtnNext).performClick();
        AppFlow.waitUntil("wrong code", () -> screen.getString(R.string.checkcodewrong).equals(ShadowToast.getTextOfLatestToast()));
        AppFlow.type(screen, R.id.EditAuthcode, code);
        screen.findViewById(R.id.BtnNext).performClick();
        // A correct code starts the next screen for a result and puts CMModifyPasswordFragment in
        // the global slot; the captured intent is then built into a real activity.
        AppFlow.waitUntil("code checked", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CMModifyPasswordFragment.class, CMGlobal.getInstance().mDetailFragment.getClass());
        DetailActivity modify = Robolectric.buildActivity(DetailActivity.class, next).setup().get();

        Button ok = (Button) modify.findViewById(R.id.BtnOk);
        // On the SMS path there is no old-password field, and OK stays disabled until both new
        // fields are valid and match.
        assertEquals(View.GONE, modify.findViewById(R.id.EditOldPassword).getVisibility());
        assertFalse(ok.isEnabled());
        AppFlow.type(modify, R.id.EditNewPassword, "abc");
        // While input is invalid, the OK button's text shows the reason instead of its label:
        // "abc" gives pwd_too_short, and different confirmation text gives passworddiff.
        assertEquals(modify.getString(R.string.pwd_too_short), ok.getText().toString());
        AppFlow.type(modify, R.id.EditNewPassword, "newpass88");
        AppFlow.type(modify, R.id.EditCfmPassword, "newpass89");
        assertEquals(modify.getString(R.string.passworddiff), ok.getText().toString());
        assertFalse(ok.isEnabled());
        AppFlow.type(modify, R.id.EditCfmPassword, "newpass88");
        assertTrue(ok.isEnabled());
        ok.performClick();
        AppFlow.waitUntil("password changed", modify::isFinishing);
        assertEquals(modify.getString(R.string.pwdchangesuccess), ShadowToast.getTextOfLatestToast());
        // The modify screen finishes with result code 2; passing that result back to the SMS
        // screen makes it finish too.
        assertEquals(2, shadowOf(modify).getResultCode());
        shadowOf(screen).receiveResult(next, 2, null);
        assertTrue(screen.isFinishing());

        // After the change, the old 123456 fails with -10 and newpass88 logs in with 0.
        assertEquals(-10, login("zhangsan", "123456"));
        assertEquals(0, login("zhangsan", "newpass88"));
    }

    @Test
    public void passwordByLinkShowsTheServersLinkAndOpensItInTheBrowser() {
        AppFlow.launch();
        DetailActivity screen = open(CMFindPasswordFragment.newInstance());
        tapExpecting(screen, R.id.buttonext, R.string.content_isempty);
        AppFlow.type(screen, R.id.edit, "lisi");
        screen.findViewById(R.id.buttonext).performClick();
        // lisi gets passwordmailno from the server, so an unknown account leaves the first panel
        // up.
        AppFlow.waitUntil("no mailbox", () -> screen.getString(R.string.passwordmailno).equals(ShadowToast.getTextOfLatestToast()));

        // The padded name still succeeds, so surrounding spaces are not sent as part of the
        // username.
        AppFlow.type(screen, R.id.edit, " zhangsan ");
        screen.findViewById(R.id.buttonext).performClick();
        AppFlow.waitUntil("link sent", () -> screen.findViewById(R.id.lineartwo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.linearone).getVisibility());
        String link = ((TextView) screen.findViewById(R.id.textlogin)).getText().toString();
        // The expected link is the server URL with /api swapped for the reset page path, for user
        // 1001 and a token whose value is not checked.
        assertTrue(link, link.startsWith(server.url().replace("/api", "/files/resetpwd.html?user=1001&token=")));
        screen.findViewById(R.id.buttonlogin).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void changePasswordChecksTheOldOneAtTheServer() {
        AppFlow.signedIn("zhangsan");
        DetailActivity screen = open(CMResetPasswordFragment.newInstance());
        Button ok = (Button) screen.findViewById(R.id.BtnOk);
        assertFalse(ok.isEnabled());
        // With the old password empty, OK is disabled and reads nooldpassword; a new password with
        // no confirmation reads passworddiff.
        assertEquals(screen.getString(R.string.nooldpassword), ok.getText().toString());
        AppFlow.type(screen, R.id.EditOldPassword, "wrong-old");
        AppFlow.type(screen, R.id.EditNewPassword, "newpass88");
        assertEquals(screen.getString(R.string.passworddiff), ok.getText().toString());
        AppFlow.type(screen, R.id.EditNewPassword, "newpassword-too-long");
        AppFlow.type(screen, R.id.EditCfmPassword, "newpassword-too-long");
        assertEquals(screen.getString(R.string.pwd_too_long), ok.getText().toString());
        assertFalse(ok.isEnabled());
        AppFlow.type(screen, R.id.EditNewPassword, "newpass88");
        AppFlow.type(screen, R.id.EditCfmPassword, "newpass88");
        assertTrue(ok.isEnabled());

        ok.performClick();
        // The wait ends only when the button is enabled again after the click, and the screen
        // stays open so the user can retry.
        AppFlow.waitUntil("old password refused", () -> ok.isEnabled());
        assertEquals(screen.getString(R.string.pwdchangeerror), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        AppFlow.type(screen, R.id.EditOldPassword, "123456");
        ok.performClick();
        AppFlow.waitUntil("password changed", screen::isFinishing);
        assertEquals(screen.getString(R.string.pwdchangesuccess), ShadowToast.getTextOfLatestToast());
        // The accepted change is confirmed by a fresh login with the new password.
        assertEquals(0, login("zhangsan", "newpass88"));
    }

    @Test
    public void supportHotlineDialsTheNumberShown() {
        AppFlow.launch();
        DetailActivity screen = open(CMServiceAndSupportFragment.newInstance());
        String number = screen.getString(R.string.service_phone_detail);
        // The shown text is the title followed by the number, and tapping the phone row starts
        // ACTION_DIAL on tel: plus that same string.
        assertEquals(screen.getString(R.string.service_phone_title) + number,
                ((TextView) screen.findViewById(R.id.text_phone)).getText().toString());
        screen.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());
    }
}
