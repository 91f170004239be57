/*
 * Builds the whole layout in code in the constructor: a white rounded card holding an icon cell, a
 * title, the content text and a row with cancel and confirm buttons. The icon cell stacks a drawn
 * TypeIconView and an indeterminate ProgressBar. mAlertType and mCancelText decide which parts
 * show. changeAlertType and setCancelText both end in updateButtons, so the buttons' visibility is
 * the same whichever is called last. Both buttons report to the dialog's own onClick, which runs
 * the stored listener or falls back to cancel or dismiss.
 */
package com.soldenor.mlplayer.ui.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Alert with an icon for its type, a title, a content text and confirm/cancel buttons. The
 * setters return the dialog so they chain; changeAlertType switches the icon, e.g. from a warning
 * to the progress spinner while a request runs and then to success.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	public static final int NORMAL_TYPE = 0;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;
	public static final int WARNING_TYPE = 3;
	public static final int PROGRESS_TYPE = 5;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	private int mAlertType;
	private String mTitleText;
	private String mContentText;
	private String mCancelText;
	private String mConfirmText;
	private OnSweetClickListener mCancelClickListener;
	private OnSweetClickListener mConfirmClickListener;

	private final TypeIconView mIconView;
	private final ProgressBar mProgressBar;
	private final FrameLayout mIconFrame;
	private final TextView mTitleTextView;
	private final TextView mContentTextView;
	private final Button mConfirmButton;
	private final Button mCancelButton;

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// A window feature has to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// The back key cancels the dialog, but a touch outside the card does not.
		setCanceledOnTouchOutside(false);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = dp(20);
		root.setPadding(pad, pad, pad, pad);
		root.setMinimumWidth(dp(280));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(6));
		root.setBackgroundDrawable(bg);

		mIconFrame = new FrameLayout(context);
		mIconView = new TypeIconView(context);
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		mIconFrame.addView(mIconView, new FrameLayout.LayoutParams(dp(53), dp(53), Gravity.CENTER));
		// Both children share one centred 53dp cell; changeAlertType shows the icon for error,
		// success and warning, the spinner for progress, and neither for any other value.
		mIconFrame.addView(mProgressBar, new FrameLayout.LayoutParams(dp(53), dp(53), Gravity.CENTER));
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(53), dp(53));
		iconLp.bottomMargin = dp(10);
		root.addView(mIconFrame, iconLp);

		mTitleTextView = new TextView(context);
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		mTitleTextView.setTextColor(0xFF575757);
		mTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleTextView.setGravity(Gravity.CENTER);
		root.addView(mTitleTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mContentTextView = new TextView(context);
		mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mContentTextView.setTextColor(0xFF797979);
		mContentTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLp.topMargin = dp(8);
		root.addView(mContentTextView, contentLp);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		mCancelButton = makeButton(context, 0xFFD0D0D0);
		mConfirmButton = makeButton(context, 0xFFAEDEF4);
		LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cancelLp.rightMargin = dp(10);
		buttons.addView(mCancelButton, cancelLp);
		buttons.addView(mConfirmButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonsLp.topMargin = dp(20);
		root.addView(buttons, buttonsLp);

		setContentView(root);
		if (getWindow() != null) {
			// Without a transparent window background, the window's default background would show
			// around the card's rounded corners.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// Starting state: OK as the confirm text, and the title, content and cancel button hidden.
		// changeAlertType runs last, so the buttons match the requested type.
		mConfirmText = context.getString(android.R.string.ok);
		setTitleText(null);
		setContentText(null);
		setConfirmText(mConfirmText);
		setCancelText(null);
		changeAlertType(alertType);
	}

	/**
	 * Each button sends its clicks to this dialog, and onClick tells the two apart by identity.
	 */
	private Button makeButton(Context context, int color) {
		Button button = new Button(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(dp(4));
		button.setBackgroundDrawable(bg);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setPadding(dp(24), dp(8), dp(24), dp(8));
		button.setMinWidth(dp(96));
		button.setOnClickListener(this);
		return button;
	}

	/**
	 * The cast truncates: 53dp at density 1.5 is 79.5 px, which becomes 79.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}

	/**
	 * 0 normal (no icon), 1 error, 2 success, 3 warning, 5 progress. The progress type shows a
	 * spinner and hides the buttons until the type changes again.
	 */
	public void changeAlertType(int alertType) {
		mAlertType = alertType;
		mIconView.setType(alertType);
		mIconView.setVisibility(alertType == ERROR_TYPE || alertType == SUCCESS_TYPE
				|| alertType == WARNING_TYPE ? View.VISIBLE : View.GONE);
		mProgressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
		// The frame hides only for NORMAL_TYPE. Any other value, even one outside the constants,
		// keeps the 53dp space.
		mIconFrame.setVisibility(alertType == NORMAL_TYPE ? View.GONE : View.VISIBLE);
		updateButtons();
	}

	private void updateButtons() {
		boolean progress = mAlertType == PROGRESS_TYPE;
		mConfirmButton.setVisibility(progress ? View.GONE : View.VISIBLE);
		// Cancel shows only outside progress and with non-empty text. Going from progress to
		// success brings confirm back, and brings cancel back if its text is still set.
		mCancelButton.setVisibility(progress || TextUtils.isEmpty(mCancelText) ? View.GONE : View.VISIBLE);
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleText = text;
		mTitleTextView.setText(text);
		mTitleTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		mContentText = text;
		mContentTextView.setText(text);
		mContentTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	/**
	 * A null or empty text hides the cancel button.
	 */
	public SweetAlertDialog setCancelText(String text) {
		mCancelText = text;
		mCancelButton.setText(text);
		updateButtons();
		return this;
	}

	public SweetAlertDialog setCancelText(int resId) {
		return setCancelText(getContext().getString(resId));
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmText = text;
		// The confirm text does not affect visibility: even an empty text leaves the button
		// showing outside progress.
		mConfirmButton.setText(text);
		return this;
	}

	/**
	 * Without a listener, cancel cancels the dialog (its OnCancelListener runs) and confirm
	 * dismisses it.
	 */
	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// A listener replaces the default close, so a listener that wants the dialog gone must
		// dismiss it itself.
		if (v == mCancelButton) {
			if (mCancelClickListener != null) {
				mCancelClickListener.onClick(this);
			} else {
				cancel();
			}
		} else if (v == mConfirmButton) {
			if (mConfirmClickListener != null) {
				mConfirmClickListener.onClick(this);
			} else {
				dismiss();
			}
		}
	}

	/**
	 * Draws the round mark of the error, success and warning types.
	 */
	private static class TypeIconView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int mType;

		TypeIconView(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		void setType(int type) {
			mType = type;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Sizes follow the smaller side. At 106 px: stroke about 7.6, radius about 45.4 (half
			// a stroke of margin left), d about 20.4.
			float size = Math.min(getWidth(), getHeight());
			if (size <= 0) {
				return;
			}
			float stroke = size / 14f;
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			float r = size / 2f - stroke;
			int color;
			// Any type other than error or success takes the warning look; in normal and progress
			// the view is hidden anyway.
			if (mType == ERROR_TYPE) {
				color = 0xFFF27474;
			} else if (mType == SUCCESS_TYPE) {
				color = 0xFFA5DC86;
			} else {
				color = 0xFFF8BB86;
			}
			mPaint.setColor(color);
			mPaint.setStrokeWidth(stroke);
			canvas.drawCircle(cx, cy, r, mPaint);
			float d = r * 0.45f;
			if (mType == ERROR_TYPE) {
				canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mPaint);
				canvas.drawLine(cx - d, cy + d, cx + d, cy - d, mPaint);
			} else if (mType == SUCCESS_TYPE) {
				// The tick is two segments that meet just left of and below the centre, at (cx -
				// 0.25d, cy + 0.7d).
				canvas.drawLine(cx - d, cy, cx - d * 0.25f, cy + d * 0.7f, mPaint);
				canvas.drawLine(cx - d * 0.25f, cy + d * 0.7f, cx + d, cy - d * 0.6f, mPaint);
			} else {
				canvas.drawLine(cx, cy - d * 1.1f, cx, cy + d * 0.3f, mPaint);
				// Because of the round cap, the point is drawn as a dot one stroke wide, below the
				// exclamation bar.
				canvas.drawPoint(cx, cy + d * 0.9f, mPaint);
			}
		}
	}
}
