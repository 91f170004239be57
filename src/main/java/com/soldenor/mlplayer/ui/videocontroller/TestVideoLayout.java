/*
 * Player variant for the test screen, built on the standard GSY player with its own layout and
 * icons. In fullscreen the start button shows pause or start images; outside fullscreen the start
 * button and top bar are hidden. A centred exam-state image appears in two player states and
 * forwards taps to the start button. onPause turns the guide overlay into a resume control: it
 * keeps the position at pause time and, when tapped, seeks the shared media player back there and
 * resumes. startWindowFullScreen opens the fullscreen copy and configures its navigation buttons,
 * fullscreen button and title.
 */
package com.soldenor.mlplayer.ui.videocontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gsyvideo.GSYVideoManager;
import com.gsyvideo.video.StandardGSYVideoPlayer;
import com.gsyvideo.video.base.GSYBaseVideoPlayer;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;

public class TestVideoLayout extends StandardGSYVideoPlayer {

    private LinearLayout mGuide;
    private ImageView mExamState;
    private TextView mTitle;
    private ImageButton mRightNav;
    private ImageButton mLeftNav;

    public TestVideoLayout(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public TestVideoLayout(Context context) {
        super(context);
        mIfCurrentIsFullscreen = true;
        mNeedLockFull = true;
    }

    public TestVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIfCurrentIsFullscreen = true;
        mNeedLockFull = true;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mGuide = (LinearLayout) findViewById(R.id.guide);
        // The exam-state image is optional: updateStartImage checks it for null, so a layout
        // without it still works.
        mExamState = (ImageView) findViewById(R.id.exam_video_state);
    }

    /**
     * Unlike the other layout, nothing in this class calls this from onAutoCompletion; callers
     * must invoke it themselves.
     */
    public void ShowGuideEnd() {
        mGuide.setVisibility(View.VISIBLE);
        mGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGuide.setVisibility(View.GONE);
                startPlayLogic();
            }
        });
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
    }

    public void onPause() {
        // The position is captured now and held by the listener, so a later tap resumes from the
        // moment of this call, not from wherever playback is then.
        final int playing = getCurrentPositionWhenPlaying();
        // Assumes the guide's child 1 is a TextView; the call changes only that text and the click
        // handler and leaves the guide's visibility as it is.
        TextView textView = (TextView) mGuide.getChildAt(1);
        textView.setText("已暂停");
        mGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGuide.setVisibility(View.GONE);
                // Seek and start go straight to the shared GSYVideoManager player, and
                // setStateAndUi then brings the controls in line with playback.
                GSYVideoManager.instance().getMediaPlayer().seekTo(playing);
                GSYVideoManager.instance().getMediaPlayer().start();
                setStateAndUi(CURRENT_STATE_PLAYING);
            }
        });
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
    }

    @Override
    public void startPlayLogic() {
        super.startPlayLogic();
    }

    @Override
    public void setStateAndUi(int state) {
        super.setStateAndUi(state);
    }

    @Override
    public int getLayoutId() {
        return R.layout.media_controll_sample_test;
    }

    @Override
    protected void updateStartImage() {

        if (mStartButton instanceof ImageView) {
            // Outside fullscreen the start button and top container are hidden whatever the state,
            // so the state icons only show in fullscreen.
            if(isIfCurrentIsFullscreen()){
                mStartButton.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) mStartButton;
                // State 2 gets the pause image; every other state, 7 included, gets the start
                // image.
                if (mCurrentState == 2) {
                    imageView.setImageResource(R.drawable.video_pause_test);
                } else if (mCurrentState == 7) {
                    imageView.setImageResource(R.drawable.video_start_test);
                } else {
                    imageView.setImageResource(R.drawable.video_start_test);
                }
            }else{
                mTopContainer.setVisibility(View.GONE);
                mStartButton.setVisibility(View.GONE);
            }
        }

        if (mExamState!=null) {
            // States 5 and 6 show the centred image, and its click just calls performClick on the
            // start button so the normal start logic runs. Its listener is reinstalled on each
            // refresh; every other state hides it.
            if(mCurrentState == 5 || mCurrentState == 6){
                mExamState.setImageResource(R.drawable.video_start_test_center);
                mExamState.setVisibility(View.VISIBLE);
                mExamState.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mStartButton.performClick();
                    }
                });
            }else{
                mExamState.setVisibility(View.GONE);
            }
        }
    }

    public ImageView getExamStateBtn() {
        return mExamState;
    }

    public void setRightOnClick(OnClickListener listener) {
        if (mRightNav==null) {
            mRightNav=(ImageButton) findViewById(R.id.btnRight);
        }
        if(mRightNav!=null) {
            mRightNav.setVisibility(View.VISIBLE);
            mRightNav.setOnClickListener(listener);
        }
    }

    public void setRightNavNone() {
        if (mRightNav==null) {
            mRightNav=(ImageButton) findViewById(R.id.btnRight);
        }
        if(mRightNav!=null) {
            // INVISIBLE rather than GONE, so the button keeps its place in the top bar.
            mRightNav.setVisibility(View.INVISIBLE);
        }
    }

    public void setLeftNavNone() {
        if (mLeftNav==null) {
            mLeftNav=(ImageButton) findViewById(R.id.btnLeft);
        }
        if(mLeftNav!=null) {
            mLeftNav.setVisibility(View.INVISIBLE);
        }
    }

    public void setTopNone() {
        // Each helper looks up its button lazily and skips it if the layout lacks it.
        setLeftNavNone();
        setRightNavNone();
    }

    @Override
    protected void startLoading(View v){
        ImageView imageView;
        TextView textView;
        // Same child layout rule as elsewhere: child 0 an ImageView, child 1 a TextView. The text
        // view is cast but its text is left unchanged here.
        imageView = (ImageView)((LinearLayout)v).getChildAt(0);
        textView = (TextView) ((LinearLayout)v).getChildAt(1);
        if (null == imageView.getDrawable()) {
            MaterialProgressDrawable mProgress = new MaterialProgressDrawable(getContext(), imageView);
            imageView.setImageDrawable(mProgress);
        }
        MaterialProgressDrawable drawable = (MaterialProgressDrawable) imageView.getDrawable();
        drawable.start();
    }

    @Override
    protected void stopLoading(View v) {
        ImageView imageView;
        imageView = (ImageView)((LinearLayout)v).getChildAt(0);
        if (null != imageView.getDrawable()) {
            MaterialProgressDrawable drawable = (MaterialProgressDrawable) imageView.getDrawable();
            drawable.stop();
        }
    }

    //全屏时标题为传进来的标题
    public GSYBaseVideoPlayer startWindowFullScreen(Context context, boolean actionBar, boolean statusBar, String title) {
        // The cast requires the base class to create the fullscreen player as a TestVideoLayout;
        // the caller gets the returned player while the changes go to its current player.
        GSYBaseVideoPlayer mVideoPlayer = startWindowFullscreen(context, actionBar, statusBar);
        TestVideoLayout mWindowPlayer = (TestVideoLayout)mVideoPlayer.getCurrentPlayer();
        mWindowPlayer.setRightNavNone();
        mWindowPlayer.getFullscreenButton().setVisibility(View.VISIBLE);
        mWindowPlayer.getTitleTextView().setText(title);;
        return mVideoPlayer;
    }

}
