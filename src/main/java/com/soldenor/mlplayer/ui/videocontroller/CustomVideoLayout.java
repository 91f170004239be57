/*
 * Extends the standard GSY player with its own controller layout, a material-style loading
 * spinner, custom start-button icons and an overlay guide shown at the end of a video. When
 * playback completes on its own, the guide appears. Tapping the guide hides it and restarts
 * through startPlayLogic, and prepareVideo hides it again before each new preparation. Getters
 * expose the speed, fullscreen, bottom and speed-list views of the base class. setIsSmall hides
 * the top bar and speed button for a compact view. The right navigation button is looked up lazily
 * on first use.
 */
package com.soldenor.mlplayer.ui.videocontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gsyvideo.video.StandardGSYVideoPlayer;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;

public class CustomVideoLayout extends StandardGSYVideoPlayer {

    private LinearLayout mGuide;
    private ImageButton mRightNav;

    public CustomVideoLayout(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    /**
     * Only the one- and two-argument constructors force the inherited fullscreen and lock flags to
     * true; the Boolean constructor leaves them to the superclass.
     */
    public CustomVideoLayout(Context context) {
        super(context);
        mIfCurrentIsFullscreen = true;
        mNeedLockFull = true;
    }

    public CustomVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIfCurrentIsFullscreen = true;
        mNeedLockFull = true;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Runs after super.init so the base setup has run first; ShowGuideEnd and prepareVideo
        // dereference mGuide without a null check.
        mGuide = (LinearLayout) findViewById(R.id.guide);
    }

    public Button getSpeedBtn() {
        return speedBtn;
    }

    public ImageButton getFullScreen() {
        return mFullscreenButton;
    }

    public View getBottomLayout() {
        return mBottomContainer;
    }
    
    public ViewGroup getSpeedListviewLayout(){
    	return speedListviewLayout;
    }

    public ViewGroup getVideoStarLayout(){
    	return videoStarLayout;
    }
    
    void ShowGuideEnd() {
        mGuide.setVisibility(View.VISIBLE);
        // The listener is installed on every call, so each completion replaces the previous one; a
        // tap both hides the overlay and starts playback again.
        mGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGuide.setVisibility(View.GONE);
                startPlayLogic();
            }
        });
    }

    /**
     * Only the top container and the speed button follow the flag, each null-checked; the
     * fullscreen button is made visible in both modes and is not null-checked.
     */
    public void setIsSmall(boolean isSmall) {
        bIsSmall = isSmall;
        if (null != mTopContainer) {
            mTopContainer.setVisibility(bIsSmall ? View.GONE : View.VISIBLE);
        }
        if (null != speedBtn) {
            speedBtn.setVisibility(bIsSmall ? View.GONE : View.VISIBLE);
        }
        mFullscreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        ShowGuideEnd();
    }

    @Override
    protected void prepareVideo() {
        // Hidden before the superclass prepares, so a guide left over from a finished video does
        // not cover the next one.
        mGuide.setVisibility(View.GONE);
        super.prepareVideo();
    }

    @Override
    public void startPlayLogic() {
        super.startPlayLogic();
    }

    @Override
    public int getLayoutId() {
        return R.layout.media_controll_sample;
    }

    @Override
    protected void updateStartImage() {
        if (mStartButton instanceof ImageView) {
            ImageView imageView = (ImageView) mStartButton;
            // State 2 gets the pause image; every other state, 7 included, gets the play image.
            if (mCurrentState == 2) {
                imageView.setImageResource(R.drawable.ic_media_pause);
            } else if (mCurrentState == 7) {

                imageView.setImageResource(R.drawable.ic_media_play);
            } else {
                imageView.setImageResource(R.drawable.ic_media_play);

            }
        }
    }


    public void setRightOnClick(OnClickListener listener) {
        // The button is looked up once and cached; if the layout has no btnRight, both this method
        // and setRightNavNone do nothing.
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
            mRightNav.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void startLoading(View v){
        ImageView imageView;
        TextView textView;
        // Requires v to be a LinearLayout whose child 0 is an ImageView and child 1 a TextView;
        // any other shape fails the casts.
        imageView = (ImageView)((LinearLayout)v).getChildAt(0);
        textView = (TextView) ((LinearLayout)v).getChildAt(1);
        // The spinner drawable is created only the first time and reused afterwards, so later
        // calls just restart it.
        if (null == imageView.getDrawable()) {
            MaterialProgressDrawable mProgress = new MaterialProgressDrawable(getContext(), imageView);
            imageView.setImageDrawable(mProgress);
        }
        MaterialProgressDrawable drawable = (MaterialProgressDrawable) imageView.getDrawable();
        drawable.start();
        // Only the preparing indicator gets the formatted playerstart text with the title; other
        // loading views keep their text.
        if (v==mPrepareingProgressBar) {
            textView.setText(getContext().getString(com.lorvoza.app.elearning.R.string.playerstart, mTitle));
        }
    }

    @Override
    protected void stopLoading(View v) {
        ImageView imageView;
        imageView = (ImageView)((LinearLayout)v).getChildAt(0);
        // With no drawable yet, meaning startLoading never ran on this view, there is nothing to
        // stop and the call does nothing.
        if (null != imageView.getDrawable()) {
            MaterialProgressDrawable drawable = (MaterialProgressDrawable) imageView.getDrawable();
            drawable.stop();
        }
    }

}
