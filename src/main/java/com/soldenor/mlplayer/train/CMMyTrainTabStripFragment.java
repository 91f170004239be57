/*
 * Shows the entry list for one training class and opens the screen that matches the tapped entry.
 * In mode 0 it reuses the train item cached in CMGlobal. In other modes, or when nothing is
 * cached, it builds an item from the id argument and requests its details. The tab list comes from
 * the item's tab string, parsed in updateUi into TabBean entries that TrainListAdapter draws. Once
 * a load succeeds, OnUpdateDataFinish stores the item back into CMGlobal and builds the tabs.
 * onItemClick chooses a fragment by the entry's type and pushes it onto the details stack.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMActionPlanListFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMExamCenterFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.CMSurveyReportFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.RoomInfoWrap;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 我的班级里面的启动页，按 tab 列表显示入口
 */
public class CMMyTrainTabStripFragment extends BaseFragment implements IMCommon.IMUpdateDataListener , AdapterView.OnItemClickListener{
	XListView mlistView = null;
	TrainListAdapter mAdapter = null;
	private TMyTrainItem item = null;
	private int mode = 0;
	String id = "";
	public static class TabBean{
	    String title;
	    String type;
	    
	}
	public List<TabBean> mTabTitles ;
	public CMMyTrainTabStripFragment() {
	}

