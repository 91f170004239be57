/*
 * Edits a group's name or description and sends the change for the group whose id arrives as
 * "sid". Mode 0 edits the name with a 20-character limit; any other mode uses the 150-character
 * limit, and mode 1 sends a description. The right navigation button rejects empty or emoji text,
 * otherwise sends the trimmed text through TGroupInfoItem and shows a wait indicator.
 * OnUpdateDataFinish ends the wait, and on success sets RESULT_OK on the activity and closes.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.EmojiFilter;

public class CMUpdateGroupInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener{
	
	/**
	 * title labels the screen and the empty-input message, string is the initial text, mode
	 * selects name or description, sid is the group id.
	 */
	public static CMUpdateGroupInfoFragment newInstance(String title,String string, int mode,String sid) {
		CMUpdateGroupInfoFragment f = new CMUpdateGroupInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("update", string);
		bundle.putInt("mode", mode);
		bundle.putString("sid", sid);
		f.setArguments(bundle);
		return f;
	}
	
	private EditText editText;
	private TextView textInfo;
	private TGroupInfoItem infoItem;
	private int mode;
	/**
	 * Set in onActivityCreated before the length filter, the counter text and the watcher use it.
	 */
	private int maxLength = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_groupinfo_update, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getArguments().getString("title"));
		setLeftBack();
		setRightNaviTxt(getString(R.string.succefulldelete));
		mode = getArguments().getInt("mode");
		// An existing item is reused; the id and listener are set each time so the update callback
		// reaches this fragment.
		if(infoItem == null)
			infoItem = new TGroupInfoItem();
		infoItem.SetID(getArguments().getString("sid"));
		infoItem.SetListener(this, null);
		
		setRightOnClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				// Whitespace-only text counts as empty; a toast formatted with the title is shown
				// and nothing is sent.
				if(editText.getText() == null || editText.getText().toString().trim().length() == 0){
					Toast.makeText(getActivity(),String.format(getString(R.string.updategroupinfo), getArguments().getString("title")), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(EmojiFilter.containsEmoji(editText.getText().toString().trim())){
					Toast.makeText(getActivity(), getString(R.string.groupname_error), Toast.LENGTH_SHORT).show();
				}else{
					// The text is trimmed before sending, so leading and trailing spaces never
					// reach the group.
					if(mode == 0)
					{
						if(EmojiFilter.containsEmoji(editText.getText().toString())){
							Toast.makeText(getActivity(), getString(R.string.groupname_error), Toast.LENGTH_SHORT).show();
						}else{
							infoItem.updateGruopInfoWithName(editText.getText().toString().trim());	
							startWait();
						}

					}else if(mode == 1)
					{
						infoItem.updateGruopInfoWithDesc(editText.getText().toString().trim());
						startWait();
					}else
					{
						startWait();
					}
					
				}
				

			
			}
		});
		
		// Mode 0 caps at 20 characters; every other mode caps at 150.
		if(mode == 0)
		{
			 maxLength = MAX_NAME_LENGTH;
		}else {
			 maxLength = MAX_DESC_LENGTH;
		}
		
		// The filter and watcher are installed before setText, so the initial text is cut to the
		// limit and the counter is updated. Example: mode 0 with initial "Team" shows 20 - 4 = 16
		// remaining.
		editText = ((EditText)getView().findViewById(R.id.edit));
		textInfo  = ((TextView)getView().findViewById(R.id.descInfo));
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		editText.addTextChangedListener(mEditWatcher);
		textInfo.setText(String.format(getString(R.string.content_continue), maxLength));
		editText.setText(getArguments().getString("update"));
		
	}
	private static final int MAX_NAME_LENGTH = 20;
	private static final int MAX_DESC_LENGTH = 150;
	
	private TextWatcher mEditWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        		
            // Remaining count is maxLength minus current length; the length filter keeps it from
            // going below zero.
            textInfo.setText(String.format(getString(R.string.content_continue), (maxLength - s.length())));
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//IM更新群组信息回调
	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Skipped when the fragment is detached, since the toasts and finish need the activity.
		if(getActivity() != null){
			cancelWait();
			// Result 0 is success: the activity result is set to RESULT_OK before closing; any
			// other result only shows a network error toast and keeps the screen open.
			if(Result == 0){
				Toast.makeText(getActivity(), getString(R.string.succefullupdate), Toast.LENGTH_SHORT).show();
				((BaseActivity)getActivity()).setResult(Activity.RESULT_OK);
				finish();
			}else
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
		}
	}
}
