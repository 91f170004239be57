/*
 * Shows a detail page for one survey, exercise or exam, chosen by the "type" argument, and
 * launches the page that takes it. The factory methods put the arguments in a Bundle.
 * onActivityCreated reads them and calls updateView, which first draws whatever item is cached in
 * the shared CMGlobal UI data. When mode is non-zero, it then fetches the item by id through a
 * list object that reports to OnUpdateDataFinish. That callback caches the first item and redraws
 * the page. The mback flag is set before leaving for an exercise or exam page, so onResume and
 * onFragmentResult refresh counts, progress and labels on return.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.text.NumberFormat;

public class CMSurveyMedelFragment  extends BaseFragment implements BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener{
	
	 /**
	  * Stores the four values as fragment arguments. "fromcourse" is not set here, so getBoolean
	  * in onActivityCreated reads it as false.
	  */
	 public static CMSurveyMedelFragment newInstance(int mode, int type, String id, String topTitle) {
		 CMSurveyMedelFragment f = new CMSurveyMedelFragment();     
	        Bundle b = new Bundle();
	        b.putInt("mode", mode);
	        b.putInt("type", type);
	        b.putString("id", id);
	        b.putString("topTitle", topTitle);            
	        f.setArguments(b);
	        return f;

	    }
	 
	 /**
	  * Same as the other factory, plus "fromcourse". That flag only matters in the -43 dialog:
	  * when it is true, confirming does not open the course info page.
	  */
	 public static CMSurveyMedelFragment newInstance(int mode, int type, String id, String topTitle, boolean fromcourse) {
		 CMSurveyMedelFragment f = new CMSurveyMedelFragment();     
	        Bundle b = new Bundle();
	        b.putInt("mode", mode);
	        b.putInt("type", type);
	        b.putString("id", id);
	        b.putString("topTitle", topTitle); 
	        b.putBoolean("fromcourse", fromcourse);
	        f.setArguments(b);
	        return f;

	    }
	 
	 /**
	  * The tag of contentLayout holds its child count as inflated, before any detail rows are
	  * added; see onActivityCreated.
	  */
	 LinearLayout contentLayout = null;
	 TextView title = null;
	 TextView needText = null;
	 TextView mWrongText = null;
	 TextView mTagText = null;
	 private Button button = null;
	 private int nType = 0;//1=调查，2=练习，3=考试
	 /**
	  * Request codes given to startDialogFragmentForResult and matched in onFragmentResult.
	  */
	 public static final int SURVEY_REQUEST = 1;
	 public static final int EXAM_REQYEST = 3;
	 public static final int WRONG_REQUEST = 4;
	 /**
	  * Position at which the exercise or exam page resumes. It is refreshed in onResume from the
	  * item's current index.
	  */
	 private int nIndex = 0;
	 /**
	  * Exam time passed to the exam page: the smaller of the remaining time and the duration times
	  * 60. For example, with a duration of 30 and a remaining time of 1000 it is 1000; with a
	  * remaining time of 2000 it is 1800.
	  */
	 private int time = 0;
	 private String strId = "";
	 /**
	  * Set just before leaving for an exercise or exam page, so the return path in onResume
	  * refreshes once. Both onResume and onFragmentResult clear it.
	  */
	 private boolean mback = false;
	 private boolean bFromCourse = false;
	 
	 /**
	  * Passed as the tp argument of GetExamByIdAndTp when mode is 5 (SUBJECT) or 6 (COURSE).
	  */
	 public static final String SUBJECT = "subject";
     public static final String COURSE = "course";

	 /**
	  * Zero means no fetch is made and only the cached item is shown.
	  */
	 int mode = 0;
	 /**
	  * Only the list that matches nType is created. This fragment is its listener, so
	  * OnUpdateDataFinish reads its first element.
	  */
	 private CMSurveyList mSurveyList = null;
	 private CMExamList mExamList = null;// 考试列表
	 private CMExerciseList mExerciseList = null;// 练习列表
	 /**
	  * Each item is filled from the CMGlobal cache in updateView, or from the fetched list in
	  * OnUpdateDataFinish.
	  */
	 TSurveyListItem surveyItem = null;
	 TExamListItem examItem =null;
	 TExerciseListItem exerItem = null;
	 private View mDeliever;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.ui_my_survey_page, container, false);
		return v;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		
		title = (TextView)getView().findViewById(R.id.title);
		needText = (TextView)getView().findViewById(R.id.need_text);
		contentLayout = (LinearLayout) getView().findViewById(R.id.content);
		// Records the child count before the detail rows are added. updateView adds rows only
		// while the tag still equals the count, and fills from that index onward. For example,
		// with 2 static children the tag is 2; after 3 rows are added the count is 5, so later
		// calls skip adding and refill indices 2 to 4.
		contentLayout.setTag(contentLayout.getChildCount());
		button = (Button) getView().findViewById(R.id.button);
		mDeliever = getView().findViewById(R.id.deliever);
		mode = getArguments().getInt("mode");
		mTagText = (TextView)getView().findViewById(R.id.textTag);
		nType = getArguments().getInt("type");
		bFromCourse = getArguments().getBoolean("fromcourse");
		strId = getArguments().getString("id");
		
		
		// Runs before the fetch, so a cached item shows at once. If there is none, the button
		// stays hidden until OnUpdateDataFinish calls updateView again.
		updateView();
		// A zero mode skips the network and leaves the page as updateView drew it.
		if(mode != 0){
			if(nType == 1){
				mSurveyList = new CMSurveyList(this);
				mSurveyList.GetSurveyById(strId);
			}
			else if(nType ==2){
				mExerciseList = new CMExerciseList();
				mExerciseList.SetListener(this);
				mExerciseList.GetExerciseById(strId);
			}else if(nType == 3){
				mExamList = new CMExamList();
				mExamList.SetListener(this);
				// For exams, mode selects the lookup: 5 and 6 add a tp value, 9 uses the scan
				// lookup, and any other mode uses the plain id lookup.
				if (mode == 5)
					mExamList.GetExamByIdAndTp(strId, SUBJECT);
				else if (mode == 6)
					mExamList.GetExamByIdAndTp(strId, COURSE);
				else if (mode == 9)
					mExamList.GetScanExamById(strId);
				else
					mExamList.GetExamById(strId);
			}
			// The wait indicator is dismissed by cancelWait at the start of OnUpdateDataFinish.
			startWait();
		}	
		
	}
	
	
	/**
	 * Redraws the whole page for nType from surveyItem, exerItem or examItem. It may be called
	 * repeatedly, from onActivityCreated, OnUpdateDataFinish, onResume and onFragmentResult. The
	 * button is hidden first and each branch returns early when its item is null. An early return
	 * also skips attaching the button's click listener at the end.
	 */
	private void  updateView(){
		button.setVisibility(View.GONE);
		// Used only by the exercise branch, to read wrong and right answer counts by strId.
		CMExercise handler = new CMExercise();
		if(nType == 1){
			
			String topTitle = getArguments().getString("topTitle");
			// Falls back to the item cached in shared UI data, which OnUpdateDataFinish writes.
			if(surveyItem == null)
				surveyItem = CMGlobal.getInstance().mExamExeciseUIData.surveyitem;
			//调查进入
			if (topTitle != null && topTitle.length() > 0) {
				setTitle(topTitle);				
			}
				else {
				setTitle(R.string.survey);
			}
			setRightNaviNone();
			
			// Returning here leaves the button hidden and without a click listener.
			if(surveyItem == null)
			{
				return;
			}
			
			button.setVisibility(View.VISIBLE);
			mDeliever.setVisibility(View.VISIBLE);
			title.setText(surveyItem.GetTitle());
			
			// Fills the survey_detail string with the invite and completion counts, then parses it
			// as HTML.
			needText.setText(Html.fromHtml(getString(R.string.survey_detail,surveyItem.GetInvitecount(),surveyItem.GetCompletecount())));
						
			// The array lists string resource IDs. Each ID becomes the tag of one li_survey_msg
			// row, and the switch below uses that tag to choose the label for child 0 and the
			// value for child 1. A row whose ID has no case stays blank.
			TypedArray menuArray= this.getResources().obtainTypedArray(R.array.survey_detail);
			if((Integer)contentLayout.getTag() == contentLayout.getChildCount()){
				for (int i = 0; i < menuArray.length(); i++) {
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.li_survey_msg, null);
					view.setTag(menuArray.getResourceId(i,0));
					contentLayout.addView(view);
				}										
			}
			
			// Released once the resource IDs have been read into the row tags.
			menuArray.recycle();
			// Starts at the recorded static child count, so only the added detail rows are cast
			// and filled.
			for(int i = (Integer)contentLayout.getTag(); i<contentLayout.getChildCount(); i++){
				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				int tag = (Integer) view.getTag();
				switch (tag) {
				case R.string.description1:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.description1));
					String desc = surveyItem.GetDesc();
					((TextView) (view.getChildAt(1))).setText(desc == null
							|| desc.equals("") ? getString(R.string.justempty) : desc);
					break;
					case R.string.survey_stop_date:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.survey_stop_date));
					((TextView) (view.getChildAt(1))).setText(surveyItem.GetExpiredate());
				break;
				}
			}
			
			button.setText(getString(R.string.startsurvey));
			
		}else if(nType == 2){
			
			if(exerItem == null)
				exerItem = CMGlobal.getInstance().mExamExeciseUIData.exciseitem;
			
			// The wrong-count badge is looked up only in this branch. It is used later only in
			// exercise flows: onResume for type 2 and the WRONG_REQUEST result.
			mWrongText = (TextView) getView().findViewById(R.id.wrongtext);
			setTitle(R.string.survey);
			
			if(exerItem == null)
			{
				return;
			}
		
			button.setVisibility(View.VISIBLE);
			mDeliever.setVisibility(View.VISIBLE);
			
			// A zero count hides the badge but leaves the right navigation as it was; onResume
			// also clears it.
			int count = handler.GetWrongCountExcise(strId);
			if (count == 0) {
				mWrongText.setVisibility(View.GONE);
			} else {
				setRightNaviTxt(getString(R.string.wrongquestions));
				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(count));
			}
			// A hidden badge means there are no wrong questions, so the click only shows a toast.
			// Otherwise it opens the exercise page with mode 2 for a result under WRONG_REQUEST.
			setRightOnClick(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!mWrongText.isShown()){
						Toast.makeText(getActivity(), getString(R.string.no_questioncategory), Toast.LENGTH_SHORT).show();	
						return;
					}
					// Set so that onResume refreshes the counts after returning.
					mback = true;			
					CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(2,strId,exerItem.GetTitle(),nIndex,0);										
					((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,WRONG_REQUEST,CMSurveyMedelFragment.this);			
				}
			});
			
			
			
			
			title.setText(exerItem.GetTitle());

            String string;
            int nCcount = exerItem.GetCompleteCount();
            // The format string receives the completed count and the question count.
            string = String.format(getString(R.string.exam_exercise_detail), nCcount, exerItem.GetQuestioncount());

            String right;
            if (nCcount != 0) {
                // The rate is right answers divided by completions; for example, 3 right out of 4
                // gives 0.75. The percent formatter scales by 100 with at least two decimals,
                // giving 75.00% in most locales. The zero-completion case uses the literal text
                // and never divides by zero.
                double mRcount = handler.GetRightCountExcise(strId) * 1.0 / (nCcount * 1.0);
                NumberFormat number = NumberFormat.getPercentInstance();
                number.setMinimumFractionDigits(2);
                String rateText = number.format(mRcount);
                right = getString(R.string.exciseright, rateText);
            } else {
                String zeroRate = "0.00%";
                right = getString(R.string.exciseright, zeroRate);
            }
            // Joined to the detail text with a full-width comma before the HTML parse.
            string += "，" + right;
			
			needText.setText(Html.fromHtml(string));
			TypedArray menuArray= this.getResources().obtainTypedArray(R.array.exer_detail);
			if((Integer)contentLayout.getTag() == contentLayout.getChildCount()){
				for (int i = 0; i < menuArray.length(); i++) {
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.li_survey_msg, null);
					view.setTag(menuArray.getResourceId(i,0));
					contentLayout.addView(view);
				}										
			}
			
			menuArray.recycle();
			for(int i = (Integer)contentLayout.getTag(); i<contentLayout.getChildCount(); i++){
				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				switch ((Integer) view.getTag()) {
				case R.string.description1:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.description1));
					String desc = exerItem.GetDesc();
					((TextView) (view.getChildAt(1))).setText(desc == null
							|| desc.length() == 0 ? getString(R.string.justempty)
							: desc);
					break;
				case R.string.publishdate:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.publishdate));
					((TextView) (view.getChildAt(1))).setText(exerItem.GetPubdate());
					break;	
					case R.string.surveycategory:
				((TextView) (view.getChildAt(0))).setText(getString(R.string.surveycategory));
				String cate = exerItem.GetCategory();
				((TextView) (view.getChildAt(1))).setText(cate == null
						|| cate.length() == 0 ? getString(R.string.justempty)
						: cate);
				break;
				}
			}
			

			// The button label depends on whether the exercise has been done at least once.
			if (nCcount == 0) {
		        button.setText(getString(R.string.startexcise));
		    } else {
		        button.setText(getString(R.string.startexciseagain));
			}
	        
	        
		}else if(nType == 3){
			if(examItem == null)
				examItem = CMGlobal.getInstance().mExamExeciseUIData.examitem;
			
			setTitle(R.string.survey);
			setRightNaviNone();
			
			if(examItem == null)
			{
				return;
			}

			// A null or empty URL, or one made of a single space, hides the ranking action.
			// Otherwise the ranking action opens the URL in a web page.
			String strUrl = examItem.GetRankurl();
			if (strUrl == null || strUrl.length() ==0 || strUrl.equalsIgnoreCase(" ")) {
				setRightNaviNone();
			} else {
				setRightNaviTxt(getString(R.string.ranking));
				setRightOnClick(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the URL again at click time, so a later examItem from a refetch is
						// used, then formats it through FormatUrlBySID.
						String strUrl = examItem.GetRankurl();
						CMGeneral wml = new CMGeneral();
						strUrl = wml.FormatUrlBySID(strUrl);
						CMWmlFragment fragment = CMWmlFragment.newInstance(null,strUrl,getString(R.string.ranking),null);										
						((BaseActivity)getActivity()).PushFragmentTo(fragment,null,0);
					}
				});
				
				
			}
			
			title.setText(examItem.GetTitle());
			
			button.setVisibility(View.VISIBLE);
			mDeliever.setVisibility(View.VISIBLE);
			
			// The score string must parse as a float or parseFloat throws. The value -1 marks an
			// attempt awaiting marking, as the branches below test.
			float testScores = Float.parseFloat(examItem.GetTestscores());
            // The exam counts as finished when the score is negative or the attempts used reach
            // the total allowed.
            if (testScores < 0 || examItem.GetCurrNumber() >= examItem.GetTotalNumber()) {// 完全做完
                if (testScores == -1) {// 待阅卷
                    button.setEnabled(false);
                    button.setText(getString(R.string.exam_disable_view));
                    button.setVisibility(View.GONE);
    				mDeliever.setVisibility(View.GONE);
                    mTagText.setTextColor(getResources().getColor(R.color.text_important));
                    mTagText.setText(getString(R.string.exam_disable_marking));
                } else {
                    // Pass or fail tags and the review button apply only when the attempts used
                    // equal the total exactly. Another negative score, or used attempts above the
                    // total, leaves this block's tag and label untouched.
                    if (examItem.GetCurrNumber() == examItem.GetTotalNumber()) {
                        // The fail tag does not check the attempts used. The pass tag below needs
                        // at least one attempt, and both write the same tag view.
                        if (testScores < examItem.GetPassmark()) {//未通过
                            mTagText.setTextColor(getResources().getColor(R.color.state_error));
                            mTagText.setText(getString(R.string.train_applied_nopass1));
                        }

                        if (examItem.GetCurrNumber() > 0) {
                            if (testScores >= examItem.GetPassmark()) {//已通过
                                mTagText.setTextColor(getResources().getColor(R.color.state_success));
                                mTagText.setText(getString(R.string.exam_disable_pass));
                            }
                        }

                        // Whether answers may be viewed decides between an enabled review button
                        // and hiding the button with its divider.
                        if (examItem.GetViewAnswer()) {
                            button.setEnabled(true);
                            button.setText(getString(R.string.checkexam));
                        } else {
                            button.setEnabled(false);
                            button.setText(getString(R.string.exam_disable_view));
                            button.setVisibility(View.GONE);
            				mDeliever.setVisibility(View.GONE);
                        }
                    }
                }
            } else {// 未做完
            	SpannableStringBuilder style;
                // A remaining time below the full duration in seconds means an attempt is under
                // way. For example, with a duration of 60 the full time is 3600, so a remaining
                // time of 1200 shows the continue label.
                if (examItem.GetRemainTime() < examItem.GetDuration() * 60) {
                	style = new SpannableStringBuilder(getString(R.string.continueexam) + " ");
                } else {
                	style = new SpannableStringBuilder(getString(R.string.startexam) + " ");
                }
                button.setText(style);

                button.setEnabled(true);
                // The two conditions split on the pass mark, so for an exam already attempted
                // exactly one tag is set.
                if (examItem.GetCurrNumber() > 0 && testScores < examItem.GetPassmark()) {//已做至少一次，最高分未通过
                    mTagText.setTextColor(getResources().getColor(R.color.state_error));
                    mTagText.setText(getString(R.string.train_applied_nopass1));
                }

                if (examItem.GetCurrNumber() > 0 && testScores >= examItem.GetPassmark()) {//已通过
                    mTagText.setTextColor(getResources().getColor(R.color.state_success));
                    mTagText.setText(getString(R.string.exam_disable_pass));
                }
            }
            // time becomes the smaller of the remaining time and the full duration in seconds, and
            // the exam page receives it on start.
            if (examItem.GetRemainTime() < examItem.GetDuration() * 60) {
                time = examItem.GetRemainTime();
            } else {
                time = examItem.GetDuration() * 60;
            }
            String string;
            // After an attempt, the text shows the score, or "***" while it is -1, then the
            // completion time. An empty completion time shows the examjustnow text.
            if (examItem.GetCurrNumber() > 0) {
                if (examItem.GetCompletetime().equals("")) {
                    string = "，" + getString(R.string.exam_examlist_detail3, getString(R.string.examjustnow));
                } else {
                    string = "，" + getString(R.string.exam_examlist_detail3, examItem.GetCompletetime());
                }

                if (testScores == -1) {// 待阅卷
                    string = getString(R.string.exam_examlist_detail2, "***") + string;
                } else {
                    string = getString(R.string.exam_examlist_detail2, String.valueOf(testScores)) + string;
                }
            } else {
                // Before any attempt, the text shows the required count and the required count
                // minus the uncompleted count.
                string = getString(R.string.exam_examlist_detail1, examItem.GetRequirecount(), examItem.GetRequirecount() - examItem.GetUncompletecount());
            }
           
            needText.setText(Html.fromHtml(string));
            needText.setVisibility(View.VISIBLE);

			
		
			String category = examItem.GetCategory();
			String strCategory = (category == null || category.length() == 0) ? getString(R.string.justempty):category;
			
			TypedArray menuArray= this.getResources().obtainTypedArray(R.array.exam_detail);
			if((Integer)contentLayout.getTag() == contentLayout.getChildCount()){
				for (int i = 0; i < menuArray.length(); i++) {
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.li_survey_msg, null);
					view.setTag(menuArray.getResourceId(i,0));
					contentLayout.addView(view);
				}										
			}
			
			menuArray.recycle();
			for(int i = (Integer)contentLayout.getTag(); i<contentLayout.getChildCount(); i++){
				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				switch ((Integer) view.getTag()) {
				case R.string.description1:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.description1));
					String desc = examItem.GetDesc();
					((TextView) (view.getChildAt(1))).setText(desc == null
							|| desc.length() == 0 ? getString(R.string.justempty)
							: desc);
					break;
				case R.string.startendtime:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.startendtime));
					((TextView) (view.getChildAt(1))).setText(examItem.GetTimes());
					break;
				case R.string.passcredit:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.passcredit));
					((TextView) (view.getChildAt(1))).setText(String.valueOf(examItem.GetPassmark()));
						break;
				case R.string.timelong1:
					// This local variable hides the time field only inside this case; the field
					// set above is not changed. A duration of -1 shows the maxtime text.
					int time = examItem.GetDuration();
					((TextView) (view.getChildAt(0))).setText(getString(R.string.timelong1));
					String strDur = (time == -1) ? getString(R.string.maxtime) : time + getString(R.string.time_m);
					((TextView)(view.getChildAt(1))).setText(strDur);
					break;
				case R.string.titletotal:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.titletotal));
					((TextView) (view.getChildAt(1))).setText(examItem.GetQuestioncount() + "");
					break;
				case R.string.totalcredit:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.totalcredit));
					((TextView) (view.getChildAt(1))).setText(examItem.GetFullmark() + "");
					break;
				case R.string.enable_exam_count:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.enable_exam_count));
					// Remaining attempts are the total allowed minus those used; for example, 3
					// minus 1 shows 2.
					int enableExamCount = examItem.GetTotalNumber() - examItem.GetCurrNumber();
					((TextView) (view.getChildAt(1))).setText(enableExamCount + "");
					break;
				case R.string.survey_start_date:
					((TextView) (view.getChildAt(0))).setText(getString(R.string.survey_start_date));
					((TextView) (view.getChildAt(1))).setText(examItem.GetTimes());
					break;

				}
			}
			
		
		}
		
		// Attached each time updateView gets past the null checks, replacing the previous
		// listener. The click branches on nType again at click time.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (nType == 1) {
					// A completed survey opens its analysis page and pops the back stack.
					// Otherwise the survey is opened for a result under SURVEY_REQUEST.
					if(surveyItem != null && surveyItem.GetIscomplete())
					{
						CMGeneral general = new CMGeneral();				
						CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance("",
								general.FormatUrlBySID(surveyItem.GetAnalyze()), getString(R.string.survey_result));		
						((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
					}else
					{
						CMSurveyFragment fragment = CMSurveyFragment.newInstance(strId,surveyItem.GetTitle());										
						((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,SURVEY_REQUEST,CMSurveyMedelFragment.this);
					}
				} else if(nType == 2){
					// The exercise page is pushed rather than started for a result, so the refresh
					// on return relies on mback in onResume.
					mback = true;
					CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(1,strId,exerItem.GetTitle(),nIndex,0);										
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				} else if(nType == 3){
					float testScores = Float.parseFloat(examItem.GetTestscores());
		            // Uses the negation of the finished test in updateView, so the button acts as
		            // its label says. An unfinished exam starts only when online, with the saved
		            // index and time.
		            if (testScores >= 0 && examItem.GetCurrNumber() < examItem.GetTotalNumber()) {// 未完全作完

		                CMGeneral gl = new CMGeneral();
		                if (!gl.IsOffline()) {
		                	mback = true;
		                	CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(4,strId,examItem.GetTitle(), nIndex, time);										
							((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,EXAM_REQYEST,CMSurveyMedelFragment.this);
						} else {
							Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
						}
		            } else {// 完全做完
		            	// A finished exam opens in mode 5 with time -1 and pops the back stack.
		            	mback = true;
	                	CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(5,strId,examItem.GetTitle(),nIndex, -1);
						((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
						
		            }
	            } 
				
			}
		});
		
	}
	@Override
    public void onResume() {
        super.onResume();
        // Runs once per return from an exercise page that set mback. It re-syncs exerItem through
        // the shared exercise list, or a new empty list when none is cached, then rebuilds the
        // badge, label and detail text.
        if (mback && nType == 2) {
            mback = false;
            CMGlobal gl = CMGlobal.getInstance();
            // Read before Refresh, so the detail text uses the question count from before the
            // refresh.
            int nQuestioncount = exerItem.GetQuestioncount();
            CMExerciseList mExecise = gl.mExamExeciseUIData.exexiselist;
            if (mExecise == null)
                mExecise = new CMExerciseList();
            mExecise.Refresh(exerItem);
            nIndex = exerItem.GetCurIndex();
           
            CMExercise handlerp = new CMExercise();
			int mWrongCount = handlerp.GetWrongCountExcise(strId);

			if (mWrongCount == 0) {
				// Unlike updateView, a zero count here also clears the right navigation text.
				setRightNaviNone();
				mWrongText.setVisibility(View.GONE);
			} else {
				setRightNaviTxt(getString(R.string.wrongquestions));
				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(mWrongCount));
			}

            int nCcount = exerItem.GetCompleteCount();
            if (nCcount > 0) {
                button.setText(getString(R.string.startexciseagain));
            } else {
                button.setText(getString(R.string.startexcise));
            }

            String string;
            int temp = nCcount;
            string = String.format(getString(R.string.exam_exercise_detail), temp,
                    nQuestioncount);

            String right;
            if (nCcount != 0) {
                // The rate is computed the same way as in updateView, with the zero-completion
                // case kept apart to avoid dividing by zero.
                double mRcount = handlerp.GetRightCountExcise(strId) * 1.0 / (nCcount * 1.0);
                NumberFormat number = NumberFormat.getPercentInstance();
                number.setMinimumFractionDigits(2);
                String rateText = number.format(mRcount);
                right = getString(R.string.exciseright, rateText);
            } else {
                String zeroRate = "0.00%";
                right = getString(R.string.exciseright, zeroRate);
            }
            string += "，" + right;
            
            needText.setText(Html.fromHtml(string));
        }

        // Runs when mback is still set after an exam page. onFragmentResult clears it on a
        // successful exam result before rebuilding the page itself.
        if ((nType == 3) && mback) {
            mback = false;
            CMGlobal gl = CMGlobal.getInstance();
            // The new list is at once replaced by the shared exam list, which Update then writes
            // into.
            CMExamList mExam = new CMExamList();
            mExam = gl.mExamExeciseUIData.examelist;

            // With no attempt recorded, the saved question index and remaining time are copied
            // from shared data into the item and stored. Otherwise only the index is copied.
            if(examItem.GetCurrNumber() == 0) 
			{
            	
				button.setText(getString(R.string.continueexam));
				int count = gl.mExamExeciseUIData.examcount;
				int nTime = gl.mExamExeciseUIData.examduration;
				examItem.SetCurrIndex(count);
				examItem.SetRemainTime(nTime);
				mExam.Update(examItem);
				nIndex = examItem.GetCurrIndex();
				time = examItem.GetRemainTime();
			}else {
				
				int count = gl.mExamExeciseUIData.examcount;
				examItem.SetCurrIndex(count);
				nIndex = examItem.GetCurrIndex();
				
			}
            
            // Redraws from the updated item, which recomputes the button label and time.
            updateView();
            
        }

    }
	@Override
    public void onDestroyView() {
		// Dismisses any dialog shown from OnUpdateDataFinish, so it is not left open once the view
		// is gone.
		if (mAlertDialog!=null){
			mAlertDialog.dismiss();
			
		}
		super.onDestroyView();
    }
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Request codes are acted on only for RESULT_OK or RESULT_DOREFRESH; the WRONG_REQUEST
		// check below runs for any result code.
		if (resultCode == Activity.RESULT_OK) {
			// Fragment success result process
			if(requestCode == SURVEY_REQUEST)
			{
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
				finish();
				
			} else if (requestCode == EXAM_REQYEST) {
				// After a submitted attempt, the item is updated locally before the refetch.
				// Completions and attempts each rise by one, the score becomes "-1" so updateView
				// treats it as awaiting marking, and the time and index reset. For example, 1
				// attempt becomes 2.
				mback = false;
				CMGlobal gl = CMGlobal.getInstance();
				CMExamList mExam = new CMExamList();
				mExam = gl.mExamExeciseUIData.examelist;
				int count = examItem.GetUsercompletecount();
				examItem.SetUsercompletecount(count + 1);
				examItem.SetTestscores("-1");
				examItem.SetRemainTime(examItem.GetDuration()*60);
				examItem.SetCurrIndex(0);
				examItem.SetCurrNumber(examItem.GetCurrNumber()+1);
				mExam.Update(examItem);
				
				if (examItem.GetCurrNumber() > 0) { 
					if (examItem.GetViewAnswer()) {// 如果能查看答案，则显示”查看本次考卷“按钮
						button.setVisibility(View.VISIBLE);
						mDeliever.setVisibility(View.VISIBLE);
						button.setText(getString(R.string.checkexam));
					} else {// 不能查看答案隐藏按钮
						button.setVisibility(View.GONE);
						mDeliever.setVisibility(View.GONE);
					}
		        }
				// The text set here is replaced when updateView runs below, since examItem is not
				// null.
				String string=" ";
				if (examItem.GetCurrNumber() > 0) {
		            if (examItem.GetCompletetime().equals("")) {
		                string = "，" + getString(R.string.exam_examlist_detail3, getString(R.string.examjustnow));
		            } else {
		                string = "，" + getString(R.string.exam_examlist_detail3, examItem.GetCompletetime());
		            }
		        } else
		            string = getString(R.string.exam_examlist_detail1, examItem.GetRequirecount(), examItem.GetRequirecount() - examItem.GetUncompletecount());
		       
		        needText.setText(Html.fromHtml(string));
		        needText.setVisibility(View.VISIBLE);
				 // A fresh list is needed as the refetch source. The wait indicator starts only
				 // when GetExamById returns true, and the result arrives in OnUpdateDataFinish.
				 mExamList = new CMExamList();
		         mExamList.SetListener(this);
		         updateView();
		        if(mExamList.GetExamById(strId))
	                startWait();
				}
		
		} else if (resultCode == CMExamExerciseFragment.RESULT_DOREFRESH) {// 刷新考试列表
			((BaseActivity)getActivity()).setResult(CMExamExerciseFragment.RESULT_DOREFRESH);
            finish();
      
		}
		
		 // Checked whatever the result code, so the wrong-count badge updates after any return
		 // from the wrong-question page.
		 if (requestCode == WRONG_REQUEST) {
	            mback = false;
	            CMExercise exercise = new CMExercise();
	            int count = exercise.GetWrongCountExcise(strId);
	            if (count == 0) {
	                mWrongText.setVisibility(View.GONE);
	                setRightNaviNone();
	            } else {
	                mWrongText.setVisibility(View.VISIBLE);
	                mWrongText.setText(String.valueOf(count));
	            }

	          
	        }
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Runs after the wait is cancelled. If the view is already gone, the method stops before
		// touching any view.
		cancelWait();
		if(this.getView() == null) return;
		
		// On success, the first list element becomes the item and is cached in shared UI data,
		// where updateView and onResume read it.
		if (Result == 0) {
			//获取资源
			if(nType == 1)
			{
				surveyItem = mSurveyList.get(0);
				CMGlobal.getInstance().mExamExeciseUIData.surveyitem = surveyItem;
				
				// A survey with an analysis URL skips the detail page: its result page opens and
				// this fragment finishes.
				String url = surveyItem.GetAnalyze();
				if(url != null && url.length() > 0){
					CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance("",
							new CMGeneral().FormatUrlBySID(url), getString(R.string.survey_result));		
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
					finish();
					
					return;
				}
			}else if(nType == 2){
				exerItem = mExerciseList.get(0);
				CMGlobal.getInstance().mExamExeciseUIData.exciseitem = exerItem;
				// The exercise list is also shared so onResume can Refresh the item through it.
				CMGlobal.getInstance().mExamExeciseUIData.exexiselist = mExerciseList;
			}else if(nType == 3){
				examItem = mExamList.get(0);
				CMGlobal.getInstance().mExamExeciseUIData.examitem = examItem;
				//考试列表为空
				if(CMGlobal.getInstance().mExamExeciseUIData.examelist == null)
				{
					CMGlobal.getInstance().mExamExeciseUIData.examelist = mExamList;
				}
				Intent result = new Intent();
				// For example, an item with 2 attempts, a score of 55 and a pass mark of 60 gives
				// 0. With no attempts the result is -1 whatever the score.
				float scores = Float.parseFloat(examItem.GetTestscores());
				// 1 = passed, 0 = not passed, -1 = not taken yet
				int isPass;
				if(examItem.GetCurrNumber() > 0) {
		            isPass = scores >= examItem.GetPassmark() ? 1 : 0;
		        } else
		            isPass = -1;

				result.putExtra("ispass", isPass);
				((BaseActivity)getActivity()).setResult(Activity.RESULT_OK,result);
				
				// The shared exam list, set just above if it was empty, receives the fetched item.
				CMGlobal.getInstance().mExamExeciseUIData.examelist.Update(examItem);
				
			}
			
			updateView();
		}
		else if(Result == -17)//用户无此课程权限
		{
			 // For result -17, the dialog text depends on nType. Confirming or cancelling finishes
			 // this page.
			 if(nType == 1)
			 {
				 mAlertDialog = new SweetAlertDialog(getActivity(), 1)
		            .setTitleText(getString(R.string.nopowerviewsurvey))
		            .setContentText(null)
		            .setConfirmText(getString(R.string.OK))
		            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		            @Override
		            public void onClick(SweetAlertDialog sweetAlertDialog) {
		            	finish();
		            }
		        });
			 }else if(nType == 2 || nType == 3)
			 {
				 mAlertDialog = new SweetAlertDialog(getActivity(), 1)
		            .setTitleText(getString(R.string.nopowerviewexam))
		            .setContentText(null)
		            .setConfirmText(getString(R.string.OK))
		            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		            @Override
		            public void onClick(SweetAlertDialog sweetAlertDialog) {
		            	finish();
		            }
		        });
			 }
			 mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			 mAlertDialog.show();
		}		
		else if(Result == -43 && nType == 3)//未完成前置课程
		{
			// For result -43 on an exam, confirming opens the course info page when the list
			// reports a course id and the page was not opened from a course, then finishes.
			// Cancelling finishes too, and outside touches do not close it.
			mAlertDialog = new SweetAlertDialog(getActivity(), 1)
            .setTitleText(getString(R.string.nocompletecourse))
            .setContentText(null)
            .setConfirmText(getString(R.string.OK))
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	            @Override
	            public void onClick(SweetAlertDialog sweetAlertDialog) {
            		if (!TextUtils.isEmpty(mExamList.GetCourseid()) && !bFromCourse)
					{
						((BaseActivity)getActivity()).PushFragmentToDetails(CMCourseInfoFragment.newInstance(-1,mExamList.GetCourseid(),0));
					
					}
	            	finish();
	            }
	        }).setCancelText(getString(R.string.cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					finish();
				}
			});
			 mAlertDialog.setCanceledOnTouchOutside(false);
			 mAlertDialog.show();
		}
		else if(Result == -31 && nType == 3)//考试结束
		{
			// For result -31 on an exam, an alert is shown that finishes the page on confirm and
			// does not close on outside touch.
			mAlertDialog = new SweetAlertDialog(getActivity(), 1)
            .setTitleText(getString(R.string.exam_end))
            .setContentText(null)
            .setConfirmText(getString(R.string.OK))
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	            @Override
	            public void onClick(SweetAlertDialog sweetAlertDialog) {
	            	finish();
	            }
	        });
			mAlertDialog.setCanceledOnTouchOutside(false);
			mAlertDialog.show();
		}
		// Called for every result code, including 0 and the codes handled above.
		showCallbackMsg(Result);
		
	}

    
}
