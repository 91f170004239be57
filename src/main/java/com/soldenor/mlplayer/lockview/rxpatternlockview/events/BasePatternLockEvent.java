package com.soldenor.mlplayer.lockview.rxpatternlockview.events;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the dots of the pattern an event reports, in the order they were drawn.
 */
public abstract class BasePatternLockEvent {

	protected final List<PatternLockView.Dot> mPattern;

	protected BasePatternLockEvent(List<PatternLockView.Dot> pattern) {
		mPattern = pattern == null ? new ArrayList<PatternLockView.Dot>() : pattern;
	}

	public List<PatternLockView.Dot> getPattern() {
		return mPattern;
	}
}
