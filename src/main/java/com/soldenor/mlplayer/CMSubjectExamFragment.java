/*
 * Lists the exams of one subject, whose id comes from the arguments, with CMExamList as the data
 * source read by the adapter. onActivityCreated and onResume show the list's pull-refresh header.
 * onRefresh then asks CMExamList for the subject's exams, and OnUpdateDataFinish stops the
 * indicators and redraws the rows. A row shows score and completion time once an exam has been
 * taken, or else the required and completed counts. Tapping a row clears the shared exam UI data
 * in CMGlobal and pushes a CMSurveyMedelFragment for that exam.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;

import me.maxwin.view.XListView;

public class CMSubjectExamFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener {

	private CMExamList mExamlist; // 考试列表
	private String mStredit; // 课程ID
	private XListView mlistView = null; // 滚动列表对象
	private MyAdapter mEAdapter = null; // 自定义Adapter

	/**
	 * 创建本类Fragment对象
	 *
	 * @param id
	 *            配置ID
	 */
	public static CMSubjectExamFragment newInstance(String id) {
		CMSubjectExamFragment f = new CMSubjectExamFragment();

		Bundle args = new Bundle();
		args.putString("subjectID", id);
		f.setArguments(args);

		return f;
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater,
			@Nullable final ViewGroup container,
			@Nullable final Bundle savedInstanceState) {

		// 获得显示的视图
		View v = inflater.inflate(R.layout.list, container, false);

		// 返回视图
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 取得课程配置ID
		final Bundle arguments = getArguments();
		// Without arguments, setup stops here and mlistView stays null, which onResume's null
		// check then handles.
		if (arguments != null) {
			mStredit = arguments.getString("subjectID");
		} else {
			return;
		}

		// 界面标题
		getView().findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
		setTitle(getString(R.string.subjectexam_title));
		setLeftBack();
		// 生成考试列表对象
		if (mExamlist == null) {
			mExamlist = new CMExamList();
		}
		mExamlist.SetListener(this);

		// 获得滚动列表控件
		mlistView = (XListView) getView().findViewById(R.id.list);
		// 生成滚动列表适配器
		if (mEAdapter == null) {
			mEAdapter = new MyAdapter(getActivity());
		}

		// 重新设定适配器，其实是重新刷新LISTVIEW
		mlistView.setAdapter(mEAdapter);
		mlistView.setPullLoadEnable(true);
		mlistView.setPullRefreshEnable(true);
		mlistView.setXListViewListener(mEAdapter);
		mlistView.setOnItemClickListener(mEAdapter);
		// The empty layout appears whenever the adapter reports no rows.
		mlistView.setEmptyView(getEmptyLayout(1));

		// The first load is started only when there are no rows yet. It is posted so it runs after
		// the view is in place.
		if (mEAdapter.getCount() <= 0) {
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (mlistView != null) {
						startWait();
						mlistView.showHeadViewForRefresh();
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		// The refresh header is shown on every resume. mlistView is null only when the arguments
		// were missing.
		if (mlistView != null) {
			mlistView.showHeadViewForRefresh();
		}
		super.onResume();
	}

	public class ViewHolder {
		TextView detail;
		TextView text;
		TextView tag;
	}

	@Override
	public void onFragmentResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Any returning result, whatever its codes or data, shows the same short toast.
		Toast.makeText(getActivity(), this.getString(R.string.nocompletecourse),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnUpdateDataProgress(final int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(final int Result) {
		// The wait indicator is cancelled even when the view is gone; the list updates need the
		// view.
		cancelWait();

		if (getView() != null) {
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mEAdapter.notifyDataSetChanged();

			if (mlistView != null) {
				mlistView.setDividerHeight(1);
			}

			showCallbackMsg(Result);
		}
	}

	class MyAdapter extends BaseAdapter implements XListView.IXListViewListener,
			AdapterView.OnItemClickListener {

		private LayoutInflater mInflater = null;

		public MyAdapter(final Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows until the exam list object exists.
			return mExamlist != null ? mExamlist.size() : 0;
		}

		@Override
		public TExamListItem getItem(final int position) {
			TExamListItem item = mExamlist.get(position);

			return item;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			TExamListItem item = getItem(position);

			// detail is built as an HTML string and rendered with Html.fromHtml at the end.
			String detail = "";

			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.li_examlist,
						parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(com.emm.sdk.R.id.text);
				holder.detail = (TextView) convertView
						.findViewById(R.id.detail);

				holder.tag = (TextView) convertView.findViewById(R.id.tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(item.GetTitle());

			// 考试显示详情
			if (item.GetCurrNumber() > 0) {
				String mScores = item.GetTestscores();

				// An empty completion time is shown with the examjustnow text instead.
				if (item.GetCompletetime().equals("")) {
					detail = "，"
							+ getString(R.string.exam_examlist_detail3,
									getString(R.string.examjustnow));
				} else {
					detail = "，"
							+ getString(R.string.exam_examlist_detail3,
									item.GetCompletetime());
				}

				// A score string of "-1" is shown as "***".
				if (mScores.equals("-1")) {
					detail = getString(R.string.exam_examlist_detail2, "***")
							+ detail;
				} else {
					detail = getString(R.string.exam_examlist_detail2, mScores)
							+ detail;
				}

				// 是否已通过
				float score = Float.parseFloat(item.GetTestscores());
				if (score == -1) {
					holder.tag.setTextColor(getResources().getColor(
							R.color.text_important));
					holder.tag.setText(getString(R.string.exam_disable_marking));
				} else if (score >= item.GetPassmark()) {
					holder.tag.setTextColor(getResources().getColor(
							R.color.state_success));
					holder.tag.setText(getString(R.string.exam_disable_pass));
				} else {

					holder.tag.setTextColor(getResources().getColor(
							R.color.state_error));
					holder.tag.setText(getString(R.string.train_applied_nopass1));
				}

			} else { // 考试显示已考次数和可考次数
				// The second value is the number completed: 3 required with 1 uncompleted shows 3
				// and 2.
				detail = getString(R.string.exam_examlist_detail1,
						item.GetRequirecount(), item.GetRequirecount()
								- item.GetUncompletecount());

			}

			holder.detail.setText(Html.fromHtml(detail));

			return convertView;
		}

		// 下拉菜单HEAD
		@Override
		public void onRefresh() {
			// Reloads the exams for the subject id read from the arguments.
			mExamlist.GetExamListBySubject(mStredit);
		}

		// 下拉菜单FOOT，没有更多数据了不会再请求
		@Override
		public void onLoadMore() {
			// Once the list reports its end, load-more requests nothing further.
			if (hasMore()) {
				mExamlist.RequestMore();
			}
		}

		@Override
		public boolean hasMore() {
			return !mExamlist.IsEnd();
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			// The position is reduced by one for the pull-refresh header row at the top of the
			// list.
			TExamListItem item = getItem(position - 1);

			// 第一考试ID不为空，点击之前先考试ID清空
			CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
			CMGlobal.getInstance().mExamExeciseUIData.examelist = null;

			// 生产知识考核模拟考试频道
			final CMSurveyMedelFragment fragment = CMSurveyMedelFragment
					.newInstance(5, 3, item.GetID(), null);
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
		}
	}
}
