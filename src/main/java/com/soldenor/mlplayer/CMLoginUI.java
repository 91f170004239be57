/*
 * Starts the EMM login flow, in one of three ways. It closes at once if brought to front or told
 * to exit. It sends the user to a PIN screen when an EMM session and a PIN already exist.
 * Otherwise it shows a form for user name, password and picture code. The login button first makes
 * sure storage permission is held, then authenticates through the EMM library and on success opens
 * CMPhoneActivity. The picture-code controls fetch a new code image from the same library.
 */
package com.soldenor.mlplayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.auth.callback.AuthCallback;
import com.seldarex.emm.baseui.EMMKeyboardActivity;
import com.seldarex.emm.baseui.util.DialogUtil;
import com.seldarex.emm.pattern.PINManager;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.seldarex.emm.tools.callback.EMMGraphicCodeCallback;
import com.soldenor.mlplayer.phone.DetailActivity;

/**
 * A login screen that offers login via username/password.
 */
public class CMLoginUI extends EMMKeyboardActivity implements  View.OnClickListener{

    private EditText mEditUsername = null;
    private EditText mEditPassword = null;
    private Button mBtnLogin = null;

    private EditText mEditAuthcode = null;
    private ImageView mBtnAuthcode = null;
    private ImageView BtnRefush_img = null;
    private Button mBtnRefush = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch carrying the brought-to-front flag closes this instance at once, before any
        // layout is set.
        if( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) != 0  ){
            finish();
        }else{
            Bundle bd = getIntent().getExtras();
            // An "exitflag" extra of true also closes the activity immediately.
            if(bd!=null&&bd.getBoolean("exitflag", false)){
                finish();
            }else{
                // The PIN screen is used only when both an EMM login exists and a non-empty PIN is
                // stored. In that case it is hosted by DetailActivity and this activity never sets
                // a layout.
                String pin = PINManager.getInstance(this).getPIN();
                if(EMMInternalUtil.isLoginEMM(this) && !TextUtils.isEmpty(pin)){
                    CMPinFragment fragment = CMPinFragment.newInstance();
                    PushFragmentToDetails(fragment);
                }else{
                    setContentView(R.layout.ui_login);
                    initViews();
                }
            }
        }
    }


    private void initViews() {
        mEditUsername = (EditText) findViewById(R.id.EditUsername);
        mEditPassword = (EditText) findViewById(R.id.EditPassword);
        mBtnAuthcode = (ImageView) findViewById(R.id.BtnAuthcode);
        BtnRefush_img = (ImageView) findViewById(R.id.BtnRefush_img);
        mBtnRefush = (Button) findViewById(R.id.BtnRefush);
        mEditAuthcode = (EditText) findViewById(R.id.EditAuthcode);
        mBtnLogin = (Button) findViewById(R.id.BtnLogin);

        mBtnRefush.setOnClickListener(this);
        BtnRefush_img.setOnClickListener(this);
        mBtnAuthcode.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);

        // These three fields use the keyboard supplied by the EMM base activity.
        addShowEMMKeyboardEditTexts(mEditUsername, mEditPassword, mEditAuthcode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnRefush:
            // All three picture-code controls request a fresh code image.
            case R.id.BtnAuthcode:
            case R.id.BtnRefush_img:
                getGraphicCode();
                break;
            case R.id.BtnLogin:
                StartLoading();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void StartLoading(){
        // Only write access is checked, but three permissions are requested. Request code 1 must
        // match the case handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    1);
        } else {
            login(this);
        }
    }

    /**
     * The passed context is this activity, used for the progress dialog and one toast. Every
     * outcome except onStart dismisses the dialog.
     */
    private void login(Context context) {
        String username = mEditUsername.getText().toString();
        String pwd =  mEditPassword.getText().toString();
        String authCode= mEditAuthcode.getText().toString();
        EMMToolsUtil.authByUserName(getApplicationContext(), username, pwd, authCode, new AuthCallback() {
            @Override
            public void onStart() {
                DialogUtil.getInstance().showProgressDialog(context, "正在登录...");
            }

            @Override
            public void onError(String s) {
                Log.v("111111111111","onError--s="+s);
                DialogUtil.getInstance().cancelProgressDialog();
                Toast.makeText(CMLoginUI.this, s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                DialogUtil.getInstance().cancelProgressDialog();
                // Success opens the phone screen while this activity stays in the back stack.
                toPhoneActivity();
            }

            @Override
            public void onFailure(int i, String s) {
                Log.v("111111111111","onFailure--s="+s);
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                DialogUtil.getInstance().cancelProgressDialog();
            }
        });
    }

    private void getGraphicCode() {
        EMMToolsUtil.requestImageCode(CMLoginUI.this, new EMMGraphicCodeCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // A new image replaces the plain refresh button with the image and its refresh
                // icon. The typed code is cleared because it belongs to the previous image.
                mBtnAuthcode.setVisibility(View.VISIBLE);
                BtnRefush_img.setVisibility(View.VISIBLE);
                mBtnRefush.setVisibility(View.GONE);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                mBtnAuthcode.setImageBitmap(bmp);
                mEditAuthcode.setText("");
            }

            @Override
            public void onFailure(int i, String s) {
                Toast.makeText(CMLoginUI.this, s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int i, String s) {
                Toast.makeText(CMLoginUI.this, s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE, the first
                // entry in the request array. If it is granted, login proceeds.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    login(this);
                } else {
                    Toast.makeText(this, "请授权再登录", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }
    /**
     * A fragment can't travel in an Intent, so it is handed over through CMGlobal's
     * mDetailFragment, and its hash code goes along as the "hash" extra.
     */
    private void PushFragmentToDetails(BaseFragment fragment){
        Intent intent = new Intent();
        intent.setClass(this, DetailActivity.class);
        intent.putExtra("hash",fragment.hashCode());
        CMGlobal.getInstance().mDetailFragment = fragment;
        startActivity(intent);
    }

    /**
     * Opens the phone screen without finishing this activity.
     */
    private void toPhoneActivity(){
        Intent intent=new Intent();
        intent.setClass(this, CMPhoneActivity.class);
        startActivity(intent);
    }
}
