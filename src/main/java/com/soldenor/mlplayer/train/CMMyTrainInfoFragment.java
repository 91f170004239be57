/*
 * Shows the details of one of the user's trainings, using the item that CMMyTrainListFragment
 * stored in CMGlobal on click. onActivityCreated binds the views and fills them only when that
 * item is present. Tapping the member area pushes the member list for that training.
 */
package com.soldenor.mlplayer.train;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMMyTrainInfoFragment extends BaseFragment {

	public CMMyTrainInfoFragment() {
	}

	public static CMMyTrainInfoFragment newInstance() {
		CMMyTrainInfoFragment f=new CMMyTrainInfoFragment();
		return f;
	}
	
	ImageView imageLeft;
	TextView textTitle,textTrainTime,textTrainAddr,textTrainNum,textMemberCount,textTrainContent;
	LinearLayout imageMemList;
	TextView textAdminName;
	
	/**
	 * Read from CMGlobal in onActivityCreated; when nothing was stored it stays null and the views
	 * are left unfilled.
	 */
	private TMyTrainItem item=null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.ui_train_details, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		setTitle(getString(R.string.train_details));
		imageLeft=(ImageView) getView().findViewById(R.id.leftimage);
		textTitle=(TextView) getView().findViewById(R.id.train_title);
		textTrainTime=(TextView) getView().findViewById(R.id.train_time);
		textTrainAddr=(TextView) getView().findViewById(R.id.train_address);
		textTrainNum=(TextView) getView().findViewById(R.id.train_num);
		textMemberCount=(TextView) getView().findViewById(R.id.train_membe_count);
		textTrainContent=(TextView) getView().findViewById(R.id.train_content);
		imageMemList=(LinearLayout) getView().findViewById(R.id.layout_member);
		
		item=CMGlobal.getInstance().mTrainUIData.mytrainItem;
		if (item!=null){
			updateUi();
		}
	}
	
	@Override
	public void onDestroyView() {
		if (item!=null){
			// Cancels any request the shared item still has running when this view goes away.
			item.Cancel();
		}
		super.onDestroyView();
	}
	
	private void updateUi()
	{
		// The icon is loaded through the image cache, with the default training picture as the
		// fallback drawable.
		WebImageCache.getInstance().loadBitmap(imageLeft, item.GetIcon(),R.drawable.image_deftrain_fg);
		textTitle.setText(item.GetTitle());
		textTrainNum.setText(item.GetTrainNumber());
		// Appending an empty string turns the count into text; passing an int to setText would
		// treat it as a string resource ID.
		textMemberCount.setText(item.GetUserCount()+"");
		
		// Empty fields are shown with a placeholder text
		String str=getString(R.string.justempty);
		textTrainContent.setText(item.GetDesc()!=null&&item.GetDesc().length()!=0 ? item.GetDesc() : str);
		textTrainAddr.setText(item.GetAddress()!=null&&item.GetAddress().length()!=0 ? item.GetAddress() : str);
		textTrainTime.setText(item.GetTrainTime()!=null&&item.GetTrainTime().length()!=0 ? item.GetTrainTime() : str);
		
		// The member list opens for this item's ID, and the listener reads the item field that
		// onActivityCreated set.
		imageMemList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseFragment fragment=CMMyTrainMemberFragment.newInstance(item.GetID(), 0, "");
				((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			}
		});
	}
}
