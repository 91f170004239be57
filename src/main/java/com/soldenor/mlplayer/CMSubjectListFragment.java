/*
 * Shows a list of subjects in a pull-to-refresh list and opens a course detail page when a row is
 * tapped. initData builds the CMSubjectList, whose finish callback stops the list's refresh and
 * load-more indicators and tells the adapter to redraw. initView then wires the list, its adapter
 * and its listeners. The adapter reads rows straight from mSubjectList. onDestroyView cancels and
 * drops that list, so the next onActivityCreated builds a new one.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMSubjectList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSubjectListiItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMSubjectListFragment extends BaseFragment{
	
	public XListView mListView = null;
	public CMSubjectList mSubjectList = null;//学科数据获取接口
	private MyAdapter mAdapter = null;
	/**
	 * Stores both strings in the arguments Bundle under the keys "stredit" and "title".
	 */
	public static CMSubjectListFragment newInstance(String stredit,String title) {
		CMSubjectListFragment f = new CMSubjectListFragment();
		Bundle bd = new Bundle();
		bd.putString("stredit",stredit);
		bd.putString("title",title);
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.list_subject_title, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initData must run before initView: the finish callback it creates uses mAdapter, which
		// initView only assigns afterwards.
		super.onActivityCreated(savedInstanceState);
		// 初始化数据
		initData();
		// 初始化界面
		initView();
	}
	
	private void initData() {
		Bundle bundle = getArguments();
		if (null != bundle) {
			// Both argument values are read but not kept, so neither affects what this fragment
			// shows.
			bundle.getString("stredit");
			bundle.getString("title");
		}
		
		// 设置标题
		setTitle(R.string.course_subject);
		
		// Builds the list only when none exists, which is the case on first use and after
		// onDestroyView has set it to null.
		if (mSubjectList == null) 
		{
			mSubjectList = new CMSubjectList(
					new IMCommon.IMUpdateDataListener() 
					{
						@Override
						public void OnUpdateDataProgress(int nPercent) {
						}
						@Override
						public void OnUpdateDataFinish(int Result) {
							// A null activity means the fragment is no longer attached, so the
							// views are left untouched.
							if (CMSubjectListFragment.this.getActivity() != null) {
								if (mListView != null) {
									mListView.setDividerHeight(1);
									mListView.stopLoadMore();
									mListView.stopRefresh();
								}
								// Redraws rows from whatever mSubjectList now holds; getCount
								// reads its size on each call.
								mAdapter.notifyDataSetChanged(); 
							}
						}
					});
		}
	}
	
	// 初始化界面
	private void initView() 
	{
		// 左侧显示返回按钮
		setLeftBack();
		// 右侧无按钮
		setRightNaviNone();
		mListView = (XListView) getView().findViewById(R.id.list_subject_title);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setVisibility(View.VISIBLE);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		// Only a refresh fetches data; onLoadMore does nothing and hasMore always reports false.
		mListView.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh() 
			{
				mSubjectList.GetList();
			}
			@Override
			public void onLoadMore() {
				
			}
			
			@Override
			public boolean hasMore() {
				return false;
			}
		});
		
		// 列表项单击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// Reads the row through the parent's adapter rather than mAdapter, so the position
				// is resolved by the list itself; the null check skips a click that resolves to no
				// subject.
				TSubjectListiItem item = (TSubjectListiItem) parent.getAdapter().getItem(position);
				if (item != null) {
					String cmdImg = item.GetImage();
					String cmdTitle = item.GetTitle();
					String cmdID = item.GetId();
					String cmdCategoryname = item.GetCategoryname();
					String cmdCredit = item.GetCredit();
					String cmdDescription = item.GetDescription();
					CMCourseDetailFragment fragment = CMCourseDetailFragment.newInstance(
									cmdTitle,
									cmdID,
									cmdCategoryname,
									cmdCredit,
									cmdDescription,
									cmdImg);
					// 二级界面中推出下一个页面
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			}
		});
		// Posted so the header is shown on a later pass of the UI thread, after onActivityCreated
		// has returned.
		getView().post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mListView.showHeadViewForRefresh();
			}
		});
	}
	
	public class MyAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() 
		{
			// Returns 0 once onDestroyView has cleared mSubjectList, so the list shows no rows.
			return mSubjectList != null ? mSubjectList.size() : 0;
		}
        @Override
		public Object getItem(int position) 
		{
			return mSubjectList.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			// The row position serves as the id, so ids are not stable across refreshes.
			return position;// 获取数据的ID
		}
		
		public class ViewHolder 
		{
			ImageView mIV_icon;
			TextView mTV_title;
			TextView mTV_description;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// A null convertView is inflated once and its three child views are kept in a
			// ViewHolder tag; a recycled view reuses that tag, so findViewById runs only once per
			// row view.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_subject_title_item, parent, false);
				mViewHolder.mIV_icon = (ImageView) convertView
						.findViewById(R.id.course_icon);
				mViewHolder.mTV_title = (TextView) convertView
						.findViewById(R.id.course_title);
				mViewHolder.mTV_description = (TextView) convertView
						.findViewById(R.id.course_description);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// 设置对象的属性到显示界面中
			TSubjectListiItem item = mSubjectList.get(position);
			// 显示缩略图
			WebImageCache.getInstance().loadBitmap(
					mViewHolder.mIV_icon,
					item.GetImage(),
					R.drawable.default_new
						);
			mViewHolder.mTV_title.setText(item.GetTitle());
			mViewHolder.mTV_description.setText(item.GetDescription());
			return convertView;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cancel runs before the list is nulled so no finish callback refreshes a view that is
		// being destroyed.
		mSubjectList.Cancel();
		mSubjectList = null;
		super.onDestroyView();
	}
	

}
