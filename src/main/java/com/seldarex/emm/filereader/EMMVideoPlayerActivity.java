/*
 * Plays the video named by the path extra with IjkMediaPlayer on a SurfaceView, and uses the name
 * extra as the title. onCreate must find the surface first; initPlayer then sets the data source
 * and takes the holder, and only after that is the surface callback added. Playback starts in two
 * steps: surfaceCreated attaches the display and calls prepareAsync, and onPrepared starts the
 * player. onDestroy releases the player and stops the helper.
 */
package com.seldarex.emm.filereader;

import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.filereader.stream.ActivityFileHelper;
import com.seldarex.emm.log.DebugLogger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EMMVideoPlayerActivity extends EMMBaseActivity implements SurfaceHolder.Callback, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,IMediaPlayer.OnPreparedListener {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private String videoPath;//播放文件路径
    private IjkMediaPlayer mediaPlayer;
    /**
     * Created once in initPlayer; it stays null if its constructor throws IOException, and the raw
     * path is played instead.
     */
    private ActivityFileHelper mediaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emm_activity_video_player);
        showBackButton();
        findSurfaceView();
        initPlayer();
        // initPlayer assigns surfaceHolder, so it must run before the callback is added.
        addSurfaceCallback();

    }

    private void addSurfaceCallback() {
        surfaceHolder.addCallback(this);
    }

    private void initPlayer() {
        videoPath = getIntent().getStringExtra("path");
        setTitle(getIntent().getStringExtra("name"));

        if (null == mediaHelper) {
            try {
                mediaHelper = new ActivityFileHelper(this);
            } catch (IOException e) {
                // The exception is only printed; setup goes on without the helper.
                e.printStackTrace();
            }
        }
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        surfaceHolder = surfaceView.getHolder();
        // Without the helper the path plays as it is, as the helper returns a path it cannot copy.
        String playUrl = mediaHelper != null ? mediaHelper.getPlayUrl(videoPath) : videoPath;
        DebugLogger.log(2, "EMMVideoPlayerActivity", playUrl);
        setVideoSource(Uri.parse(playUrl));
    }

    private void findSurfaceView() {
        surfaceView = (SurfaceView) findViewById(R.id.emm_video_player);
    }

    private void setVideoSource(Uri uri) {
        try {
            // An IOException is only printed, and the activity stays open.
            mediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the helper is stopped and before super.onDestroy.
        mediaPlayer.release();
        if (null != mediaHelper) {
            mediaHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The display is attached before prepareAsync so that frames have a surface once
        // preparation ends.
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // Playback starts as soon as preparation completes, with no separate start step from the
        // user.
        iMediaPlayer.start();
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {

    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {

    }
}
