/*
 * Runs a two-step password recovery screen. linearOne takes an account entry and sends it through
 * CMRetrievePass. On success, OnRequestFinish hides that step and shows linearTwo with the message
 * from the request. The login button there opens that message as a URI with an ACTION_VIEW intent
 * and sets bool, so the next onResume closes this fragment.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMRetrievePass;
import com.soldenor.mlplayer.business.IMCommon;

public class CMFindPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener{
	
	private LinearLayout linearOne = null;
	private LinearLayout linearTwo = null;
	private EditText mEdit = null;
	/**
	 * Server message from a successful request, shown as text and also parsed as the URI to open;
	 * empty until then.
	 */
	private String mMsg = "";
	private CMRetrievePass mRetrieve = null;
	private TextView textView = null;
	/**
	 * Set when the external view is launched, so returning to this screen closes it.
	 */
	private boolean bool  = false;
	
	public static CMFindPasswordFragment newInstance(){
		CMFindPasswordFragment f = new CMFindPasswordFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.ui_findpassword, container, false);
		
		 return v;
	}

	Button buttonNext = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.findbackpassword);
		setLeftBack();
		setRightNaviNone();
		// Created once and reused if the view is rebuilt.
		if(mRetrieve == null){
			mRetrieve = new CMRetrievePass(this);
		}
		linearOne = (LinearLayout)getView().findViewById(R.id.linearone);
		linearTwo = (LinearLayout)getView().findViewById(R.id.lineartwo);
		buttonNext = (Button)linearOne.findViewById(R.id.buttonext);
		Button buttonLogin =(Button)linearTwo.findViewById(R.id.buttonlogin);
		textView = (TextView)linearTwo.findViewById(R.id.textlogin);
		mEdit = (EditText)linearOne.findViewById(R.id.edit);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMGlobal.HideIME(getActivity(), mEdit);
				// Blank or whitespace-only input shows a toast and sends nothing.
				if(mEdit.getText().toString().trim().equals("")){
					Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
				}else{
					mRetrieve.Commit(mEdit.getText().toString().trim());
				}
			}
		});
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				bool = true;
				Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");  
                Uri url = Uri.parse(mMsg);  
                intent.setData(url);  
                startActivity(intent);
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if(bool){
			finish();
		}
	}
	
	@Override
	public void OnRequestFinish(int Result) 
	{
		// 0 switches to the second step; -8 shows the passwordmailno message; any other code shows
		// a network error.
		if(Result == 0){
			mMsg = mRetrieve.getPMsg();
			linearOne.setVisibility(View.GONE);
			linearTwo.setVisibility(View.VISIBLE);
			textView.setText(mMsg);
		}else if(Result == -8){
			Toast.makeText(getActivity(), getString(R.string.passwordmailno),Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getActivity(), getString(R.string.networkerr),Toast.LENGTH_SHORT).show();
		}
	}
	
}
