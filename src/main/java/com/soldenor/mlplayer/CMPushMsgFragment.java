/*
 * Shows a list of push messages that can be refreshed by pulling down and extended by loading
 * more, and opens a detail screen when a message is tapped. The fragment creates a CMPushMsg in
 * onActivityCreated, registers itself as its update listener, and passes it to PushMsgAdapter. The
 * adapter draws rows straight from that object and forwards refresh and load-more gestures to
 * RequestMessage and RequestMore. When the object reports through OnUpdateDataFinish, the list
 * stops its indicators and redraws. A tap marks the item read, sends it to Update, and chooses a
 * target screen by substring tests on the item's type.
 */
package com.soldenor.mlplayer;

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
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TPushItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.swipe.SwipeMenuListView;
import com.soldenor.mlplayer.utils.LogUtils;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

public class CMPushMsgFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	/**
	 * The title is stored under "title" so that initView can read it back. A fragment built
	 * without this factory keeps its default title.
	 */
	public static CMPushMsgFragment newInstance(String title) {
		CMPushMsgFragment f = new CMPushMsgFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list_swipe, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mPushMsg must exist before initView runs, because the adapter is built from it and the
		// click handlers use it.
		mPushMsg = new CMPushMsg();
		mPushMsg.SetListener(this);
		initView();
	}

	@Override
	public void onDestroyView() {
		// Detaching the listener before cancelling ends the link made in onActivityCreated.
		// Callbacks that still arrive are caught by the getView() check in OnUpdateDataFinish.
		mPushMsg.SetListener(null);
		mPushMsg.Cancel();
		mPushMsg = null;
		super.onDestroyView();
	}

	private void initView() {
		Bundle extras = getArguments();
		if (extras != null) {
			String title = extras.getString("title");
			setTitle(title);
		}
		this.setLeftBack();
		this.setRightNaviNone();
		this.setRightOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPushMsg.ClearCache();

			}
		});
		// getView() is non-null here because onActivityCreated runs after onCreateView has
		// returned the inflated layout.
		mListView = (SwipeMenuListView) getView().findViewById(R.id.list);
		mAdapter = new PushMsgAdapter(getActivity(), mPushMsg);
		mListView.setAdapter(mAdapter);

		mListView.setXListViewListener(mAdapter);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		// Posting defers showing the refresh header until this callback has returned and the list
		// is attached.
		getView().post(new Runnable() {

			@Override
			public void run() {
				mListView.showHeadViewForRefresh();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read through parent.getAdapter(), so the list's own adapter maps the
				// position. A null result is skipped.
				TPushItem match = (TPushItem) parent.getAdapter().getItem(position);
				if (null != match) {
					String cmdType = match.GetType();
					String cmdID = match.GetKey();
					LogUtils.e("info---->type", cmdType);
					LogUtils.e("info----cmdID", cmdID);
					// The message is read once it is opened; the server keeps the read state.
					match.SetIsRead(true);
					mPushMsg.Update(match);
					// Branch order matters because every test is a case-sensitive substring match.
					// "ActivityApply" must be tested before "Activity", and "trainclass_plan" is
					// kept out of the trainclass branch. Types such as "position_course" and
					// "coursecommentreply" are taken by earlier branches before the general
					// "course" test.
					if (cmdType.contains("position_course"))// 个人任务单
					{
						BaseFragment fragment = CMWorkingFragment.newInstance(getString(R.string.mywork));
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("trainclass") && !cmdType.contains("trainclass_plan"))// 培训班
					{
						BaseFragment fragment = CMMyTrainTabStripFragment.newInstance(cmdID, 1, false);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("item_category"))// 分类
					{
				
					} else if (cmdType.contains("coursecommentreply"))// 评论
					{
						Bundle args = new Bundle();
						args.putString("mid", cmdID);
						args.putString("sflag", "course");
						BaseFragment fragment = CMCommentRepalyListFragment.newInstance(args);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("ActivityApply"))// 活动
					{
						BaseFragment fragment = CMActivityApplyInfoFragment.newInstance(cmdID, 1, -1);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("Activity"))// 活动
					{
							BaseFragment fragment = CMMyActivityTabStripFragment.newInstance(cmdID, 1, false);
							((BaseActivity) getActivity()).PushFragmentToDetails(fragment);					
					} else if (cmdType.contains("apply"))// 培训班报名
					{
						BaseFragment fragment = CMApplyInfoFragment.newInstance(cmdID, 1,-1);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("signin"))// 签到
					{
						BaseFragment fragment = CMSignInfoFragment.newInstance(cmdID, 1,-1,0);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("course"))// 课程
					{
						// Shared state in CMGlobal is set to null before the screen is pushed with
						// only cmdID to identify the content.
						CMGlobal.getInstance().mBrowserUIData.item = null;
						BaseFragment fragment=CMCourseInfoFragment.newInstance( -1,cmdID,1);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					} else if (cmdType.contains("news"))// 新闻
					{
						BaseFragment fragment = CMWmlFragment.newInstance(cmdID, null, null, "news");
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);

					} else if (cmdType.contains("exam"))// 考试
					{
						// The exam and survey branches both open CMSurveyMedelFragment and differ
						// only in the second argument, 3 or 1. Each clears its own shared fields
						// first.
						CMGlobal.getInstance().mExamExeciseUIData.examelist=null;
						CMGlobal.getInstance().mExamExeciseUIData.examitem=null;
						CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1, 3, cmdID, null);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);

					} else if (cmdType.contains("survey"))// 问卷
					{
						CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
						CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1, 1, cmdID, null);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					}

					else if (cmdType.contains("qa"))// 问题
					{
						CMGlobal.getInstance().mQaUIData.item = null;
						CMGlobal.getInstance().mQaUIData.qaList = null;
						BaseFragment fragment = CMQDetailFragment.newInstance(cmdID);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					}
					else if (cmdType.contains("trainclass_plan"))// 培训班
					{
						
						
						String mTrainInnerId = "";
						String mStudyPlanQueId="";
						// cmdID carries two ids joined by an underscore. For example, "12_7" gives
						// "12" and "7", while "12" leaves the second id empty. split never returns
						// null elements, so the ids[0] check always passes.
						String[] ids=cmdID.split("_");
						if (ids[0] != null) {
							mTrainInnerId = ids[0];
						}
						if (ids.length > 1 && ids[1] != null) {
							mStudyPlanQueId = ids[1];
						}

						BaseFragment fm = CMActionPlanDetailFragment.newInstance(mTrainInnerId, mStudyPlanQueId,getString(R.string.survey));						
						((BaseActivity) getActivity()).PushFragmentToDetails(fm);
					}
					
				}

			}
		});
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// When the view has been destroyed, mListView belongs to a layout that is gone, so nothing
		// is touched.
		if (getView() == null) {
			return;
		}
		// Both indicators are stopped because this single callback ends either a refresh or a
		// load-more request.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		showCallbackMsg(Result);

	}

	/**
	 * mPushMsg is non-null only between onActivityCreated and onDestroyView.
	 */
	private CMPushMsg mPushMsg;
	private PushMsgAdapter mAdapter;
	private SwipeMenuListView mListView;

	/**
	 * The adapter keeps no copy of the rows, so counts and items always reflect CMPushMsg's
	 * current contents. notifyDataSetChanged must follow every change. The context is held weakly
	 * so the adapter does not keep the activity alive.
	 */
	public static class PushMsgAdapter extends BaseAdapter implements XListView.IXListViewListener {
		private WeakReference<Context> cxt = null;
		private CMPushMsg mPushMsg = null;

		public PushMsgAdapter(Context cxt, CMPushMsg mPushMsg) {
			this.cxt = new WeakReference<Context>(cxt);
			this.mPushMsg = mPushMsg;
		}

		@Override
		public int getCount() {
			return mPushMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return mPushMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Because the id is the position, ids change whenever the list is refreshed.
			return position;
		}

		@Override
		public void onRefresh() {
			mPushMsg.RequestMessage();

		}

		@Override
		public void onLoadMore() {
			if (mPushMsg != null) {
				mPushMsg.RequestMore();
			}
		}
		@Override
		public boolean hasMore() {
			// Returning the inverse of IsEnd lets the list stop offering load-more once the last
			// page has arrived.
			return !mPushMsg.IsEnd();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Its child views are
			// looked up once and cached in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(cxt.get()).inflate(R.layout.li_pushmsg, parent, false);

				holder = new ViewHolder();

				holder.textMsg = (TextView) convertView.findViewById(R.id.textMsg);
				holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
				holder.imgRead = (ImageView) convertView.findViewById(R.id.imgRead);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TPushItem item = mPushMsg.get(position);
			// Rows are recycled, so the selected state is set on every bind instead of being
			// carried over from the previous item; the dot is selected once the message is read.
			holder.imgRead.setSelected(item.GetIsRead());
			// The message text and date get fixed selected states on every bind, so a recycled row
			// carries no leftover state.
			holder.textMsg.setSelected(false);
			holder.textDate.setSelected(true);

			holder.textMsg.setText(item.GetMsg());
			holder.textDate.setText(item.GetPubDate());

			return convertView;
		}

		public static class ViewHolder {
			ImageView imgRead;
			TextView textMsg;
			TextView textDate;
		}
	}
	int currIndex = 0;

}
