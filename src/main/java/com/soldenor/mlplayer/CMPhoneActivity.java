/*
 * Lets the user request a phone verification code through EMMToolsUtil and then check the code
 * they typed, with both clicks routed through onClick. Pressing the send button starts a 60-second
 * TimeCount that keeps the button disabled and shows the seconds left, then re-enables it. A
 * successful check creates a CMPinFragment, stores it in CMGlobal.mDetailFragment and starts
 * DetailActivity with the fragment's hash code as an extra. onDestroy cancels the timer.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.auth.callback.AuthCallback;
import com.seldarex.emm.baseui.EMMKeyboardActivity;
import com.seldarex.emm.baseui.util.DialogUtil;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.phone.DetailActivity;

public class CMPhoneActivity extends EMMKeyboardActivity implements
	View.OnClickListener {

    EditText    mEtCode;
    Button 		bt_getPhoneCode;
    TextView	tv_veryPhoneCode;


    private static final int TOTAL_TIME = 60000; // 总共60秒倒计时
    private static final int CUTDOWN_TIME = 1000; // 每隔1秒减少1

    /**
     * Created once in onCreate and cancelled and nulled in onDestroy; onClick calls start() on it
     * without a null check, so it must exist before the click listeners are registered.
     */
    TimeCount mTime = null;


    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_phonecode);

		if (null == mTime) {
			mTime = new TimeCount(TOTAL_TIME, CUTDOWN_TIME);
		}

		final TextView title = (TextView) findViewById(R.id.titletext);
		Button leftback = (Button) findViewById(R.id.leftbutton);
		leftback.setBackgroundResource(R.drawable.top_button_back);
		leftback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		title.setText(getString(R.string.phone_check_num));

		mEtCode = (EditText) findViewById(R.id.et_code);
		bt_getPhoneCode = (Button) findViewById(R.id.bt_getPhoneCode);
		tv_veryPhoneCode = (TextView) findViewById(R.id.tv_veryPhoneCode);

		bt_getPhoneCode.setOnClickListener(this);
		tv_veryPhoneCode.setOnClickListener(this);

		// Hands the code field to the EMMKeyboardActivity base class so it is included in that
		// class's keyboard handling.
		addShowEMMKeyboardEditTexts(mEtCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_getPhoneCode://发送验证码
			// The countdown starts as soon as the button is pressed, before the request reports
			// back, so the button stays locked for the full 60 seconds whatever the outcome.
			mTime.start();
			EMMToolsUtil.requestPhoneCode(this, new AuthCallback() {
				@Override
				public void onStart() {
					DialogUtil.getInstance().showProgressDialog(getApplicationContext(), getString(R.string.phone_sending_num));
				}

				@Override
				public void onSuccess() {
					DialogUtil.getInstance().cancelProgressDialog();
					showToast(getApplicationContext(), getString(R.string.checkcodesendsuccess));
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					DialogUtil.getInstance().cancelProgressDialog();
					showToast(getApplicationContext(), errorMsg);
				}

				@Override
				public void onError(String s) {
					DialogUtil.getInstance().cancelProgressDialog();
					showToast(getApplicationContext(), s);
				}
			});
			break;

		case R.id.tv_veryPhoneCode://校验验证码
			// Trimming makes whitespace-only input count as empty, so nothing is sent to
			// validatePhoneCode in that case.
			final String strCode = mEtCode.getText().toString().trim();
			if(TextUtils.isEmpty(strCode)){
				showToast(this, getString(R.string.phone_sending_num_null));
				return ;
			}

			EMMToolsUtil.validatePhoneCode(this, strCode, new AuthCallback() {
				@Override
				public void onStart() {
					DialogUtil.getInstance().showProgressDialog(getApplication(), getString(R.string.phone_checking_num));
				}

				@Override
				public void onSuccess() {
					DialogUtil.getInstance().cancelProgressDialog();
					// The PIN screen is not started directly: the fragment is kept in the CMGlobal
					// singleton and DetailActivity gets only its hashCode under "hash", so the
					// global must be set before startActivity runs.
					CMPinFragment fragment = CMPinFragment.newInstance();

					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), DetailActivity.class);
					intent.putExtra("hash", fragment.hashCode());
					CMGlobal.getInstance().mDetailFragment = fragment;
					startActivity(intent);
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					DialogUtil.getInstance().cancelProgressDialog();
					showToast(getApplicationContext(), errorMsg);
				}

				@Override
				public void onError(String s) {
					DialogUtil.getInstance().cancelProgressDialog();
					showToast(getApplicationContext(), s);
				}
			});
			break;
		default:
			break;
		}

	}

    /**
     * Drives the send button's cooldown: each tick keeps the button disabled and labels it with
     * whole seconds left, and onFinish restores the label and enables it again.
     */
    class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish()
        {
            bt_getPhoneCode.setText(getString(R.string.phone_get_num));
            bt_getPhoneCode.setClickable(true);
            bt_getPhoneCode.setEnabled(true);
        }
        @Override
        public void onTick(long millisUntilFinished)
        {
            bt_getPhoneCode.setClickable(false);
            bt_getPhoneCode.setEnabled(false);
            // Integer division truncates, e.g. 42,500 ms left shows "42s".
            bt_getPhoneCode.setText(millisUntilFinished / 1000 + "s");
        }
    }

	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks from updating the button after the activity has been
		// destroyed.
		if (mTime != null) {
			mTime.cancel();
			mTime = null;
		}
		super.onDestroy();
	}

	/**
	 * Always uses a short toast; callers pass either the activity or the application context.
	 */
	public void showToast(Context context, String toastStr) {
		Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
	}

}
