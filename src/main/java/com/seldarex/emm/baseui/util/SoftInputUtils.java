/*
 * Focuses an input field and asks the input method to show its keyboard.
 */
package com.seldarex.emm.baseui.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘辅助
 */
public class SoftInputUtils {

    /**
     * 让输入框获得焦点并弹出系统软键盘，光标放到已有文字之后。
     */
    public static void setEditFocusable(Context context, EditText editText) {
        if (editText == null) {
            return;
        }
        // Both focusable flags are set first, so requestFocus can succeed even on a view that was
        // made unfocusable.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is the weaker form of the request, so the input method may decline to
            // show the keyboard.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
