// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) StandardGSYVideoPlayer: built-in controls over the shared MediaPlayer.
package com.gsyvideo.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gsyvideo.video.base.GSYBaseVideoPlayer;

/**
 * The player controls are built in code: a top bar (back, title), a centre start button, a bottom
 * bar (seek bar, speed, fullscreen), a preparing indicator (a LinearLayout of an ImageView and a
 * TextView) and, in fullscreen with mNeedLockFull, a lock button that hides the controls. The
 * subclass layout from getLayoutId lies over these controls; a speed list in it is found by the
 * view ids "speedListview" and "speedClose".
 */
public class StandardGSYVideoPlayer extends GSYBaseVideoPlayer {

    private static final int PROGRESS_UPDATE_MS = 500;

    protected boolean bIsSmall;
    protected boolean mNeedLockFull;
    protected boolean mNeedShowWifiTip = true;
    protected boolean mEnableTouchSeek = true;
    /** Controls are locked: hidden and untouchable until the lock button is pressed again. */
    protected boolean mLockCurScreen;

    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    protected View mStartButton;
    protected ViewGroup videoStarLayout;
    protected SeekBar mProgressBar;
    protected Button speedBtn;
    protected ImageButton mFullscreenButton;
    protected View mPrepareingProgressBar;
    protected ImageView mLockScreen;
    protected ViewGroup speedListviewLayout;

