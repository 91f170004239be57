/*
 * Shows the courses for one tag in a pull-to-refresh XListView. newInstance packs a title and a
 * tag id into the arguments. onActivityCreated reads them, wires the list to a TagAdapter that is
 * also its refresh and load-more listener, and triggers the header refresh when the adapter is
 * empty. Data comes from a CMBrowser created on first load, which calls OnUpdateDataFinish to stop
 * the indicators and redraw. onDestroyView detaches the list and cancels any pending request.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import me.maxwin.view.XListView;

public class TagCourseFragment extends BaseFragment {

	public static TagCourseFragment newInstance(String title, String strId) {
		final TagCourseFragment f = new TagCourseFragment();
		final Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("strId", strId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.ui_list, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle extras = getArguments();
		if(extras!=null){
			String strtitle = new String();
			strtitle = extras.getString("title");
			stringId = extras.getString("strId");
			// An empty title argument falls back to the default course title.
			if(!strtitle.equals("")){
				setTitle(strtitle);
			}else{
				setTitle(getString(R.string.courese_default));
			}
		}
		setLeftBack();
		setRightNaviNone();
		
		// The adapter field outlives the view, so a recreated view reuses the loaded data instead
		// of starting empty.
		if(null == mTagAdapter) {
			mTagAdapter = new TagAdapter(getActivity(), "");
		}
		
		mlistView = (XListView) getView().findViewById(R.id.list);
		mlistView.setAdapter(mTagAdapter);
		mlistView.setOnItemClickListener(mClicklistener);
		mlistView.setPullLoadEnable(true);
		mlistView.setPullRefreshEnable(true);
		mlistView.setEmptyView(getEmptyLayout(1));
		mlistView.setXListViewListener(mTagAdapter);
		
		// Posted rather than called directly, so it runs after the current layout pass; the null
		// check covers the view being destroyed before the runnable runs.
		if (mTagAdapter.getCount()<=0){
			mlistView.post(new Runnable() {				
				@Override
				public void run() {
					if (mlistView!=null){
						mlistView.showHeadViewForRefresh();
					}
				}
			});
		}
		
	}
	@Override
	public void onDestroyView() {
		if(mlistView != null){
			// Clearing this field is what the posted runnable's null check relies on once the view
			// is gone.
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		if(mBrowser != null){
			mBrowser.Cancel();
		}
	}
	
	private TagAdapter mTagAdapter = null;
	private XListView mlistView = null;
	private CMBrowser mBrowser = null;
	private String stringId = null;
	
	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			if (mTagAdapter != null){
				((BaseActivity)getActivity()).PopFragments();
				TBrowserItem item = (TBrowserItem) mlistView.getAdapter().getItem(position);
				if (item != null){
					mTagAdapter.SelectItem(item);
				}
			}
		}
	};
	
	public class TagAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, XListView.IXListViewListener{
		
		public TagAdapter(Context c, String str) {
			super(c, str);
		}
		
		public void LoadData() {
			// The browser is created once, with this adapter as its update listener, and is cached
			// in mBrowser for cancel and load-more.
			if(null == mTagAdapter.mContenthandler)
				mTagAdapter.mContenthandler = new CMBrowser(this);
			mBrowser = (CMBrowser)mTagAdapter.mContenthandler;	
			mBrowser.RequestMarkClass(stringId);	
			this.notifyDataSetChanged();
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Both indicators are stopped because a finish can answer either a refresh or a
			// load-more.
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mTagAdapter.notifyDataSetChanged();
			// 0: success, 4: empty result
			if(Result == 0 || Result == 4){
				if(Result == 4)
					Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
		private Object getView() {
			return null;
		}
		@Override
		public void onRefresh() {
			// The running request is stopped before the reload starts a new one.
			if(mBrowser != null)
				mBrowser.Cancel();
			mTagAdapter.LoadData();
		}
		@Override
		public void onLoadMore() {
			// Needs LoadData to have run first, since mBrowser is only set there.
			mBrowser.RequestMore();
		}
		@Override
		public boolean hasMore() {
			// Reports no more data until the browser exists, and again once it has reached its
			// end.
			return (mBrowser != null && !mBrowser.IsEnd());
		}
	}
}
