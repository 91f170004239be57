/*
 * Routes a push notification to the matching screen. onCreate reads "cmdtype" and "cmdkeys" from
 * the "bundle" intent extra and tests the type by substring in a fixed order. Types that already
 * carry enough to open a screen build a fragment and hand it to PushFragmentToDetails, which parks
 * it in CMGlobal and starts DetailActivity. The menu type resets cached category data and restarts
 * login. All other types fetch content through the CMGetNewContent singleton with this activity as
 * listener, and OnUpdateDataFinish then runs UISwitch to open a screen from the first fetched
 * item.
 */
package com.soldenor.mlplayer.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBackService;
import com.soldenor.mlplayer.CMCommentRepalyListFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoginUI;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMSurveyMedelFragment;
import com.soldenor.mlplayer.CMWorkingFragment;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;

/**
 * 用来处理推送数据的中转，根据推送类型跳转各个界面
 */
public class TransitionActivity extends BaseActivity implements
		IMCommon.IMUpdateDataListener {

	/**
	 * Read again by UISwitch after the asynchronous fetch, so onCreate must set it before any
	 * callback can arrive.
	 */
	private Bundle bundle = null;// 跳转UI需要的数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The launching intent must carry a "bundle" extra with a "cmdtype" string; the calls
		// below dereference both without checks.
		bundle = this.getIntent().getBundleExtra("bundle");

		String cmdType = bundle.getString("cmdtype");// 命令类型
		String cmdID = bundle.getString("cmdkeys");// ID

		CMGetNewContent getContent = CMGetNewContent.GetInstance();
		// Registered before branching so that the fetch started in the last branch reports back to
		// OnUpdateDataFinish.
		getContent.SetListener(this);

		// Types are matched with contains, so the branch order matters: "ActivityApply" also
		// contains "Activity" and must be tested first, and "position_course" and
		// "coursecommentreply" are caught here before the generic course fetch below.
		if (cmdType.contains("position_course")) {

			BaseFragment mCMWorkingFragment = CMWorkingFragment
					.newInstance(this.getString(R.string.mywork));

			PushFragmentToDetails(mCMWorkingFragment);

		} else if (cmdType.contains("trainclass")) {// 培训班

			CMMyTrainTabStripFragment tabStripFragment = CMMyTrainTabStripFragment
					.newInstance(cmdID, 1, false);

			PushFragmentToDetails(tabStripFragment);

		} else if (cmdType.contains("coursecommentreply")) {// 课程回复
			new TCommentItem();
			// This local Bundle shadows the field and carries only the message ID, under the key
			// "mid".
			Bundle bundle = new Bundle();
			bundle.putString("mid", cmdID);
			CMCommentRepalyListFragment fragment = CMCommentRepalyListFragment
					.newInstance(bundle);
			PushFragmentToDetails(fragment);

		} else if (cmdType.contains("ActivityApply")) {// 活动报名

			CMActivityApplyInfoFragment mfragment = CMActivityApplyInfoFragment
					.newInstance(cmdID, 1, -1);
			PushFragmentToDetails(mfragment);

		} else if (cmdType.contains("Activity")) {// 活动

			CMMyActivityTabStripFragment fragment = CMMyActivityTabStripFragment
					.newInstance(cmdID, 1, false);
			PushFragmentToDetails(fragment);

		} else if (cmdType.contains("item_category")) {// 菜单

			SharedPreferences spf_cat = this.getSharedPreferences("cat_info",
					Context.MODE_PRIVATE);

			// Blanks the stored category update date in the cat_info preferences; commit writes it
			// synchronously before the service is stopped and login is restarted.
			spf_cat.edit().putString("update_date", "").commit();

			Intent intent = new Intent();
			intent.setClass(this, CMBackService.class);
			stopService(intent);

			Intent intent2 = new Intent();
			intent2.setClass(this, CMLoginUI.class);
			// CLEAR_TOP reuses an existing login activity in the task and finishes the activities
			// above it.
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);

		} else if (cmdType.contains("signin")) {// 培训班签到

			CMSignInfoFragment fragment = CMSignInfoFragment.newInstance(cmdID,
					1, -1, 0);
			PushFragmentToDetails(fragment);

		} else if (cmdType.contains("apply")) {// 培训班报名
			CMApplyInfoFragment fragment = CMApplyInfoFragment.newInstance(
					cmdID, 1, -1);
			PushFragmentToDetails(fragment);

		} else {// 课程、新闻、问答、问卷、考试

			// Asynchronous; the result arrives in OnUpdateDataFinish, which calls UISwitch only on
			// success.
			getContent.GetNewContent(cmdID, cmdType);

			// 创建一个空视图覆盖在Activity上面
			LinearLayout ddd = new LinearLayout(this);
			ddd.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Lays a full-screen white layout over the window so only the loading dialog is
			// visible while the fetch runs.
			this.addContentView(ddd, lp);

			CMGlobal.getInstance().Wait(this);// loading框
		}

	}

	/**
	 * 加载进度
	 */
	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * 加载完成后的回调
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {

		// The wait dialog from onCreate is dismissed first, whatever the outcome.
		CMGlobal.getInstance().CancelWait();
		// Only a zero result with at least one item opens a screen. A nonzero result with items
		// present finishes without a toast; an empty list shows the error toast whatever the
		// result.
		if (Result == 0
				&& CMGetNewContent.GetInstance().GetItemCount() > 0) {// 数据返回成功
			UISwitch();
		} else {
			if (CMGetNewContent.GetInstance().GetItemCount() == 0) {
				Toast.makeText(TransitionActivity.this,
						this.getString(R.string.getpushmessagerror),
						Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}

	/**
	 * UI根据不同类型跳转
	 */
	public void UISwitch() {

		String type = bundle.getString("cmdtype");

		// Only the first fetched item, at index 0, is ever used.
		int Index = 0;
		CMGetNewContent getContent = CMGetNewContent.GetInstance();

		// 课程
		if (type.contains("course")) {

			TBrowserItem item = new TClassItem();

			// The lookup fills the item in place; only an item whose GetModel() is 0 opens, and
			// any other model or a failed lookup goes to pushFail.
			if (getContent.GetBrowserItem(Index, item)
					&& item.GetModel() == 0) {

				// An empty ID means a blank item came back: the error toast is shown and the
				// activity closes.
				if (item.GetID().equals("")) {
					Toast.makeText(TransitionActivity.this,
							this.getString(R.string.getpushmessagerror),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// NavgateItem opens the item's own screen; disappearJumpEffect then closes
					// this activity without an exit animation.
					CMGlobal.getInstance().NavgateItem(this, item, -1);

					disappearJumpEffect();
				}
			} else {
				pushFail();
			}
		}

		// 新闻
		else if (type.contains("news")) {
			TBrowserItem item = new TBrowserItem();

			// When this lookup returns false, this branch does nothing further.
			if (getContent.GetBrowserItem(Index, item)) {

				if (item.GetID().equals("")) {
					Toast.makeText(TransitionActivity.this,
							this.getString(R.string.getpushmessagerror),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					CMGlobal.getInstance().NavgateItem(this, item, -1);

					disappearJumpEffect();
				}
			}
		}

		// 考试
		else if (type.contains("exam")) {

			TExamListItem item = new TExamListItem();
			if (getContent.GetExamItem(Index, item)) {

				if (item.GetID().equals("")) {
					Toast.makeText(TransitionActivity.this,
							this.getString(R.string.getpushmessagerror),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {

					// 考试
					CMGlobal.getInstance().mExamExeciseUIData.examitem = item;
					CMGlobal.getInstance().mExamExeciseUIData.examelist = new CMExamList();
					Bundle exambundle = PushMessageUtils
							.TExamListItemToBundle(item);
					// The fragment opens only when the converted bundle has isPush set to true.
					if (exambundle.getBoolean("isPush")) {
						CMSurveyMedelFragment frag = CMSurveyMedelFragment
								.newInstance(0, 3,
										exambundle.getString("id"), null);

						PushFragmentToDetails(frag);
					}
				}
			}
		}

		// 问卷
		else if (type.contains("survey")) {
			TSurveyListItem item = new TSurveyListItem();
			if (getContent.GetSurveyItem(Index, item)) {

				if (item.GetID().equals("")) {
					Toast.makeText(TransitionActivity.this,
							this.getString(R.string.getpushmessagerror),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Bundle surveybundle = PushMessageUtils
							.TSurveyListItemToBundle(item);
					if (surveybundle.getBoolean("isPush")) {
						// 问卷
						TSurveyListItem mitem = PushMessageUtils
								.BundleToTSurveyListItem(surveybundle);
						CMGlobal.getInstance().mExamExeciseUIData.surveyitem = mitem;
						CMSurveyMedelFragment fragm = CMSurveyMedelFragment
								.newInstance(0, 1,
										mitem.GetID(), null);

						PushFragmentToDetails(fragm);
					}
				}
			}
		}

		// 问答
		else if (type.contains("qa")) {

			TQAItem item = new TQAItem();
			if (getContent.GetQuestionItem(Index, item)) {

				if (item.GetID().equals("")) {
					Toast.makeText(TransitionActivity.this,
							this.getString(R.string.getpushmessagerror),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Bundle qabundle = PushMessageUtils
							.TQaListItemToBundle(item);
					if (qabundle.getBoolean("isPush")) {

						// Refreshes user info and clears the shared Q&A list and item in CMGlobal
						// before opening the question detail by ID.
						CMMyInfo.GetInstance().UpdateData();
						CMGlobal.getInstance().mQaUIData.qaList = null;
						CMGlobal.getInstance().mQaUIData.item = null;
						CMQDetailFragment fragment = CMQDetailFragment
								.newInstance(item.GetID());
						PushFragmentToDetails(fragment);
					}
				}
			}
		}

		// 培训班报名
		else if (type.contains("apply")) {

			TTrainApplyItem item = new TTrainApplyItem();
			if (getContent.GetApplyItem(Index, item)) {
				// These three training branches also treat a null ID as failure, and each failed
				// lookup goes to pushFail.
				if (item.GetID() == null || item.GetID().equals("")) {
					pushFail();
				} else {
					CMGlobal.getInstance().mTrainUIData.applyItem = item;
					// Mode 0 makes CMApplyInfoFragment take the item just stored in
					// mTrainUIData.applyItem instead of requesting it again by ID.
					CMApplyInfoFragment f = CMApplyInfoFragment.newInstance(
							item.GetID(), 0, -1);
					PushFragmentToDetails(f);
				}
			} else{
				pushFail();
			}
		}

		// 培训班签到
		else if (type.contains("signin")) {
			TTrainSignInItem item = new TTrainSignInItem();
			if (getContent.GetSignInItem(Index, item)) {
				if (item.GetID() == null || item.GetID().equals("")) {
					pushFail();
				} else {
					CMGlobal.getInstance().mTrainUIData.signinItem = item;
					CMSignInfoFragment f = CMSignInfoFragment.newInstance(
							item.GetID(), 0, -1, 0);
					PushFragmentToDetails(f);
				}
			} else{
				pushFail();
			}
		}

		// 培训班
		else if (type.contains("trainclass")) {
			TMyTrainItem item = new TMyTrainItem();
			if (getContent.GetMyTrainItem(Index, item)) {
				if (item.GetID() == null || item.GetID().equals("")) {
					pushFail();
				} else {
					CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
					CMMyTrainTabStripFragment f = CMMyTrainTabStripFragment
							.newInstance(item.GetID(), 0, false);
					PushFragmentToDetails(f);
				}
			} else{
				pushFail();
			}
		}
	}

	/**
	 * 数据错误
	 */
	public void pushFail() {
		// Shared failure exit: show the error toast, then finish with the default transition.
		Toast.makeText(TransitionActivity.this,
				this.getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	/**
	 * 将目标Fragment放到Detail容器中
	 */
	@Override
	public void PushFragmentToDetails(BaseFragment fragment) {

		// The fragment cannot travel in an Intent, so it is handed over through the single slot
		// CMGlobal.mDetailFragment, with its hashCode sent as "hash"; a later push overwrites that
		// slot.
		Intent intent = new Intent();
		intent.setClass(this, DetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("hash", fragment.hashCode());
		CMGlobal.getInstance().mDetailFragment = fragment;
		startActivity(intent);

		disappearJumpEffect();
	}

	/**
	 * 跳转效果
	 */
	public void disappearJumpEffect() {
		this.finish();
		// Called right after finish, overridePendingTransition(0, 0) suppresses this activity's
		// exit animation.
		this.overridePendingTransition(0, 0);
	}
}
