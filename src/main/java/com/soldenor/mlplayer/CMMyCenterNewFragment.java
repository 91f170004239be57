/*
 * Shows the current user's profile from the shared CMMyInfo instance as a round head image above a
 * list of label/value rows. Tapping the image opens a bottom dialog to pick a photo from the album
 * or the camera; the chosen file comes back through selectPicFinish and is uploaded with
 * UpheadPhoto. A successful upload, or the refresh button in the top bar, asks CMMyInfo to update
 * its data, and OnUpdateDataFinish then redraws the head image and rebuilds the rows. The fragment
 * registers itself as both listeners in onActivityCreated and cancels pending work in
 * onDestroyView.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.ui.ListViewNoScroll;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.GetPictureUtils;

import java.io.File;

public class CMMyCenterNewFragment extends BaseFragment implements  IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener,GetPictureUtils.OnSelectPicFinishListener
{
    private RoundImageView headImg;
    private ListViewNoScroll listview;
    
    private CMMyInfo myInfo = CMMyInfo.GetInstance();
    private MyCenterAdapter mAdapter = null;
    
    //选择头像来源的弹出层
    private Dialog                popUplodImageSelect = null;
    
    ProgressBar   progressbar =null;
    
    private GetPictureUtils              mGetPic;
    /**
     * Held until the upload result arrives, so the file can be deleted then.
     */
    private File photo;	//待上传的照片
    
    public CMMyCenterNewFragment()
    {
    }
    
	public static CMMyCenterNewFragment newInstance()
	{
		CMMyCenterNewFragment f = new CMMyCenterNewFragment();
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v= inflater.inflate(R.layout.ui_myinfo_center, null);	
	    return v;
	}
	//在当前页面点击left back按钮时执行此函数
	public void onDestroyView() {
		// Dropping the picker and cancelling myInfo stops callbacks from reaching a view that is
		// going away.
		if(mGetPic != null)
		{
			mGetPic = null;
		}
		if(myInfo != null)
		{
			myInfo.Cancel();
		}
		if(listview != null)
		{
			// Detaching the adapter releases the list's hold on the rows.
			listview.setAdapter(null);
			listview = null;
		}
	  //调用父类的onDestroyView函数，下面的这行代码不能省略！！！！
	  super.onDestroyView();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		setTitle(getString(R.string.mycenter1));
	    setRightNaviImg(R.drawable.top_but_mypush); 
	    setRightOnClick(rightTopListener);
		
		// This fragment receives both the data-update and the upload-result callbacks.
		myInfo.SetListener(this, this);
		
		headImg = (RoundImageView)getView().findViewById(R.id.headimage);
		listview = (ListViewNoScroll)getView().findViewById(R.id.list);
		progressbar = (ProgressBar)getView().findViewById(R.id.LoadProgress);
		mAdapter = new MyCenterAdapter(getActivity(), 0);
		
		// Shows whatever myInfo already holds; a fresh request only starts from the top-bar button
		// or after an upload.
		updateHeadImg();
		loadList();
		
		headImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				imageSelect();
			}
		});
	}
	
	/**
	 * Refuses to refresh while offline. Otherwise the progress bar and the hidden top-bar button
	 * stay that way until OnUpdateDataFinish restores them.
	 */
	private View.OnClickListener rightTopListener = new View.OnClickListener() {
        public void onClick(View v) {
            CMGeneral general = new CMGeneral();
			if (general.IsOffline()) {
				Toast.makeText(CMMyCenterNewFragment.this.getActivity(),
						getString(R.string.networkerr), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			progressbar.setVisibility(View.VISIBLE);
			setRightNaviNone();

			myInfo.UpdateData();
        }
    };
    
	public void imageSelect()
	{
		// Created lazily with this fragment as the listener that receives the picked file.
		if(mGetPic == null)
		{
			mGetPic = new GetPictureUtils(getActivity(), this);
		}
			
		LayoutInflater inflater = LayoutInflater.from(getActivity());
	    View       view     = inflater.inflate(R.layout.pop_uplod_select, null);
	   
	    // The content view and button handlers are attached only when the dialog is first created.
	    if(popUplodImageSelect == null){
	    	
	    	popUplodImageSelect = new Dialog(getActivity(),R.style.FullHeightDialog);
	    	
	    	Window  window = popUplodImageSelect.getWindow();
			// The dialog is pinned to the bottom and stretched to full width, with its height
			// fitting the content.
			window.setGravity(Gravity.BOTTOM);
			popUplodImageSelect.setCanceledOnTouchOutside(true);
			
			popUplodImageSelect.setContentView(view);
			
			WindowManager.LayoutParams params = window.getAttributes(); 
			params.width = WindowManager.LayoutParams.MATCH_PARENT; 
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
			
	    	Button button_album = (Button)view.findViewById(R.id.button_album);
	    	
	    	button_album.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	// Each source button starts the picker and then closes the dialog.
	            	mGetPic.getPicWithAlbum(true);
	            	popUplodImageSelect.dismiss();
	            }
	        });
	        
	        Button button_photograph = (Button)view.findViewById(R.id.button_photograph);
	        button_photograph.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	mGetPic.getPicWithPhotograph(true);
	            	popUplodImageSelect.dismiss();
	            }
	        });
	        
	        Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
			button_cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(popUplodImageSelect.isShowing())
					{
						popUplodImageSelect.dismiss();
					}
					
				}
			});
        }
	    
	    popUplodImageSelect.show();
	}
	
	//上传头像
	public void imageUpload(String imgPath)
	{
		// A null or empty path is ignored, and no wait indicator starts.
		if (imgPath != null && imgPath.length() > 0) 
		{
			photo= new File(imgPath);
			myInfo.UpheadPhoto(imgPath);
			startWait();
		}
	}
	
	public void  updateHeadImg()
	{
		// Skipped until myInfo has fetched data; the round default drawable shows until the bitmap
		// loads.
		if (myInfo.isFetched() && (headImg!= null) ) 
			WebImageCache.getInstance().loadBitmap(headImg, myInfo.GetHeadimage(), R.drawable.image_defuserround_fg);
	}
	
	/**
	 * Appends five rows in a fixed order, so a caller refreshing the list must clear the adapter
	 * first, as OnUpdateDataFinish does.
	 */
	private void loadList()
	{
		CMMyCenterItem item = new CMMyCenterItem();
		item.title = getString(com.emm.sdk.R.string.name);
		item.value = myInfo.GetFullName();
		mAdapter.add(item);
		
		item = new CMMyCenterItem();
		item.title = getString(R.string.gender);
		item.value = myInfo.GetSex();
		mAdapter.add(item);

		item = new CMMyCenterItem();
		item.title = getString(R.string.jobnum);
		// An empty position falls back to the workname text, so with no position and department
		// "Sales" the value reads the workname text followed by "(Sales)".
		item.value = (TextUtils.isEmpty(myInfo.GetPosition())?getString(R.string.workname):myInfo.GetPosition()) + "("+ myInfo.GetDep()+")";
		mAdapter.add(item);
		
		item = new CMMyCenterItem();
		item.title = getString(R.string.mtitle);
		item.value = myInfo.GetTitle();
		mAdapter.add(item);

		item = new CMMyCenterItem();
		item.title = getString(R.string.credit_d);
		item.value = String.valueOf(myInfo.GetCredit());
		mAdapter.add(item);
		if (listview != null && mAdapter != null) {
			listview.setAdapter(mAdapter);
		}
		listview.setVisibility(View.VISIBLE);
		listview.setOnItemClickListener(mClicklistener);
	}

	/**
	 * Rows are matched by their title text. Only the mtitle row reacts, and only when a detail URL
	 * exists.
	 */
	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			CMMyCenterItem pItem = mAdapter.getItem(position);
			if (pItem.title.equals(getString(R.string.mtitle))) {
				String strUrl = myInfo.GetDetailUrl();
				String strUrlp = myInfo.GetRankUrl();
				if (!strUrl.equals("")) {
					CMGeneral wml = new CMGeneral();
					// Both URLs pass through FormatUrlBySID before the detail fragment is pushed.
					strUrl = wml.FormatUrlBySID(strUrl);
					strUrlp = wml.FormatUrlBySID(strUrlp);
					CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance(strUrl, strUrlp);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			}
		}
	};
	
	@Override
	public void OnRequestFinish(int Result)
	{
		// The upload's wait indicator ends with its result, whatever it is.
		cancelWait();
		// Results arriving after the view is gone are dropped, including the temp-file cleanup.
		if (getView() != null) {
			if (photo != null && photo.exists())//上传时生成的临时文件，删除之
			{
				photo.delete();
			}
			// A successful upload starts a data refresh, so the new head image and rows are
			// fetched.
			if ( Result == 0)
			{
				Toast.makeText(getActivity(), getString(R.string.uploadheadsuccess), Toast.LENGTH_SHORT).show();
				
				progressbar.setVisibility(View.VISIBLE);
				setRightNaviNone();

				myInfo.UpdateData();
			} else {
				//可能存在网络错误
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent){}
	@Override
	public void OnUpdateDataFinish(int Result){
		if (getView() != null) {
			// The progress state and top-bar image are reset for every result before success is
			// checked.
			mAdapter.notifyDataSetChanged();
			progressbar.setVisibility(View.GONE);
			setRightNaviImg(R.drawable.top_but_mypush);
			if ( Result == 0) {
				CMChatList.getInstance().updateMeIcon(myInfo.GetHeadimage());
				updateHeadImg();
				// Clearing before loadList keeps the five rows from being appended a second time.
				mAdapter.clear();
				loadList();
			} else {
				//可能存在网络错误
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * 获取到了选择的照片及其路径
	 */
	@Override
    public void selectPicFinish(int code, String file){
		// The picker's code argument is not used; only the file path matters.
		imageUpload(file);
    }
	
	public class MyCenterAdapter extends ArrayAdapter<CMMyCenterItem> {

		private LayoutInflater mInflater = null;

		public MyCenterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Row views are recycled through the ViewApp holder stored as the view's tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewApp app;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_center, null);
				app = new ViewApp();
				app.txt = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
				app.value = (TextView) convertView.findViewById(R.id.value);
				app.right = (ImageView) convertView.findViewById(R.id.rightimage);
				convertView.setTag(app);
			} else {
				app = (ViewApp) convertView.getTag();
			}

			CMMyCenterItem pItem = getItem(position);
			// A null item yields a null row view.
			if (pItem == null)
				convertView = null;
			else {
				app.txt.setText(pItem.title);
				// Empty values show the workname text instead of a blank.
				if(TextUtils.isEmpty(pItem.value)) {
					app.value.setText(getString(R.string.workname));
				} else {
					app.value.setText(pItem.value);
				}
				// Only the mtitle row shows the right-hand image, matching the one row that
				// responds to clicks.
				if (pItem.title.equals(getString(R.string.mtitle))) {
					app.right.setVisibility(View.VISIBLE);
				} else {
					app.right.setVisibility(View.INVISIBLE);
				}

			}

			return convertView;
		}

		class ViewApp {
			TextView txt;
			TextView value;
			ImageView right;
		}
	}
	
	/**
	 * A plain label/value pair for one row.
	 */
	public static class CMMyCenterItem
	{
		public String title;
		public String value;
	}
}
