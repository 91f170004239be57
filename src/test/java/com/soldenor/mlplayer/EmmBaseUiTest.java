/*
 * Exercises the EMM base UI screens and the NativeCipher file and byte cipher under Robolectric.
 * The UI tests build activities, drive them with synthetic touches and clicks, and then idle the
 * main looper so that posted work has run before they check visibility, scroll, finishing state,
 * dialogs or the next started intent. The two helpers at the end produce those touches: tap sends
 * a single down event to a field, and press finds a key by its label in the keyboard's current
 * layout and sends a down and an up at its centre. The cipher tests write into the application's
 * files directory and check round trips, head detection and error codes.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.baseui.permissions.EMMFloatWindowTipActivity;
import com.seldarex.emm.cipher.NativeCipher;
import com.seldarex.emm.filereader.EMMHookTipsActivity;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The EMM base UI as the app and the SDK start it, and the file cipher library free-load (NativeCipher). */
@RunWith(RobolectricTestRunner.class)
public class EmmBaseUiTest {

    @Test
    public void loginAndSmsFieldsTypeThroughTheInAppKeyboardAndBackHidesItFirst() {
        CMLoginUI login = AppFlow.launch();
        EditText code = (EditText) login.findViewById(R.id.EditAuthcode);
        KeyboardView keyboard = (KeyboardView) login.findViewById(R.id.keyboard_view);
        // The keyboard stays hidden until a field is touched.
        assertEquals(View.GONE, keyboard.getVisibility());

        tap(code);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        press(keyboard, "k");
        press(keyboard, "q");
        // Key presses reach the focused field in order, so two presses give a two-character text.
        assertEquals("kq", code.getText().toString());
        // the form scrolls up so that the field stays above the keyboard
        View form = ((ViewGroup) login.findViewById(R.id.emm_base_content)).getChildAt(0);
        assertTrue(form.getScrollY() > 0);

        // The first back press only hides the keyboard and resets the scroll. The activity
        // finishes on the second press.
        login.onBackPressed();
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals(0, form.getScrollY());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());

