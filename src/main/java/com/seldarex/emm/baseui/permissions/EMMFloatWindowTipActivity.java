/*
 * Screen that asks the user to grant the floating-window permission, with a white status bar, a
 * title and a back button. Its button calls FloatWindowManager.applyPermission and then closes the
 * screen.
 */
package com.seldarex.emm.baseui.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.baseui.R;
import com.seldarex.emm.baseui.util.StatusBarUtil;

/**
 * 显示透明度置顶app 提示辅助
 */

public final class EMMFloatWindowTipActivity
        extends EMMBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_window_tip);

        // Listeners are set after setContentView because they look up views by id.
        initView();
        setData();
        initListenter();
    }

    private void setData() {
        setTitle(getResources().getString(R.string.emm_login_open_suspensionbox_permissions));
        StatusBarUtil.setColorNoTranslucent(this, 0xffffffff);
        setTitleLeftEnable(true);
        showBackButton();
    }

    private void initListenter() {
        //跳转设置页
        findViewById(R.id.float_window_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindowManager.getInstance()
                        .applyPermission(EMMFloatWindowTipActivity.this);
                // Closes this screen as soon as applyPermission returns.
                finish();
            }
        });
    }

    private void initView() {

    }

    @Override
    public void onBackPressed() {
        // Back finishes the screen without calling the default handler.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent before super, so getIntent then returns it.
        setIntent(intent);
        super.onNewIntent(intent);
    }

}
