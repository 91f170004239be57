/*
 * Shows the details of one activity sign-up entry and lets the user apply for it or withdraw an
 * application. On creation it either reuses the entry the list screen left in the shared global UI
 * data (mode 0) or builds a fresh entry from the "id" argument and requests its details; updateUi
 * then fills the views from the entry. The entry reports back through two callbacks:
 * OnUpdateDataFinish after a detail load, and OnRequestFinish after an apply or cancel request,
 * where mflag tells which of the two was sent. On success it sets the host activity's result,
 * adding the list "index" when the entry's state now differs from the one first seen (defFlag),
 * and then reloads the details.
 */
package com.soldenor.mlplayer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TActivityApplyItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

public class CMActivityApplyInfoFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {
	/**
	 * 0 means take the entry from the shared global data; any other value always loads a fresh
	 * entry by id.
	 */
	private int mode = 0;
	private TActivityApplyItem item = null;
	TextView textTitle, textDesc, textActivityTime, textAddr;
	ImageView imageView;
	TextView textMsg;
	LinearLayout btnApply;
	View content;
	Button button;
	/**
	 * True after Apply and false after CancelApply; OnRequestFinish reads it to choose the entry's
	 * new state.
	 */
	private boolean mflag = true;
	/**
	 * State tag seen when the screen first has data, or empty until then; OnRequestFinish compares
	 * against it to decide whether the caller's list row must change.
	 */
	private String defFlag = "";

	/**
	 * Callers create instances through newInstance, and the system restores its arguments on
	 * recreation, so getArguments() is never null in the code below.
	 */
	public CMActivityApplyInfoFragment() {
	}

