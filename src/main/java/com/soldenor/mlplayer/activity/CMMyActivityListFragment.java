/*
 * Lists the user's activities from a CMMyActivityList that StartLoad creates lazily; the list
 * view's pull-to-refresh reaches StartLoad through the inner adapter's onRefresh. When a request
 * ends, the list calls OnUpdateDataFinish, which stops the list's indicators and redraws the
 * adapter, and the adapter reads its rows straight from mActivityList. Tapping a row puts the item
 * in CMGlobal's mActivityUIData and pushes CMMyActivityTabStripFragment. The title-bar right
 * button and the empty-view link both push CMActivityApplyListFragment, and mode 1 hides the title
 * bar.
 */
package com.soldenor.mlplayer.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.business.CMMyActivityList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyActivityItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMMyActivityListFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener,AdapterView.OnItemClickListener   {
	View titleView;
	XListView mlistView = null;
	TrainListAdapter mAdapter = null;
	CMMyActivityList mActivityList = null;
	/**
	 * State labels shared by all instances: indexes 0 to 2 are chosen by GetIsPass for applied
	 * rows, and index 3 labels finished ones. The order of the adds below must match those values.
	 */
	public static ArrayList<String> STATE;

	private int mode = 0;

	/**
	 * Same as the two-argument factory with mode 0.
	 */
	public static CMMyActivityListFragment newInstance(String title) {
		CMMyActivityListFragment fragment = new CMMyActivityListFragment();
		Bundle b = new Bundle();
		b.putInt("mode", 0);
		b.putString("title", title);
		fragment.setArguments(b);
		return fragment;
	}

	public static CMMyActivityListFragment newInstance(int mode, String title) {
		CMMyActivityListFragment fragment = new CMMyActivityListFragment();
		Bundle b = new Bundle();
		b.putInt("mode", mode);
		b.putString("title", title);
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
		// Mode 1 hides the title bar below; any other value keeps it.
		mode = getArguments().getInt("mode", 0);

		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.my_activity);
		} else {
			setTitle(mTitle);
		}
		// Built only while still null, so later instances reuse the labels built by the first one.
		if (STATE == null) {
			STATE = new ArrayList<String>();
			STATE.add(getString(R.string.train_applied_auditing));
			STATE.add(getString(R.string.train_applied_success_tag));
			STATE.add(getString(R.string.train_applied_nopass1));
			STATE.add(getString(R.string.train_over));
		}
		// Under CMMainUI no left navigation button is shown; in any other activity a back button
		// is set.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}
		titleView=getView().findViewById(R.id.titlebar);
		if(mode==1){
			//隐藏标题栏
			titleView.setVisibility(View.GONE);
		}
		setRightNaviTxt(getString(R.string.train_right_apply));
		
		setRightOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//apply to join activity 
				BaseFragment bf = CMActivityApplyListFragment.newInstance(new Bundle());
				((BaseActivity) getActivity()).PushFragmentToDetails(bf);
			}
		});
		mlistView = (XListView) getView().findViewById(R.id.list);
		mAdapter = new TrainListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		// The adapter is also the pull listener: pulling down calls onRefresh and then StartLoad,
		// and loading more calls onLoadMore.
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);
		initEmptyView();
		// mActivityList is still null here, so the count is 0. Posting defers showing the refresh
		// header until the list has been laid out. The null check covers onDestroyView having
		// cleared mlistView before the runnable runs.
		if (mAdapter != null && mAdapter.getCount() == 0) {
			mlistView.post(new Runnable() {
				@Override
				public void run() {
					if (mlistView != null) {
						mlistView.showHeadViewForRefresh();
					}
				}
			});
		}
	}
	private void initEmptyView() {
		// The empty view is inflated against the list without attaching to it, then added to the
		// list's parent. setEmptyView only toggles the visibility of a view that is already in the
		// hierarchy.
		LinearLayout emptyview=(LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ui_emptytrain,mlistView, false);
		emptyview.setVisibility(View.GONE);
		((ViewGroup) mlistView.getParent()).addView(emptyview);
		mlistView.setEmptyView(emptyview);
		TextView textempty=(TextView) emptyview.findViewById(R.id.emptytext);
		textempty.setText(getResources().getString(R.string.empty_activity));
		TextView textToApply=(TextView) emptyview.findViewById(R.id.nowtoapply);
		textToApply.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textToApply.getPaint().setAntiAlias(true);//抗锯齿
		textToApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment bf = CMActivityApplyListFragment.newInstance(new Bundle());
				((BaseActivity) getActivity()).PushFragmentToDetails(bf);
			}
		});
	}
	@Override
	protected void emptyRefresh(){
		// Shows the pull header before handing over to the base retry handling.
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			// Nulling the field lets the posted runnable and OnUpdateDataFinish see that the list
			// view is gone.
			mlistView.setAdapter(null);
			mlistView = null;
		}
		if (mActivityList != null) {
			mActivityList.Cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The wait indicator is cancelled even when the view is destroyed; the list view and
		// adapter are touched only while getView() is non-null.
		cancelWait();
		if (getView() != null) {
			if(mlistView!=null){
				mlistView.setDividerHeight(1);
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
			}
			mAdapter.notifyDataSetChanged();
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is read through the list's own adapter, because the position is counted by the
		// list view. A null item is skipped.
		TMyActivityItem item = (TMyActivityItem) mlistView.getAdapter()
				.getItem(position);
		if (item != null) {
			// The tapped item is handed over through CMGlobal; the tab strip in mode 0 takes it
			// from there instead of reloading it by id.
			CMGlobal.getInstance().mActivityUIData.myactivityItem = item;
			CMMyActivityTabStripFragment bf = CMMyActivityTabStripFragment
					.newInstance(item.GetID(), 0,false);
			((BaseActivity) getActivity()).PushFragmentToDetails(bf);
		}
	}

	private class TrainListAdapter extends BaseAdapter implements
			XListView.IXListViewListener {
		public TrainListAdapter(Context context) {
			mWeakCxt = new WeakReference<Context>(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(
						R.layout.li_train, parent, false);
				holder = new ViewHolder();
				holder.leftImg = (ImageView) convertView
						.findViewById(R.id.rightimage);
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.traintitle);
				holder.textTime = (TextView) convertView
						.findViewById(R.id.traintime);
				holder.textState = (TextView) convertView
						.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Visibility is reset on every bind because a recycled row may still carry GONE from a
			// previous item.
			holder.leftImg.setVisibility(View.GONE);
			holder.textState.setVisibility(View.VISIBLE);
			holder.textTime.setVisibility(View.VISIBLE);
			TMyActivityItem item = (TMyActivityItem) getItem(position);
			holder.textTitle.setText(item.GetTitle());
			holder.textTime.setText(item.GetDesc());

			// A null flag counts as empty and hides the state. For example, flag "Applied" with
			// GetIsPass 1 shows STATE[1], the success label; "over" shows STATE[3]; any other flag
			// hides the state.
			String mFlag = item.GetFlag();
			if (mFlag == null) {
				mFlag = "";
			}
			if (mFlag.equalsIgnoreCase("applied")) {
				String stateMsg = STATE.get(item.GetIsPass());
				if (stateMsg != null) {
					holder.textState.setText(stateMsg);
				} else {
					holder.textState.setVisibility(View.GONE);
				}
			} else if (mFlag.equalsIgnoreCase("over")) {
				holder.textState.setText(STATE.get(3));
			} else {
				holder.textState.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Returns 0 until StartLoad creates the list, so getItem is not reached before then.
			return mActivityList == null ? 0 : mActivityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mActivityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onRefresh() {
			StartLoad();
		}

		@Override
		public void onLoadMore() {
			// Needs mActivityList to exist; hasMore reports false while it is null.
			mActivityList.RequestMore();
		}

		@Override
		public boolean hasMore() {
			return mActivityList != null && !mActivityList.IsEnd();
		}

		private WeakReference<Context> mWeakCxt = null;
	}

	public static class ViewHolder {
		ImageView leftImg;
		TextView textTitle;
		TextView textTime;
		TextView textState;
	}

	/**
	 * Creates the list on the first call and reuses it afterwards. The listener is set on every
	 * call, so results always come back to this fragment's OnUpdateDataFinish.
	 */
	public void StartLoad() {
		if (mActivityList == null) {
			mActivityList = new CMMyActivityList();
		}
		mActivityList.SetListener(this);
		mActivityList.RequestActivityApplyList();
	}

	// 是否可见的监听事件
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When this fragment becomes visible inside a CMBrowserNewFragment, it registers itself as
		// the parent's current inner fragment.
		if (isVisibleToUser) {
			if (getParentFragment() != null
					&& getParentFragment() instanceof CMBrowserNewFragment) {
				// 将本fragment 上报给父fragment
				((CMBrowserNewFragment) getParentFragment())
						.currentInnerFragment = this;
			}
		}
	}

	// 滚动回列表顶部
	@Override
	public void selectFirstOfList() {
		super.selectFirstOfList();
		if (mlistView != null) {
			// With at least one row, the list is nudged by 30 px over 200 ms and then smoothly
			// scrolled to position 0; an empty list is left where it is.
			int nCount = mlistView.getAdapter().getCount();
			if (nCount > 0) {
				mlistView.smoothScrollBy(30, 200);
				mlistView.smoothScrollToPosition(0);
			}
		}
	}
}
