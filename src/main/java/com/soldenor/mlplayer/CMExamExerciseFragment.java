/*
 * Runs a paged question screen in one of five modes held in m_nType: practice (1), wrong-question
 * review (2 and 3), a timed exam (4) and a read-only exam view (5), using the mode numbers of the
 * code's own comments. SetData creates a CMExercise or CMExam loader. Its OnUpdateDataFinish
 * callback attaches MyAdapter to the pager, picks the start page and, in mode 4, starts the
 * countdown. Each page is a CMEaxmExerciseInnerFragment that reads the static loader, mode and
 * buttons directly. onPageSelected saves the page being left, moves the loader's current index,
 * then calls onSelected so the new page draws itself. onPause and the commit callbacks write
 * progress into CMGlobal's shared exam data and into CMExamFailedList.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TOption;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.TimerCountdown;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;

public class CMExamExerciseFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, ViewPager.OnPageChangeListener,BaseActivity.OnFragmentResultListener {
	/**
	 * Result code the fragment puts on its activity on several failure paths; onFragmentResult
	 * also finishes when it receives this code.
	 */
	public static int RESULT_DOREFRESH = 10;
	
	/**
	 * Index of the page now shown in the pager. Every button handler fetches that page's fragment
	 * through mAdapter.getItem with it, and onPageSelected updates it only after saving the page
	 * it leaves.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter;	;
	private Button mButLast;
	/**
	 * Static, as are mButNext, m_nType and m_pExamExercise, so the static nested page class reads
	 * and changes them directly; onDestroyView nulls the buttons, which is why the nested class
	 * checks them for null.
	 */
	private static Button mButDo;
	private static Button mButNext;
	private ViewPagerCustom mViewPager;
	
	private TimerCountdown mTimer;
	/**
	 * Mode 1 to 5, set by SetData; nearly every branch in both classes keys on it. Values outside
	 * 1..5 are rejected in SetData and leave it unchanged.
	 */
	private static int m_nType;
	
	/**
	 * Question set shared by all pages. Its current index decides which question the option and
	 * answer calls that take no index act on, so that index must point at a page before the page
	 * reads or saves options.
	 */
	private static CMWrongQuestion m_pExamExercise;
	
	/**
	 * While false, onPause runs the per-mode status save. OnRequestFinish sets it before
	 * finishing, so the closing pause skips that save, and onResume clears it again.
	 */
	private boolean mCommit = false;// 用来判断考试是否已经提交
	
	/**
	 * Set when an answer sheet is opened; onResume then jumps to the index chosen there, and
	 * onPageSelected clears it on that jump without saving the page left.
	 */
	private boolean mExeciseBack = false;//练习答题卡返回标志
	
	/**
	 * Set by the answer sheet's redo result (code 3) and not cleared in this class, so every later
	 * page selection in mode 1 resets that page's answer views.
	 */
	private boolean mRedoExecise = false;//重新做题
	
	
	/**
	 * Start page from the "index" argument; used after loading, except in modes 2 and 3 or after
	 * an exam data refresh, which start at 0.
	 */
	private int mIndexCurent = 0;
	
	/**
	 * Exam duration in seconds from CMExam.GetDuration; onPause and the answer-sheet action use it
	 * when the countdown base is 0.
	 */
	private int  mTime = 0;
	/**
	 * Turns false when a load ends with an unlisted result code; onPause then skips saving answers
	 * and only records the mode 4 duration.
	 */
	boolean isSuccess = true;
	
	
	
	/**
	 * Packs the arguments that onActivityCreated reads back: sID selects what to load, nType the
	 * mode, sTitle the title and index the start page.
	 */
	public static CMExamExerciseFragment newInstance(int nType, String sID, String sTtitle, int nIndex, int time) {

		CMExamExerciseFragment f = new CMExamExerciseFragment();

		Bundle b = new Bundle();
		b.putString("sID", sID);
		b.putInt("nType", nType);
		b.putString("sTitle", sTtitle);
		b.putInt("index", nIndex);
		f.setArguments(b);

		return f;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so the adapter and its page cache live as long as the fragment,
        // across view recreation; the child fragment manager is used because the pages are nested
        // fragments.
        mAdapter= new MyAdapter(getChildFragmentManager()); 
        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_examwrap, container, false);
		return v;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The button handlers are wired before SetData runs, and SetData disables all three
		// buttons until loading succeeds.
		mButLast = (Button)getView().findViewById(R.id.butlast);
		mButDo = (Button) getView().findViewById(R.id.butdo);
		mButNext = (Button)getView().findViewById(R.id.butnext);
		mTimer = (TimerCountdown)getView().findViewById(com.emm.sdk.R.id.time);

		mButLast.setText(R.string.survey_prev);
		mButLast.setVisibility(View.VISIBLE);
		mButNext.setVisibility(View.VISIBLE);
		mButNext.setText(R.string.survey_next);
		
		mButDo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts on the shown page. For fill-in types 4 and 5 the keyboard is hidden first.
				// Branches depend on the mode and the button tag: 1 means the answer is still
				// hidden, 2 is mode 3, 3 marks a reveal in mode 1, and 4 marks an answer already
				// revealed in mode 2.
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
				if(fg.mItem != null && fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5){
					if(fg.mEdtAnswer != null){
						CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
					}
				}
				
				// Practice allows one reveal per question. The tag becomes 3, which Save reads to
				// mark a blank or mismatched text answer wrong, and the button is hidden.
				if(m_nType == 1){ 
					v.setTag(3);
					mButDo.setVisibility(View.INVISIBLE);
				}
				
				// Saving before grading lets isOptionAnswerRight see the picks just made; false
				// means the question may be marked checked.
				fg.Save(false);
				if(m_nType == 1){
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					// This only sets the wrong flag; a right answer does not clear an earlier
					// wrong flag here.
					if(!m_pExamExercise.isOptionAnswerRight()){
						m_pExamExercise.SetWrong(true);
					}
					
				}else if(m_nType == 3){
					if(m_pExamExercise.isWrong()){
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
						mButDo.setText(R.string.addwrong);
						m_pExamExercise.SetWrong(false);
					}else{
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
						mButDo.setText(R.string.delwrong);
						m_pExamExercise.SetWrong(true);
					}
				}else if(m_nType == 2 && ((Integer)mButDo.getTag()).intValue() == 4){
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					if(m_pExamExercise.isWrong()){
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
						mButDo.setText(R.string.addwrong);
						m_pExamExercise.SetWrong(false);
					}else {
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
						mButDo.setText(R.string.delwrong);
						m_pExamExercise.SetWrong(true);
					}
				} else if(m_nType == 2){
					fg.mChecked = false;
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					 
					v.setTag(4);
					if(!fg.mItem.GetsChecked()){
						if(fg.mItem.GetType() < 4){
							if(!m_pExamExercise.isOptionAnswerRight()){
								m_pExamExercise.SetWrong(true);
							}else{
								m_pExamExercise.SetWrong(false);
							}
						}
						// The label is set from the grade only while the right-answer text is
						// hidden; on this first reveal it still is, because ShowRightAnswer runs
						// after this block.
						if(m_pExamExercise.isWrong() && !fg.mTxtRightanswer.isShown()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);
						}else if(!m_pExamExercise.isWrong() && (!fg.mTxtRightanswer.isShown())){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise.SetWrong(false);
						}
					}else{
						if(!m_pExamExercise.isWrong() && fg.mTxtRightanswer.isShown()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);
						} else if(m_pExamExercise.isWrong() && fg.mTxtRightanswer.isShown()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise.SetWrong(false);
						
						}
					}
					
				}
				
				// Every mode ends by marking the question checked and showing its right answer,
				// explanation and highlighted options.
				m_pExamExercise.SetIsChecked(true);
				fg.ShowRightAnswer();
			}
		});
		
		mButLast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
				if(fg.mItem != null && fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5){
					if(fg.mEdtAnswer != null){
						CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
					}
				}
				
				
				// Steps back one page, or only shows a toast at the first question. The page
				// change runs onPageSelected, which saves the page left with isPrev true.
				if(m_pExamExercise.isFirst()){
					Toast.makeText(getActivity(), R.string.survey_begin, Toast.LENGTH_SHORT).show();
				}
				else{
				
					mViewPager.setCurrentItem(mCurCheckPosition - 1);
					
				}
				
			}
		});
		
		
		
		
		mButNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In modes 1 and 2, a press on a page whose answer was entered but not yet
				// revealed grades and reveals it instead of moving. Otherwise it moves forward
				// unless on the last question. In mode 4 mChecked is never set, so Next always
				// moves.
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
				if(fg.mItem != null && fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5){
					if(fg.mEdtAnswer != null){
						CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
					}
				}
				// GetQuestionItemChecked tells whether this question was revealed before, so
				// revisited questions page straight on.
				if(fg.mChecked == true && !fg.mItem.GetQuestionItemChecked()){
					if(m_nType == 1){
						fg.Save(false);
			
						fg.ShowRightAnswer();
						fg.mChecked = false;
						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);
						mButDo.setVisibility(View.INVISIBLE);
						if(!m_pExamExercise.isOptionAnswerRight()){
							m_pExamExercise.SetWrong(true);
						}
						
					}else if(m_nType == 2){
						
						fg.Save(false);
						
						m_pExamExercise.SetIsChecked(true);
						fg.ShowRightAnswer();
						fg.mChecked = false;
						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);
						mButDo.setVisibility(View.VISIBLE);
						mButDo.setTag(4);
						// Text answers are compared exactly with the stored right answer, and an
						// empty answer leaves the wrong flag as it was. Example: right answer
						// "abc" and input "abc " grades as wrong here.
						if(fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5){
							String str = fg.mEdtAnswer.getText().toString();
							if(str != null && str.length() > 0){
								if(str.equals(fg.mItem.GetRightAnswer())){
									m_pExamExercise.SetWrong(false);
								}else{
									m_pExamExercise.SetWrong(true);
								}
							}
						}else{
							if(!m_pExamExercise.isOptionAnswerRight()){
								m_pExamExercise.SetWrong(true);
							} else{
								m_pExamExercise.SetWrong(false);
							}
						}
						
						// The label comes from the fresh grade: wrong offers removing, right
						// offers adding, and tag 4 sends the next Do press to the toggle branch.
						if(m_pExamExercise.isWrong()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
						}else{
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
						}

					}
				}else{
					if(!m_pExamExercise.isLast()){
						mViewPager.setCurrentItem(mCurCheckPosition + 1);
					}
				}

				// The label switch and toast also run in onPageSelected; here they cover presses
				// that stayed on the page, such as a reveal.
				if(m_pExamExercise.isLast()){
					mButNext.setText(getResources().getText(R.string.succefulldelete));
					Toast.makeText(getActivity(), R.string.survey_end, Toast.LENGTH_SHORT).show();
				
				}else{
					mButNext.setText(R.string.survey_next);
				}
			}
		});
		
		// The adapter is attached only after loading (or at once in modes 2 and 3), so this
		// setCurrentItem acts on a pager without pages.
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExercise);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(mCurCheckPosition);
		
		Bundle extras = getArguments();

		if (extras != null) {
			String sID = extras.getString("sID");
			String sTitle = extras.getString("sTitle");
			int nType = extras.getInt("nType", -1);
			mIndexCurent = extras.getInt("index");
			
			//考试时先将倒计时清零
			if (nType == 4) {
				// A zero base is what onPause and the answer-sheet action treat as no countdown,
				// making them fall back to mTime.
				mTimer.setBase(0);
			}
			
			SetData(nType, sID);
			setTitle(sTitle);
			setLeftBack();
		}
		setLeftBack();
		
		
	}

	@Override
	public void onDestroyView() {

		// Detaching the adapter releases the pager's pages before the view goes, and a load still
		// running is cancelled.
		if(mViewPager != null){
   		 mViewPager.setAdapter(null);
   		 mViewPager = null;
		}
		
		if( m_pExamExercise.IsRunning())
		{
			m_pExamExercise.Cancel();
		}
		
		// The buttons are static, so they are cleared here to stop them outliving this view.
		mButLast = null;
		mButDo = null;
		mButNext = null;


		super.onDestroyView();

	}
	
	@Override
	public void onResume() { 
		super.onResume();
		// Back from an answer sheet, the listener is set again and the pager jumps to the index
		// the sheet left as current. onPageSelected then sees mExeciseBack and skips saving.
		if(m_pExamExercise != null && mExeciseBack){
			m_pExamExercise.SetListener(this, this);
			int index = m_pExamExercise.GetCurIndex();
			if(mViewPager != null){
				mViewPager.setCurrentItem(index);
			}
			
		}
		if(mCommit){
			mCommit = false;
			
		}
	}
	
	@Override
	public void onPause() { 
		super.onPause();
		// After a failed load only the mode 4 duration is kept. Otherwise the shown page is saved
		// with isPrev true, so a pause never marks a question checked.
		if(!isSuccess){
			if(m_nType == 4){
				if(mTimer.getBase() != 0) {
					CMGlobal.getInstance().mExamExeciseUIData.examduration = (int)(mTimer.getCurrent() / 1000);
				}else{
					CMGlobal.getInstance().mExamExeciseUIData.examduration = mTime;
				}
			}
		}
		else{
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
			fg.Save(true);
			// examcount keeps the page index in both exam modes; only mode 4 also writes the time
			// and pushes the index and time into the stored exam item and its list.
			if (m_nType == 4 || m_nType == 5) {
				//保存考试数据
				CMGlobal.getInstance().mExamExeciseUIData.examcount = mCurCheckPosition;
	
				
				if (m_nType == 4) { // 更新剩余时间
					// With a countdown set, the remaining milliseconds are stored as whole
					// seconds, e.g. 90500 becomes 90; with base 0 the loaded duration mTime is
					// stored instead.
					if(mTimer.getBase() != 0){
						CMGlobal.getInstance().mExamExeciseUIData.examduration = (int)(mTimer.getCurrent() / 1000);
					}
					else{
						CMGlobal.getInstance().mExamExeciseUIData.examduration = mTime;
					}
					
					if(CMGlobal.getInstance().mExamExeciseUIData.examitem != null){
						CMGlobal.getInstance().mExamExeciseUIData.examitem.SetCurrIndex(CMGlobal.getInstance().mExamExeciseUIData.examcount);
						CMGlobal.getInstance().mExamExeciseUIData.examitem.SetRemainTime(CMGlobal.getInstance().mExamExeciseUIData.examduration);
					}
					if(CMGlobal.getInstance().mExamExeciseUIData.examelist != null){
						CMGlobal.getInstance().mExamExeciseUIData.examelist.Update(CMGlobal.getInstance().mExamExeciseUIData.examitem);
					}
				}
	
			}
			if(!mCommit){ // 考试未提交
				// In mode 4 the first pause sets mCommit unless the timer base is -1, so later
				// pauses skip the status save until onResume clears it.
				if (m_nType == 4 && mTimer.getBase() != -1) {
					
					mCommit = true;
				}
				
				// Mode 1 grades only questions with at least one option checked, then saves
				// exercise status; modes 2 and 3 save wrong-question status; modes 4 and 5 save
				// exam status.
				if(m_nType == 1){
					if(!m_pExamExercise.isOptionAnswerRight() && IsChecked()){
						m_pExamExercise.SetWrong(true);
					}
					if(m_pExamExercise.isOptionAnswerRight() && IsChecked()){
						m_pExamExercise.setRight();
					}
					m_pExamExercise.SaveExerciseStatus();
				}
				else if (m_nType == 2 || m_nType == 3) { // 错误题目
					
					m_pExamExercise.SaveWrongStatus();
				}
				else{
					m_pExamExercise.SaveStatus();
					
				}
			
				
				
			}
		}
		
	}
	
	

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// After a redo from the answer sheet, each page whose views exist gets its answer views
		// hidden and its list enabled again when selected.
		if(m_nType == 1 && mRedoExecise){
			CMEaxmExerciseInnerFragment fg =  (CMEaxmExerciseInnerFragment)mAdapter.getItem(position);
			fg.bool = false;
			if(fg.mAnswerjudge != null){
				fg.mAnswerjudge.setVisibility(View.GONE);
				fg.mTxtRightanswer.setVisibility(View.GONE);
				fg.mTxtDetail.setVisibility(View.GONE);
				fg.mLstAnswer.setEnabled(true);
			}
			
		}
		// A jump made from the answer sheet skips saving the page left. The loader's current index
		// already points at another question, and Save would write the old page's input into it.
		if((mExeciseBack) && m_pExamExercise.GetCurIndex() != mCurCheckPosition){//从习题答题卡跳转 
			
			mExeciseBack = false;
			
		}
		else{
		
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
			
			
			// A forward move saves with isPrev false, which can mark the left question checked;
			// moving back or staying saves with isPrev true.
			if(mCurCheckPosition < position){
				fg.Save(false);
			}else{
				fg.Save(true);
			}
			
			if(fg.mItem != null && (m_nType == 2 || m_nType ==1)){
				if(mCurCheckPosition < position){
					if(m_nType == 2){
						if(!m_pExamExercise.isWrong()){
							m_pExamExercise.SetWrong(false); 
						}
					}else{
						// In mode 1 a question with any option checked is recorded right or wrong
						// on a forward move; one with none stays ungraded.
						if(!m_pExamExercise.isOptionAnswerRight() && IsChecked()){
							m_pExamExercise.SetWrong(true);
						}
						if(m_pExamExercise.isOptionAnswerRight() && IsChecked()){
							m_pExamExercise.setRight();
						}
					}
				}
					
				
			}
		} 
		
		// Order matters: the loader's index moves to the new page only after the old page is
		// saved, and before onSelected, whose Show reads options through that index.
		m_pExamExercise.SetCurIndex(position);
		
		
		
		mCurCheckPosition = position;
		if(m_nType == 2){
			// Mode 2 passes the current time to UpdateWrongTime each time a question is selected.
			m_pExamExercise.UpdateWrongTime((int) System.currentTimeMillis());
		}
		
		
		if(m_pExamExercise.isLast()){
			mButNext.setText(getResources().getText(R.string.succefulldelete));
			Toast.makeText(getActivity(),  getString(R.string.lastquestion), Toast.LENGTH_SHORT).show();
		}
		else{
			mButNext.setText(R.string.survey_next);
		}
		
		
		
		
		// A page whose view does not exist yet keeps the request in mNeed and draws itself in
		// onActivityCreated.
		CMEaxmExerciseInnerFragment fgh = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
		if(fgh != null){
			fgh.onSelected();
		}
		
	}
	
	/**
	 * Returns without change for modes outside 1 to 5. The buttons stay disabled until
	 * OnUpdateDataFinish gets result 0, except in modes 2 and 3, which attach the adapter and
	 * enable them at once.
	 */
	void SetData(int nType, String sID){
		if(nType < 1 || nType > 5) return;
		
		m_nType = nType;
		mButLast.setEnabled(false);
		mButDo.setEnabled(false);
		mButNext.setEnabled(false);
		switch(m_nType){
		case 1:{ //练习
			startWait();
			setRightNaviNone();
			// Only practice shows this answer-sheet button. Opening the sheet sets mExeciseBack
			// and passes the loader, sheet type 1, the id and 0 as time.
			Button button = (Button)getView().findViewById(R.id.rightbuttonexecise);
	
			button.setVisibility(View.VISIBLE);
			CMExercise pExer = new CMExercise();
			pExer.SetListener(this, this);
			pExer.GetExerciseQuestion(sID);
			m_pExamExercise = pExer;
			mAdapter.notifyDataSetChanged();
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					mExeciseBack = true;
					String strId = CMExamExerciseFragment.this.getArguments().getString("sID");
					CMAnswerSheetFragment fragment = new CMAnswerSheetFragment(m_pExamExercise,1,strId,0); //点击习题答题卡时进入 CMAnswerSheetFragment  ...1...
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment,1,CMExamExerciseFragment.this);
				}
			});
		}
			break;
		case 2:	//错题
		case 3:
		{
			setRightNaviNone();
			CMExercise pWrong = new CMExercise();
			pWrong.SetListener(this, this);
			pWrong.GetWrongQuestion(sID);
			m_pExamExercise = pWrong;
			mViewPager.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			// Starts from the loader's saved index. The pager does not report selecting page 0
			// when it is already there, so onPageSelected is called by hand for index 0.
			mCurCheckPosition = m_pExamExercise.GetCurIndex();
			if(mViewPager != null){
				mViewPager.setCurrentItem(mCurCheckPosition);
			}
			if(mCurCheckPosition == 0){
				onPageSelected(mCurCheckPosition);
			}
			if(mButLast != null){
				mButLast.setEnabled(true);
			}
			if(mButDo != null){
				mButDo.setEnabled(true);
			}
			if(mButNext != null){
				mButNext.setEnabled(true);
			}
			
			
		}
			break;
		case 4:	//考试中
		case 5:	//考试查看
		{
			// Mode 4 starts the exam and mode 5 loads it for viewing. Both wire the title bar's
			// right action to open the answer sheet with sheet type 2 and the time left.
			startWait();
			CMExam pExam = new CMExam();
			pExam.SetListener(this, this);
			if (m_nType == 4) {// 开始考试
				pExam.StartExam(sID);
			} else { // 考试查看
				setRightNaviNone();
				pExam.ViewExamQuestion(sID);
			}

			m_pExamExercise = pExam;
			
			mAdapter.notifyDataSetChanged();
			
		
			setRightOnClick(new View.OnClickListener() {
				public void onClick(View v) {
					mExeciseBack = true;
					//保存当前题目的答案
					CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
					
					// isPrev true: leaving for the sheet stores the answer without marking the
					// question checked.
					fg.Save(true);
					TExamListItem itemExam = new TExamListItem();

					// The timer's current value is the time left in milliseconds, so 600000 ms
					// gives 600 seconds. Without a countdown the exam's own duration is passed, as
					// onPause keeps it; a negative one shows as no time limit.
					int nLeft = mTimer.getBase() != 0 ? (int)(mTimer.getCurrent()/1000) : mTime;
				
					String strId = CMExamExerciseFragment.this.getArguments().getString("sID");
					CMAnswerSheetFragment fragment = new CMAnswerSheetFragment(m_pExamExercise,2,strId,nLeft); //点击考试答题卡时进入 CMAnswerSheetFragment  ...2...
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment,2,CMExamExerciseFragment.this);
				}
				
			});
		}
			break;
		}
	}
	
	/**
	 * Callback when the loader finishes; ignored once the view is gone. Result 0 shows the
	 * questions and 4 shows a dialog that closes the screen. The listed negative codes show a
	 * blocking dialog that closes with RESULT_DOREFRESH. Other codes mark the load failed.
	 * showCallbackMsg runs for every code that sets no dialog title, including 0 and 4.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if(getView() == null) return;
		
		cancelWait(); 
		
		if(Result == 0){
			if(m_nType == 4){
				setRightNaviTxt(getString(R.string.commitexam));
			}
			// The adapter is attached only now that size() reports the loaded questions; an empty
			// set closes the screen with a toast.
			mAdapter.notifyDataSetChanged();
			mViewPager.setAdapter(mAdapter);
			if(mAdapter.getCount() == 0) {
				Toast.makeText(getActivity(), getString(R.string.no_question), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			mCurCheckPosition = mIndexCurent;
			// Modes 2 and 3 always restart at the first question; a mode 4 exam whose data was
			// refreshed also restarts at 0 and clears that flag.
			if(m_nType == 2 || m_nType == 3) {
				mCurCheckPosition = 0;			
			}
			
			if(m_nType == 4 && ((CMExam)m_pExamExercise).GetRefreshData()) {
				mCurCheckPosition = 0;	
				((CMExam)m_pExamExercise).SetRefreshData(false);
			}
			
			if(mViewPager != null){
				mViewPager.setCurrentItem(mCurCheckPosition);
			}
			
			if(m_nType == 4){
				mTime = ((CMExam)m_pExamExercise).GetDuration();
				if(mTime < 1){ //已经超时
					mTimer.setVisibility(View.GONE);
					// mTime below 1 hides the timer. Exactly 0 asks the user to commit at once,
					// while a negative value runs without a countdown.
					if(mTime == 0){
						noticeForUser();
					}
					
				}else{
					// Seconds become milliseconds for the countdown: a 300-second exam sets base
					// 300000, and reaching zero calls noticeForUser.
					mTimer.setBase(mTime * 1000);
					mTimer.setVisibility(View.VISIBLE);
					mTimer.setOnTickDownListener(new TimerCountdown.OnTickDownListener() {
						
						@Override
						public void onTickDown(TimerCountdown myTimer) {
							noticeForUser();
						}
					});
					mTimer.start();
				}
				
				
			}
			
			// Page 0 needs onPageSelected by hand, because the pager does not report selecting the
			// page it already shows.
			if(mCurCheckPosition == 0){
				onPageSelected(mCurCheckPosition);
			}
			if(mButLast != null){
				mButLast.setEnabled(true);
			}
			if(mButDo != null){
				mButDo.setEnabled(true);
			}
			if(mButNext != null){
				mButNext.setEnabled(true);
			}
			
			if(m_nType == 1){
				CMMyInfo.GetInstance().UpdateData();
			}
			
		}
		
		else if(Result == 4){
			
			mAlertDialog = new SweetAlertDialog(getActivity(), 3)
						   .setTitleText(getString(R.string.no_question_info))
						   .setContentText(null)
						   .setConfirmText(getString(R.string.OK))
						   .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								public void onClick(SweetAlertDialog sDialog) {
									finish();
								}
							});
			mAlertDialog.setCancelable(false);
			mAlertDialog.show();
		}
		else if(Result == -30){
			toastStr = getString(R.string.exam_not_start);
		}
		else if(Result == -31){
			toastStr = getString(R.string.exam_end);
		}
		else if(Result == -17 ){
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			toastStr = getString(R.string.nopowerexam);
		}
		else if (Result == -41) {
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			toastStr = getString(R.string.exam_question_changed);
		}
		else if(Result == -42){
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			toastStr = getString(R.string.beyond_exam_count);
		}else{
			// An unlisted code leaves isSuccess false, so onPause saves nothing but the mode 4
			// duration.
			isSuccess = false;
			mAdapter.notifyDataSetChanged();
		}
		
		if(toastStr != null){
			mAlertDialog = new SweetAlertDialog(getActivity(), 1)
							.setCancelText(null)
							.setTitleText(toastStr)
							.setContentText(null)
						   .setConfirmText(getString(R.string.OK))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								public void onClick(SweetAlertDialog sDialog) {
									((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
									finish();
								}
							});
			mAlertDialog.setCancelable(false);
			mAlertDialog.show();
		}
		else{
			showCallbackMsg(Result);
		}
		// toastStr is cleared after each use, so one callback's message does not repeat on the
		// next.
		toastStr = null;
		
		
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	
	/**
	 * Callback for the commit request, guarded the same way. It builds a CMExamFailedList entry
	 * from CMGlobal's exam item, stamped with WebImageCache.createTimestamp. Success removes the
	 * entry and reports -1 to the host. -41 and -42 remove it behind a closing dialog, -17 shows a
	 * closing dialog, and any other code adds it.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if(getView() == null) return;
		
		cancelWait();

		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		
		TExamListItem item = null;
		
		mAdapter.notifyDataSetChanged(); 
		
		item = CMGlobal.getInstance().mExamExeciseUIData.examitem;
		CMExamFailedListItem failitem = new CMExamFailedListItem();
		failitem.SetID(item.GetID());
		failitem.SetTitle(item.GetTitle());
		failitem.SetCommitTime(WebImageCache.createTimestamp(""));
		// The dialog text defaults to the question-changed message and changes only for -42.
		String mMyToastStr = getString(R.string.exam_question_changed);
		if(Result == 0){
			Toast.makeText(getActivity(), getString(R.string.commitexamsuccess), Toast.LENGTH_SHORT).show();
			
			CMExamFailedList.GetInstance().RemoveItem(failitem);
			
			((BaseActivity) getActivity()).setFragmentResult(-1);
			
		}
		else{
			if(Result == -17){
			 
				mAlertDialog = new SweetAlertDialog(getActivity(), 1) 
								   .setCancelText(null)
								   .setTitleText(getString(R.string.nopowerexam)) 
								   .setContentText(null)
								  .setConfirmText(getString(R.string.OK))
								   .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									public void onClick(SweetAlertDialog sDialog) {
										((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
										finish();
									}
								});
				mAlertDialog.setCancelable(false);
				mAlertDialog.show();
				return;
			}else if(Result == -41 || Result == -42){
				if(Result == -42) {
					mMyToastStr = getString(R.string.beyond_exam_count);
				}
				CMExamFailedList.GetInstance().RemoveItem(failitem);
				
				mAlertDialog = new SweetAlertDialog(getActivity(), 1) 
				.setCancelText(null)
				.setTitleText(mMyToastStr)
				.setContentText(null)
				.setConfirmText(getString(R.string.OK))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					public void onClick(SweetAlertDialog sDialog) {
						((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
						mCommit = true;
						finish();
					}
				});
				mAlertDialog.setCancelable(false);
				mAlertDialog.show();
				return;
			}else{
				CMExamFailedList.GetInstance().AddExamFailed(failitem);
				showCallbackMsg(Result);
			}
		}
		
		// mCommit is set before finishing, so the pause that follows skips the per-mode status
		// save.
		mCommit = true;
		finish();
	}

	/**
	 * Runs when the countdown ends or the duration is zero. The page is saved with isPrev true. A
	 * dialog that cannot be cancelled then offers only the commit, whose result arrives in
	 * OnRequestFinish.
	 */
	private void noticeForUser() {
		//考试倒计时结束,弹出对话框提示提交
		CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
		fg.Save(true);
		mAlertDialog = new SweetAlertDialog(getActivity(), 3) 
		.setCancelText(null)
		.setTitleText(getString(R.string.overcommitexam))
		.setContentText(null)
	    .setConfirmText(getString(R.string.sheetcommitexam))
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			public void onClick(SweetAlertDialog sDialog) {
				m_pExamExercise.Commit();
				sDialog.setTitleText(getString(R.string.committing)).changeAlertType(5);
			}
		});
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}
	
	/**
	 * Asks before committing. Cancel only closes the dialog; confirm starts Commit and retitles
	 * the dialog while the request runs.
	 */
	void Commit() {
		mAlertDialog = new SweetAlertDialog(getActivity(), 3)
		.setTitleText(getString(R.string.comfirmcommitexam))
		.setContentText(null)
		.setCancelText(getString(com.emm.sdk.R.string.cancel))
		.setConfirmText(getString(R.string.commitexam1))
		.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
			}
		})
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			public void onClick(SweetAlertDialog sDialog) {
				m_pExamExercise.Commit();
				sDialog.setTitleText(getString(R.string.committing)).changeAlertType(5);
			}
		});
		
		mAlertDialog.show();
		
	}
	
	
	/**
	 * Returns true as soon as any option of the loader's current question reports checked, and
	 * false when none does or the count is zero.
	 */
	boolean IsChecked(){
		TOption item = new TOption();
		
		for(int i = 0; i < m_pExamExercise.GetItemOptionCount(); i++){
			if(m_pExamExercise.GetItemOption(i, item) && item.GetCheck()){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Handles results from child screens. Code 3 restarts practice answering, 1 reports -1 to the
	 * host and closes, and RESULT_DOREFRESH passes that result on and closes.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 3){ //习题答题卡返回
			mViewPager.destroyDrawingCache();
			CMGlobal gl = CMGlobal.getInstance();
			CMExerciseList mExecise = new CMExerciseList();
			mExecise = gl.mExamExeciseUIData.exexiselist;
			TExerciseListItem mExeciseitem = new TExerciseListItem();
			mExeciseitem = gl.mExamExeciseUIData.exciseitem;
			// The stored exercise entry is refreshed in the shared exercise list, and mRedoExecise
			// makes later page selections reset their answer views.
			mExecise.Refresh(mExeciseitem);
			mRedoExecise = true;
			// Only page 0 is reset here; other pages reset when onPageSelected reaches them. Page
			// 0's list clicks now record an answer and press Do at once.
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(0);
			
			fg.bool = false;
			mButDo.setVisibility(View.VISIBLE);
			if(fg.mAnswerjudge != null && fg.mTxtRightanswer != null && fg.mTxtDetail != null){
				fg.mAnswerjudge.setVisibility(View.GONE);
				fg.mTxtRightanswer.setVisibility(View.GONE);
				fg.mTxtDetail.setVisibility(View.GONE);
			}
			
			if(fg.mLstAnswer != null){
				fg.mLstAnswer.clearChoices();
				fg.mLstAnswer.setEnabled(true);
				
				fg.mLstAdapter.notifyDataSetChanged();
				
				fg.mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,  
							long id) {
						m_pExamExercise.SetExerciseAnswer(true);
						mButDo.performClick();
					}
				});
				
			}
			
		}
		if (resultCode == 1) {
			((BaseActivity) getActivity()).setFragmentResult(-1);
			finish();
		}
		if(resultCode == RESULT_DOREFRESH){
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			finish();
		}
	}

	/**
	 * Keeps its own cache of page fragments by position, so getItem hands the button handlers the
	 * same instance the pager shows.
	 */
	private class MyAdapter extends FragmentPagerAdapter{

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		
		public MyAdapter(FragmentManager fm) {

			super(fm);
		}
		
		private Fragment newItem(int position){
			
			Fragment fg = CMEaxmExerciseInnerFragment.newInstance(CMExamExerciseFragment.this, position);
			return fg;
		}
		
		@Override
		public Fragment getItem(int position) {
			
			Fragment f;
			
			// A cached non-null fragment is reused. Otherwise the list is padded with nulls up to
			// the position and a new page is stored: with size 2 and position 4, three nulls are
			// added and slot 4 is set.
			if(mFragments.size()>position){
				f = mFragments.get(position);		
				
				if(f!=null)
					return  f;
			}
			
			while(mFragments.size()<=position){
				mFragments.add(null);
			}
			 
			
			f = newItem(position);	
			
			mFragments.set(position, f);
			return  f;
			 
		}
		@Override
		public int getCount() {
			// The page count follows the loader's size, and is 0 before a loader exists.
			return m_pExamExercise ==null? 0 : m_pExamExercise.size();
			
		}
		
		
	}
	/**
	 * One page per question index. It reads the outer class's static loader, mode and buttons,
	 * draws the question in Show, and writes the user's input back in Save.
	 */
	public static class CMEaxmExerciseInnerFragment extends PageFragment{

		EditText mEdtAnswer = null;
		TQuestionItem mItem = null;
		/**
		 * Question index from the "index" argument, passed to GetQuestionItem.
		 */
		private int mIndex = 0;
		/**
		 * True when an answer was typed or picked in modes 1 and 2 but not yet revealed; while it
		 * is set, the Next handler reveals before moving.
		 */
		private boolean mChecked = false;
		/**
		 * Records that the page was selected before its views existed, so onActivityCreated draws
		 * it.
		 */
		private boolean mNeed = false;
		private String [] types = null;
		private MyListAdapter mLstAdapter = null;
		public CMEaxmExerciseInnerFragment() {};
		
		private ListView mLstAnswer = null;
		private TextView mTxtQuestion = null;
		private TextView mTxtRightanswer =null;
		private TextView mAnswerjudge = null;
		private TextView mTxtDetail = null;
		/**
		 * Set by ShowRightAnswer; while true, the list colors options found in the right answer.
		 */
		private boolean bool = false;
		
		public CMEaxmExerciseInnerFragment(BaseFragment parent) {
			super(parent);

		}
		
		public static CMExamExerciseFragment.CMEaxmExerciseInnerFragment newInstance(BaseFragment parent, int index) {

			CMExamExerciseFragment.CMEaxmExerciseInnerFragment f = new CMExamExerciseFragment.CMEaxmExerciseInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("index", index);;
			f.setArguments(bd);

			return f;
		}
		
		/**
		 * Tracks whether the text answer is non-empty outside mode 4. Show removes it before
		 * filling in a stored answer and adds it back after, so only typing changes mChecked.
		 */
		private TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0 && CMExamExerciseFragment.m_nType != 4){
					mChecked = true;
				}else{
					mChecked = false;
				}
			}
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			Bundle bd = getArguments();

			if (bd != null) {

				mIndex = bd.getInt("index");

			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_survey, container, false);

			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);

			
			// Labels for question types 1 to 5, indexed by type minus one in Show.
			types = getResources().getStringArray(R.array.qa_type_list);
			

			mLstAnswer = (ListView) getView().findViewById(R.id.list);
			mLstAdapter = new MyListAdapter(getActivity());
			mLstAnswer.setAdapter(mLstAdapter);

			mTxtQuestion = (TextView) getView().findViewById(R.id.txtquestion);
			mEdtAnswer = (EditText) getView().findViewById(R.id.edtanswer);
			mTxtRightanswer = (TextView) getView().findViewById(R.id.rightanswer);
			mAnswerjudge = (TextView) getView().findViewById(R.id.answerjudge);
			mTxtDetail = (TextView) getView().findViewById(R.id.txtdetail);
			
			// Draws now if onSelected ran before the views were ready.
			if (mNeed) {
				Show();
			}
		}
		
		
		
		/**
		 * mLstAdapter is set only in onActivityCreated, so a non-null adapter means the views
		 * exist and Show can run at once.
		 */
		protected void onSelected() {
			
			mNeed = true;
			
			
			if(mLstAdapter != null) {
				
				Show();
			}
			
			
		}
		
		/**
		 * Option texts for the list. isEnabled returns one flag for every row, so setEnable(false)
		 * blocks picks on all options at once.
		 */
		private class MyListAdapter extends BaseAdapter {

			private ArrayList<String> mLstData = new ArrayList<String>();
			private LayoutInflater mInflater = null;
			private boolean mEnable = true;
			public boolean mbLoading = false;
			public MyListAdapter(Context context) {

				mInflater = LayoutInflater.from(context);
				
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

			
				Object o = null;
				if (convertView != null)
					o = convertView.getTag();

				String s = new String();
				if (o != null)
					s = o.getClass().getSimpleName();

				// In loading state the list shows a single loading row, reusing a recycled row
				// only when its tag is a ViewFirstLoading holder.
				if (mbLoading) {

					if (convertView == null || (!s.equalsIgnoreCase("ViewFirstLoading"))) {

						convertView = mInflater.inflate(R.layout.list_loading, null);
						CMExamCenterFragment.ViewFirstLoading viewLoad = new CMExamCenterFragment.ViewFirstLoading();
						viewLoad.pbar = (ProgressBar) convertView.findViewById(R.id.LoadProgress);
						viewLoad.txt = (TextView) convertView.findViewById(R.id.LoadText);
						convertView.setTag(viewLoad);

					} else {
						CMExamCenterFragment.ViewFirstLoading tag = (CMExamCenterFragment.ViewFirstLoading) convertView.getTag();
					}

				} else {

					CompoundButton v;
					// Type 2 uses the multiple-choice row and the other types the single-choice
					// row; a recycled row of the other kind, judged by its id, is inflated again.
					if(mItem.GetType() == 2){ //多选
						
						if(convertView == null || convertView.getId() != R.id.lstitem_multiple)
							convertView = mInflater.inflate(R.layout.li_multiple_choice, null);
						
						v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);

					}else{ //单选 或 判断
						if(convertView == null || convertView.getId() != R.id.lstitem_single)
							convertView = mInflater.inflate(R.layout.li_single_choice, null);
						
						v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);

					}
					
					String item = (String)getItem(position);
					v.setText(item);
					
					// After the answer is shown, an option is colored when the right answer
					// contains its first character; right answer "AC" colors options beginning
					// with A and C. Empty texts are skipped, so substring(0, 1) is never taken on
					// them.
					if(!item.equals("") && bool == true && m_pExamExercise.GetRightAnswer().trim().contains(item.substring(0, 1))){
						
						v.setTextColor(getResources().getColor(R.color.state_right));
					}else{
						v.setTextColor(getResources().getColor(R.color.text_normal));
					}	
					

				}

				return convertView;
			}

			@Override
			public int getCount() {
				// Loading shows one row, and getItem then returns null.
				return mbLoading ? 1 : mLstData.size();
			}

			@Override
			public boolean isEnabled(int position) {

				return mEnable;
			}

			@Override
			public Object getItem(int position) {
				return mbLoading ? null : mLstData.get(position);

			}

			public void setEnable(boolean value) {

				mEnable = value;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public void clear(){
				
				mLstData.clear();
			}
			
			
			public void add(String item){
				
				mLstData.add(item);
			}
			
		};
		
		/**
		 * Option types below 4 get a right or wrong banner: mode 5 uses the stored wrong flag,
		 * other modes grade with isOptionAnswerRight. Text types get an empty banner. It then
		 * shows the right answer and the explanation and sets bool so the list recolors.
		 */
		void ShowRightAnswer(){

			if(mItem.GetType() < 4){
				if(m_nType == 5){
					if(mItem.GetsWrong()){
						mAnswerjudge.setBackgroundColor(getResources().getColor(R.color.state_wrong));
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
						mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_examwrong, 0,  
	                            0, 0);
					}else{
						mAnswerjudge.setBackgroundColor(getResources().getColor(R.color.state_right));
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
						mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_examright, 0,  
	                            0, 0);
					}
				}else{
					if(m_pExamExercise.isOptionAnswerRight()){ //判断
						mAnswerjudge.setBackgroundColor(getResources().getColor(R.color.state_right));
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
						mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_examright, 0,  
	                            0, 0);
					}
					else{
						mAnswerjudge.setBackgroundColor(getResources().getColor(R.color.state_wrong));
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
						mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_examwrong, 0,  
	                            0, 0);
					}
				}
			
				mAnswerjudge.setVisibility(View.VISIBLE);
			}
			else
			{
				mAnswerjudge.setText("");
				mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				mAnswerjudge.setVisibility(View.VISIBLE);
								
			}
			
			
			SpannableStringBuilder style=new SpannableStringBuilder(getActivity().getString(R.string.rightanswer) + 
																	m_pExamExercise.GetRightAnswer());  
			// Colors the characters from offset 5 to 5 plus the answer length, so with answer "AB"
			// offsets 5 to 7; this lines up with the answer when the label string is five
			// characters long.
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.state_right)),5,  
				   m_pExamExercise.GetRightAnswer().length() + 5,  
	                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			
			mTxtRightanswer.setText(style);
			mTxtRightanswer.setVisibility(View.VISIBLE);
			
			String sDes = mItem.GetDescription();
			
			// An empty explanation shows the justempty text after the label instead.
			if(sDes.length() == 0) {
				sDes = getString(R.string.justempty);
				mTxtDetail.setText(getString(R.string.question_description) + sDes);
			}else {
				mTxtDetail.setText(getString(R.string.question_description) + mItem.GetDescription());
			}
			
			mTxtDetail.setVisibility(View.VISIBLE);
			bool = true;
			mLstAdapter.notifyDataSetChanged();
		}
		
		void gone(){
			
			CMGlobal.HideIME(getActivity(), mEdtAnswer);
		}
		
		/**
		 * Rebuilds the page from question mIndex. It resets mChecked, sets up Do for the mode,
		 * fills the question text and either the text field (types 4 and 5) or the option list,
		 * and restores earlier answers. It then installs the click handling for the mode and type.
		 */
		void Show(){
			mChecked = false;
			if(mButNext != null){
				mButNext.setText(R.string.survey_next);
			}
			mItem = new TQuestionItem();
			m_pExamExercise.GetQuestionItem(mIndex, mItem);
			mEdtAnswer.removeTextChangedListener(watcher);
			
			if(m_nType == 4 || m_nType ==5){
				if(mButDo != null){
					mButDo.setVisibility(View.INVISIBLE);
				}
			}else{
				if(mButDo != null){
					mButDo.setVisibility(View.VISIBLE);
					if(m_nType ==1||m_nType ==2){
						// Modes 1 and 2 start at tag 1, the unrevealed state; mode 3 uses tag 2,
						// and its label names the next toggle.
						mButDo.setTag(1);
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bot_but_seeanswer_fg, 0, 0);
						if(m_nType ==1){
							mButDo.setText(R.string.seeanswer);
						}
					}else {
						mButDo.setTag(2);
						if(m_pExamExercise.isWrong()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
						}else{
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
						}
					}
					
				}
				
			}
			
			String qaCate;
			// Type label: types 1 to 5 use types[type - 1], so type 3 gives types[2]; any other
			// type falls back to types[0].
			if(mItem.GetType() > 0 && mItem.GetType() < 6){
				qaCate = "[" + types[mItem.GetType() - 1] + "]";
			}else{
				qaCate = "[" + types[0] + "]";
			}
			mTxtQuestion.setText(qaCate + mItem.GetQuestion());
			if(mItem.GetType() == 4 || mItem.GetType() == 5){
				mLstAdapter.clear();
				mLstAnswer.clearChoices();
				mLstAnswer.setVisibility(View.GONE);
				mEdtAnswer.setVisibility(View.VISIBLE);			
				
				// Review modes show the answer recorded as given (GetMyAnswer); exam and practice
				// show the current answer (GetAnswer).
				if(m_nType == 3 || m_nType == 5){
					mEdtAnswer.setText(mItem.GetMyAnswer());
				}
				else{
					if(m_nType == 4){
						mEdtAnswer.setText(mItem.GetAnswer());
					}
					else{
						if(m_nType ==2){
							if(!mItem.GetAnswer().equals("")){
								mButDo.setVisibility(View.VISIBLE);
							}
							if(mItem.GetQuestionItemChecked() && mItem.GetAnswer().equals("")){
								mButDo.setVisibility(View.VISIBLE);
							}
						}
						if(m_nType == 1 ){
							
							mEdtAnswer.setText(mItem.GetAnswer());
							
							// A practice question already revealed shows its answer again and
							// stays locked.
							if(mItem.GetQuestionItemChecked()){
								ShowRightAnswer();
								mEdtAnswer.setEnabled(false);
								mButDo.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				mEdtAnswer.addTextChangedListener(watcher);
			}
			else{

				
				mLstAdapter.clear();
				mLstAdapter.setEnable(true);
				mLstAnswer.clearChoices();
				mEdtAnswer.setVisibility(View.GONE);
				mLstAnswer.setVisibility(View.VISIBLE);
				// Revealed questions in modes 1 and 2 are redrawn with the answer shown and all
				// options disabled.
				if((m_nType == 1 ||m_nType == 2)&&mItem.GetQuestionItemChecked()){
					ShowRightAnswer();
					mLstAdapter.setEnable(false);
					if(m_nType == 1){
						mButDo.setVisibility(View.INVISIBLE);
					}
				}
				
				if(mItem.GetType() == 2){//多选
					
					mLstAnswer.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				}
				else { //单选 判断
					mLstAnswer.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					
				}
				
				int nOptionCount = m_pExamExercise.GetItemOptionCount();

				for(int i = 0; i < nOptionCount; i++){
					TOption option = new TOption();
					m_pExamExercise.GetItemOption(i, option);
					mLstAdapter.add(option.GetText());
					
					// Modes 3 and 5 check the recorded picks; mode 3 also writes them back through
					// SetAnswer, while mode 5 only displays them. Modes 1, 2 and 4 check the
					// current picks, and modes 1 and 2 note through mChecked that an answer
					// exists.
					if(m_nType == 3 || m_nType == 5){
						
						if(option.GetMyAnswer()){
							mLstAnswer.setItemChecked(i, true);
							if(m_nType != 5){
								m_pExamExercise.SetAnswer(i, true);
							}

							
						}
					}
					else{
						if(m_nType == 4){ //考试
							if(option.GetCheck()){
								mLstAnswer.setItemChecked(i, true);
							} 
							
						}else{
							if(option.GetCheck()){
								mChecked = true;
								mLstAnswer.setItemChecked(i, true);
							}
						}
						
					} 
					
					
				}
				
			}
			
			// Review modes lock all input and show the answer right away.
			if(m_nType == 3 || m_nType == 5){
				mLstAdapter.setEnable(false);
				mEdtAnswer.setEnabled(false);
				mEdtAnswer.setFocusable(false);
				ShowRightAnswer();
			}
			else if((m_nType == 1 || m_nType == 2) && (mItem.GetType() == 1 || mItem.GetType() == 3)){
				//对于单选题，用个监听器来记录
				mLstAnswer.setItemsCanFocus(false);
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,  
							long id) {
						// Picking an option while the answer is still hidden (tag 1) counts as an
						// answer and presses Do, so single-choice practice grades on the first
						// tap.
						if(((Integer)mButDo.getTag()).intValue() ==1){
							m_pExamExercise.SetExerciseAnswer(true);
							mButDo.performClick();
							mLstAnswer.setEnabled(false);
						}
					}
				}); 	 
			}
			else if((m_nType == 4)  && (mItem.GetType() == 1 || mItem.GetType() == 3)){
				mLstAnswer.setItemsCanFocus(false);
				// In the exam a single-choice tap presses Next. Unless this is the last question,
				// the pick moves to the next page, and onPageSelected saves it.
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,  
							long id) {
						mButNext.performClick();
						bool = false;
					}
				});
			}
			else if((m_nType == 1 || m_nType == 2) && (mItem.GetType() == 2 )){
				
				mLstAnswer.setItemsCanFocus(true);
				// Multiple-choice picks only set mChecked; Do or Next grades them.
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,  
							long id) {
						mChecked = true;
					}
				});
			}
			
			else{
				mLstAnswer.setOnItemClickListener(null);
				
			}
			
			
			// Mode 2 always shows Do; its label depends on whether the right answer is already
			// visible.
			if(m_nType == 2){
				mButDo.setVisibility(View.VISIBLE);
				if(m_nType ==2&&!mTxtRightanswer.isShown() ){
					mButDo.setText(R.string.seeanswer);
				}else if(m_nType == 2 && m_pExamExercise.isWrong() && mTxtRightanswer.isShown()){
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
					mButDo.setText(R.string.delwrong);
				}else if(m_nType ==2 && !m_pExamExercise.isWrong() && mTxtRightanswer.isShown()){
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
					mButDo.setText(R.string.addwrong);
					m_pExamExercise.SetWrong(false);
				}
			}
			mLstAdapter.notifyDataSetChanged();
			
		}
		

		
		/**
		 * Writes this page's input into the loader's current question, which must be this page's.
		 * isPrev true stores the input without marking the question checked. Mode 5 and a page
		 * never drawn store nothing.
		 */
		void Save(boolean isPrev){
			if(mItem == null || m_nType == 5) return;
			switch(mItem.GetType()){
			case 1:
			case 3:{ //单选

				// getCheckedItemPosition gives -1 when nothing is picked, and then nothing is
				// stored; a pick sets only that option to true.
				int pos = mLstAnswer.getCheckedItemPosition();
				if(pos >= 0){
					m_pExamExercise.SetAnswer(pos, true);
				}
				
			}
				break;
			case 2:{ //多选
				// In mode 2 a question not marked wrong is recorded right and its picks are not
				// stored; a wrong one stores the checked state of every option.
				if(m_nType == 2){ 
					if(!m_pExamExercise.isWrong()){
						m_pExamExercise.setRight();
						m_pExamExercise.SetWrong(false);
						
					}else{
						SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
						int nCount = m_pExamExercise.GetItemOptionCount();
						for(int i = 0; i < nCount; i++){
							if(array.get(i)){
								m_pExamExercise.SetAnswer(i, true);
								
								if(!isPrev){
									m_pExamExercise.SetIsChecked(true);
								}
							} else {
								m_pExamExercise.SetAnswer(i, false);
							}
						}
					}
				} else {
					// Each option is written true or false from the list's checked positions, so
					// an unpicked option is cleared; any pick on a forward save marks the question
					// checked.
					SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
					int nCount = m_pExamExercise.GetItemOptionCount();
					for(int i = 0; i < nCount; i++){
						if(array.get(i)){
							m_pExamExercise.SetAnswer(i, true);
							
							if(!isPrev){
								m_pExamExercise.SetIsChecked(true);
							}

						} else {
							m_pExamExercise.SetAnswer(i, false);
						}
					}
				}

			}
				break;
			case 4:
			case 5:{ //问答题
				String str = mEdtAnswer.getText().toString();
				
				// Practice stores the text, and an exact match with the right answer records it
				// right. Otherwise a forward save marks the question checked and wrong when Do
				// revealed it (tag 3) or the text is not empty. Example: blank text saved before a
				// reveal stays ungraded.
				if(m_nType == 1){
					if(str != null && str.length() > 0){
						m_pExamExercise.SetAnswer(str);
					}else {
						m_pExamExercise.SetAnswer("");
					}
					
					if(str != null && str.length() != 0 && m_pExamExercise.GetRightAnswer().equals(str)){
						m_pExamExercise.setRight();
						
					}else{
						if(((Integer)mButDo.getTag()).intValue() ==3){
							if(!isPrev){
								m_pExamExercise.SetIsChecked(true);
								m_pExamExercise.SetWrong(true);
							}
						
						}else {
							if(str != null && str.length() > 0){
								if(!isPrev){
									m_pExamExercise.SetIsChecked(true);
									m_pExamExercise.SetWrong(true);
								}
							}
						}
					}
				} 
				else if(m_nType == 2){
					// Mode 2 regrades only questions marked wrong with non-empty text, comparing
					// the trimmed text; a match clears the wrong flag.
					if(!m_pExamExercise.isWrong()){
						m_pExamExercise.SetWrong(false);
					}else if(str != null && str.length() != 0){
						if(str != null && str.length() > 0){
							m_pExamExercise.SetAnswer(str);
						}else {
							m_pExamExercise.SetAnswer("");
						}
						String strAnswer = m_pExamExercise.GetRightAnswer();
						String strTryAnswer = mEdtAnswer.getText().toString().trim();
						if(strAnswer.equals(strTryAnswer)){
							m_pExamExercise.setRight();
							m_pExamExercise.SetWrong(false);
						} else{
							m_pExamExercise.SetWrong(true);
						}
					}
				}else{
					// Exam and review modes store the text without grading it here.
					if(str != null && str.length() > 0){
						m_pExamExercise.SetAnswer(str);
					}else {
						m_pExamExercise.SetAnswer("");
					}
				}
			}
				break;
			default:
				break;
			
			}
		}
		
		
	}

	
	 
	
}
