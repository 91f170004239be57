/*
 * Stores string state under caller-chosen keys in a container file named by PRIVATE_DATA, through
 * one lazily created, process-wide instance.
 */
package com.seldarex.emm.baseui.util;

import android.content.Context;

import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.SharedPreFile;

/**
 * 用于保存fragment的状态
 */

public class EMMFragmentStateUtil {

    public static final String PRIVATE_DATA = "fragment_state_data";
    public static final String EMM_FRAGMENT_WORKBENCH_STATE = "emm_fragment_workbench_state";

    private static volatile EMMFragmentStateUtil mFragmentStateUtil = null;

    private SharedPreFile sp;

    private EMMFragmentStateUtil(Context context) {
        sp = EMMInternalUtil.getShareFileContainer(context.getApplicationContext(),PRIVATE_DATA);
    }

    private EMMFragmentStateUtil() {
    }

    public static EMMFragmentStateUtil getInstance(Context context) {
        // Double-checked lazy creation: the volatile field is read into a local so the fast path
        // reads it once. Only the first caller's application context is used; later contexts are
        // ignored.
        EMMFragmentStateUtil dataUtil = mFragmentStateUtil;
        if (dataUtil == null) {
            synchronized (EMMLoginDataUtil.class) {
                dataUtil = mFragmentStateUtil;
                if (dataUtil == null) {
                    dataUtil = new EMMFragmentStateUtil(context);
                    mFragmentStateUtil = dataUtil;
                }
            }
        }
        return dataUtil;
    }

    public void saveFragmentState(String key, String value) {
        sp.edit().putString(key, value);
    }

    public String getFragmentState(String key) {
        // Passes an empty string as the default for a missing key.
        return sp.getString(key, "");
    }
}
