/*
 * Manages a single progress dialog through a lazily created shared instance, and adds static
 * toasts and a custom two-button alert. showProgressDialog closes any earlier dialog, shows a new
 * one, then swaps in an inflated layout whose title view holds the message. changeDialogMessage
 * and isShow work on that same dialog, and cancelProgressDialog dismisses it. A cancel listener
 * set beforehand with setOnCancelListener is attached to each dialog created afterwards. The alert
 * icon is a static setting used by each later showCustomDialog call that has a title.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.emm.baseui.R;
import com.seldarex.emm.log.DebugLogger;

public class DialogUtil {

    /**
     * Changed through setAlertDialogIcon, and used only when showCustomDialog gets a non-empty
     * title.
     */
    public static int mAlertDialogIconId = android.R.drawable.ic_dialog_info;
    public static DialogUtil dialogUtil;
    private ProgressDialog progressDialog = null;
    /**
     * Holds the latest dialog from showCustomDialog; each call overwrites it.
     */
    private static Dialog loadingDialog;
    private int mLayoutResId = R.layout.emm_view_progress_dialog;
    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * The instance is created on the first call and reused afterwards; the public dialogUtil field
     * points to the same object.
     */
    public static DialogUtil getInstance() {
        if (dialogUtil == null) {
            dialogUtil = new DialogUtil();
        }
        return dialogUtil;
    }

    /**
     * dialog图标
     *
     * @param id 图标资源id
     */
    public static void setAlertDialogIcon(int id) {
        mAlertDialogIconId = id;
    }

    /**
     * 显示加载进度框
     */
    public void showProgressDialog(Context context) {
        // Passes the waiting_prompt string resource as the message.
        showProgressDialog(context,
                context.getResources().getString(R.string.waiting_prompt));
    }

    /**
     * 显示加载进度框
     */
    public void showProgressDialog(Context context, String message) {

        // A null or empty message falls back to the one-argument overload, which supplies the
        // default prompt text.
        if (TextUtils.isEmpty(message)) {
            showProgressDialog(context);
        } else {
            // Closes a dialog that is still showing, so only one is tracked at a time.
            cancelProgressDialog();
            progressDialog = new ProgressDialog(context, R.style.loadingDialog);
            // The Back key can cancel the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Without an Activity there is no window token, so the dialog gets a system window
            // type: TYPE_APPLICATION_OVERLAY from O on, TYPE_TOAST from KitKat, TYPE_PHONE before.
            if (!(context instanceof Activity)) {
                int type;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                progressDialog.getWindow().setType(type);
            }
            // The listener stays in mOnCancelListener after this, so it is attached to every later
            // dialog as well.
            if (mOnCancelListener != null) {
                progressDialog.setOnCancelListener(mOnCancelListener);
            }
            // A failed show, such as a window error from the context, is only logged, and the
            // method still goes on to set the content view.
            try {
                progressDialog.show();
            } catch (Exception ex){
                DebugLogger.log(4, DialogUtil.class.getSimpleName(), "showProgressDialog has a error", ex);
            }
            // mLayoutResId keeps its initial layout here, so this branch runs; the inflated view
            // replaces ProgressDialog's default content after show().
            if (mLayoutResId > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(mLayoutResId, null);
                // 提示文字
                TextView oaprogresstitle = (TextView) v
                        .findViewById(R.id.oaprogresstitle);

                if (oaprogresstitle != null) {
                    if (!TextUtils.isEmpty(message)) {
                        oaprogresstitle.setText(message);
                    } else {
                        oaprogresstitle.setText("加载中...");
                    }

                }
                // The swapped-in view holds the oaprogresstitle TextView that changeDialogMessage
                // looks up later.
                progressDialog.setContentView(v);
            }

        }

    }

    /**
     * 改变加载框的提示信息
     *
     * @param msg 要显示的弹出框内容
     */
    public void changeDialogMessage(String msg) {

        // Does nothing when no dialog is tracked or it is hidden; an empty msg shows the default
        // loading text instead.
        if (progressDialog != null && progressDialog.isShowing()) {

            TextView oaprogresstitle = (TextView) progressDialog
                    .findViewById(R.id.oaprogresstitle);
            if (oaprogresstitle != null) {
                if (!TextUtils.isEmpty(msg)) {
                    oaprogresstitle.setText(msg);
                } else {
                    oaprogresstitle.setText("加载中...");
                }

            }
        }

    }

    /**
     * 加载框是否存在显示
     */
    public boolean isShow() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Returns this so the call can be chained before showProgressDialog; only dialogs created
     * after it get the listener.
     */
    public DialogUtil setOnCancelListener(
            DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        return this;
    }

    public void cancelProgressDialog() {

        // The reference is cleared only after a showing dialog is dismissed successfully; a hidden
        // dialog stays tracked until the next showProgressDialog replaces it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                    DebugLogger.log(4, "DialogUtil", e);
                }

            }

        }
    }

    /**
     * 系统提示框
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 系统提示框 自定义位置
     *
     * @param gravity 显示位置，偏移量(0,0)
     */
    public static void showCustomToast(Context context, String msg, int gravity) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);// 两个参数为x,y的坐标
        toast.show();
    }

    /**
     * @param title               标题
     * @param message             内容
     * @param positiveButtonTitle 正面按钮
     * @param negativeButtonTitle 负面按钮
     * @param onClickListener     按钮点击事件回调
     */
    public static Dialog showCustomDialog(Context context, String title, String message, View contentView,
                                          String positiveButtonTitle, String negativeButtonTitle, final OnCustomClickListener onClickListener) {
        // Builds the dialog with the customDialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customDialog);
        // The icon is set only together with a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setIcon(mAlertDialogIconId);
            builder.setTitle(title);
        }
        // A message takes priority; contentView is used only when message is empty.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        } else if (contentView != null) {
            builder.setView(contentView);
        }
        // A button is added only when its title is non-empty, so a null negative title gives a
        // one-button dialog and two null titles give none.
        if (positiveButtonTitle != null && !"".equals(positiveButtonTitle)) {
            builder.setPositiveButton(positiveButtonTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // With a null listener the click gets only the builder's default
                            // behavior, which closes the dialog.
                            if (onClickListener != null) {
                                onClickListener.PositiveButtonOnClick(dialogInterface, i);
                            }
                        }
                    });
        }
        if (negativeButtonTitle != null && !"".equals(negativeButtonTitle)) {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (onClickListener != null) {
                        onClickListener.NegativeButtonOnClick(dialogInterface, i);
                    }
                }
            });
        }
        // Back and outside touches cannot cancel it, so with no buttons the caller has to dismiss
        // the returned dialog.
        builder.setCancelable(false);
        // Also stored in loadingDialog, replacing any earlier dialog.
        loadingDialog = builder.create();
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Receives clicks from the two buttons of showCustomDialog, together with the dialog and the
     * button id.
     */
    public interface OnCustomClickListener {
        /**
         * 正面按钮回调
         */
        void PositiveButtonOnClick(DialogInterface dialog, int which);

        /**
         * 负面按钮回调
         */
        void NegativeButtonOnClick(DialogInterface dialog, int which);
    }

}
