/*
 * Shows a help screen about security settings that closes when the user touches outside it or taps
 * the confirm view. The layout and the hook layout view are resolved by name at run time through
 * getIdentifier, and initViews must run before initClickListener because the listener is attached
 * to the view it finds. The hook layout's background is made partly transparent.
 */
package com.seldarex.emm.filereader;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.util.StatusBarUtil;

/**
 * 设置安全特征的详细帮助信息界面
 *
 */

public class EMMHookTipsActivity extends Activity {
    private TextView confirmView;
    private RelativeLayout hookLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);
        setFinishOnTouchOutside(true);
        // Builds the full resource name "<package>:layout/emm_activity_hooktip" and resolves it to
        // a layout id.
        setContentView(getResources().getIdentifier(getPackageName()
                + ":" + "layout" + "/emm_activity_hooktip", null, null));
        initViews();
        initClickListener();
    }

    /**
     * 设置事件点击监听器
     */
    private void initClickListener() {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        getResources().getIdentifier("confirm", "id", getPackageName());
        int id_hook_layout  = getResources().getIdentifier("hook_layout", "id", getPackageName());

        confirmView = (TextView) findViewById(R.id.confirm);
        hookLayout = (RelativeLayout) findViewById(id_hook_layout);

        // Alpha 100 on the 0 to 255 scale leaves the background about 39% opaque (100 / 255 ≈
        // 0.39).
        hookLayout.getBackground().setAlpha(100);// 设置一定的透明度
    }
}
