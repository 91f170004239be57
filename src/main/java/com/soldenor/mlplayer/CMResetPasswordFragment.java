/*
 * Lets the user change their password through old, new and confirm fields. A single TextWatcher
 * recomputes the button's enabled state and label after every edit. On click, the fields and
 * button are disabled, a CMResetPassword is created once with the fragment as listener, and Commit
 * receives the trimmed old and new passwords. OnRequestFinish re-enables the inputs, shows a
 * toast, and closes the screen on success.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMResetPassword;
import com.soldenor.mlplayer.business.IMCommon;

public class CMResetPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {
    /**
     * Inclusive bounds on the trimmed new password: lengths 6 and 16 pass, 5 and 17 are rejected.
     */
    public static final int PWD_LENGTH_MAX = 16;
    public static final int PWD_LENGTH_MIN = 6;

    private EditText mEditOld = null;
    private EditText mEditNew = null;
    private EditText mEditCfm = null;
    private Button mCommit = null;
    private CMResetPassword mResetPassword;

    public static CMResetPasswordFragment newInstance() {
        CMResetPasswordFragment f = new CMResetPasswordFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_resetpassword, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menupwdchange);
        setLeftBack();
        setRight2NaviNone();

        mEditOld = (EditText) getView().findViewById(R.id.EditOldPassword);
        mEditNew = (EditText) getView().findViewById(R.id.EditNewPassword);
        mEditCfm = (EditText) getView().findViewById(R.id.EditCfmPassword);
        mCommit = (Button) getView().findViewById(R.id.BtnOk);

        mCommit.setOnClickListener(mPwdChgListener);
        mEditOld.addTextChangedListener(mTextWatcher);
        mEditNew.addTextChangedListener(mTextWatcher);
        mEditCfm.addTextChangedListener(mTextWatcher);

        // Run once at setup so the empty form starts with a disabled button showing nooldpassword.
        updateBtn();
    }

    /**
     * Shared by all three fields; only afterTextChanged acts.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateBtn();
        }
    };

    /**
     * The checks run in order and the first failure sets the label, so old "a" with new "abc"
     * shows pwd_too_short even if confirm differs; all values are trimmed, matching what is
     * committed.
     */
    private void updateBtn() {
        String strOld = mEditOld.getText().toString().trim();
        String strNew = mEditNew.getText().toString().trim();
        String strCfm = mEditCfm.getText().toString().trim();
        if (strOld.length() == 0) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.nooldpassword);
        } else if (strNew.length() < PWD_LENGTH_MIN) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.pwd_too_short);
        } else if (strNew.length() > PWD_LENGTH_MAX) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.pwd_too_long);
        } else if (!strNew.equals(strCfm)) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.passworddiff);
        } else {
            mCommit.setEnabled(true);
            mCommit.setText(R.string.btnOK);
        }
    }

    private View.OnClickListener mPwdChgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Created on the first click and reused for later attempts.
            if (null == mResetPassword)
                mResetPassword = new CMResetPassword(CMResetPasswordFragment.this);

            // Inputs stay locked until OnRequestFinish, which blocks a second submit while the
            // request runs.
            mEditOld.setEnabled(false);
            mEditNew.setEnabled(false);
            mEditCfm.setEnabled(false);
            mCommit.setEnabled(false);

            mResetPassword.Commit(mEditOld.getText().toString().trim(), mEditNew.getText().toString().trim());
            startWait();
        }
    };

    @Override
    public void OnRequestFinish(int Result) {
        // Restores all inputs whatever the result.
        cancelWait();
        mEditOld.setEnabled(true);
        mEditNew.setEnabled(true);
        mEditCfm.setEnabled(true);
        mCommit.setEnabled(true);
        // 0 shows pwdchangesuccess and closes the screen; 8 formats networkerr with menupwdchange;
        // any other code shows pwdchangeerror and keeps the form open.
        if (Result == 0) {
            Toast.makeText(getActivity(), getText(R.string.pwdchangesuccess).toString(), Toast.LENGTH_SHORT).show();
            finish();
        } else if (Result == 8) {
            Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getText(R.string.menupwdchange).toString()), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getText(R.string.pwdchangeerror).toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
