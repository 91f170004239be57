/*
 * Presents a dialog anchored to the bottom of the screen that lists phone numbers taken from a
 * comma-separated string. Tapping a number dismisses the dialog and opens the dialer or the SMS
 * composer for it, depending on whether type is "call" or "sendSms". All setup happens in the
 * constructor, and a null or empty string means no content view is set at all. Each launched
 * intent carries a boolean extra "formEMM", and a failed launch is caught and logged instead of
 * thrown.
 */
package com.seldarex.emm.baseui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.R;
import com.seldarex.emm.log.DebugLogger;

public class PhoneCallDialog extends Dialog {

    public PhoneCallDialog(@NonNull Context context,String mobiles,String type) {
        super(context, R.style.MMTheme_DataSheet);
        this.initView(context,mobiles,type);

    }

    private void initView(final Context context, final String mobiles, final String type){

        if (!TextUtils.isEmpty(mobiles)) {
            // split drops trailing empty strings, and empty entries in the middle are skipped
            // below, so "123,,456" yields two rows.
            final String[] mobile = mobiles.split(",");
            View view = LayoutInflater.from(context).inflate(R.layout.emm_phone_call_dialog, null);
            LinearLayout llPhoneList = (LinearLayout) view.findViewById(R.id.ll_phone_list);
            TextView tvTitle = view.findViewById(R.id.dialog_title);
            View cancelView = view.findViewById(R.id.dialog_btn_cancel);
            // With any other type the layout's own title stays, and tapping a row only dismisses
            // the dialog.
            if ("call".equals(type)) {
                tvTitle.setText("选择拨打电话");
            } else if ("sendSms".equals(type)) {
                tvTitle.setText("选择发送短信号码");
            }
            // Rows are built only when there are two or more entries. A single number leaves the
            // list as the layout defines it.
            if (mobile != null && mobile.length > 1) {
                llPhoneList.removeAllViews();
                for (int i = 0; i < mobile.length; i++) {
                    if (!TextUtils.isEmpty(mobile[i])) {
                        TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.phone_call_item, null);
                        tv.setText("" + mobile[i]);
                        // The index is copied into a final local so the anonymous listener can
                        // read it.
                        final int finalI = i;
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the activity starts, and this
                                // also happens when the launch fails.
                                dismiss();
                                if ("call".equals(type)) { // 拨打电话
                                    try {
                                        Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile[finalI]));
                                        telIntent.putExtra("formEMM", true);
                                        context.startActivity(telIntent);
                                    } catch (Exception  e) {
                                        e.printStackTrace();
                                        DebugLogger.log(Log.INFO, "PhoneCallDialog", "拨打电话出错");
                                    }
                                } else if ("sendSms".equals(type)) { // 发送短信
                                    try {
                                        Intent smsToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile[finalI]));
                                        smsToIntent.putExtra("formEMM", true);
                                        context.startActivity(smsToIntent);
                                    } catch (Exception  e) {
                                        e.printStackTrace();
                                        DebugLogger.log(Log.INFO, "PhoneCallDialog", "发送短信出错");
                                    }
                                }
                            }
                        });
                        // Each row is dp50 high, with a dp1 top margin that leaves a gap between
                        // rows.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.dp50));
                        lp.topMargin = (int) context.getResources().getDimension(R.dimen.dp1);
                        llPhoneList.addView(tv, lp);
                    }
                }
            }
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // A very large minimum width stretches the content to the full window width.
            view.setMinimumWidth(10000);

            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.x = 0;
            int y = -1000;
            lp.y = y;
            // BOTTOM gravity anchors the dialog to the screen's bottom edge, and x of 0 leaves it
            // horizontally unshifted.
            lp.gravity = Gravity.BOTTOM;
            // The edited attributes take effect only once they are passed back to the window
            // through this call.
            this.onWindowAttributesChanged(lp);
            // Tapping outside closes the dialog through the same dismiss path as the cancel view.
            setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog


            this.setContentView(view);
        }
    }

}
