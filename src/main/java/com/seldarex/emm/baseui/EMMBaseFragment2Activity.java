/*
 * A base activity that fills and colors a title bar whose views it finds by id in whatever layout
 * the subclass sets. Each helper looks up its view on every call and does nothing when that id is
 * absent, so a layout may carry the plain title ids, the toolbar ids, or both. On every resume,
 * the title background and text colors are read from the shared style settings and applied, so the
 * subclass layout has to be in place before the first onResume. setStatusBarColor paints the title
 * and a status-bar view in one color.
 */
package com.seldarex.emm.baseui;

import android.app.Activity;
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

import com.seldarex.emm.base.util.EMMStyleUtil;
import com.seldarex.emm.baseui.util.StatusBarUtil;

public class EMMBaseFragment2Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both settings are color strings parsed by Color.parseColor. An empty setting leaves those
     * views untouched. A string it cannot parse is caught separately for each view, so a bad value
     * only prints a stack trace instead of ending the resume.
     */
    public void setTitleStyle() {
        String titleBackgroundColor = EMMStyleUtil.getInstance().getStyleSettings().getTitleBackgroudColor();
        if (!(TextUtils.isEmpty(titleBackgroundColor))) {
            View titleLayout = findViewById(R.id.title);
            if (titleLayout != null) {
                try {
                    int titleBgColor = Color.parseColor(titleBackgroundColor);
                    titleLayout.setBackgroundColor(titleBgColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Toolbar layouts get the same background as the plain title layout. Both ids are
            // tried, since either may be present.
            View toolbarView = findViewById(R.id.toolbar);
            if (toolbarView != null) {
                try {
                    int titleBgColor = Color.parseColor(titleBackgroundColor);
                    toolbarView.setBackgroundColor(titleBgColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String titleTextColor = EMMStyleUtil.getInstance().getStyleSettings().getTitleTextColor();
        if (!(TextUtils.isEmpty(titleTextColor))) {
            View title = findViewById(R.id.title_content);
            if (title != null) {
                TextView titleTv = (TextView) title;
                try {
                    int textColor = Color.parseColor(titleTextColor);
                    titleTv.setTextColor(textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The cast sits inside the try here, so a non-TextView under this id is caught like a
            // bad color.
            View toolbarTitle = findViewById(R.id.emm_toolbar_title_content_tv);
            if (toolbarTitle != null) {
                try {
                    TextView titleTv = (TextView) toolbarTitle;
                    int textColor = Color.parseColor(titleTextColor);
                    titleTv.setTextColor(textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume rather than once in onCreate, so a style setting changed while
        // the activity was stopped takes effect when it returns.
        setTitleStyle();
    }

    /**
     * The same text goes to both title variants. Only the toolbar title is also forced visible.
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
     * INVISIBLE keeps the button's space in the layout, while the other visibility helpers use
     * GONE and give the space up.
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
        // This assumes title_action_right is an ImageButton; any other view type under that id
        // throws ClassCastException.
        ImageButton title_right_img = (ImageButton) findViewById(R.id.title_action_right);
        if (title_right_img != null) {
            title_right_img.setImageResource(resId);
        }
    }

    public void setTitleRightShow(boolean isShow) {
        View rightLayout = findViewById(R.id.emm_title_action_right_layout);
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
        View downloadTv = findViewById(R.id.emm_toolbar_title_msgnumber_tv);
        if (downloadTv != null) {
            downloadTv.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Visibility follows the text. Null or empty hides the count view and any other text shows it,
     * so setTitleMsgNumberEnable is not needed alongside this call.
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
        // Setting right-hand text also forces the whole right layout visible, which undoes an
        // earlier setTitleRightShow(false).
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
     * The left container and the back icon are toggled together. showBackButton later re-shows
     * only the icon, not the container.
     */
    public void setTitleLeftEnable(boolean enable) {
        View titleLeftLayout = findViewById(R.id.emm_title_action_left_layout);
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
        // Replacing the stored intent makes later getIntent() calls return this new intent instead
        // of the one that first started the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Both back views are shown and both route clicks to onBackPressed, so a subclass that
     * overrides onBackPressed controls this button too.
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

        View backIv = findViewById(R.id.emm_title_back_iv);
        if (backIv != null) {
            backIv.setVisibility(View.VISIBLE);
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * First the root layout is made transparent under the status bar. Then the title layout and a
     * status-bar view are painted the chosen color, so the two form one strip. The activity
     * argument reaches only setTransparentForImageView; addTranslucentView always receives this
     * activity.
     */
    public void setStatusBarColor(int color, View titleLayout, View rootLayout, Activity activity) {
        // Any non-zero color replaces blue_color; 0 keeps the default.
        int defaultColor = getResources().getColor(R.color.blue_color);
        if (color != 0) {
            defaultColor = color;
        }

        StatusBarUtil.setTransparentForImageView(activity, rootLayout);
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(defaultColor);
        }
        StatusBarUtil.addTranslucentView(this, defaultColor, 0);
    }
}
