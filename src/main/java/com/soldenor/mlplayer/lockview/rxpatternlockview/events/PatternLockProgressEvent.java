/*
 * Event carrying the dots drawn so far while a pattern is in progress, held by the base event.
 */
package com.soldenor.mlplayer.lockview.rxpatternlockview.events;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockProgressEvent extends BasePatternLockEvent {

    public PatternLockProgressEvent(List<PatternLockView.Dot> pattern) {
        super(pattern);
    }
}
