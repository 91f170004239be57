/*
 * Lets a user reset a forgotten password by SMS: the user enters a name and phone number, asks for
 * a code, and then submits all three. The code request goes through CMLogin, and its answer comes
 * back in OnSMSCode. On success that method starts a countdown on the request button, driven by a
 * Timer whose ticks are posted to mHandler. The final check goes through CMRetrievePass and
 * returns in OnRequestFinish. On success it opens CMModifyPasswordFragment for a result, and
 * result code 2 from that screen closes this one.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMRetrievePass;
import com.soldenor.mlplayer.business.IMCommon;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用短信验证修改密码
 */
public class CMSMSRetrievePasswordFragment extends BaseFragment implements IMCommon.IMLoginListener, IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener 
{
    public static CMSMSRetrievePasswordFragment newInstance() 
    {
        CMSMSRetrievePasswordFragment fg = new CMSMSRetrievePasswordFragment();
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() 
    {
        // The timer and the handler may still hold countdown work, so both are cleared here to
        // keep a tick from touching the button after the fragment is destroyed.
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.retrieve_password, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // Created only once, so a recreated view keeps the same CMLogin, and this fragment stays
        // the listener that receives its callbacks.
        if (mLogin == null) 
        {
            mLogin = new CMLogin(this);
        }        
        setTitle(R.string.findbackpassword);
        setLeftBack();

        mEditUsername = (EditText) getView().findViewById(R.id.EditUsername);
        mEditPhoneId = (EditText) getView().findViewById(R.id.EditPhoneId);
        mEditAuthcode = (EditText) getView().findViewById(R.id.EditAuthcode);
        mBtnAuthcode = (Button) getView().findViewById(R.id.getauthcode);
        mBtnNext = (Button) getView().findViewById(R.id.BtnNext);
        mBtnNext.setOnClickListener(mNextListener);

        mBtnAuthcode.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                String sName = mEditUsername.getText().toString();
                String sPhoneId = mEditPhoneId.getText().toString();
                // The name is checked before the phone, so with both empty only the name message
                // shows, and either empty field stops the request.
                if (mEditUsername.getText().toString().length() <= 0) 
                {
                    Toast.makeText(getActivity(),
                            getResources().getText(R.string.userempty).toString(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mEditPhoneId.getText().toString().length() <= 0) 
                {
                    Toast.makeText(getActivity(),
                            getResources().getText(R.string.phoneempty).toString(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button is disabled and relabelled only when the request is accepted. The
                // answer arrives later in OnSMSCode, which gives the button back on failure or
                // when the countdown ends.
                if (mLogin.RequestSMSCode(sName, getResources().getString(R.string.eidname), "",
                        sPhoneId, mType)) 
                {
                    EnableSMSCode(false);
                    mBtnAuthcode.setText(R.string.getingauth);
                    mEditAuthcode.setText("");
                    mEditPhoneId.setFocusable(true);
                }
            }
        });
    }

    private EditText mEditUsername = null, mEditPhoneId = null, mEditAuthcode = null;
    private Button mBtnAuthcode = null, mBtnNext = null;
    private CMLogin mLogin = null;
    private CMRetrievePass mRetrievePwd;
    /**
     * Request type sent with every SMS code request made from this screen.
     */
    private String mType = "findpwd";

    /**
     * Countdown length in ticks. With the 1000 ms period used below, the button comes back after
     * about sixty seconds.
     */
    static final int mTimeout = 60;
    /**
     * Checks name, phone and code in that order and shows the message for the first empty field.
     * The request is submitted only when all three are non-empty.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if(mEditUsername.getText().toString().length()<=0)
            {
                Toast.makeText(getActivity(), getResources().getText(R.string.userempty).toString(), Toast.LENGTH_SHORT).show();
            }
            else if(mEditPhoneId.getText().toString().length()<=0)
            {
                Toast.makeText(getActivity(), getResources().getText(R.string.phoneempty).toString(), Toast.LENGTH_SHORT).show();
            }
            else if(mEditAuthcode.getText().toString().length()<=0)
            {
                Toast.makeText(getActivity(), getResources().getText(R.string.checkcodeempty).toString(), Toast.LENGTH_SHORT).show();
            }
            else
                retrievePwd();
        }

    };

    /**
     * Seconds left in the countdown. It is read and changed only inside runnables posted to
     * mHandler, so it never changes on the timer thread.
     */
    private int mCurrent = 0;
    private Timer mTimer = new Timer();
    private TimerTask mTaskCount = null;
    private Handler mHandler = new Handler();
    @Override
    public void OnLogin(int nResult, int HasNewVersion) 
    {        
    }

    @Override
    public void OnSMSCode(int nResult) 
    {   
        // Zero means the code was sent and the countdown starts.
        if (nResult == 0) 
        {
            Toast.makeText(getActivity(), R.string.checkcodesendsuccess, Toast.LENGTH_SHORT).show();
            mCurrent = mTimeout;
            final String getcheckcode = getActivity().getResources().getString(R.string.getcheckcode);
            // The timer thread only posts work, and the label and counter change in the posted
            // Runnable. Trace: the first tick shows 60 at once, then 59 each second down to 1. The
            // tick that finds 0 cancels this task and restores the button, leaving mCurrent at -1.
            mTaskCount = new TimerTask() 
            {
                public void run() 
                {
                    mHandler.post(new Runnable() 
                    {
                        public void run() 
                        {
                            if(mCurrent>0)
                                mBtnAuthcode.setText(String.format("%s(%d)",getcheckcode,mCurrent));
                            else
                            {
                                // This cancel() resolves to the enclosing TimerTask, so it stops
                                // this task's ticks while mTimer stays usable for the next code
                                // request.
                                cancel();
                                EnableSMSCode(true);
                            }
                            mCurrent--;
                        }
                    });
                }
            };
            mTimer.scheduleAtFixedRate(mTaskCount, 0, 1000);
        }
        else 
        {
            // Any failure gives the button back at once. -35 and -28 get their own messages, and
            // every other code gets the generic one.
            EnableSMSCode(true);
            if(nResult == -35)
                Toast.makeText(getActivity(), getResources().getString(R.string.userorphonewrong), Toast.LENGTH_SHORT).show();
            else if(nResult == -28)
                Toast.makeText(getActivity(), getResources().getString(R.string.nobingingphone), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.getcheckcodewrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The button is enabled or disabled to match b. Only true changes the label: it puts back
     * the "get code" label. With false, the label is whatever the caller sets.
     */
    public void EnableSMSCode(boolean b) 
    {
        mBtnAuthcode.setEnabled(b);
        if (b == true) 
        {
          mBtnAuthcode.setText(R.string.getcheckcode);
        }
    }

    @Override
    public void OnRequestFinish(int nResult) 
    {
        // The wait state is ended before any branch, so it is cleared on success and failure
        // alike.
        cancelWait();
        if (nResult == 0) 
        {
            // The name and check code are passed on as arguments. Request code 1 is the value
            // onFragmentResult matches.
            CMModifyPasswordFragment fg = CMModifyPasswordFragment.newInstance();
            Bundle bd = new Bundle();
            bd.putString("name", mEditUsername.getText().toString());
            bd.putString("checkcode", mEditAuthcode.getText().toString());
            fg.setArguments(bd);
            ((BaseActivity) getActivity()).startDialogFragmentForResult(fg,1, this);   
        }
        else if(nResult == 8)
        {
            Toast.makeText(getActivity(), String.format(getString(R.string.notsupportoffline), getText(R.string.menupwdchange).toString()),Toast.LENGTH_SHORT).show(); 
        }
        else if(nResult == -28)
        {
            Toast.makeText(getActivity(), getString(R.string.nobingingphone), Toast.LENGTH_SHORT).show();
        }
        else if(nResult == -35)
        {
            Toast.makeText(getActivity(), getString(R.string.userorphonewrong), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getActivity(), getText(R.string.checkcodewrong).toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void retrievePwd() 
    {
        // Created on the first submit with this fragment as its listener, so its answer arrives in
        // OnRequestFinish.
        if (mRetrievePwd == null) 
        {
            mRetrievePwd = new CMRetrievePass(this);
        }

        mRetrievePwd.FindPWD(mEditUsername.getText().toString(),
                mEditPhoneId.getText().toString(), mEditAuthcode.getText().toString());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) 
    {
        // Only request 1 with result 2 closes this screen. Any other pair leaves it open so the
        // user can try again.
        switch (requestCode) 
        {
	        case 1:
	        switch (resultCode) 
	        {
		        case 2:
			        finish();
			        break;
	            default:
	            break;
	        }
	        break;
        }
    }
}
