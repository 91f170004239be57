// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) playback callback.
package com.gsyvideo.listener;

/**
 * Playback events of a GSY player, called on the main thread. objects[0] is the title given to
 * setUp.
 */
public interface StandardVideoAllCallBack {
    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
