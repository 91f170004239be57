// Stand-in for ijkplayer's (tv.danmaku.ijk.media) player interface.
package tv.danmaku.ijk.media.player;

/**
 * A media player and the callbacks it reports to.
 */
public interface IMediaPlayer {

    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
