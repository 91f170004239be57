// Stand-in for the EMM SDK's watermark: a see-through overlay with the user's text tiled across the screen.
package com.seldarex.emm.watermark.thirdpart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class EMMWatermarkTools {

    private static final String TAG_WATERMARK = "emm_watermark";

    /**
     * Lays the text over the activity's content; an empty text only removes the watermark.
     */
    public static void createWaterMark(Activity activity, String text) {
        removeWaterMark(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || TextUtils.isEmpty(text)) {
            return;
        }
        WatermarkView view = new WatermarkView(activity, text);
        view.setTag(TAG_WATERMARK);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeWaterMark(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View view = content.findViewWithTag(TAG_WATERMARK);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Draws the text in rows turned by -30 degrees. It is not clickable, so touches pass through.
     */
    static class WatermarkView extends View {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WatermarkView(Context context, String text) {
            super(context);
            this.text = text;
            paint.setColor(Color.argb(40, 0, 0, 0));
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                    context.getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float stepX = paint.measureText(text) + paint.getTextSize() * 3;
            float stepY = paint.getTextSize() * 6;
            canvas.save();
            canvas.rotate(-30, w / 2f, h / 2f);
            int d = Math.max(w, h);
            for (float y = -d; y < 2 * d; y += stepY) {
                for (float x = -d; x < 2 * d; x += stepX) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }
    }
}
