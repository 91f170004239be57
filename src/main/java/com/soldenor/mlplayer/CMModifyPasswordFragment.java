/*
 * Lets the user set a new password for the account named in the fragment arguments, using a check
 * code also taken from them; the old-password field is hidden. A shared text watcher re-runs the
 * button check on every edit of either field, so the commit button is enabled only when the input
 * passes. A click validates again, locks the inputs and sends the request through CMResetPassword,
 * and OnRequestFinish unlocks them and reports the outcome. mName and mCheckCode are read in
 * onActivityCreated, before any click can use them.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMResetPassword;
import com.soldenor.mlplayer.business.IMCommon;

public class CMModifyPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener{
    /**
     * Created on the first valid commit with this fragment as its result listener, then reused for
     * later attempts.
     */
    private CMResetPassword    mResetPassword = null;
    
	/**
	 * These bounds apply to the trimmed new password and are inclusive, so 6 to 16 characters
	 * pass.
	 */
	public static final int PWD_LENGTH_MIN = 6 ;
	public static final int PWD_LENGTH_MAX = 16 ;
    
	private EditText mEditOld = null;
	private EditText mEditNew = null;
	private EditText mEditCfm = null;
	
	private View     mOldPwdLine = null;
	private Button   mCommit   = null;
	String mName = "";
	String mCheckCode = "";

	public static CMModifyPasswordFragment newInstance() {
		CMModifyPasswordFragment f = new CMModifyPasswordFragment();
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v= inflater.inflate(R.layout.ui_resetpassword, container, false);
	    return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments, both fields keep their empty defaults.
		Bundle bd = getArguments();
	      if(bd != null){
	    	  mName= bd.getString("name");
	    	  mCheckCode = bd.getString("checkcode");
	    	  Log.i("info----?", mName+"1");
	      }
		setTitle(R.string.menupwdchange);
		setLeftBack();				
		mEditOld = (EditText) getView().findViewById(R.id.EditOldPassword);
		mOldPwdLine = getView().findViewById(R.id.OldPwddivider);
		// Only the new and confirm fields take part in this screen.
		mEditOld.setVisibility(View.GONE);
		mOldPwdLine.setVisibility(View.GONE);
		mEditNew = (EditText) getView().findViewById(R.id.EditNewPassword);
		mEditCfm = (EditText) getView().findViewById(R.id.EditCfmPassword);
		mCommit  = (Button) getView().findViewById(R.id.BtnOk);
		mCommit.setOnClickListener(mPwdChgListener);		
		
		mEditNew.addTextChangedListener(mTextWatcher);
		mEditCfm.addTextChangedListener(mTextWatcher);
		
		// Sets the starting label: with both fields empty, the button is disabled and shows the
		// no-new-password text.
		updateBtn();
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            updateBtn();
        }
    };
	
	/**
	 * The checks run in order and the first failure sets the label, so "abc" typed in both fields
	 * shows too short, not a match. Both values are trimmed, so "  abcdef  " counts as six
	 * characters and passes the length checks.
	 */
	private void updateBtn() {
	    String strNew = mEditNew.getText().toString().trim();
        String strCfm = mEditCfm.getText().toString().trim();
        if(strNew.length() == 0 ) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.nonewpassword);
        }
        else if(strNew.length() < PWD_LENGTH_MIN) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.pwd_too_short);
        }
        else if(strNew.length() > PWD_LENGTH_MAX) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.pwd_too_long);
        }
        else if(!strNew.equals(strCfm)) {
            mCommit.setEnabled(false);
            mCommit.setText(R.string.passworddiff);
        }
        else {
            mCommit.setEnabled(true);
            mCommit.setText(R.string.btnOK);
        }
	}

	/**
	 * Repeats the emptiness and match checks before sending, but not the length checks that
	 * updateBtn applies.
	 */
	private View.OnClickListener mPwdChgListener = new View.OnClickListener() {
		public void onClick(View c) {
			if ( mEditNew.getText().toString().trim().length() ==0){
				Toast.makeText(getActivity(), getText(R.string.nonewpassword).toString(), Toast.LENGTH_SHORT).show();									
				mEditNew.setFocusable(true);
				return;
			}
			
			if ( mEditCfm.getText().toString().trim().length() ==0){
				Toast.makeText(getActivity(), getText(R.string.passworddiff).toString(), Toast.LENGTH_SHORT).show();												
				mEditNew.setFocusable(true);		
				return;
			}
			
			if ( !mEditCfm.getText().toString().trim().equals(mEditNew.getText().toString().trim()) ) {
				Toast.makeText(getActivity(), getText(R.string.passworddiff).toString(), Toast.LENGTH_SHORT).show();									
				mEditNew.setFocusable(true);		
				return;
			}
			
			if (mResetPassword == null)
			{
			    mResetPassword = new CMResetPassword(CMModifyPasswordFragment.this);
			}
			
			//将控件锁死
			mEditNew.setEnabled(false);
			mEditCfm.setEnabled(false);
			mCommit.setEnabled(false);
			
			// The trimmed value is sent, the same text the checks compared.
			mResetPassword.ChangePWD(mName,mCheckCode, mEditNew.getText().toString().trim());
			startWait();
		}
	};

	@Override
	public void OnRequestFinish(int Result) {
	    // The inputs are unlocked for every result, so a failed attempt can be retried.
	    cancelWait();
	    //将控件解锁
	    mEditNew.setEnabled(true);
        mEditCfm.setEnabled(true);
        mCommit.setEnabled(true);
	    
		// Result 0 reports success, passes 2 to the activity as the fragment result and closes the
		// fragment. Result 8 shows the notsupportoffline message formatted with the menu title,
		// and any other value shows the generic error.
		if ( Result == 0){
			Toast.makeText(getActivity(), getText(R.string.pwdchangesuccess).toString(), Toast.LENGTH_SHORT).show();
			((BaseActivity) getActivity()).setFragmentResult(2);
			finish();
		} else if (Result == 8)	{
			Toast.makeText(getActivity(), String.format(getString(R.string.notsupportoffline),getText(R.string.menupwdchange).toString()), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(getActivity(), getText(R.string.pwdchangeerror).toString(), Toast.LENGTH_SHORT).show();
		}
	}
}
