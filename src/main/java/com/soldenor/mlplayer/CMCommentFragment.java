/*
 * Shows the comment list of one item and lets the user post a new comment. The arguments set in
 * newInstance are read in onActivityCreated. CMComment loads the list and sends posts, reporting
 * back through OnUpdateDataFinish for a load and OnRequestFinish for a post, and both stop the
 * wait indicator. The adapter reads its rows straight from that CMComment. A successful post bumps
 * commentCount and reloads; tapping a row opens its replies for a result, and a RESULT_OK from
 * them reloads again. Both the back button and system back hand the count to the activity before
 * closing.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.ui.WebImageCache;

/**
 * Lists the comments of a course, courseware or news item and posts new ones. A comment opens its
 * replies. When leaving, the number of comments posted here goes back as the "commentCount"
 * extra of RESULT_OK.
 */
public class CMCommentFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
		IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener {

	/**
	 * Limit in characters after trimming: 500 passes, 501 is refused with a toast.
	 */
	private static final int COMMENT_MAX = 500;
	/**
	 * Request code the replies screen opens with; onFragmentResult reloads only for this code.
	 */
	private static final int REQUEST_REPLAY = 1;

	private CMComment mComment = null;
	private EditText mEditComment = null;
	private Button mBtnCommit = null;
	private ListView mListView = null;
	private CommentAdapter mAdapter = null;
	/**
	 * Item flag, item id and courseware id stay "" until the arguments are read, and every load
	 * and every post sends all three.
	 */
	private String msFlag = "";
	private String msID = "";
	private String msClasswareId = "";
	private boolean mEnableComment = true;
	/**
	 * Counts only comments sent successfully on this screen; a value of zero reports nothing back.
	 */
	private int commentCount = 0;

	/**
	 * sid is the course (or item) id and sClasswareId the courseware id, "" for none.
	 */
	public static CMCommentFragment newInstance(String title, String sid, String sflag, String sClasswareId,
			boolean enableComment) {
		CMCommentFragment f = new CMCommentFragment();
		Bundle bd = new Bundle();
		bd.putString("title", title);
		bd.putString("sid", sid);
		bd.putString("sflag", sflag);
		bd.putString("sClasswareId", sClasswareId);
		bd.putBoolean("enableComment", enableComment);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_comentrepaly, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		// Missing keys fall back to "" for the ids and flag and to comments enabled.
		msID = b.getString("sid", "");
		msFlag = b.getString("sflag", "");
		msClasswareId = b.getString("sClasswareId", "");
		mEnableComment = b.getBoolean("enableComment", true);
		String title = b.getString("title");
		if (title == null || title.length() == 0) {
			setTitle(R.string.coursecomment);
		} else {
			setTitle(title);
		}
		setLeftBack();
		setRightNaviNone();

		getView().findViewById(R.id.questionitem).setVisibility(View.GONE);
		getView().findViewById(R.id.listreplayt).setVisibility(View.VISIBLE);
		LinearLayout rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
		// With comments disabled, only the input row is hidden and the list still loads.
		rCommit.setVisibility(mEnableComment ? View.VISIBLE : View.GONE);
		mEditComment = (EditText) rCommit.findViewById(R.id.edit);
		mEditComment.setHint(getString(R.string.addcomment));
		mBtnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
		mBtnCommit.setOnClickListener(mCommentListener);
		// The button starts disabled, and the watcher enables it whenever the box holds any
		// character, spaces included; an all-space text is then refused on send.
		mBtnCommit.setEnabled(false);
		mEditComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mBtnCommit.setEnabled(s.length() != 0);
			}
		});

		mComment = new CMComment();
		// This fragment listens both for list loads and for post results, and the third slot is
		// left null.
		mComment.setListener(this, this, null);
		mListView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new CommentAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// The adapter also handles row taps.
		mListView.setOnItemClickListener(mAdapter);
		LoadData();
	}

	private void LoadData() {
		// The wait indicator starts only when CMComment accepts the request; a false return
		// changes nothing on screen.
		if (mComment.RequestCommentList(msFlag, msID, msClasswareId)) {
			startWait();
		}
	}

	@Override
	public void onDestroyView() {
		if (mComment != null) {
			// Once the view is gone, the callbacks below also return early when a result still
			// arrives.
			mComment.Cancel();
		}
		if (mListView != null) {
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}

	private View.OnClickListener mCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			// The trimmed text is what gets checked and sent, so "  hi  " goes out as "hi".
			String text = mEditComment.getText().toString().trim();
			if (text.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else if (text.length() > COMMENT_MAX) {
				Toast.makeText(getActivity(), getString(R.string.content_over, COMMENT_MAX), Toast.LENGTH_SHORT).show();
			} else if (mComment.SendComment(msFlag, msID, msClasswareId, text, false)) {
				// The button stays disabled while the post is in flight; OnRequestFinish enables
				// it again only on failure, and on success clearing the box keeps it disabled
				// through the watcher.
				mBtnCommit.setEnabled(false);
				startWait();
			} else {
				Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// A result that arrives after the view is destroyed is dropped.
		if (getView() == null) {
			return;
		}
		cancelWait();
		// The list refreshes whatever the code; then -17 opens the no-permission dialog, 0 and 4
		// pass silently, and any other code goes to showCallbackMsg.
		mAdapter.notifyDataSetChanged();
		if (Result == -17) {
			showNoPowerDialog(getString(R.string.nopowerviewcommentreply));
		} else if (Result != 0 && Result != 4) {
			showCallbackMsg(Result);
		}
	}

	/**
	 * A posted comment is counted, the box is cleared and the list reloaded.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if (getView() == null) {
			return;
		}
		cancelWait();
		if (Result == 0) {
			commentCount++;
			mEditComment.setText("");
			Toast.makeText(getActivity(), getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
			// Reloading after the post brings the new comment into the list.
			LoadData();
		} else {
			mBtnCommit.setEnabled(true);
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// A reply or a like on the reply screen changes the counts shown here.
		if (requestCode == REQUEST_REPLAY && resultCode == Activity.RESULT_OK && getView() != null) {
			LoadData();
		}
	}

	private void setCommentResult() {
		// With nothing posted no result is set, so the activity keeps whatever result it already
		// had.
		if (commentCount > 0) {
			Intent intent = new Intent();
			intent.putExtra("commentCount", commentCount);
			((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
		}
	}

	@Override
	public void setLeftBack() {
		// Replaces the base back button so leaving through it reports the count first, the same as
		// system back does in onBackPressed.
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new View.OnClickListener() {
			public void onClick(View v) {
				setCommentResult();
				finish();
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		setCommentResult();
		return super.onBackPressed();
	}

	private class CommentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater;

		public CommentAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Only getCount guards a null CMComment; getItem is asked only for positions below
			// that count.
			return mComment == null ? 0 : mComment.size();
		}

		@Override
		public Object getItem(int pos) {
			return mComment.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int nPos, View cvtView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder in its tag and skips the view lookups.
			if (cvtView == null) {
				cvtView = mInflater.inflate(R.layout.li_coment_repaly, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) cvtView.findViewById(R.id.replayname);
				holder.image = (ImageView) cvtView.findViewById(R.id.leftimage);
				holder.datetime = (TextView) cvtView.findViewById(R.id.replaytime);
				cvtView.setTag(holder);
			} else {
				holder = (ViewHolder) cvtView.getTag();
			}
			TCommentItem item = (TCommentItem) getItem(nPos);
			// The head image loads through the shared cache, with the default user picture shown
			// meanwhile.
			WebImageCache.getInstance().loadBitmap(holder.image, item.GetHeadImage(), R.drawable.image_defuser);
			// Name and trimmed comment share one text view, as "name: text".
			holder.name.setText(item.GetFullName() + ": " + item.GetComment().trim());
			holder.datetime.setText(item.GetDatetime());
			return cvtView;
		}

		/**
		 * Opens the replies with the keys CMCommentRepalyListFragment reads.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TCommentItem item = (TCommentItem) getItem(position);
			Bundle args = new Bundle();
			args.putString("image", item.GetHeadImage());
			args.putString("name", item.GetFullName());
			args.putString("content", item.GetComment());
			args.putString("time", item.GetDatetime());
			args.putInt("pv", item.Getpv());
			args.putString("sflag", msFlag);
			args.putString("sid", msID);
			args.putString("sClasswareId", msClasswareId);
			args.putString("mid", item.GetID());
			args.putBoolean("bool", item.GetIsLiked());
			args.putInt("replay", item.Getreply());
			args.putBoolean("enableComment", mEnableComment);
			// startDialogFragmentForResult makes this fragment the activity's result listener, so
			// the replies screen's outcome reaches onFragmentResult under REQUEST_REPLAY.
			CMCommentRepalyListFragment f = CMCommentRepalyListFragment.newInstance(args);
			((BaseActivity) getActivity()).startDialogFragmentForResult(f, REQUEST_REPLAY, CMCommentFragment.this);
		}

		class ViewHolder {
			TextView name;
			ImageView image;
			TextView datetime;
		}
	}
}
