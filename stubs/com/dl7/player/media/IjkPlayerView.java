// Stand-in for the dl7 IjkPlayerView (com.dl7.player.media): a FrameLayout that hands on to android.widget.VideoView.
package com.dl7.player.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Video view with a title line and the platform media controller. Sources are given per quality
 * (smooth, medium, high, super, BD); setMediaQuality opens the chosen one, or the first source
 * there is. Playback starts from the controller's play button. Landscape counts as fullscreen:
 * there, back returns to portrait.
 */
public class IjkPlayerView extends FrameLayout {

    public static final int MEDIA_QUALITY_SMOOTH = 0;
    public static final int MEDIA_QUALITY_MEDIUM = 1;
    public static final int MEDIA_QUALITY_HIGH = 2;
    public static final int MEDIA_QUALITY_SUPER = 3;
    public static final int MEDIA_QUALITY_BD = 4;

    private final VideoView mVideoView;
    private final TextView mTitleView;
    private final String[] mVideoSources = new String[5];
    private int mCurrentQuality = -1;
    private boolean mEnableDanmaku;
    private boolean mIsFullscreen;
    /** Position to return to after onPause, -1 when none. */
    private int mSavedPosition = -1;
    private boolean mWasPlaying;

    public IjkPlayerView(Context context) {
        this(context, null);
    }

    public IjkPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        addView(mTitleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mVideoView.setMediaController(new MediaController(context));
    }

    /**
     * Stops anything playing and forgets the sources, ready for a new setup chain.
     */
    public IjkPlayerView init() {
        mVideoView.stopPlayback();
        for (int i = 0; i < mVideoSources.length; i++) {
            mVideoSources[i] = null;
        }
        mCurrentQuality = -1;
        mSavedPosition = -1;
        return this;
    }

    public IjkPlayerView setTitle(String title) {
        mTitleView.setText(title);
        return this;
    }

    /** Danmaku (scrolling comments) are not drawn by this stand-in; the switch is only kept. */
    public IjkPlayerView enableDanmaku(boolean enable) {
        mEnableDanmaku = enable;
        return this;
    }

    public IjkPlayerView setVideoSource(String mediaSmooth, String mediaMedium, String mediaHigh,
                                        String mediaSuper, String mediaBd) {
        mVideoSources[MEDIA_QUALITY_SMOOTH] = mediaSmooth;
        mVideoSources[MEDIA_QUALITY_MEDIUM] = mediaMedium;
        mVideoSources[MEDIA_QUALITY_HIGH] = mediaHigh;
        mVideoSources[MEDIA_QUALITY_SUPER] = mediaSuper;
        mVideoSources[MEDIA_QUALITY_BD] = mediaBd;
        return this;
    }

    public IjkPlayerView setMediaQuality(int quality) {
        int chosen = -1;
        if (quality >= 0 && quality < mVideoSources.length && mVideoSources[quality] != null) {
            chosen = quality;
        } else {
            for (int i = 0; i < mVideoSources.length; i++) {
                if (mVideoSources[i] != null) {
                    chosen = i;
                    break;
                }
            }
        }
        if (chosen != -1 && chosen != mCurrentQuality) {
            mCurrentQuality = chosen;
            mVideoView.setVideoPath(mVideoSources[chosen]);
        }
        return this;
    }

    public void onResume() {
        if (mSavedPosition >= 0) {
            mVideoView.seekTo(mSavedPosition);
            if (mWasPlaying) {
                mVideoView.start();
            }
            mSavedPosition = -1;
        }
    }

    public void onPause() {
        mWasPlaying = mVideoView.isPlaying();
        mSavedPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    public void onDestroy() {
        mVideoView.stopPlayback();
    }

    public void configurationChanged(Configuration newConfig) {
        mIsFullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mTitleView.setVisibility(mIsFullscreen ? View.GONE : View.VISIBLE);
    }

    /**
     * Volume keys change the media volume; other keys are left to the caller.
     */
    public boolean handleVolumeKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /**
     * @return true when back left fullscreen, so the page must not close
     */
    public boolean onBackPressed() {
        if (mIsFullscreen && getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }
}
