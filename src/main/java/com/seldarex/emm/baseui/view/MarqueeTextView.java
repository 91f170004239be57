/*
 * Shows an array of strings two at a time, stacked vertically on each page of an EMMViewFlipper,
 * and cycles through the pages when there are more than two strings. Both constructors inflate the
 * layout and find the flipper through initBasicView. setTextArrays then stops flipping, rebuilds
 * the pages and restarts flipping when needed. releaseResources stops and clears the flipper and
 * drops both references, so setTextArrays must not be called after it.
 */
package com.seldarex.emm.baseui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.R;

public class MarqueeTextView extends LinearLayout {
    private Context mContext;
    private EMMViewFlipper viewFlipper;
    private String[] textArrays;
    private View marqueeTextView;

    public MarqueeTextView(Context context) {
        super(context);
        mContext = context;
        initBasicView();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBasicView();
    }


    public void setTextArrays(String[] textArrays) {
        this.textArrays = textArrays;
        viewFlipper.stopFlipping();
        initMarqueeTextView(textArrays);
        // Flipping starts only with three or more strings, which means at least two pages. One or
        // two strings fit on a single page.
        if (this.textArrays != null && this.textArrays.length > 2) {
            viewFlipper.startFlipping();
        }
    }

    public void initBasicView(){
        marqueeTextView = LayoutInflater.from(mContext).inflate(R.layout.marquee_textview_layout,null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        addView(marqueeTextView,layoutParams);
        viewFlipper =  marqueeTextView.findViewById(R.id.viewFlipper);

    }


    public void initMarqueeTextView(String[] textArrays) {
        // An empty array returns before removeAllViews, so the previous pages stay in place.
        if (textArrays.length == 0) {
            return;
        }
        viewFlipper.removeAllViews();
        // The page count is the length halved and rounded up: five strings give 2 + 1 = 3 pages.
        int v_cout = textArrays.length / 2;

        int a = textArrays.length % 2;
        if (a != 0) {
            v_cout++;
        }
        for (int i = 0; i < v_cout; i++) {
            LinearLayout ll_Parent = new LinearLayout(mContext);
            ll_Parent.setOrientation(LinearLayout.VERTICAL);
            TextView textView = new TextView(mContext);
            textView.setText(textArrays[i * 2]);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(getResources().getColor(R.color.c33));
            ll_Parent.addView(textView);
            // The second line is added only when there are at least two strings. With an odd
            // count, the last page's second line wraps to the first string: five strings give
            // pages (0,1), (2,3), (4,0).
            if (textArrays.length > 1) {
                TextView textView1 = new TextView(mContext);
                int z = i * 2 + 1;
                if (z >= textArrays.length) {
                    z = 0;
                }
                textView1.setText(textArrays[z]);
                textView1.setSingleLine();
                textView1.setEllipsize(TextUtils.TruncateAt.END);
                textView1.setGravity(Gravity.CENTER_VERTICAL);
                textView1.setTextColor(getResources().getColor(R.color.c33));
                ll_Parent.addView(textView1);
            }
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            viewFlipper.addView(ll_Parent, lp);
        }
    }

    /**
     * Nulling the flipper makes a later call to this method skip the flipper steps.
     */
    public void releaseResources() {
        if (marqueeTextView != null) {
            if (viewFlipper != null) {
                viewFlipper.stopFlipping();
                viewFlipper.removeAllViews();
                viewFlipper = null;
            }
            marqueeTextView = null;
        }
    }
}
