/*
 * Shows the details of the training item stored in CMGlobal's mTrainUIData. onActivityCreated
 * finds the views in the ui_train_details layout and calls updateUi only when that item is
 * present. onDestroyView calls Cancel on the item.
 */
package com.soldenor.mlplayer.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMMyActivityInfoFragment extends BaseFragment {
	ImageView imageLeft;
	TextView textTitle;
	TextView textAdminName;
	TextView textTrainTime;
	TextView textTrainAddr;
	TextView textTrainNum;
	TextView textMemberCount;
	TextView textTrainContent;
	LinearLayout imageMemList;
	private TMyTrainItem item = null;
	public CMMyActivityInfoFragment() {
	}

	public static CMMyActivityInfoFragment newInstance() {
		CMMyActivityInfoFragment fragment = new CMMyActivityInfoFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_train_details, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(getString(R.string.activity_details));
		imageLeft = (ImageView) getView().findViewById(R.id.leftimage);
		textTitle = (TextView) getView().findViewById(R.id.train_title);
		textTrainTime = (TextView) getView().findViewById(R.id.train_time);
		textTrainAddr = (TextView) getView().findViewById(R.id.train_address);
		textTrainNum = (TextView) getView().findViewById(R.id.train_num);
		textMemberCount = (TextView) getView().findViewById(
				R.id.train_membe_count);
		textTrainContent = (TextView) getView().findViewById(R.id.train_content);
		
		imageMemList = (LinearLayout) getView().findViewById(
				R.id.layout_member);

		
		// The item is not passed in arguments, so it must be stored in CMGlobal before this
		// fragment is shown; if it is null, the views keep their layout defaults.
		item=CMGlobal.getInstance().mTrainUIData.mytrainItem;
		if(item!=null){
			updateUi();
		}
	}
	@Override
	public void onDestroyView() {
		// item is null only when nothing was stored in CMGlobal, and then there is nothing to
		// cancel.
		if(item!=null){
			item.Cancel();
		}
		super.onDestroyView();
	}
	private void updateUi(){
		// The icon is loaded through the shared image cache, with image_deftrain_fg as the
		// fallback drawable.
		WebImageCache.getInstance().loadBitmap(imageLeft, item.GetIcon(), R.drawable.image_deftrain_fg);
		textTitle.setText(item.GetTitle());
		textTrainNum.setText(item.GetTrainNumber());
		// Concatenating with an empty string turns the count into text before it reaches setText.
		textMemberCount.setText("" + item.GetUserCount());
		String defText=getString(R.string.justempty);
		// Description, address and time each fall back to the justempty string when null or
		// zero-length; for example, an address of "" shows defText instead of a blank field. Title
		// and train number have no fallback.
		textTrainContent.setText(item.GetDesc() == null||item.GetDesc().length()==0 ? defText: item.GetDesc());
		textTrainAddr.setText(item.GetAddress()==null||item.GetAddress().length()==0 ? defText: item.GetAddress());
		textTrainTime.setText(item.GetTrainTime()==null||item.GetTrainTime().length()==0 ? defText: item.GetTrainTime());
	}
}
