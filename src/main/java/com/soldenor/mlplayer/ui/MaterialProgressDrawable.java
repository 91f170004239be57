/*
 * Animates a loading arc by elapsed time, not by frame count. start() records an uptime origin and
 * schedules mFrame, which invalidates and reschedules itself every 16 ms while mRunning holds.
 * draw() derives the arc's rotation, start angle and sweep from the time since that origin. stop()
 * clears the flag and unschedules the frame, so the next draw shows the still arc. When no
 * drawable callback is set, redraws go through the parent view.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Spinning arc used as the video player's loading indicator: an arc that grows and shrinks while
 * the whole ring turns, drawn into the bounds of the ImageView that holds it.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {

	/**
	 * At density 2 the drawable reports 80 x 80 px and strokes 6 px.
	 */
	private static final int DEFAULT_SIZE_DP = 40;
	private static final float STROKE_WIDTH_DP = 3f;
	/** One full turn of the ring, in milliseconds. */
	private static final long ROTATION_DURATION = 1332;
	/** One grow-and-shrink cycle of the arc, in milliseconds. */
	private static final long SWEEP_DURATION = 1332;
	private static final int FRAME_DELAY = 16;

	private final View mParent;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();
	private final int mSize;
	private boolean mRunning;
	private long mStartTime;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			// Checked again here so that a frame already queued when stop() ran neither draws nor
			// reschedules.
			if (mRunning) {
				invalidateSelf();
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
			}
		}
	};

	public MaterialProgressDrawable(Context context, View parent) {
		mParent = parent;
		float density = context.getResources().getDisplayMetrics().density;
		mSize = (int) (DEFAULT_SIZE_DP * density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
		mPaint.setColor(0xFFFFFFFF);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		// The arc path is inset by a full stroke width so the stroke, which is centred on the
		// path, stays inside the bounds; bounds under two strokes across draw nothing.
		float inset = mPaint.getStrokeWidth();
		float side = Math.min(getBounds().width(), getBounds().height()) - 2 * inset;
		if (side <= 0) {
			return;
		}
		float cx = getBounds().exactCenterX();
		float cy = getBounds().exactCenterY();
		mArcBounds.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);

		// While stopped, elapsed is 0, which gives a still 20 degree arc at the top.
		long elapsed = mRunning ? SystemClock.uptimeMillis() - mStartTime : 0;
		float rotation = 360f * (elapsed % ROTATION_DURATION) / ROTATION_DURATION;
		// Sweep goes 20..290..20 degrees over one cycle; the start follows so the arc's head leads.
		float phase = (float) (elapsed % SWEEP_DURATION) / SWEEP_DURATION;
		float grow = phase < 0.5f ? phase * 2 : (1 - phase) * 2;
		float sweep = 20 + 270 * grow;
		// At elapsed 999 ms: rotation 270, phase 0.75, grow 0.5, sweep 155, start 270 + 180 = 450;
		// the -90 below moves angle 0 from three o'clock to twelve.
		float start = rotation + (phase < 0.5f ? 0 : 720 * (phase - 0.5f));
		canvas.drawArc(mArcBounds, start - 90, sweep, false, mPaint);
	}

	@Override
	public void start() {
		// Returning early keeps mStartTime, so a second start() does not jump the animation back
		// to its first frame.
		if (mRunning) {
			return;
		}
		mRunning = true;
		mStartTime = SystemClock.uptimeMillis();
		unscheduleSelf(mFrame);
		scheduleSelf(mFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
		invalidateSelf();
	}

	@Override
	public void stop() {
		mRunning = false;
		unscheduleSelf(mFrame);
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void invalidateSelf() {
		super.invalidateSelf();
		// With no callback, the base call reaches no view, so the parent is invalidated instead.
		if (getCallback() == null && mParent != null) {
			mParent.invalidate();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
