/*
 * Shows an about screen: one message made of the app name and the about text, with an OK button
 * that closes it.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

/**
 * 关于: the app name and version, closed with OK.
 */
public class CMAboutFragment extends BaseFragment {

	public static CMAboutFragment newInstance() {
		CMAboutFragment f = new CMAboutFragment();
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.we_course, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.about);
		setLeftBack();
		setRightNaviNone();
		// The message and confirm ids come from other modules' R classes, so the we_course layout
		// must hold views with those ids or these lookups return null.
		TextView message = (TextView) getView().findViewById(com.seldarex.emm.load.R.id.message);
		message.setText(getString(com.seldarex.emm.baseui.R.string.app_name) + "\n" + getString(R.string.abouttext));
		Button confirm = (Button) getView().findViewById(com.emm.sdk.R.id.confirm);
		confirm.setText(R.string.OK);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
