package com.soldenor.mlplayer.lockview.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.soldenor.mlplayer.lockview.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern lock: a square grid of dots (3x3 by default) that the user joins with one stroke. Each
 * dot touched is added to the pattern, and a dot lying straight between two joined dots is
 * added on the way. Listeners hear when a stroke starts, each time it grows, when the finger
 * lifts (the finished pattern) and when the pattern is cleared. The view mode colours the drawn
 * pattern: CORRECT and AUTO_DRAW in the correct-state colour, WRONG in the wrong-state colour.
 */
public class PatternLockView extends View {

	/**
	 * How the measured size is made square. SQUARE takes the smaller side; WIDTH_BIAS keeps the
	 * width and asks for the same height; HEIGHT_BIAS keeps the height and asks for the same
	 * width, each within what the parent allows.
	 */
	public static final class AspectRatio {
		public static final int ASPECT_RATIO_SQUARE = 0;
		public static final int ASPECT_RATIO_WIDTH_BIAS = 1;
		public static final int ASPECT_RATIO_HEIGHT_BIAS = 2;

		private AspectRatio() {
		}
	}

	public static final class PatternViewMode {
		public static final int CORRECT = 0;
		public static final int AUTO_DRAW = 1;
		public static final int WRONG = 2;

		private PatternViewMode() {
		}
	}

	/**
	 * One dot of the grid, by row and column from the top left.
	 */
	public static class Dot {
		private final int mRow;
		private final int mColumn;

