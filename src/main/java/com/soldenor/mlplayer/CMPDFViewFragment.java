/*
 * Shows a PDF courseware or news item in a fragment, either from a local file path or from an HTTP
 * URL streamed on a background task, with previous/next buttons that wrap around and title views
 * that fade in on tap. onActivityCreated picks a start path from the arguments: with no URL it
 * asks a CMBrowser for the item by id and continues in OnUpdateDataFinish; with an id it takes the
 * item held in CMGlobal and calls updateView; otherwise it loads the URL directly. updateView
 * wires the comment box, the pop menu and the comment count button before calling loadPDF. The
 * fields httpConnection and input carry the download from loadMyUrl to onPostExecute, and
 * releaseResource closes them once loading completes, fails or the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("SetJavaScriptEnabled")
public class CMPDFViewFragment extends BaseFragment
		implements BaseActivity.OnFragmentResultListener, IMCommon.IMRatingListener, IMUpdateDataListener, IMSimpleResultListener,
		OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
	PDFView pdfView;
	/**
	 * Minimum time the view must stay open before onDestroyView sends a report; it is compared in
	 * milliseconds as REPROT_TIME * 1000, so 2 means 2000 ms.
	 */
	private static final int REPROT_TIME = 2;
	/**
	 * Upper bound on the trimmed comment length checked before sending; it is also passed into the
	 * over-length message.
	 */
	private static final int COMMENT_MAX = 500;
	/**
	 * Set in onActivityCreated; both the report threshold and the reported seconds are measured
	 * from it.
	 */
	private long mStartTime = 0;
	String sId = null;
	String sUrl = null;
	String sTitle = null;
	String sType = null;
	CMBrowser mBrowser = null;
	private TBrowserItem mItem = null;
	/**
	 * Zero-based current page, written by onPageChanged and read as the default page whenever a
	 * document is loaded and by the prev/next buttons.
	 */
	int pageNumber = 0;
	private ViewHandler viewHandler = null;
	Timer timer = null;
	ImageView btnToggle;
	ProgressBar proOpenWeb;
	FrameLayout contentLayout;
	LinearLayout topLayout;
	Button buttonMore;
	ViewGroup titleLayout;
	ViewGroup page_info_layout;
	TextView current_page;
	TextView pre_page;
	TextView next_page;
	View mLayoutCategory;
	private PopupWindow mPopMenu = null;
	private EditText mEditComment = null;
	private CMComment comment;
	Button btnCommit;
	/**
	 * Filled by loadMyUrl on the worker thread and consumed by onPostExecute on the main thread;
	 * releaseResource disconnects and nulls them.
	 */
	HttpURLConnection httpConnection = null;
	InputStream input = null;
	PDFAsyc pdfTask = null;
	int defaultVisible = View.VISIBLE;
	/**
	 * Gates both tap listeners; while false, tapping the document never shows the title views.
	 */
	boolean defaultEnableTouch = false;
	LinearLayout rCommit;
	/**
	 * Pop menu x offset, computed on the first open from the screen width and then cached; 0 means
	 * it has not been computed yet.
	 */
	int xoff = 0;
	int yoff = 0;

	/**
	 * Packs the four inputs into the argument bundle; onCreate reads them back under the same
	 * keys, and the URL is resolved through CMGlobal.getUrl there, not here.
	 */
	public static CMPDFViewFragment newInstance(String sClasswareId, String sUrl, String sTitle, String type) {
		CMPDFViewFragment f = new CMPDFViewFragment();
		// Supply input as an argument.
		Bundle bd = new Bundle();
		bd.putString("sId", sClasswareId);
		bd.putString("sUrl", sUrl);
		bd.putString("sTitle", sTitle);
		bd.putString("type", type);
		f.setArguments(bd);
		return f;
	}

	/**
	 * Downloads the document stream off the main thread, then hands it to the PDF view on the main
	 * thread. The Integer result is always 0; success is judged only by whether the shared input
	 * field was set.
	 */
	private class PDFAsyc extends AsyncTask<String, Long, Integer> {
		@Override
		protected Integer doInBackground(String... strings) {
			if (strings.length > 0) {
				loadMyUrl(strings[0]);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// input stays null when the connection threw or answered with a status other than 200
			// or 302, so that case falls to the network error toast.
			if (input != null) {
				pdfView.fromStream(input)
						.defaultPage(pageNumber)
						.onPageChange(CMPDFViewFragment.this)
						.enableAnnotationRendering(true)
						.onLoad(CMPDFViewFragment.this)
						.scrollHandle(null)
						.spacing(10)
						.onPageError(CMPDFViewFragment.this)
						.onTap(new OnTapListener() {
							@Override
							public boolean onTap(MotionEvent e) {
								if (defaultEnableTouch) {
									if (e.getAction() == MotionEvent.ACTION_DOWN) {
										showTitleView();
									}
								}
								// Returning false leaves the tap unconsumed, so the viewer still
								// handles it after the title views are shown.
								return false;
							}
						})
						.load();
			} else {
				releaseResource();
				cancelWait();
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Runs instead of onPostExecute after pdfTask.cancel(true) in onDestroyView, closing
		 * whatever connection and stream the download had opened.
		 */
		@Override
		protected void onCancelled(Integer result) {
			releaseResource();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only when present; the URL is resolved through CMGlobal.getUrl before
		// onActivityCreated tests it to choose a start path.
		Bundle bd = getArguments();
		if (bd != null) {
			sId = getArguments().getString("sId");
			sUrl = getArguments().getString("sUrl");
			sUrl = CMGlobal.getInstance().getUrl(sUrl);
			sTitle = getArguments().getString("sTitle");
			sType = getArguments().getString("type");
		}

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_pdf, container, false);
		return v;
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (emptyLayout != null) {
			emptyLayout.setBackgroundResource(R.color.common_bg_light);
		}
		mStartTime = System.currentTimeMillis();

		setLeftBack();
		// The PDF view is looked up from the activity, while the other views come from this
		// fragment's own view.
		pdfView = (PDFView) getActivity().findViewById(R.id.pdfView);
		titleLayout = (ViewGroup) getView().findViewById(R.id.titlebar);
		buttonMore = (Button) getView().findViewById(R.id.wmbutton);
		mLayoutCategory = getView().findViewById(R.id.layoutCategory);
		proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);
		topLayout = (LinearLayout) getView().findViewById(R.id.topLayout);
		contentLayout = (FrameLayout) getView().findViewById(R.id.contentLayout);

		btnToggle = (ImageView) getView().findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int mCurrentOrientation = getResources().getConfiguration().orientation;
				if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		});
		// Hidden at start, but showTitleView includes it in the views it fades in, so it appears
		// together with the title bar on a tap.
		btnToggle.setVisibility(View.GONE);

		page_info_layout = (ViewGroup) getView().findViewById(R.id.page_info_layout);
		page_info_layout.setVisibility(View.VISIBLE);

		pre_page = (TextView) getView().findViewById(R.id.pre_page);
		next_page = (TextView) getView().findViewById(R.id.next_page);
		current_page = (TextView) getView().findViewById(R.id.current_page);

		titleLayout.setBackgroundColor(getResources().getColor(R.color.common_bg_transparent));
		pdfView.setBackgroundColor(Color.LTGRAY);

		// Without a URL the item must first be fetched by id, and the result arrives in
		// OnUpdateDataFinish. A type containing "course" requests courseware, one containing
		// "news" requests news, and any other type sends no request. A URL with an id reuses the
		// item stored in CMGlobal's UI data; a bare URL is shown with only the given title.
		if (sUrl == null || sUrl.length() == 0) {
			mBrowser = new CMBrowser(this);
			if (sType.contains("course")) {
				mBrowser.RequestCoursewareById(sId);
			} else if (sType.contains("news")) {
				mBrowser.RequestNewsById(sId);
			}
			startWait();
		} else if (sId != null) {
			mItem = CMGlobal.getInstance().mWmlUIData.item;
			updateView();
		} else {
			setTitle(sTitle);
			loadPDF(sUrl);
		}
	}

	/**
	 * An empty or null URL is ignored and starts no wait indicator. Any URL starting with "http",
	 * which includes https, is downloaded; everything else is treated as a file path. The
	 * indicator is cleared in loadComplete or in the download failure branch.
	 */
	private void loadPDF(String url) {
		if (!TextUtils.isEmpty(url)) {
			startWait();
			if (url.startsWith("http")) {
				displayFromStream(url);
			} else {
				displayFromFile(url);
			}
		}
	}

	private void displayFromStream(String sUrl) {
		// A new task is created on each call because an AsyncTask instance can run only once;
		// pdfTask keeps the latest one so onDestroyView can cancel it.
		pdfTask = new PDFAsyc();
		pdfTask.execute(sUrl);
	}

	private void displayFromFile(String sUrl) {
		File file = new File(sUrl.startsWith("file://") ? sUrl.substring("file://".length()) : sUrl);
		// A file that does not exist loads nothing.
		if (file.exists()) {
			pdfView.fromFile(file)
					.defaultPage(pageNumber)
					.onPageChange(this)
					.enableAnnotationRendering(true)
					.onLoad(this)
					.scrollHandle(null)
					.spacing(10)
					.onPageError(this)
					.onTap(new OnTapListener() {
						@Override
						public boolean onTap(MotionEvent e) {
							if (defaultEnableTouch) {
								if (e.getAction() == MotionEvent.ACTION_DOWN) {
									showTitleView();
								}
							}
							return false;
						}
					})
					.load();
		}
	}

	/**
	 * Runs on the AsyncTask worker thread. It sends a GET with a 10 s connect timeout and a 20 s
	 * read timeout, and sets input only on a 200 answer. The connection does not follow redirects
	 * itself; on a 302 the Location header is resolved through CMGlobal.getUrl and the method
	 * calls itself again, one hop per call. Exceptions are printed and swallowed, leaving input
	 * null.
	 */
	public void loadMyUrl(String urlstr) {
		try {
			URL url = new URL(urlstr);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod("GET");
			httpConnection.setInstanceFollowRedirects(false);
			httpConnection.setDoInput(true);
			httpConnection.connect();
			if (httpConnection.getResponseCode() == 200) {
				input = httpConnection.getInputStream();
			} else if (httpConnection.getResponseCode() == 302) {
				String location = httpConnection.getHeaderField("Location");
				httpConnection.disconnect();
				String urlRedirects = CMGlobal.getInstance().getUrl(location);
				loadMyUrl(urlRedirects);
			} else {
				// Any other status closes the connection, so onPostExecute sees a null input and
				// shows the error.
				releaseResource();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports how long the view was open for sId as a courseware item. The elapsed milliseconds
	 * since mStartTime are divided by 1000 with integer division, so 5400 ms reports 5.
	 */
	private void report() {
		CMReportData cmReportData = new CMReportData();
		cmReportData.SetListener(new IMSimpleResultListener() {
			@Override
			public void OnRequestFinish(int Result) {
				// On a successful report, the observer registered in CMGlobal's course info data
				// gets the learned value and is then cleared, so it is notified at most once.
				if ((Result == 0) && (CMGlobal.getInstance().mCourseInfoData.mReportObserver != null)) {
					CMGlobal.getInstance().mCourseInfoData.mReportObserver.updateChangedate(sId, cmReportData.Getslearned());
					CMGlobal.getInstance().mCourseInfoData.mReportObserver = null;
				}
			}
		});
		TReportItem item = new TReportItem();
		item.SetID(sId);
		item.SetType("courseware");
		item.SetTime((int) (System.currentTimeMillis() - mStartTime) / 1000);
		item.SetDuration(0);
		item.SetCourseID("");
		// Nothing is sent when sId is null or empty, as when the fragment was opened with a bare
		// URL.
		if ((sId != null) && (sId.length() != 0)) {
			cmReportData.report(item);
		}
	}

	private void showTitleView() {
		showTitleView(false);
	}

	/**
	 * Shows the top bar, the orientation toggle and the page info through one shared ViewHandler.
	 * With alway false they fade out again after the handler's timeout; with true they stay until
	 * a hide message arrives. Pending hides are removed first, so repeated taps restart the
	 * countdown instead of hiding early.
	 */
	private void showTitleView(boolean alway) {
		List<View> list = new ArrayList<>();
		list.add(topLayout);
		list.add(btnToggle);
		list.add(page_info_layout);
		if (viewHandler == null) {
			viewHandler = new ViewHandler();
		}
		// The handler holds the list only through a weak reference, and this list is a local
		// variable, so it can be collected once the method returns; it is set again whenever it is
		// gone or empty.
		if (viewHandler.getView() == null || viewHandler.getView().get() == null ||
				viewHandler.getView().get().size() == 0 || viewHandler.getView().get().get(0) == null) {
			viewHandler.setView(list);
		}
		viewHandler.removeMessages(ViewHandler.VIEW_HIDE);
		if (alway) {
			viewHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW_ALWAYS);
		} else {
			viewHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW);
		}
	}

	/**
	 * Main-thread handler that fades a list of views in and out. status remembers the last message
	 * handled, and show runs only from the hidden state, so a second VIEW_SHOW while shown replays
	 * no fade-in but still schedules a fresh hide.
	 */
	public static class ViewHandler extends Handler {
		public static final int VIEW_SHOW = 1;
		public static final int VIEW_HIDE = 2;
		public static final int VIEW_SHOW_ALWAYS = 3;

		private WeakReference<List<View>> view = null;
		private int timeout = 3000;
		/**
		 * Starts as hidden so the first VIEW_SHOW fades the views in.
		 */
		public int status = VIEW_HIDE;

		public void setView(List<View> v) {
			view = new WeakReference<>(v);
		}

		public WeakReference<List<View>> getView() {
			return view;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case VIEW_SHOW:
					show();
					// Each plain show queues a hide after timeout ms (3000), which the next tap in
					// showTitleView cancels.
					sendEmptyMessageDelayed(VIEW_HIDE, timeout);
					break;
				case VIEW_HIDE:
					hide();
					break;
				case VIEW_SHOW_ALWAYS:
					show();
					break;
				default:
					break;
			}
			// Recorded for every message, including unknown codes.
			status = msg.what;
		}

		private void show() {
			// Does nothing if the list was collected or the views are already showing.
			if (view.get() != null && status == VIEW_HIDE) {
				for (View v : view.get()) {
					v.setVisibility(View.VISIBLE);
					showAnim(v);
				}
			}
		}

		private void showAnim(final View v) {
			// Clears any pending view animation, then runs a 300 ms alpha ramp from 0 to 1.
			v.clearAnimation();
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
			animator.setDuration(300);
			animator.start();
		}

		private void hideAnim(final View v) {
			v.clearAnimation();
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
			animator.setDuration(300);
			// The view is set to GONE only when the fade-out ends, so it keeps its space and stays
			// on screen while fading.
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			animator.start();
		}

		private void hide() {
			// hide does not check status, so every VIEW_HIDE replays the fade-out.
			if (view.get() != null) {
				for (View v : view.get()) {
					hideAnim(v);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Reports only when the view stayed open longer than REPROT_TIME seconds. It then cancels
		// any running download and closes the connection before the superclass tears the view
		// down.
		if ((System.currentTimeMillis() - mStartTime) > (REPROT_TIME * 1000)) {
			report();
		}
		if (pdfTask != null) {
			pdfTask.cancel(true);
		}
		releaseResource();
		super.onDestroyView();
	}

	/**
	 * Each field is nulled after closing, so later calls from loadComplete, the task's failure and
	 * cancel paths, or onDestroyView skip it. input is nulled only when close did not throw.
	 */
	private void releaseResource() {
		if (httpConnection != null) {
			httpConnection.disconnect();
			httpConnection = null;
		}
		if (input != null) {
			try {
				input.close();
				input = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs only when an item is present, whether it came from CMGlobal or was fetched by id. It
	 * builds the pop menu and comment box, asks the item to update its data, picks the right-hand
	 * button and the comment button by source and flag, then loads the document.
	 */
	private void updateView() {
		if (mItem != null) {
			initPopMenu();
			popcomment();
			mItem.SetListener(new IMUpdateDataListener() {
				@Override
				public void OnUpdateDataProgress(int nPercent) {

				}

				@Override
				public void OnUpdateDataFinish(int Result) {
					// When the item's update finishes, it is refreshed, and the count button is
					// shown only when at least one comment exists.
					mItem.Refresh();
					if (mItem.GetCommentcount() >= 1) {
						buttonMore.setText(String.valueOf(mItem.GetCommentcount())
								+ getString(R.string.coursecomment));
						buttonMore.setVisibility(View.VISIBLE);
						Toast.makeText(getContext(),
								getContext().getString(R.string.getrepalynull), Toast.LENGTH_SHORT).show();
					}
				}
			}, this, null);

			// In DetailLandActivity, tapping the main title area toggles the title bar.
			if (getActivity() instanceof DetailLandActivity) {
				LinearLayout titleMain = (LinearLayout) getView().findViewById(R.id.titlemain);
				titleMain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (titleLayout.getVisibility() == View.VISIBLE) {
							titleLayout.setVisibility(View.GONE);
						} else {
							titleLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			// A local file hides the right-hand button and the comment button. An item flagged
			// "course" (any case) gets the pop menu and a count button that opens comments by the
			// courseware's set id. Any other item gets a button that toggles the comment box and a
			// count button that opens comments by item id.
			if (sUrl.startsWith("file://")) {
				setRightNaviNone();
				buttonMore.setVisibility(View.GONE);
			} else if (!mItem.GetFlag().equals("")
					&& mItem.GetFlag().equalsIgnoreCase("course")) {
				setRightNaviImg(R.drawable.top_but_more);
				int count = mItem.GetCommentcount();
				buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
				buttonMore.setVisibility(View.VISIBLE);
				buttonMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The course branch casts the item to TCoursewareItem to pass its set id;
						// the dialog's result comes back through onFragmentResult.
						CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments()
										.getString("sTitle"), ((TCoursewareItem) mItem).GetSetID(),
								mItem.GetFlag(), mItem.GetID(), mItem.GetEnablecomment());
						((BaseActivity) getActivity()).startDialogFragmentForResult(
								fragment, Activity.RESULT_FIRST_USER, CMPDFViewFragment.this);
					}
				});
				initPopMenu();
				setRightOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopMenu != null) {
							// Computed on the first tap as screen width minus menu width minus 15
							// px. On a 1080 px screen with a 300 px menu, it drops 765 px right of
							// the title bar's left edge and 15 px below it.
							if (xoff == 0) {
								CMGlobal.getScreenSize();
								xoff = CMGlobal.mWidth
										- getResources().getDimensionPixelSize(R.dimen.pop_right_width)
										- 15;
							}
							mPopMenu.showAsDropDown(titleLayout, xoff, 15);
						}
					}
				});
			} else {
				setRightNaviImg(R.drawable.top_button_comment);
				setRightOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rCommit.getVisibility() == View.VISIBLE) {
							rCommit.setVisibility(View.GONE);
						} else {
							rCommit.setVisibility(View.VISIBLE);
						}
					}
				});
				buttonMore.setText(String.valueOf(mItem.GetCommentcount())
						+ getString(R.string.coursecomment));
				buttonMore.setVisibility(View.VISIBLE);
				buttonMore.setOnClickListener(mCommentOnClickListener);
				// In this branch, disabled comments also remove the right-hand button.
				if (!mItem.GetEnablecomment()) {
					setRightNaviNone();
				}
			}

			// Disabled comments hide the count button in every branch, even after a branch has
			// shown it.
			if (!mItem.GetEnablecomment()) {
				buttonMore.setVisibility(View.GONE);
			}

			setTitle(sTitle);
			loadPDF(sUrl);
		}
	}

	/**
	 * Opens the comment dialog for the item's own id with an empty set id; its result returns
	 * through onFragmentResult under RESULT_FIRST_USER.
	 */
	View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CMCommentFragment fragment = CMCommentFragment.newInstance(
					getArguments().getString("sTitle"),
					mItem.GetID(), mItem.GetFlag(), "",
					mItem.GetEnablecomment());
			((BaseActivity) getActivity()).startDialogFragmentForResult(
					fragment, Activity.RESULT_FIRST_USER, CMPDFViewFragment.this);
		}
	};

	/**
	 * Creates the popup only once but rebuilds its rows on every call, so OnRating can call it
	 * again to refresh the like row. The comment row appears only when comments are enabled and
	 * the share row only when the "hasInvi" property parses as true. The favourite row is always
	 * present; the like row appears only when rating is enabled and shows as selected once the
	 * item is rated.
	 */
	@SuppressLint("InflateParams")
	private void initPopMenu() {
		if (mPopMenu == null) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
			mPopListView = (ListView) view.findViewById(R.id.listview);
			mPopMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopMenu.setOutsideTouchable(true);
			mPopMenu.setFocusable(true);
			mPopMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));    // 主要是为了实现点击空白处需要隐藏弹窗

		}
		List<PopAdapterRight.PopItem> list = new ArrayList<PopAdapterRight.PopItem>();
		if (mItem.GetEnablecomment()) {
			PopAdapterRight.PopItem popComment = new PopAdapterRight.PopItem();
			popComment.titleId = R.string.courese_comment;
			popComment.iconId = R.drawable.pop_ic_comment_left;
			list.add(popComment);
		}
		boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if (canShare) {
			PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
			item.titleId = com.emm.sdk.R.string.share;
			item.iconId = R.drawable.pop_ic_share_left_fg;
			list.add(item);
		}
		// The favourite row, handled below, as in the web courseware's menu.
		PopAdapterRight.PopItem favorite = new PopAdapterRight.PopItem();
		favorite.titleId = R.string.courese_favorate;
		favorite.iconId = R.drawable.pop_ic_favorite_left;
		list.add(favorite);
		if (mItem.GetEnablerating()) {
			PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
			item.titleId = R.string.like;
			item.iconId = R.drawable.pop_ic_like_left;
			if (mItem.GetIsRated()) {
				item.isSelected = true;
			} else {
				item.isSelected = false;
			}
			list.add(item);
		}
		mPopAdapter = new PopAdapterRight(getActivity(), list);
		mPopListView.setAdapter(mPopAdapter);
		mPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PopAdapterRight.PopItem popItem = (PopAdapterRight.PopItem) parent.getAdapter().getItem(position);
				CMGlobal gl = CMGlobal.getInstance();
				// Rows are told apart by their title resource id, so each title must stay unique
				// within the list.
				switch (popItem.titleId) {
					case R.string.courese_comment:
						CMGlobal.HideIME(getActivity(), mEditComment);
						if (rCommit.getVisibility() == View.VISIBLE) {
							rCommit.setVisibility(View.GONE);
						} else {
							rCommit.setVisibility(View.VISIBLE);
						}
						break;
					// Share opens the interactive fragment in select mode 4, carrying the item's
					// model, flag, title, description, thumbnail and id.
					case com.emm.sdk.R.string.share: {
						Bundle bundle = new Bundle();
						bundle.putInt("selectmode", 4);
						bundle.putInt("model", mItem.GetModel());
						bundle.putString("flag", mItem.GetFlag());
						bundle.putString("title", mItem.GetTitle());
						bundle.putString("desc", mItem.GetDescription());
						bundle.putString("image", mItem.GetThumbs());
						bundle.putString("sid", mItem.GetID());
						CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(CMInteractiveFragment.TYPE_SHARE, bundle);
						((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
						break;
					}
					case R.string.courese_favorate:
						gl.FavoriteItem(getActivity(), mItem);
						break;
					case R.string.like:
						// The row is marked selected before the check. An already rated item only
						// gets a toast and returns without redrawing or dismissing the menu;
						// otherwise the rating result arrives in OnRating.
						popItem.isSelected = true;
						if (mItem.GetIsRated()) {
							Toast.makeText(getActivity(), getString(R.string.duplicaterating),
									Toast.LENGTH_SHORT).show();
							return;
						}
						mItem.RatingCourseinfo();
						break;
					default:
						break;
				}
				// Every other row redraws the list and closes the menu.
				mPopAdapter.notifyDataSetChanged();
				mPopMenu.dismiss();
			}
		});
	}

	private ListView mPopListView = null;
	private BaseAdapter mPopAdapter = null;

	/**
	 * Binds the inline comment box. The send button is enabled only while the text is non-empty,
	 * so text of only spaces still enables it and is then rejected in mCommentListener.
	 */
	private void popcomment() {
		rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
		mEditComment = (EditText) rCommit.findViewById(R.id.edit);
		mEditComment.setHint(getString(R.string.addcomment));
		btnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
		btnCommit.setEnabled(false);
		mEditComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					btnCommit.setEnabled(false);
				} else {
					btnCommit.setEnabled(true);
				}
			}
		});
		btnCommit.setOnClickListener(mCommentListener);
	}

	/**
	 * Accepts a trimmed length from 1 to COMMENT_MAX, hides the box, then sends. Items not flagged
	 * exactly "course" send the trimmed text through a lazily created CMComment; course items send
	 * the untrimmed text through the item itself. When the send returns false, the text is kept
	 * and a toast is shown.
	 */
	private View.OnClickListener mCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			if (mEditComment.getText().toString().trim().length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
				Toast.makeText(getActivity(), getString(R.string.content_over, COMMENT_MAX), Toast.LENGTH_SHORT).show();
			} else {
				if (rCommit.getVisibility() == View.VISIBLE) {
					rCommit.setVisibility(View.GONE);
				}
				if (!mItem.GetFlag().equals("course")) {
					if (comment == null) {
						comment = new CMComment();
						// Registers this fragment, so the send result is delivered to
						// OnRequestFinish.
						comment.setListener(null, CMPDFViewFragment.this, null);
					}
					if (comment.SendComment(mItem.GetFlag(), mItem.GetID(), "", mEditComment.getText().toString().trim(), false)) {
						mEditComment.setText("");
					} else {
						Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (mItem.SendComment(mEditComment.getText().toString(), false)) {
						mEditComment.setText("");
					} else {
						Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * Called by the viewer once the document opens; it calls releaseResource and clears the wait
	 * indicator. Prev/next are wired only for two or more pages and wrap around: with 5 pages,
	 * previous on page 0 jumps to 4, and next on page 4 jumps to 0.
	 */
	@Override
	public void loadComplete(final int nbPages) {
		releaseResource();
		cancelWait();
		if (nbPages >= 2) {
			pre_page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pageNumber == 0) {
						pdfView.jumpTo(nbPages - 1, true);
					} else {
						// pageNumber is moved here before the jump, and onPageChanged sets it
						// again once the viewer reports the new page.
						pdfView.jumpTo(--pageNumber, true);
					}
				}
			});
			next_page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pageNumber == nbPages - 1) {
						pdfView.jumpTo(0, true);
					} else {
						pdfView.jumpTo(++pageNumber, true);
					}
				}
			});
		}
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		pageNumber = page;
		// Shown one-based, so page 0 of 12 reads " 1 / 12".
		current_page.setText(String.format(" %s / %s", page + 1, pageCount));
	}

	@Override
	public void onPageError(int page, Throwable t) {
		LogUtils.e("pdf", "Cannot load page " + page);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * Receives the result of the CMBrowser request from onActivityCreated and is ignored once the
	 * view is gone. Results 0 and 4 count as success. -17 opens a no-permission dialog that closes
	 * the screen on confirm or cancel, and other codes go to showCallbackMsg.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();
			if ((Result == 0) || (Result == 4)) {
				if (mBrowser.size() > 0) {
					mItem = mBrowser.get(0);
					// Only the first returned item is used; its URL, formatted by CMGeneral,
					// replaces sUrl.
					sUrl = new CMGeneral().FormatUrlBySID(mItem.GetUrl());
					String wareType = mItem.GetType();
					// Video and audio types are handed to CMVideoUI, with the item stored in
					// CMGlobal's play data, and this screen finishes; every other type continues
					// as a document through updateView.
					if ((wareType.equalsIgnoreCase("video/3mv"))
							|| (wareType.equalsIgnoreCase("audio/3ma"))
							|| (wareType.equalsIgnoreCase("audio/aac"))
							|| (wareType.equalsIgnoreCase("video/mp4"))) {
						CMGlobal.getInstance().mPlayUIData.item = mItem;
						Intent result = new Intent();
						result.setClass(getActivity(), CMVideoUI.class);
						result.putExtra("url", sUrl);
						result.putExtra("type", wareType);
						result.putExtra("title", mItem == null ? "" : mItem.GetTitle());
						startActivity(result);
						finish();
					} else {
						if (wareType.equalsIgnoreCase("audio/mp3")) {

						}
						updateView();
					}
				} else {
					Toast.makeText(getActivity(), R.string.searchfail, Toast.LENGTH_SHORT).show();
				}
			} else if (Result == -17) {
				mAlertDialog = new SweetAlertDialog(getActivity(), 1).
						setContentText(getString(R.string.nopowercourseware))
						.setConfirmText(getString(R.string.OK)).
								setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										finish();

									}
								});
				mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				mAlertDialog.show();
			} else {
				showCallbackMsg(Result);
			}
		}
	}
	/**
	 * Receives the comment send result and toggles the comment box. On success it raises the local
	 * count by one, then calls Update and Refresh on the item and on the browser list, if one is
	 * held, so that list shows the new count.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if (getView() != null) {
			if (rCommit.getVisibility() == View.VISIBLE)
				rCommit.setVisibility(View.GONE);
			else
				rCommit.setVisibility(View.VISIBLE);
			if (Result == 0) {
				int count = mItem.GetCommentcount() + 1;
				if (count >= 1) {
					buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
					buttonMore.setVisibility(View.VISIBLE);
				}
				mItem.SetCommentcount(count);
				mItem.Update();
				mItem.Refresh();
				if (CMGlobal.getInstance().mBrowserUIData.browser != null) {
					CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
					CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
				}
				Toast.makeText(getContext(), getContext().getString(R.string.getrepalynull), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getActivity().getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Handles the rating result: 0 marks the item as rated and persists it, and -14 reports a
	 * duplicate. The menu is rebuilt in every case so the like row matches the item's state.
	 */
	@Override
	public void OnRating(int nNewRating, int Result) {
		if (getView() != null) {
			if (Result == 0) {
				Toast.makeText(getActivity(), getString(R.string.ratingsuccess), Toast.LENGTH_SHORT).show();
				mItem.SetIsRated(true);
				mItem.Update();
				mItem.Refresh();
			} else if (Result == -14) {
				Toast.makeText(getActivity(), getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
			initPopMenu();
		}
	}
	/**
	 * Handles the comment dialog's result by adding its "commentCount" extra (0 if absent) to the
	 * item's count. The new total goes to the count button and, when one is held, to the browser
	 * list.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Activity.RESULT_FIRST_USER) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				int count = data.getIntExtra("commentCount", 0);
				mItem.SetCommentcount(mItem.GetCommentcount() + count);
				mItem.Update();
				mItem.Refresh();
				buttonMore.setText(String.valueOf(mItem.GetCommentcount())
						+ getString(R.string.coursecomment));
				buttonMore.setVisibility(View.VISIBLE);
				if (CMGlobal.getInstance().mBrowserUIData.browser != null) {
					CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
					CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
				}
			}
		}
	}
}
