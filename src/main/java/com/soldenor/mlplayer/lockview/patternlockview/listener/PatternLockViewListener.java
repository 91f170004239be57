/*
 * Callback contract a pattern lock view uses to report a drawing starting, growing dot by dot,
 * finishing and being cleared.
 */
package com.soldenor.mlplayer.lockview.patternlockview.listener;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener
{
    void onStarted();
    void onProgress(List<PatternLockView.Dot> progressPattern);
    void onComplete(List<PatternLockView.Dot> pattern);
    void onCleared();
}
