/*
 * Builds and shows the app's modal dialogs: a server-address editor, a privilege-code prompt,
 * confirm/cancel prompts, one-button notices, message dialogs with web or link content, failure
 * prompts chosen by response code, a tip with a "don't show again" checkbox, and a three-option
 * chooser. Most public methods are overloads that fill in nulls or defaults and then pass to one
 * of four methods: the eight-argument showActionDialog, showScrollActionDialog, the seven-argument
 * showDialog, or showMsgDialog. Each of those four swaps a non-Activity context for the top
 * Activity and fills empty titles and button texts from string resources. Each can raise the
 * window to an overlay type when asked and permitted, and each blocks back and outside taps.
 * Failure prompts pick one of three outcomes: an exit dialog, a toast plus a local broadcast, or a
 * plain notice. The tip and chooser dialogs inflate their own layouts into a plain Dialog, and the
 * tip writes its choice into EMMLoginDataUtil.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.emm.base.callback.EMMClickListener;
import com.seldarex.emm.base.util.EMMActivityUtil;
import com.seldarex.emm.baseui.R;
import com.seldarex.emm.baseui.permissions.FloatWindowManager;
import com.seldarex.emm.baseui.view.CustomDialog;
import com.seldarex.emm.config.EMMConfig;
import com.seldarex.emm.config.constant.ResponseStatus;
import com.seldarex.emm.config.util.KeyPinStore;
import com.seldarex.emm.log.DebugLogger;

/**
 * 对话框辅助类
 */
public class EMMDialog {

