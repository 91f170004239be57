/*
 * Runs several EMM base UI helpers once each under Robolectric and prints what each produced: a
 * select dialog, a phone-number dialog, a feedback mail, a permission report and the QR scanner
 * intent. Each step that starts an activity is read back with getNextStartedActivity, which takes
 * the intent Robolectric recorded instead of launching anything. Nothing is asserted; the printed
 * lines are the output.
 */
package com.seldarex.emm.baseui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seldarex.emm.baseui.permissions.dexter.MultiplePermissionsReport;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionDeniedResponse;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionGrantedResponse;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionRequest;
import com.seldarex.emm.baseui.util.EMMFeedBackUtil;
import com.seldarex.emm.baseui.util.EMMLoginDataUtil;
import com.seldarex.emm.baseui.util.EMMQRCodeUtil;
import com.seldarex.emm.baseui.view.EMMSelectDialog;
import com.seldarex.emm.baseui.view.PhoneCallDialog;
import com.seldarex.emm.log.DebugLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** README example (mvn -q test -Dtest=BaseUiExample): the EMM base UI helpers that no screen of the app calls. */
@RunWith(RobolectricTestRunner.class)
public class BaseUiExample {

    @Test
    public void run() {
        // setup takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // a select dialog: the user picks the second number
        EMMSelectDialog select = new EMMSelectDialog.Buidler(activity).setTitle("选择号码")
                .setDataList(Arrays.asList("13800000001", "13800000002"))
                .setOnItemClickListener((list, row, position, id) -> System.out.println("选择了 " + list.getItemAtPosition(position)))
                .create();
        select.show();
        ListView rows = (ListView) select.findViewById(R.id.emm_contacts_phone_lv);
        // Position 1 is the second row, so the listener prints the second number. The row view is
        // passed as null because the listener reads the list, not the view.
        rows.performItemClick(null, 1, 1);

        // PhoneCallDialog: tapping a number opens the dialer with it
        PhoneCallDialog call = new PhoneCallDialog(activity, "13800000001,13800000002", "call");
        call.show();
        ((ViewGroup) call.findViewById(R.id.ll_phone_list)).getChildAt(0).performClick();
        // getNextStartedActivity removes the dial intent recorded for the tapped first number, and
        // its data Uri is printed.
        System.out.println("拨号: " + shadowOf(activity).getNextStartedActivity().getData());

        // feedback: the zipped log, to the addresses that EMMLoginDataUtil keeps, in a mail chooser
        DebugLogger.log(4, "BaseUiExample", "something to report");
        // The recipient list is stored as a JSON array string.
        EMMLoginDataUtil.getInstance(activity).setFeedbackMail("[\"it@example.com\"]");
        EMMFeedBackUtil.onFeedBack(activity, "问题反馈");
        // The started intent is a chooser; the mail itself, with its recipients and attachments,
        // is the intent carried in the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("邮件: " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
                + " 附件 " + mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // dexter's report: the app's permissions as checked now
        List<PermissionGrantedResponse> granted = new ArrayList<>();
        List<PermissionDeniedResponse> denied = new ArrayList<>();
        // The report is built by hand from a check of each permission now, not through a request
        // flow, so it shows only what the test environment grants.
        for (String p : new String[] {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE}) {
            if (activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(new PermissionGrantedResponse(new PermissionRequest(p)));
            } else {
                denied.add(new PermissionDeniedResponse(new PermissionRequest(p), false));
            }
        }
        System.out.println("权限全部授予: " + new MultiplePermissionsReport(granted, denied).areAllPermissionsGranted());

        // the SDK's QR scanner screen, if the app carries it
        System.out.println("扫码界面: " + EMMQRCodeUtil.getQRCodeIntent(activity));
    }
}
