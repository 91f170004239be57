// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) GSYBaseVideoPlayer: fullscreen handling.
package com.gsyvideo.video.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.gsyvideo.GSYVideoManager;

/**
 * Fullscreen is a second instance of the same class (built with its (Context, Boolean)
 * constructor) laid over the activity's content; the running playback moves to it, and
 * backFromFull moves it back.
 */
public abstract class GSYBaseVideoPlayer extends GSYVideoView {

    /** The fullscreen copy while one is shown. */
    protected GSYBaseVideoPlayer mFullPlayer;
    /** In a fullscreen copy: the player it was made from. */
    protected GSYBaseVideoPlayer mOriginPlayer;
    /** Fullscreen follows the sensor between both landscape sides instead of one fixed side. */
    protected boolean mRotateWithSystem = true;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view that shows the playback now: the fullscreen copy if there is one.
     */
    public GSYBaseVideoPlayer getCurrentPlayer() {
        return mFullPlayer != null ? mFullPlayer : this;
    }

    public void setRotateWithSystem(boolean rotateWithSystem) {
        mRotateWithSystem = rotateWithSystem;
    }

    /**
     * @param actionBar hide the action bar while fullscreen
     * @param statusBar hide the status bar while fullscreen
     * @return the fullscreen copy, or null when the context is not an activity or the class has
     * no (Context, Boolean) constructor
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return null;
        }
        GSYBaseVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, Boolean.TRUE);
        } catch (Exception e) {
            return null;
        }
        if (actionBar) {
            ActionBar bar = activity.getActionBar();
            if (bar != null) {
                bar.hide();
            }
        }
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity.setRequestedOrientation(mRotateWithSystem
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        full.mOriginPlayer = this;
        full.mUrl = mUrl;
        full.mTitle = mTitle;
        full.mCache = mCache;
        full.mSpeed = mSpeed;
        full.mVideoAllCallBack = mVideoAllCallBack;
        full.mOnInfoListener = mOnInfoListener;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(full, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullPlayer = full;
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().setListener(full);
        }
        full.setStateAndUi(mCurrentState);
        return full;
    }

    /**
     * Called on a fullscreen copy: removes it and gives the playback back to its origin.
     */
    protected void backFromFull() {
        GSYBaseVideoPlayer origin = mOriginPlayer;
        if (origin == null) {
            return;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        Activity activity = findActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActionBar bar = activity.getActionBar();
            if (bar != null) {
                bar.show();
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        origin.mFullPlayer = null;
        origin.mSpeed = mSpeed;
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().setListener(origin);
            if (origin.mSurfaceHolder != null && GSYVideoManager.instance().getMediaPlayer() != null) {
                GSYVideoManager.instance().getMediaPlayer().setDisplay(origin.mSurfaceHolder);
            }
        }
        origin.setStateAndUi(mCurrentState);
        mOriginPlayer = null;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
