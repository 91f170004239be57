/*
 * Shows an answer sheet for a CMWrongQuestion exercise: a styled summary line above a grid with
 * one numbered cell per question. When nType is 1 it is in review mode, showing the done count,
 * the right count and an accuracy percentage, with a restart button that clears the answers. Any
 * other nType puts it in exam mode, showing the total, done count and time, with a commit button.
 * commit() starts mExecise.Commit(), and the result comes back through OnRequestFinish, because
 * this fragment registers itself with SetListener. Tapping a grid cell stores that index on the
 * shared exercise and closes the fragment.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.text.NumberFormat;

public class CMAnswerSheetFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, IMCommon.IMSimpleResultListener {
	private GridViewAdapter gridvAdpter = null;
	private GridView gridview = null;
	/**
	 * Exercise shared with the caller; every step in onActivityCreated and the adapter reads from
	 * it.
	 */
	private CMWrongQuestion mExecise = null;
	/**
	 * 1 selects review mode; every other value selects exam mode, both in onActivityCreated and in
	 * the adapter's cell styling.
	 */
	private int nType = 0;
	/**
	 * Treated as seconds: split into minutes and seconds for display, and a negative value selects
	 * a separate message.
	 */
	private int time = 0;
	/**
	 * Passed to GetRightCountExcise in review mode and used as the ID of the failed-list entry
	 * after a commit.
	 */
	private String strId = "";
	private TextView mTextone = null;

	/**
	 * Leaves mExecise null, so onActivityCreated finishes the fragment at once.
	 */
	public CMAnswerSheetFragment() {
	}

	public CMAnswerSheetFragment(CMWrongQuestion m_pExamExercise, int type,
			String id, int duration) {
		this.mExecise = m_pExamExercise;
		this.nType = type;
		this.strId = id;
		this.time = duration;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_exam_answer_sheet, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every later step dereferences mExecise, so without one the sheet cannot be built.
		if (mExecise == null) {
			finish();
			return;
		}
		setTitle(R.string.endexercise);
		setLeftBack();
		int ncount = 0;
		int mRightcount = 0;
		SpannableStringBuilder oneStyle = null;
		mTextone = (TextView) getView().findViewById(R.id.exam_textviewone);
		ncount = mExecise.GetDoneCount();
		if (nType == 1) {// 查看答案
			setRightNaviNone();
			Button button = (Button) getView().findViewById(
					R.id.rightbuttonexecise);
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.restart));
			// 完成X道
			oneStyle = new SpannableStringBuilder(String.format(
					getString(R.string.sheetnum), ncount));
			// Colors a run that starts at a fixed offset of 6 in the formatted text and is as long
			// as the count's digits; for example, a count of 12 colors characters 6 and 7.
			oneStyle.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.text_important)), 6,
					String.valueOf(ncount).length() + 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 回答正确X道
			CMExercise excise = new CMExercise();
			// The right count comes from a new CMExercise looked up by strId, not from mExecise.
			mRightcount = excise.GetRightCountExcise(strId);
			SpannableStringBuilder twoStyle = new SpannableStringBuilder(
					String.format(getString(R.string.sheetrightnum),
							mRightcount));
			twoStyle.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.text_important)), 2,
					String.valueOf(mRightcount).length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			oneStyle.append(twoStyle);
			// 正确率显示
			if (ncount > 0) {
				// For example, 3 right of 4 done gives 0.75, which the percent format with at
				// least two fraction digits renders as 75.00 percent.
				double mRcount = mRightcount * 1.00 / (ncount * 1.00);
				NumberFormat number = NumberFormat.getPercentInstance();
				number.setMinimumFractionDigits(2);
				String str = number.format(mRcount);
				SpannableStringBuilder mRight = new SpannableStringBuilder(
						String.format(getString(R.string.exciseright1), str));
				mRight.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.text_important)), 3, str.length() + 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				oneStyle.append(mRight);
			} else {
				// With nothing done, the division is skipped and a fixed zero percentage text is
				// shown instead.
				String str = "0.00%";
				SpannableStringBuilder mRightp = new SpannableStringBuilder(
						String.format(getString(R.string.exciseright1), str));
				mRightp.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.text_important)), 3, str.length() + 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				oneStyle.append(mRightp);
			}
			mTextone.setText(oneStyle);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mAlertDialog = new SweetAlertDialog(getActivity(), 3)
							.setTitleText(
									getString(R.string.restartexercisetitle))
							.setContentText(null)
							.setCancelText(getString(com.emm.sdk.R.string.cancel))
							.setConfirmText(getString(R.string.restart))
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sweetAlertDialog) {
											// The result 3 is set and the fragment closed only
											// when ClearAnswer succeeds; the dialog is dismissed
											// either way.
											if (mExecise.ClearAnswer()) {
												((BaseActivity) getActivity())
														.setFragmentResult(3);
												finish();
											}
											sweetAlertDialog.dismiss();
										}
									});
					mAlertDialog.show();
				}

			});
		} else {
			// Registers this fragment so that OnRequestFinish receives the commit result; review
			// mode never commits, so it does not register.
			mExecise.SetListener(null, this);
			setRightNaviNone();
			Button button = (Button) getView().findViewById(
					R.id.rightbuttonexecise);
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.sheetcommitexam));
			String strOne = String.format(getString(R.string.sheetexamnum),
					mExecise.size());
			int mCount = mExecise.GetDoneCount();
			SpannableStringBuilder mStyle = new SpannableStringBuilder(
					String.format(getString(R.string.sheetexamfinishnum),
							mCount));
			// The offset 2 is relative to the done-count text alone; the insert below shifts the
			// span along with that text.
			mStyle.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.text_important)), 2,
					String.valueOf(mCount).length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mStyle.insert(0, strOne);

			// For example, time 125 gives 2 minutes and 5 seconds.
			int timeminute = time / 60;
			int timemilion = time - timeminute * 60;
			if (time < 0) {
				mStyle.append(getString(R.string.sheetexamtime1));
			} else {
				// Under one minute, timemilion already equals time, so this passes 0 and the raw
				// seconds.
				if (timeminute < 1) {
					mStyle.append(String.format(getString(R.string.sheetexamtime),0,
							time));
				} else {
					mStyle.append(String.format(getString(R.string.sheetexamtime),
							timeminute, timemilion));
				}
			}
			mTextone.setText(mStyle);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialog = new SweetAlertDialog(getActivity(), 3)
							.setTitleText(
									getString(R.string.comfirmcommitexam))
							.setContentText(null)
							.setCancelText(getString(com.emm.sdk.R.string.cancel))
							.setConfirmText(getString(R.string.commitexam1))
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sweetAlertDialog) {
											commit(sweetAlertDialog);
										}
									});
					mAlertDialog.show();
				}
			});
		}

		// The grid is looked up through the activity's view hierarchy, not through getView().
		gridview = (GridView) getActivity().findViewById(R.id.exam_gridview);
		// The adapter is built once and reused if onActivityCreated runs again.
		if (gridvAdpter == null) {
			gridvAdpter = new GridViewAdapter(getActivity(), nType);
		}
		gridview.setAdapter(gridvAdpter);
		gridvAdpter.loadata(nType);
		gridview.setOnItemClickListener(this);
	}

	/**
	 * Starts the asynchronous commit and turns the open dialog into a progress state; the outcome
	 * arrives in OnRequestFinish. The retry dialog also calls this method, passing itself.
	 */
	private void commit(SweetAlertDialog sweetAlertDialog) {
		if (mExecise != null) {
			// 提交试卷
			mExecise.Commit();
			sweetAlertDialog.setTitleText(getString(R.string.committing))
					.changeAlertType(5);
			sweetAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a request that is still in flight.
					if (mExecise.IsRunning()) {
						mExecise.Cancel();
					}
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class ViewHolder {
		TextView textview;
	}

	/**
	 * nCount stores the mode value passed to the constructor, not a number of items.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private int nCount = 0;

		public GridViewAdapter(Context c, int nType) {
			nCount = nType;
			mInflater = LayoutInflater.from(c);
		}

		public void loadata(int nType) {

		}

		@Override
		public int getCount() {
			// The grid has one cell per question in the exercise.
			return mExecise == null ? 0 : mExecise.size();
		}

		@Override
		public Object getItem(int position) {
			// Each call builds a new TQuestionItem that GetQuestionItem fills; with no exercise it
			// returns null.
			TQuestionItem mItem = null;
			if (mExecise == null) {
				return mItem;
			}
			mItem = new TQuestionItem();
			mExecise.GetQuestionItem(position, mItem);
			return mItem;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				// Recycled cells reuse the ViewHolder stored in their tag, which avoids calling
				// findViewById again.
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(
						R.layout.li_exam_answer_sheet, parent, false);
				holder = new ViewHolder();
				holder.textview = (TextView) convertView
						.findViewById(R.id.gridtext);
				convertView.setTag(holder);
			}
			// Cells are labeled starting from 1, so position 0 shows "1".
			holder.textview.setText(String.valueOf(position + 1));
			TQuestionItem mItem = (TQuestionItem) getItem(position);
			if (nCount == 1) {
				int drawId = 0;
				// Types 4 and 5 are judged by comparing the answer strings; other types are judged
				// by isOptionAnswerRight. Correct answers get the right background, incorrect
				// checked answers the wrong background, and anything else the neutral one.
				if (mItem.GetType() == 4 || mItem.GetType() == 5) {
					if (mItem.GetRightAnswer().equals(mItem.GetAnswer())) {
						drawId = R.drawable.li_answersheetright_bg;
					} else {
						if (mItem.GetsChecked()) {
							drawId = R.drawable.li_answersheetwrong_bg;
						} else {
							drawId = R.drawable.li_searchgrid_bg;
						}
					}
				} else {
					if (mExecise.isOptionAnswerRight(position)) {
						drawId = R.drawable.li_answersheetright_bg;
					} else {
						if (!mExecise.isOptionAnswerRight(position)
								&& mItem.GetsChecked()) {
							drawId = R.drawable.li_answersheetwrong_bg;
						} else {
							drawId = R.drawable.li_searchgrid_bg;
						}
					}
				}
				holder.textview.setBackgroundResource(drawId);
			} else {
				// The selected state is set in both branches because a recycled cell may carry the
				// state of an earlier position.
				if (mExecise.IsQuestionComplete(position)) {
					holder.textview.setSelected(true);
				} else {
					holder.textview.setSelected(false);
				}
			}
			return convertView;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Records the tapped question on the shared exercise before closing the sheet.
		mExecise.SetCurIndex(position);
		finish();
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Results that arrive after the view is destroyed are ignored, because the code below
		// needs the activity and resources.
		if (getView() == null) {
			return;
		}
		cancelWait();
		// The title comes from the global exam UI data, so that data must be set before a commit
		// finishes.
		TExamListItem examitem = CMGlobal.getInstance().mExamExeciseUIData.examitem;
		CMExamFailedListItem failedListItem = new CMExamFailedListItem();
		failedListItem.SetID(strId);
		failedListItem.SetTitle(examitem.GetTitle());
		failedListItem.SetCommitTime(WebImageCache.createTimestamp(""));
		String mMyToastStr = getString(R.string.commitexamsuccess);
		// Codes 0, -41 and -42 all count as an accepted submission: any failed-list entry for this
		// exam is removed, and the activity gets result 1 with "bool" set to true. Only the
		// message differs between them.
		if (Result == 0 || Result == -41 || Result == -42) {
			CMExamFailedList.GetInstance().RemoveItem(failedListItem); // 删除同试卷记录
			Intent intent = new Intent();
			intent.putExtra("bool", true);
			((BaseActivity) getActivity()).setFragmentResult(1, intent);
			if (Result == -41) {
				mMyToastStr = getString(R.string.exam_question_changed);
			} else if (Result == -42) {
				mMyToastStr = getString(R.string.beyond_exam_count);
			} else {
				mMyToastStr = getString(R.string.commitexamsuccess);
			}
			// If a dialog is open, it is reused to show the outcome, and confirming or cancelling
			// it closes the fragment; otherwise the message is passed to showCallbackMsg through
			// toastStr.
			if(mAlertDialog!=null){
				mAlertDialog.setTitleText(mMyToastStr).setContentText(null)
				.setConfirmText(getString(R.string.OK))
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(
									SweetAlertDialog sweetAlertDialog) {
								finish();
							}
						})
				.changeAlertType(2);
				mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			} else{
				toastStr = mMyToastStr;
				showCallbackMsg(Result);
			}
		} else {
			// Any other code records the exam in the failed list and replaces the dialog with one
			// whose confirm button runs commit again.
			CMExamFailedList.GetInstance().AddExamFailed(failedListItem); // 加入到失败目录
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
			mAlertDialog = new SweetAlertDialog(getActivity(), 3)
					.setTitleText(getString(R.string.exam_commit_fail))
					.setContentText(null)
					.setCancelText(getString(com.emm.sdk.R.string.cancel))
					.setConfirmText(getString(R.string.commitexamagain))
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									commit(sweetAlertDialog);
								}
							});
			// Cancelling the retry dialog only dismisses it and leaves the fragment open.
			mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAlertDialog != null) {
						mAlertDialog.dismiss();
					}
				}
			});
			mAlertDialog.show();
		}
	}

}
