// Stand-in for the EMM SDK's activity tracker: remembers the activity on top (registered by AppInitHelper).
package com.seldarex.emm.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EMMActivityUtil implements Application.ActivityLifecycleCallbacks {

    private static final EMMActivityUtil INSTANCE = new EMMActivityUtil();

    /**
     * Live activities, the most recently created or resumed last.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static EMMActivityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The activity on top, or null when none is alive.
     */
    public synchronized Context getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private synchronized void moveToTop(Activity activity) {
        remove(activity);
        activities.add(new WeakReference<>(activity));
    }

    private synchronized void remove(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        moveToTop(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        moveToTop(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        remove(activity);
    }
}
