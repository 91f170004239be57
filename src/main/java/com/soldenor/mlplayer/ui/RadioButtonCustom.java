/*
 * A radio button that can draw a red circular badge holding a short text, such as a count, over
 * the normal button. setBubbleNumber stores the text and shows the badge, and setBubbleGone clears
 * and hides it. Both call invalidate, so onDraw paints the new state.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lorvoza.app.elearning.R;

public class RadioButtonCustom extends RadioButton 
{
	private int bubbleColor = 0xFFE73828;
	private int bubblePadding = 6;
	
	private float bubbleRadiusMin = 10F;
	
	private Paint mPaint;

	private String mNumber = "";
	private Rect mRect;
	
	private boolean mBubbleShow = false;

	public RadioButtonCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadioButtonCustom(Context context) 
	{
		super(context);
		init();
	}
	
	

	private void init() 
	{
		mPaint = new Paint();
		mRect = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(mBubbleShow)
		{
			getDrawingRect(mRect);
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(bubbleColor);
			Drawable[] draws = getCompoundDrawables();
			int dWidth = 0;
			if (draws[1] != null) 
			{
				dWidth = draws[1].getIntrinsicWidth();
			}
			// The badge's right edge sits halfway between the top drawable's width and the view
			// width. A width of 100 with a 40-wide drawable gives 40 + 30 = 70.
			int mWidth = dWidth + (getWidth() - dWidth) / 2;
			int size = getResources().getDimensionPixelOffset(R.dimen.bubble_text_size);
			
			mPaint.setTextSize(size);
			float mTextWidth = mPaint.measureText(mNumber);
			float radius = 0;
			// Short text gets a circle sized from the text size, and wider text a circle sized
			// from its width. With size 20 and padding 6, a one-digit label gives radius (12 + 20)
			// / 2 = 16, while empty text gives 6, which is raised to the 10 minimum.
			if(mNumber == null || mNumber.length() <= 0 || mTextWidth >= size )
			{
				radius = (bubblePadding * 2 + mTextWidth) / 2;
			}else
			{
				radius = (bubblePadding * 2 + size) / 2;
			}
			if( radius < bubbleRadiusMin)
			{
				radius = bubbleRadiusMin;
			}
			canvas.drawCircle(mRect.left + mWidth - radius, mRect.top + radius
					+ getPaddingTop() / 2,
					radius, mPaint);
			// Color and style are set again on every draw because the text pass leaves the shared
			// Paint white and in stroke style.
			mPaint.setColor(getResources().getColor(com.emm.sdk.R.color.white));
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawText(mNumber, mRect.left + mWidth - radius - mTextWidth
					/ 2, mRect.top + radius + getPaddingTop() / 2
					+ size / 3, mPaint);
		}
	}
	
	private void setBubbleVisible(boolean b)
	{
		mBubbleShow = b;
		invalidate();
	}
	
	public void setBubbleGone()
	{
		mNumber = "";
		setBubbleVisible(false);
	}
	
	public void setBubbleNumber(String num)
	{
		if ( num == null)
		{
			mNumber = "";
		}
		else
		{
			mNumber = num;
		}
		setBubbleVisible(true);
	}
}
