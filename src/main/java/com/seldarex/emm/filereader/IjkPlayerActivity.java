/*
 * Plays a video file in an IjkPlayerView, copying sandboxed media to a temporary plain file first.
 * onCreate binds the view, then loadMedia reads the path, name and disable_sandbox extras and
 * works out tempPath. It then messages the handler at once, or only after a background thread has
 * copied the file out of the container. The handler closes the progress dialog and sets up the
 * player on the main thread. onDestroy deletes the temporary copy; the lifecycle, key and
 * configuration callbacks are passed to the player view.
 */
package com.seldarex.emm.filereader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.dl7.player.media.IjkPlayerView;
import com.seldarex.emm.baseui.EMMBaseAppCompatActivity;
import com.seldarex.emm.baseui.util.DialogUtil;
import com.seldarex.emm.filereader.stream.ActivityFileHelper;
import com.seldarex.emm.sandbox.EMMInternalUtil;

import java.io.File;
import java.io.IOException;

public class IjkPlayerActivity extends EMMBaseAppCompatActivity {

    private IjkPlayerView playerView;
    private String mediaPath;
    private String title;
    private boolean disableSandbox;
    private String tempPath;
    private ActivityFileHelper fileHelper;

    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs there and
     * may touch the player view; any message starts playback of tempPath.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DialogUtil.getInstance().cancelProgressDialog();
            playerView.init()
                    .setTitle(title)
                    .enableDanmaku(false)
                    .setVideoSource(null, tempPath, null, null, null)
                    .setMediaQuality(2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_player);

        initPlayerView();

        loadMedia();
    }

    private void loadMedia() {
        if (getIntent() != null) {
            getIntent().getData();
            mediaPath = getIntent().getStringExtra("path");
            title = getIntent().getStringExtra("name");
            disableSandbox = getIntent().getBooleanExtra("disable_sandbox", false);

            setTitle(title);
            if (fileHelper == null) {
                try {
                    fileHelper = new ActivityFileHelper(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // With the sandbox disabled the original path is played directly, so nothing is copied
            // and onDestroy keeps the file.
            if (disableSandbox) {
                tempPath = mediaPath;
            } else {
                // sandboxed media is copied out to a temporary file before playback
                String candidate = getFilesDir() + "/emmtemp/" + mediaPath;
                // The copy target must stay inside files/emmtemp once ".." is resolved; e.g.
                // mediaPath "../x.mp4" lands outside and is refused, which leaves tempPath null
                // and the player never set up.
                if (!isInsideDir(new File(getFilesDir(), "emmtemp"), new File(candidate))) {
                    tempPath = null;
                    return;
                }
                tempPath = candidate;

                DialogUtil.getInstance().showProgressDialog(this);
            }
            // An existing temp file is reused without copying again.
            File file = new File(tempPath);
            if (!file.exists()) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The copy runs off the main thread; its result is not checked, and the
                        // handler is signalled afterwards in every case.
                        EMMInternalUtil.getFileContainer(getApplicationContext()).copyFileOut(mediaPath, tempPath);

                        handler.sendEmptyMessage(0);
                    }
                }.start();
            } else {
                handler.sendEmptyMessage(0);
            }
        }
    }

    private void initPlayerView() {
        playerView = (IjkPlayerView) findViewById(R.id.player_view);
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as emmtemp2 does not
     * count as inside; the base directory itself and any IOException also count as outside.
     */
    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerView.onDestroy();

        // Only the temp copy is removed; in disable_sandbox mode tempPath is the source file, so
        // it is kept.
        if (!disableSandbox && tempPath != null) {
            File file = new File(tempPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playerView.configurationChanged(newConfig);
        // Landscape hides the title and portrait shows it; any other orientation leaves it as it
        // is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTitleVisible(false);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setTitleVisible(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys that the player handles are consumed here.
        if (playerView.handleVolumeKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the player does not handle back itself.
        if (!playerView.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
