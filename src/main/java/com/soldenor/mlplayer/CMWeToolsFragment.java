/*
 * Tells the user that the WE tools app is missing and offers a download button that opens the
 * store page for the package named by the wePackage property. The package name is read once, when
 * the activity is created, and the click handler keeps that value.
 */
package com.soldenor.mlplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;

/**
 * Shown in place of the WE tools app when its package ("wePackage" in cfg.properties) is not
 * installed: it says so and offers the app's page in the store.
 */
public class CMWeToolsFragment extends BaseFragment {

	public static BaseFragment newInstance(Bundle bd) {
		CMWeToolsFragment f = new CMWeToolsFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.we_course, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = getArguments() == null ? null : getArguments().getString("title");
		// Without a title argument the title is left unchanged.
		if (title != null && title.length() > 0) {
			setTitle(title);
		}
		setLeftBack();
		setRightNaviNone();

		final String pkg = CMGlobal.getInstance().readPropertiesURL("wePackage");
		TextView message = (TextView) getView().findViewById(com.seldarex.emm.load.R.id.message);
		message.setText("尚未安装WE工具，请先下载安装");
		Button confirm = (Button) getView().findViewById(com.emm.sdk.R.id.confirm);
		confirm.setText("下载");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty package name would build a store link with no id, so it is
				// reported as an unknown error.
				if (pkg == null || pkg.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.unknownerror), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.unknownerror), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
