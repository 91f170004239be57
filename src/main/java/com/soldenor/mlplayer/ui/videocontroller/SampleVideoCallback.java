package com.soldenor.mlplayer.ui.videocontroller;

import com.gsyvideo.listener.StandardVideoAllCallBack;

/**
 * Player events that CMVideoUI follows: prepared, play error and play to the end. The url is the
 * one given to setUp; objects are the title and other setUp extras.
 */
public interface SampleVideoCallback extends StandardVideoAllCallBack {
}
