/*
 * Collects a feedback message of up to 50 characters, keeps it as a draft in private preferences
 * across pauses, and submits it through CMFeedback. onActivityCreated finds the views and attaches
 * a TextWatcher that enables the commit button and updates a remaining-characters label. It then
 * reloads the saved draft. The commit listener checks the trimmed text and starts the request, and
 * OnRequestFinish gets the result, re-enables input, and clears the draft only on success.
 * mbcommiting blocks a second submission while one is pending.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMFeedback;
import com.soldenor.mlplayer.business.IMCommon;

public class CMFeedbackFragment extends BaseFragment
		implements IMCommon.IMSimpleResultListener {
	/**
	 * Last text passed to onTextChanged; afterTextChanged reads it for the over-limit toast, which
	 * works because onTextChanged fires before afterTextChanged.
	 */
	private CharSequence temp = null;
	/**
	 * Character limit shared by the counter label, the over-limit toast and the check in the
	 * commit listener.
	 */
	private static final int mFeedbackmax = 50;

	private CMFeedback mFeedback = null;
	private EditText mEditSuggestion = null;
	private Button mButCommit = null;
	/**
	 * True from a submission until OnRequestFinish; commit taps in between do nothing.
	 */
	private boolean			mbcommiting = false;
	/**
	 * Opened lazily by whichever of initSuggestionData or onPause runs first.
	 */
	private SharedPreferences share = null;
	private TextView edittext = null;
	

	static CMFeedbackFragment newInstance(Bundle bd) {
		CMFeedbackFragment f = new CMFeedbackFragment();
		f.setArguments(bd);
		return f;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_feedback, container, false);
	    
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments()!=null)
		{
			mTitle = getArguments().getString("title");
		}
		// A missing or empty "title" argument falls back to the default feedback title.
		if (mTitle!=null && mTitle.length()!=0) {
			setTitle(mTitle);
		}
		else
			setTitle(getString(R.string.feedback));
		setLeftBack();
		
		mEditSuggestion = (EditText)getView().findViewById(R.id.EditSuggestion);
		edittext = (TextView)getView().findViewById(R.id.edittext);
		mButCommit = (Button)getView().findViewById(R.id.BtnOk);
		mButCommit.setOnClickListener(mCommitListener);
		// Starts disabled; the draft inserted by initSuggestionData goes through the Editable, so
		// the watcher enables the button if a draft exists.
		mButCommit.setEnabled(false);
		mEditSuggestion.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.length()==0)
				{
					mButCommit.setEnabled(false);
				}
				else {
					mButCommit.setEnabled(true);
				}
				// For example, 42 characters typed gives 8 in the label; 55 gives -5, and the
				// toast below also fires.
				int number = mFeedbackmax - s.length();
				edittext.setText(String.format(getString(R.string.content_continue),number));
				if (temp.length() > mFeedbackmax) {
					Toast.makeText(
							getActivity(),
							String.format(getString(R.string.content_over),mFeedbackmax),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Runs after the watcher is attached, so a restored draft also updates the button and the
		// counter.
		initSuggestionData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (share == null)
		{
			share = getActivity().getSharedPreferences("feedbackData", Context.MODE_PRIVATE);
		}
		// Saving on each pause lets unsent text survive leaving the screen; commit() writes
		// synchronously.
		String sText = mEditSuggestion.getText().toString();
		SharedPreferences.Editor editor = share.edit();
		editor.putString("text", sText);
		editor.commit();
	}
	
	private void initSuggestionData() {
		if (share == null)
		{
			share = getActivity().getSharedPreferences("feedbackData", Context.MODE_PRIVATE);
		}
		String text = share.getString("text", "");
		SpannableString spannableText = new SpannableString(text);
		mEditSuggestion.getEditableText()
				.insert(mEditSuggestion.getEditableText()
						.length(), spannableText);
	}
	
	private View.OnClickListener mCommitListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Checks use the trimmed length, so "  hi  " counts as 2 here while the counter label
			// counts 6.
			String sSuggestion = mEditSuggestion.getText().toString().trim() ;
			
			if (sSuggestion.length() == 0)
			{
				Toast.makeText(getActivity(),
						getText(R.string.suggestion_isempty).toString(),
						Toast.LENGTH_SHORT).show();
				mEditSuggestion.setFocusable(true);
			}
			else if (sSuggestion.length() >mFeedbackmax)
			{
				Toast.makeText(getActivity(),
						getText(R.string.suggestion_over).toString(),
						Toast.LENGTH_SHORT).show();
				mEditSuggestion.setFocusable(true);
			}
			else if ( !mbcommiting)
			{
				if ( mFeedback == null )
					mFeedback = new CMFeedback(CMFeedbackFragment.this);
				
				// The field stays disabled until OnRequestFinish, so the text being sent cannot be
				// edited meanwhile.
				mbcommiting = true;
				mEditSuggestion.setEnabled(false);
				mFeedback.CommitFeedback(sSuggestion, "");
				startWait();
			}
		}
	};
	
	public void OnRequestFinish(int Result) 
	{
		cancelWait();
		mbcommiting = false;
		mEditSuggestion.setEnabled(true);
		// 0 is success; 8 shows the network error formatted with the feedback name; any other code
		// shows the plain network error.
		if (Result == 0)
		{
			// Only a sent feedback clears the field and the stored draft; a failed one stays to
			// be sent again. Clearing the field fires the TextWatcher, which disables the button.
			mEditSuggestion.getEditableText().clear();
			// share is already open because initSuggestionData ran in onActivityCreated.
			share.edit().clear().commit();
			Toast.makeText(getActivity(),
					getText(R.string.suggestion_success).toString(),
					Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		else if ( Result == 8) {
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.networkerr),getString(R.string.feedback)),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(getActivity(),
					getText(R.string.networkerr).toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroyView() {
		CMGlobal.HideIME(getActivity(),mEditSuggestion);
		super.onDestroyView();
	}
}
