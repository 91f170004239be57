/*
 * Turns a PatternLockView's listener callbacks into RxJava Observables. Each factory wraps a new
 * listener in Observable.create, so nothing touches the view until subscription. subscribeListener
 * then registers a Cancellable that takes the listener off the view when the subscription ends.
 * patternComplete forwards only onComplete, while patternChanges forwards all four callbacks as
 * typed compound events. Because every subscriber has its own listener, several subscribers each
 * receive every event.
 */
package com.soldenor.mlplayer.lockview.rxpatternlockview;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;
import com.soldenor.mlplayer.lockview.patternlockview.listener.PatternLockViewListener;
import com.soldenor.mlplayer.lockview.rxpatternlockview.events.PatternLockCompleteEvent;
import com.soldenor.mlplayer.lockview.rxpatternlockview.events.PatternLockCompoundEvent;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * The pattern events of a PatternLockView as RxJava streams. Each subscription adds its own
 * listener to the view and removes it when disposed; events come on the thread that touches the
 * view (the main thread).
 */
public class RxPatternLockView {

	/**
	 * Holds only static factories, so it is never instantiated.
	 */
	private RxPatternLockView() {
	}

	/**
	 * One event per finished pattern.
	 */
	public static Observable<PatternLockCompleteEvent> patternComplete(final PatternLockView patternLockView) {
		// Each subscriber runs this subscribe again and so registers a separate listener.
		return Observable.create(new ObservableOnSubscribe<PatternLockCompleteEvent>() {
			@Override
			public void subscribe(final ObservableEmitter<PatternLockCompleteEvent> emitter) {
				final PatternLockViewListener listener = new PatternLockViewListener() {
					@Override
					public void onStarted() {
					}

					@Override
					public void onProgress(List<PatternLockView.Dot> progressPattern) {
					}

					@Override
					public void onComplete(List<PatternLockView.Dot> pattern) {
						// Emits nothing once the subscriber has disposed, even if the view still
						// calls this listener.
						if (!emitter.isDisposed()) {
							emitter.onNext(new PatternLockCompleteEvent(pattern));
						}
					}

					@Override
					public void onCleared() {
					}
				};
				subscribeListener(patternLockView, listener, emitter);
			}
		});
	}

	/**
	 * Every event: started, each progress step, complete and cleared.
	 */
	public static Observable<PatternLockCompoundEvent> patternChanges(final PatternLockView patternLockView) {
		return Observable.create(new ObservableOnSubscribe<PatternLockCompoundEvent>() {
			@Override
			public void subscribe(final ObservableEmitter<PatternLockCompoundEvent> emitter) {
				final PatternLockViewListener listener = new PatternLockViewListener() {
					@Override
					public void onStarted() {
						// Started carries no dots yet, so a new empty list is sent instead of
						// null.
						emit(PatternLockCompoundEvent.EventType.PATTERN_STARTED, new ArrayList<PatternLockView.Dot>());
					}

					@Override
					public void onProgress(List<PatternLockView.Dot> progressPattern) {
						// Passes on the copy the view made for this callback, not the view's live
						// pattern list.
						emit(PatternLockCompoundEvent.EventType.PATTERN_PROGRESS, progressPattern);
					}

					@Override
					public void onComplete(List<PatternLockView.Dot> pattern) {
						emit(PatternLockCompoundEvent.EventType.PATTERN_COMPLETE, pattern);
					}

					@Override
					public void onCleared() {
						emit(PatternLockCompoundEvent.EventType.PATTERN_CLEARED, new ArrayList<PatternLockView.Dot>());
					}

					// All four callbacks go through here, so each one gets the same disposal
					// check.
					private void emit(PatternLockCompoundEvent.EventType type, List<PatternLockView.Dot> pattern) {
						if (!emitter.isDisposed()) {
							emitter.onNext(new PatternLockCompoundEvent(type, pattern));
						}
					}
				};
				subscribeListener(patternLockView, listener, emitter);
			}
		});
	}

	private static void subscribeListener(final PatternLockView patternLockView,
			final PatternLockViewListener listener, ObservableEmitter<?> emitter) {
		// The listener is added before setCancellable. Disposal therefore always has a registered
		// listener to remove, and if the subscriber has already disposed, RxJava runs cancel at
		// once.
		patternLockView.addPatternLockListener(listener);
		emitter.setCancellable(new Cancellable() {
			@Override
			public void cancel() {
				// Removes only this subscription's listener; the listeners of other subscribers
				// stay on the view.
				patternLockView.removePatternLockListener(listener);
			}
		});
	}
}
