// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) GSYVideoManager: one shared android.media.MediaPlayer.
package com.gsyvideo;

import android.media.MediaPlayer;

import com.gsyvideo.video.base.GSYVideoView;

/**
 * Owns the one MediaPlayer all GSY views share and passes its events to the view that currently
 * owns playback (the listener).
 */
public class GSYVideoManager {

    private static GSYVideoManager videoManager;

    private MediaPlayer mediaPlayer;
    private GSYVideoView listener;

    private GSYVideoManager() {
    }

    public static synchronized GSYVideoManager instance() {
        if (videoManager == null) {
            videoManager = new GSYVideoManager();
        }
        return videoManager;
    }

    /**
     * The player of the current playback, or null before the first prepare and after release.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public GSYVideoView listener() {
        return listener;
    }

    /**
     * Hands the running playback to another view, e.g. a fullscreen copy.
     */
    public void setListener(GSYVideoView listener) {
        this.listener = listener;
    }

    /**
     * Drops any earlier playback and prepares url asynchronously for owner; errors, including a
     * source that cannot be opened, arrive as owner.onError.
     */
    public void prepare(GSYVideoView owner, String url) {
        releaseMediaPlayer();
        listener = owner;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer && listener != null) {
                    listener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer && listener != null) {
                    listener.onAutoCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer && listener != null) {
                    listener.onError(what, extra);
                }
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer && listener != null) {
                    listener.onInfo(what, extra);
                }
                return false;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            owner.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        listener = null;
    }
}
