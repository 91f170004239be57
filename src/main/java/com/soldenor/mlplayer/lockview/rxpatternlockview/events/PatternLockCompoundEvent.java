package com.soldenor.mlplayer.lockview.rxpatternlockview.events;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.List;

/**
 * Any of the four pattern events, told apart by getEventType. Started and cleared carry an empty
 * pattern.
 */
public class PatternLockCompoundEvent extends BasePatternLockEvent {

	public enum EventType {
		PATTERN_STARTED,
		PATTERN_PROGRESS,
		PATTERN_COMPLETE,
		PATTERN_CLEARED
	}

	private final EventType mEventType;

	public PatternLockCompoundEvent(EventType eventType, List<PatternLockView.Dot> pattern) {
		super(pattern);
		mEventType = eventType;
	}

	public EventType getEventType() {
		return mEventType;
	}
}
