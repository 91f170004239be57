/*
 * Fills saved credentials into a native app's login screen and keeps them up to date as the user
 * types. autoNativeAppFillUserAndPass parses the JSON config and checks that it lists three view
 * ids, app type "2", the activity's own package and the activity's simple class name, then finds
 * the views by resource name. If both fields are empty and saved values exist, it fills them and
 * clicks the login button. Text watchers on both fields then call saveUsernameAndPassword, which
 * stores the pair through EMMLoginDataUtil only when neither value is empty.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.seldarex.emm.base.entity.EMMFillInPasswordEntity;

import java.util.List;

public class EMMAutoFillInUtil {

    /**
     * The config's app type value for a custom non-H5 app; any other type is skipped.
     */
    private final static String NATIVE_APP = "2";

    /**
     * 自定义APP自动填充用户名密码，本接口暂只适应于：
     * 用户名、密码、登录三个组件在应用包名下有对应的id资源
     * 用户名、密码、登录的三个组件均位于本Activity中
     *
     * @param nativeAppActivity APP入口的界面
     * @param emmPasswordEntity 自动填充配置的Json字符串，为null时不处理
     */
    public static void autoNativeAppFillUserAndPass(final Activity nativeAppActivity, String emmPasswordEntity) {
        if (emmPasswordEntity != null) {
            EMMFillInPasswordEntity emmFillInPasswordEntity = EMMPasswordEntityUtil.formaterPasswordEntity(emmPasswordEntity);
            //1.得到该应用的用户名填充、密码填充、登录三个组件ID
            final List<EMMFillInPasswordEntity.FillInPasswordEntity> fillInPasswordEntity = emmFillInPasswordEntity.config;
            //2.得到该APP的类型：自定义非H5应用
            final String appType = emmFillInPasswordEntity.getIapptype();
            //3.得到该APP的包名
            final String packageName = emmFillInPasswordEntity.getAppsPackagename();
            //4.得到该应用入口的界面类名
            String loginUrl = emmFillInPasswordEntity.getLoginUrl();
            //5.判断条件成立，才进行下一步的自动填充
            if (fillInPasswordEntity != null && appType != null && packageName != null && loginUrl != null) {
                // Every condition must hold or nothing happens: exactly three entries, type "2", a
                // package equal to the running activity's, and loginUrl equal to the activity's
                // simple class name, for example "LoginActivity" rather than a fully qualified
                // name.
                if (fillInPasswordEntity.size() == 3 && NATIVE_APP.equals(appType) && packageName.equals(nativeAppActivity.getPackageName()) && nativeAppActivity.getClass().getSimpleName().equals(loginUrl)) {
                    View rootView = nativeAppActivity.findViewById(android.R.id.content);
                    // Each key is looked up as an id resource in packageName and searched under
                    // the content root, in the order username, password, login; an unknown name
                    // gives id 0.
                    View username = rootView.findViewById(nativeAppActivity.getResources().getIdentifier(fillInPasswordEntity.get(0).key, "id", packageName));
                    View password = rootView.findViewById(nativeAppActivity.getResources().getIdentifier(fillInPasswordEntity.get(1).key, "id", packageName));
                    // The third key must name a Button or a subclass of it, because the view is
                    // cast directly.
                    Button login = (Button) rootView.findViewById(nativeAppActivity.getResources().getIdentifier(fillInPasswordEntity.get(2).key, "id", packageName));
                    if (username != null && password != null && login != null) {
                        final EditText finalUsername;
                        final EditText finalPassword;
                        // Both fields must be the same kind: plain EditTexts, or TextInputLayouts
                        // whose own EditText is taken. Any other mix returns
                        // without filling or adding watchers.
                        if (username instanceof EditText && password instanceof EditText) {
                            finalUsername = (EditText) username;
                            finalPassword = (EditText) password;
                        } else if (username instanceof TextInputLayout && password instanceof TextInputLayout) {
                            finalUsername = ((TextInputLayout) username).getEditText();
                            finalPassword = ((TextInputLayout) password).getEditText();
                        } else {
                            return;
                        } //6.用户名、密码是否已填充
                        // The current field contents are checked below, so text the user has
                        // already typed is never overwritten.
                        String UserName = finalUsername.getText().toString();
                        String Password = finalPassword.getText().toString();
                        String preUser = EMMLoginDataUtil.getInstance(nativeAppActivity).getAppFillInUsername();
                        String prePass = EMMLoginDataUtil.getInstance(nativeAppActivity).getAppFillInPassword();
                        // The fill and the automatic login click happen only when both saved
                        // values exist and both fields are empty; for example, a username already
                        // in the field alone stops it.
                        if (!preUser.isEmpty() && !prePass.isEmpty() && UserName.isEmpty() && Password.isEmpty()) {
                            finalUsername.setText(preUser);
                            finalPassword.setText(prePass);
                            //7.填充后自动点击登录
                            login.performClick();
                        }
                        // 输入变化时保存用户名和密码
                        finalUsername.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }
                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }
                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Both fields are read on each change, so editing either one saves
                                // the full pair. The watchers are added after the fill above, so
                                // that fill does not trigger a save.
                                saveUsernameAndPassword(nativeAppActivity, finalUsername.getText().toString(), finalPassword.getText().toString());
                            }
                        });
                        // Runs the same save as the username watcher, so a change in either field
                        // keeps the stored pair in step.
                        finalPassword.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                saveUsernameAndPassword(nativeAppActivity, finalUsername.getText().toString(), finalPassword.getText().toString());
                            }
                        });
                    }
                }
            }
        }
    }

    private static void saveUsernameAndPassword(Context context, String usernames, String passwords) {
        // An empty field skips the save, so clearing a field while typing leaves the last complete
        // pair stored.
        if (!usernames.isEmpty() && !passwords.isEmpty()) {
            EMMLoginDataUtil.getInstance(context).setAppFillInUsername(usernames);
            EMMLoginDataUtil.getInstance(context).setAppFillInPassword(passwords);
        }
    }
}
