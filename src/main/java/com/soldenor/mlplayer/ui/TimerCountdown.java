package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Countdown text for timed exams. setBase gives the time to count down in milliseconds;
 * getCurrent is what is left. The text shows the time left as mm:ss (h:mm:ss from one hour up);
 * at zero the countdown stops and OnTickDownListener is told.
 */
public class TimerCountdown extends TextView {

	public interface OnTickDownListener {
		void onTickDown(TimerCountdown myTimer);
	}

	private int mBase;
	private int mCurrent;
	private long mStartTime;
	private boolean mRunning;
	private OnTickDownListener mListener;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			long left = mBase - (SystemClock.elapsedRealtime() - mStartTime);
			if (left <= 0) {
				mCurrent = 0;
				mRunning = false;
				updateText();
				if (mListener != null) {
					mListener.onTickDown(TimerCountdown.this);
				}
				return;
			}
			mCurrent = (int) left;
			updateText();
			// Wakes again at the next whole second of time left.
			long delay = left % 1000;
			postDelayed(this, delay == 0 ? 1000 : delay);
		}
	};

	public TimerCountdown(Context context) {
		super(context);
	}

	public TimerCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerCountdown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the time to count down from, in milliseconds, and stops a running countdown.
	 */
	public void setBase(int base) {
		stop();
		mBase = base;
		mCurrent = base;
		updateText();
	}

	public int getBase() {
		return mBase;
	}

	/**
	 * Milliseconds left.
	 */
	public int getCurrent() {
		return mCurrent;
	}

	public void setOnTickDownListener(OnTickDownListener listener) {
		mListener = listener;
	}

	public void start() {
		removeCallbacks(mTick);
		mStartTime = SystemClock.elapsedRealtime();
		mRunning = true;
		post(mTick);
	}

	public void stop() {
		mRunning = false;
		removeCallbacks(mTick);
	}

	private void updateText() {
		int seconds = (mCurrent + 999) / 1000;
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			setText(String.format(Locale.US, "%d:%02d:%02d", h, m, s));
		} else {
			setText(String.format(Locale.US, "%02d:%02d", m, s));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mTick);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRunning) {
			removeCallbacks(mTick);
			post(mTick);
		}
	}
}