	public static CMMyTrainTabStripFragment newInstance(String id, int mode, boolean favorite) {
		final CMMyTrainTabStripFragment f = new CMMyTrainTabStripFragment();
		Bundle bd = new Bundle();
		bd.putString("id", id);
		bd.putInt("mode", mode);
	 
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When no mode was given, the fragment falls back to mode 0, which reuses the cached item.
		mode = getArguments().getInt("mode", 0);

		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

	 
	    // The right-hand button opens the training details screen.
	    setRightNaviImg(R.drawable.top_button_train);
		// 培训详情
		setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).PushFragmentToDetails(CMMyTrainInfoFragment.newInstance());
			}
		});
		

		mlistView = (XListView) getView().findViewById(R.id.list);
		mAdapter = new TrainListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		// Both pull gestures are turned off, and the adapter's refresh and load-more callbacks do
		// nothing.
		mlistView.setPullRefreshEnable(false);
		mlistView.setPullLoadEnable(false);

		if (mode == 0) {
			item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
			

		}
		id = getArguments().getString("id");
		 
		// This branch also runs in mode 0 when nothing is cached yet. If the id is empty as well,
		// no request is sent and the list stays empty.
		if (item == null) {
			item = new TMyTrainItem();
			if (id != null && id.length() != 0) {
				item.SetID(id);
				item.SetListener(this, null);
				loadTrainInfo();
			}
		} else {
			// The listener is attached even to the cached item, so callbacks from that item reach
			// this fragment.
			item.SetListener(this, null);
			updateUi();
		}
		
	 
	}

	 
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,  long longid) {
		BaseFragment fg=null;
	    TabBean mItem = (TabBean) parent.getAdapter().getItem(position);
	     // Types are compared without regard to case. A type not listed below leaves fg null, and
	     // the tap does nothing.
	     String tab = mItem.type;
		if(tab.equalsIgnoreCase("Course"))
		{
		    // Course, Info and Lecturer all open the same browser fragment. They differ only in
		    // the category string and the fifth argument (1, or 4 for Lecturer).
		    fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this,"course", item.GetID(),0, 1, mItem.title);
		 
		}else if(tab.equalsIgnoreCase("Info"))
		{
		    fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this,"news", item.GetID(),0, 1,mItem.title);
		}else if(tab.equalsIgnoreCase("Group"))
		{
			RoomInfoWrap infoWrap = new RoomInfoWrap(item);
			fg = CMChatFragment.newInstance(CMChatFragment.TYPE_ROOM, null, infoWrap, 1, item.GetID());
			
		}else if(tab.equalsIgnoreCase("Exam"))
		{
		    fg = CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(this, R.string.examlist, 1, item.GetID(),mItem.title);
		 
		 
		}else if(tab.equalsIgnoreCase("Exercise"))
		{
			fg = CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(this, R.string.exercisecategory, 1, item.GetID(),mItem.title);
		 
		}else if(tab.equalsIgnoreCase("Survey"))
		{
			Bundle bd = new Bundle();
           	bd.putInt("mode",1);
        	bd.putString("id",item.GetID());
		    fg = CMSurveyReportFragment.newInstance(bd);
		    
		}else if(tab.equalsIgnoreCase("Sign"))
		{
		
		    // The global flag is set before the sign-in list is created.
		    CMGlobal.getInstance().isTrainTab = true;
		    Bundle bd = new Bundle();
            bd.putString("id", item.GetID());
            bd.putString("title", mItem.title);
		    fg = CMSignListFragment.newInstance(bd);
		}else if(tab.equalsIgnoreCase("Lecturer"))
		{
			fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this,"news",  item.GetID(),0, 4,mItem.title);
		}else if(tab.equalsIgnoreCase("Classmates"))
		{
		    fg =CMMyTrainMemberFragment.newInstance(item.GetID(),0,mItem.title);
		}else if(tab.equalsIgnoreCase("Plan"))
		{
			// Plan passes the fragment's id argument as well as the item's id. In mode 0 the id
			// argument may be null.
			fg = CMActionPlanListFragment.newInstance( id, item.GetID(),mItem.title);
		}
		
		
		if(fg!=null)
		((BaseActivity)getActivity()).PushFragmentToDetails(fg);
	}
	 
	
	/**
	 * 获取 信息
	 */
	private void loadTrainInfo() {

		// The wait indicator starts only when a request was actually sent. OnUpdateDataFinish
		// dismisses it.
		if (item.RequestInfo()) {
			startWait();
		}

	}

	private void updateUi() {
		setTitle(item.GetTitle());
		
		
		/**
		 * tablist用来存放tab的具体内容
		 */
 
        if(mTabTitles == null)
        {
            mTabTitles = new ArrayList<TabBean >();
        }
        mTabTitles.clear();
		// The tab string holds titles and types separated by "|", each side a comma-separated
		// list. For example, "Courses,Exams|Course,Exam" becomes two entries. If there are not
		// exactly two parts, or the counts differ, no entries are added.
		String tabs = item.GetTabList();
		String[] strs = tabs.split("\\|");
		if(strs.length ==2){
		    String[] titles = strs[0].split(",");
		    String[] types = strs[1].split(",");
		    if(titles.length == types.length)
		    {
		        for(int i =0;i<titles.length;i++)
		        {
		            //如果是群聊类型，但是RoomID不存在，就不进行添加 tab
		            if((item.GetRoomID() == null|| item.GetRoomID().length() == 0)&&types[i].equalsIgnoreCase("Group"))
		            {
		            }else
		            {
		               TabBean bean = new TabBean();
		               bean.title = titles[i];
		               bean.type = types[i];
		               mTabTitles.add(bean);
		            }
		            
		        }
		        mAdapter.notifyDataSetChanged();
		    }
		}
		
		
	}

	 
	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {

		if (getView() == null) {
			return;
		}
		cancelWait();
		if (getView() == null) {
			return;
		}

		if (mlistView != null) {
			mlistView.setDividerHeight(1);
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
		}
		toastStr = null;
		// 0 means success. The item is then cached globally, so a later mode 0 instance can skip
		// the request. -17 shows a no-permission dialog, and any other code gets the standard
		// message.
		if (Result == 0) {
			CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
			updateUi();
		} else if (Result == -17) {
			showNoPowerDialog(getString(R.string.nopowerviewtrain));
		} else {
			showCallbackMsg(Result);
		}

	}

	class ViewApp{
	    ImageView icon;
	    TextView txt;
	    TextView weicon;
	    TextView value;
	    View cutLine;
	}
	private class TrainListAdapter extends BaseAdapter implements XListView.IXListViewListener {
		/**
		 * The context is held weakly, so the adapter alone does not keep it alive.
		 */
		private WeakReference<Context> mWeakCxt = null;

		public TrainListAdapter(Context context) {
			mWeakCxt = new WeakReference<Context>(context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
		    ViewApp app = null;
			if (view == null) {
				view = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_application, parent, false);
				app = new ViewApp();
				// This id comes from the com.emm.sdk R class, not from the app's own R.
				app.txt = (TextView) view.findViewById(com.emm.sdk.R.id.text);
				app.icon = (ImageView) view.findViewById(R.id.leftimage);
				app.weicon = (TextView) view.findViewById(R.id.wenew);
				app.value = (TextView) view.findViewById(R.id.value);
				app.cutLine= view.findViewById(R.id.cut_line);
				view.setTag(app);
			}else
			{
			    app = (ViewApp) view.getTag();
			}

		    TabBean item = mTabTitles.get(position);
		    String txt = item.title;
			String sType = item.type;

			// Rows are reused, so the unused views are hidden again on every bind.
			app.value.setVisibility(View.INVISIBLE);
			app.weicon.setVisibility(View.GONE);
			app.cutLine.setVisibility(View.GONE);

			// menu_exam is the fallback icon, for example for Exercise and Group, which no check
			// below matches. The checks use substring tests, and the first match wins.
			int drawable = R.drawable.menu_exam;
			if (sType != null) {

				if (sType.contains("Survey")) {
					drawable = R.drawable.menu_train_survey;
				} else if (sType.contains("Exam")) {
					
					drawable = R.drawable.menu_train_exam;
				} else if (sType.contains("Classmates")) {
					drawable = R.drawable.menu_train_contact;
				} else if (sType.contains("Lecturer")) {
					drawable = R.drawable.menu_train_lecturer;
				} else if (sType.contains("Sign")) {
					drawable = R.drawable.menu_train_signin;
				} else if (sType.contains("Course")) {
					drawable = R.drawable.menu_train_course;
				} else if (sType.contains("Info")) {
					
					drawable = R.drawable.menu_train_news;
				}else if (sType.contains("Plan")) {
					
					drawable = R.drawable.menu_train_xdjh;
				}

				// No image address is passed; the icon comes only from the drawable chosen above.
				WebImageCache.getInstance().loadBitmap(app.icon, null, drawable);

			}

			app.txt.setText(txt);
			
			return view;
		}

		@Override
		public int getCount() {
			return mTabTitles == null ? 0 : mTabTitles.size();
		}

		@Override
		public Object getItem(int position) {
			return mTabTitles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		 

		@Override
		public void onRefresh() {
			 

		}

		@Override
		public void onLoadMore() {
		 

		}

		@Override
		public boolean hasMore() {
		 
			// Always returns false, since loading more is turned off for this list.
			return false;
		}

	}

	
}