    private float mDownX = -1;
    private boolean mSeeking;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            if (duration > 0 && !mSeeking) {
                mProgressBar.setProgress((int) (getCurrentPositionWhenPlaying() * 100L / duration));
            }
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                postDelayed(this, PROGRESS_UPDATE_MS);
            }
        }
    };

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        // Returns 0, so init inflates no layout and the controls come from code alone; the
        // library's StandardGSYVideoPlayer returns its own standard control layout here.
        return 0;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        // The controls go right above the video (index 0), under the subclass layout.
        int index = 1;

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(padding, padding, padding, padding);
        mBackButton = new ImageView(context);
        mBackButton.setImageResource(android.R.drawable.ic_media_previous);
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setPadding(padding, 0, padding, 0);
        top.addView(mBackButton);
        top.addView(mTitleTextView);
        mTopContainer = top;
        addView(top, index++, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ImageView start = new ImageView(context);
        start.setImageResource(android.R.drawable.ic_media_play);
        mStartButton = start;
        videoStarLayout = new FrameLayout(context);
        videoStarLayout.addView(start);
        addView(videoStarLayout, index++, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, padding, padding, padding);
        mProgressBar = new SeekBar(context);
        mProgressBar.setMax(100);
        speedBtn = new Button(context);
        speedBtn.setText("1.0x");
        mFullscreenButton = new ImageButton(context);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        bottom.addView(mProgressBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(speedBtn);
        bottom.addView(mFullscreenButton);
        mBottomContainer = bottom;
        addView(bottom, index++, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout preparing = new LinearLayout(context);
        preparing.setOrientation(LinearLayout.VERTICAL);
        preparing.setGravity(Gravity.CENTER_HORIZONTAL);
        preparing.addView(new ImageView(context), new LinearLayout.LayoutParams(padding * 5, padding * 5));
        TextView preparingText = new TextView(context);
        preparingText.setTextColor(Color.WHITE);
        preparing.addView(preparingText);
        preparing.setVisibility(View.GONE);
        mPrepareingProgressBar = preparing;
        addView(preparing, index++, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mLockScreen = new ImageView(context);
        mLockScreen.setImageResource(android.R.drawable.ic_lock_lock);
        mLockScreen.setVisibility(View.GONE);
        addView(mLockScreen, index++, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        speedListviewLayout = findSpeedListLayout(context);
        bindControls();
    }

    private ViewGroup findSpeedListLayout(Context context) {
        int listId = context.getResources().getIdentifier("speedListview", "id", context.getPackageName());
        int closeId = context.getResources().getIdentifier("speedClose", "id", context.getPackageName());
        View list = listId != 0 ? findViewById(listId) : null;
        if (list == null) {
            return null;
        }
        // The nearest ancestor that also holds the close button is the speed list layout.
        View parent = (View) list.getParent();
        while (parent instanceof ViewGroup && parent != this) {
            if (closeId == 0 || parent.findViewById(closeId) != null) {
                return (ViewGroup) parent;
            }
            parent = (View) parent.getParent();
        }
        return null;
    }

    private void bindControls() {
        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCurrentState) {
                    case CURRENT_STATE_PLAYING:
                    case CURRENT_STATE_PLAYING_BUFFERING_START:
                        onVideoPause();
                        break;
                    case CURRENT_STATE_PAUSE:
                        onVideoResume();
                        break;
                    case CURRENT_STATE_PREPAREING:
                        break;
                    default:
                        startPlayLogic();
                        break;
                }
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOriginPlayer != null) {
                    backFromFull();
                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOriginPlayer != null) {
                    backFromFull();
                } else {
                    startWindowFullscreen(getContext(), true, true);
                }
            }
        });
        speedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedListviewLayout != null) {
                    speedListviewLayout.setVisibility(speedListviewLayout.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                }
            }
        });
        mLockScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLockCurScreen = !mLockCurScreen;
                mLockScreen.setImageResource(mLockCurScreen ? android.R.drawable.ic_lock_lock
                        : android.R.drawable.ic_lock_idle_lock);
                updateControls();
            }
        });
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the position is applied once the finger lifts
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                seekTo((int) (getDuration() * (long) seekBar.getProgress() / 100));
            }
        });
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public SeekBar getSeekProgressBar() {
        return mProgressBar;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        boolean result = super.setUp(url, cacheWithPlay, title);
        mTitleTextView.setText(mTitle);
        return result;
    }

    /**
     * With the wifi tip on, a network source on a non-wifi connection asks before playing.
     */
    @Override
    public void startPlayLogic() {
        if (mNeedShowWifiTip && mUrl != null && mUrl.startsWith("http") && !isWifiConnected()) {
            new AlertDialog.Builder(getContext())
                    .setMessage("当前非wifi网络，是否继续播放？")
                    .setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            prepareVideo();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        super.startPlayLogic();
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void setNeedShowWifiTip(boolean needShowWifiTip) {
        mNeedShowWifiTip = needShowWifiTip;
    }

    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
        updateControls();
    }

    public void setEnableTouchSeek(boolean enableTouchSeek) {
        mEnableTouchSeek = enableTouchSeek;
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        boolean preparing = state == CURRENT_STATE_PREPAREING || state == CURRENT_STATE_PLAYING_BUFFERING_START;
        if (preparing && mPrepareingProgressBar.getVisibility() != View.VISIBLE) {
            mPrepareingProgressBar.setVisibility(View.VISIBLE);
            startLoading(mPrepareingProgressBar);
        } else if (!preparing && mPrepareingProgressBar.getVisibility() == View.VISIBLE) {
            stopLoading(mPrepareingProgressBar);
            mPrepareingProgressBar.setVisibility(View.GONE);
        }
        removeCallbacks(mProgressUpdater);
        if (state == CURRENT_STATE_PLAYING) {
            post(mProgressUpdater);
        } else if (state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_AUTO_COMPLETE) {
            mProgressBar.setProgress(state == CURRENT_STATE_AUTO_COMPLETE ? 100 : 0);
        }
        updateControls();
        updateStartImage();
    }

    /**
     * Controls stay shown unless locked in fullscreen; the library also hides them after a few
     * idle seconds and shows them again on a tap, which this stub never does.
     */
    private void updateControls() {
        boolean lockable = mIfCurrentIsFullscreen && mNeedLockFull;
        mLockScreen.setVisibility(lockable ? View.VISIBLE : View.GONE);
        boolean locked = lockable && mLockCurScreen;
        mTopContainer.setVisibility(locked ? View.GONE : View.VISIBLE);
        mBottomContainer.setVisibility(locked ? View.GONE : View.VISIBLE);
        videoStarLayout.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

    protected void updateStartImage() {
        if (mStartButton instanceof ImageView) {
            ((ImageView) mStartButton).setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    /**
     * v is the preparing indicator: child 0 an ImageView, child 1 a TextView.
     */
    protected void startLoading(View v) {
        ((TextView) ((LinearLayout) v).getChildAt(1)).setText("正在加载...");
    }

    protected void stopLoading(View v) {
        ((TextView) ((LinearLayout) v).getChildAt(1)).setText("");
    }

    /**
     * With touch seek on, a horizontal swipe over the video moves the position by the share of
     * the view width swiped, of the whole length.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a horizontal swipe is handled, and the seek happens once the finger lifts; the
        // library also changes brightness and volume on vertical swipes and shows the seek
        // position in a dialog while dragging.
        if (mLockCurScreen || !mEnableTouchSeek || !isInPlayback()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - mDownX;
                mDownX = -1;
                if (Math.abs(deltaX) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && getWidth() > 0) {
                    int target = getCurrentPositionWhenPlaying() + (int) (getDuration() * deltaX / getWidth());
                    seekTo(Math.max(0, Math.min(target, getDuration())));
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