    /**
     * 显示服务器配置界面
     *
     * @param context
     * @param listener
     */
    public static void showServerSettingDialog(final Context context, DialogInterface.OnClickListener listener) {
        // The builder is final because the button callbacks read its EditText after the dialog is
        // already showing.
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(context.getString(R.string.server_title));
        builder.setMessage(context.getString(R.string.server_note));
        builder.setGravity(Gravity.CENTER);
        builder.setEditable(true);
        // A caller-supplied listener replaces this default entirely, so validation, saving and pin
        // clearing then happen only if that listener does them.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText serverET = builder.getEditText();
                    String host = serverET.getText().toString();
                    //如果用户输入为空，提示用户不能为空
                    if (!TextUtils.isEmpty(host)) {
                        // Only a non-empty entry is accepted: the dialog is dismissed, the host is
                        // stored under "serverip" and success is toasted. The empty branch only
                        // toasts and does not dismiss.
                        dialog.dismiss();
                        EMMConfig.saveConfig(context, "serverip", host);
                        DialogUtil.showToast(context, context.getString(R.string.server_modify_success));
                        // 删除公钥指纹
                        try {
                            // Stored key pins are cleared after the address changes. A failure
                            // here is only printed, so the new address stays saved and the success
                            // toast stands.
                            KeyPinStore keyPinStore = KeyPinStore.getInstance(context);
                            keyPinStore.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        DialogUtil.showToast(context, context.getResources().getString(R.string.emm_baseui_server_address_not_empty));
                    }
                }
            };
        }
        builder.setPositiveButton(context.getString(R.string.sure), listener);
        builder.setNegativeButton(context.getString(R.string.emm_reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final EditText serverET = builder.getEditText();
                // Reset writes an empty address and then reads the same key back, so the field
                // shows whatever EMMConfig holds for it after the reset.
                EMMConfig.saveConfig(context, "serverip", "");
                String defServer = EMMConfig.getConfig(context, "serverip");
                serverET.setText(defServer);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unlike the server dialog, this prompt cannot be closed by back or an outside tap, and its
     * entered code is not stored here.
     */
    public static void showAuthenticateDialog(final Context context, final View.OnClickListener onClickListener) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setVerifyIdentity(true);
        builder.setTitle(context.getString(R.string.dialog_title_verify));
        builder.setMessage(context.getString(R.string.privilege_code));
        builder.setGravity(Gravity.CENTER);
        String positiveHint = context.getString(R.string.sure);
        String negativeHint = context.getString(R.string.cancel);
        builder.setPositiveButton(positiveHint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText serverET = builder.getEditText();
                String pw = serverET.getText().toString();
                //如果用户输入为空，提示用户不能为空
                if (!TextUtils.isEmpty(pw)) {
                    // A non-empty code is handed over as the EditText itself, so the callback
                    // reads the text from it. The dialog is dismissed only after that callback
                    // runs, and it stays open when no callback was given.
                    if(onClickListener != null) {
                        onClickListener.onClick(serverET);
                        dialog.dismiss();
                    }
                } else {
                    DialogUtil.showToast(context, context.getResources().getString(R.string.privilege_code_not_empty));
                }
            }
        });
        builder.setNegativeButton(negativeHint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 获得焦点
        final EditText editText = builder.getEditText();
        // Focus is requested in a posted Runnable so it runs after show() has attached and laid
        // out the window, letting SoftInputUtils act on a field that is already on screen.
        editText.post(new Runnable() {
            @Override
            public void run() {
                SoftInputUtils.setEditFocusable(context, editText);
            }
        });
    }

    /**
     * 提供一种确认或取消模式的对话
     *
     * @param context
     * @param positiveHint        确认信息文本
     * @param negativeHint        取消信息文本
     * @param positiveLnstener    确认事件侦听器
     * @param negativeLnstener    取消事件侦听器
     */
    public static Dialog showActionDialog(final Context context, String msg,
                                    String positiveHint, String negativeHint,
                                    DialogInterface.OnClickListener positiveLnstener, DialogInterface.OnClickListener negativeLnstener) {
        // Delegates with isGlobal false; the seven-argument overload then passes a null title,
        // which becomes R.string.dialog_title.
        return showActionDialog(context, msg , positiveHint, negativeHint, positiveLnstener, negativeLnstener, false);
    }

    /**
     * This is the core of the confirm/cancel overloads. Example: title null, positiveHint "" and
     * negativeHint "Later" give the default title, R.string.sure on the positive button and
     * "Later" on the negative button.
     */
    public static Dialog showActionDialog(Context context, String title, String msg,
                                    String positiveHint, String negativeHint, DialogInterface.OnClickListener positiveLnstener,
                                    DialogInterface.OnClickListener negativeLnstener, boolean isGlobal) {
        //设置全局弹窗顶层
        if (!(context instanceof Activity)) {
            // A normal Dialog needs an Activity window, so a service or application context is
            // swapped for the current top Activity. When there is none, the original context is
            // kept.
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context =  activity;
            }
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.dialog_title) : title);
        builder.setMessage(msg);
        builder.setGravity(Gravity.CENTER);
        String okstr = (TextUtils.isEmpty(positiveHint)) ? context.getString(R.string.sure) : positiveHint;
        String cancelstr = (TextUtils.isEmpty(negativeHint)) ? context.getString(R.string.cancel) : negativeHint;
        // Null listeners fall back to a plain dismiss, so a button without a handler still closes
        // the dialog.
        if (positiveLnstener == null) {
            positiveLnstener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        if (negativeLnstener == null) {
            negativeLnstener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        builder.setPositiveButton(okstr, positiveLnstener);
        builder.setNegativeButton(cancelstr, negativeLnstener);
        CustomDialog dialog = builder.create();
        // The overlay type is applied only when isGlobal is set and FloatWindowManager reports the
        // overlay permission; otherwise the dialog stays an ordinary Activity window. From Android
        // 8 (API 26) apps may not use TYPE_SYSTEM_ALERT, hence TYPE_APPLICATION_OVERLAY there.
        if (isGlobal && FloatWindowManager.getInstance().checkPermission(context)) {
            // 设置全局弹框，8.0及以上使用悬浮窗类型
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // The window type has to be set before show() adds the window, which is why this sits
            // between create() and show().
            dialog.getWindow().setType(type);
        }
        // Back and outside taps are disabled, so the dialog closes only through a button listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Follows the same steps as the core showActionDialog; the only difference is the scrollView
     * flag given to the builder before the message.
     */
    public static Dialog showScrollActionDialog(Context context, String title, String msg,
                                          String positiveHint, String negativeHint,
                                          boolean scrollView,
                                          DialogInterface.OnClickListener positiveLnstener, DialogInterface.OnClickListener negativeLnstener, boolean isGlobal) {
        //设置全局弹窗顶层
        if (!(context instanceof Activity)) {
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context =  activity;
            }
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.dialog_title) : title);
        builder.setScrollView(scrollView);
        builder.setMessage(msg);
        builder.setGravity(Gravity.CENTER);
        String okstr = (TextUtils.isEmpty(positiveHint)) ? context.getString(R.string.sure) : positiveHint;
        String cancelstr = (TextUtils.isEmpty(negativeHint)) ? context.getString(R.string.cancel) : negativeHint;
        if (positiveLnstener == null) {
            positiveLnstener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        if (negativeLnstener == null) {
            negativeLnstener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        builder.setPositiveButton(okstr, positiveLnstener);
        builder.setNegativeButton(cancelstr, negativeLnstener);
        CustomDialog dialog = builder.create();
        // Same overlay rule and non-cancelable setup as showActionDialog.
        if (isGlobal && FloatWindowManager.getInstance().checkPermission(context)) {
            // 设置全局弹框，8.0及以上使用悬浮窗类型
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            dialog.getWindow().setType(type);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 提供一种确认或取消模式的对话
     *
     * @param context
     * @param positiveHint        确认信息文本
     * @param negativeHint        取消信息文本
     * @param positiveLnstener    确认事件侦听器
     * @param negativeLnstener    取消事件侦听器
     */
    public static Dialog showActionDialog(final Context context, String msg,
                                          String positiveHint, String negativeHint,
                                          DialogInterface.OnClickListener positiveLnstener, DialogInterface.OnClickListener negativeLnstener,
                                          boolean isGlobal) {
        // Passes a null title so the core method uses R.string.dialog_title.
        return showActionDialog(context, null , msg, positiveHint, negativeHint, positiveLnstener,negativeLnstener, isGlobal);
    }

    public static Dialog showActionDialog(final Context context, String msg, DialogInterface.OnClickListener positiveLnstener) {
        // Both button texts and the negative listener are null, giving default texts and a cancel
        // button that only dismisses.
        return showActionDialog(context, msg, null, null, positiveLnstener , null , false);
    }

    public static Dialog showActionDialog(final Context context, String msg, DialogInterface.OnClickListener positiveLnstener, boolean isGlobal) {
        return showActionDialog(context, msg, null, null, positiveLnstener , null , isGlobal);
    }

    public static Dialog showActionDialog(final Context context, String msg, String hint, DialogInterface.OnClickListener positiveLnstener, boolean isGlobal) {
        // hint replaces only the positive text; the negative button keeps R.string.cancel.
        return showActionDialog(context, msg, hint, null, positiveLnstener , null , isGlobal);
    }

    /**
     * This is the one-button notice: only a positive button is set, and singleButton is forwarded
     * to the builder only when true.
     */
    public static Dialog showDialog(Context context, String title, String msg, String hint, DialogInterface.OnClickListener listener, boolean isGlobal, boolean singleButton) {
        //设置全局弹窗顶层
        if (!(context instanceof Activity)) {
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context =  activity;
            }
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        if(singleButton) {
            builder.setSingleButton(true);
        }
        builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.dialog_title) : title);
        builder.setMessage(msg);
        builder.setGravity(Gravity.CENTER);
        String okstr = (TextUtils.isEmpty(hint)) ? context.getString(R.string.sure) : hint;
        // A null listener becomes a dismiss-only handler, so the button still closes the dialog.
        builder.setPositiveButton(okstr, (listener == null) ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : listener);
        CustomDialog dialog = builder.create();
        // Same overlay rule as showActionDialog.
        if (isGlobal && FloatWindowManager.getInstance().checkPermission(context)) {
            // 设置全局弹框，8.0及以上使用悬浮窗类型
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            dialog.getWindow().setType(type);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // show() can throw, for example WindowManager.BadTokenException when the chosen Activity's
        // window is gone. The error is logged at INFO and the unshown dialog is still returned.
        try {
            dialog.show();
        } catch (Exception e) {
            DebugLogger.log(Log.INFO, EMMDialog.class.getSimpleName(), "showDialog has a error", e);
        }
        return dialog;
    }

    /**
     * The content depends on types. "2" switches the builder to web view mode with msg unchanged.
     * "3" replaces msg with the R.string.emm_mdm_have_new_hyperlink_text text. Any other value,
     * null included, shows msg as given.
     */
    public static Dialog showMsgDialog(Context context, String title, String msg, String types, String hint, DialogInterface.OnClickListener listener,
                                       EMMClickListener clickListener, boolean isGlobal) {
        //设置全局弹窗顶层
        if (!(context instanceof Activity)) {
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context = activity;
            }
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.dialog_title) : title);
        if ("2".equals(types)) {
            builder.setIsWebView(true);
        } else if ("3".equals(types)) {
            msg = context.getResources().getString(R.string.emm_mdm_have_new_hyperlink_text) + "";
        }
        builder.setMessage(msg);
        builder.setGravity(Gravity.CENTER);
        String okstr = (TextUtils.isEmpty(hint)) ? context.getString(R.string.sure) : hint;
        // Unlike showDialog, a null listener is passed to the builder as is, with no dismiss-only
        // fallback here.
        builder.setPositiveButton(okstr, listener);
        builder.setLinkClickListener(clickListener);
        CustomDialog dialog = builder.create();
        if (isGlobal && FloatWindowManager.getInstance().checkPermission(context)) {
            // 设置全局弹框，8.0及以上使用悬浮窗类型
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            dialog.getWindow().setType(type);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            DebugLogger.log(Log.INFO, EMMDialog.class.getSimpleName(), "showDialog has a error", e);
        }
        return dialog;
    }

    public static Dialog showDialog(final Context context, String msg, String hint, DialogInterface.OnClickListener listener, boolean isGlobal) {
        // Fills in a null title and singleButton false.
        return showDialog(context, null, msg, hint, listener, isGlobal, false);
    }

    public static Dialog showDialog(final Context context, String msg, DialogInterface.OnClickListener listener, boolean isGlobal) {
        return showDialog(context, msg, null, listener, isGlobal);
    }

    /**
     * Shows a local, non-overlay dialog with the default button text.
     */
    public static Dialog showDialog(final Context context, String msg, DialogInterface.OnClickListener listener) {
        return showDialog(context, msg, null, listener, false);
    }

    public static Dialog showDialog(final Context context, String msg, boolean singleButton, DialogInterface.OnClickListener listener) {
        return showDialog(context, null, msg, null, listener, false, singleButton);
    }

    public static Dialog showDialog(final Context context, String msg, boolean isGlobal) {
        // A null hint and a null listener give R.string.sure and a dismiss-only button.
        return showDialog(context, msg, null, null, isGlobal);
    }

    /**
     * 提示对话框显示
     * @param context 打开窗体的上下文
     * @param title   提示信息标题
     * @param msg     提示消息
     * @param listener   事件监听器
     * @param isGlobal   是否是全局弹窗
     * @return
     */
    public static Dialog showDialogs(final Context context, String title, String msg, String types, DialogInterface.OnClickListener listener,
                                     EMMClickListener clickListener,boolean isGlobal){
        // Forwards with a null hint, so the button shows R.string.sure.
        return showMsgDialog(context, title, msg, types, null, listener, clickListener, isGlobal);
    }

    public static Dialog showDialog(final Context context, String msg) {
        return showDialog(context, msg, null, null, false);
    }

    public static Dialog showDialog(final Context context, String title, String msg) {
        return showDialog(context, title, msg, null, null,false, false);
    }

    public static Dialog showDialog(final Context context, String title, String msg, String hint) {
        return showDialog(context, title, msg, hint, null, false, false);
    }

    public static Dialog showFatalPromptDialog(final Context context, String msg) {
        // Non-global variant.
        return showFatalPromptDialog(context, msg, false);
    }

    /**
     * The fatal prompt is a one-button notice whose click dismisses the dialog and then broadcasts
     * "emm_exit" locally.
     */
    public static Dialog showFatalPromptDialog(final Context context, String msg, boolean isGlobal) {
        // The application context is taken once here for the broadcast, apart from the context
        // that showDialog may swap for the top Activity.
        final Context applicationContext = context.getApplicationContext();
        return showDialog(context, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(new Intent("emm_exit"));
            }
        }, isGlobal);
    }

    public static Dialog showFailurePromptDialog(final Context context, int code, String errorMsg) {
        return showFailurePromptDialog(context, code, errorMsg, false);
    }

    public static Dialog showFailurePromptDialog(final Context context, int code, String errorMsg, boolean isGlobal) {
        return showFailurePromptDialog(context, code, errorMsg, null, isGlobal);
    }

    /**
     * 失败提示基本方法
     * @param context
     * @param code 错误码
     * @param errorMsg 错误信息
     * @param listener 修改的点击事件
     * @param isGlobal 是否是全局弹窗
     * @return
     */
    public static Dialog showFailurePromptDialog(final Context context, int code, String errorMsg, final DialogInterface.OnClickListener listener, boolean isGlobal) {
        // Returns null when nothing is shown: an empty or null errorMsg, or a re-login or
        // re-verify code handled by toast and broadcast.
        Dialog dialog = null;
        if (!TextUtils.isEmpty(errorMsg)) {
            // When errorMsg is non-empty, exit codes take priority over a caller listener and get
            // the fatal dialog that broadcasts "emm_exit" on click.
            if (ResponseStatus.isExitState(code)) {
                dialog = showFatalPromptDialog(context, errorMsg, isGlobal);
            } else {
                DialogInterface.OnClickListener poslistener = null;
                // A caller listener skips the code checks below and goes straight to a plain
                // notice.
                if(listener != null){
                    poslistener = listener;
                }else{
                    // Without a listener, session codes are handled without a dialog. Example: a
                    // code for which isReloginState is true toasts errorMsg, logs it under
                    // "session", broadcasts "emm_quit" and returns null.
                    if(ResponseStatus.isReloginState(code)){
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        // 需要重新登录，发送退出登录广播
                        DebugLogger.log(Log.INFO, "session","errorCode : "+ code + "; errorMsg : "+errorMsg);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("emm_quit"));
                        return dialog;
                    } else if (ResponseStatus.isReVerifyState(code)) {
                        // Re-verify codes are handled the same way but broadcast
                        // "emm_out_of_date".
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("emm_out_of_date"));
                        return dialog;
                    } else if (ResponseStatus.isExitState(code)) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("emm_exit"));
                        return dialog;
                    }
                }
                // Any other code gets a plain notice; a null poslistener becomes a dismiss-only
                // button inside showDialog.
                dialog = showDialog(context, errorMsg, poslistener, isGlobal);
            }
        }

        return dialog;
    }

    public static void showFlowTipDialog(Context context,View.OnClickListener listener){
        // Defaults isGlobal to true.
        showFlowTipDialog(context,listener,true);
    }

    public static void showFlowTipDialog(Context context,View.OnClickListener listener, boolean isGlobal){
        //获取Activity上下文
        if (!(context instanceof Activity)) {
            // A non-Activity context forces isGlobal on, so the tip can still be raised as an
            // overlay when permission allows.
            isGlobal = true;
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context = activity;
            }
        }
        try {
            // context1 exists because context is reassigned above and so cannot be captured by the
            // anonymous listener.
            final Context context1 = context;
            boolean finalIsGlobal = isGlobal;
            final Dialog dlg = new Dialog(context, R.style.Dialog_NoAnimation);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View layout1 = inflater.inflate(R.layout.emm_flow_tip_dialog, null);
            TextView btnConfirm = layout1.findViewById(R.id.right_btn);
            TextView btnCancel = layout1.findViewById(R.id.left_btn);
            final CheckBox cbFlowTen = layout1.findViewById(R.id.flow_ten_notip_cb);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the box is checked, tips are switched off and the current time is
                    // stored. When it is unchecked, tips stay on and the stored time is reset to
                    // 0. The caller's listener runs after these settings are written, then the
                    // dialog closes.
                    if(cbFlowTen.isChecked()){
                        EMMLoginDataUtil.getInstance(context1).setNeedFlowTip(false);
                        EMMLoginDataUtil.getInstance(context1).setFlowTipTime(System.currentTimeMillis());
                    }else{
                        EMMLoginDataUtil.getInstance(context1).setNeedFlowTip(true);
                        EMMLoginDataUtil.getInstance(context1).setFlowTipTime(0);
                    }
                    listener.onClick(v);
                    dlg.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses; neither the settings nor the listener are touched.
                    dlg.dismiss();
                }
            });
            // A minimum width far above any screen size makes the content stretch to the widest
            // size the window allows.
            layout1.setMinimumWidth(10000);
            Window w = dlg.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity =  Gravity.CENTER;
            if (finalIsGlobal && FloatWindowManager.getInstance().checkPermission(context)){
                // 设置全局弹框，8.0及以上使用悬浮窗类型
                int type;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                dlg.getWindow().setType(type);
            }
            // Applies the centre gravity set on lp to the window.
            dlg.onWindowAttributesChanged(lp);
            // Unlike the CustomDialog-based prompts, this one closes on an outside tap.
            dlg.setCanceledOnTouchOutside(true);
            dlg.setContentView(layout1);
            dlg.show();
        } catch (Exception e) {
            // A failure while inflating, wiring or showing is only printed; nothing is shown and
            // the caller is not told.
            e.printStackTrace();
        }
    }

    public static void showShareTypeChooseDialog(Context context,View.OnClickListener leftlistener,View.OnClickListener centerlistener,View.OnClickListener rightlistener){
        // Defaults isGlobal to true.
        showShareTypeChooseDialog(context,leftlistener,centerlistener,rightlistener,true);
    }

    public static void showShareTypeChooseDialog(Context context,View.OnClickListener leftlistener,View.OnClickListener centerlistener,View.OnClickListener rightlistener, boolean isGlobal){
        //获取Activity上下文
        if (!(context instanceof Activity)) {
            // As in showFlowTipDialog, a non-Activity context forces isGlobal on.
            isGlobal = true;
            Context activity = EMMActivityUtil.getInstance().getTopActivity();
            if (activity != null) {
                context = activity;
            }
        }
        try {
            boolean finalIsGlobal = isGlobal;
            final Dialog dlg = new Dialog(context, R.style.Dialog_NoAnimation);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View layout1 = inflater.inflate(R.layout.activity_share_type_choose_dialog, null);
            LinearLayout btnRight = layout1.findViewById(R.id.right_btn);
            LinearLayout btnLeft = layout1.findViewById(R.id.left_btn);
            LinearLayout btnCenter = layout1.findViewById(R.id.center_btn);
            TextView btnCancel = layout1.findViewById(R.id.btn_cancel);
            // Each option button calls its listener before dismissing, so the listener runs while
            // the dialog is still open.
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightlistener.onClick(v);
                    dlg.dismiss();
                }
            });
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftlistener.onClick(v);
                    dlg.dismiss();
                }
            });
            btnCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    centerlistener.onClick(v);
                    dlg.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            layout1.setMinimumWidth(10000);
            Window w = dlg.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // Anchored at the bottom of the screen, unlike the centred tip dialog.
            lp.gravity =  Gravity.BOTTOM;
            if (finalIsGlobal && FloatWindowManager.getInstance().checkPermission(context)){
                // 设置全局弹框，8.0及以上使用悬浮窗类型
                int type;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                dlg.getWindow().setType(type);
            }
            dlg.onWindowAttributesChanged(lp);
            dlg.setCanceledOnTouchOutside(true);
            dlg.setContentView(layout1);
            dlg.show();
        } catch (Exception e) {
            // Errors are only printed, as in showFlowTipDialog.
            e.printStackTrace();
        }
    }

}
