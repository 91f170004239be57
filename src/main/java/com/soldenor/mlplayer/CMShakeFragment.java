/*
 * Opens a course picked at random when the phone is shaken. onActivityCreated builds a CMBrowser
 * with this fragment as its update listener, plus a shake listener that calls shake, and detection
 * runs only between onResume and onPause. Each shake requests the course list, and
 * OnUpdateDataFinish then opens one item at random or reports an empty list or an error.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import java.util.Random;

/**
 * 摇一摇: shaking the phone opens a course picked at random from the course list.
 */
public class CMShakeFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	private CMBrowser mBrowser = null;
	private CMMainUI.ShakeListener mShakeListener = null;
	/**
	 * True from an accepted Request until OnUpdateDataFinish, so shakes in that time are ignored.
	 */
	private boolean mRequesting = false;
	private final Random mRandom = new Random();

	public static BaseFragment newInstance(Bundle bd) {
		CMShakeFragment f = new CMShakeFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = getArguments() == null ? null : getArguments().getString("title");
		if (title == null || title.length() == 0) {
			setTitle(R.string.ymove);
		} else {
			setTitle(title);
		}
		setLeftBack();
		setRightNaviNone();
		// The list stays hidden and the empty layout serves as the prompt.
		getView().findViewById(R.id.list).setVisibility(View.GONE);
		View empty = getView().findViewById(R.id.emptyLayout);
		empty.setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.emptyText)).setText("摇一摇手机，随机打开一门课程");

		mBrowser = new CMBrowser(this);
		mShakeListener = new CMMainUI.ShakeListener(getActivity(), new CMMainUI.ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				shake();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mShakeListener.start();
	}

	@Override
	public void onPause() {
		mShakeListener.stop();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mBrowser != null) {
			mBrowser.Cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Requests the course list; one request at a time.
	 */
	public void shake() {
		if (mRequesting) {
			return;
		}
		if (new CMGeneral().IsOffline()) {
			Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			return;
		}
		mBrowser.SetRequestType(0);
		// Only an accepted request sets the flag and shows the wait; if Request returns false
		// nothing changes, and the next shake tries again.
		if (mBrowser.Request("course", "")) {
			mRequesting = true;
			startWait();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Cleared before the view check, so a result that arrives after the view is gone does not
		// block later shakes.
		mRequesting = false;
		if (getView() == null) {
			return;
		}
		cancelWait();
		if (Result == 0 && mBrowser.size() > 0) {
			// The size check keeps nextInt's bound positive; with 5 items it returns 0 to 4, and
			// that item is opened.
			TBrowserItem item = mBrowser.get(mRandom.nextInt(mBrowser.size()));
			CMGlobal.getInstance().mBrowserUIData.browser = mBrowser;
			CMGlobal.getInstance().NavgateItem(getActivity(), item, -1);
		} else if (Result == 0 || Result == 4) {
			Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
		} else {
			showCallbackMsg(Result);
		}
	}
}
