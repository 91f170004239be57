/*
 * Event carrying the finished pattern's dots; the dot list is passed straight to the base event.
 */
package com.soldenor.mlplayer.lockview.rxpatternlockview.events;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockCompleteEvent extends BasePatternLockEvent {

    public PatternLockCompleteEvent(List<PatternLockView.Dot> pattern) {
        super(pattern);
    }
}
