/*
 * Shows a statistics list of people with their course, exam and training counts, filtered by a
 * date range and a department, and lets the user change both. Both date buttons start at today.
 * loadStatisticData reads their text and the current department id and asks the CMStaticList for
 * rows. Its finish callback, OnUpdateDataFinish, then refreshes the XListView through
 * StatisticAdapter. A separate CMStaticDepartmentList supplies the default department and leads to
 * the child selector fragment, which slides in and out of statisticDepartmentContent. A department
 * picked there is held in stempDepartmentID by updateUIData and only takes effect at the next
 * search or refresh.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMStaticDepartmentList;
import com.soldenor.mlplayer.business.CMStaticList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TStaticItem;
import com.soldenor.mlplayer.ui.ChartUtils;
import com.soldenor.mlplayer.ui.datepicker.CustomDatePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import me.maxwin.view.XListView;

/**
 * 统计
 */
public class CMMyStaticFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {
	/**
	 * Bundle key that onCreate reads to get the page title.
	 */
	private static final String ARGS_TITLE = "title";

	/**
	 * Passes the bundle as fragment arguments, so the framework hands the title back if it
	 * recreates the fragment.
	 */
	public static CMMyStaticFragment newInstance(Bundle bd) {
		CMMyStaticFragment f = new CMMyStaticFragment();
		f.setArguments(bd);
		return f;
	}

	private String mTitle = null;
	private String sTitle = "";
	private CMStaticList mStatistic = null;
	private CMStaticDepartmentList mStatisticDepart = null;
	private XListView mlistView = null;
	private StatisticAdapter mAdapter = null;
	private TextView textDepartValue = null;
	private Button btnDateFrom = null;
	private Button btnDateTo = null;
	private Button btnSearch = null;
	private ViewGroup statisticDepartmentContent = null;
	/**
	 * Picks the branch used by the date dialog: "day", "week", "month" and "quart" each have a
	 * case, and any other value fills both buttons with a year range.
	 */
	private String currDate = "day";
	/**
	 * Handed to CustomDatePicker.setCurrMode each time the dialog is shown.
	 */
	private int currMode = 4;
	/**
	 * Set when the department label is tapped before departments are loaded, so the department
	 * callback opens the selector once data arrives; that callback resets it after every result.
	 */
	private boolean bShowChild = false;
	/**
	 * Id of the date button tapped last; it decides which button a "day" pick writes to and which
	 * title the dialog shows.
	 */
	int clickID = R.id.btnDateFrom;
	/**
	 * The dialog, its title and its picker are created on first use in showDatePickerDialog and
	 * reused afterwards.
	 */
	Dialog datePickerDialog = null;
	TextView dialogTitle = null;
	CustomDatePicker datePicker = null;

