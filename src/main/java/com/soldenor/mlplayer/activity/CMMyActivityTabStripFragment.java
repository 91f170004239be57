/*
 * Shows the tabs of one activity as a menu list. In mode 0 the item comes from CMGlobal's
 * mActivityUIData; otherwise, or when none is stored, a new TMyActivityItem is built from the "id"
 * argument and its info is requested. OnUpdateDataFinish then stores the loaded item in CMGlobal
 * and calls updateUi. updateUi parses GetTabList, a "titles|types" string with comma-separated
 * halves, into TabBean rows for the adapter. Tapping a row routes by its type to a browser page,
 * the member list, an installed external app, or CMWeToolsFragment.
 */
package com.soldenor.mlplayer.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.CMWeToolsFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyActivityItem;
import com.soldenor.mlplayer.train.CMMyTrainMemberFragment;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

public class CMMyActivityTabStripFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener,AdapterView.OnItemClickListener {
	XListView mlistView = null;
	TrainListAdapter mAdapter = null;
	private TMyActivityItem item=null;
	private int mode=0;
	public CMMyActivityTabStripFragment() {

	}
	/**
	 * Only id and mode are written to the arguments; flag is not stored.
	 */
	public static CMMyActivityTabStripFragment newInstance(String id, int mode,boolean flag) {
		CMMyActivityTabStripFragment fragment = new CMMyActivityTabStripFragment();
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putInt("mode", mode);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mode = getArguments().getInt("mode", 0);
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		}else{
			setLeftBack();
		}
		setRightNaviNone();
		mlistView = (XListView) getView().findViewById(R.id.list);
		mAdapter = new TrainListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		// Pull refresh and load-more are both disabled, which is why the adapter's pull callbacks
		// do nothing.
		mlistView.setPullRefreshEnable(false);
		mlistView.setPullLoadEnable(false);
		// In mode 0, the item stored by CMMyActivityListFragment's row click is used directly.
		if(mode==0){
			item=CMGlobal.getInstance().mActivityUIData.myactivityItem;
		}
		if(item==null){
			item=new TMyActivityItem();
			String id=getArguments().getString("id");
			// With no id nothing is requested, and the list stays empty.
			if(id!=null&&id.length()!=0){
				item.SetID(id);
				// Registers this fragment so that RequestInfo's result arrives in
				// OnUpdateDataFinish.
				item.SetListener(this, null);
				loadTrainInfo();		
			}
		}else{
			item.SetListener(this, null);
			updateUi();
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BaseFragment bf=null;
		TabBean mItem = (TabBean) parent.getAdapter().getItem(position);
		String tag=mItem.type;
		// Course opens the course browser, Info the news browser and Applyinfo the member list in
		// mode 1; these pass the item id and the tab title. Any other type, such as Group, sets no
		// fragment.
		if(tag.equalsIgnoreCase("Course")){
			bf = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this, "course", item.GetID(),0,3,mItem.title);
		}else if(tag.equalsIgnoreCase("Info")){
			bf = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this, "news", item.GetID(),0,3,mItem.title);
		}else if(tag.equalsIgnoreCase("Applyinfo")){
			// To CMMyTrainMemberFragment
			bf=CMMyTrainMemberFragment.newInstance(item.GetID(), 1,mItem.title);
		}else if(tag.equalsIgnoreCase("Wetools")){
			//判断是否安装了wetrains
			String strpackgagename = CMGlobal.getInstance().readPropertiesURL("wePackage"); 
			String toWE = CMGlobal.getInstance().readPropertiesURL("weAction"); //启动第三方应用要用到的action名称
			// The package and action names come from the app's properties. If the package is
			// installed, the app is started with the map from createMapForWE under "message" and
			// hasAuth true. Otherwise CMWeToolsFragment is pushed with the tab title.
			if(checkApkExist(strpackgagename)){
				Intent intent=new  Intent(toWE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Map<String, String> map = CMGlobal.getInstance().createMapForWE();
				Bundle bundle=new Bundle();
				bundle.putSerializable("message", (Serializable)map);
				intent.putExtras(bundle);
				intent.putExtra("hasAuth",true);
				// startActivity throws ActivityNotFoundException when nothing handles the action;
				// catching it falls back to CMWeToolsFragment.
				try {
				    startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Bundle b = new Bundle();
					b.putString("title",mItem.title);
					bf=CMWeToolsFragment.newInstance(b);
				}
			}else{
				Bundle b = new Bundle();
				b.putString("title",mItem.title);
				bf=CMWeToolsFragment.newInstance(b);
				
			}
		}
		// bf stays null after a successful external launch or for an unrouted type.
		if (bf != null) {
			((BaseActivity) getActivity()).PushFragmentToDetails(bf);
		}
	}
	
	/**
	 * Returns false for a null or empty name, and false when getApplicationInfo throws
	 * NameNotFoundException. The flag also matches packages whose data was kept after an
	 * uninstall.
	 */
	public boolean checkApkExist(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
		
		getActivity().getPackageManager().getApplicationInfo(packageName, 
				PackageManager.GET_UNINSTALLED_PACKAGES);
		return true;
		} catch (PackageManager.NameNotFoundException e) {
		return false;
		}
	}
	/**
	 * The wait indicator is shown only when RequestInfo reports that the request started;
	 * OnUpdateDataFinish cancels it.
	 */
	private void loadTrainInfo(){
		if(item.RequestInfo()){
			//请求成功
			startWait();
		}
	}
	private void updateUi(){
		setTitle(item.GetTitle());
		// The list is created lazily and cleared on every call, so a reload does not duplicate
		// rows.
		if(mTabTitles==null){
			mTabTitles = new ArrayList<TabBean>();
		}
		mTabTitles.clear();
		
		// For example, "Courses,News|Course,Info" gives two rows: Courses/Course and News/Info. If
		// the split does not give exactly two parts, or the halves differ in count, no rows are
		// added.
		String[] arryTab=item.GetTabList().split("\\|");
		if(arryTab.length==2){
			//一定是2 长度  arryTab[0]--tabList  arryTab[1]--tabType
			String[] arryList=arryTab[0].split(",");
			String[] arrtType=arryTab[1].split(",");
			if(arryList.length==arrtType.length){
				for(int i=0;i<arryList.length;i++){
					//没有群组时不显示 Group 标签
					if(item.GetRoomID()==null||item.GetRoomID().length()==0){
						// A Group tab is dropped when the item has no room id; types
						// "Course,Group" with an empty room id yield one row.
						if(arrtType[i].equalsIgnoreCase("Group")){
							continue;
						}
					}
					TabBean mBean=new TabBean();
					mBean.title=arryList[i];
					mBean.type=arrtType[i];
					mTabTitles.add(mBean);	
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
		// Acts only while the view exists. Result 0 stores the loaded item in CMGlobal and builds
		// the tabs, -17 shows the no-permission dialog, and any other value goes to
		// showCallbackMsg.
		if (getView() != null) {
			cancelWait();
			if (getView() != null) {
				if(mlistView!=null){
					mlistView.setDividerHeight(1);
					mlistView.stopLoadMore();
					mlistView.stopRefresh();
				}
				toastStr=null;
				if(Result==0){//请求成功
					
					CMGlobal.getInstance().mActivityUIData.myactivityItem=item;
					updateUi();
					
					
				}else if(Result==-17){
					//没有权限
					showNoPowerDialog(getString(R.string.nopowerviewactivity));
				}else{
					showCallbackMsg(Result);
				}
			}
		}
	}
	
	private class TrainListAdapter extends BaseAdapter implements
			XListView.IXListViewListener {
		private WeakReference<Context> mWeakCxt = null;

		public TrainListAdapter(Context context){
			mWeakCxt = new WeakReference<Context>(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewApp app = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_application, parent, false);
				app = new ViewApp();
				app.txt = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
				app.icon = (ImageView) convertView.findViewById(R.id.leftimage);
				app.weicon = (TextView) convertView.findViewById(R.id.wenew);
				app.value = (TextView) convertView.findViewById(R.id.value);
				app.cutLine = convertView.findViewById(R.id.cut_line);
				convertView.setTag(app);
			} else {
				app = (ViewApp) convertView.getTag();
			}
			TabBean mItem = mTabTitles.get(position);
			String txt = mItem.title;
			String sType = mItem.type;

			
			// These are reset on every bind so that recycled rows start from the same state.
			app.value.setVisibility(View.INVISIBLE);
			app.weicon.setVisibility(View.GONE);
			app.cutLine.setVisibility(View.GONE);
			// Falls back to menu_exam. "Applyinfo" is tested before "Info" because it also
			// contains "Info". When the type is null, the icon is not touched.
			int bg = R.drawable.menu_exam;
			if (sType != null) {
				if (sType.contains("Applyinfo")) {
					bg = R.drawable.menu_activity_apply;
				} else if (sType.contains("Wetools")) {
					bg = R.drawable.menu_activity_we;
				} else if (sType.contains("Info")) {
					bg = R.drawable.menu_activity_news;
				} else if (sType.contains("Course")) {
					bg = R.drawable.menu_activity_course;
				}
				//按类型显示默认图标
				WebImageCache.getInstance().loadBitmap(app.icon, null, bg);
			}
			app.txt.setText(txt);
						
			return convertView;
		}

		@Override
		public int getCount() {
			// Returns 0 until updateUi creates mTabTitles.
			return mTabTitles==null?0:mTabTitles.size();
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
			// Always false, because paging is disabled for this list.
			return false;
		}
		class ViewApp {
			TextView txt;
			ImageView icon;
			TextView weicon;
			TextView value;
			View cutLine;
		}
	}
	/**
	 * Filled by updateUi and read by the adapter by position.
	 */
	public List<TabBean> mTabTitles;
	public static class TabBean{
		String title;
		String type;
	}
}
