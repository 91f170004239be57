/*
 * Lets the user walk a department tree one level at a time and report the chosen department's id
 * and slash-joined path to a parent CMMyStaticFragment. mPathList is the breadcrumb from a root
 * item, built from the arguments, down to the level now shown, and its last entry is the one
 * listed and requested. Drilling down through a row or a child button appends an item with
 * refrushDate and then calls requestDate, which shows a wait indicator and asks
 * CMStaticDepartmentList for that id. The list reports back through OnUpdateDataFinish, which
 * refreshes the adapter. goTop and goUp trim the path and request again.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMStaticDepartmentList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TStaticDepartItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class CMStatisticSelectedDepartmentFragment extends BaseFragment implements
		BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener {

	String mID = null;
	String mTitle = null;
	boolean bHasChild = false;

	/**
	 * Breadcrumb of visited levels with the root at index 0. goTop and goUp never shrink it below
	 * one entry, so the many size()-1 lookups always find an item.
	 */
	List<TStaticDepartItem> mPathList = null;
	/**
	 * Kept for as long as this fragment instance lives, so the null check in onActivityCreated
	 * builds the root and resets the path only the first time, and a recreated view resumes at the
	 * same depth.
	 */
	TStaticDepartItem mRootItem = null;

	TextView title = null;
	Button selectTitle = null;

	private XListView mlistView = null;
	private MyDepartmentAdapter mAdapter = null;
	private CMStaticDepartmentList mStatisticDepart = null;

	/**
	 * 创建本类Fragment对象
	 *
	 * @param departmentid
	 *            部门配置ID
	 */
	public static CMStatisticSelectedDepartmentFragment newInstance(
			String departmentid, String title, boolean haschild) {
		CMStatisticSelectedDepartmentFragment f = new CMStatisticSelectedDepartmentFragment();

		Bundle args = new Bundle();
		args.putString("id", departmentid);
		args.putString("title", title);
		args.putBoolean("haschild", haschild);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 获得显示的视图
		View v = inflater.inflate(R.layout.ui_statistic_department, container,
				false);

		// 返回视图
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 取得参数
		mID = getArguments().getString("id");
		mTitle = getArguments().getString("title");
		// A missing "haschild" key reads as false, so the root is then stored with 0 children.
		bHasChild = getArguments().getBoolean("haschild",false);

		if (mPathList == null) {
			mPathList = new ArrayList<TStaticDepartItem>();
		}

		if (mRootItem == null) {
			mPathList.clear();
			mRootItem = new TStaticDepartItem();
			mRootItem.SetHaschildren(bHasChild ? 1 : 0);
			mRootItem.SetID(mID);
			mRootItem.SetTitle(mTitle);
			mPathList.add(mRootItem);
		}

		// Shows the title of the deepest path entry, which is the root on first creation but may
		// be a deeper level when the path survived a view recreation.
		title = (TextView) getView().findViewById(com.emm.sdk.R.id.title);
		title.setText(mPathList.get(mPathList.size() - 1).GetTitle());
		selectTitle = (Button) getView().findViewById(R.id.selectTitle);
		selectTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins the path titles with "/", skipping null entries, so a path root "A" then
				// "B" reports "A/B".
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < mPathList.size(); i++) {
					TStaticDepartItem tempItem = mPathList.get(i);
					if (tempItem != null) {
						builder.append(tempItem.GetTitle());
						if (i != mPathList.size() - 1) {
							builder.append("/");
						}
					}
				}

				String curId = mPathList.get(mPathList.size()-1).GetID();

				// The parent is only told when it is a CMMyStaticFragment and the current id is
				// non-null; otherwise the tap does nothing.
				if (getParentFragment() instanceof CMMyStaticFragment && curId != null) {
					((CMMyStaticFragment) getParentFragment()).updateUIData(
							curId, builder.toString());
				}
			}
		});

		getView().findViewById(R.id.goTop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goTop();
			}
		});
		getView().findViewById(R.id.goAbove).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goUp();
			}
		});
		getView().findViewById(R.id.goClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getParentFragment() instanceof CMMyStaticFragment) {
					((CMMyStaticFragment) getParentFragment())
							.closeDepartContent();
				}
			}
		});

		emptyLayout = (LinearLayout) getView()
				.findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.GONE);

		mlistView = (XListView) getView().findViewById(R.id.list);

		// The adapter and the list object are reused when present, so rows already loaded stay in
		// place when the view is rebuilt.
		if (mAdapter == null) {
			mAdapter = new MyDepartmentAdapter(getContext());
		}

		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(mAdapter);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);

		if (mStatisticDepart == null) {
			mStatisticDepart = new CMStaticDepartmentList();
		}
		// The listener is set again on every view creation so that results reach this instance.
		mStatisticDepart.SetListener(this);

		requestDate(mPathList.get(mPathList.size() - 1).GetID());
	}

	/**
	 * The work is posted to the view's queue and runs later on the UI thread. If the view is
	 * already gone, nothing is requested and no wait indicator appears.
	 */
	public void requestDate(final String id) {
		if (getView() != null) {
			getView().post(new Runnable() {

				@Override
				public void run() {
					startWait();
					mStatisticDepart.GetList(id);
				}
			});
		}
	}

	/**
	 * Only pushes the item and updates the title. It loads nothing, so callers follow it with
	 * requestDate for the same item.
	 */
	public void refrushDate(TStaticDepartItem item) {
		mPathList.add(item);
		title.setText(item.GetTitle());
	}

	/**
	 * Gives the same "/" join as the click handlers, e.g. [A, B, C] gives "A/B/C".
	 */
	public String getTitleByList(List<TStaticDepartItem> list) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			TStaticDepartItem tempItem = list.get(i);
			if (tempItem != null) {
				builder.append(tempItem.GetTitle());
				if (i != list.size() - 1) {
					builder.append("/");
				}
			}
		}
		return builder.toString();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();

			// Both indicators are stopped whatever started the load, whether it was a pull to
			// refresh, a load-more or requestDate.
			mlistView.stopLoadMore();
			mlistView.stopRefresh();

			// Only results 0 and 4 refresh the rows and the empty view. Any other code leaves the
			// list as it was and only shows the callback message.
			if (Result == 0 || Result == 4) {
				mAdapter.notifyDataSetChanged();
				emptyLayout.setVisibility((mAdapter.getCount() == 0) ? View.VISIBLE
						: View.GONE);
			}

			showCallbackMsg(Result);
		}
	}

	public static class ViewHolder {
		TextView depart;
		Button hasMore;

	}

	private class MyDepartmentAdapter extends BaseAdapter implements XListView.IXListViewListener,
			AdapterView.OnItemClickListener {
		private WeakReference<Context> mWeakCxt = null;
		private LayoutInflater mInflater = null;
		Context mContext = null;

		public MyDepartmentAdapter(Context context) {
			mContext = context;
			mWeakCxt = new WeakReference<Context>(context);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows until the list object exists.
			return mStatisticDepart == null ? 0 : mStatisticDepart.size();
		}

		@Override
		public Object getItem(int position) {
			return mStatisticDepart.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.li_staticdepart_item, null);

				mHolder = new ViewHolder();

				mHolder.depart = (TextView) convertView
						.findViewById(R.id.orgTitle);
				mHolder.hasMore = (Button) convertView
						.findViewById(R.id.orgViewChildBtn);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			final TStaticDepartItem item = (TStaticDepartItem) getItem(position);

			mHolder.depart.setText(item.GetTitle());

			// The drill-down button appears only when GetHaschildren() is exactly 1.
			mHolder.hasMore.setVisibility( item.GetHaschildren() == 1 ? View.VISIBLE : View.GONE);
			mHolder.hasMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drilling in through the button moves down a level and loads it, but unlike
					// onItemClick it does not report the new path to the parent.
					refrushDate(item);
					requestDate(item.GetID());
				}
			});
			return convertView;
		}

		@Override
		public void onRefresh() {
			// A pull to refresh reloads the current level directly, without the wait indicator
			// that requestDate starts.
			mStatisticDepart.GetList(mPathList.get(mPathList.size() - 1).GetID());
		}

		@Override
		public void onLoadMore() {
			mStatisticDepart.RequestMore();
		}

		@Override
		public boolean hasMore() {
			return !mStatisticDepart.IsEnd();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row is read through the list's own adapter rather than this one, so the
			// position, which counts header rows, maps to the right item.
			final TStaticDepartItem item = (TStaticDepartItem) mlistView
					.getAdapter().getItem(position);
			// The pull-refresh header and the load-more footer rows hold no item.
			if (item == null) {
				return;
			}

			// Moves one level down into the tapped department, loads its children, and then
			// reports the new path and id to the parent.
			refrushDate(item);
			requestDate(item.GetID());

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < mPathList.size(); i++) {
				TStaticDepartItem tempItem = mPathList.get(i);
				if (tempItem != null) {
					builder.append(tempItem.GetTitle());
					if (i != mPathList.size() - 1) {
						builder.append("/");
					}
				}
			}

			String curId = mPathList.get(mPathList.size()-1).GetID();
			if (getParentFragment() instanceof CMMyStaticFragment && curId != null) {
				((CMMyStaticFragment) getParentFragment()).updateUIData(curId,
						builder.toString());
			}
		}
	}

	public void goTop() {
		// One entry means the root is already shown, so only a toast appears.
		if (mPathList.size() == 1) {
			Toast.makeText(getContext(), getString(R.string.alreadlyTop), Toast.LENGTH_SHORT).show();
		} else {
			// Resets the breadcrumb to the root alone and reloads it.
			mPathList.clear();
			mPathList.add(mRootItem);
			title.setText(mRootItem.GetTitle());
			requestDate(mRootItem.GetID());
		}
	}

	public void goUp() {
		if (mPathList.size() == 1) {
			Toast.makeText(getContext(), getString(R.string.alreadlyTop), Toast.LENGTH_SHORT).show();
		} else {
			// Drops the current level. Since size was above one, at least the parent remains, and
			// it becomes the shown and requested level.
			mPathList.remove(mPathList.size() - 1);
			if (mPathList.size() >= 1) {
				TStaticDepartItem item = mPathList.get(mPathList.size() - 1);
				requestDate(item.GetID());
				title.setText(item.GetTitle());
			}
		}
	}
}
