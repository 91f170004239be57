/*
 * Shows one question with its answers and lets the user answer it, reply to an answer, follow it,
 * like answers and pick a best answer. onActivityCreated either reuses the question held in
 * CMGlobal's shared QA data or asks CMQAList to fetch it by id, which arrives in
 * OnUpdateDataFinish. updateUi then fills the header, sets mQuestionID and posts
 * QADetailAdapter.LoadData, whose CMQuestionDetail results reach the adapter callbacks and
 * UpdateAll. Submissions go through mQAList and finish in the fragment's OnRequestFinish. imgPath
 * (the pending picture file), expertList (mentions mirrored by spans in mText) and
 * currentAnsweritem (the reply target) are shared by these paths, and most actions need updateUi
 * to have set mQuestionID first.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity.OnFragmentResultListener;
import com.soldenor.mlplayer.CMQAAskFragment.ExpertBean;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon.IMRatingListener;
import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;
import com.soldenor.mlplayer.business.TAnswerItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.MyForegroundColorSpan;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils.OnSelectPicFinishListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as all three listeners on mQAList, so question loads, answer or
 * reply submissions and follow results come back to the callbacks below. The inner adapter is the
 * listener set for mContenthandler instead.
 */
public class CMQDetailFragment extends BaseFragment implements IMSimpleResultListener, OnFragmentResultListener,
		OnClickListener, IMRatingListener, IMUpdateDataListener, OnSelectPicFinishListener {

	private QADetailAdapter mAdapter = null;
	private ListView mlistView = null;
	private LinearLayout mRightAnswer = null;
	private LinearLayout mAnswerlinear = null;
	private LinearLayout mAnswerLL = null;
	private CMQAList mQAList = null;
	private TQAItem mItem = null;
	private CheckBox mAttention = null;
	private LinearLayout mQuestion = null;
	private TextView pvtext;
	private TextView answerText;
	/**
	 * Like count of the flagged answer, kept by UpdateAll so that the panel's like button can show
	 * count + 1 without reloading the item.
	 */
	private int count = 0;

	private CMQuestionDetail mContenthandler = null;
	private String mQuestionID = null;
	String mQuestionerUserName = null;
	private String mQuestionStr = null;
	private String mQuestionImage = null;
	/**
	 * Records whether the local view count has already been shifted by a follow click. The next
	 * click undoes the shift, so the number moves back and forth by one.
	 */
	private boolean bull = false;
	/**
	 * Path of the picture file waiting to be sent with the next answer. The empty string means
	 * none. Several paths delete this file from disk, so it must point to a file this screen owns.
	 */
	private String imgPath="";
	private ImageView pictureimg;
	private TextView edittext =null;
	private String attentionChecked="";//取消关注
	private String attentionUnChecked="";//关注
	boolean beRefresh = false;
	/**
	 * Built by updateUi and handed to the share screen. It stays null until the question has been
	 * shown.
	 */
	private Bundle sharebundle;
	private Dialog popUplodImageSelect=null;
	private Bitmap bitmap;
	private EditText mText=null;
	private LinearLayout rCommit=null;
	private EditText mEditComment=null;
	private Button mBtnCommit=null;
	private CheckBox anonymit;
	private Button personButton = null;
	
	/**
	 * Answer that a reply is aimed at. Set by tapping an answer's user area; while it is null the
	 * reply button does nothing.
	 */
	TAnswerItem currentAnsweritem=null;
	
	private static final int COMMENT_MAX = 500;
	/**
	 * True after a reply was sent and false after an answer with picture or mentions.
	 * OnRequestFinish uses it to keep the picture file when the finished request was only a reply.
	 */
	boolean isreply=false;//是否跟贴
	/**
	 * Mentioned experts in insertion order. Each entry matches one MyForegroundColorSpan in mText
	 * whose tag is the expert id, and removeList keeps the two in step.
	 */
	private List<ExpertBean> expertList=null; 
	/**
	 * The id stored under "questionid" is only read when no shared question list is available and
	 * the question must be fetched.
	 */
	public static CMQDetailFragment newInstance(String id) {
		CMQDetailFragment f=new CMQDetailFragment();
		Bundle bd=new Bundle();
		bd.putString("questionid", id);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_questiondetail, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		// Boolean.parseBoolean gives true only for "true" in any case. Any other value, null
		// included, hides the share button.
		boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if(!canShare){
			setRightNaviNone();
		}else{
			setRightNaviImg(R.drawable.pop_ic_share_left);
			setRightOnClick(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the share screen with the bundle built by updateUi.
					CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(CMInteractiveFragment.TYPE_SHARE, sharebundle);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			});
		}
		// Created before any mention can be picked, because onFragmentResult and the answer
		// listener both read this list.
		expertList = new ArrayList<ExpertBean>();
		anonymit=(CheckBox) getView().findViewById(R.id.anonymity);
		mAnswerlinear=(LinearLayout)getView().findViewById(R.id.myanswer_linear);
		mlistView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new QADetailAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mAnswerLL=(LinearLayout)getView().findViewById(R.id.answerll);
		mRightAnswer=(LinearLayout)getView().findViewById(R.id.rightanswer);
		mQuestion=(LinearLayout)getView().findViewById(R.id.questionitem);
		mText=(EditText)mAnswerlinear.findViewById(R.id.edit);
		//跟帖区域
		rCommit=(LinearLayout)getView().findViewById(R.id.commitrepaly);
		// The reply area stays hidden until an answer is chosen as the reply target.
		rCommit.setVisibility(View.GONE);
		mEditComment=(EditText)rCommit.findViewById(R.id.replyedit);
		mEditComment.setHint(getString(R.string.addrepaly));
		mBtnCommit=(Button)rCommit.findViewById(R.id.replaycomit);
		mBtnCommit.setOnClickListener(mReplyListener);
		// Starts disabled; the watcher below enables it whenever the box holds at least one
		// character. Text made only of spaces still enables it, and mReplyListener rejects that
		// after trimming.
		mBtnCommit.setEnabled(false);
		
		//@人
		personButton = (Button) getView().findViewById(R.id.person);
		personButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 4 routes the picked contact back to onFragmentResult, which inserts
				// it as a mention.
				BaseFragment expertFragment=CMContactsFragment.newInstance(new Bundle(), 5);
				((BaseActivity) getActivity()).startDialogFragmentForResult(expertFragment, 4, CMQDetailFragment.this);
			}
		});
		
		mEditComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()==0) mBtnCommit.setEnabled(false);
				else mBtnCommit.setEnabled(true);
			}
		});
		mAttention = (CheckBox) mQuestion.findViewById(R.id.but);
		// The two buttons are a toggle pair: one opens the answer composer and swaps to the other,
		// and the other closes it and also hides the keyboard.
		Button mbutan=(Button)mQuestion.findViewById(R.id.qadeanswern);
		mbutan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
				((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
				mAnswerlinear.setVisibility(View.VISIBLE);
			}
		});
		Button mbutaN=(Button)mQuestion.findViewById(R.id.qadeanswerp);
		mbutaN.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.GONE);
				((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.VISIBLE);
				mAnswerlinear.setVisibility(View.GONE);
				CMGlobal.HideIME(getActivity(), mText);
			}
		});
		mText.setHint(getString(R.string.edithint));
		edittext=(TextView) mAnswerlinear.findViewById(R.id.edittext);
		mText.setOnKeyListener(mOnKeyListener);
		mText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Latest text, kept so that afterTextChanged can check it against the limit.
				temp= s;
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Length before the edit, so afterTextChanged can tell typing (longer) from
				// deleting (shorter).
				lengthBeforeChange = s.length();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counter shows the characters left. At 480 characters it shows 20; at 510 it
				// shows -10 and the over-limit toast appears. Input is not cut off here; the
				// answer listener refuses texts over the limit.
				int mAskmax = 500;
				int number= mAskmax-s.length();
				edittext.setText(String.format(getString(R.string.content_continue),number));
				if(temp.length()>mAskmax){
					Toast.makeText(getActivity(), String.format(getString(R.string.content_over),mAskmax), Toast.LENGTH_SHORT).show();
				}
				// Runs only when the text is longer than before the change. If
				// the cursor is inside a mention span, only the highlight is stripped and the
				// typed text stays.
				if(s.length()>lengthBeforeChange){
					// Example: a mention "@Ann" spans 0..4. Typing one letter at index 2 widens
					// the span to 0..5 and puts the cursor at 3. Since 0 < 3 and 5 >= 3, the
					// highlight is dropped and Ann leaves expertList. Typing right after index 4
					// does not widen the span, because its end is exclusive, so the mention stays.
					int selectIndex = mText.getSelectionStart();
			        Editable editable = mText.getText();
			        if (selectIndex > 0) {
			            ForegroundColorSpan[] spans = editable.getSpans(0, selectIndex, ForegroundColorSpan.class);
			            if (spans.length > 0) {
			                ForegroundColorSpan foregroundColorSpan = spans[spans.length - 1];
			                int spanStart = editable.getSpanStart(foregroundColorSpan);
			                int spanEnd = editable.getSpanEnd(foregroundColorSpan);
			                if (spanStart < selectIndex && spanEnd >= selectIndex) {
			                    removeSpan(editable, foregroundColorSpan);
			                }
			            }
			        }
				}
			}
		});
		Button mAns=(Button)mAnswerlinear.findViewById(R.id.commit);
		mAns.setOnClickListener(mAnswerListener);
		pictureimg=(ImageView)mAnswerlinear.findViewById(R.id.picture_image);
		pictureimg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pictureimg.destroyDrawingCache();
				BaseFragment fragment=CMQdeletImageFragement.newInstance("file://"+imgPath);
				((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 5, CMQDetailFragment.this);
			}
		});
		initDialog();
		Button mPicture=(Button)mAnswerlinear.findViewById(R.id.takepicture);
		mPicture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popUplodImageSelect.show();
			}
		});
		
		mQAList = CMGlobal.getInstance().mQaUIData.qaList;
		if (mQAList != null) {
			mQAList.SetListener(this, this, this);
			mItem = CMGlobal.getInstance().mQaUIData.item;
			updateUi();
		} else {
			mQAList = new CMQAList();
			mQAList.SetListener(this, this, this);
			startWait();
			mlistView.post(new Runnable() {

				@Override
				public void run() {
					mQAList.GetQuestionbyId(getArguments().getString("questionid"));
				}
			});

		}
	}

	/**
	 * Makes the delete key remove a whole mention at once. Only ACTION_DOWN is handled; other keys
	 * and actions return false so the editor processes them normally.
	 */
	OnKeyListener mOnKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            int selectIndex = mText.getSelectionStart();
		            Editable editable = mText.getText();
		            if (selectIndex > 0) {
		                ForegroundColorSpan[] spans = editable.getSpans(0, selectIndex, ForegroundColorSpan.class);
		                if (spans.length > 0) {
		                    ForegroundColorSpan foregroundColorSpan = spans[spans.length - 1];
		                    int spanStart = editable.getSpanStart(foregroundColorSpan);
		                    int spanEnd = editable.getSpanEnd(foregroundColorSpan);
		                    // Example: "@Ann " with the span on 0..4 and the cursor at 4 gives 0 <
		                    // 4 and 4 >= 4, so "@Ann" is removed and the key is consumed. With the
		                    // cursor at 5 the test fails and only the space is deleted as usual.
		                    if (spanStart < selectIndex && spanEnd >= selectIndex) {
		                        removeEdit(editable, foregroundColorSpan);
		                        return true;
		                    }
		                }
		            }
		        }
			}
			return false;
		}
	};
	private CharSequence temp;
	private int lengthBeforeChange = 0;
	//删除对话框中高亮的字体时,同时也从列表中将对应的对象删除
	private void removeEdit(Editable editable, ForegroundColorSpan what) {
		// The cast needs every colour span in mText to be a MyForegroundColorSpan tagged with a
		// String id, which onFragmentResult guarantees for the spans it inserts.
		removeList((String) ((MyForegroundColorSpan)what).getTag());
        // The bounds are read while the span is still attached; after removeSpan they would read
        // as -1.
        editable.delete(editable.getSpanStart(what), editable.getSpanEnd(what));
        editable.removeSpan(what);
    }
	//将字段定为ForegroundColorSpan时,用此段代码将删除对应的对象
	private void removeSpan(Editable editable, ForegroundColorSpan what) {
		removeList((String) ((MyForegroundColorSpan)what).getTag());
        editable.removeSpan(what);
    }
	//当删除Span或者字段时触发此方法
	private void removeList(String expertId) {
		if(expertList!=null){
			int count=expertList.size();
			int position = -1;
			for(int i=0; i<count; i++){
				ExpertBean bean = expertList.get(i);
				if(expertId.equals(bean.expertId)){
					position = i;
					break;
				}
			}
			if(position>=0){
				expertList.remove(position);
			}
		}
	}
	// 选择图片以及拍照选择
	private void initDialog(){  
		// Builds the picture source dialog once. It must run before the picture button can be
		// tapped, because that button only calls show().
		LayoutInflater layoutInflater=LayoutInflater.from(getActivity());
		final View view=layoutInflater.inflate(R.layout.pop_uplod_select, null);
		popUplodImageSelect=new Dialog(getActivity(), R.style.FullHeightDialog);
		Window window=popUplodImageSelect.getWindow()	;			
		// Placed at the bottom at full width and natural height, and closed by a tap outside it.
		window.setGravity(Gravity.BOTTOM);
		popUplodImageSelect.setCanceledOnTouchOutside(true);
		popUplodImageSelect.setContentView(view);
		LayoutParams lp=window.getAttributes();
		lp.width=LayoutParams.MATCH_PARENT;
		lp.height=LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		//相册选择图片
		Button button_album=(Button)view.findViewById(R.id.button_album);
		button_album.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker is created on first use and shared by the album and camera buttons.
				// Its result arrives in selectPicFinish.
				if(mGetPic==null)
					mGetPic=new GetPictureUtils(getActivity(),CMQDetailFragment.this);
				mGetPic.getPicWithAlbum(false);
				if(popUplodImageSelect.isShowing())
					popUplodImageSelect.dismiss();
			}
		});
		//拍照选择图片
		Button button_photograph=(Button)view.findViewById(R.id.button_photograph);
		button_photograph.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mGetPic==null)
					mGetPic=new GetPictureUtils(getActivity(),CMQDetailFragment.this);
				mGetPic.getPicWithPhotograph(false);
				if(popUplodImageSelect.isShowing())
					popUplodImageSelect.dismiss();
				}
		});
		//取消
		Button button_cancel=(Button)view.findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popUplodImageSelect.isShowing())
					popUplodImageSelect.dismiss();
			}
		});
	}
		
	private GetPictureUtils mGetPic = null;
	
	/**
	 * Validates and sends a new answer. The trimmed text must be non-empty and at most 500
	 * characters. Anonymity is sent as 1 or 0.
	 */
	private OnClickListener mAnswerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String personId = "";
			int mAnswerMax = 500;
			int anonymouse;
			if(anonymit.isChecked()){
				anonymouse=1;
				
			}else{
				anonymouse=0;
			}
			
			String sText = mText.getText().toString().trim();

			if (sText.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else {
				if (sText.length() > mAnswerMax) {
					Toast.makeText(getActivity(), String.format(getString(R.string.content_over), mAnswerMax),
							Toast.LENGTH_SHORT).show();
				} else {
					// Joins mention ids with commas and no trailing comma. Ids a, b and c give
					// "a,b,c"; a single id a gives "a"; no mentions give "".
					for(int i = 0; i < expertList.size(); i++){
						if(personId == null){
							personId = "";
						}
						if(i == (expertList.size()-1)){
							personId += expertList.get(i).expertId;
							break;
						}
						personId += expertList.get(i).expertId +",";
					}
					
					// The condition reads as (a picture is pending) or (there are mentions).
					// Either case uses the longer call and then resets the thumbnail, the mentions
					// and isreply. The picture file is kept until OnRequestFinish, and imgPath is
					// cleared later by the adapter's OnUpdateDataFinish once the thumbnail is
					// hidden.
					if(imgPath!=null&&!imgPath.equals("")||(personId.length()!=0)){
						// A false return is shown as a network error. Otherwise the wait started
						// here ends in OnRequestFinish.
						if (mQAList.AnswerQuestion(mQuestionID, anonymouse, sText,imgPath,personId==null ? "" : personId)) {
							isreply=false;
							pictureimg.setVisibility(View.GONE);
							mText.setText("");
							expertList.clear();
							startWait();
							Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
						}
					}else{
						// Plain text answer: expertList is already empty on this branch, and the
						// picture state is left as it was.
						if (mQAList.AnswerQuestion(mQuestionID, anonymouse, sText)) {							
							mText.setText("");
							startWait();
							Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
		}
	};
	
	/**
	 * Sends a reply to currentAnsweritem under the same 500 character limit, never anonymously.
	 * The keyboard is hidden first, even when validation then fails.
	 */
	private OnClickListener mReplyListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			if(currentAnsweritem!=null){
				int mAnswerMax = 500;
				String sText = mEditComment.getText().toString().trim();
				if (sText.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
				} else {
					if (sText.length() > mAnswerMax) {
						Toast.makeText(getActivity(), String.format(getString(R.string.content_over), mAnswerMax),
								Toast.LENGTH_SHORT).show();
					} else {
						
						// isreply set to true makes OnRequestFinish keep any pending answer
						// picture, since this request did not carry it.
						if (mQAList.ReplayQuestion(mQuestionID, 0, sText, currentAnsweritem.GetID())) {
							isreply=true;
							mEditComment.setText("");
							startWait();
							Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
		}
	};
	/**
	 * Cached row views, stored as the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView title;
		TextView name;
		TextView qadetailtext;
		ImageView qaimage;
		ImageView leftimage;
		ImageView right_image;
		ImageView left_image;
		TextView pubdate;
		TextView right_name;
		TextView right_char;
		LinearLayout right_linear;
		Button button;
		LinearLayout userlayout;
		LinearLayout linear;
		Button pvnbutton;
		Button pvpbutton;
		View divider;
		}

	/**
	 * List of the answers without the flag, backed by mContenthandler. The adapter creates it in
	 * LoadData and passes itself as all three listeners, so loading, best answer and like results
	 * come back here.
	 */
	public class QADetailAdapter extends BaseAdapter implements IMUpdateDataListener, IMSimpleResultListener,
			IMRatingListener,OnItemClickListener {

		private LayoutInflater mInflater = null;

		public QADetailAdapter(Context context) {

			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {

			// Reports no rows until LoadData has created the detail handler.
			return mContenthandler == null ? 0 : mContenthandler.size();
		}

		@Override
		public Object getItem(int position) {

			return mContenthandler.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets visibility and listeners again.
			// Otherwise a reused row would keep the previous answer's state.
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_qaanswer, null);
				holder = new ViewHolder();
				
				holder.leftimage = (ImageView) convertView.findViewById(R.id.leftimage);
				holder.left_image = (ImageView) convertView.findViewById(R.id.image_left);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.right_image = (ImageView) convertView.findViewById(R.id.image_right);
				holder.right_name = (TextView) convertView.findViewById(R.id.name_right);
				holder.right_char = (TextView) convertView.findViewById(R.id.mychar);
				holder.right_linear = (LinearLayout) convertView.findViewById(R.id.layout_right);
				holder.qaimage = (ImageView) convertView.findViewById(R.id.qaimage);
				holder.title = (TextView) convertView.findViewById(com.emm.sdk.R.id.title);

				holder.qadetailtext = (TextView) convertView.findViewById(R.id.qadetailtext);
				holder.pubdate = (TextView) convertView.findViewById(R.id.pubdate);
				holder.divider=convertView.findViewById(com.emm.sdk.R.id.divider);
				holder.linear=(LinearLayout)convertView.findViewById(R.id.linear);
				holder.button = (Button) convertView.findViewById(R.id.qadebest);
				holder.pvnbutton = (Button) convertView.findViewById(R.id.pv);
				holder.pvpbutton = (Button) convertView.findViewById(R.id.pvp);
				//头像及名字布局 点击弹出留言布局
				holder.userlayout=(LinearLayout)convertView.findViewById(R.id.userlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TAnswerItem item = (TAnswerItem) getItem(position);

			// An empty thumbnail URL means the answer has no picture.
			if (item.GetThumburl().equals("")) {
				(holder.qaimage).setVisibility(View.GONE);
			} else {
				(holder.qaimage).setVisibility(View.VISIBLE);
				WebImageCache.getInstance().loadBitmap(holder.qaimage, item.GetThumburl(), 0);
			}
			holder.qaimage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BaseFragment fragment=CMQdeletImageFragement.newInstance(item.GetPic_url());
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
			// Liked state 0 shows the clickable count. Any other value shows a disabled count, so
			// an answer can only be liked once from this screen.
			if(item.GetIsliked()==0){
				(holder.pvnbutton).setVisibility(View.VISIBLE);
				holder.pvpbutton.setVisibility(View.GONE);
				(holder.pvnbutton).setText(String.valueOf(item.GetPV()));
			}else{
				(holder.pvnbutton).setVisibility(View.GONE);
				(holder.pvpbutton).setVisibility(View.VISIBLE);
				(holder.pvpbutton).setText(String.valueOf(item.GetPV()));
				(holder.pvpbutton).setEnabled(false);
			}
			
			// Three cases. If an answer is already flagged, this list is labelled as the other
			// answers. If the viewer is not the asker, it is labelled as results. If the viewer is
			// the asker, the best answer button can appear. The comparisons need
			// mQuestionerUserName to be non-null, and LoadData is only posted once updateUi has
			// checked that.
			if (mContenthandler.HasAnswerFlag()) {// 有带标记的答案
				holder.qadetailtext.setText(getString(R.string.qaother));
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_qaanswer);
				holder.button.setVisibility(View.GONE);
			} else if(!mContenthandler.HasAnswerFlag()&&!mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim())){
				holder.qadetailtext.setText(getString(R.string.qaresult));
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_qaanswer);
				holder.button.setVisibility(View.GONE);
			} else if(!mContenthandler.HasAnswerFlag()&&mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim()))
			{
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_myquestion);
				holder.qadetailtext.setText(getString(R.string.qaresult));
				// The asker gets no best button on an answer they wrote themselves, unless the
				// question is anonymous.
				if(item.GetAnswerer_username().equals(CMSettings.GetInstance().GetUserName().trim())&&!mItem.GetIsanonymity()){
					holder.button.setVisibility(View.GONE);
				}else{
					holder.button.setVisibility(View.VISIBLE);
				}
			}
			// Final copy so the click handler can reach this row's buttons.
			final ViewHolder	holder1=holder;
			holder.pvnbutton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TAnswerItem mitem=new TAnswerItem();
					mitem=(TAnswerItem)mlistView.getAdapter().getItem(position);
					(holder1.pvnbutton).setVisibility(View.GONE);
					holder1.pvpbutton.setVisibility(View.VISIBLE);
					// Optimistic update: a count of 7 shows 8 at once, before the server replies.
					// The item is looked up again through the list's adapter using the position
					// captured when the row was bound.
					holder1.pvpbutton.setText(String.valueOf((mitem.GetPV()+1)));
					// The outcome arrives in the adapter's OnRating. A failure other than a
					// duplicate like refreshes the rows from the stored counts.
					mContenthandler.LikeAnswer(mQuestionID, mitem.GetID());
					
				}
			});
			holder.button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TAnswerItem item = (TAnswerItem) mlistView.getAdapter().getItem(position);
					// Whatever the request returns, a zero result from the adapter's
					// OnRequestFinish marks the question resolved and reloads the details.
					mContenthandler.SetBestAnswer(mQuestionID, item.GetID());
					mAdapter.notifyDataSetChanged();
				}
			});
			// The label and divider block appears only above the first row, so it acts as one
			// header for the list.
			holder.linear.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			if(position==0){
				holder.leftimage.setVisibility(View.VISIBLE);
			}else{
				holder.linear.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			}
			holder.name.setText(item.GetAnswerer_fullname());
			holder.title.setText(item.GetAnswer().trim());
			WebImageCache.getInstance().loadBitmap(holder.left_image, item.GetAnswerer_icon(),R.drawable.image_defusersmall_fg);
			holder.pubdate.setText(item.GetPubdate());
			// The "@" and target appear only when the answer is itself a reply, that is when the
			// reply-to name is non-empty.
			if(item.GetReplyto_fullname()!=null&&item.GetReplyto_fullname().length()>0){
				holder.right_linear.setVisibility(View.VISIBLE);
				holder.right_name.setText(item.GetReplyto_fullname());
				WebImageCache.getInstance().loadBitmap(holder.right_image, item.GetReplyto_icon(),R.drawable.image_defusersmall_fg);
				holder.right_char.setText("@");
			}else{
				holder.right_linear.setVisibility(View.GONE);
			}
			//设为点击留言监听事件
			holder.userlayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Makes this answer the reply target and shows the reply box, with a hint
					// naming its author.
					TAnswerItem item= (TAnswerItem) mlistView.getAdapter().getItem(position);
					currentAnsweritem=item;
					mEditComment.setHint(String.format(getString(R.string.replytouser),item.GetAnswerer_fullname()));
					rCommit.setVisibility(View.VISIBLE);
				}
			});
			
			return convertView;

		}
		
		/**
		 * Refreshes first so the list shows its current content. It then creates the handler once
		 * and reuses it, and requests fresh details for mQuestionID.
		 */
		public void LoadData() {

			notifyDataSetChanged();

			if (mContenthandler == null)
				mContenthandler = new CMQuestionDetail(this, this, this);

			mContenthandler.GetDetail(mQuestionID);
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Result 0 and 4 both count as success. imgPath is cleared here only when no
			// thumbnail is shown, since a shown one is still pending for the next answer.
			if (CMQDetailFragment.this.getView() == null)
				return;
			if (pictureimg.getVisibility() != View.VISIBLE)
				imgPath="";
			// Ends the wait started by the answer or reply listeners.
			cancelWait();
			notifyDataSetChanged();

			// UpdateAll runs only on success, because it reads counts and the flagged answer from
			// mContenthandler.
			if (Result == 0 || Result == 4) {
				mAnswerLL.setVisibility(View.VISIBLE);
				UpdateAll();
				return;
			}
			Toast.makeText(mInflater.getContext(), mInflater.getContext().getString(R.string.networkerr), Toast.LENGTH_SHORT)
					.show();
		}

		/**
		 * A zero result persists the resolved state into the shared question list before
		 * reloading, so other screens using mQAList see it. Non-zero results are ignored.
		 */
		@Override
		public void OnRequestFinish(int Result) {

			if (Result == 0) {
				mItem.SetIsresolved(true);
				mQAList.Update(mItem);
				mContenthandler.GetDetail(mQuestionID);
				notifyDataSetChanged();
			}
		}

		/**
		 * A zero result needs no work, because the like was already shown. A result of -14 reports
		 * a duplicate like. Any other failure redraws the rows from the stored counts and shows a
		 * network error.
		 */
		@Override
		public void OnRating(int nNewRating, int Result) {
			if (Result != 0)
				{
				if(Result==-14){
					Toast.makeText(getActivity(), getString(R.string.qaanswerlikedupli), Toast.LENGTH_SHORT).show();
				}else{
					notifyDataSetChanged();
					Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
					}
				}
		}

		/**
		 * Same reply targeting as the user area tap, but the reply box keeps its current hint.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final TAnswerItem item = (TAnswerItem) parent.getAdapter().getItem(position);
			currentAnsweritem=item;
			rCommit.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Deletes the unsent picture file and detaches the adapter before the views go. The detail
	 * handler is cancelled afterwards, and later callbacks return early because getView() is null.
	 */
	@Override
	public void onDestroyView() {
		if (mGetPic != null)
			mGetPic = null;
		if(imgPath != null && imgPath.length() > 0) {
			File f = new File(imgPath);
			if (f.exists()) f.delete();
		}
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		if (mContenthandler != null)
			mContenthandler.Cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels outstanding detail requests whenever the fragment leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mContenthandler != null){
			mContenthandler.Cancel();
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Code 5 is the image preview dialog opened from the pending thumbnail. OK there discards
		// the picture: thumbnail, file and path.
		if (resultCode == Activity.RESULT_OK && requestCode == 5) {
			pictureimg.destroyDrawingCache();
			pictureimg.setVisibility(View.GONE);
			if(imgPath != null && imgPath.length() > 0) {
				File f = new File(imgPath);
				if (f.exists()) f.delete();
			}
			imgPath="";
		}
		// Request code 1 with an OK result reloads the answers.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			mContenthandler.GetDetail(mQuestionID);
		}
		
		// Code 4 is the contact picker. Its result bundle holds the expert id and name under
		// "name".
		if(requestCode == 4 && data != null){
			Bundle bundle = data.getBundleExtra("name");
			if(bundle != null){
				String expertId = bundle.getString("expertId");
				String expertName = bundle.getString("expertName");
				ExpertBean bean = new ExpertBean();
				bean.expertId = expertId;
				bean.expertName = expertName;
				if(expertList == null){
					expertList = new ArrayList<ExpertBean>();
				}
				// A bean equal to one already in the list is skipped, so the same mention is not
				// inserted twice.
				int count = expertList.size();
				boolean exist=false;
				for(int i=0; i<count; i++){
					ExpertBean b = expertList.get(i);
					if(b.equals(bean)){
						exist = true;
					}
				}
				if(!exist){
					expertList.add(bean);
					// Example: name Ann gives "@Ann " of length 5, with the span set on 0..4 so
					// the trailing space stays plain. Typing after it then does not extend the
					// highlight. The tag lets removeList find the expert again.
					SpannableString ss = new SpannableString("@"+bean.expertName + " ");
					MyForegroundColorSpan span = new MyForegroundColorSpan(getActivity().getResources().getColor(R.color.theme_normal));
					span.setTag(expertId);
					ss.setSpan(span, 0, ss.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					Editable editable = mText.getEditableText();
					int selectedIndex = mText.getSelectionStart();
					// getSelectionStart is -1 when the editor has no cursor, so the mention is
					// appended; otherwise it goes in at the cursor.
					if(selectedIndex < 0){
						editable.append(ss);
					}else{
						editable.insert(selectedIndex, ss);
					}
				}
			}
			
		}
	}
	
	/**
	 * Shows a 150x150 thumbnail, records the path as the pending image and recycles the full
	 * bitmap unless the thumbnail is that same bitmap.
	 */
	private void getImage(String path) {
		if(path != null && path.length() > 0) {
			 // The full bitmap is kept in a field only until the thumbnail has been made.
			 bitmap = WebImageCache.getBitmapFromFile(path);
			// 产生缩微图
			Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, 150, 150);
			pictureimg.destroyDrawingCache();
			pictureimg.setImageBitmap(resizeBmp);
			pictureimg.setVisibility(View.VISIBLE);
			imgPath=path;
			if (resizeBmp != bitmap) bitmap.recycle();
		}
	}

	/**
	 * Handles taps on the follow checkbox, which has already changed its checked state by the time
	 * this runs. Offline, it only shows a toast. If the request is not sent, the checkbox is
	 * toggled back and mItem is saved.
	 */
	@Override
	public void onClick(View v) {
		Bundle bd = getArguments();
		CMGeneral general=new CMGeneral();
		if(general.IsOffline()){
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.guanzhu)),
					Toast.LENGTH_SHORT).show();
			return;
		}
			// On success the label, colour and icon follow the new checked state. The box is
			// disabled until OnRating re-enables it.
			if (mQAList.AttentionQuestion(mQuestionID)) {
				mAttention.setText(mAttention.isChecked()? attentionChecked : attentionUnChecked);
				mAttention.setTextColor(mAttention.isChecked()?getActivity().getResources().getColor(R.color.text_light):getActivity().getResources().getColor(R.color.text_important1));
				if(!mAttention.isChecked())
				mAttention.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attention_qa,0,0,0);
				else mAttention.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				mAttention.setEnabled(false);
				{
					String pvText = getString(R.string.qapv);
					// The branch depends on the follow state loaded with the question, because
					// mItem's attention value is not changed here. Example for a question that was
					// not followed, with 3 views: the first click shows 4 and sets bull; the next
					// click shows 3 again.
					if (mItem.GetAttention() == 1 && mItem.GetPV() > 0) {
						if (!bull) {
							mItem.SetPV(mItem.GetPV() - 1);
							pvText = pvText + " " + mItem.GetPV();
							bull = true;
							pvtext.setText(pvText);
							return;
						} else {
							mItem.SetPV(mItem.GetPV() + 1);
							pvText = pvText + " " + mItem.GetPV();
							bull = false;
							pvtext.setText(pvText);
							return;
						}
					} else if (bd.getInt("attention") == 1) {
	
					} else {
						// The branches that change the count return before mQAList.Update, so only
						// the unchanged case and the failed send store mItem. A missing
						// "attention" argument reads as 0 and lands here.
						if (!bull) {
							mItem.SetPV(mItem.GetPV() + 1);
							pvText = pvText + " " + mItem.GetPV();
							bull = true;
							pvtext.setText(pvText);
							return;
						} else {
							mItem.SetPV(mItem.GetPV() - 1);
							pvText = pvText + " " + mItem.GetPV();
							bull = false;
							pvtext.setText(pvText);
							return;
						}
					}
				}
		}else {
			mAttention.toggle();
		}
		// Stores the current mItem back into the shared question list.
		mQAList.Update(mItem); 
	}

	/**
	 * Result of the follow request: it re-enables the checkbox in every case. Result 8 only shows
	 * a toast. Other failures show the callback message and flip the checkbox back.
	 */
	@Override
	public void OnRating(int nNewRating, int Result) {
		mAttention.setEnabled(true);
		if (Result != 0)
			if(Result==8){
				Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.guanzhu)),
						Toast.LENGTH_SHORT).show();
			}else{
			showCallbackMsg(Result);
			mAttention.toggle();
			}
	}

	/**
	 * Fills in the answer section after details load. With no answers at all it opens the composer
	 * and hides the section. Offline it hides the section. Otherwise it shows the count and the
	 * flagged answer panel.
	 */
	void UpdateAll() {
		CMGeneral general=new CMGeneral();
		if (!mContenthandler.HasAnswerFlag()&& mContenthandler.size()==0){
			mAnswerlinear.setVisibility(View.VISIBLE);
			((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
			((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
			mAnswerLL.setVisibility(View.GONE);
		}
		else{
			if(general.IsOffline()){
				mAnswerLL.setVisibility(View.GONE);
			}else{
				String str = getString(R.string.answerda);
				// The flagged answer is not among the listed items, so it adds one. Four listed
				// answers plus a flagged one give 5, which is also written into mItem and the
				// shared list.
				int ansCount = mContenthandler.size() + (mContenthandler.HasAnswerFlag() ? 1 : 0);
				str += " " +ansCount ;
				answerText.setText(str);
				mItem.SetAnswercount(ansCount);
				mQAList.Update(mItem);
				mAnswerLL.setVisibility(View.VISIBLE);
				if (mContenthandler.HasAnswerFlag()) {
					// The flagged answer is copied into a fresh item. The click handlers below
					// capture that item, because they are registered again on every call.
					final TAnswerItem item = new TAnswerItem();
					mContenthandler.GetHasFlagAnswerItem(item);
					((ImageView)mRightAnswer.findViewById(R.id.leftimage)).setImageResource(R.drawable.ic_qaanswerbest);
					if(item.GetReplyto_fullname()!=null&&item.GetReplyto_fullname().length()>0){
						((LinearLayout)mRightAnswer.findViewById(R.id.layout_right)).setVisibility(View.VISIBLE);
						((TextView)mRightAnswer.findViewById(R.id.name_right)).setText(item.GetReplyto_fullname());
						WebImageCache.getInstance().loadBitmap((ImageView)mRightAnswer.findViewById(R.id.image_right), item.GetReplyto_icon(),R.drawable.image_defusersmall_fg);
						((TextView)mRightAnswer.findViewById(R.id.mychar)).setText("@");
					}else{
						((LinearLayout)mRightAnswer.findViewById(R.id.layout_right)).setVisibility(View.GONE);
					}
					//点击留言
					((LinearLayout)mRightAnswer.findViewById(R.id.userlayout)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							currentAnsweritem=item;
							mEditComment.setHint(String.format(getString(R.string.replytouser),item.GetAnswerer_fullname()));
							rCommit.setVisibility(View.VISIBLE);
						}
					});
					
					
					if(item.GetThumburl()==null||item.GetThumburl().equals("")){
						((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setVisibility(View.GONE);
					}else{
						((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setVisibility(View.VISIBLE);
						WebImageCache.getInstance().loadBitmap((ImageView)mRightAnswer.findViewById(R.id.qaimage), item.GetThumburl(),0);
					}
					((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							BaseFragment fragment=CMQdeletImageFragement.newInstance(item.GetPic_url());
							((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
						}
					});
					//头像
					WebImageCache.getInstance().loadBitmap((ImageView)mRightAnswer.findViewById(R.id.image_left), item.GetAnswerer_icon(),R.drawable.image_defusersmall_fg);
					
					((TextView)mRightAnswer.findViewById(R.id.name)).setText(item.GetAnswerer_fullname());
					((TextView)mRightAnswer.findViewById(com.emm.sdk.R.id.title)).setText(item.GetAnswer());
					 // Saved in the field because the like handler below runs later and shows
					 // count + 1.
					 count = item.GetPV();
					 if(item.GetIsliked()==0){
						((TextView)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
						((TextView)mRightAnswer.findViewById(R.id.pv)).setText(String.valueOf(count));
						((TextView)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.GONE);
					 }else{
						((TextView)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.GONE);
						((TextView)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
						((TextView)mRightAnswer.findViewById(R.id.pvp)).setEnabled(false);
						((TextView)mRightAnswer.findViewById(R.id.pvp)).setText(String.valueOf(count));
					 }
					((TextView)mRightAnswer.findViewById(R.id.pubdate)).setText(item.GetPubdate());
					((TextView)mRightAnswer.findViewById(R.id.qadetailtext)).setText(getString(R.string.qarightansw));
					((Button)mRightAnswer.findViewById(R.id.qadebest)).setVisibility(View.GONE);
					((Button)mRightAnswer.findViewById(R.id.pv)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Fetches the flagged answer again at click time so its current id is
							// used.
							TAnswerItem item =new TAnswerItem();
							mContenthandler.GetHasFlagAnswerItem(item);
							mContenthandler.LikeAnswer(mQuestionID, item.GetID());
							((Button)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.GONE);
							((Button)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
							((Button)mRightAnswer.findViewById(R.id.pvp)).setText(String.valueOf((count+1)));
							((Button)mRightAnswer.findViewById(R.id.pvp)).setEnabled(false);
						}
					});
					mRightAnswer.setVisibility(View.VISIBLE);
				}else{
					mRightAnswer.setVisibility(View.GONE);
					mAnswerlinear.setVisibility(View.VISIBLE);
					((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
					((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
				}
				// The list and its container are hidden when only a flagged answer exists.
				if(mContenthandler.size()==0){
					((LinearLayout)getView().findViewById(R.id.listqaLinear)).setVisibility(View.GONE);
					mlistView.setVisibility(View.GONE);
				}else{
					((LinearLayout)getView().findViewById(R.id.listqaLinear)).setVisibility(View.VISIBLE);
					mlistView.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	/**
	 * Finishes an answer or reply sent through mQAList. The reply box closes whatever the result.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		cancelWait();
		//每次发表评论之后隐藏回复框
		rCommit.setVisibility(View.GONE);
		if (getView() == null)
			return;
		// The picture file is deleted only after an answer; after a reply it stays, still pending.
		if(imgPath != null && imgPath.length() > 0 &&!isreply) {
			File f = new File(imgPath);
			if (f.exists()) f.delete();
		}
		// Success reloads the answers so the new post appears. Result 8 gets a message naming the
		// answer action, and anything else gets a plain network error.
		if (Result == 0) {
			mContenthandler.GetDetail(mQuestionID);
			Toast.makeText(getActivity() ,getString(R.string.sendsuccess),Toast.LENGTH_SHORT).show();
		} else if(Result == 8){
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getText(R.string.answqa).toString()),
					Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(getActivity(), getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * Result of fetching the question by id. Results -17 and 4 show the no-permission dialog and
	 * stop. Every other result, 0 included, ends in showCallbackMsg.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		if (getView() == null)
			return;
		if (Result == 0) {
			// The fetch by id leaves the single question as the list's first entry.
			mItem = mQAList.get(0);
			updateUi();
		}else if(Result==-17||Result==4){
			showNoPowerDialog(getString(R.string.nopowerviewquestion));
			return;
		}
		showCallbackMsg(Result);
	}
	/**
	 * Only non-null mItem values are used. mQuestionID and mQuestionerUserName are set before
	 * anything else reads them.
	 */
	private void updateUi() {
		if (mItem != null) {
			// Built before the anonymity check so that check can replace the name with the
			// anonymous label.
			sharebundle =new Bundle();
			sharebundle.putString("qaimage", mItem.GetThumburl());
			sharebundle.putString("qaimagetwo", mItem.GetPic_url());
			sharebundle.putString("questionid", mItem.GetID());
			sharebundle.putString("questioner", mItem.GetQuestioner_username());
			sharebundle.putString("icon", mItem.GetQuestioner_icon());
			sharebundle.putString("name", mItem.GetQuestioner_fullname());
			sharebundle.putString("question", mItem.GetQuestion());
			sharebundle.putInt("pv", mItem.GetPV());
			sharebundle.putInt("count", mItem.GetAnswercount());
			sharebundle.putInt("value", mItem.GetValue());			
			sharebundle.putString("pubdate", mItem.GetPubdate());
			sharebundle.putInt("attention", mItem.GetAttention());
			sharebundle.putString("category", mItem.GetQcategorytitle());
			sharebundle.putBoolean("isanony", mItem.GetIsanonymity());
			mQuestionID = mItem.GetID();
			mQuestionerUserName = mItem.GetQuestioner_username();
			boolean isanony = mItem.GetIsanonymity();
			if(isanony) {
				sharebundle.putString("name", getString(R.string.anonymit));
			}
			// The header is drawn and answers are loaded only when the asker's user name is known.
			// The adapter's comparisons rely on this.
			if (mQuestionerUserName != null && !mQuestionerUserName.equals("")) {
				String sText = new String();
				if (mItem.GetThumburl() == null || mItem.GetThumburl().equals("")) {
					(mQuestion.findViewById(R.id.qaimage)).setVisibility(View.GONE);
				} else {
					(mQuestion.findViewById(R.id.qaimage)).setVisibility(View.VISIBLE);
					WebImageCache.getInstance().loadBitmap((ImageView) mQuestion.findViewById(R.id.qaimage), mItem.GetThumburl(),
							R.drawable.image_defqapic_fg);
				}
				final String strimage=mItem.GetPic_url();
				((mQuestion.findViewById(R.id.qaimage))).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						BaseFragment fragment=CMQdeletImageFragement.newInstance(strimage);
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
					}
				});

				WebImageCache.getInstance().loadBitmap((ImageView) mQuestion.findViewById(R.id.leftimage), null,
						R.drawable.ic_qaquestion);
				((TextView) mQuestion.findViewById(R.id.question)).setText(mItem.GetQuestion());
				// The title compares trimmed names, so padding on either side does not change it.
				if (mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim())) {
					setTitle(getString(R.string.myqadetail));
				} else
					setTitle(mItem.GetQuestioner_fullname() +getString(R.string.qadetail));
				pvtext=((TextView) mQuestion.findViewById(R.id.pv));
				answerText=(TextView)mQuestion.findViewById(R.id.answer);
				sText = getString(R.string.qapv);
				sText += " " + mItem.GetPV();
				pvtext.setText(sText);
				sText = getString(R.string.answerda);
				sText += " " + mItem.GetAnswercount();
				answerText.setText(sText);
				if(mItem.GetValue()>0){
					((TextView) mQuestion.findViewById(R.id.value)).setVisibility(View.VISIBLE);
					((TextView) mQuestion.findViewById(R.id.value)).setText(String.valueOf(mItem.GetValue()));
				}else{
					((TextView) mQuestion.findViewById(R.id.value)).setVisibility(View.GONE);
				}
				mAttention.setVisibility(View.VISIBLE);
				// Follow state 1 means followed. The label, colour and icon then come from the
				// checked state, as in onClick.
				mAttention.setChecked(mItem.GetAttention() == 1);
				attentionChecked = getActivity().getResources().getString(R.string.qa_attention_checked);
				attentionUnChecked = getActivity().getResources().getString(R.string.qa_attention_unchecked);
				//判断是否关注
				mAttention.setText(mAttention.isChecked()? attentionChecked : attentionUnChecked);
				mAttention.setTextColor(mAttention.isChecked()?getActivity().getResources().getColor(R.color.text_light):getActivity().getResources().getColor(R.color.text_important1));
				if(!mAttention.isChecked()) mAttention.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attention_qa,0,0,0);
				else mAttention.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				mAttention.setOnClickListener(this);
				((TextView) mQuestion.findViewById(R.id.pubdate)).setText(mItem.GetPubdate());
				// Posted to the list's queue so the detail request starts after this setup has
				// finished.
				mlistView.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.LoadData();
					}
				});
			}
		}

	}

	/**
	 * The previous pending file is deleted before the new one is shown, so at most one picked file
	 * is kept. getImage ignores a null or empty path, and the result code is not used.
	 */
	@Override
	public void selectPicFinish(int code, String file) {
		if(imgPath != null && imgPath.length() > 0) {
			File f = new File(imgPath);
			if (f.exists()) f.delete();
		}
			getImage(file); 
		
	}
}
