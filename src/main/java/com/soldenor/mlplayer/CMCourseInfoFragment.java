/*
 * Shows the detail page for one course whose id and model come from the fragment arguments.
 * onActivityCreated wires the views and asks CMCourseInfo for the course and class data. If a
 * browser item is already held globally, the page is filled from it at once. When
 * OnUpdateDataFinish reports success, loadUPdata refreshes the shared class item and the
 * courseware list is rebuilt for the inner adapter. Button listeners, rating and favorite
 * callbacks all read and update the same class item and also write back to the global browser
 * item. Opening a courseware registers this fragment as the report observer so updateChangedate
 * can mark items learned; onDestroyView clears that registration and cancels pending requests.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyFavorites;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.ui.ListViewCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CMCourseInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMRatingListener,
		BaseActivity.OnFragmentResultListener, IMCommon.IMSimpleResultListener,CMWmlFragment.ReportObserver {

	/**
	 * True means the next tap on course_button shows the description scroll view. False means the
	 * next tap hides it.
	 */
	private boolean isSpread = true;
	private CMContenthandler mHandler = null;
	private String sId = "";
	/**
	 * Read from the "model" argument. Only loadUPdata checks it: values 0 or 1 together with an
	 * already rated item lock the like text.
	 */
	private int sModel = 0;
	private ListViewCustom mListCourseware = null;
	private CourseInfoAdapter mCourseInfoAdapter = null;

	private CMCourseInfo mCourseInfo = null;
	private LinearLayout mLayoutPv = null;
	private Button mButComment, mButPv;
	private Button mButDown;
	private Button mButFavorite;
	private Button mButExam;

	private TextView pvtext = null;
	private RatingBar ratMyStar = null;
	/**
	 * A value above zero means the course is a favorite. updateView sets it from
	 * item.GetIsStore(), OnRequestFinish flips it, and mFavoriteListener reads it to choose
	 * between adding and cancelling.
	 */
	private int isFavorites = 0;
	private CMMyFavorites mMyFavorites = null;
	private ScrollView mScroll_desc = null;

	/**
	 * The class item every listener and callback reads. It is filled either from the global
	 * browser item or by mCourseInfo.GetClassItem in loadUPdata.
	 */
	TClassItem item = new TClassItem();
	/**
	 * Backing list of the adapter. It is cleared and refilled from mCourseInfo on each successful
	 * data update.
	 */
	private List<TCoursewareItem> mCoursewareItemList = new ArrayList<TCoursewareItem>();

	/**
	 * onCreate reads back only the "id" and "model" keys.
	 */
	public static CMCourseInfoFragment newInstance(int index, String sId, int model) {
		CMCourseInfoFragment f = new CMCourseInfoFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("id", sId);
		bd.putInt("model", model);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, sId stays "" and sModel stays 0.
		Bundle extral = getArguments();
		if (extral != null) {
			sModel = extral.getInt("model");
			sId = extral.getString("id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_courseinfo, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.coursedetail);
		setLeftBack();
		setRightNaviNone();

		mButComment = (Button) getView().findViewById(R.id.commentbutton);
		mButExam = (Button) getView().findViewById(R.id.exambutton);
		// onDestroyView nulls mMyFavorites, so each new view gets a fresh instance. The listener
		// is registered again in either case.
		if (mMyFavorites == null) {
			mMyFavorites = new CMMyFavorites();
		}
		mMyFavorites.SetListener(this);

		mScroll_desc = (ScrollView) getView().findViewById(R.id.scroll_description);

		mButFavorite = (Button) getView().findViewById(R.id.favoritebutton);
		mButDown = (Button) getView().findViewById(R.id.downbutton);
		mListCourseware = (ListViewCustom) getView().findViewById(R.id.listcourseware);
		ratMyStar = (RatingBar) getView().findViewById(R.id.ratMyStar);

		CMGeneral general = new CMGeneral();
		// Offline disables comment and download here, and updateView keeps both disabled while
		// offline.
		if (general.IsOffline()) {
			mButComment.setEnabled(false);
			mButDown.setEnabled(false);
		}

		// mHandler is not nulled in onDestroyView, so it is reused across view recreation, and
		// only its listener is re-registered here.
		if (mHandler == null) {
			mHandler = new CMContenthandler();
		}
		mHandler.SetListener(null, this);
		if (mCourseInfoAdapter == null) {
			mCourseInfoAdapter = new CourseInfoAdapter(getActivity());
		}
		// The adapter is also the item click listener, so list taps go to
		// CourseInfoAdapter.onItemClick.
		mListCourseware.setAdapter(mCourseInfoAdapter);
		mListCourseware.setOnItemClickListener(mCourseInfoAdapter);

		if (mCourseInfo == null) {
			mCourseInfo = new CMCourseInfo();
		}
		// Request type 1 is set before the request starts. When the request is accepted, the wait
		// shown here stays up until OnUpdateDataFinish cancels it.
		mCourseInfo.SetListener(this, null);
		mCourseInfo.SetRequestType(1);
		if (mCourseInfo.RequestCourseAndClass(sId)) {
			startWait();
			if (mCourseInfoAdapter != null) {
				// Redraws whatever list is already held, which can be a list left from an earlier
				// view of this fragment.
				mCourseInfoAdapter.notifyDataSetChanged();
			}
		}

		// Fills the page from the global browser item before the server replies. loadUPdata later
		// overwrites item when GetClassItem succeeds.
		if (CMGlobal.getInstance().mBrowserUIData.item != null) {
			item.CopyFromTBrowserItem(CMGlobal.getInstance().mBrowserUIData.item);
			updateView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}


	/**
	 * Called back through the report observer set in onItemClick. Ids are compared ignoring case,
	 * and every matching entry is updated, not just the first.
	 */
	@Override
	public void updateChangedate(String coursewareid, boolean islearn) {
		for (int i=0;i<mCoursewareItemList.size();i++){
			if (mCoursewareItemList.get(i).GetID().equalsIgnoreCase(coursewareid)){
				TCoursewareItem item = mCoursewareItemList.get(i);
				item.SetIsLearned(islearn);
				mCoursewareItemList.set(i,item);
			}
		}

		if (mCourseInfoAdapter!=null){
			mCourseInfoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (mListCourseware != null) {
			mListCourseware.setAdapter(null);
			mListCourseware = null;
		}
		// Stops courseware screens from reporting to this fragment after its views are gone.
		CMGlobal.getInstance().mCourseInfoData.mReportObserver = null;
		super.onDestroyView();
		if (mHandler != null) {
			mHandler.Cancel();
		}
		if (mMyFavorites != null) {
			mMyFavorites.Cancel();
			mMyFavorites = null;
		}
	}

	/**
	 * Result of the favorite add or cancel started by mFavoriteListener. On success the flag
	 * flips, for example from 1 to 0 with the unfavorite toast and the button deselected. The new
	 * value is also copied into the global browser item. On failure the state is left unchanged.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		cancelWait();
		if (Result == 0) {
			if (isFavorites > 0) {
				isFavorites = 0;
				Toast.makeText(getActivity(), getString(R.string.unfavoritesuccess), Toast.LENGTH_SHORT).show();
				mButFavorite.setSelected(false);
			} else {
				isFavorites = 1;
				Toast.makeText(getActivity(), getString(R.string.favoritesuccess), Toast.LENGTH_SHORT).show();
				mButFavorite.setSelected(true);
			}
			if (CMGlobal.getInstance().mBrowserUIData.item != null) {
				CMGlobal.getInstance().mBrowserUIData.item.SetIsStore(isFavorites);
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.favoritefail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updates the view only when GetClassItem fills item. It must run after updateView, because
	 * updateView re-enables pvtext and sets its click listener, which the lines below override.
	 */
	private void loadUPdata() {
		if (mCourseInfo.GetClassItem(item)) {
			updateView();
			CMGeneral general = new CMGeneral();
			if (((sModel == 0) || (sModel == 1)) && mCourseInfo != null && item.GetIsRated()) {
				pvtext.setSelected(true);
				pvtext.setEnabled(false);
			}
			if (general.IsOffline()) {
				pvtext.setOnClickListener(null);
			}
		}
	}

	private void updateRatingUI() {
		if (item != null && getView() != null) {
			// Handles the star commit result. It dismisses the dialog built in onRatingChanged,
			// which stays open in its committing state until this point. On success the bar stays
			// read-only and the common star is copied to the browser item. On failure the bar is
			// reset to 0 and made editable again.
			item.SetListener(null, this, new IMCommon.IMSimpleResultListener() {
				@Override
				public void OnRequestFinish(int Result) {
					if (getView() != null) {
						mAlertDialog.dismiss();
						if (Result == 0) {
							toastStr = getString(R.string.ratingstarsuccess);
							if (CMGlobal.getInstance().mBrowserUIData.item != null) {
								CMGlobal.getInstance().mBrowserUIData.item.SetCommonStar(item.GetCommonStar());
							}
							ratMyStar.setIsIndicator(true);
						} else {
							toastStr = getString(R.string.ratingstarfail);
							ratMyStar.setIsIndicator(false);
							ratMyStar.setRating(0);
						}
						showCallbackMsg(Result);
					}
				}
			});

			// A saved star of 0 means the user has not rated yet, so the bar is editable.
			// Otherwise the saved star is shown read-only with no listener.
			if (item.GetMyStar() == 0) {
				ratMyStar.setIsIndicator(false);
				ratMyStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
						// The cast truncates, so 3.5 becomes 3. Returning on 0 also covers the
						// setRating(0) resets in the cancel and failure paths, which notify this
						// listener with fromUser false, so no dialog opens for them.
						final int star = (int) (rating);
						if (item == null || star == 0) {
							return;
						}
						// Confirming commits the star and locks the bar. The same dialog then
						// changes type and shows the committing title, and it stays open until the
						// result listener above dismisses it.
						mAlertDialog = new SweetAlertDialog(getActivity(), 3)
								.setTitleText(String.format(getString(R.string.commit_star), star))
								.setConfirmText(getString(R.string.OK))
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										item.CommitStar(star);
										ratMyStar.setIsIndicator(true);
										sweetAlertDialog.changeAlertType(5);
										sweetAlertDialog.setTitleText(getString(R.string.committing));
									}
								}).setCancelText(com.emm.sdk.R.string.cancel).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										sweetAlertDialog.cancel();
									}
								});
						// Cancelling the dialog undoes the rating the user just chose on the bar.
						mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ratMyStar.setRating(0);
								ratMyStar.setIsIndicator(false);
							}
						});
						mAlertDialog.show();
					}
				});
			} else {
				ratMyStar.setOnRatingBarChangeListener(null);
				ratMyStar.setRating(item.GetMyStar());
				ratMyStar.setIsIndicator(true);
			}
		}
	}

	private void updateView() {
		updateRatingUI();

		CMGeneral offlineCheck = new CMGeneral();
		// Comment and download are enabled only when the item allows them and the app is online.
		mButComment.setEnabled(item.GetEnablecomment() && !offlineCheck.IsOffline());
		mButComment.setOnClickListener(mCommentListener);

		mButDown.setEnabled(item.GetEnabledownload() && !offlineCheck.IsOffline());
		mButDown.setOnClickListener(mDownAllListener);

		mButFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_favorite_fg, 0, 0);
		isFavorites = item.GetIsStore();
		if (isFavorites > 0) {
			mButFavorite.setSelected(true);
		} else {
			mButFavorite.setSelected(false);
		}
		mButFavorite.setOnClickListener(mFavoriteListener);

		mButExam.setOnClickListener(mExamListener);

		TextView text = (TextView) getView().findViewById(R.id.course_title);
		text.setText(item.GetTitle());

		TextView tagtext = (TextView) getView().findViewById(R.id.coureinfo_title_tag);
		ImageView tagBg = (ImageView) getView().findViewById(R.id.course_title_tag_bg);
		// The tag appears only when the mark id is non-empty. Tapping it opens TagCourseFragment
		// for that mark.
		if (item.GetMarkID() != null && !item.GetMarkID().equals("")) {
			tagBg.setVisibility(View.VISIBLE);
			tagtext.setText(item.GetMarkTitle());
			tagtext.setVisibility(View.VISIBLE);
			WebImageCache.getInstance().loadBitmap(tagBg, item.GetMarkPicUrl(), R.drawable.but_coursetag_bg);
			tagtext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TagCourseFragment fragment = TagCourseFragment.newInstance(item.GetMarkTitle(), item.GetMarkID());
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			});
		} else {
			tagtext.setVisibility(View.GONE);
			tagtext.setText("");
			tagBg.setVisibility(View.GONE);
		}

		final TextView shrink = (TextView) getView().findViewById(R.id.shrink);
		final TextView spread = (TextView) getView().findViewById(com.seldarex.emm.baseui.R.id.spread);
		LinearLayout course_button = (LinearLayout) getView().findViewById(R.id.course_button);

		String str = new String();
		TextView tv = (TextView) getView().findViewById(R.id.vc);
		tv.setText(String.valueOf(item.GetVC()));

		pvtext = (TextView) getView().findViewById(R.id.pv);
		pvtext.setText(String.valueOf(item.GetPV()));

		TextView tv1 = (TextView) getView().findViewById(R.id.credit);
		// An empty credit string clears the text view.
		if (item.GetCredit().equals("")) {
			tv1.setText(null);
		} else {
			str = item.GetCredit();
			tv1.setText(str);
		}
		TextView desprition = (TextView) getView().findViewById(com.seldarex.emm.baseui.R.id.description);
		str = item.GetDescription();
		// A null or empty description falls back to the justempty string.
		if (str == null || str.length() == 0) {
			str = getString(R.string.justempty);
		}
		desprition.setText(str);

		ImageView bk = (ImageView) getView().findViewById(R.id.leftimage);
		WebImageCache.getInstance().loadBitmap(bk, item.GetThumbs(), R.drawable.image_defcoursebig);

		course_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSpread) {
					shrink.setVisibility(View.GONE);
					spread.setVisibility(View.VISIBLE);
					mScroll_desc.setVisibility(View.VISIBLE);
					isSpread = false;
				} else if (!isSpread) {
					spread.setVisibility(View.GONE);
					shrink.setVisibility(View.VISIBLE);
					mScroll_desc.setVisibility(View.GONE);
					isSpread = true;
				}
			}
		});

		// When rating is disabled, the whole pv layout is hidden, not only disabled.
		pvtext.setEnabled(item.GetEnablerating());
		pvtext.setOnClickListener(mValueListener);
		mLayoutPv = (LinearLayout) getView().findViewById(R.id.pvLayout);
		if (!item.GetEnablerating()) {
			mLayoutPv.setVisibility(View.GONE);
		} else {
			mLayoutPv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports the like result started by mValueListener. Code 0 and -14 keep the optimistic count.
	 * Code 8 and any other code restore the selection, the enabled state and the real PV. For
	 * other codes toastStr is not reassigned before showCallbackMsg.
	 */
	@Override
	public void OnRating(int nNewRating, int Result) {
		if (getView() != null) {
			if (Result == 0) {
				toastStr = getString(R.string.ratingsuccess);
			} else if (Result == -14) {
				toastStr = getString(R.string.duplicaterating);
			} else if (Result == 8) {
				toastStr = String.format(getString(R.string.networkerr), getString(R.string.like));
				pvtext.setSelected(false);
				pvtext.setEnabled(true);
				pvtext.setText(String.valueOf(item.GetPV()));
			} else {
				pvtext.setSelected(false);
				pvtext.setEnabled(true);
				pvtext.setText(String.valueOf(item.GetPV()));
			}
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	/**
	 * Codes 0 and 4 are both handled as success. toastStr is cleared before showCallbackMsg runs.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();
			if (Result == 0 || Result == 4) {
				toastStr = null;
				loadUPdata();

				// Clearing first keeps repeated updates from duplicating rows. Each non-empty
				// download url is passed through CMGlobal.getUrl and written back into mCourseInfo
				// before the stored entry is added. Null or empty urls are stored back unchanged.
				if (mCourseInfo != null && mCoursewareItemList != null) {
					mCoursewareItemList.clear();
					for (int i=0;i<mCourseInfo.size();i++){
						TCoursewareItem mItem = mCourseInfo.get(i);
						String mDownloadUrl = mItem.GetDownloadUrl();
						if (mDownloadUrl != null && mDownloadUrl.length() != 0) {
							mDownloadUrl = CMGlobal.getInstance().getUrl(mDownloadUrl);
						}
						mItem.SetDownloadUrl(mDownloadUrl);
						mCourseInfo.SetCourseware(i,mItem);
						mCoursewareItemList.add(mCourseInfo.get(i));
					}
				}

				if (mCourseInfoAdapter != null) {
					mCourseInfoAdapter.notifyDataSetChanged();
				}
			} else {
				// For -17 the dialog closes the page whether the user confirms or cancels. Other
				// failure codes only reach showCallbackMsg.
				if (Result == -17) {
					mAlertDialog = new SweetAlertDialog(getActivity(), 1)
							.setContentText(getString(R.string.nopowercourse))
							.setConfirmText(getString(R.string.OK))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									finish();
								}
							});
					mAlertDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
					mAlertDialog.show();
				}
			}
			showCallbackMsg(Result);
		}
	}

	/**
	 * Request code 1 matches the comment fragment started by mCommentListener. The returned
	 * commentCount is added to the item's count, for example 5 plus 2 gives 7, and then
	 * item.Update() runs. Request code 2, used by the exam screen, is not handled here.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			int count = data.getIntExtra("commentCount", 0);
			item.SetCommentcount(item.GetCommentcount() + count);
			item.Update();
		}
	}

	View.OnClickListener mCurPlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCourseInfo == null) {
				return;
			}
			// Does nothing when the course has no coursewares or the current courseware index is
			// negative.
			int count = mCourseInfo.size();
			if (count <= 0) {
				return;
			}
			int pos;
			TCoursewareItem item = new TCoursewareItem();
			int nCurCourse = mCourseInfo.GetCurrentCoursewareIndex();
			if (nCurCourse >= 0) {
				for (pos = 0; pos < count; pos++) {
					TCoursewareItem tmpitem = mCourseInfo.get(pos);
					if (tmpitem.GetID().equalsIgnoreCase(item.GetID())) {
						break;
					}
				}
				if (pos != count) {
					CMGlobal gl = CMGlobal.getInstance();
					gl.NavgateItem(getActivity(), item, pos);
				}
			} else {
				return;
			}
		}
	};

	/**
	 * When offline, only the network toast is shown. Otherwise the count is raised locally before
	 * the server answers, for example a PV of 10 shows 11, and OnRating restores 10 on failure.
	 */
	View.OnClickListener mValueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CMGeneral general = new CMGeneral();
			if (general.IsOffline()) {
				Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.like)),
						Toast.LENGTH_SHORT).show();
				return;
			}
			pvtext.setSelected(true);
			pvtext.setEnabled(false);
			pvtext.setText(String.valueOf(item.GetPV() + 1));
			if (mCourseInfo == null) {
				return;
			}
			mHandler.Rating(item.GetID());
		}
	};

	View.OnClickListener mCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCourseInfo == null) {
				return;
			}
			// Request code 1 routes the returned comment count to onFragmentResult.
			CMCommentFragment fragment = CMCommentFragment.newInstance(item.GetTitle(), item.GetID(), item.GetFlag(), "", item.GetEnablecomment());
			((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMCourseInfoFragment.this);
		}
	};

	/**
	 * Chooses cancel or add from isFavorites. The wait started here is cancelled in
	 * OnRequestFinish.
	 */
	View.OnClickListener mFavoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMyFavorites != null) {
				if (isFavorites > 0) {
					mMyFavorites.CancelFavorite(item.GetID());
				} else {
					mMyFavorites.AddFavorite(item.GetID());
				}
				startWait();
			}
		}
	};

	/**
	 * Every courseware flag is set to 1 before the whole course is appended to the shared
	 * downloader. A return of -1 shows the failure toast.
	 */
	View.OnClickListener mDownAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((mCourseInfo != null && (mCourseInfo.size() > 0))) {
				CMCourseDownload downloader = CMCourseDownload.GetInstance();
				int count = mCourseInfo.size();
				for (int i = 0; i < count; i++) {
					mCourseInfo.SetCoursewareFlag(i, 1);
				}
				if (-1 == downloader.Append(mCourseInfo)) {
					Toast.makeText(getActivity(), getText(R.string.adddownfail).toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getText(R.string.adddownsucc).toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	View.OnClickListener mExamListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A null or empty exam id only shows the noexamid toast.
			if (item.GetExamId() == null || item.GetExamId().length() == 0) {
				Toast.makeText(getActivity(), getText(R.string.noexamid).toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			// The global exam data is cleared so the exam screen does not reuse an earlier exam.
			// The screen is started with request code 2.
			CMGlobal.getInstance().mExamExeciseUIData.examitem=null;
			CMGlobal.getInstance().mExamExeciseUIData.examelist=null;
			CMSurveyMedelFragment frag = CMSurveyMedelFragment.newInstance(6, 3,
					item.GetExamId(), null, true);
			((BaseActivity) getActivity()).startDialogFragmentForResult(frag, 2, CMCourseInfoFragment.this);
		}
	};

	/**
	 * Reads the outer mCoursewareItemList directly, so the outer code must call
	 * notifyDataSetChanged after changing that list.
	 */
	public class CourseInfoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public CourseInfoAdapter(Context c) {
			this.mContext = c;
			this.mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return (mCoursewareItemList == null ? 0 : mCoursewareItemList.size());
		}

		public Object getItem(int position) {
			return mCoursewareItemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Standard holder pattern: the row is inflated once, and its views are cached in the
			// tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_courseinfo, null);
				holder = new ViewHolder();

				holder.right = (ImageView) convertView.findViewById(R.id.rightimage);
				holder.title = (TextView) convertView.findViewById(com.emm.sdk.R.id.title);
				holder.textlearned = (TextView) convertView.findViewById(R.id.textlearn);
				holder.left = (ImageView) convertView.findViewById(R.id.leftimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TCoursewareItem item = mCoursewareItemList.get(position);
			if (item.GetIsLearned()) {
				holder.textlearned.setText(getString(R.string.courese_learned));
			}else {
				holder.textlearned.setText("");
			}
			String sType = item.GetType();
			// The type is checked in this order: "text" or "pdf" gets the text icon, "audio" gets
			// the audio icon, and any other type gets the video icon.
			if (sType.contains("text") || sType.contains("pdf")) {
				WebImageCache.getInstance().loadBitmap(holder.right, null, R.drawable.ic_coursetext);
			} else if (sType.contains("audio")) {
				WebImageCache.getInstance().loadBitmap(holder.right, null, R.drawable.ic_courseaudio);
			} else {
				WebImageCache.getInstance().loadBitmap(holder.right, null, R.drawable.ic_coursevideo);
			}

			holder.title.setText(item.GetTitle());
			return convertView;
		}

		class ViewHolder {
			ImageView left;
			ImageView right;
			TextView time;
			TextView title;
			TextView textlearned;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mCourseInfo == null) {
				return;
			}

			int pos = position;
			// The list position counts header views, so they are subtracted. With one header,
			// position 3 becomes list index 2.
			pos -= ((ListView) parent).getHeaderViewsCount();

			TCoursewareItem item = mCoursewareItemList.get(pos);
			if (item != null) {
				CMGlobal gl = CMGlobal.getInstance();
				// Registered before navigating so that learned-state reports come back through
				// updateChangedate.
				gl.mCourseInfoData.mReportObserver = CMCourseInfoFragment.this;
				gl.NavgateItem(mContext, item, pos);
			}
		}
	}
}
