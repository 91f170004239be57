/*
 * A DialogFragment base for screens that share a title bar: title text, a radio-group title, one
 * left button and two right buttons. Each bar view is looked up by id the first time a setter
 * needs it and cached in a field until onDestroyView clears it. The base also runs a loading panel
 * and an empty-state panel, both found in onActivityCreated, plus a list popup shown under the
 * title and toasts for request result codes. Setters call getView(), so they work only while the
 * view exists. If the layout lacks the id, the setter returns and does nothing.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.nineoldandroids.view.ViewHelper;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.List;

public class BaseFragment extends DialogFragment {
	/**
	 * These use the same values as the Activity result codes. CMActionPlanDetailFragment checks
	 * resultCode against -1, which is RESULT_OK.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_FIRST_USER = 1;
	public static final int RESULT_OK = -1;

	private TextView mTitleView = null;
	private Button mLeftNav = null;
	private Button mRightNav = null;
	private Button mRightNav2 = null;
	private LinearLayout mLoading = null;
	/**
	 * Created lazily by updatePopCenter. setPopCenterItemClickListener and
	 * setPopCenterOnDismissListener dereference it without a check, so updatePopCenter must run
	 * before either of them.
	 */
	private ListDialog mPopCenter = null;

	public BaseFragment() {

	}

	protected SweetAlertDialog mAlertDialog = null;

	public void finish() {
		// When CMGlobal reports a pad, the fragment is popped from the back stack and the host
		// activity stays open. Otherwise the whole activity is finished.
		if (CMGlobal.getInstance().IsPad()) {
			getFragmentManager().popBackStack();
		} else {
			getActivity().finish();
		}
	}

	// for title
	public void setTitle(CharSequence title) {
		// The first call caches the TextView. Later calls, and the other title setters that share
		// mTitleView, skip the lookup.
		if (mTitleView == null) {
			View v = getView().findViewById(R.id.titletext);
			if (v == null) {
				return;
			}
			mTitleView = (TextView) v;
		}
		mTitleView.setText(title);
	}
	
	private RadioGroup titleGroup;

	/**
	 * Shares the titleGroup cache with setRadioGroupListener, so either one may be called first.
	 */
	public void setGroupTitle() {
		if (titleGroup == null) {
			View v = getView().findViewById(R.id.radiogroupmessage);
			if (v == null) {
				return;
			}
			titleGroup = (RadioGroup) v;
		}
		titleGroup.setVisibility(View.VISIBLE);

	}

	public void setRadioGroupListener(
			RadioGroup.OnCheckedChangeListener changeListener) {
		if (titleGroup == null) {
			View v = getView().findViewById(R.id.radiogroupmessage);
			if (v == null) {
				return;
			}

			titleGroup = (RadioGroup) v;
			
		}
		titleGroup.setOnCheckedChangeListener(changeListener);
	}

	public void setTitle(int title) {
		setTitle(getActivity().getString(title));
	}

	/**
	 * The drawable goes to the right of the title text with 5 px padding. The zeros mean no
	 * drawable on the other three sides.
	 */
	public void setTitleDrawable(int drawble) {
		if (mTitleView == null) {
			View v = getView().findViewById(R.id.titletext);
			if (v == null) {
				return;
			}
			mTitleView = (TextView) v;
		}
		mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawble, 0);
		mTitleView.setCompoundDrawablePadding(5);
	}

	public void setTitleOnclickListener(View.OnClickListener clickListener) {
		if (mTitleView == null) {
			View v = getView().findViewById(R.id.titletext);
			if (v == null) {
				return;
			}
			mTitleView = (TextView) v;
		}
		mTitleView.setOnClickListener(clickListener);
	}

	// for top navigation button
	public void setLeftBack() {
		// The back image is set first because setLeftNaviImg also makes the button visible and
		// enabled. The click then calls finish, which follows the pad or phone path.
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setLeftNavNone() {
		if (mLeftNav == null) {
			View v = getView().findViewById(R.id.leftbutton);
			if (v == null) {
				return;
			}
			mLeftNav = (Button) v;
		}
		// INVISIBLE keeps the button's space in the bar, so the title does not shift. Disabling
		// also blocks clicks on it.
		mLeftNav.setVisibility(View.INVISIBLE);
		mLeftNav.setEnabled(false);
	}

	public void setLeftNaviTxt(CharSequence text) {
		if (mLeftNav == null) {
			View v = getView().findViewById(R.id.leftbutton);
			if (v == null) {
				return;
			}
			mLeftNav = (Button) v;
		}
		mLeftNav.setText(text);
		// Text mode swaps in the text-style background. Image mode replaces only the background
		// and keeps any text set earlier.
		mLeftNav.setBackgroundResource(R.drawable.top_button_text_left);
		mLeftNav.setVisibility(View.VISIBLE);
		mLeftNav.setEnabled(true);
	}

	public void setLeftNaviImg(int resid) {
		if (mLeftNav == null) {
			View v = getView().findViewById(R.id.leftbutton);
			if (v == null) {
				return;
			}
			mLeftNav = (Button) v;
		}
		mLeftNav.setBackgroundResource(resid);
		mLeftNav.setVisibility(View.VISIBLE);
		mLeftNav.setEnabled(true);
	}

	public void setLeftOnClick(View.OnClickListener listener) {
		if (mLeftNav == null) {
			View v = getView().findViewById(R.id.leftbutton);
			if (v == null) {
				return;
			}
			mLeftNav = (Button) v;
		}
		mLeftNav.setOnClickListener(listener);
	}

	public void setRightNaviNone() {
		if (mRightNav == null) {
			View v = getView().findViewById(R.id.rightbutton);
			if (v == null) {
				return;
			}
			mRightNav = (Button) v;
		}
		mRightNav.setVisibility(View.INVISIBLE);
		mRightNav.setEnabled(false);
	}
	
	public void setLeftImageAlpha(float alpha){
		if(leftImage!=null){
			ViewHelper.setAlpha(leftImage, alpha);
		}
	}
	private RoundImageView leftImage;

	public void setRightNaviTxt(CharSequence text) {
		if (mRightNav == null) {
			View v = getView().findViewById(R.id.rightbutton);
			if (v == null) {
				return;
			}
			mRightNav = (Button) v;
		}
		mRightNav.setText(text);
		mRightNav.setBackgroundResource(R.drawable.top_button_text_right);
		mRightNav.setVisibility(View.VISIBLE);
		mRightNav.setEnabled(true);
	}

	public void setRightNaviImg(int resid) {
		if (mRightNav == null) {
			View v = getView().findViewById(R.id.rightbutton);
			if (v == null) {
				return;
			}
			mRightNav = (Button) v;
		}
		mRightNav.setBackgroundResource(resid);
		mRightNav.setVisibility(View.VISIBLE);
		mRightNav.setEnabled(true);
	}

	public void setRightOnClick(View.OnClickListener listener) {
		if (mRightNav == null) {
			View v = getView().findViewById(R.id.rightbutton);
			if (v == null) {
				return;
			}
			mRightNav = (Button) v;
		}
		mRightNav.setOnClickListener(listener);
	}

	public void setRight2NaviNone() {
		if (mRightNav2 == null) {
			View v = getView().findViewById(R.id.rightbutton2);
			if (v == null) {
				return;
			}
			mRightNav2 = (Button) v;
		}
		// Unlike the other two buttons, the second right button uses GONE, so its space is removed
		// from the bar.
		mRightNav2.setVisibility(View.GONE);
		mRightNav2.setEnabled(false);
	}

	public void setRight2NaviTxt(CharSequence text) {
		if (mRightNav2 == null) {
			View v = getView().findViewById(R.id.rightbutton2);
			if (v == null) {
				return;
			}
			mRightNav2 = (Button) v;
		}
		mRightNav2.setText(text);
		mRightNav2.setBackgroundResource(R.drawable.top_button_text_right);
		mRightNav2.setVisibility(View.VISIBLE);
		mRightNav2.setEnabled(true);
	}

	public void setRight2NaviImg(int resid) {
		if (mRightNav2 == null) {
			View v = getView().findViewById(R.id.rightbutton2);
			if (v == null) {
				return;
			}
			mRightNav2 = (Button) v;
		}
		mRightNav2.setBackgroundResource(resid);
		mRightNav2.setVisibility(View.VISIBLE);
		mRightNav2.setEnabled(true);
	}

	public void setRight2OnClick(View.OnClickListener listener) {
		if (mRightNav2 == null) {
			View v = getView().findViewById(R.id.rightbutton2);
			if (v == null) {
				return;
			}
			mRightNav2 = (Button) v;
		}
		mRightNav2.setOnClickListener(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 leaves the theme to the style chosen here. STYLE_NO_FRAME draws no dialog frame
		// around the content.
		setStyle(STYLE_NO_FRAME, 0);
	}

	// 释放资源
	@Override
	public void onDestroyView() {
		// The buttons are passed to CMGlobal.RecycleBmp before their references are dropped.
		// Nulling every cached view makes the next setter, after a new view is created, look the
		// views up again instead of touching views from the destroyed hierarchy.
		CMGlobal.RecycleBmp(mLeftNav);
		CMGlobal.RecycleBmp(mRightNav);
		CMGlobal.RecycleBmp(mRightNav2);
		titleGroup=null;
		mTitleView = null;
		mLeftNav = null;
		mRightNav = null;
		mRightNav2 = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These may be null if a subclass layout lacks the ids. startWait, cancelWait,
		// getEmptyLayout and emptyRefresh all check for null before use.
		mLoading = (LinearLayout) getView().findViewById(R.id.dialog_view);
		emptyLayout = (LinearLayout) getView().findViewById(R.id.emptyLayout);
		emptyText = (TextView) getView().findViewById(R.id.emptyText);

	}

	LinearLayout emptyLayout = null;
	TextView emptyText = null;

	/**
	 * Kind 0 makes a full-size panel with the network error text and refresh icon, and a click
	 * calls emptyRefresh. Any other kind makes a wrap-content panel with the search-fail text, no
	 * icon, no click and a transparent background. Visibility is not changed here, and the result
	 * is null when the layout has no such panel.
	 */
	protected LinearLayout getEmptyLayout(int kind) {
		if (emptyLayout != null) {
			ViewGroup.LayoutParams lp = emptyLayout.getLayoutParams();
			if (kind == 0) {
				emptyText.setText(R.string.web_interd);
				emptyText.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.but_webrefresh_fg, 0, 0);
				emptyLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						emptyRefresh();
					}
				});
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				emptyText.setText(R.string.contacts_search_fail);
				emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				emptyLayout.setClickable(false);
				emptyLayout.setBackgroundResource(R.color.common_bg_transparent);
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			emptyLayout.setLayoutParams(lp);
		}
		return emptyLayout;
	}

	/**
	 * By default this only hides the panel. Subclasses can override it to reload as well.
	 */
	protected void emptyRefresh() {
		if (emptyLayout != null)
			emptyLayout.setVisibility(View.GONE);
	}

	protected String toastStr = null;

	protected void showCallbackMsg(int result) {
		// Results 0 and 4 add no default text. Result 2 always uses the network error text. The
		// listed negative codes keep whatever toastStr a caller set. Any other code uses the
		// network error text only when nothing was set. For example, toastStr "x" with result 0
		// toasts "x", while "x" with result 2 toasts the network error.
		if (result != 0 && result != 4) {
			if (result == 2)
				toastStr = getString(R.string.networkerr);
			else if (result == -26 || result == -17 || result == -30
					|| result == -31 || result == -32 || result == -33
					|| result == -34 || result == -43 || result == -14) {

			} else if (toastStr == null) {
				toastStr = getString(R.string.networkerr);
			}
		}
		if (null != toastStr)
			Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();

		// Cleared after every call, so a preset message is shown at most once.
		toastStr = null;
	}

	/**
	 * 开始请求
	 */
	public void startWait() {
		// mLoading is the dialog_view panel found in onActivityCreated. Before that, or without
		// the id, this method does nothing.
		if (null != mLoading) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 停止请求
	 */
	public void cancelWait() {
		if (null != mLoading) {
			mLoading.setVisibility(View.GONE);
		}
	}

	// 弹出更新列表
	public void updatePopCenter(List<String> list) {
		// One popup is reused. Each call replaces its adapter and recomputes its size through
		// setList.
		if (mPopCenter == null) {
			mPopCenter = new ListDialog(getActivity());
		}
		mPopCenter.setList(list);
	}

	public void setPopCenterItemClickListener(
			AdapterView.OnItemClickListener listener) {
		mPopCenter.setOnItemClickListener(listener);
	}

	public void showPopCenter() {
		if (mPopCenter != null) {
			// The x offset centres the popup under the title: (titleWidth - popupWidth) / 2. For a
			// 300 px popup and a 100 px title, -(300 - 100) / 2 = -100, so the popup starts 100 px
			// left of the title. mTitleView must already be cached by a title setter.
			mPopCenter.showAsDropDown(
					mTitleView,
					-(getResources().getDimensionPixelSize(
							R.dimen.pop_categort_width) - mTitleView.getWidth()) / 2,
					10);
		}
	}

	public void dismissPopCenter() {
		if (mPopCenter != null) {
			mPopCenter.dismiss();
		}
	}

	public void setPopCenterOnDismissListener(
			PopupWindow.OnDismissListener listener) {
		mPopCenter.setOnDismissListener(listener);
	}

	/**
	 * A focusable popup holding a divider-less list that also responds to outside touches. It is
	 * given a transparent ColorDrawable background and keeps the soft keyboard hidden while shown.
	 */
	private class ListDialog extends PopupWindow {

		private Context mContext = null;
		private ListView mListView = null;

		public ListDialog(Context context) {
			super(context);
			mContext = context;
			create();
		}

		private void create() {
			View root = LayoutInflater.from(mContext).inflate(
					R.layout.list_qacategorychoice, null);
			mListView = (ListView) root.findViewById(R.id.qalistview);
			mListView.setDivider(null);

			setContentView(root);
			setOutsideTouchable(true);
			setFocusable(true);
			setBackgroundDrawable(new ColorDrawable(0));
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		public void setList(List<String> list) {
			mListView.setAdapter(new PopAdapterCenter(getActivity(), list));
			int width = getResources().getDimensionPixelSize(
					R.dimen.pop_categort_width);
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// With 7 or more items the height is capped at a fixed dimension, so the list scrolls
			// inside it. Fewer items wrap their content.
			if (list.size() >= 7) {
				height = getResources().getDimensionPixelSize(
						R.dimen.pop_categort_height);
			}
			setWidth(width);
			setHeight(height);
		}

		public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
			mListView.setOnItemClickListener(listener);
		}

	}

	public void selectFirstOfList() {
	}

	public interface OnItemSelectListener {
		void onItemSelect(int type, BaseFragment.GRIDITEM item);
	}

	/**
	 * Fields are package-private and are read directly by code in this package.
	 */
	public static class GRIDITEM {
		String id;
		String icon;
		String title;

		public GRIDITEM(String id,String icon, String title) {
			this.id = id;
			this.icon = icon;
			this.title = title;
		}
	}

	/**
	 * Confirming and cancelling (for example with back) both call finish, so the screen closes
	 * whichever way the dialog ends.
	 */
	public void showNoPowerDialog(String prompttitle) {
		SweetAlertDialog mMyAlertDialog = new SweetAlertDialog(
				getActivity(), 1).setContentText(
				prompttitle).setConfirmText(getString(R.string.OK))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						finish();

					}
				});
		mMyAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		mMyAlertDialog.show();
	}

	/**
	 * The default returns false. Subclasses may override it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void showToast(Context context, String toastStr) {
		Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
	}
}