	private Animation mAnimation_Open;
	private Animation mAnimation_Close;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mTitle = getArguments().getString(ARGS_TITLE);

		}
	}

	LinearLayout datetitle;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_static, container,
				false);
		mlistView = (XListView) rootView.findViewById(R.id.list);
		textDepartValue = (TextView) rootView
				.findViewById(R.id.textDepartValue);
		btnDateFrom = (Button) rootView.findViewById(R.id.btnDateFrom);
		btnDateTo = (Button) rootView.findViewById(R.id.btnDateTo);
		btnDateFrom.setOnClickListener(dateOnClickListener);
		btnDateTo.setOnClickListener(dateOnClickListener);

		emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.GONE);
		datetitle = (LinearLayout) rootView.findViewById(R.id.datetitle);
		// INVISIBLE rather than GONE keeps the header's space in the layout until a non-empty
		// result shows it.
		datetitle.setVisibility(View.INVISIBLE);

		// Both ends default to today, so the first search covers a single day.
		String dateStr = ChartUtils.date2String(new Date());
		btnDateTo.setText(dateStr);
		btnDateFrom.setText(dateStr);
		btnDateFrom.setEnabled(true);
		btnDateTo.setEnabled(true);
		statisticDepartmentContent = (ViewGroup) rootView
				.findViewById(R.id.statisticDepartmentContent);
		btnSearch = (Button) rootView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadStatisticData();
			}
		});
		// Opens the selector at once when departments and the selector fragment both exist;
		// otherwise it requests the list and lets the department callback open it through
		// bShowChild.
		textDepartValue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mStatisticDepart != null && mStatisticDepart.size() > 0
						&& departmentFragment != null)
					openDepartContent();
				else {
					bShowChild = true;
					mStatisticDepart.GetList("");
				}
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(mTitle);

		// An existing CMStaticList is kept when the view is recreated, but the listener is set
		// again each time so results reach this fragment.
		if (mStatistic == null)
			mStatistic = new CMStaticList();
		mStatistic.SetListener(this);

		mAdapter = new StatisticAdapter(getContext());

		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(mAdapter);
		// The adapter also handles pull-to-refresh and load-more.
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);

		// The first search runs before the department callback has filled sDepartmentID, so it
		// uses whatever that field holds at this point.
		loadStatisticData();
		if (mStatisticDepart == null)
			mStatisticDepart = new CMStaticDepartmentList();
		// A separate listener keeps department results apart from this fragment's
		// OnUpdateDataFinish, which handles only statistics results.
		mStatisticDepart.SetListener(new IMCommon.IMUpdateDataListener() {

			@Override
			public void OnUpdateDataProgress(int nPercent) {

			}

			@Override
			public void OnUpdateDataFinish(int Result) {
				// The first department returned becomes the default selection. Its id, title and
				// child flag feed the next search and the selector fragment. A result that arrives after
				// the view is gone is not applied.
				if (mStatisticDepart.size() > 0 && getView() != null) {
					sDepartmentID = mStatisticDepart.get(0).GetID();
					sTitle = mStatisticDepart.get(0).GetTitle();
					sHaschildren = mStatisticDepart.get(0).GetHaschildren();
					textDepartValue.setText(sTitle);
					if (departmentFragment == null)
						initDepartmentFragment();
					if (bShowChild)
						getView().post(new Runnable() {

							@Override
							public void run() {
								openDepartContent();
							}
						});
				}

				bShowChild = false;
			}
		});
		// A list that already holds departments is not fetched again.
		if (mStatisticDepart != null && mStatisticDepart.size() <= 0)
			mStatisticDepart.GetList("");
	}

	// 选择部门
	private BaseFragment departmentFragment = null;

	/**
	 * Adds the selector fragment to statisticDepartmentContent as a child, built from the current
	 * department id, title and child flag. If the selector already exists, it is re-attached
	 * instead. commitAllowingStateLoss lets the commit go ahead even after the host has saved its
	 * state.
	 */
	private void initDepartmentFragment() {
		FragmentManager fg = getChildFragmentManager();
		FragmentTransaction ft = fg.beginTransaction();
		if (departmentFragment == null) {
			departmentFragment = CMStatisticSelectedDepartmentFragment
					.newInstance(sDepartmentID, sTitle,
							sHaschildren == 1 ? true : false);

			// 标记fragment
			String sTag = "";
			// The resulting tag is "CMStatisticFragment:content:" followed by the container's
			// numeric resource id.
			sTag = "CMStatisticFragment:" + "content" + ":"
					+ R.id.statisticDepartmentContent;
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.add(R.id.statisticDepartmentContent, departmentFragment, sTag);
		} else {
			ft.attach(departmentFragment);
		}

		ft.commitAllowingStateLoss();
		System.gc();
	}

	/**
	 * Child flag from the first department record; only the value 1 reaches the selector as true.
	 */
	int sHaschildren;
	// 统计信息
	private String sStartTime = "";
	private String sEndTime = "";
	private String sDepartmentID = "";
	/**
	 * Department chosen in the selector but not yet searched; loadStatisticData consumes it.
	 */
	private String stempDepartmentID = "";

	/**
	 * The range is read back from the button texts, so whatever the picker last wrote is what gets
	 * sent. A pending department replaces sDepartmentID once and is then cleared. For example,
	 * after picking department D2, this search and every later refresh use D2.
	 */
	private void loadStatisticData() {
		sStartTime = btnDateFrom.getText().toString();
		sEndTime = btnDateTo.getText().toString();
		if (!TextUtils.isEmpty(stempDepartmentID)) {
			sDepartmentID = stempDepartmentID;
			stempDepartmentID = "";
		}
		// The wait spinner is cancelled in OnUpdateDataFinish.
		startWait();
		mStatistic.GetList(sStartTime, sEndTime, sDepartmentID);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {

		// A result that arrives after the view is destroyed is dropped before any of the views
		// below are touched.
		if (getView() == null)
			return;

		cancelWait();
		// The adapter, header and empty layout change only on success. Refresh and load-more are
		// stopped, the wait spinner is cancelled and the message is shown for every result.
		mlistView.stopLoadMore();
		mlistView.stopRefresh();
		// Result 0 is treated as success.
		if (Result == 0) {
			mAdapter.notifyDataSetChanged();
			if (mAdapter.getCount() > 0) {
				datetitle.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
				datetitle.setVisibility(View.INVISIBLE);
			}
		}
		btnSearch.setEnabled(true);
		showCallbackMsg(Result);
	}

	/**
	 * Row views are cached in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		TextView name;
		TextView depart;
		TextView coursenum;
		TextView examnum;
		TextView trainnum;
	}

	/**
	 * Binds the rows of mStatistic to the list. Pull-to-refresh reruns the full search, and
	 * load-more asks the same list for the next page. Both end up in OnUpdateDataFinish.
	 */
	private class StatisticAdapter extends BaseAdapter implements
			XListView.IXListViewListener, AdapterView.OnItemClickListener {

		private WeakReference<Context> mWeakCxt = null;
		private LayoutInflater mInflater = null;
		Context mContext = null;

		public StatisticAdapter(Context context) {
			mContext = context;
			mWeakCxt = new WeakReference<Context>(context);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows while no list object exists.
			return mStatistic == null ? 0 : mStatistic.size();
		}

		@Override
		public Object getItem(int position) {
			return mStatistic.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// its holder is stored.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.li_static_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.depart = (TextView) convertView.findViewById(R.id.depart);
				holder.coursenum = (TextView) convertView
						.findViewById(R.id.coursenum);
				holder.examnum = (TextView) convertView
						.findViewById(R.id.examnum);
				holder.trainnum = (TextView) convertView
						.findViewById(R.id.trainnum);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			final ViewHolder fh = holder;
			// The item is captured for the click listeners. The listeners are replaced on every
			// bind, so a recycled row opens the item it now shows.
			final TStaticItem item = (TStaticItem) getItem(position);
			fh.name.setText(item.GetName());
			fh.depart.setText(item.GetDepartment());
			fh.coursenum.setText(String.valueOf(item.GetCourseCount()));
			fh.examnum.setText(String.valueOf(item.GetExamCount()));
			fh.trainnum.setText(String.valueOf(item.GetTrainCount()));
			// A zero count disables its cell and greys it out, so tapping it does not open a
			// detail page; for example, an exam count of 0 leaves examnum unclickable.
			fh.coursenum.setEnabled(item.GetCourseCount() > 0);
			fh.coursenum
					.setTextColor(item.GetCourseCount() > 0 ? getActivity()
							.getResources().getColor(R.color.static_item)
							: getActivity().getResources().getColor(
									R.color.state_null));
			fh.examnum.setEnabled(item.GetExamCount() > 0);
			fh.examnum.setTextColor(item.GetExamCount() > 0 ? getActivity()
					.getResources().getColor(R.color.static_item) : getActivity().getResources().getColor(R.color.state_null));
			fh.trainnum.setEnabled(item.GetTrainCount() > 0);
			fh.trainnum.setTextColor(item.GetTrainCount() > 0 ? getActivity().getResources().getColor(
					R.color.static_item) : getActivity().getResources().getColor(R.color.state_null));
			// 点击课程
			fh.coursenum.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Course and exam cells open CMLearnDetailsFragment with the row id and a type
					// string. This relies on the host activity being a BaseActivity.
					CMLearnDetailsFragment f = CMLearnDetailsFragment
							.newInstance(item.GetID(), "course");
					((BaseActivity) getActivity()).PushFragmentToDetails(f);
				}
			});

			// 点击考试
			fh.examnum.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CMLearnDetailsFragment f = CMLearnDetailsFragment
							.newInstance(item.GetID(), "exam");
					((BaseActivity) getActivity()).PushFragmentToDetails(f);
				}
			});

			// 点击培训
			fh.trainnum.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The training cell opens a ranking-style fragment instead of the learn
					// details page.
					CMRankTrainFragment f = CMRankTrainFragment.newInstance(
							item.GetID(), "train");
					((BaseActivity) getActivity()).PushFragmentToDetails(f);
				}
			});

			return convertView;
		}

		/**
		 * Whole-row taps do nothing; only the three count cells respond.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onRefresh() {
			loadStatisticData();
		}

		@Override
		public void onLoadMore() {
			// New rows are appended inside mStatistic, and the shared finish callback refreshes
			// the adapter.
			mStatistic.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// XListView asks this to decide whether load-more is still offered.
			return !mStatistic.IsEnd();
		}
	}

	/**
	 * Called with the department chosen in the selector. It closes the panel and shows the new
	 * title, but keeps the id pending until the next loadStatisticData.
	 */
	public void updateUIData(String id, String title) {
		closeDepartContent();
		stempDepartmentID = id;
		sTitle = title;
		textDepartValue.setText(sTitle);
	}

	/**
	 * Returns a full-width dialog pinned to the bottom edge, sized to its content, dismissed by a
	 * touch outside, and using the bottom slide animation style.
	 */
	public Dialog createBottomDialog(Context cxt, View contentView) {
		Dialog dialog = new Dialog(cxt, R.style.FullHeightDialog);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(contentView);

		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

		window.setWindowAnimations(R.style.popwin_anim_bottom);
		return dialog;
	}

	/**
	 * 打开机构列表
	 */
	public void openDepartContent() {
		// The open animation is built once and reused. Its listener makes the panel visible when
		// the slide starts and clears the animation when it ends.
		if (mAnimation_Open == null) {

			mAnimation_Open = AnimationUtils.loadAnimation(getActivity(),
					R.anim.y_translate_down);
			mAnimation_Open.setFillAfter(false);
			mAnimation_Open.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (getView() != null)
						statisticDepartmentContent.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (getView() != null)
						statisticDepartmentContent.clearAnimation();
				}
			});
		}
		// Any slide already running is cleared first, so the new one starts from its beginning.
		statisticDepartmentContent.clearAnimation();
		statisticDepartmentContent.startAnimation(mAnimation_Open);
	}

	/**
	 * 关闭机构列表
	 */
	public void closeDepartContent() {
		// The close animation is also built once; the panel is set GONE only when the slide has
		// finished, so it stays visible while sliding out.
		if (mAnimation_Close == null) {

			mAnimation_Close = AnimationUtils.loadAnimation(getActivity(),
					R.anim.y_translate_one);
			mAnimation_Close.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (getView() != null) {
						statisticDepartmentContent.setVisibility(View.GONE);
						statisticDepartmentContent.clearAnimation();
					}
				}
			});
			mAnimation_Close.setFillAfter(false);
		}
		statisticDepartmentContent.clearAnimation();
		statisticDepartmentContent.startAnimation(mAnimation_Close);
	}

	private View.OnClickListener dateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped button is recorded before the dialog opens, because the dialog title and
			// the "day" result depend on it.
			clickID = v.getId();
			showDatePickerDialog();
		}
	};

	/**
	 * Builds the bottom date dialog on first use and reuses it. Every call resets the title from
	 * currDate and clickID and applies currMode before showing.
	 */
	private void showDatePickerDialog() {
		if (datePickerDialog == null) {
			final View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.ui_date_picker, null);
			datePickerDialog = createBottomDialog(getActivity(), view);
			dialogTitle = (TextView) view.findViewById(com.emm.sdk.R.id.title);
			datePicker = (CustomDatePicker) view
					.findViewById(R.id.datePicker);
			datePicker.init(null);
			view.findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							datePickerDialog.dismiss();
						}
					});

			view.findViewById(R.id.btnEnter).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The picker month is 1-based while Calendar months are 0-based, hence
							// month - 1; for example, picker month 3 becomes Calendar index 2,
							// which is March.
							int year = datePicker.getYear();
							int month = datePicker.getMonth();
							int day = datePicker.getDay();
							int quart = datePicker.getQuart();

							Calendar calendar = Calendar.getInstance();
							calendar.set(year, month - 1, day);
							// In "day" mode only the tapped button changes. The other modes fill
							// both buttons from one range string.
							switch (currDate) {
							case "day":
								if (clickID == R.id.btnDateFrom) {
									btnDateFrom.setText(ChartUtils.date2String(calendar
											.getTime()));
								} else {
									btnDateTo.setText(ChartUtils.date2String(calendar
											.getTime()));
								}
								break;
							case "week":
								String dates = ChartUtils.getWeekFromDate(calendar
										.getTime());
								// The range string is split on "-": the first part goes to the
								// start button and the second to the end button.
								String[] dateStrs = dates.split("-");
								btnDateFrom.setText(dateStrs[0]);
								btnDateTo.setText(dateStrs[1]);
								break;
							case "month":
								String m = ChartUtils.getMonthStr(year, month - 1);
								String[] mstrs = m.split("-");
								btnDateFrom.setText(mstrs[0]);
								btnDateTo.setText(mstrs[1]);
								break;
							case "quart":
								String q = ChartUtils.getQuartStrs(year, quart);
								String[] qstrs = q.split("-");
								btnDateFrom.setText(qstrs[0]);
								btnDateTo.setText(qstrs[1]);
								break;
							default:
								String y = ChartUtils.getYearStrs(year);
								String[] ystrs = y.split("-");
								btnDateFrom.setText(ystrs[0]);
								btnDateTo.setText(ystrs[1]);
								break;
							}
							datePickerDialog.dismiss();
						}
					});
		}
		// The title is chosen on every show, because clickID may have changed since the dialog was
		// built.
		switch (currDate) {
		case "day":
			if (clickID == R.id.btnDateFrom) {
				dialogTitle.setText(R.string.chart_date_pick_1);
			} else {
				dialogTitle.setText(R.string.chart_date_pick_2);
			}
			break;
		case "week":
			dialogTitle.setText(R.string.chart_date_pick_3);
			break;
		case "month":
			dialogTitle.setText(R.string.chart_date_pick_4);
			break;
		case "quart":
			dialogTitle.setText(R.string.chart_date_pick_5);
			break;
		default:
			dialogTitle.setText(R.string.chart_date_pick_6);
			break;
		}
		datePicker.setCurrMode(currMode);
		datePickerDialog.show();
	}
}
