/*
 * Shows one action plan's detail. It displays the title, the total and complete counts, the
 * description, and a read-only list of stages parsed from the plan's tab list string. A button,
 * labelled by completion state, opens CMActionPlanFragment. The train id, plan id and title arrive
 * as arguments from newInstance. onActivityCreated wires the views and registers this fragment as
 * CMPlanList's listener, and onResume requests the plan by id. OnUpdateDataFinish then redraws
 * through updateView and toasts the result.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMPlanList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TPlanListItem;
import com.soldenor.mlplayer.ui.ListViewNoScroll;

import java.util.ArrayList;
import java.util.List;

public class CMActionPlanDetailFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener {
	ListViewNoScroll mStageList;
	String mTrainId = "";
	String mPlanId = "";
	String mTitle = "";
	CMPlanList planList;
	LinearLayout contentLayout = null;
	TextView title = null;
	TextView mDesc = null;
	TextView mPlanDesc = null;
	MyAdapter myAdapter;
	private Button button = null;

	public static CMActionPlanDetailFragment newInstance(String trainid,
			String planid, String title) {
		CMActionPlanDetailFragment f = new CMActionPlanDetailFragment();

		Bundle b = new Bundle();
		// These keys are read back in onCreate and must match there.
		b.putString("trainid", trainid);
		b.putString("planid", planid);
		b.putString("title", title);

		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			mTrainId = bd.getString("trainid");
			mPlanId = bd.getString("planid");
			mTitle = bd.getString("title");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_play_detail, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(mTitle);
		// planList is created only when null, so data already loaded survives a view re-creation
		// and is drawn by the updateView call below.
		if (planList == null)
			planList = new CMPlanList();
		// Registering here routes the load result to OnUpdateDataFinish.
		planList.SetListener(this);

		contentLayout = (LinearLayout) getView().findViewById(com.seldarex.emm.load.R.id.content);
		contentLayout.setTag(contentLayout.getChildCount());
		button = (Button) getView().findViewById(R.id.button);
		title = (TextView) getView().findViewById(com.emm.sdk.R.id.title);
		mDesc = (TextView) getView().findViewById(R.id.numdesc);
		mPlanDesc = (TextView) getView().findViewById(R.id.plandesc);
		mStageList = (ListViewNoScroll) getView().findViewById(R.id.stagelist);
		mStageList.setFocusable(false);
		mStageList.setEnabled(false);
		mStageList.setClickable(false);
		myAdapter = new MyAdapter(getContext());
		updateView();
	}

	public static class ViewHolder {
		TextView title;
	}

	public class MyAdapter extends BaseAdapter {
		Context txt;
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			txt = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 until updateView has built mTabTitles.
			return mTabTitles == null ? 0 : mTabTitles.size();
		}

		@Override
		public TabBean getItem(int position) {
			return mTabTitles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_stage, parent,
						false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.stage_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row shows the stage title, start time and end time through the
			// plan_list_detail_item format, rendered as HTML.
			holder.title.setText(Html.fromHtml(getString(
					R.string.plan_list_detail_item, getItem(position).title,
					getItem(position).starttime, getItem(position).endtime)));

			return convertView;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The plan is fetched again on every resume, so counts and labels update after returning
		// from the opened plan screen.
		if (planList != null)
			planList.GetPlanById(mPlanId, mTrainId);
	}

	String mTabList = "";

	public void updateView() {
		// Returns early until data arrives. Only the first plan in the list is shown.
		if (planList == null || planList.size() == 0)
			return;

		TPlanListItem mPlanItem = planList.get(0);

		title.setText(mPlanItem.GetTitle());
		mDesc.setText(Html.fromHtml(getString(R.string.plan_detail,
				mPlanItem.GetTotalCount(), mPlanItem.GetCompleteCount())));

		int isComplete = mPlanItem.GetIsComplete();

		// 0 gives start, 1 gives continue, and any other value gives view.
		if (0 == isComplete) {
			button.setText(R.string.plan_start);
		} else if (1 == isComplete) {
			button.setText(R.string.plan_goon);
		} else {
			button.setText(R.string.plan_look);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is what onFragmentResult checks for.
				BaseFragment fg = CMActionPlanFragment.newInstance(mTrainId,mPlanItem.GetTablist(),mPlanItem.GetTitle());
				if (fg != null)
					((BaseActivity)getActivity()).startDialogFragmentForResult(fg,1,CMActionPlanDetailFragment.this);
			}
		});

		mTabList = mPlanItem.GetTablist();
		
			 if (mTabTitles == null) {
				mTabTitles = new ArrayList<TabBean>();
			}

			// Clearing first stops repeated loads from appending duplicate stages.
			mTabTitles.clear();
			contentLayout.setVisibility(View.VISIBLE);

			// The tab list has five '|' sections in this order: titles, start times, end times,
			// ids and statuses. Each section is comma-separated. "A,B|s1,s2|e1,e2|1,2|0,1" gives
			// two stages. The limit -1 keeps empty entries, so "A,," yields three titles.
			String[] tabStrs = mTabList.split("\\|", -1);
			// Missing sections are padded with empty strings. For example, "A,B|s1,s2" gives
			// sections 2 to 4 as "", each splitting to one empty entry. Two titles against one id
			// then fail the check below, and no stages are listed.
			if (tabStrs.length < 5) {
				String[] padded = {"", "", "", "", ""};
				System.arraycopy(tabStrs, 0, padded, 0, tabStrs.length);
				tabStrs = padded;
			}
			String[] tabTitles = tabStrs[0].split(",", -1);
			String[] tabStartTimes = tabStrs[1].split(",", -1);
			String[] tabEndTimes = tabStrs[2].split(",", -1);
			String[] tabIDs = tabStrs[3].split(",", -1);
			String[] tabStatus = tabStrs[4].split(",", -1);
			// 防止页面与数据不匹配
			if (tabTitles.length == tabIDs.length
					&& tabStartTimes.length >= tabTitles.length
					&& tabEndTimes.length >= tabTitles.length
					&& tabStatus.length >= tabTitles.length) {
				// Reached only when titles and ids have equal length and the other sections are at
				// least as long. Extra times or statuses are ignored.
				for (int i = 0; i < tabTitles.length; i++) {
					TabBean bean = new TabBean();
					bean.title = tabTitles[i];
					bean.starttime = tabStartTimes[i];
					bean.endtime = tabEndTimes[i];
					bean.id = tabIDs[i];
					bean.status = tabStatus[i];
					mTabTitles.add(bean);
				}
				mStageList.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();
			} else {
				// On a mismatch mTabTitles is already empty. An attached adapter therefore clears
				// its rows, and if none was attached, nothing is shown.
				myAdapter.notifyDataSetChanged();
			}

		// An empty description is replaced by the justempty string after the description label.
		mPlanDesc.setText(this.getString(com.emm.sdk.R.string.description)
				+ (mPlanItem.GetDescription().equals("") ? getString(R.string.justempty)
						: mPlanItem.GetDescription()));

	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	public List<TabBean> mTabTitles;

	public static class TabBean {
		String title;
		String starttime;
		String endtime;
		String id;
		String status;
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		// The load can finish after the view is gone. In that case the redraw and toast are
		// skipped, but the loading panel is still hidden first.
		if (getView() == null)
			return;

		updateView();
		showCallbackMsg(Result);
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen too when the plan screen opened with request 1 returns RESULT_OK
		// (-1).
		if(requestCode==1&&resultCode==-1){
			finish();
		}
	}


}
