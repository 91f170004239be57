/*
 * Walks the launcher's login flow with the AppFlow helpers. The tests cover a login with name,
 * password and captcha that leads to the phone check, a wrong captcha, a refused storage
 * permission, and the SMS code that leads to PIN setting. Each test starts at the login screen.
 * Later screens are reached with AppFlow.follow from the intent the previous screen started, and
 * results are read from toasts, visibilities and title texts.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Username login and SMS check, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Test
    public void nameAndCaptchaOpenTheSmsCheck() {
        CMLoginUI login = AppFlow.launch();
        AppFlow.submitLogin(login, "zhangsan", "secret");
        // After the submit, the auth code button is shown and the refresh button is hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.BtnAuthcode).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.BtnRefush).getVisibility());

        // follow() opens the CMPhoneActivity that the login screen started.
        CMPhoneActivity phone = AppFlow.follow(login, CMPhoneActivity.class);
        assertEquals(login.getString(R.string.phone_check_num), text(phone, R.id.titletext));
    }

    @Test
    public void wrongCaptchaShowsTheSignInMessage() {
        CMLoginUI login = AppFlow.launch();
        // The captcha is refreshed first, so the typed dashes are checked against a newly drawn
        // captcha.
        login.findViewById(R.id.BtnRefush).performClick();
        AppFlow.type(login, R.id.EditUsername, "zhangsan");
        AppFlow.type(login, R.id.EditPassword, "secret");
        AppFlow.type(login, R.id.EditAuthcode, "----");
        login.findViewById(R.id.BtnLogin).performClick();
        // Idling lets the login answer be handled before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionAsksToGrantIt() {
        // Denied before the screen is built, so the login tap finds the permission missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CMLoginUI login = Robolectric.buildActivity(CMLoginUI.class).setup().get();
        login.findViewById(R.id.BtnLogin).performClick();
        // The permission names the screen asked for; the refusal below answers with the same
        // names.
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // the system asks; the user refuses
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        // One result per requested name, and every result is PERMISSION_DENIED.
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(1, asked, refused);
        assertEquals("请授权再登录", ShadowToast.getTextOfLatestToast());
        // The refusal starts no login, only the toast.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void smsCodeOpensThePinSetting() {
        CMLoginUI login = AppFlow.launch();
        AppFlow.submitLogin(login, "zhangsan", "secret");
        CMPhoneActivity phone = AppFlow.follow(login, CMPhoneActivity.class);

        // Sending without a number shows the empty-number toast and opens nothing.
        phone.findViewById(R.id.tv_veryPhoneCode).performClick();
        assertEquals(phone.getString(R.string.phone_sending_num_null), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone).getNextStartedActivity());

        // submitSmsCode enters and sends the code; the success toast comes before the PIN screen
        // opens.
        AppFlow.submitSmsCode(phone);
        assertEquals(phone.getString(R.string.checkcodesendsuccess), ShadowToast.getTextOfLatestToast());
        DetailActivity pin = AppFlow.follow(phone, DetailActivity.class);
        assertEquals(phone.getString(R.string.pin_set_title), text(pin, R.id.titletext));
        // The PIN screen's lock view, found through AppFlow.lockView, must be visible.
        assertEquals(View.VISIBLE, AppFlow.lockView(pin).getVisibility());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
