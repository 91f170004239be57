/*
 * Shows one question from the argument bundle and lets the user post an answer of up to 140
 * characters. The publish button checks the trimmed text, then sends it through a CMQAList created
 * on first use, with the edit box disabled while the request runs. OnRequestFinish enables the box
 * again and, on result 0, sets RESULT_OK for the caller and closes the fragment. The soft keyboard
 * is toggled 300 ms after setup.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.Timer;
import java.util.TimerTask;

public class CMQAnswerFragment extends BaseFragment implements
		IMCommon.IMSimpleResultListener, IMCommon.IMUpdateDataListener {
	/**
	 * Maximum answer length, shown in the hint text.
	 */
	private final static int mAnswerMax = 140;
	private EditText mText = null;
	private LinearLayout mQuestion = null;
	private CMQAList mContenthandler = null;
	/**
	 * True while an answer request is outstanding; it blocks a second submit.
	 */
	private boolean mbcommiting = false;
	/**
	 * Question id read from the "questionid" argument and sent with the answer.
	 */
	private String mQuestionID = new String();

	/**
	 * Expects the keys questionid, icon, name, question, pv, count, value and pubdate; a null
	 * bundle leaves the question panel unfilled.
	 */
	public static BaseFragment newInstance(Bundle info) {
		CMQAnswerFragment f = new CMQAnswerFragment();
		f.setArguments(info);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_qanswer, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle(R.string.answqa);
		setLeftBack();
		setRightNaviTxt(getString(R.string.publish));
		setRightOnClick(mCommitListener);
		mText = (EditText) getView().findViewById(R.id.edit);
		
		// One-shot timer: the task cancels its own timer on the first run, so it fires once, on
		// the timer's thread rather than the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				timer.cancel();
				InputMethodManager imm = (InputMethodManager) mText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//会使输入法显现 
				
			}
		}, 300);
		// content_over is a format string, and the maximum length fills its placeholder.
		mText.setHint(String.format(getString(R.string.content_over),
				mAnswerMax));
		
		// 显示问题信息
		mQuestion = (LinearLayout) getView().findViewById(R.id.questionitem);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mQuestionID = bundle.getString("questionid");
			String s = new String();
			WebImageCache.getInstance().loadBitmap(
					(ImageView) mQuestion.findViewById(R.id.leftimage),
					bundle.getString("icon"), 0);
			((TextView) mQuestion.findViewById(R.id.name)).setText(bundle
					.getString("name"));
			((TextView) mQuestion.findViewById(R.id.question)).setText(bundle
					.getString("question"));
			s = getString(R.string.qapv);
			// Each counter line is a label plus a number; Bundle.getInt gives 0 for a missing key.
			s += bundle.getInt("pv");
			((TextView) mQuestion.findViewById(R.id.pv)).setText(s);
			s = getString(R.string.answqa);
			s += bundle.getInt("count");
			((TextView) mQuestion.findViewById(R.id.answer)).setText(s);
			s = getString(R.string.wanted);
			s += bundle.getInt("value");
			((TextView) mQuestion.findViewById(R.id.value)).setText(s);
			((TextView) mQuestion.findViewById(R.id.pubdate)).setText(bundle
					.getString("pubdate"));
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a pending answer request when the view goes away.
		if (mContenthandler != null)
			mContenthandler.Cancel();
	}

	private View.OnClickListener mCommitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String sText = mText.getText().toString().trim();
			if (sText.length() == 0) {
				Toast.makeText(
						CMQAnswerFragment.this.getActivity(),
						CMQAnswerFragment.this
								.getString(R.string.content_isempty),
						Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
				return;
			}
			// Example: 141 trimmed characters are rejected with a toast; 140 are sent.
			if (sText.length() > 140) {
				Toast.makeText(
						CMQAnswerFragment.this.getActivity(),
						String.format(
								CMQAnswerFragment.this
										.getString(R.string.content_over),
								140),
						Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
				return;
			}
			// A tap while a submit is running does nothing.
			if (mbcommiting == false) {
				if (mContenthandler == null) {
					mContenthandler = new CMQAList();
					mContenthandler.SetListener(CMQAnswerFragment.this,
							CMQAnswerFragment.this, null);
				}
				mbcommiting = true;
				mText.setEnabled(false);
				// The 0 is passed as given; the outcome arrives in OnRequestFinish.
				mContenthandler.AnswerQuestion(mQuestionID, 0,
						sText);
			}
		}

	};
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Skips all UI work if the view was destroyed before the reply arrived.
		if (CMQAnswerFragment.this.getView() != null) {
			mbcommiting = false;
			mText.setEnabled(true);
			// Result 0 reports success and closes, 8 shows networkerr formatted with the menusend
			// text, and any other value shows networkerr unformatted.
			if (Result == 0) {
				((BaseActivity) this.getActivity()).setFragmentResult(
						BaseActivity.RESULT_OK);
				this.finish();
			} else if (Result == 8) {
				Toast.makeText(
						CMQAnswerFragment.this.getActivity(),
						String.format(
								CMQAnswerFragment.this
										.getString(R.string.networkerr),
								getText(R.string.menusend).toString()),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CMQAnswerFragment.this.getActivity(),
						getText(R.string.networkerr).toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
