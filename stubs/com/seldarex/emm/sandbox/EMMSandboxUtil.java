// Stand-in for the EMM SDK's sandbox helper: the same file container as EMMInternalUtil's.
package com.seldarex.emm.sandbox;

import android.content.Context;

import com.seldarex.emm.sandbox.container.FileContainer;

public class EMMSandboxUtil {

    public static FileContainer getFileContainer(Context context) {
        return EMMInternalUtil.getFileContainer(context);
    }
}
