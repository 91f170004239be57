// Stand-in for the EMM SDK's thread helpers: runs work on the main thread or on a background thread.
package com.seldarex.emm.base.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonUtils {

    private static final ExecutorService SUB_THREADS = Executors.newCachedThreadPool();

    /**
     * Posts the runnable to the main looper, so it runs after the caller's current work.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnSubThread(Runnable runnable) {
        SUB_THREADS.execute(runnable);
    }
}
