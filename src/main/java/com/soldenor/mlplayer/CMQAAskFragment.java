/*
 * Provides a screen for composing and posting a question. The question text can carry colored
 * "@Name" mentions of experts, and the screen also offers a category popup, a reward-points
 * dialog, an optional picture attachment and an anonymity checkbox. The draft (mentioned experts,
 * text and category) is written to the "expertData" preferences in onPause and read back by
 * initExpertData when the activity is created. Expert picking and picture deletion open dialog
 * fragments whose answers come back through onFragmentResult with request codes 4 and 5. Commit
 * validates the input and calls CMQAList.AskQuestion, and OnRequestFinish then clears the draft
 * and closes on result 0 or shows an error toast.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQACategoryItem;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.MyForegroundColorSpan;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.GetPictureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener interfaces route callbacks here: CMQAList reports the posting result to
 * OnRequestFinish, BaseActivity delivers dialog results to onFragmentResult, and GetPictureUtils
 * reports a picked picture to selectPicFinish.
 */
public class CMQAAskFragment extends BaseFragment implements
		IMCommon.IMSimpleResultListener,
		IMCommon.IMUpdateDataListener,BaseActivity.OnFragmentResultListener,View.OnClickListener,GetPictureUtils.OnSelectPicFinishListener{
	/**
	 * Limit on the trimmed text length, checked at commit; it also fills the hint and is the base
	 * of the remaining-characters counter.
	 */
	private static final int mAskmax = 500;
	private EditText mText = null;
	private CheckBox	anonymit;
	/**
	 * ID of the chosen category, where an empty string means none; it is restored from
	 * preferences, set by the popup, sent with AskQuestion and saved on pause.
	 */
	private String mCategory = new String();
	private CMQACategory cmqaCategory;
	
	private Button expertButton;
	private Button rewardButton;
	private Button buttonquestion;
	private ImageView pictureimg;
	private Bitmap bitmap;
	/**
	 * Null or empty means no picture. The file at this path is deleted when a new picture replaces
	 * it, when the delete dialog confirms, after a successful post and in onDestroyView.
	 */
	private String imgPath = null;//照片存的本地路径
	/**
	 * Reward points chosen, with 0 meaning no reward; commit proceeds only while this is at most
	 * mMyValue.
	 */
	private int mValue = 0;
	/**
	 * Label of the selected reward cell; MyGridView compares against it to highlight that cell,
	 * and it is null when no reward is chosen.
	 */
	private String rewardNewValue = null;
	/**
	 * The user's points, read from CMMyInfo each time the reward dialog opens; until then it stays
	 * 0, which still lets a zero reward pass the commit check.
	 */
	int mMyValue = 0;
	private TextView edittext = null;
	static CMQAAskFragment newInstance() {
		CMQAAskFragment f = new CMQAAskFragment();
		return f;
	}
	/**
	 * Bottom sheet with album, camera and cancel buttons; it is built once and reused every time
	 * the take-picture button is pressed.
	 */
	private Dialog popUplodImageSelect = null;

	/**
	 * Assigned in initExpertData; onPause and OnRequestFinish rely on it being set by then.
	 */
	private SharedPreferences share = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_qaask, container, false);
		return v;
	}

	/**
	 * Posts the question; with this fragment as listener, the result arrives in OnRequestFinish.
	 */
	CMQAList mQaList = null;


	/**
	 * Experts currently mentioned, in insertion order; each has a MyForegroundColorSpan in the
	 * text tagged with its expertId.
	 */
	private List<ExpertBean> expertList = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.quesqa);
		setLeftBack();
		setRightNaviTxt(getString(R.string.commit));
		setRightOnClick(mCommitListener);
		// Created here before initExpertData runs, so initExpertData's null check leaves this list
		// in place and fills it.
		expertList = new ArrayList<ExpertBean>();
		mQaList = new CMQAList();
		mQaList.SetListener(this, this, null);

		expertButton = (Button) (getView().findViewById(R.id.expert));
		expertButton.setOnClickListener(this);

		rewardButton = (Button) (getView().findViewById(R.id.reward));
		rewardButton.setOnClickListener(this);

		buttonquestion = (Button) (getView()
				.findViewById(R.id.buttonquestion));
		buttonquestion.setOnClickListener(this);

		pictureimg = (ImageView) (getView().findViewById(R.id.picture_image));
		pictureimg.setOnClickListener(this);

		// The dialog is sized to full width and content height and anchored to the bottom; its
		// buttons share the fragment's onClick.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_uplod_select, null);
		popUplodImageSelect = new Dialog(getActivity(),
				R.style.FullHeightDialog);
		Window window = popUplodImageSelect.getWindow();
		window.setGravity(Gravity.BOTTOM);
		popUplodImageSelect.setCanceledOnTouchOutside(true);
		popUplodImageSelect.setContentView(view);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

		Button button = (Button) view.findViewById(R.id.button_album);
		button.setOnClickListener(this);

		Button button1 = (Button) view.findViewById(R.id.button_photograph);
		button1.setOnClickListener(this);
		
		Button button2 = (Button) view.findViewById(R.id.button_cancel);
		button2.setOnClickListener(this);
		
		((Button)getView().findViewById(R.id.takepicture)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popUplodImageSelect.show();
			}
		});
		anonymit = (CheckBox) (getView().findViewById(R.id.anonymity));
		mText = (EditText) getView().findViewById(R.id.edit);
		edittext = (TextView) getView().findViewById(R.id.edittext);
		mText.addTextChangedListener(mTextWatcher);
		mText.setOnKeyListener(mOnKeyListener);
		mText.setHint(String.format(getString(R.string.ask_content_over), mAskmax));
		cmqaCategory = CMQACategory.GetInstance();
		cmqaCategory.SetListener(new IMCommon.IMUpdateDataListener() {
			@Override
			public void OnUpdateDataProgress(int nPercent) {
			}

			@Override
			public void OnUpdateDataFinish(int Result) {
				// Dropping the popup makes the next toggleCategory rebuild its list from the newly
				// loaded items.
				popCategory = null;
				// Once data arrives, the restored category ID can be matched to a title that
				// initExpertData could not find earlier.
				if (!mCategory.equals("")) {

					int count = cmqaCategory.GetItemCount();
					for (int i = 0; i < count; i++) {
						CMQACategoryItem item = cmqaCategory.GetTopItem(i);
						if (mCategory.equals(item.GetID())) {
							buttonquestion.setText(item.GetCategoryTitle());
							break;
						}
					}
				}
			}
		});
		// Only fetches when nothing is cached; otherwise initExpertData can match the saved
		// category right away.
		if (cmqaCategory.GetItemCount() == 0) {
			cmqaCategory.UpdateData();
		}
		// The task runs once, 100 ms later on the Timer thread, and cancels the timer on its first
		// run before toggling the soft keyboard.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				InputMethodManager imm = (InputMethodManager) mText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
		
		// Must come after mText, buttonquestion and cmqaCategory are set, because it writes into
		// all three.
		initExpertData();

	}

	private void removeEdit(Editable editable, ForegroundColorSpan span) {
		removeList((String) ((MyForegroundColorSpan) span).getTag());
		editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));
		editable.removeSpan(span);
	}

	// 从联系人列表中移除
	private void removeSpan(Editable editable, ForegroundColorSpan span) {
		removeList((String) ((MyForegroundColorSpan) span).getTag());
		editable.removeSpan(span);
	}

	/**
	 * Linear search by expertId that removes only the first match; nothing happens when the ID is
	 * absent or the list is null.
	 */
	private void removeList(String str) {
		if (expertList != null) {
			int count = expertList.size();
			int position = -1;
			for (int i = 0; i < count; i++) {
				ExpertBean bean = expertList.get(i);
				if (str.equals(bean.expertId)) {
					position = i;
					break;
				}

			}
			if (position >= 0) {
				expertList.remove(position);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		String expertId = "";
		String expertName = "";
		String sText = mText.getText().toString().trim();
		for (int i = 0; i < expertList.size(); i++) {
			if (i == expertList.size() - 1) {
				expertId = expertId + expertList.get(i).expertId;
				expertName = expertName + expertList.get(i).expertName;
			} else {
				expertId = expertId + expertList.get(i).expertId + ",";
				expertName = expertName + expertList.get(i).expertName + ",";
			}
			sText = sText.replace("@" + expertList.get(i).expertName, "");
		}

		SharedPreferences.Editor editor = share.edit();
		editor.putString("expertId", expertId);
		editor.putString("expertName", expertName);
		editor.putString("text", sText);
		editor.putString("categoryId", mCategory);
		editor.commit();
	}

	/**
	 * Rebuilds the draft saved by onPause. IDs and names are split on commas and paired by index,
	 * each becomes a span-tagged mention, and the saved plain text is appended after them.
	 */
	private void initExpertData() {
		if (share == null)
			share = getActivity().getSharedPreferences("expertData",
					Context.MODE_PRIVATE);
		String expertId = share.getString("expertId", "");
		String expertName = share.getString("expertName", "");
		String text = share.getString("text", "");
		mCategory = share.getString("categoryId", "");
		if (expertList == null) {
			expertList = new ArrayList<ExpertBean>();
		}
		if (!expertId.equalsIgnoreCase("") && !expertName.equalsIgnoreCase("")) {
			String eNames[] = expertName.split(",");
			String eIds[] = expertId.split(",");
			for (int i = 0; i < eNames.length; i++) {
				ExpertBean bean = new ExpertBean();
				bean.expertId = eIds[i];
				bean.expertName = eNames[i];
				expertList.add(bean);
				SpannableString ss = new SpannableString("@" + bean.expertName
						+ " ");
				MyForegroundColorSpan span = new MyForegroundColorSpan(
						getActivity().getResources().getColor(
								R.color.theme_normal));
				span.setTag(bean.expertId);
				// The span covers "@Name" but not the trailing space: "@Ann " has length 5, so the
				// span is 0..4. INCLUSIVE_EXCLUSIVE lets text typed at its start join the span,
				// while text typed at its end stays outside.
				ss.setSpan(span, 0, ss.length() - 1,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				Editable editable = mText.getEditableText();

				// getSelectionStart is -1 when there is no cursor, so the mention is appended
				// instead.
				int selectedIndex = mText.getSelectionStart();
				if (selectedIndex < 0) {
					editable.append(ss);
				} else {
					editable.insert(selectedIndex, ss);
				}
			}
		}

		if (!mCategory.equals("")) {
			// Matches the saved ID against top-level items only; if they are not loaded yet, the
			// listener set in onActivityCreated sets the title later.
			int count = cmqaCategory.TopItemCount();
			for (int i = 0; i < count; i++) {
				CMQACategoryItem item = cmqaCategory.GetTopItem(i);
				if (mCategory.equals(item.GetID())) {
					buttonquestion.setText(item.GetCategoryTitle());
					break;
				}
			}
		}
		// Appended at the very end, so a restored draft shows the mentions first and then the
		// text.
		text = text.trim();
		SpannableString spannaText = new SpannableString(text);
		mText.getEditableText().insert(mText.getEditableText().length(), spannaText);

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		// Releases the picture helper and deletes any picked file, then cancels a pending category
		// load.
		if(mGetPic!=null){
			mGetPic = null;

		}
		if(imgPath!=null&&imgPath.length()>0){
			File f = new File(imgPath);
			if(f.exists()){
				f.delete();
			}
		}
		super.onDestroyView();
		if (cmqaCategory != null)
			cmqaCategory.Cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK answers are handled: 5 comes from the delete-picture dialog and 4 from
		// the contacts picker, both started in onClick.
		if(resultCode == Activity.RESULT_OK ){
		if(requestCode == 5){//选择的是删除的图片
			pictureimg.destroyDrawingCache();
			pictureimg.setVisibility(View.GONE);
			if(imgPath!=null&&imgPath.length()>0){
				File f = new File(imgPath);
				if(f.exists()){
					f.delete();
				}
			}
			// Emptying the path makes commit send "" as the picture.
			imgPath = "";
		}
		if (requestCode == 4) {
			// The picker returns a Bundle under "name" that holds expertId and expertName.
			Bundle bundle = data.getBundleExtra("name");
			String expertId = bundle.getString("expertId");
			String expertName = bundle.getString("expertName");
			ExpertBean bean = new ExpertBean();
			bean.expertId = expertId;
			bean.expertName = expertName;
			if (expertList == null) {
				expertList = new ArrayList<ExpertBean>();
			}
			int count = expertList.size();
			boolean exist = false;
			// ExpertBean.equals compares expertId only, so an expert already mentioned is not
			// added or inserted again.
			for (int i = 0; i < count; i++) {
				ExpertBean b = expertList.get(i);
				if (b.equals(bean))
					exist = true;
			}
			if (!exist) {
				expertList.add(bean);
				SpannableString ss = new SpannableString("@" + bean.expertName
						+ " ");
				MyForegroundColorSpan span = new MyForegroundColorSpan(
						getActivity().getResources().getColor(
								R.color.theme_normal));
				span.setTag(expertId);
				ss.setSpan(span, 0, ss.length() - 1,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				Editable editable = mText.getEditableText();

				int selectedIndex = mText.getSelectionStart();
				if (selectedIndex < 0) {
					editable.append(ss);
				} else {
					editable.insert(selectedIndex, ss);
				}
			}
		}
		}
	}

	/**
	 * Decodes the whole array, passing opts only when given; null bytes give null.
	 */
	public Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * Reads to end of stream in 1 KB chunks, closes both streams and returns every byte read.
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean bHandled = false;
			if (keyCode == KeyEvent.KEYCODE_DEL
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				int selectIndex = mText.getSelectionStart();
				Editable editable = mText.getText();
				if (selectIndex > 0) {
					ForegroundColorSpan[] spans = editable.getSpans(0,
							selectIndex, ForegroundColorSpan.class);
					if (spans.length > 0) {
						ForegroundColorSpan last = spans[spans.length - 1];
						if (editable.getSpanStart(last) < selectIndex
								&& editable.getSpanEnd(last) >= selectIndex) {
							removeEdit(editable, last);
							bHandled = true;
						}
					}
				}
			}
			return bHandled;
		}
	};

	/**
	 * Checks run in order: category chosen, text not empty, text within mAskmax, reward within
	 * points. Only then are the expert IDs joined and the question sent, with a wait indicator
	 * shown until OnRequestFinish cancels it.
	 */
	private View.OnClickListener mCommitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int isAnonymouse;
			String sText = mText.getText().toString().trim();
			// 判断是否是匿名提问
			if (anonymit.isChecked() == true) {
				isAnonymouse = 1;
			} else {
				isAnonymouse = 0;
			}
			CMGlobal.HideIME(getActivity(), mText);
			// A missing category is detected by the button still showing the prompt label, not by
			// mCategory.
			if (buttonquestion != null
					&& buttonquestion.getText().equals(
							getActivity().getString(R.string.qachoicecate))) {
				Toast.makeText(getActivity(),
						getText(R.string.qachoicecatenotice).toString(),
						Toast.LENGTH_SHORT).show();
			} else if (sText.length() == 0) {
				Toast.makeText(getActivity(),
						getText(R.string.content_isempty).toString(),
						Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
			} else if (sText.length() > mAskmax) {
				Toast.makeText(
						getActivity(),
						String.format(getString(R.string.content_over), mAskmax),
						Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
			} else {
				String expertId = null;
				// mMyValue is only refreshed when the reward dialog opens.
				if (mValue <= mMyValue) {

					// Joins IDs with commas, e.g. "7,9"; with no experts expertId stays null and
					// is sent as "".
					for (int i = 0; i < expertList.size(); i++) {
						if (expertId == null)
							expertId = "";
						if (i == expertList.size() - 1) {
							expertId = expertId + expertList.get(i).expertId;
						} else {
							expertId = expertId + expertList.get(i).expertId
									+ ",";
						}
					}
					if(imgPath!=null&&!imgPath.equals("")){
					mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText,
							imgPath, expertId == null ? "" : expertId);
					}else{
						mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText,
								"", expertId == null ? "" : expertId);
					}

					startWait();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.wanttoomore), Toast.LENGTH_SHORT)
							.show();
					mText.setFocusable(true);
				}
			}
		}
	};

	/**
	 * Watches edits so typing inside a mention turns it into plain text, and keeps the
	 * remaining-characters counter current.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		String temp = "";

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Snapshot of the text before the edit, so afterTextChanged can tell whether the edit
			// added characters.
			temp = s.toString();
		}

		public void afterTextChanged(Editable s) {
			// With the mention "@Ann" spanning 0..4, inserting "x" at 2 grows the span to 0..5
			// with the cursor at 3, so the mention is dropped. Typing at 4 leaves the span at 0..4
			// with the cursor at 5, so the mention stays.
			if (s.length() > temp.length()) {
				int selectIndex = mText.getSelectionStart();
				Editable editable = mText.getText();
				if (selectIndex <= 0) {
					return;
				}
				ForegroundColorSpan[] spans = editable.getSpans(0,
						selectIndex, ForegroundColorSpan.class);
				if (spans.length > 0) {
					ForegroundColorSpan last = spans[spans.length - 1];
					if (editable.getSpanStart(last) < selectIndex
							&& editable.getSpanEnd(last) >= selectIndex) {
						removeSpan(editable, last);
					}
				}
			}
			// Counts the untrimmed length, e.g. 12 characters show 500-12=488 left, whereas commit
			// checks the trimmed length.
			int number = s.length();
			number = mAskmax - number;
			edittext.setText(String.format(
					getString(R.string.content_continue), number));
		}
	};

	/**
	 * Two beans are equal when their expertId strings are equal; the name is ignored.
	 */
	public static class ExpertBean implements Parcelable {
		public String expertName;
		public String expertId;

		@Override
		public String toString() {
			return "ExpertBean [userName=" + expertName + ", fullName="
					+ expertId + "]";
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ExpertBean) {
				return ((ExpertBean) o).expertId.equals(expertId);
			}
			return false;

		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// writeToParcel writes the name before the ID, and createFromParcel must read them in
			// that same order.
			dest.writeString(expertName);
			dest.writeString(expertId);
		}

		public static final Parcelable.Creator<ExpertBean> CREATOR = new Parcelable.Creator<ExpertBean>() {
			@Override
			public ExpertBean[] newArray(int size) {
				return new ExpertBean[size];
			}

			@Override
			public ExpertBean createFromParcel(Parcel source) {
				ExpertBean bean = new ExpertBean();
				bean.expertName = source.readString();
				bean.expertId = source.readString();
				return bean;
			}
		};
	}

	/**
	 * 弹出窗
	 */
	private PopupWindow popCategory = null;

	/**
	 * Builds the popup on first use from the trimmed top-level category titles and then reuses it
	 * until a category reload clears it. A tapped row's position indexes GetTopItem directly, so
	 * list order must match the category order.
	 */
	private void toggleCategory() {

		if (popCategory == null) {
			ListView listView = (ListView) LayoutInflater.from(getActivity())
					.inflate(R.layout.ui_qachoisecategory, null);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < cmqaCategory.TopItemCount(); i++)
				list.add(cmqaCategory.GetTopItem(i).GetCategoryTitle()
						.toString().trim());
			listView.setAdapter(new PopAdapterCenter(getActivity(), list));
			// -2 is WRAP_CONTENT; beyond 7 categories a fixed height from resources is used
			// instead, so the list scrolls.
			int popLength = -2;
			if (list.size() > 7) {
				popLength = getResources().getDimensionPixelSize(
						R.dimen.pop_categort_height);
			}
			// The popup is exactly as wide as the category button it drops from.
			popCategory = new PopupWindow(listView, buttonquestion.getWidth(),
					popLength);
			popCategory.setOutsideTouchable(true);
			popCategory.setFocusable(true);
			popCategory.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			popCategory.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			popCategory
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Undoes the selected state set on the button in onClick when the
							// popup opened.
							buttonquestion.setSelected(false);
						}
					});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ListView mListView = (ListView) parent;
					String qaCategoryName = (String) mListView.getAdapter()
							.getItem(position);
					buttonquestion.setText(qaCategoryName.toString().trim());
					mCategory = cmqaCategory.GetTopItem(position).GetID();
					popCategory.dismiss();
				}
			});

		}
		popCategory.showAsDropDown(buttonquestion, 0, 10);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {

	}

	/**
	 * Result 0 means success and 8 selects a different error message; any other value gets the
	 * generic one. The wait indicator is cancelled first, and nothing touches the UI once the view
	 * is gone.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		cancelWait();
		if (getView() == null)
			return;
		// The picked image file is removed once the request succeeds; on failure it is kept for another commit.
		if(Result == 0&&imgPath!=null&&imgPath.length()>0){
		File f = new File(imgPath);
		if(f.exists()){
			f.delete();
		}
		}
		mText.setEnabled(true);
		if (Result == 0) {
			CMMyInfo.GetInstance().UpdateData();
			((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
			Toast.makeText(getActivity(),
					getString(R.string.sendsuccess), Toast.LENGTH_SHORT)
					.show();

			// Clearing the text, experts, category and preferences before finish leaves an empty
			// draft for a later onPause save to write.
			mText.getEditableText().clear();
			expertList.clear();
			mCategory = "";
			share.edit().clear().commit();
			finish();
		} else if (Result == 8) {
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.networkerr),
							getString(R.string.quesqa)), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getActivity(),
					getText(R.string.networkerr).toString(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Created on the first click and dropped in onDestroyView.
	 */
	private GetPictureUtils mGetPic=null;
	@Override
	public void onClick(View v) {
		// Album and camera picks report back through selectPicFinish. Tapping the thumbnail opens
		// the delete dialog (code 5), and the expert button opens the contacts picker (code 4).
		if(mGetPic==null)mGetPic = new GetPictureUtils(getActivity(), this);
		switch (v.getId()) {

		case R.id.button_album:
			mGetPic.getPicWithAlbum(false);
			popUplodImageSelect.dismiss();
			break;
		case R.id.button_photograph:
			mGetPic.getPicWithPhotograph(false);
			popUplodImageSelect.dismiss();
			break;
		case R.id.button_cancel:
			if(popUplodImageSelect.isShowing()){
				popUplodImageSelect.dismiss();
			}
			break;
		case R.id.buttonquestion:
			buttonquestion.setSelected(true);
			toggleCategory();
			break;
		case R.id.picture_image:
			pictureimg.destroyDrawingCache();
			BaseFragment dialog = CMQdeletImageFragement.newInstance("file://"+imgPath);
			((BaseActivity)getActivity()).startDialogFragmentForResult(dialog , 5, this);
			break;
		case R.id.expert:
			BaseFragment dialog2 = CMContactsFragment
					.newInstance(new Bundle(), 1);
			((BaseActivity)getActivity()).startDialogFragmentForResult(dialog2 , 4, this);
			break;
		case R.id.reward:
			// The reward dialog and its grid are built once, but the point balance is read again
			// every time the dialog is shown.
			if(mPopReward == null){
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_qa, null);
				mPopReward = new Dialog(getActivity(),R.style.FullHeightDialog);
				Window window = mPopReward.getWindow();
				window.setGravity(Gravity.BOTTOM);
				mPopReward.setCanceledOnTouchOutside(true);
				mPopReward.setContentView(view);
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(params);
			txtView2 = (TextView) view.findViewById(R.id.math);
			GridView gridView = (GridView) view.findViewById(R.id.qagridview);
			MyGridView mGridViewAdapter = new MyGridView();
			gridView.setAdapter(mGridViewAdapter);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					GridView gridView = (GridView) parent;
					// GridView holds children only for visible rows, so the tapped cell is found
					// by subtracting the first visible position.
					LinearLayout layout = (LinearLayout) gridView
							.getChildAt(position - gridView.getFirstVisiblePosition());
					TextView mTextView = (TextView) layout
							.findViewById(R.id.gridTextview);
					String oldValue = getActivity().getResources().getString(
							R.string.choicescore);
					// The number is read by removing the R.string.choicescore text from the cell
					// label and parsing the rest as an integer.
					int value = Integer.parseInt(mTextView.getText().toString()
							.trim().replace(oldValue, ""));
					// A value above the user's points shows a warning and closes the dialog with
					// nothing changed.
					if (value > mMyValue) {
						Toast.makeText(getActivity(),
								getString(R.string.wanttoomore),
								Toast.LENGTH_SHORT).show();
						mPopReward.dismiss();
					} else {
						rewardNewValue = mTextView.getText().toString().trim();
						// Tapping the value already chosen clears the reward back to 0 and
						// restores the button's default label.
						if (value == mValue) {
							layout.setSelected(false);
							rewardButton
									.setText(getString(R.string.wantedvalue));
							rewardButton.setTextColor(getResources().getColor(
									R.color.text_dark));
							rewardNewValue = null;
							mValue = 0;
						} else {
							mValue = value;
							rewardButton
									.setText(getString(R.string.reward, rewardNewValue));
							rewardButton.setTextColor(getResources().getColor(
									R.color.theme_normal));
						}
						mPopReward.dismiss();
					}
				}
			});
			};
			mMyValue = CMMyInfo.GetInstance().GetValue();
			txtView2.setText(mMyValue+"");
			mPopReward.show();
		}
	}

	private Dialog mPopReward = null;

	private TextView txtView2 = null;

	@Override
	public void selectPicFinish(int code, String file) {
		// The previous picture file is deleted before the new one loads; the request code is not
		// used.
		if(imgPath!=null&&imgPath.length()>0){
			File f = new File(imgPath);
			if(f.exists()){
				f.delete();
			}
		}
		getImage(file);
		
	}
	private void getImage(String string){

		// An empty path is ignored. On a decode failure a toast is shown, and imgPath keeps its
		// old value because it is only updated after a successful decode.
		if(string!=null&&string.length()>0){
		bitmap = WebImageCache.getBitmapFromFile(string);
		if(bitmap==null){
			Toast.makeText(getActivity(), 
					R.string.getpic_error, Toast.LENGTH_SHORT).show();
		}else{
		// Only a 150x150 thumbnail is shown; the full bitmap is recycled once the thumbnail
		// exists, unless the thumbnail is that same bitmap.
		Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, 150, 150);
		pictureimg.destroyDrawingCache();
		pictureimg.setImageBitmap(resizeBmp);
		pictureimg.setVisibility(View.VISIBLE);
		imgPath = string;
		if (resizeBmp != bitmap) bitmap.recycle();
		}
		}
	
	}
	/**
	 * 选择评分的gridview
	 * 
	 */
	private class MyGridView extends BaseAdapter {

		/**
		 * Reward values from R.array.qavalues, one grid cell per entry.
		 */
		private String[] sArray = null;
		public String value = null;

		class ContentHolder {
			TextView textView;
		}

		public MyGridView() {
			// Reads the fragment's resources, so the adapter can only be built while the fragment
			// is attached.
			sArray = getResources().getStringArray(R.array.qavalues);
		}

		@Override
		public int getCount() {

			return sArray.length;
		}

		@Override
		public Object getItem(int position) {
			return sArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled cells through a holder. A cell is highlighted when its label equals
			// rewardNewValue, so reopening the dialog shows the current choice.
			ContentHolder holder = null;
			if (convertView == null) {
				holder = new ContentHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.li_qascore, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.gridTextview);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			String rewardScore = getItem(position).toString().trim();
			if (rewardNewValue != null && rewardNewValue
					.equals(getString(R.string.rewardscore, rewardScore))) {
				holder.textView.setSelected(true);
			} else {
				holder.textView.setSelected(false);
			}

			holder.textView
					.setText(getString(R.string.rewardscore, rewardScore));

			return convertView;
		}
	}

}
