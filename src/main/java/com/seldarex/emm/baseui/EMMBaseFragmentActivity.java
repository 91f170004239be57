/*
 * A base activity with the same id-driven title-bar helpers, but without style-setting colors.
 * Instead, onCreate gives every subclass an opaque white status bar. Each helper looks its view up
 * at call time and silently skips ids the current layout lacks. Several helpers cast to
 * RelativeLayout, ImageButton or TextView, so layouts using those ids must use matching view
 * types.
 */
package com.seldarex.emm.baseui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.util.StatusBarUtil;

public class EMMBaseFragmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs right after super.onCreate, before any subclass sets its content, so every
        // subclass starts with a white status bar unless it recolors it later.
        StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);
    }

    /**
     * The same text goes to both title variants. Only the toolbar title is forced visible.
     */
    protected void setTitle(String title) {
        TextView titleTv = (TextView) findViewById(R.id.title_content);
        if (titleTv != null) {
            titleTv.setText(title);
        }

        TextView toolbarTitleTv = (TextView) findViewById(R.id.emm_toolbar_title_content_tv);
        if (toolbarTitleTv != null) {
            toolbarTitleTv.setText(title);
            toolbarTitleTv.setVisibility(View.VISIBLE);
        }
    }


    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used by the other toggles.
     */
    public void setTitleRightBtnEnable(boolean flag) {
        View titleRightBtn = findViewById(R.id.title_action_right);
        if (titleRightBtn != null) {
            if (flag) {
                titleRightBtn.setVisibility(View.VISIBLE);
            } else {
                titleRightBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setTitleRightBtnSrc(int resId) {
        ImageButton title_right_img = (ImageButton) findViewById(R.id.title_action_right);
        if (title_right_img != null) {
            title_right_img.setImageResource(resId);
        }
    }

    public void setTitleRightShow(boolean isShow) {
        // The cast requires emm_title_action_right_layout to be a RelativeLayout (or subclass) in
        // every layout that uses this base; the left layout below has the same requirement.
        RelativeLayout rightLayout = (RelativeLayout) findViewById(R.id.emm_title_action_right_layout);
        if (rightLayout != null) {
            rightLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleRightImgEnable(boolean imgEnable) {
        View rightIv = findViewById(R.id.emm_title_search_iv);
        if (rightIv != null) {
            rightIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleImgSrc(int resId) {
        ImageView rightIv = (ImageView) findViewById(R.id.emm_title_search_iv);
        if (rightIv != null) {
            rightIv.setImageResource(resId);
        }
    }

    public void setTitleDownloadImgEnable(boolean imgEnable) {
        View downloadIv = findViewById(R.id.emm_title_download_iv);
        if (downloadIv != null) {
            downloadIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleMsgNumberEnable(boolean enable) {
        TextView downloadTv = (TextView) findViewById(R.id.emm_toolbar_title_msgnumber_tv);
        if (downloadTv != null) {
            downloadTv.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empty or null text hides the count and any other text shows it, so callers need not toggle
     * visibility separately.
     */
    public void setTitleMsgNumber(String size) {
        TextView downloadTv = (TextView) findViewById(R.id.emm_toolbar_title_msgnumber_tv);
        if (downloadTv != null) {
            downloadTv.setText(size);
            if (TextUtils.isEmpty(size)) {
                downloadTv.setVisibility(View.GONE);
            } else {
                downloadTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 右边显示文字
     *
     * @param title
     */
    public void setTitleRight(String title) {
        // Showing right-hand text also forces the right layout visible, overriding an earlier
        // setTitleRightShow(false).
        RelativeLayout rightLayout = (RelativeLayout) findViewById(R.id.emm_title_action_right_layout);
        if (rightLayout != null) {
            rightLayout.setVisibility(View.VISIBLE);
        }

        TextView titleRight = (TextView) findViewById(R.id.emm_title_right_tv);
        if (titleRight != null) {
            titleRight.setText(title);
        }
    }


    /**
     * The container and the back icon are shown or hidden together.
     */
    public void setTitleLeftEnable(boolean enable) {
        RelativeLayout titleLeftLayout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
        if (titleLeftLayout != null) {
            titleLeftLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

        View titleLeftIv = findViewById(R.id.emm_title_back_iv);
        if (titleLeftIv != null) {
            titleLeftIv.setVisibility(!enable ? View.GONE : View.VISIBLE);
        }
    }

    public void setTitleLeftImgSrc(int resId) {
        ImageView titleLeftIv = (ImageView) findViewById(R.id.emm_title_back_iv);
        if (titleLeftIv != null) {
            titleLeftIv.setImageResource(resId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later getIntent() calls return this intent rather than the launching one.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Here the whole left layout, not just the icon, is made visible and clickable, so a tap
     * anywhere in it goes back. A later setTitleLeftEnable(false) hides it but leaves the listener
     * attached.
     */
    protected void showBackButton() {
        View back = findViewById(R.id.title_action_left);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

}
