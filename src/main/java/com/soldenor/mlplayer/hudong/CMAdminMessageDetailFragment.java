/*
 * Shows one group-admin message, taken by index from the CMAdminMessageList singleton, and lets
 * the user agree to it or ignore it. Agree sends a TGroupInfoItem request with this fragment as
 * its listener. OnUpdateDataFinish then saves the outcome into the message status and closes the
 * screen on success or when the group no longer exists. Ignore marks the message refused and
 * closes at once, without waiting for a reply.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.Utils;

/**
 * 群管理消息显示（管理员显示的信息）详细界面
 */
public class CMAdminMessageDetailFragment extends BaseFragment implements
        IMCommon.IMUpdateDataListener {
	public static String Tag = CMAdminMessageDetailFragment.class.getName();
	TextView mTextName;
	TextView mTextTime;
	TextView mTextVInfo;
	Button mBtnAgree;
	Button mBtnIgnore;

	AdminMessage mAdminMsg = null;
	TGroupInfoItem mGItem = null;

	/**
	 * index is the message's position in CMAdminMessageList, not its row in the sorted list shown
	 * by CMAdminMessageFragment.
	 */
	public static CMAdminMessageDetailFragment newInstance(int index) {
		CMAdminMessageDetailFragment f = new CMAdminMessageDetailFragment();

		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.ui_adminmsg_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        String c = getString(R.string.adminmessage);
        setTitle(c);
        setLeftBack();

		mTextName = (TextView) getView().findViewById(R.id.name);
		mTextTime = (TextView) getView().findViewById(R.id.time);
		mTextVInfo = (TextView) getView().findViewById(R.id.verifyinfo);
		mBtnAgree = (Button) getView().findViewById(R.id.agree);
		mBtnIgnore = (Button) getView().findViewById(R.id.ignore);
		mBtnAgree.setOnClickListener(listener);
		mBtnIgnore.setOnClickListener(listener);
		// Both lookups use the same index: GetItemMsg gives the wrapper carrying the timestamp,
		// and GetItem gives the admin record kept in mAdminMsg for the buttons and the callback.
		CMMessage msg = CMAdminMessageList.getInstance().GetItemMsg(
				getArguments().getInt("index"));
		mAdminMsg = CMAdminMessageList.getInstance().GetItem(
				getArguments().getInt("index"));

		mTextTime.setText(Utils.timeShowCompareNowMain(msg.timestamp,
				getActivity()));
		String s = CMAdminMessageList.getMessageContent(mAdminMsg,
				getActivity());
		mTextName.setText(Html.fromHtml(s == null ? "" : s));
		mTextVInfo.setVisibility(View.VISIBLE);
		// An empty reason shows a "reason: nothing" line only for kind 101; other kinds hide the
		// line. A non-empty reason is shown as it is, without the label that list rows add.
		if (mAdminMsg.reason == null || mAdminMsg.reason.equals("")) {
			if (mAdminMsg.no == 101) {
				mTextVInfo.setText(getActivity().getString(R.string.msg_reason)
						+ ":" + getString(R.string.nothing));
			}else{
				mTextVInfo.setVisibility(View.GONE);
			}
		} else {
			mTextVInfo.setText(mAdminMsg.reason);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels an agree request that is still pending when the view goes away.
		if (mGItem != null) {
			mGItem.Cancel();
		}
		super.onDestroyView();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.agree: {
				mGItem = new TGroupInfoItem();
				mGItem.SetListener(CMAdminMessageDetailFragment.this, null);
				mGItem.SetID(mAdminMsg.roomid);
				// Kind 100 calls RequestEnterGroup with an empty string, and kind 101 accepts the
				// sender's application. The agree button stays unclickable until
				// OnUpdateDataFinish re-enables it.
				if (mAdminMsg.no == 100) {
					mGItem.RequestEnterGroup("");
				} else if (mAdminMsg.no == 101) {
					mGItem.AcceptUserApply(mAdminMsg.fromid);
				}
				startWait();
				v.setClickable(false);
			}
				break;
			case R.id.ignore: {
				mGItem = new TGroupInfoItem();
				// With no listener, a refusal is sent without waiting for its result. For kind 100
				// nothing is sent; status 3 is saved either way and the screen closes.
				mGItem.SetListener(null, null);
				mGItem.SetID(mAdminMsg.roomid);
				if (mAdminMsg.no == 101) {
					mGItem.RefuseUserApply(mAdminMsg.fromid, "");
				}

				if (mAdminMsg != null) {
					mAdminMsg.status = 3;
					mAdminMsg.Save();
				}
				finish();
			}
				break;
			}
		}
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The reply can arrive after the view is gone; in that case nothing is touched.
		if (this.getView() == null) {
			return;
		}
		cancelWait();
		mBtnAgree.setClickable(true);
		mBtnAgree.setEnabled(true);		
		// Result 0 saves status 2, sets the success text, closes the screen and flags CMMyGroup
		// for refresh. Result -26 saves status 1 with the group-missing text and closes. Any other
		// code leaves the status unchanged and the screen open with agree enabled. showCallbackMsg
		// receives every result.
		if (Result == 0) {
			if (mAdminMsg != null) {
				mAdminMsg.status = 2; // 已同意
				mAdminMsg.Save();
			}
			if (mAdminMsg.no == 101) {
				toastStr =  getString(R.string.group_success);
			} else if (mAdminMsg.no == 100) {
				toastStr =  getString(R.string.addgroup_success);
			}
			this.finish();
			CMMyGroup.getInstance().setShouldBeRefresh(true);
		} else if (Result == -26) {
			if (mAdminMsg != null) {
				mAdminMsg.status = 1;
				mAdminMsg.Save();
			}
			toastStr =  getString(R.string.groupinexistence);
			this.finish();
		}
		
		showCallbackMsg(Result);
	}
}
