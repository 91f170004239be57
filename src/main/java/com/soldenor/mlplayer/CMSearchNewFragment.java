/*
 * Shows a search screen with a keyword box, a grid of suggested search entries and a dropdown of
 * recently used keywords. Each of the three ways to start a search pushes a CMSearchListFragment
 * of type TYPE_COURSE with PushFragmentToDetailsWithPopAll. Setup happens in onActivityCreated,
 * which stops early when offline. onResume then fills the recent-keyword list, and does nothing
 * while mEditKey is still null because setup never reached it. The grid reads its entries directly
 * from mSearchCourse, which reports back through OnUpdateDataFinish so the grid can be redrawn.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.CMSearchCourse;
import com.soldenor.mlplayer.business.CMcourseSeachitem;
import com.soldenor.mlplayer.business.IMCommon;

import java.util.ArrayList;

public class CMSearchNewFragment extends BaseFragment implements AdapterView.OnItemClickListener, IMCommon.IMUpdateDataListener {
    private AutoCompleteTextView 	mEditKey = null;
	private GridView				gridview = null;
	private GridViewAdapter 		gridvAdpter = null;
	private CMSearchCourse 			mSearchCourse = null;
	private CMSearch				mSearch = null;
	ImageButton						mBtnClear = null;
	/**
	 * Backing list for mEditAdapter; onResume empties and refills this same object instead of
	 * replacing it.
	 */
	private ArrayList<String> 		mList = null;
	/**
	 * Built once, on the first onResume after setup, together with the dropdown's click listener.
	 */
	private MyArrayAdapter<String> 	mEditAdapter;
	
	/**
	 * The kind searched (e.g. "course") goes into the arguments bundle under "sCourse"; it becomes
	 * the search flag that the result list searches with.
	 */
	public static CMSearchNewFragment newInstance(String sCourse) {
		CMSearchNewFragment f = new CMSearchNewFragment();
		
		Bundle args = new Bundle();
		args.putString("sCourse", sCourse);
		f.setArguments(args);
		
		return f;
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_search_new, container, false);
        return v;
    }

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//检查网络连接
		CMGeneral genral=new CMGeneral();
		// When offline, finish() is requested, a toast is shown, and setup stops here.
		if(genral.IsOffline()){
			finish();
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.search)), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// getArguments() is null unless the fragment was built through newInstance, so creating it
		// any other way fails here.
		CMGlobal.getInstance().mBrowserUIData.sFlag = getArguments().getString("sCourse");
		setTitle(R.string.search);
		setLeftBack();
		setRightNaviNone();
		
		// Built here and built again on every onResume.
		mSearch=new CMSearch(this); 
		mSearchCourse = new CMSearchCourse();
		// The listener is registered before loadata below, so the finish callback for that load
		// reaches this fragment.
		mSearchCourse.SetListener(this);
		
		mEditKey = (AutoCompleteTextView) getActivity().findViewById(R.id.edit);
		mEditKey.setHint(getString(R.string.keywords));
        mBtnClear = (ImageButton)getView().findViewById(R.id.editClear);
       
        mBtnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mEditKey.setText("");
			}
        });
        // Starts hidden; the TextWatcher below shows it once the box holds any text.
        mBtnClear.setVisibility(View.GONE);
        getView().findViewById(R.id.back).setVisibility(View.GONE);
		//绑定 GridView
		gridview = (GridView) getActivity().findViewById(R.id.gridview);
		// The field persists with the fragment instance, so a recreated view keeps the existing
		// adapter.
		if(gridvAdpter == null){
			gridvAdpter = new GridViewAdapter(getActivity());
		}
		gridview.setAdapter(gridvAdpter);
		// Asks mSearchCourse for its course keys; the grid is redrawn when OnUpdateDataFinish
		// calls notifyDataSetChanged.
		gridvAdpter.loadata();
		gridview.setOnItemClickListener(this);

		mEditKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				InputMethodManager m = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mEditKey.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// The text is trimmed before the check, so input such as "   " counts as empty and
				// only shows a toast.
				if(mEditKey.getText().toString().trim().length()==0){
					Toast.makeText(getActivity(), getString(R.string.search_empty),Toast.LENGTH_SHORT).show();
				}else{
					CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE, 
							mEditKey.getText().toString().trim(), "");
					// The box is cleared before the push, so it is empty if this screen is shown
					// again.
					mEditKey.setText("");
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				}
				// Returns true for every action id, including the empty case, so the editor action
				// is always consumed.
				return true;
			}
		});
		
		mEditKey.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This length is not trimmed, so a single space already shows the clear button.
				if(s.toString().length()==0){
					mBtnClear.setVisibility(View.GONE);
				}else{
					mBtnClear.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void onResume(){
		super.onResume();
		if(mEditKey == null)
			return;
		
		// Rebuilt on each resume so the recent-key count and items read below are current.
		mSearch=new CMSearch(this); 
		
		//历史记录
		int count = mSearch.GetRecentKeyCount();
		if(mList == null) 
			mList = new ArrayList<String>();
		mList.clear();
		for(int i=0; i< count; i++){
			mList.add(mSearch.GetRecentKeyItem(i));
		}
		if(mEditAdapter == null){
			mEditAdapter = new MyArrayAdapter<String>(getActivity(), R.layout.li_edithistory, mList);
			mEditKey.setAdapter(mEditAdapter);
			mEditKey.setDropDownBackgroundResource(R.drawable.list_bg_light);
			// The dropdown of recent keys opens after one typed character.
			mEditKey.setThreshold(1);
			
			mEditKey.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					// AutoCompleteTextView puts the chosen suggestion into the box before calling
					// this listener, so the text read here is the chosen keyword.
					CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE, 
							mEditKey.getText().toString().trim(), "");
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				}
			});
		}
			
		mEditAdapter.notifyDataSetChanged();
	}

	public void onDestroyView(){
		super.onDestroyView();
	}

	/**
	 * The position indexes mSearchCourse, the same source the grid adapter draws from. The search
	 * uses the item's ID and title instead of any typed text.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		CMcourseSeachitem item = mSearchCourse.get(position);
		CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE, 
			item.GetID(), item.GetTitle());		
		((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// getView() is null once the view is destroyed, and then the callback changes nothing.
		if(getView() != null){	
			//刷新列表
			gridvAdpter.notifyDataSetChanged();
			// A Result of 0 refreshes silently and 4 adds the category_empty toast. Any other
			// value, for example 1, shows the network error toast, although the grid has already
			// been refreshed above.
			if((Result==0)||(Result==4)){
				if(Result==4){
					Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}	
		}
	}
	
	
	/**
	 * Holds no data of its own; count and items come from the enclosing fragment's mSearchCourse,
	 * and the count is 0 while that field is null.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public GridViewAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}
		
		public void loadata(){	
			mSearchCourse.GetCourseKey();
		}

		public int getCount() {
			return mSearchCourse == null ? 0 : mSearchCourse.size();
		}

		public Object getItem(int position) {
			return mSearchCourse == null ? null : mSearchCourse.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
		    // A recycled row already carries its ViewHolder as its tag, so findViewById runs only
		    // for newly inflated rows.
		    if (convertView == null) {  
		    	convertView = mInflater.inflate(R.layout.li_search_new, null); 
		        holder = new ViewHolder();   
		        holder.textview = (TextView) convertView.findViewById(R.id.gridtext);  
		        convertView.setTag(holder);  
		    } else {  
		    	holder = (ViewHolder) convertView.getTag();  
		    }  
		    // Unlike getItem, this has no null check on mSearchCourse.
		    CMcourseSeachitem item = mSearchCourse.get(position);
			holder.textview.setText(item.GetTitle());
            return convertView;  
	 	}  
			
		class ViewHolder {
			TextView textview;  
	 	}  
	}
}
