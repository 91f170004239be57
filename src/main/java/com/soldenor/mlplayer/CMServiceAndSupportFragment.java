/*
 * Shows a service and support screen with a phone number text and a call button. onActivityCreated
 * sets up the title and navigation bar, shows the number after a title string, and passes the same
 * number string to CMGlobal's MakeCall when the button is tapped.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

public class CMServiceAndSupportFragment extends BaseFragment {


	/**
	 * No arguments bundle is set, because the screen reads everything from string resources.
	 */
	public static CMServiceAndSupportFragment newInstance() {
		CMServiceAndSupportFragment f = new CMServiceAndSupportFragment();
		
		
		return f;
	}
	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.ui_servicesuport, container, false);
	        return v;
	    }
	 
	 
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        setTitle(R.string.servicesupport);
	        setLeftBack();
			setRightNaviNone();
			// Declared final so the click listener can capture it. The text view and the call both
			// use this one string, so they always show and dial the same number.
			final String  str = getString(R.string.service_phone_detail);
			final Button button = (Button) getView().findViewById(R.id.phone);
				
			TextView textView = (TextView) getView().findViewById(R.id.text_phone);
			textView.setText(getString(R.string.service_phone_title) + str);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					CMGlobal.getInstance().MakeCall(getActivity(),str);
					}
			
				});
			
	 }

}
