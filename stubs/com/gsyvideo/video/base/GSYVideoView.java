// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) GSYVideoView: a FrameLayout that hands on to android.media.MediaPlayer.
package com.gsyvideo.video.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gsyvideo.GSYVideoManager;
import com.gsyvideo.listener.StandardVideoAllCallBack;

/**
 * Playback state and the surface of a GSY player. The subclass layout (getLayoutId) is inflated
 * over the video surface. Every state change goes to setStateAndUi, which also reports the new
 * state to the OnInfoListener as onInfo(state, 0).
 */
public abstract class GSYVideoView extends FrameLayout implements SurfaceHolder.Callback {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected String mUrl;
    protected String mTitle = "";
    /** setUp's cacheWithPlay; this stand-in plays straight from the source and keeps no cache file. */
    protected boolean mCache;
    protected float mSpeed = 1f;
    /** Speed the current player runs at. */
    private float mAppliedSpeed = 1f;
    protected boolean mIfCurrentIsFullscreen;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected OnInfoListener mOnInfoListener;
    protected StandardVideoAllCallBack mVideoAllCallBack;

    public GSYVideoView(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoView(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public GSYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Layout inflated over the video surface; 0 for none.
     */
    public abstract int getLayoutId();

    protected void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(this);
        if (getLayoutId() != 0) {
            View.inflate(context, getLayoutId(), this);
        }
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mCache = cacheWithPlay;
        mTitle = title == null ? "" : title;
        setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public void startPlayLogic() {
        prepareVideo();
    }

    protected void prepareVideo() {
        setStateAndUi(CURRENT_STATE_PREPAREING);
        mAppliedSpeed = 1f;
        GSYVideoManager.instance().prepare(this, mUrl);
    }

    /**
     * The shared player in this stub is the platform MediaPlayer, while the library plays through
     * IJKPlayer by default, so supported formats and info codes can differ.
     */
    protected MediaPlayer getPlayer() {
        return GSYVideoManager.instance().listener() == this ? GSYVideoManager.instance().getMediaPlayer() : null;
    }

    public void onPrepared() {
        MediaPlayer player = getPlayer();
        if (mCurrentState != CURRENT_STATE_PREPAREING || player == null) {
            return;
        }
        if (mSurfaceHolder != null) {
            player.setDisplay(mSurfaceHolder);
        }
        player.start();
        applySpeed(player);
        setStateAndUi(CURRENT_STATE_PLAYING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl, mTitle);
        }
    }

    public void onAutoCompletion() {
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onAutoComplete(mUrl, mTitle);
        }
    }

    public void onError(int what, int extra) {
        setStateAndUi(CURRENT_STATE_ERROR);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPlayError(mUrl, mTitle);
        }
    }

    /**
     * Player info: buffering start and end move between PLAYING and PLAYING_BUFFERING_START.
     */
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mCurrentState == CURRENT_STATE_PLAYING) {
            setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(state, 0);
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    protected boolean isInPlayback() {
        return mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START;
    }

    /**
     * Position in ms; 0 when nothing is playing or paused.
     */
    public int getCurrentPositionWhenPlaying() {
        MediaPlayer player = getPlayer();
        return player != null && isInPlayback() ? player.getCurrentPosition() : 0;
    }

    /**
     * Length in ms; 0 until the source is prepared.
     */
    public int getDuration() {
        MediaPlayer player = getPlayer();
        if (player == null || !(isInPlayback() || mCurrentState == CURRENT_STATE_AUTO_COMPLETE)) {
            return 0;
        }
        return player.getDuration();
    }

    public void seekTo(int position) {
        MediaPlayer player = getPlayer();
        if (player != null && isInPlayback()) {
            player.seekTo(position);
        }
    }

    public void onVideoPause() {
        MediaPlayer player = getPlayer();
        if (player != null && (mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START)) {
            player.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        MediaPlayer player = getPlayer();
        if (player != null && mCurrentState == CURRENT_STATE_PAUSE) {
            player.start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /**
     * Stops and frees the shared player if this view owns the playback.
     */
    public void release() {
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().releaseMediaPlayer();
        }
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /**
     * Nothing is cached on disk; a later setUp starts uncached whatever cacheWithPlay said.
     */
    public void clearCurrentCache() {
        mCache = false;
    }

    /**
     * @param soundTouch keep the pitch at other speeds; the platform player always keeps it
     */
    public void setSpeed(float speed, boolean soundTouch) {
        mSpeed = speed;
        MediaPlayer player = getPlayer();
        if (player != null && mCurrentState == CURRENT_STATE_PLAYING) {
            applySpeed(player);
        }
    }

    private void applySpeed(MediaPlayer player) {
        // Below Android M a speed change is dropped without notice, since MediaPlayer has no
        // PlaybackParams there; the library's default IJKPlayer also sets the speed on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSpeed != mAppliedSpeed) {
            PlaybackParams params = player.getPlaybackParams();
            player.setPlaybackParams(params.setSpeed(mSpeed));
            mAppliedSpeed = mSpeed;
        }
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public void setOnInfoListener(OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    public void setStandardVideoAllCallBack(StandardVideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        MediaPlayer player = getPlayer();
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        MediaPlayer player = getPlayer();
        if (player != null) {
            player.setDisplay(null);
        }
    }

    /**
     * Told of every state change: what is the new CURRENT_STATE_ value, extra is 0.
     */
    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }
}
