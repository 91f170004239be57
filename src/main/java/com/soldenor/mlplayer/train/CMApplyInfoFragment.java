/*
 * Shows a training class's application details and lets the user apply or cancel an application.
 * The TTrainApplyItem is taken from CMGlobal's shared train data in mode 0; otherwise it is built
 * from the "id" argument and loaded through RequestInfo, or through RequestScanInfo when mode is
 * 2. Load results arrive in OnUpdateDataFinish, which redraws through updateUi. Apply and cancel
 * results arrive in OnRequestFinish, which uses mflag to decide the item's new flag, sets the
 * activity result and reloads.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

// 报名详情
public class CMApplyInfoFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

	LinearLayout btnApply;
	TextView textTitle, textDesc, textTrainTime, textAddr, textApplyTime,
			textPlanNum, textMsg;
	View content;
	Button button;

	/**
	 * 0 reuses the shared item from CMGlobal, 2 loads through the scan request, and any other
	 * value uses the normal request.
	 */
	private int mode = 0;

	private TTrainApplyItem item = null;

	/**
	 * Set true when Apply starts and false when CancelApply starts; OnRequestFinish reads it to
	 * choose between "applied" and "noapply".
	 */
	private boolean mflag = true;

	/**
	 * The flag first seen for the item. When a finished request leaves a different flag, the
	 * "index" argument is returned in the result intent.
	 */
	private String defFlag = "";

	public CMApplyInfoFragment() {
	}

	/**
	 * index is echoed back to the caller only when the apply state changes.
	 */
	public static CMApplyInfoFragment newInstance(String id, int mode, int index) {

		CMApplyInfoFragment f = new CMApplyInfoFragment();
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

		View v = inflater.inflate(R.layout.ui_train_apply_info, container,
				false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mode = this.getArguments().getInt("mode", 0);

		setLeftBack();
		setTitle(getString(R.string.train_apply_info));
		setRightNaviNone();

		button = (Button) getView().findViewById(R.id.rightbuttonexecise);
		button.setText(getString(R.string.msg_train_cancel_apply_enter));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 3: 警告样式
				mAlertDialog = new SweetAlertDialog(getActivity(), 3)
						.setTitleText(
								getString(R.string.msg_train_cancel_apply_title))
						.setContentText(null)
						.setCancelText(getString(com.emm.sdk.R.string.cancel))
						.setConfirmText(getString(R.string.OK1))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(
											final SweetAlertDialog sDialog) {

										// A true return means the cancel request started: the same
										// dialog becomes cancelable, cancelling aborts the request
										// through item.Cancel, and OnRequestFinish later dismisses
										// it through mAlertDialog.
										if (item.CancelApply()) {
											mflag = false;
											getView().setTag(sDialog);
											sDialog.setCancelable(true);
											sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface dialog) {
													if (item != null) {
														item.Cancel();
													}
												}
											});
											// 5: 进度样式
											sDialog.setTitleText(
													getString(R.string.msg_train_cancel_appling))
													.changeAlertType(5);
										}
									}
								});

				mAlertDialog.show();
			}
		});

		textTitle = (TextView) getView().findViewById(com.emm.sdk.R.id.title);
		textDesc = (TextView) getView().findViewById(R.id.desc);
		textTrainTime = (TextView) getView().findViewById(R.id.traintime);
		textAddr = (TextView) getView().findViewById(R.id.address);
		textApplyTime = (TextView) getView().findViewById(R.id.applytime);
		textPlanNum = (TextView) getView().findViewById(R.id.plan_num);
		btnApply = (LinearLayout) getView().findViewById(R.id.btn_apply);
		textMsg = (TextView) getView().findViewById(R.id.text_msg);
		content = getView().findViewById(com.seldarex.emm.load.R.id.content);

		// Hidden until updateUi fills it, so fields never show before the item is ready.
		content.setVisibility(View.GONE);

		// In mode 0 the shared item is reused. If it is null, or the mode is anything else, a new
		// item is built from the id argument. A missing or empty id leaves the content hidden and
		// requests nothing.
		if (mode == 0) {
			item = CMGlobal.getInstance().mTrainUIData.applyItem;
		}

		if (item == null) {
			item = new TTrainApplyItem();

			String id = this.getArguments().getString("id");
			if (id != null && id.length() != 0) {

				item.SetID(id);
				item.SetListener(this, this);

				loadTrainInfo();
			}
		} else {

			item.SetListener(this, this);
			// For a ready item the baseline flag is captured here; for a loaded item it is set on
			// the first successful load.
			defFlag = item.GetFlag();
			updateUi();
		}
	}

	@Override
	public void onDestroyView() {

		// Cancels any pending request when the view goes away; both callbacks also check getView()
		// for null.
		if (item != null)
			item.Cancel();

		super.onDestroyView();
	}

	private void loadTrainInfo() {

		// The wait indicator is cleared in OnUpdateDataFinish, or in OnRequestFinish on failure.
		startWait();
		if (mode == 2)
			item.RequestScanInfo();
		else
			item.RequestInfo();
	}

	private void updateUi() {

		content.setVisibility(View.VISIBLE);
		// The cancel button starts hidden and is shown only for an applied item whose
		// GetEnableCancelApply() is not 0.
		button.setVisibility(View.GONE);
		textTitle.setText(item.GetTitle());
		textDesc.setText(getString(R.string.space_ch) + item.GetDesc());
		textTrainTime.setText(item.GetTrainTime());
		textAddr.setText(item.GetAddress());
		textApplyTime.setText(item.GetApplyTime());
		textPlanNum.setText(item.GetPlanPerson());

		// The flag selects one of three states: "noapply" allows applying, "applied" shows the
		// audit result, and any other value is shown as closed with the button disabled.
		if (item.GetFlag().equals("noapply")) {

			btnApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Apply returns true when the request starts; mflag is set to true so
					// OnRequestFinish marks the item applied.
					if (item.Apply()) {

						mflag = true;
						startWait();
					}
				}
			});

			// GetEnableApply 0 shows the prompt plus the applied count and enables the button. A
			// value of 1 shows the full message and disables it. Other values leave the text and
			// enabled state unchanged.
			if (item.GetEnableApply() == 0) {

				SpannableStringBuilder oneStyle = new SpannableStringBuilder(
						getString(R.string.train_want_apply) + " ");
				SpannableStringBuilder twoStyle = new SpannableStringBuilder(
						getString(R.string.train_applied_num,
								item.GetAppliedNum()));
				// The smaller text size covers only the count part, which is appended after the
				// prompt and its trailing space.
				twoStyle.setSpan(
						new AbsoluteSizeSpan(getResources()
								.getDimensionPixelOffset(
										R.dimen.text_small_less)), 0,
						twoStyle.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				oneStyle.append(twoStyle);

				textMsg.setText(oneStyle);
				textMsg.setTextColor(getResources().getColor(com.emm.sdk.R.color.white));
				btnApply.setEnabled(true);
			} else if (item.GetEnableApply() == 1) {

				textMsg.setText(R.string.train_apply_outnum);
				textMsg.setTextColor(getResources()
						.getColor(R.color.text_light));
				btnApply.setEnabled(false);
			}

			textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else if (item.GetFlag().equals("applied")) {

			String auditMsg = "";
			int draw = 0, color = 0;

			// GetIsPass 0 shows pending with no icon, 1 shows success with the success icon, and 2
			// shows the rejection with the warning icon. Any other value leaves empty text, no
			// icon and a color value of 0.
			switch (item.GetIsPass()) {
			case 0: {
				draw = 0;
				auditMsg = getString(R.string.train_applied_auditing1);

				color = getResources().getColor(R.color.text_light);
			}
				break;
			case 1: {
				auditMsg = getString(R.string.train_applied_success);
				draw = R.drawable.ic_success;

				color = getResources().getColor(R.color.state_success);
			}
				break;
			case 2: {
				auditMsg = getString(R.string.train_applied_nopass);
				color = getResources().getColor(R.color.text_light);

				draw = R.drawable.ic_warn;
			}
				break;

			}

			if (item.GetEnableCancelApply() != 0) {
				button.setVisibility(View.VISIBLE);
			}

			btnApply.setEnabled(false);
			textMsg.setTextColor(color);
			textMsg.setCompoundDrawablesWithIntrinsicBounds(draw, 0, 0, 0);
			textMsg.setText(auditMsg);
		} else {

			textMsg.setText(R.string.train_apply_end);
			btnApply.setEnabled(false);
			textMsg.setTextColor(getResources()
					.getColor(R.color.state_warn));
			textMsg.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_warn, 0, 0, 0);
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		if (this.getView() != null) {

			// Cleared so that a message from an earlier call does not carry over.
			toastStr = null;

			if (mAlertDialog != null)
				mAlertDialog.dismiss();

			if (Result == 0) {
				Intent intent = new Intent();

				if (mflag) {
					item.SetFlag("applied");
					toastStr = getString(R.string.train_applied_success);
				} else {
					item.SetFlag("noapply");
					toastStr = getString(R.string.train_cancel_applied_success);
				}

				// Example: defFlag is "noapply" and a successful Apply sets "applied", so "index"
				// goes into the result. If a cancel then restores "noapply", the newer result
				// intent carries no index.
				if (!defFlag.equals(item.GetFlag())) {
					intent.putExtra("index", this.getArguments().getInt("index"));
				}

				((BaseActivity) getActivity()).setResult(
						Activity.RESULT_OK, intent);

				// Reloads after success so the view shows the server's new state;
				// OnUpdateDataFinish then redraws it.
				loadTrainInfo();
			} else {
				this.cancelWait();

				// Known failure codes map to messages. -34 also sets enable-apply to 1 and
				// redraws, so a "noapply" item shows the full message and a disabled button.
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
					item.SetEnableApply(1);
					updateUi();
				}

			}

			// Runs for both success and failure, after toastStr has been chosen.
			showCallbackMsg(Result);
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
				// Set only on the first successful load, so reloads after apply or cancel do not
				// move the baseline.
				if (defFlag.equals("")) {
					defFlag = item.GetFlag();
				}
			} else if (Result == -17) {
				// -17 shows the no-permission dialog instead of a toast.
				this.showNoPowerDialog(getString(R.string.nopowerviewtrainapply));
			} else {

				// Codes 4, -33 and -26 all map to the same message before showCallbackMsg runs.
				if (Result == 4
						|| Result == -33
						|| Result == -26) {
					toastStr = getString(R.string.train_apply_nothing);
				}
				showCallbackMsg(Result);
			}
		}
	}
}