		public Dot(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Dot)) {
				return false;
			}
			Dot other = (Dot) o;
			return other.mRow == mRow && other.mColumn == mColumn;
		}

		@Override
		public int hashCode() {
			return mRow * 31 + mColumn;
		}

		@Override
		public String toString() {
			return "(Row = " + mRow + ", Col = " + mColumn + ")";
		}
	}

	private static final int DEFAULT_DOT_COUNT = 3;
	/** Part of a cell, around its centre, that catches the finger. */
	private static final float HIT_FACTOR = 0.6f;

	private int mDotCount = DEFAULT_DOT_COUNT;
	private int mDotNormalSize;
	private int mDotSelectedSize;
	private int mPathWidth;
	private final int mNormalStateColor = 0xFFCCCCCC;
	private int mCorrectStateColor = 0xFF3F9FE0;
	private final int mWrongStateColor = 0xFFF4511E;
	private boolean mAspectRatioEnabled;
	private int mAspectRatio = AspectRatio.ASPECT_RATIO_SQUARE;
	private int mDotAnimationDuration = 190;
	private int mPathEndAnimationDuration = 100;
	private boolean mInStealthMode;
	private boolean mEnableHapticFeedback = true;
	private boolean mInputEnabled = true;
	private int mPatternViewMode = PatternViewMode.CORRECT;

	private final List<PatternLockViewListener> mListeners = new ArrayList<PatternLockViewListener>();
	private final ArrayList<Dot> mPattern = new ArrayList<Dot>();
	/** When each dot of mPattern was selected (uptime), for the grow animation. */
	private final ArrayList<Long> mSelectedTimes = new ArrayList<Long>();
	private boolean mPatternInProgress;
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	/** Where the loose end was when the finger lifted, and when, for the path end animation. */
	private float mReleaseX;
	private float mReleaseY;
	private long mReleaseTime;

	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public PatternLockView(Context context) {
		this(context, null);
	}

	public PatternLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDotNormalSize = dp(10);
		mDotSelectedSize = dp(24);
		mPathWidth = dp(3);
		mDotPaint.setStyle(Paint.Style.FILL);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setDotCount(int dotCount) {
		mDotCount = dotCount;
		clearPattern();
		requestLayout();
	}

	public int getDotCount() {
		return mDotCount;
	}

	public void setDotNormalSize(int dotNormalSize) {
		mDotNormalSize = dotNormalSize;
		invalidate();
	}

	public void setDotSelectedSize(int dotSelectedSize) {
		mDotSelectedSize = dotSelectedSize;
		invalidate();
	}

	public void setPathWidth(int pathWidth) {
		mPathWidth = pathWidth;
		invalidate();
	}

	public void setCorrectStateColor(int color) {
		mCorrectStateColor = color;
		invalidate();
	}

	public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
		mAspectRatioEnabled = aspectRatioEnabled;
		requestLayout();
	}

	public void setAspectRatio(int aspectRatio) {
		mAspectRatio = aspectRatio;
		requestLayout();
	}

	public void setDotAnimationDuration(int duration) {
		mDotAnimationDuration = duration;
	}

	public void setPathEndAnimationDuration(int duration) {
		mPathEndAnimationDuration = duration;
	}

	/**
	 * In stealth mode the dots don't light up and no path is drawn while the user draws.
	 */
	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		mEnableHapticFeedback = enabled;
	}

	public void setInputEnabled(boolean inputEnabled) {
		mInputEnabled = inputEnabled;
	}

	public void setViewMode(int patternViewMode) {
		mPatternViewMode = patternViewMode;
		invalidate();
	}

	public void addPatternLockListener(PatternLockViewListener listener) {
		mListeners.add(listener);
	}

	public void removePatternLockListener(PatternLockViewListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * A copy of the dots drawn so far, in order.
	 */
	private List<Dot> getPattern() {
		return new ArrayList<Dot>(mPattern);
	}

	/**
	 * Empties the grid, goes back to the CORRECT mode and tells the listeners.
	 */
	public void clearPattern() {
		mPattern.clear();
		mSelectedTimes.clear();
		mPatternInProgress = false;
		mReleaseTime = 0;
		mPatternViewMode = PatternViewMode.CORRECT;
		invalidate();
		for (PatternLockViewListener listener : new ArrayList<PatternLockViewListener>(mListeners)) {
			listener.onCleared();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mAspectRatioEnabled) {
			return;
		}
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		switch (mAspectRatio) {
		case AspectRatio.ASPECT_RATIO_WIDTH_BIAS:
			height = resolveSize(width, heightMeasureSpec);
			break;
		case AspectRatio.ASPECT_RATIO_HEIGHT_BIAS:
			width = resolveSize(height, widthMeasureSpec);
			break;
		default:
			width = height = Math.min(width, height);
			break;
		}
		setMeasuredDimension(width, height);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mDotCount;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) mDotCount;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	private int colorForState() {
		if (mPatternViewMode == PatternViewMode.WRONG) {
			return mWrongStateColor;
		}
		return mCorrectStateColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		boolean animating = false;
		boolean showPattern = !mInStealthMode || mPatternViewMode == PatternViewMode.WRONG;
		int stateColor = colorForState();

		if (showPattern && !mPattern.isEmpty()) {
			mPath.rewind();
			for (int i = 0; i < mPattern.size(); i++) {
				Dot dot = mPattern.get(i);
				float x = centerX(dot.getColumn());
				float y = centerY(dot.getRow());
				if (i == 0) {
					mPath.moveTo(x, y);
				} else {
					mPath.lineTo(x, y);
				}
			}
			Dot last = mPattern.get(mPattern.size() - 1);
			if (mPatternInProgress && mInProgressX >= 0) {
				mPath.lineTo(mInProgressX, mInProgressY);
			} else if (mReleaseTime > 0 && mPathEndAnimationDuration > 0) {
				// The loose end slides back into the last dot after the finger lifts.
				float t = (now - mReleaseTime) / (float) mPathEndAnimationDuration;
				if (t < 1f) {
					float x = mReleaseX + (centerX(last.getColumn()) - mReleaseX) * t;
					float y = mReleaseY + (centerY(last.getRow()) - mReleaseY) * t;
					mPath.lineTo(x, y);
					animating = true;
				}
			}
			mPathPaint.setColor(stateColor);
			mPathPaint.setStrokeWidth(mPathWidth);
			canvas.drawPath(mPath, mPathPaint);
		}

		for (int row = 0; row < mDotCount; row++) {
			for (int column = 0; column < mDotCount; column++) {
				int index = mPattern.indexOf(new Dot(row, column));
				float size = mDotNormalSize;
				int color = mNormalStateColor;
				if (index >= 0 && showPattern) {
					color = stateColor;
					float t = mDotAnimationDuration <= 0 ? 1f
							: (now - mSelectedTimes.get(index)) / (float) mDotAnimationDuration;
					if (t < 1f) {
						// Grows from the normal to the selected size.
						size = mDotNormalSize + (mDotSelectedSize - mDotNormalSize) * t;
						animating = true;
					} else {
						size = mDotSelectedSize;
					}
				}
				mDotPaint.setColor(color);
				canvas.drawCircle(centerX(column), centerY(row), size / 2f, mDotPaint);
			}
		}
		if (animating) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				handleMoveTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			handleMoveTo(event.getX(), event.getY());
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			handleActionUp(event);
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPatternInProgress = false;
			clearPattern();
			return true;
		default:
			return false;
		}
	}

	private void handleActionDown(MotionEvent event) {
		mPattern.clear();
		mSelectedTimes.clear();
		mReleaseTime = 0;
		mPatternViewMode = PatternViewMode.CORRECT;
		mPatternInProgress = false;
		mInProgressX = event.getX();
		mInProgressY = event.getY();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		handleMoveTo(event.getX(), event.getY());
		invalidate();
	}

	private void handleMoveTo(float x, float y) {
		mInProgressX = x;
		mInProgressY = y;
		Dot hit = detectDot(x, y);
		if (hit == null || mPattern.contains(hit)) {
			return;
		}
		if (!mPatternInProgress) {
			mPatternInProgress = true;
			for (PatternLockViewListener listener : new ArrayList<PatternLockViewListener>(mListeners)) {
				listener.onStarted();
			}
		}
		if (!mPattern.isEmpty()) {
			// Dots on the straight line from the last dot to this one are passed through first,
			// e.g. 0,0 -> 0,2 takes 0,1 on the way.
			Dot last = mPattern.get(mPattern.size() - 1);
			int dRow = hit.getRow() - last.getRow();
			int dColumn = hit.getColumn() - last.getColumn();
			int steps = gcd(Math.abs(dRow), Math.abs(dColumn));
			for (int s = 1; s < steps; s++) {
				Dot between = new Dot(last.getRow() + dRow / steps * s, last.getColumn() + dColumn / steps * s);
				if (!mPattern.contains(between)) {
					addDot(between);
				}
			}
		}
		addDot(hit);
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	private void addDot(Dot dot) {
		mPattern.add(dot);
		mSelectedTimes.add(SystemClock.uptimeMillis());
		if (mEnableHapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		List<Dot> progress = getPattern();
		for (PatternLockViewListener listener : new ArrayList<PatternLockViewListener>(mListeners)) {
			listener.onProgress(progress);
		}
	}

	private Dot detectDot(float x, float y) {
		float cellWidth = cellWidth();
		float cellHeight = cellHeight();
		if (cellWidth <= 0 || cellHeight <= 0) {
			return null;
		}
		int column = (int) ((x - getPaddingLeft()) / cellWidth);
		int row = (int) ((y - getPaddingTop()) / cellHeight);
		if (x < getPaddingLeft() || y < getPaddingTop() || column >= mDotCount || row >= mDotCount) {
			return null;
		}
		float hitRadius = Math.min(cellWidth, cellHeight) * HIT_FACTOR / 2f;
		float dx = x - centerX(column);
		float dy = y - centerY(row);
		if (dx * dx + dy * dy > hitRadius * hitRadius) {
			return null;
		}
		return new Dot(row, column);
	}

	private void handleActionUp(MotionEvent event) {
		if (!mPattern.isEmpty()) {
			mPatternInProgress = false;
			mReleaseX = event.getX();
			mReleaseY = event.getY();
			mReleaseTime = SystemClock.uptimeMillis();
			List<Dot> pattern = getPattern();
			for (PatternLockViewListener listener : new ArrayList<PatternLockViewListener>(mListeners)) {
				listener.onComplete(pattern);
			}
		}
		invalidate();
	}
}