        // A fresh login instance is launched because the first one is already finishing. The SMS
        // page uses the same keyboard_view id for its keyboard.
        CMLoginUI again = AppFlow.launch();
        AppFlow.submitLogin(again, "zhangsan", "secret");
        CMPhoneActivity phone = AppFlow.follow(again, CMPhoneActivity.class);
        tap((EditText) phone.findViewById(R.id.et_code));
        assertEquals(View.VISIBLE, phone.findViewById(R.id.keyboard_view).getVisibility());
    }

    @Test
    public void floatWindowTipLeadsToTheOverlayPermissionPage() {
        // setup() runs create, start and resume, so the views exist before they are looked up.
        Activity tip = Robolectric.buildActivity(EMMFloatWindowTipActivity.class, new Intent()).setup().get();
        assertEquals("请开启悬浮窗权限", ((TextView) tip.findViewById(R.id.emm_toolbar_title_content_tv)).getText().toString());
        // The click must both start the overlay-permission settings, with a package: URI for the
        // app, and finish the tip.
        tip.findViewById(R.id.float_window_setting_btn).performClick();
        Intent settings = shadowOf(tip).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.lorvoza.app.elearning", settings.getData().toString());
        assertTrue(tip.isFinishing());
    }

    @Test
    public void securityHelpClosesOnConfirm() {
        Activity help = Robolectric.buildActivity(EMMHookTipsActivity.class, new Intent()).setup().get();
        help.findViewById(R.id.confirm).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void loginShowsTheProgressDialogUntilTheSignInAnswers() {
        CMLoginUI login = AppFlow.launch();
        login.findViewById(R.id.BtnRefush).performClick();
        // Idling after the BtnRefush click comes before reading getIssuedImageCode, so the code
        // typed is the one reported after that click was handled.
        shadowOf(Looper.getMainLooper()).idle();
        AppFlow.type(login, R.id.EditUsername, "zhangsan");
        AppFlow.type(login, R.id.EditPassword, "secret");
        AppFlow.type(login, R.id.EditAuthcode, EMMToolsUtil.getIssuedImageCode());
        login.findViewById(R.id.BtnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog still returns a dismissed dialog. The title check shows it was the login
        // progress dialog, and the isShowing check shows it closed once the looper delivered the
        // sign-in result.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在登录...", ((TextView) progress.findViewById(R.id.oaprogresstitle)).getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cipherFilesRoundTripBehindTheirHead() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File plain = new File(dir, "plain.txt");
        File enc = new File(dir, "plain.txt.enc");
        File dec = new File(dir, "plain.dec.txt");
        // The ASCII digits give the ciphertext check a marker that stays readable in the plaintext
        // bytes.
        byte[] text = "安全文件的内容 0123456789".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);

        assertEquals(NativeCipher.SUCCESS, NativeCipher.encryptFile(plain.getPath(), enc.getPath()));
        assertTrue(NativeCipher.isEncryptFile(enc.getPath()));
        assertFalse(NativeCipher.isEncryptFile(plain.getPath()));
        // ISO-8859-1 maps each byte to one char, so the raw ciphertext can be searched without
        // decoding errors.
        assertFalse(new String(Files.readAllBytes(enc.toPath()), StandardCharsets.ISO_8859_1).contains("0123456789"));
        assertEquals(NativeCipher.SUCCESS, NativeCipher.decryptFile(enc.getPath(), dec.getPath()));
        assertArrayEquals(text, Files.readAllBytes(dec.toPath()));

        byte[] key = "部门密钥".getBytes(StandardCharsets.UTF_8);
        // The false flag replaces what encryptFile left in enc and the true flag appends.
        // Decrypting with the same key therefore yields the text followed by "!".
        assertEquals(NativeCipher.SUCCESS, NativeCipher.encryptBytesToFile(key, text, enc.getPath(), false));
        assertEquals(NativeCipher.SUCCESS, NativeCipher.encryptBytesToFile(key, "!".getBytes(), enc.getPath(), true));
        assertEquals(NativeCipher.SUCCESS, NativeCipher.decryptFile(key, enc.getPath(), dec.getPath()));
        assertEquals("安全文件的内容 0123456789!", new String(Files.readAllBytes(dec.toPath()), StandardCharsets.UTF_8));

        // A file without the cipher head is rejected on decrypt. A missing input path gives
        // INPUT_FILE_NOT_EXIST in both directions.
        assertEquals(NativeCipher.VALIDATE_FILE_HEAD_ERROR, NativeCipher.decryptFile(plain.getPath(), dec.getPath()));
        assertEquals(NativeCipher.INPUT_FILE_NOT_EXIST, NativeCipher.decryptFile(new File(dir, "none").getPath(), dec.getPath()));
        assertEquals(NativeCipher.INPUT_FILE_NOT_EXIST, NativeCipher.encryptFile(new File(dir, "none").getPath(), enc.getPath()));
    }

    @Test
    public void rc4BytesRoundTripWithAndWithoutHead() {
        byte[] data = "令牌 token".getBytes(StandardCharsets.UTF_8);
        byte[] withHead = NativeCipher.rc4CryptBytes(data, NativeCipher.MODE_ENCRYPT);
        // The head adds 8 bytes. Here the data is 12 UTF-8 bytes (two 3-byte characters, a space
        // and "token"), so the result is 20.
        assertEquals(data.length + 8, withHead.length);
        assertArrayEquals(data, NativeCipher.rc4CryptBytes(withHead, NativeCipher.MODE_DECRYPT));
        // Data without a head cannot be decrypted, and the call returns null.
        assertNull(NativeCipher.rc4CryptBytes(data, NativeCipher.MODE_DECRYPT));

        // The headless variant keeps the length and is its own inverse, as an RC4 keystream XOR
        // is, so applying it twice restores the data.
        byte[] bare = NativeCipher.rc4CryptBytesNoHead(data);
        assertEquals(data.length, bare.length);
        assertFalse(java.util.Arrays.equals(data, bare));
        assertArrayEquals(data, NativeCipher.rc4CryptBytesNoHead(bare));
    }

    /** A finger on the field: the touch that EMMKeyboardActivity turns into its keyboard. */
    private static void tap(View field) {
        // The down time and the event time are the same, so this is the start of a new gesture.
        long t = SystemClock.uptimeMillis();
        // The coordinates (5, 5) are local to the view. No up event follows, because the down
        // alone is the touch being tested.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        field.dispatchTouchEvent(down);
        down.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the keyboard key that shows this label, wherever the shuffled layout put it. */
    private static void press(KeyboardView keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                // Key positions are relative to the keyboard's content area, so padding is added
                // before aiming at the centre. For example, padding 4, key.x 100 and width 40 give
                // x = 124.
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                // Both events share the down time t, so they form one tap.
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
                    keyboard.dispatchTouchEvent(e);
                    e.recycle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no key in the current layout carries the label.
        throw new AssertionError("no key " + label);
    }
}
