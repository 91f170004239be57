/*
 * Shows one comment with its like button, the list of replies to it, and a box for posting a new
 * reply. The fragment arguments name the comment; if they carry no context ids, the comment is
 * first fetched through mComment and OnUpdateDataFinish rebuilds the arguments before calling
 * updateUI. Otherwise updateUI fills the header directly from the arguments. updateUI then queues
 * ReplayAdapter.LoaData, which creates cRepalyment lazily, and that object's callbacks refresh the
 * list and post replies. Successful replies and likes are counted, so leaving through the back
 * button or the back key can hand RESULT_OK and the reply count to the host activity.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.soldenor.mlplayer.business.CMRepalycomment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TRepalymentItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMCommentRepalyListFragment extends BaseFragment implements IMCommon.IMRatingListener,IMCommon.IMUpdateDataListener{

	/**
	 * Upper bound on the trimmed reply length; the submit handler rejects longer text with a toast
	 * that includes this number.
	 */
	private static final int COMMENT_MAX = 500;

	private EditText mEditComment = null;
	private String msFlag = null;
	private String msID = null;
	private String mReplyID = null;
	private String msClasswareId = null;
	private LinearLayout cReplay = null ;
	private ListView mListView = null ;
	private ReplayAdapter mAdapter = null ;
	private LinearLayout rCommit = null ;
	private LinearLayout rPlaylinear = null ;
	private CMRepalycomment cRepalyment = null ;
	/**
	 * Like count shown in the header; the optimistic like display uses it plus one, and a failed
	 * like restores it.
	 */
	private int pvcount ;
	private CMComment mComment = new CMComment();
	/**
	 * Taken from the "enableComment" argument in updateUI; when false the reply box stays hidden.
	 */
	boolean mEnableComment = true;
	
	public static CMCommentRepalyListFragment newInstance(Bundle args) {
		CMCommentRepalyListFragment f = new CMCommentRepalyListFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_comentrepaly, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		
		setRightNaviNone();
		
		rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
		rCommit.setVisibility(View.GONE);
		cReplay = (LinearLayout) getView().findViewById(R.id.questionitem);
		cReplay.setVisibility(View.GONE);
		rPlaylinear = (LinearLayout) getView().findViewById(R.id.listreplayt);
		
		mEditComment = (EditText) rCommit.findViewById(R.id.edit);
		mEditComment.setHint(getString(R.string.addrepaly));
		mBtnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
		mBtnCommit.setOnClickListener(mCommentListener);
		mBtnCommit.setEnabled(false);
		// Keeps the submit button disabled while the box is empty; whitespace-only text still
		// enables it and is rejected on click.
		mEditComment.addTextChangedListener(new TextWatcher() {  
			@Override  
			public void onTextChanged(CharSequence s, int start, int before, int count) {}  
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
			@Override  
			public void afterTextChanged(Editable s) {  
				if (s.length()==0) {
					mBtnCommit.setEnabled(false);
				} else {
					mBtnCommit.setEnabled(true);
				}
			}  
		});

		mListView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new ReplayAdapter(getActivity());
		mListView.setAdapter(mAdapter);
			
		// This fragment receives both the like result and the fetch-by-id result from mComment.
		mComment.setListener(this,null,this);
		Button bPV = (Button) cReplay.findViewById(R.id.pv);
		// Liking is optimistic: the plain like button is swapped for a disabled button showing the
		// count plus one (pv 7 shows 8) before OnRating reports back.
		bPV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mComment != null) {
					if(msClasswareId!=null&&!msClasswareId.equals("")){
						mComment.CommentLike(msFlag, msID,msClasswareId, mReplyID);
					}else{
						mComment.CommentLike(msFlag, msID,"", mReplyID);
					}
				}
				((Button) cReplay.findViewById(R.id.pv)).setVisibility(View.GONE);
				((Button) cReplay.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);				
				((Button) cReplay.findViewById(R.id.pvp)).setText(String.valueOf(pvcount+1));
				((Button) cReplay.findViewById(R.id.pvp)).setEnabled(false);
			}
		});
		
		Bundle b = getArguments();
		msID = b.getString("sid","");
		msClasswareId = b.getString("sClasswareId","");
		mReplyID = b.getString("mid","");
		msFlag = b.getString("sflag","");
		
		// With no sid and no sClasswareId, the header data must be fetched by the reply id; the
		// wait indicator is cleared in OnUpdateDataFinish.
		if (msClasswareId.length() == 0 && msID.length() == 0) {
			mComment.RequestCommentById(msFlag, mReplyID);	
			startWait();
		} else {
			updateUI(b);
		}
		
	}
	private void updateUI(Bundle args){
		
		cReplay.setVisibility(View.VISIBLE);
		
		// Read before the null check on args below, so args must never be null here.
		mEnableComment = args.getBoolean("enableComment",true);
		if (mEnableComment) {
			rCommit.setVisibility(View.VISIBLE);
		} else {
			rCommit.setVisibility(View.GONE);
		}

		if (args != null) {	
			WebImageCache.getInstance().loadBitmap((ImageView) cReplay.findViewById(R.id.leftimage),args.getString("image",""), R.drawable.image_defuser);
			((TextView) cReplay.findViewById(R.id.name)).setText(args.getString("name",""));
			((TextView) cReplay.findViewById(R.id.datatime)).setText(args.getString("time",""));
			((TextView) cReplay.findViewById(R.id.comment)).setText(args.getString("content",""));
	
			// "bool" marks a comment already liked by this user; its count is shown on the
			// disabled button so it cannot be liked again.
			if (args.getBoolean("bool") == true) {
				((Button) cReplay.findViewById(R.id.pv)).setVisibility(View.GONE);
				((Button) cReplay.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);				
				((Button) cReplay.findViewById(R.id.pvp)).setText(String.valueOf(args.getInt("pv")));
				((Button) cReplay.findViewById(R.id.pvp)).setEnabled(false);
			} else {
				((Button) cReplay.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
				((Button) cReplay.findViewById(R.id.pv)).setText(String.valueOf(args.getInt("pv",0)));
				((Button) cReplay.findViewById(R.id.pvp)).setVisibility(View.GONE);
			}
			
			msID = args.getString("sid","");	
			msClasswareId = args.getString("sClasswareId","");
			msFlag = args.getString("sflag","");
			mReplyID = args.getString("mid","");
			// Defaults to -1 when "pv" is absent, unlike the display above, which defaults to 0.
			pvcount = args.getInt("pv",-1);
			
			// The count from the arguments is shown until the reply list loads and replaces it
			// with the adapter's size.
			int count = args.getInt("replay",-1);
			((TextView) cReplay.findViewById(R.id.replaylistcount)).setText(String.format(getString(R.string.countrepaly), String.valueOf(count)));
		}
		// The list request is queued on this thread's message loop instead of running inline
		// inside updateUI.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.LoaData();
			}
		});	
	}

	@Override
	public void onDestroyView() {
		// Both request objects are cancelled before the view goes away; the adapter callbacks also
		// check getView() for null.
		if (mComment != null) {
			mComment.Cancel();
		}
		if (cRepalyment != null) {
			cRepalyment.Cancel();
		}
		if (mListView != null) {
			// Detaching the adapter stops the list from asking for rows after the view is gone.
			mListView.setAdapter(null);
			mListView = null ;
		}
		super.onDestroyView();
	}

	private Button mBtnCommit = null;
	
	private View.OnClickListener mCommentListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			// Length checks use the trimmed text, so 501 characters after trimming are refused
			// while 500 plus surrounding spaces are accepted.
			if (mEditComment.getText().toString().trim().length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
				Toast.makeText(getActivity(), getString(R.string.content_over,COMMENT_MAX), Toast.LENGTH_SHORT).show();
			} else if(msFlag != null && msID != null && mReplyID.length() > 0) {
				if(msClasswareId!=null&&!msClasswareId.equals("")){
					// A false return means the send did not start, and the user is told with the
					// sending-in-progress message; the text is kept so it can be sent again.
					if (cRepalyment.ReplyComment(msFlag, msID,msClasswareId, mReplyID, mEditComment.getText().toString().trim())) {
						mEditComment.setText("");
					} else {
						Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
					}
				}else{
					if (cRepalyment.ReplyComment(msFlag, msID,"", mReplyID, mEditComment.getText().toString().trim())) {
						mEditComment.setText("");
					} else {
						Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
					}
				}				
			}
		}
	};

	@Override
	public void OnRating(int nNewRating, int iResult) {
		if (iResult == 0) {//评论点赞成功
			isRat = true;
			 ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK);		
		} 
		else if(iResult == -14){
			Toast.makeText(getActivity(), getString(R.string.commentlikdupli), Toast.LENGTH_SHORT).show();
		}
		else {
			((Button) cReplay.findViewById(R.id.pvp)).setVisibility(View.GONE);
			((Button) cReplay.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
			((Button) cReplay.findViewById(R.id.pv)).setText(String.valueOf(pvcount));
			
			Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int iResult) {
		cancelWait();
		if (iResult == 0) {
			// Only the first item of the fetch result is used as the header comment.
			TCommentItem item = mComment.get(0);
			if (item != null) {
				Bundle args = new Bundle();
				args.putString("image", item.GetHeadImage());
				args.putString("name", item.GetFullName());
				args.putString("content", item.GetComment());
				args.putString("time", item.GetDatetime());
				args.putInt("pv", item.Getpv());
				args.putString("sflag", msFlag);
				args.putString("sid", msID);
				args.putString("sClasswareId", msClasswareId);
				// The fetched item's id replaces the reply id, so later list and reply requests
				// target that comment.
				args.putString("mid", item.GetID());
				args.putBoolean("bool", item.GetIsLiked());
				args.putInt("replay", item.Getreply());
				args.putBoolean("enableComment",mEnableComment);
				updateUI(args);
				// On this fetch path the reply box is hidden after updateUI, whatever
				// enableComment says.
				rCommit.setVisibility(View.GONE);
			}		  
		} else if(iResult==4 ||  iResult == -17 ){//对不起，您没有权限查看评论回复
			showNoPowerDialog(getString(R.string.nopowerviewcommentreply));
		}
		else {
			showCallbackMsg(iResult);
		}
	}
	
	/**
	 * Serves the reply rows from cRepalyment and receives its list-load, reply-post and
	 * pull-to-refresh callbacks.
	 */
	private class ReplayAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener,XListView.IXListViewListener {
		private LayoutInflater mInflater;
		public ReplayAdapter(Context c) {
			mInflater = LayoutInflater.from(c);		
		}
		public void LoaData() {
			// cRepalyment is created once and reused for later loads, with this adapter as both of
			// its listeners.
			if(cRepalyment==null){
				cRepalyment=new CMRepalycomment(this, this);					
			}
			cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
		}
		@Override
		public int getCount() {
			// Reports no rows until the first LoaData call has created cRepalyment.
			return cRepalyment == null ? 0 : cRepalyment.size();
		}
		@Override
		public Object getItem(int pos) {
			return cRepalyment.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int nPos, View cvtView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their looked-up child views in a ViewHolder tag, so each lookup
			// is done once per inflated row.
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
			final TRepalymentItem item = (TRepalymentItem) getItem(nPos);
			WebImageCache.getInstance().loadBitmap(holder.image, item.GetHeadImage(), R.drawable.image_defuser);
			holder.name.setText(item.GetFullName()+": "+item.GetComment().trim());
			holder.datetime.setText(item.GetDatetime());
			return cvtView;
		}
		class ViewHolder {
			TextView name;
			ImageView image;
			TextView datetime;
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}
		@Override
		public void OnUpdateDataFinish(int iResult) {
			cancelWait();
			if(CMCommentRepalyListFragment.this.getView()!=null){
			notifyDataSetChanged();
			// Result 4 is treated like success here and shows the loaded count, whereas the fetch
			// path in the fragment treats 4 as no permission.
			if (iResult ==0 ||iResult ==4 ) {
				((TextView) cReplay.findViewById(R.id.replaylistcount)).setText(getString(R.string.countrepaly, getCount()));
			} else if(iResult ==-17 ){//对不起，您没有权限查看评论回复
				showNoPowerDialog(getString(R.string.nopowerviewcommentreply));
			} else {
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
			// The list container is shown only when at least one reply has been loaded.
			if (mAdapter.getCount() != 0) {
				rPlaylinear.setVisibility(View.VISIBLE);
			} else {
				rPlaylinear.setVisibility(View.GONE);
			}
			}
		}
		
		@Override
		public void OnRequestFinish(int Result) {
			
			//重新加载回复列表
			if(CMCommentRepalyListFragment.this.getView()!=null){
			mEditComment.setText("");
			if (Result != 0) {
				Toast.makeText(getActivity(), getActivity().getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
				// On a failed send, RESULT_OK is still set when earlier replies or a like
				// succeeded.
				if (commentCount > 0 || isRat) {
					((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
				}
			} else {
				// Counts replies posted in this session; the back handlers pass it to the host as
				// "count".
				commentCount++;
				if (rCommit.isShown()) {
					rCommit.setVisibility(View.GONE);				
				}
				if(cRepalyment !=null){
					// Reloads the reply list from the start so the new reply appears.
					cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
					rPlaylinear.setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				}
				Toast.makeText(getActivity(), getActivity().getText(R.string.commentrepalysucess).toString(), Toast.LENGTH_SHORT).show();;
			}
			}
		}
		@Override
		public void onRefresh() {
			LoaData();
		}
		@Override
		public void onLoadMore() {
			// Requests the next page into the same cRepalyment.
			cRepalyment.RequestMore();	
		}
		@Override
		public boolean hasMore() {
			// More pages exist until cRepalyment reports the end.
			return !cRepalyment.IsEnd();
		}
	}

	int commentCount = 0;
	@Override
	public void setLeftBack() {
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a posted reply or a successful like produces RESULT_OK with the reply
				// count; otherwise no result is set before finishing.
				if(commentCount>0 || isRat ){
					Intent intent = new Intent();
					intent.putExtra("count", commentCount);
					 ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		});
	}
	/**
	 * Set when a like is confirmed, so leaving the screen reports a change even without new
	 * replies.
	 */
	boolean isRat = false;
	
	@Override
	public boolean onBackPressed() {
		
		// Same result rule as the toolbar back button, applied to the system back key before
		// default handling.
		if(commentCount>0 || isRat ){
			Intent intent = new Intent();
			intent.putExtra("count", commentCount);
			((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
		}
		
		return super.onBackPressed();
	}

}
