/*
 * Builds a dialog entirely in code. It is a vertical white panel with a bold centred title, a
 * message, an optional single-line input and a right-aligned row of up to two text buttons. The
 * message is shown as a web page, as plain text, or as scrolling text. Builder collects the
 * settings through chained setters and create() reads them at that moment, so setters called after
 * create() do not change a dialog already built. Button clicks go to the caller's listener, which
 * must dismiss the dialog itself; a button without a listener just dismisses.
 */
package com.seldarex.emm.baseui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldarex.emm.base.callback.EMMClickListener;
import com.seldarex.emm.baseui.R;
import com.seldarex.emm.baseui.util.DisplayUtil;

/**
 * 通用提示对话框：标题、消息（纯文本、可滚动文本或网页内容）、可选的输入框，以及一个或两个按钮。
 * 由 Builder 组装；按钮点击交给调用方的监听器，是否关闭对话框由监听器决定。
 */
public class CustomDialog extends Dialog {

    /**
     * theme goes straight to Dialog; Builder.create() always passes R.style.customDialog.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private EMMClickListener linkClickListener;
        /**
         * Applies only to the plain or scrolling text message, not to the title or to web content.
         */
        private int gravity = Gravity.CENTER;
        /** 显示输入框（服务器地址等） */
        private boolean editable;
        /** 身份验证：显示密码输入框 */
        private boolean verifyIdentity;
        /** 消息按网页内容显示 */
        private boolean isWebView;
        /** 消息放在滚动区域内，长文本可滚动 */
        private boolean scrollView;
        /** 只显示确定按钮 */
        private boolean singleButton;
        /**
         * Created lazily by getEditText, so the caller can obtain it before or after create() and
         * read what was typed.
         */
        private EditText editText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setVerifyIdentity(boolean verifyIdentity) {
            this.verifyIdentity = verifyIdentity;
            return this;
        }

        public Builder setIsWebView(boolean isWebView) {
            this.isWebView = isWebView;
            return this;
        }

        public Builder setScrollView(boolean scrollView) {
            this.scrollView = scrollView;
            return this;
        }

        public Builder setSingleButton(boolean singleButton) {
            this.singleButton = singleButton;
            return this;
        }

        /**
         * 点击消息中的链接（网页内容）或消息文字时回调
         */
        public Builder setLinkClickListener(EMMClickListener linkClickListener) {
            this.linkClickListener = linkClickListener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 输入框；setEditable 或 setVerifyIdentity 为真时它显示在消息下方
         */
        public EditText getEditText() {
            // Calling this before create() lets the caller preset text or an input type, and
            // create() then adds this same instance.
            if (editText == null) {
                editText = new EditText(context);
                editText.setSingleLine(true);
            }
            return editText;
        }

        public CustomDialog create() {
            // The style supplies the window theme. All content below is built without a layout
            // resource.
            final CustomDialog dialog = new CustomDialog(context, R.style.customDialog);
            // 16dp in pixels, for example 48px at density 3.0. Half of it separates the message,
            // the input and the buttons.
            int padding = DisplayUtil.dip2px(context, 16);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(padding, padding, padding, padding / 2);

            TextView titleView = new TextView(context);
            titleView.setId(R.id.dialog_title);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            root.addView(buildMessageView(), messageParams(padding));

            // Either flag shows the input. verifyIdentity also masks the text as a password.
            if (editable || verifyIdentity) {
                EditText input = getEditText();
                if (verifyIdentity) {
                    // The password variation only takes effect when combined with TYPE_CLASS_TEXT.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                root.addView(input, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // END alignment puts the buttons at the right in left-to-right layouts, with the
            // negative button before the positive one.
            buttons.setGravity(Gravity.END);
            // singleButton only removes the negative button. The positive button appears whenever
            // it has text, so a dialog with no button texts shows an empty row.
            if (!singleButton && negativeButtonText != null) {
                buttons.addView(buildButton(dialog, R.id.left_btn, negativeButtonText,
                        negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveButtonText != null) {
                buttons.addView(buildButton(dialog, R.id.right_btn, positiveButtonText,
                        positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE));
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = padding / 2;
            root.addView(buttons, buttonParams);

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // 85% of the screen width, for example 918px on a 1080px screen. The height
                // follows the content.
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private View buildMessageView() {
            // Web content takes precedence, so scrollView and gravity are not applied to it.
            if (isWebView) {
                WebView webView = new WebView(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // 链接不在对话框里打开，交给调用方处理
                        if (linkClickListener != null) {
                            linkClickListener.onClick(view);
                        }
                        // Returning true stops the WebView from navigating, so the message stays
                        // in place after a link tap. The listener receives only the view, not the
                        // tapped URL.
                        return true;
                    }
                });
                // With a null base URL and an HTML mime type, message is rendered as a page. A
                // null message loads an empty page.
                webView.loadDataWithBaseURL(null, message == null ? "" : message, "text/html", "utf-8", null);
                return webView;
            }
            TextView messageView = new TextView(context);
            messageView.setId(R.id.tv_content);
            messageView.setText(message);
            messageView.setTextColor(Color.DKGRAY);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageView.setGravity(gravity);
            // Without a listener the message text gets no click handler.
            if (linkClickListener != null) {
                messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkClickListener.onClick(v);
                    }
                });
            }
            if (!scrollView) {
                return messageView;
            }
            ScrollView scroll = new ScrollView(context);
            // The text view keeps a wrap-content height inside the scroll view, so it can grow
            // taller than the scroll area and be scrolled.
            scroll.addView(messageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return scroll;
        }

        private LinearLayout.LayoutParams messageParams(int padding) {
            // 可滚动消息限制在屏幕高度的一半以内，超出部分滚动查看
            int height = scrollView && !isWebView
                    ? context.getResources().getDisplayMetrics().heightPixels / 2
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // The fixed half-screen height applies to scrolling text only. For example, it is
            // 1170px on a 2340px screen even when the text is short.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            // Half the padding above and below separates the message from the title and from the
            // input or buttons.
            params.topMargin = padding / 2;
            params.bottomMargin = padding / 2;
            return params;
        }

        private TextView buildButton(final CustomDialog dialog, int id, String text,
                                     final DialogInterface.OnClickListener listener, final int which) {
            TextView button = new TextView(context);
            button.setId(id);
            button.setText(text);
            button.setTextColor(context.getResources().getColor(R.color.blue_color));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = DisplayUtil.dip2px(context, 12);
            button.setPadding(padding, padding, padding, padding);
            // which is BUTTON_NEGATIVE or BUTTON_POSITIVE, so one listener shared by both buttons
            // can tell them apart.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 没有监听器时点击只关闭对话框
                    if (listener != null) {
                        // The dialog is not dismissed here. The listener decides, so it can check
                        // the input and keep the dialog open.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