	/**
	 * "index" is the caller's row position, handed back in the result only when the entry's state
	 * changes.
	 */
	public static CMActivityApplyInfoFragment newInstance(String id,
			int mode, int index) {
		CMActivityApplyInfoFragment f = new CMActivityApplyInfoFragment();
		Bundle bd = new Bundle();
		bd.putString("id", id);
		bd.putInt("mode", mode);
		bd.putInt("index", index);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_activity_apply_info, container,
				false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mode = getArguments().getInt("mode", 0);
		setLeftBack();
		setTitle(getString(R.string.train_apply_info));
		setRightNaviNone();
		button = (Button) getView().findViewById(R.id.rightbuttonexecise);
		button.setText(getString(R.string.msg_train_cancel_apply_enter));
		// Cancel-application button, which updateUi shows only for applied entries. On confirm, an
		// accepted CancelApply sets mflag false and makes the dialog cancelable, so backing out of
		// it cancels the pending request through item.Cancel.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog = new SweetAlertDialog(getActivity(),
						3)
						.setTitleText(
								getString(R.string.msg_train_cancel_apply_title))
						.setContentText(null)
						.setCancelText(getString(com.emm.sdk.R.string.cancel))
						.setConfirmText(getString(R.string.OK1))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										if (item
												.CancelApply()) {
											mflag = false;
											getView()
													.setTag(sDialog);
											sDialog.setCancelable(true);
											sDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
												@Override
												public void onCancel(DialogInterface dialog) {
													if (item != null) {
														item.Cancel();
													}
												}
											});
											// switch the dialog to a progress state while cancelling
											sDialog
													.setTitleText(
															getString(R.string.msg_train_cancel_appling))
													.changeAlertType(
															5);
										}
									}
								});
				mAlertDialog.show();
			}
		});

		textTitle = (TextView) getView().findViewById(com.emm.sdk.R.id.title);
		textDesc = (TextView) getView().findViewById(R.id.desc);
		textActivityTime = (TextView) getView()
				.findViewById(R.id.activity_time);
		textAddr = (TextView) getView().findViewById(R.id.activity_address);
		btnApply = (LinearLayout) getView().findViewById(R.id.btn_apply);
		textMsg = (TextView) getView().findViewById(R.id.text_msg);
		imageView = (ImageView) getView().findViewById(R.id.activity_image);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		// Image height is half the screen width, e.g. a width of 1080 gives 1080 * 144 / 288 =
		// 540.
		params.height = CMGlobal.mWidth * 144 / 288;
		imageView.setLayoutParams(params);
		content = getView().findViewById(com.seldarex.emm.load.R.id.content);
		// Kept hidden until updateUi runs, so empty fields are not shown while details load.
		content.setVisibility(View.GONE);

		// The shared entry can still be null here, in which case the code falls through to a fresh
		// load by id.
		if (mode == 0) {
			item = CMGlobal.getInstance().mActivityUIData.applyItem;
		}
		if (item == null) {
			item = new TActivityApplyItem();

			String id = getArguments().getString("id");
			// With a missing or empty id no listener is set and no request is sent, so the content
			// stays hidden.
			if (id != null && id.length() != 0) {
				item.SetID(id);

				item.SetListener(this, this);

				loadActivityInfo();
			}
		} else {
			item.SetListener(this, this);
			// Recorded from the shared entry so later change checks compare against the state the
			// list showed.
			defFlag = item.GetFlag();
			updateUi();
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a pending request when the view goes away; the callbacks also check getView for
		// late results.
		if (item != null) {
			item.Cancel();
		}

		super.onDestroyView();
	}

	private void loadActivityInfo() {
		// The wait indicator starts only when a request was actually sent.
		if (item.RequestInfo()) {
			startWait();
		}
	}

	private void updateUi() {
		content.setVisibility(View.VISIBLE);
		// Hidden by default; shown again below only for applied entries that allow cancelling and
		// were not rejected.
		button.setVisibility(View.GONE);
		textTitle.setText(item.GetTitle());
		textDesc.setText(getString(R.string.space_ch) +item.GetDesc());
		textActivityTime.setText(getString(R.string.space_ch) +item.GetActivityTime());
		textAddr.setText(getString(R.string.space_ch) +item.GetAddress());
		// The image is hidden for an empty URL, but loadBitmap is still called.
		if (item.GetImageURL() == null || item.GetImageURL().length() == 0) {
			imageView.setVisibility(View.GONE);
		}
		WebImageCache.getInstance().loadBitmap(imageView, item.GetImageURL(), 0);
		// The tag is matched in the list screen's TABS order: not applied, applied, and any other
		// tag is treated as ended.
		if (item.GetFlag().equals(CMActivityApplyListFragment.TABS[0])) {
			// 未报名
			btnApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 报名
					if (item.Apply()) {
						mflag = true;
						startWait();
					}
				}
			});
			// 0 enables the button and shows the applied count, 1 disables it; any other value
			// leaves the button and message unchanged.
			if (item.GetEnableApply() == 0) {
				// 未满员
				SpannableStringBuilder oneStyle = new SpannableStringBuilder(
						getString(R.string.train_want_apply) +" ");
				SpannableStringBuilder twoStyle = new SpannableStringBuilder(
						getString(R.string.train_applied_num, item.GetAppliedNum()));
				// Only the applied-count part is drawn at the smaller text size.
				twoStyle.setSpan(new AbsoluteSizeSpan(getResources()
						.getDimensionPixelOffset(R.dimen.text_small_less)), 0,
						twoStyle.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				oneStyle.append(twoStyle);
				textMsg.setText(oneStyle);
				textMsg.setTextColor(getResources().getColor(
						com.emm.sdk.R.color.white));
				btnApply.setEnabled(true);
			} else if (item.GetEnableApply() == 1) {
				// 满员
				textMsg.setText(getString(R.string.train_apply_outnum));
				textMsg.setTextColor(getResources().getColor(
						R.color.text_light));
				btnApply.setEnabled(false);
			}
			textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else if (item.GetFlag().equals(CMActivityApplyListFragment.TABS[1])) {
			// 已报名
			int imgId = 0;
			String text = "";
			int color = 0;
			// 0 is pending with no icon, 1 approved with the success icon, 2 rejected with the
			// warning icon; any other code leaves empty text, color 0 and no icon.
			switch (item.GetIsPass()) {
			case 0:
				text = getString(R.string.train_applied_auditing1);
				color = getResources().getColor(R.color.text_light);
				imgId = 0;
				break;
			case 1:
				text = getString(R.string.train_applied_success);
				imgId = R.drawable.ic_success;
				color = getResources().getColor(R.color.state_success);
				break;
			case 2:
				text = getString(R.string.train_applied_nopass);
				color = getResources().getColor(R.color.text_light);
				imgId = R.drawable.ic_warn;
				break;
			}
			if (item.GetEnableCancelApply() != 0) {
				button.setVisibility(View.VISIBLE);
			}
			// Rejection overrides the cancel permission, e.g. isPass 2 with cancelling enabled
			// still shows no button.
			if (item.GetIsPass() == 2) {
				button.setVisibility(View.GONE);
			}
			btnApply.setEnabled(false);
			textMsg.setTextColor(color);
			textMsg.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
			textMsg.setText(text);
		} else {
			// 已结束
			textMsg.setText(R.string.train_apply_end);
			btnApply.setEnabled(false);
			textMsg.setTextColor(getResources().getColor(R.color.state_warn));
			textMsg.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_warn, 0, 0, 0);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();
			if (Result == 0) {
				updateUi();
				// When the screen was opened by id, defFlag is still empty here, so the first
				// successful load sets it.
				if (defFlag.equals("")) {
					defFlag = item.GetFlag();
				}
			} else if (Result == -17
					|| Result == 4) {
				// 没权限
				showNoPowerDialog(getString(R.string.nopowerviewactivity));
				// Returns early so the no-permission dialog is the only message shown.
				return;
			} else if (Result == 4
					|| Result == -33
					|| Result == -26) {
				// 已失效
				toastStr = getString(R.string.train_apply_nothing);
			}
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		if (getView() != null) {
			// Cleared so only a message set in the branches below is used for this result.
			toastStr = null;
			// Closes the cancel flow's dialog whatever the result.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
			if (Result == 0) {
				Intent intent = new Intent();
				// A successful apply moves the entry to TABS[1]; a successful cancel moves it back
				// to TABS[0].
				if (mflag) {
					item.SetFlag(CMActivityApplyListFragment.TABS[1]);
					toastStr = getString(R.string.train_applied_success);
				} else {
					item.SetFlag(CMActivityApplyListFragment.TABS[0]);
					toastStr = getString(R.string.train_cancel_applied_success);
				}
				// The index is returned only when the state differs from defFlag, e.g. opened as
				// "noapply" and now "applied"; applying and then cancelling returns to "noapply",
				// so no index is sent and the list keeps the row.
				if (!defFlag.equals(item.GetFlag())) {
					intent.putExtra("index",
							getArguments().getInt("index"));
				}
				((BaseActivity) getActivity()).setResult(
						getActivity().RESULT_OK, intent);
				// Reload to redraw from fresh data; OnUpdateDataFinish stops the wait indicator
				// afterwards.
				loadActivityInfo();
			} else {
				// No reload follows a failure, so the wait indicator is stopped here.
				cancelWait();
				if (Result == -30) {
					toastStr = getString(R.string.train_apply_nostart);
				} else if (Result == -31) {
					toastStr = getString(R.string.train_apply_end);
				} else if (Result == -32) {
					toastStr = getString(R.string.train_apply_cancel);
				} else if (Result == -14) {
					toastStr = getString(R.string.train_apply_repet);
				} else if (Result == -26) {
					toastStr = getString(R.string.train_apply_nothing);
				} else if (Result == -33) {
					toastStr = getString(R.string.train_apply_nothing);
				} else if (Result == -34) {
					toastStr = getString(R.string.train_apply_outnum);
					// The entry is marked full locally and redrawn, which disables the apply
					// button without a new request.
					item.SetEnableApply(1);
					updateUi();
				}
			}
			showCallbackMsg(Result);
		}
	}
}
