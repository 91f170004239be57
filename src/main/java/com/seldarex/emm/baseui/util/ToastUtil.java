/*
 * Shows toasts with custom layouts: showToast puts a title and content in the centre for the long
 * duration, and showMidToast puts content near the bottom for the short one. With a null Activity
 * both log the content instead of showing anything.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.emm.baseui.R;
import com.seldarex.emm.log.DebugLogger;

/**
 * 定义Toast的样式
 */
public class ToastUtil {

    public static void showToast(Activity activity, String title, String content) {
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating with a null parent drops the root's layout parameters; the Toast then
            // hosts the view as it is.
            View view = inflater.inflate(R.layout.emm_toast_evaluation, null);
            TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
            TextView tvContent = (TextView)view.findViewById(R.id.tv_content);
            tvTitle.setText(title);
            tvContent.setText(content);

            Toast toast = new Toast(activity.getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }else {
            DebugLogger.log(Log.INFO,"ToastUtil","onError showToast activity  :"+activity+",content:"+content);
        }
    }

    public static void showMidToast(Activity activity,String content) {
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.emm_toast_mid, null);
            TextView tvContent = (TextView)view.findViewById(R.id.tv_content);
            tvContent.setText(content);

            Toast toast = new Toast(activity.getApplicationContext());
            // getDimension returns pixels as a float for the current density, and the cast drops
            // any fraction, so 240.75 becomes 240; that value is the offset above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, (int) activity.getResources().getDimension(R.dimen.dp80));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }else{
            DebugLogger.log(Log.INFO,"ToastUtil","onError showMidToast activity  :"+activity+",content:"+content);
        }
    }
}
