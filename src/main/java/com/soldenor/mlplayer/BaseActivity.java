package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.phone.DialogActivity;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.zxing.CaptureActivity;

/**
 * Base of the app's activities. Every screen of a fragment opens in its own DetailActivity: the
 * fragment is handed over in CMGlobal.mDetailFragment and its hashCode travels as the "hash" extra.
 * A screen opened for a result reports back through setFragmentResult, and the result is passed
 * to the listener that opened it.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Receives the result of a screen or an activity opened for a result.
	 */
	public interface OnFragmentResultListener {
		void onFragmentResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Request code of the QR scan (CaptureActivity), the same value as CMSignInfoFragment.SCAN_CODE.
	 */
	public static final int SCAN_REQUEST = 2;
	/**
	 * Orientation value of a courseware that opens in DetailLandActivity.
	 */
	public static final String ORIENTATION_LAND = "landscape";

	private OnFragmentResultListener mFragListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KickOut shows its dialog on the newest registered context.
		CMGlobal.getInstance().AddCurContext(this);
	}

	@Override
	protected void onDestroy() {
		CMGlobal.getInstance().DelCurContext(this);
		super.onDestroy();
	}

	// 将Fragment放到Detail容器中
	public void PushFragmentToDetails(BaseFragment fragment) {
		PushFragmentTo(fragment, null, 0, null);
	}

	public void PushFragmentToDetails(BaseFragment fragment, String orientation) {
		PushFragmentTo(fragment, null, 0, orientation);
	}

	/**
	 * Pops the fragments this activity stacked before the new screen opens.
	 */
	public void PushFragmentToDetailsWithPopAll(BaseFragment fragment) {
		PopFragments();
		PushFragmentToDetails(fragment);
	}

	public void PushFragmentTo(BaseFragment fragment, OnFragmentResultListener listener, int requestCode) {
		PushFragmentTo(fragment, listener, requestCode, null);
	}

	/**
	 * With a listener the screen opens for a result under requestCode. A landscape orientation
	 * opens it in DetailLandActivity.
	 */
	public void PushFragmentTo(BaseFragment fragment, OnFragmentResultListener listener, int requestCode,
			String orientation) {
		Intent intent = new Intent();
		if (ORIENTATION_LAND.equalsIgnoreCase(orientation)) {
			intent.setClass(this, DetailLandActivity.class);
		} else {
			intent.setClass(this, DetailActivity.class);
		}
		intent.putExtra("hash", fragment.hashCode());
		// The fragment must be in place before DetailActivity starts.
		CMGlobal.getInstance().mDetailFragment = fragment;
		if (listener != null) {
			mFragListener = listener;
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	public void startDialogFragmentForResult(BaseFragment fragment, int requestCode,
			OnFragmentResultListener listener) {
		PushFragmentTo(fragment, listener, requestCode, null);
	}

	/**
	 * Shows the fragment in DialogActivity, which checks the class name in its NAME extra.
	 */
	public void ShowDialogFragment(BaseFragment fragment) {
		Intent intent = new Intent();
		intent.setClass(this, DialogActivity.class);
		intent.putExtra(DialogActivity.NAME, fragment.getClass().getName());
		intent.putExtra("hash", fragment.hashCode());
		CMGlobal.getInstance().mDetailFragment = fragment;
		startActivity(intent);
	}

	/**
	 * Starts an outside activity (camera, album) whose result goes to listener.
	 */
	public void startFragmentForResult(Intent intent, int requestCode, OnFragmentResultListener listener) {
		mFragListener = listener;
		startActivityForResult(intent, requestCode);
	}

	public void setmFragListener(OnFragmentResultListener listener) {
		mFragListener = listener;
	}

	/**
	 * The result of the screen shown in this activity, delivered to its opener when it closes.
	 */
	public void setFragmentResult(int resultCode) {
		setResult(resultCode);
	}

	public void setFragmentResult(int resultCode, Intent data) {
		setResult(resultCode, data);
	}

	public void PopFragments() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The listener is kept: a listener may start the next step itself (a crop after a photo).
		OnFragmentResultListener listener = mFragListener;
		if (listener != null) {
			listener.onFragmentResult(requestCode, resultCode, data);
		}
		// The home page starts the scan but handles only its own refresh; its codes open here.
		if (listener instanceof CMHomePageFragment && requestCode == SCAN_REQUEST
				&& resultCode == RESULT_OK && data != null) {
			OpenScanResult(data.getStringExtra(CaptureActivity.RESULT));
		}
	}

	/**
	 * 扫码结果: a scanned code names its screen (signin, task, apply, exam) and carries the id.
	 */
	public void OpenScanResult(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		String code = text.toLowerCase();
		String id = CaptureActivity.getCodeValue(text);
		BaseFragment fragment = null;
		if (code.contains("signin")) {
			fragment = CMSignInfoFragment.newInstance(id, 1, -1, 0);
		} else if (code.contains("task")) {
			fragment = CMScanTaskFragment.newInstance(code.contains("examtask") ? "exam" : "course", id);
		} else if (code.contains("apply")) {
			fragment = CMApplyInfoFragment.newInstance(id, 2, -1);
		} else if (code.contains("exam")) {
			CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
			CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
			fragment = CMSurveyMedelFragment.newInstance(9, 3, id, null);
		}
		if (fragment != null) {
			PushFragmentToDetails(fragment);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	// for title
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		View v = findViewById(R.id.titletext);
		if (v instanceof TextView) {
			((TextView) v).setText(title);
		}
	}

	public void setLeftBack() {
		View v = findViewById(R.id.leftbutton);
		if (v instanceof Button) {
			v.setBackgroundResource(R.drawable.top_button_back);
			v.setVisibility(View.VISIBLE);
			v.setEnabled(true);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}
}
