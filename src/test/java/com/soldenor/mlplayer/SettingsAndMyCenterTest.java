/*
 * Covers the settings, my-centre, feedback, update and WE authorisation screens through
 * Robolectric, against the StandInServer rule. Screens started from the main screen are built with
 * detail, which takes the started intent and keeps the ActivityController. A test can then pause,
 * stop and destroy a screen so it saves, and reopen it to see what was kept. Lists are read
 * through fresh adapter views, and pictures are written as real PNG files. Uploads and downloads
 * are compared byte for byte with what the server hands back, and several tests stop the server at
 * the end to reach the failure path.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * Settings, my centre, feedback, app update and WE authorisation, against the
 * e-learning server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMyCenterTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** The DetailActivity that from started, with its controller, so that it can be left (paused). */
    private static ActivityController<DetailActivity> detail(Activity from) {
        // getNextStartedActivity removes the intent, so each call takes the next started screen.
        // That screen must be a DetailActivity, which setup then creates and resumes.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /** Row i of a settings list as its adapter shows it. */
    private static android.view.View row(Activity screen, int list, int i) {
        ListView l = (ListView) screen.findViewById(list);
        // A fresh view from the adapter reflects the adapter's current data even when the row is
        // not laid out.
        return l.getAdapter().getView(i, null, l);
    }

    private static String detailOf(Activity screen, int list, int i) {
        return ((TextView) row(screen, list, i).findViewById(R.id.detail)).getText().toString();
    }

    private static boolean checkedOf(Activity screen, int list, int i) {
        return ((CheckBox) row(screen, list, i).findViewById(R.id.settingbutton)).isChecked();
    }

    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks item number item of the latest AlertDialog, then waits for the dialog to close,
        // which means the choice was taken.
        shadowOf(dialog).clickOnItem(item);
        AppFlow.waitUntil("choice taken", () -> !dialog.isShowing());
    }

    @Test
    public void settingsAreSavedAndShownAgainAfterARestart() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "设置");
        ActivityController<DetailActivity> controller = detail(main);
        DetailActivity screen = controller.get();
        String second = screen.getString(com.emm.sdk.R.string.second);
        // Both switch states are read first, because after the restart each must show the
        // opposite.
        boolean newContent = checkedOf(screen, R.id.listSetting, 0);
        boolean shake = checkedOf(screen, R.id.listSetting, 1);

        // Player rows 0, 1 and 2 get choices 2, 0 and 1. Choice 2 on row 0 reads 90 seconds, shown
        // in angle brackets.
        row(screen, R.id.listPlayer, 0).performClick();
        choose(2);
        row(screen, R.id.listPlayer, 1).performClick();
        choose(0);
        row(screen, R.id.listPlayer, 2).performClick();
        choose(1);
        row(screen, R.id.listSetting, 0).findViewById(R.id.settingbutton).performClick();
        row(screen, R.id.listSetting, 1).findViewById(R.id.settingbutton).performClick();
        assertEquals("<90" + second + ">", detailOf(screen, R.id.listPlayer, 0));
        // The settings are saved when the screen is left through pause, stop and destroy.
        controller.pause().stop().destroy();

        // a new start reads the settings that were saved when the screen was left
        new CMSettings() {
        };
        AppFlow.tapMenuRow(main, "设置");
        DetailActivity again = detail(main).get();
        assertEquals("<90" + second + ">", detailOf(again, R.id.listPlayer, 0));
        assertEquals("<" + again.getString(R.string.full) + ">", detailOf(again, R.id.listPlayer, 1));
        assertEquals("<" + again.getString(R.string.fillfull) + ">", detailOf(again, R.id.listPlayer, 2));
        // Each switch was clicked once, so after the restart it shows the opposite of its first
        // state.
        assertEquals(!newContent, checkedOf(again, R.id.listSetting, 0));
        assertEquals(!shake, checkedOf(again, R.id.listSetting, 1));

        // Row 0 of the other list clears the cache and confirms with clearcache_success.
        row(again, R.id.listOther, 0).performClick();
        assertEquals(again.getString(R.string.clearcache_success), ShadowToast.getTextOfLatestToast());

        row(again, R.id.listAbout, 0).performClick();
        DialogActivity about = AppFlow.follow(again, DialogActivity.class);
        // The about dialog shows the app name and the about text on two lines, and confirm closes
        // it.
        assertEquals(about.getString(com.seldarex.emm.baseui.R.string.app_name) + "\n" + about.getString(R.string.abouttext),
                ((TextView) about.findViewById(com.seldarex.emm.load.R.id.message)).getText().toString());
        about.findViewById(com.emm.sdk.R.id.confirm).performClick();
        assertTrue(about.isFinishing());

        // "update" while offline (the session gone, as after a kick-out) only warns
        CMSettings.GetInstance().LogoutWithClearSid();
        row(again, R.id.listOther, 1).performClick();
        assertEquals(again.getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void appUpdateDownloadsTheServersApkForTheInstaller() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "设置");
        DetailActivity settings = detail(main).get();
        row(settings, R.id.listOther, 1).performClick();
        // Row 1 of the other list starts CMUpdateUI, which downloads at once and finishes when
        // done.
        CMUpdateUI update = AppFlow.follow(settings, CMUpdateUI.class);
        assertEquals(update.getString(R.string.up_title), ((TextView) update.findViewById(R.id.titletext)).getText().toString());
        AppFlow.waitUntil("APK downloaded", update::isFinishing);

        // A finished download shows progress 100 and the percent text formatted with 100.
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progress)).getProgress());
        assertEquals(String.format(update.getString(R.string.progress), 100),
                ((TextView) update.findViewById(R.id.percent)).getText().toString());
        // The finished download asks the installer to view the file with the APK MIME type, and
        // the file at that path must hold exactly the bytes the server serves.
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File("stubs/elearning/stub/files/elearning-1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));

        // asked for without bAsk false, it waits for the update button
        CMUpdateUI asked = Robolectric.buildActivity(CMUpdateUI.class).setup().get();
        // The button press runs the same download, after which the screen finishes.
        asked.findViewById(R.id.update).performClick();
        AppFlow.waitUntil("APK downloaded on the button", asked::isFinishing);

        // With the server stopped, the download fails: up_failure is toasted and the screen stays
        // open.
        server.stop();
        row(settings, R.id.listOther, 1).performClick();
        CMUpdateUI failed = AppFlow.follow(settings, CMUpdateUI.class);
        AppFlow.waitUntil("update failed", () -> failed.getString(R.string.up_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failed.isFinishing());
    }

    private static String valueOf(Activity screen, int i) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Reads the value field of row i in the screen's list.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.value)).getText().toString();
    }

    /** A picture file as the album or the camera gives it. */
    private static byte[] picture(File file, int color) throws Exception {
        // Makes a 40 by 30 bitmap filled with one ARGB colour, such as 0xFF3366CC, and compresses
        // it to PNG; the quality of 100 has no effect on PNG.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The parent folders are created before writing. The same bytes are written and returned,
        // so the caller can compare them with the server's copy.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** The crop that GetPictureUtils asks for after a pick: a cropped picture where it wants it. */
    private static byte[] crop(DetailActivity screen, int color) throws Exception {
        // The crop is started for a result, and its EXTRA_OUTPUT names the file to write. The test
        // writes the cropped picture there and returns RESULT_OK with no data.
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] cropped = picture(new File(out.getPath()), color);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        return cropped;
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void awaitUpload(DetailActivity screen, String before) {
        // All four conditions must hold at once: the success toast, a head image URL different
        // from before, and both the progress view and the dialog view no longer visible.
        AppFlow.waitUntil("picture uploaded", () -> screen.getString(R.string.uploadheadsuccess).equals(ShadowToast.getTextOfLatestToast())
                && !CMMyInfo.GetInstance().GetHeadimage().equals(before)
                && screen.findViewById(R.id.LoadProgress).getVisibility() != android.view.View.VISIBLE
                && screen.findViewById(R.id.dialog_view).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void myCentreShowsTheProfileAndUploadsANewPicture() throws Exception {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        // The centre's rows show the fetched profile, so the test waits for the fetch before
        // opening it.
        AppFlow.waitUntil("profile", () -> CMMyInfo.GetInstance().isFetched());
        main.findViewById(R.id.center_layout).performClick();
        DetailActivity screen = detail(main).get();
        // Rows 0 to 3 show the name, the gender, the position with its department in brackets, and
        // a fourth value.
        assertEquals("张三", valueOf(screen, 0));
        assertEquals("男", valueOf(screen, 1));
        assertEquals("销售(市场部)", valueOf(screen, 2));
        assertEquals("学习达人", valueOf(screen, 3));

        ListView list = (ListView) screen.findViewById(R.id.list);
        // Tapping row 3 opens a web page fragment. Its sUrl ends with mycenter.html and the
        // current SID, and its sUrlp names myrank.html.
        AppFlow.tapRow(list, 3);
        BaseFragment page = AppFlow.nextScreen(screen);
        assertEquals(CMWmlMycenterFragment.class, page.getClass());
        String sid = CMSettings.GetInstance().GetSID();
        assertTrue(page.getArguments().getString("sUrl"), page.getArguments().getString("sUrl").matches(".*/files/mycenter\\.html\\?sid=" + sid));
        assertTrue(page.getArguments().getString("sUrlp").contains("/files/myrank.html"));

        // from the album, cropped, uploaded; the profile then shows the server's copy
        String before = CMMyInfo.GetInstance().GetHeadimage();
        // The head image opens a dialog with album and camera buttons; the album button asks for
        // content for a result.
        screen.findViewById(R.id.headimage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = new File(screen.getCacheDir(), "album/pic.png");
        picture(picked, 0xFF3366CC);
        // The picked file comes back as a file Uri, after which the app starts the crop.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        byte[] sent = crop(screen, 0xFF3366CC);
        awaitUpload(screen, before);
        // The picture downloaded from the new head image URL must equal the cropped PNG that was
        // written.
        assertArrayEquals(sent, served(CMMyInfo.GetInstance().GetHeadimage()));

        // the camera's path
        String first = CMMyInfo.GetInstance().GetHeadimage();
        screen.findViewById(R.id.headimage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_photograph).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xFF99CC00);
        // The camera writes to the EXTRA_OUTPUT path it was given, so the result carries no data;
        // the crop then follows as for the album.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        byte[] shot = crop(screen, 0xFF99CC00);
        awaitUpload(screen, first);
        assertArrayEquals(shot, served(CMMyInfo.GetInstance().GetHeadimage()));

        // refreshing without the network
        server.stop();
        // rightbutton refreshes the profile; with the server stopped, the progress hides and
        // networkerr is toasted.
        screen.findViewById(R.id.rightbutton).performClick();
        AppFlow.waitUntil("refresh failed", () -> screen.findViewById(R.id.LoadProgress).getVisibility() != android.view.View.VISIBLE);
        assertEquals(screen.getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsCommittedAndItsDraftKept() {
        CMMainUI main = AppFlow.signedIn("zhangsan");
        AppFlow.tapMenuRow(main, "意见反馈");
        ActivityController<DetailActivity> controller = detail(main);
        DetailActivity screen = controller.get();
        EditText edit = (EditText) screen.findViewById(R.id.EditSuggestion);
        Button ok = (Button) screen.findViewById(R.id.BtnOk);
        // The OK button starts disabled while the box is empty.
        assertFalse(ok.isEnabled());

        // Text of spaces only counts as empty when OK is pressed.
        edit.setText("   ");
        ok.performClick();
        assertEquals(screen.getString(R.string.suggestion_isempty), ShadowToast.getTextOfLatestToast());
        // Typing past the limit toasts content_over with 50 at once, and pressing OK then toasts
        // suggestion_over.
        edit.setText("太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了太长了");
        assertEquals(String.format(screen.getString(R.string.content_over), 50), ShadowToast.getTextOfLatestToast());
        ok.performClick();
        assertEquals(screen.getString(R.string.suggestion_over), ShadowToast.getTextOfLatestToast());

        edit.setText("希望增加更多视频课程");
        // Leaving the screen keeps the typed text as a draft for the next open.
        controller.pause().stop().destroy();
        AppFlow.tapMenuRow(main, "意见反馈");
        DetailActivity again = detail(main).get();
        EditText draft = (EditText) again.findViewById(R.id.EditSuggestion);
        assertEquals("希望增加更多视频课程", draft.getText().toString());
        // The counter shows what is left: 50 minus the draft's 10 characters gives 40.
        assertEquals(String.format(again.getString(R.string.content_continue), 40),
                ((TextView) again.findViewById(R.id.edittext)).getText().toString());

        again.findViewById(R.id.BtnOk).performClick();
        // A committed feedback closes the screen, toasts suggestion_success and clears the draft,
        // so the next open starts empty.
        AppFlow.waitUntil("feedback committed", again::isFinishing);
        assertEquals(again.getString(R.string.suggestion_success), ShadowToast.getTextOfLatestToast());
        AppFlow.tapMenuRow(main, "意见反馈");
        DetailActivity last = detail(main).get();
        EditText text = (EditText) last.findViewById(R.id.EditSuggestion);
        assertEquals("", text.getText().toString());

        // a feedback that could not be sent stays, to be sent again
        text.setText("再试一次");
        // Stopping the server makes the commit fail, and the networkerr toast is awaited before
        // the box is read.
        server.stop();
        last.findViewById(R.id.BtnOk).performClick();
        AppFlow.waitUntil("feedback failed", () -> last.getString(R.string.networkerr).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("再试一次", text.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weAuthorisationReturnsTheSessionOrOffersTheLogin() {
        AppFlow.signedIn("zhangsan");
        // another app asks for the session, for a result
        ActivityController<WeCourseWareActivity> we = Robolectric.buildActivity(WeCourseWareActivity.class,
                new Intent("com.lorvoza.we.AUTHORIZE")).setup();
        // The screen asks, through we_authorization filled with the app name, whether to hand over
        // the session.
        WeCourseWareActivity screen = we.get();
        String app = screen.getString(com.seldarex.emm.baseui.R.string.app_name);
        assertEquals(String.format(screen.getString(R.string.we_authorization), app),
                ((TextView) screen.findViewById(com.seldarex.emm.load.R.id.message)).getText().toString());
        // Confirming finishes the screen with result code 3 and a serialized map under "message".
        // The map holds the user name, the SID, the server URL under dns, and the customer.
        screen.findViewById(com.emm.sdk.R.id.confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(3, shadowOf(screen).getResultCode());
        Map<String, String> info = (Map<String, String>) shadowOf(screen).getResultIntent().getSerializableExtra("message");
        CMSettings set = CMSettings.GetInstance();
        assertEquals("zhangsan", info.get("username"));
        assertEquals(set.GetSID(), info.get("sessionid"));
        assertFalse(info.get("sessionid").isEmpty());
        assertEquals(set.GetServerUrl(), info.get("dns"));
        assertEquals(set.GetCustomer(), info.get("customer"));

        // a kicked session: the login is offered instead
        WeCourseWareActivity kicked = Robolectric.buildActivity(WeCourseWareActivity.class,
                new Intent().putExtra("iskicked", true)).setup().get();
        // With iskicked set to true, the screen shows we_logout and its confirm button reads
        // login.
        assertEquals(kicked.getString(R.string.we_logout),
                ((TextView) kicked.findViewById(com.seldarex.emm.load.R.id.message)).getText().toString());
        Button confirm = (Button) kicked.findViewById(com.emm.sdk.R.id.confirm);
        assertEquals(kicked.getString(com.emm.sdk.R.string.login), confirm.getText().toString());
        confirm.performClick();
        // Pressing the button starts CMLoginUI with we_login set to true.
        Intent login = shadowOf(kicked).getNextStartedActivity();
        assertEquals(CMLoginUI.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("we_login", false));
    }
}
