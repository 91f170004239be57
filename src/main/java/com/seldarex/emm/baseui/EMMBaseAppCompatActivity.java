/*
 * Gives activities the same title-bar handling as EMMBaseActivity, for layouts that may use a
 * support Toolbar: it looks up parts by ID, skips absent ones, and writes to both the
 * title/title_content views and the emm_toolbar_* views. The style settings from EMMStyleUtil are
 * reapplied on every resume. This class also offers setTitleVisible. Its setTitle makes the
 * toolbar title visible as well. Its setStatusBarColor falls back to white and clears a Toolbar's
 * navigation icon before handing the status bar to StatusBarUtil from API 19 on.
 */
package com.seldarex.emm.baseui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.emm.base.util.EMMStyleUtil;
import com.seldarex.emm.baseui.util.StatusBarUtil;

/**
 * Description: 所有activity的父类， 主要是处理所有的Activity的title
 */

public class EMMBaseAppCompatActivity extends AppCompatActivity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSwipeBackEnable(boolean enable) {
    }

    /**
     * 设置title的样式
     */
    public void setTitleStyle() {
        // An empty or null setting skips background styling completely, leaving whatever colour
        // the layout declared.
        String titleBackgroundColor = EMMStyleUtil.getInstance().getStyleSettings().getTitleBackgroudColor();
        if (!TextUtils.isEmpty(titleBackgroundColor)) {
            View view = findViewById(R.id.title);
            if (view != null) {

                try {
                    // Parsing is inside the try, so a malformed colour string is logged and the
                    // remaining views are still processed.
                    view.setBackgroundColor(Color.parseColor(titleBackgroundColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The toolbar ID is tried after the classic title, and both receive the colour if both
            // exist.
            view = findViewById(R.id.toolbar);
            if (null != view) {
                try {
                    view.setBackgroundColor(Color.parseColor(titleBackgroundColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The text colour is applied to both title text views that may be present, independent of
        // the background result.
        String titleTextColor = EMMStyleUtil.getInstance().getStyleSettings().getTitleTextColor();
        if (!TextUtils.isEmpty(titleTextColor)) {
            View titleview = findViewById(R.id.title_content);
            if (titleview != null) {
                TextView titleTextView = (TextView) titleview;
                try {
                    titleTextView.setTextColor(Color.parseColor(titleTextColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            titleview = findViewById(R.id.emm_toolbar_title_content_tv);
            if (null != titleview) {
                try {
                    TextView titleTextView = (TextView) titleview;
                    titleTextView.setTextColor(Color.parseColor(titleTextColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Runs after super.onResume on every resume, so the title picks up settings that changed
        // while the activity was paused.
        setTitleStyle();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * An overload taking String, distinct from Activity.setTitle(CharSequence).
     */
    protected void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title_content);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView titleToolView = (TextView) findViewById(R.id.emm_toolbar_title_content_tv);
        if (titleToolView != null) {
            titleToolView.setText(title);
             // Unlike EMMBaseActivity, this also forces the toolbar title visible, so a layout
             // that hides it by default shows it once a title is set.
             titleToolView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the container with ID title is toggled. GONE frees its space, which INVISIBLE would
     * not.
     */
    protected void setTitleVisible(boolean visible) {
        View titleToolView = findViewById(R.id.title);
        if (titleToolView != null) {
            if (visible) {
                titleToolView.setVisibility(View.VISIBLE);
            } else {
                titleToolView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each back control found is shown and wired to onBackPressed, so a subclass override of
     * onBackPressed also runs on a tap.
     */
    protected void showBackButton() {
        View titleAction = findViewById(R.id.title_action_left);
        if (titleAction != null) {
            titleAction.setVisibility(View.VISIBLE);
            titleAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EMMBaseAppCompatActivity.this.onBackPressed();
                }
            });
        }

        RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
        if (titlelayout != null) {
            titlelayout.setVisibility(View.VISIBLE);
            titlelayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EMMBaseAppCompatActivity.this.onBackPressed();
                }
            });
        }
    }

    public View findViewById(int id) {
        return super.findViewById(id);
    }

    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced before super, so code that reads getIntent afterwards,
        // including fragments, sees the extras of the newest launch.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    public void setTitleRightShow(boolean isShow) {
        View titleRightLayout = findViewById(R.id.emm_title_action_right_layout);
        if (titleRightLayout != null) {
            titleRightLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleRightImgEnable(boolean imgEnable) {
        View titleRightIv = findViewById(R.id.emm_title_search_iv);
        if (titleRightIv != null) {
            titleRightIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleImgSrc(int resid) {
        ImageView titleRightIv = (ImageView) findViewById(R.id.emm_title_search_iv);
        if (titleRightIv != null) {
            titleRightIv.setImageResource(resid);
        }
    }

    public void setTitleDownloadImgEnable(boolean imgEnable) {
        View titleRightIv = findViewById(R.id.emm_title_download_iv);
        if (titleRightIv != null) {
            titleRightIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleMsgNumberEnable(boolean imgEnable) {
        View titleRightIv = findViewById(R.id.emm_toolbar_title_msgnumber_tv);
        if (titleRightIv != null) {
            titleRightIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null or "" hides the message badge, and any other text shows it. Calling with "12" displays
     * 12, and calling with "" hides it again.
     */
    public void setTitleMsgNumber(String size) {
        TextView titleRightIv = (TextView) findViewById(R.id.emm_toolbar_title_msgnumber_tv);
        if (titleRightIv != null) {
            titleRightIv.setText(size);
            if (TextUtils.isEmpty(size)) {
                titleRightIv.setVisibility(View.GONE);
            } else {
                titleRightIv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置右边的btn 布局的文字
     *
     * @param str
     */
    public void setTitleRight(String str) {
        // Showing the layout does not depend on str; pass false to setTitleRightShow to hide it.
        View titlelayout = findViewById(R.id.emm_title_action_right_layout);
        if (titlelayout != null) {
            titlelayout.setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) findViewById(R.id.emm_title_right_tv);
        if (titleView != null) {
            titleView.setText(str);
        }

    }

    /**
     * The same flag controls both the left container and the back icon.
     */
    public void setTitleLeftEnable(boolean imgEnable) {
        View titleLeftlayout = findViewById(R.id.emm_title_action_left_layout);
        if (titleLeftlayout != null) {
            titleLeftlayout.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
        View titleLeftIv = findViewById(R.id.emm_title_back_iv);
        if (titleLeftIv != null) {
            titleLeftIv.setVisibility(imgEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleLeftImgSrc(int resid) {
        ImageView titleLeftIv = (ImageView) findViewById(R.id.emm_title_back_iv);
        if (titleLeftIv != null) {
            titleLeftIv.setImageResource(resid);
        }
    }

    public void setStatusBarColor(int titleColor, View titleView, View layoutbase, Activity activity) {
        // A value of 0 means no colour was given, so the white resource is used; passing
        // Color.TRANSPARENT yields white here.
        if (titleColor == 0) {
            titleColor = getResources().getColor(R.color.white);
        }
        if (titleView != null) {
            titleView.setBackgroundColor(titleColor);
        }
        // For a Toolbar, the navigation icon is removed and the background is set again with the
        // same colour.
        if (titleView instanceof Toolbar){
            ((Toolbar)titleView).setNavigationIcon(null);
            ((Toolbar)titleView).setBackgroundColor(titleColor);
        }
        // From KITKAT (19) on, the status bar is passed to StatusBarUtil with the resolved colour.
        // Earlier versions only get the title view coloured.
        if (Build.VERSION.SDK_INT >= 19) {
            StatusBarUtil.setTransparentForImageView(activity, layoutbase);
            StatusBarUtil.addTranslucentView(this, titleColor, 0);
        }
    }
}
