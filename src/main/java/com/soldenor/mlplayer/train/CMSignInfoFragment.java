/*
 * Shows one training sign-in record and lets the user sign in, either directly or by scanning a QR
 * code. onActivityCreated reads the arguments set by newInstance, then takes the TTrainSignInItem
 * shared through CMGlobal or builds one from the id, and either renders at once or requests data.
 * The item reports back through OnUpdateDataFinish when info is loaded and OnRequestFinish when a
 * sign-in is done, and both end in updateUi or a message. A successful sign-in sets an activity
 * result carrying the list index, so the calling list can drop that row. Scan results come back
 * through onFragmentResult, which is registered on the BaseActivity before the scanner starts.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.zxing.CaptureActivity;

public class CMSignInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener
{
	private int mode = 0;					// 0是从界面进 1是从扫描进
	private int type = 0;					// 0是从一般签到进 1是通过班级签到进
	TextView textTitle;
	TextView textSignTime;
	TextView textSignAddr;
	LinearLayout btnSignIn;
	TextView textMySignTime;
	TextView textMsg;
	private TTrainSignInItem item = null;
	private String trainId = null;
	View content;

	/**
	 * Public for the fragment manager, which restores the arguments. Other code uses newInstance,
	 * which fills the arguments that onActivityCreated reads.
	 */
	public CMSignInfoFragment()
	{
	}
	
	/**
	 * index is the row position in the calling list and is echoed back in the result intent; -1
	 * means there is no row.
	 */
	public static CMSignInfoFragment newInstance(String id, int mode, int index, int type)
	{
		CMSignInfoFragment f = new CMSignInfoFragment();
		Bundle bd = new Bundle();
		bd.putString("id", id);
		bd.putInt("mode", mode);
		bd.putInt("index", index);
		bd.putInt("type", type);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ui_train_signin_info, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mode = getArguments().getInt("mode", 0);
		type = getArguments().getInt("type", 0);
		setLeftBack();
		this.setTitle(getString(R.string.train_signin_info));
		textTitle = (TextView) this.getView().findViewById(com.emm.sdk.R.id.title);
		textSignTime = (TextView) this.getView().findViewById(R.id.signtime);
		textSignAddr = (TextView) this.getView().findViewById(R.id.singaddress);
		btnSignIn = (LinearLayout) this.getView().findViewById(R.id.btn_singin);
		textMySignTime = (TextView) this.getView().findViewById(R.id.my_signin_time);
		textMsg = (TextView) this.getView().findViewById(R.id.text_msg);
		content = getView().findViewById(com.seldarex.emm.load.R.id.content);
		// Content stays hidden until updateUi has data to show.
		content.setVisibility(View.GONE);
		// 扫描二维码
		setRightOnClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The activity forwards the scanner's result to this fragment's onFragmentResult,
				// so the listener must be registered before startActivityForResult.
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				Bundle bd = new Bundle();
				bd.putInt("mode", 0);
				bd.putString("id", item.GetID());
				intent.putExtras(bd);
				((BaseActivity) getActivity()).setmFragListener(CMSignInfoFragment.this);
				((BaseActivity) getActivity()).startActivityForResult(intent, SCAN_CODE);
			}
		});
		if (mode == 0)
		{
			// In mode 0 the list has already stored the tapped item in CMGlobal, so no request is
			// needed when it is there.
			item = CMGlobal.getInstance().mTrainUIData.signinItem;
		}
		// Reached in mode 1 or when nothing was shared. An empty id leaves the content hidden and
		// sends no request.
		if (item == null)
		{
			item = new TTrainSignInItem();
			String id = getArguments().getString("id");
			if (id == null || id.length() == 0)
				return;
			// For type 1 the id names a train, not a sign-in, so it is kept apart for
			// loadTrainInfo.
			if (type == 1)
			{
				trainId = id;
			}
			else
				item.SetID(id);
			item.SetListener(this, this);
			loadTrainInfo();
		}
		else
		{
			// Listeners are set on the shared item as well, so its later requests report to this
			// fragment.
			item.SetListener(this, this);
			updateUi();
		}

	}

	@Override
	public void onDestroyView()
	{
		// Cancel is called on the item as the view goes away; any callback that still arrives
		// finds getView() null and returns.
		if (item != null)
			item.Cancel();
		super.onDestroyView();
	}

	private void loadTrainInfo()
	{
		// Chooses the request by the same type rule as onActivityCreated. startWait runs only when
		// the request reports it was issued (true), so a refused request shows no wait state.
		if (type == 1 && trainId != null && trainId.length() != 0)
		{
			if (item.RequestInfoByTrain(trainId))
			{
				startWait();
			}
		}
		else if (item.RequestInfo())
			startWait();
	}

	private void updateUi()
	{
		content.setVisibility(View.VISIBLE);
		setRightNaviImg(R.drawable.top_button_scan);
		textTitle.setText(item.GetTitle());
		textSignTime.setText(item.GetTime());
		textSignAddr.setText(item.GetAddress());
		// Three states by flag: nosignin allows signing in, signin shows the recorded time, and
		// any other flag is shown as ended.
		if (item.GetFlag().equals("nosignin"))
		{
			textMySignTime.setVisibility(View.GONE);
			int signMode = item.GetMode();
			// The count text gets a smaller absolute size and is appended after the label, giving
			// the label, a space, then the formatted count in the smaller size.
			SpannableStringBuilder twoStyle = new SpannableStringBuilder(getString(R.string.train_signin_num, item.GetSignInNum()));
			twoStyle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_small_less)), 0, twoStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableStringBuilder oneStyle;

			// Mode 0 signs in with one tap. Any other mode only accepts a scanned QR code, so the
			// button opens the scanner and the message gets a QR icon.
			if (signMode == 0)
			{
				oneStyle = new SpannableStringBuilder(getString(R.string.signin) + " ");
				btnSignIn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (item.SignInTrain())
						{
							startWait();
						}
					}
				});
				textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			else
			{
				oneStyle = new SpannableStringBuilder(getString(R.string.train_signin_onlyscan) + " ");
				textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qrcode, 0, 0, 0);
				btnSignIn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), CaptureActivity.class);
						Bundle bd = new Bundle();
						bd.putInt("mode", 0);
						bd.putString("id", item.GetID());
						intent.putExtras(bd);
						((BaseActivity) getActivity()).setmFragListener(CMSignInfoFragment.this);
						((BaseActivity) getActivity()).startActivityForResult(intent, SCAN_CODE);

					}
				});
			}
			oneStyle.append(twoStyle);
			textMsg.setText(oneStyle);
			textMsg.setTextColor(getResources().getColor(com.emm.sdk.R.color.white));

			btnSignIn.setEnabled(true);

		}
		else if (item.GetFlag().equals("signin"))
		{
			btnSignIn.setEnabled(false);
			textMsg.setTextColor(getResources().getColor(R.color.state_success));
			textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_success, 0, 0, 0);
			textMsg.setText(R.string.train_signin_success);

			textMySignTime.setVisibility(View.VISIBLE);
			textMySignTime.setText(getString(R.string.train_signin_time) + item.GetSignInTime());
		}
		else
		{
			btnSignIn.setEnabled(false);
			textMsg.setTextColor(getResources().getColor(R.color.text_light));
			textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			textMsg.setText(R.string.train_signin_end);
		}
	}

	@Override
	public void OnRequestFinish(int Result)
	{
		// A late callback after the view is gone has nothing to update.
		if (getView() == null)
			return;
		cancelWait();
		// Error codes only choose the text left in toastStr; showCallbackMsg at the end still
		// receives the raw code.
		if (Result == -14)
		{
			toastStr = getString(R.string.train_signin_repet);
		}
		else if (Result == -30)
		{
			toastStr = getString(R.string.train_signin_nostart);
		}
		else if (Result == -31)
		{
			toastStr = getString(R.string.train_signin_end);
		}
		else if (Result == -32)
		{
			toastStr = getString(R.string.train_signin_cancel);
		}
		else if (Result == -33)
		{
			toastStr = getString(R.string.train_not_belong);
		}
		else if (Result == -26)
		{
			toastStr = getString(R.string.train_not_exist);
		}
		else if (Result == 0)
		{
			Toast.makeText(getActivity(), getString(R.string.train_signin_success), Toast.LENGTH_SHORT).show();
			// 刷新nosignin列表
			Intent intent = new Intent();
			// The index goes back to the caller so it can remove that row from its nosignin list,
			// and loadTrainInfo then reloads this screen into the signed-in state.
			intent.putExtra("index", getArguments().getInt("index"));
			((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
			loadTrainInfo();
		}
		showCallbackMsg(Result);

	}

	@Override
	public void OnUpdateDataProgress(int nPercent)
	{
	}

	@Override
	public void OnUpdateDataFinish(int Result)
	{
		if (getView() == null)
			return;
		cancelWait();

		if (Result == 0)
		{
			updateUi();
			showCallbackMsg(Result);
		}
		else if (Result == -17 || Result == 4)
		{
			showNoPowerDialog(getString(R.string.nopowerviewtrainsign));
		}

		else if (Result == 4 || Result == -33 || Result == -26)
		{
			toastStr = getString(R.string.train_not_exist);
			showCallbackMsg(Result);
			finish();
		}
		else
		{
			showCallbackMsg(Result);
		}
	}

	/**
	 * Request code for the scanner, shared with CMSignListFragment. It differs from
	 * REUQEST_TO_INFO (1) so the two kinds of result can be told apart.
	 */
	public static final int SCAN_CODE = 2;

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK)
		{
			// The scanner returns the scanned sign-in id as signId.
			String id = data.getStringExtra("signId");
			// Same sign-in as shown: report the row index and reload this item in place.
			if (item.GetID().equals(id))
			{
				Intent intent = new Intent();
				intent.putExtra("index", getArguments().getInt("index"));
				((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
				item.SetListener(this, this);
				loadTrainInfo();
			}
			else
			{
				Intent intent = new Intent();
				// -2 tells the list that a different sign-in was scanned, so it reloads instead of
				// removing a row. The scanned sign-in opens in a new screen in mode 1.
				intent.putExtra("index", -2);
				((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);

				CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1, 0);
				((BaseActivity) getActivity()).PushFragmentToDetails(f);
			}
		}
	}

}
