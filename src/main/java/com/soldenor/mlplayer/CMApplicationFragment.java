/*
 * Builds the application menu for one top-level category. onCreate resolves the category from the
 * "index" argument, and onActivityCreated splits its children into runs of equal group ID. Each
 * run gets its own ApplicationAdapter and inflated ListView inside contentLayout. A row shows a
 * title, an icon picked by a substring of the item type, an optional NEW badge and an optional
 * count. Tapping a row maps the same type substrings to a fragment pushed into the details pane,
 * or to an external app. The fragment registers as CMUnDone's listener, so each finished update
 * redraws every adapter.
 */
package com.soldenor.mlplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.activity.CMMyActivityListFragment;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMApplicationFragment extends BaseFragment implements IMCommon.IMUpdateDataListener{

	/**
	 * The top-level category this screen lists; filled in onCreate, and its children become the
	 * rows.
	 */
	private CMCategoryItem mItem = null;
	/**
	 * One adapter per run of consecutive children that share a group ID, kept in child order.
	 */
	private List<ApplicationAdapter> mAdapterList = null;
	private ListView listView ;
	CMMyInfo mInfo = CMMyInfo.GetInstance();
	
	/**
	 * The index is stored under "index". onCreate reads it to pick the top category item, and the
	 * news row passes it on to CMBrowserNewFragment.
	 */
	public static CMApplicationFragment newInstance(int index) {
		CMApplicationFragment f = new CMApplicationFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		f.setArguments(bd);		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMCategory pCat = CMCategory.GetInstance();		
		mItem = new CMCategoryItem();
		// GetTopItem fills mItem in place from the shared CMCategory instance.
		pCat.GetTopItem( getArguments().getInt( "index"), mItem );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_application, container, false);
		return v;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
       
   /**
    * True until the coursewetools row is first tapped. It is loaded from the "app_wt" key of the
    * "wenew" preferences, so the cleared state survives restarts. While it is true, that row shows
    * the NEW badge and onResume skips its refresh.
    */
   private boolean mfirst=true;
   private SharedPreferences preference=null;
   /**
    * Set when the survey, sign-in or exam row is tapped; from then on this fragment hides that
    * row's count badge.
    */
   private boolean mSurvy = false;
   private boolean mNoSign = false;
   private boolean mExam = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if( mItem != null )	{						
			String sTitle = mItem.GetTitle();
			setTitle( sTitle );
			// On pads, and when IsPlat holds, no right button is shown. Otherwise an info button
			// opens the settings fragment through PushFragmentToDetailsWithPopAll.
			if ( CMGlobal.getInstance().IsPad() ) 	setRightNaviNone();
			else if (CMGlobal.IsPlat()) setRightNaviNone();
			else {
				
				setRightNaviImg(R.drawable.top_button_info);
				this.setRightOnClick(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CMSettingFragment fragment = CMSettingFragment.newInstance(new Bundle());
						((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);				
					}
				});
			}		
			
			// A back button is shown only when this screen is hosted outside CMMainUI.
			if( !(getActivity() instanceof CMMainUI) ) {
				setLeftBack();
			}
			
			// The preferences object is kept so onItemClick can write the flag back.
			preference=getActivity().getSharedPreferences("wenew", Context.MODE_PRIVATE);
			mfirst=preference.getBoolean("app_wt", true);
			contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
			mAdapterList = new ArrayList<ApplicationAdapter>();	
			int count = mItem.ChildItemCount();
			for( int i = count - 1; i >= 0; i-- ) {
				CMCategoryItem pItem = new CMCategoryItem();
				if(mItem.GetChildItem( i, pItem )) {
					String type = pItem.GetType();
					if( !type.contains("setting"))
					if( type.contains("feedback"))
					{
						
					}
				}
			}
			//按分组加入各选项
			for( int i = 0 ; i < count; i++ ) {
				CMCategoryItem pItem = new CMCategoryItem();
				CMCategoryItem prevItem = new CMCategoryItem();
				boolean newAdapter = false;
				// A new group starts at index 0, whenever the group ID differs from the previous
				// child's, or when either child lookup fails. For example, group IDs 1,1,2,1 give
				// three adapters holding 2, 1 and 1 rows. The current item is then appended to the
				// last adapter, so a run continues only while the IDs stay equal.
				if(mItem.GetChildItem( i, pItem ) && i > 0 && mItem.GetChildItem( i-1 , prevItem ) ) {					  
					int preGroupID  = prevItem.GetGroupID();
					if( preGroupID != pItem.GetGroupID() ) {
						//不在同一个组，加入新的adapter
						newAdapter = true;
					}					
				} else {
					newAdapter = true;
				}
				if( newAdapter ) {
					ApplicationAdapter adapter = new ApplicationAdapter(getActivity());
					mAdapterList.add( adapter );
				}
				mAdapterList.get(mAdapterList.size()-1).Add(pItem);				
			}
			
				// Each adapter is bound to its own ListView, added in group order; listView keeps
				// the first one. All adapters are refreshed by notifyDataSetChangedAll.
				LayoutInflater _inflater =LayoutInflater.from(getActivity());
				for( int g = 0; g < mAdapterList.size(); g++ ) {
				ApplicationAdapter adapter = mAdapterList.get(g);
				View view = _inflater.inflate(R.layout.ui_application_list, null);
				ListView lv = (ListView) view.findViewById(R.id.list);
				if( g == 0 ) listView = lv;
				lv.setVisibility(View.VISIBLE);
				// The adapter is both the data source and the click handler of its list, so a
				// clicked position indexes that adapter's own rows.
				lv.setOnItemClickListener(adapter);
				lv.setAdapter(adapter);
				contentLayout.addView(view);             	
				}
				// Registering before the fetch means its result reaches OnUpdateDataFinish; a
				// fetch starts only when CMUnDone holds no items yet.
				CMUnDone unDone = CMUnDone.GetInstance();
				unDone.SetListener(this);
				if (unDone.size() == 0) unDone.GetUnDone();

	     }
	}

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
        // Runs only once the first list exists and has rows; a short scroll by 30 pixels over 200
        // ms precedes the scroll to the top row.
        if(listView != null && listView.getAdapter().getCount() > 0)
        {
        	listView.smoothScrollBy(30, 200);
        	listView.smoothScrollToPosition(0);
        }
    } 

	LinearLayout contentLayout;

    @Override
    public void onResume() {
        super.onResume();
        // Once the coursewetools row has been opened, each resume redraws every group, so titles,
        // badges and counts are read again through getItem.
        if(!mfirst){
        	notifyDataSetChangedAll();
        }
    }
    
	/**
	 * Redraws every group; getView then reads each item again through getItem.
	 */
	private void notifyDataSetChangedAll() {
		for( ApplicationAdapter adapter : mAdapterList )
		 {
		     adapter.notifyDataSetChanged();
		 }
	}


	/**
	 *  按分组显示应用项的适配器，同时处理点击
	 */
     public class ApplicationAdapter  extends BaseAdapter
     implements AdapterView.OnItemClickListener
     {	 
		 
		private LayoutInflater mInflater = null;		
		private List<CMCategoryItem> appList = null;
		
		public ApplicationAdapter(Context c)
		{
			mInflater=LayoutInflater.from(c);
			appList = new ArrayList<CMCategoryItem>();
		}


		/**
		 * Each add redraws the list, and rows keep the order they were added in.
		 */
		public void Add( CMCategoryItem item ) {
			appList.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			// Each read passes the stored item through CMCategory's Refresh before returning it.
			// getView and onItemClick therefore both work on the item as refreshed at that moment.
			CMCategoryItem item = appList.get(position);
			CMCategory.GetInstance().Refresh(item);
			return item;
		}

		@Override
		public long getItemId(int position) {
			
			// The row id is the position within this group; the news row hands it to
			// CMBrowserNewFragment.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewApp viewapp=null;
			// Views are looked up once per inflated row and cached in its tag as a ViewApp, and
			// recycled rows reuse them.
			if(convertView==null)
			{
				 convertView=mInflater.inflate(R.layout.li_application, parent, false);
					 viewapp=new ViewApp();
					 viewapp.txt=(TextView) convertView.findViewById(com.emm.sdk.R.id.text);
					 viewapp.icon=(ImageView) convertView.findViewById(R.id.leftimage);
					 viewapp.weicon=(TextView) convertView.findViewById(R.id.wenew);
					 viewapp.value = (TextView) convertView.findViewById(R.id.value);
					 viewapp.cutLine = convertView.findViewById(R.id.cut_line);
				 convertView.setTag(viewapp);
				 
				
			}else
			{
				 viewapp=(ViewApp)convertView.getTag();
			}	
			
			
			CMCategoryItem pItem = (CMCategoryItem) getItem(position);

					 
				String txt=pItem.GetTitle();
				int drawable=R.drawable.menu_exam;
				String sType = pItem.GetType();
				// The NEW badge appears only on a coursewetools row, and only while mfirst is
				// true.
				if(!sType.contains("coursewetools") || !mfirst){
 					 viewapp.weicon.setVisibility(View.GONE);
 					
 				}else{
 					viewapp.weicon.setVisibility(View.VISIBLE);
 					viewapp.weicon.setText("NEW");
 				}
				
				// Survey, sign-in and exam rows show their item count when it is above zero and
				// the row has not been tapped in this fragment. For example, a survey count of 3
				// shows "3" until the row is opened, then stays hidden. Any other type has no
				// count.
				if(sType.contains("survey")){
					int undo = pItem.GetItemcount();
					if(mSurvy || undo <= 0){
						viewapp.value.setVisibility(View.GONE);
					}else{
						viewapp.value.setVisibility(View.VISIBLE);
						viewapp.value.setText(""+undo);
					}					
				}else if(sType.contains("train_signin")){
					int undo = pItem.GetItemcount();
					if(mNoSign || undo <= 0){
						viewapp.value.setVisibility(View.GONE);
					}else{
						viewapp.value.setVisibility(View.VISIBLE);
						viewapp.value.setText(""+undo);
					}
				}else if(sType.contains("exam")){
					int undo = pItem.GetItemcount();
					if(mExam || undo <= 0){
						viewapp.value.setVisibility(View.GONE);
					}else{
						viewapp.value.setVisibility(View.VISIBLE);
						viewapp.value.setText(""+undo);
					}
				}else{
					viewapp.value.setVisibility(View.GONE);
				}
				
				// The first matching substring picks the icon, so the order matters. For example,
				// "coursewetools" misses every earlier key and gets menu_we, and a type that
				// matches none keeps the menu_exam default.
				if(sType!=null){
					if(sType.contains("survey")){						
						drawable=R.drawable.menu_survey;
					}else if(sType.contains("exam")){							
						drawable=R.drawable.menu_exam;
					}else if(sType.contains("contacts")){
						drawable=R.drawable.menu_contact;
					}else if(sType.contains("qa")){
						drawable=R.drawable.menu_qa;
					}else if(sType.contains("courseshake")){	
						drawable=R.drawable.menu_shake;
					}else if(sType.contains("coursewetools")){						
						drawable=R.drawable.menu_we;
					}else if(sType.contains("train_apply")){
						drawable=R.drawable.menu_apply;
					}else if(sType.contains("train_signin")){
						drawable=R.drawable.menu_signin;
					}else if(sType.contains("news")){						
						drawable=R.drawable.menu_news;
					}else if(sType.contains("activity")){						
						drawable=R.drawable.menu_activity;
					}else if(sType.contains("rank")){						
						drawable=R.drawable.menu_rank;
					}else if(sType.contains("statistics")){
						drawable=R.drawable.menu_static;
					}
										
					WebImageCache.getInstance().loadBitmap(viewapp.icon, null, drawable);
				}
				
				viewapp.txt.setText(txt);
				// The divider is hidden under the last row of each group.
				if (position == getCount() - 1) {
					viewapp.cutLine.setVisibility(View.GONE);
				} else {
					viewapp.cutLine.setVisibility(View.VISIBLE);
				}
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,		long id) 
		{
			// The first matching substring of the type picks the target, checked in the order
			// below. For example, exactly "app_recent", or any type containing "learnfile", opens
			// the recent-content list. Unknown types return with no navigation, and a null type or
			// title does nothing.
			CMCategoryItem pItem = (CMCategoryItem)getItem(position);
					if(pItem!=null){
				Bundle bd = new Bundle();
		    	
		    	String str=pItem.GetType();
		    	String title=pItem.GetTitle();
		    	if(str!=null && title!=null)
		    	{  
		    		BaseFragment fragment=null;
		    	 	if(str.contains("survey")){
					bd.putString("title", title);
					fragment = CMSurveyReportFragment.newInstance( bd );
					// Tapping marks the survey count as seen and redraws this group so its badge
					// hides at once; the exam and sign-in rows do the same.
					mSurvy = true;
					notifyDataSetChanged();
					
		    	 	}else if(str.contains("courseshake")){	
					bd.putString("title", title);			
					fragment = CMShakeFragment.newInstance(bd );
					
				}else if(str.contains("exam")){
					mExam = true;
					bd.putString("title", title);
					fragment = CMExamCenterFragment.newInstance(-10, bd);
					
					notifyDataSetChanged();
		    	 	}else if(str.contains("contacts")){
		    			bd.putString("title", title);
		    			fragment = CMContactsFragment.newInstance(bd ,0);
					
				}else if(str.contains("qa")){
				fragment = CMQAListFragment.newInstance( CMQAListFragment.TYPE_ALL, null, title);
				}else if(str.equalsIgnoreCase("app_recent") || str.contains("learnfile")){											
					fragment = CMRecentContentFragment.newInstance(pItem.GetTitle());
					
				}else if(str.contains("down")){	
					bd.putString("title", title);
					fragment = CMCourseDownloadFragment.newInstance(bd );
					
				}else if(str.contains("favorites")){
					fragment = CMFavoriteFragment.newInstance(pItem.GetTitle());					
				}else if(str.contains("setting")) {
					bd.putString("title", title);
					fragment= CMSettingFragment.newInstance(bd);
					
				}else if(str.contains("feedback")) {
					bd.putString("title", title);										
					fragment = CMFeedbackFragment.newInstance(bd);
				}else if(str.contains("activity")){
					bd.putString("title", title);
					fragment = CMMyActivityListFragment.newInstance(title);
					
				}
				else if (str.contains("news")) {
					// The news screen gets this fragment's category index and the row id, which
					// equals the row's position in its group.
					int i = getArguments().getInt("index");
					fragment = CMBrowserNewFragment.newInstance(i, (int)id, "news");
					
				}
				else if(str.contains("coursewetools")) {
					// The package name and action come from the properties read by
					// readPropertiesURL.
					String strpackgagename= CMGlobal.getInstance().readPropertiesURL("wePackage");
					String toWE = CMGlobal.getInstance().readPropertiesURL("weAction");
					// The first tap clears the NEW flag in both preferences and memory, before any
					// launch is tried.
					if(mfirst) {
						preference.edit().putBoolean("app_wt", false).commit();					
	                }
					mfirst=false;
	                // If the package is installed, the external app is started by action, with the
	                // createMapForWE map as the "message" extra, and the method returns without
	                // pushing a fragment. If the package is absent, or no activity handles the
	                // action, CMWeToolsFragment is shown instead.
	                if(checkApkExist(strpackgagename))
                  {  
                    	Intent intent = new Intent(toWE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);         
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Map<String,String> map = CMGlobal.getInstance().createMapForWE();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message", (Serializable) map);
                        intent.putExtras(bundle);
                        intent.putExtra("hasAuth", true);
                        try {
                            startActivity(intent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            bd.putString("title", title);
                            fragment = CMWeToolsFragment.newInstance(bd);
                        }
                  }
                  else{
						bd.putString("title", title);																												
						fragment = CMWeToolsFragment.newInstance(bd);
                	}
                	
               }else if(str.contains("train_apply")){
            	   bd.putString("title", title);
            	   fragment = CMApplyListFragment.newInstance(bd);
            	   
               }else if(str.contains("train_signin")){
            	   mNoSign = true;
            	   bd.putString("title", title);
            	   fragment = CMSignListFragment.newInstance(bd);
            	   
            	   notifyDataSetChanged();
               }else if(str.contains("rank")){
            	   bd.putString("title", title);
            	   fragment = CMMyRankFragment.newInstance(bd);
            	   
               }else if(str.contains("statistics")){
            	   bd.putString("title", title);
            	   fragment = CMMyStaticFragment.newInstance(bd);
            	   
			}else {
				return;
			}
						 ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
		    	}
		}
		 }
		
		/**
		 * Cached views of one row: title, NEW badge, icon, count and divider.
		 */
		class ViewApp{
			TextView txt;
			TextView weicon;
			 ImageView icon;
			 TextView value;
			 View cutLine;

		  }	
		
     }
     
     /**
      * Returns false for a null or empty name. Otherwise it asks PackageManager for the
      * application info, where GET_UNINSTALLED_PACKAGES also matches apps uninstalled with their
      * data kept, and treats NameNotFoundException as absent.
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

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// An update can finish after the view is gone, and then nothing is redrawn.
		if( getView() == null ) return;
		notifyDataSetChangedAll();
	}
     
}
