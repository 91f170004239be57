/*
 * Shows a survey as a paged series of questions and uploads the answers once the last one is
 * answered. The survey id and title come from the arguments, SetSurvey asks mSurvey to load, and
 * OnUpdateDataFinish attaches the pager adapter and jumps to the survey's current index. Each page
 * is a CMSurveyInnerFragment that reads its question from the shared mSurvey and writes the widget
 * state back with Save. Moving forward through swipes, the buttons or a list tap is refused while
 * GetCurIsAchieve is false. Commit asks for confirmation and calls CommitAnswer, and
 * OnRequestFinish turns the same dialog into the result.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.soldenor.mlplayer.business.CMSurvey;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyItem;
import com.soldenor.mlplayer.business.TSurveyOption;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;

public class CMSurveyFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
        IMCommon.IMSimpleResultListener, ViewPager.OnPageChangeListener {

    /**
     * Argument keys written by newInstance and read in onActivityCreated.
     */
    public static final String cSurveyID = "com.soldenor.mlplayer.CMSurveyFragment.SurveyID";
    public static final String cSurveyTitle = "com.soldenor.mlplayer.CMSurveyFragment.SurveyTitle";

    /**
     * The same fragment is passed as both listeners, so load results reach OnUpdateDataFinish and
     * upload results reach OnRequestFinish. Inner pages read and write answers through this one
     * object.
     */
    private CMSurvey mSurvey = new CMSurvey(this, this);
    private ViewPagerCustom mViewPager;
    private MyAdapter mAdapter;
    /**
     * Index of the page whose answer is held in the widgets. onPageSelected reads it before
     * overwriting it, so there it still names the page being left.
     */
    private int mCurCheckPosition = 0;
    private Button mButLast = null;
    private Button mButNext = null;
    /**
     * Set once an upload succeeds, so onPause stops calling SaveStatus.
     */
    private boolean mCommit = false;

    public static CMSurveyFragment newInstance(String sID, String sTitle) {
        CMSurveyFragment f = new CMSurveyFragment();

        Bundle args = new Bundle();
        args.putString(cSurveyID, sID);
        args.putString(cSurveyTitle, sTitle);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists from here on, but it is attached to the pager only after the survey
        // has loaded.
        mAdapter = new MyAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_examwrap, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 设置标题
        setTitle(R.string.survey);
        setLeftBack();
        setRightNaviNone();

        mButLast = (Button) getView().findViewById(R.id.butlast);
        mButNext = (Button) getView().findViewById(R.id.butnext);

        mButLast.setVisibility(View.VISIBLE);
        mButNext.setVisibility(View.VISIBLE);
        mButLast.setText(R.string.survey_prev);
        mButNext.setText(R.string.survey_next);
        // At the first question this only shows a toast. Otherwise it steps the pager back one
        // page, and onPageSelected then calls mSurvey.Prev.
        mButLast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSurvey.isFirst()) {
                    Toast.makeText(getActivity(), R.string.survey_begin, Toast.LENGTH_SHORT).show();
                } else {
                    mViewPager.setCurrentItem(mCurCheckPosition - 1);
                }
            }
        });
        mButNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the last question the button starts the upload. Elsewhere it saves the
                // current page and checks it before moving on.
                if (mSurvey.isLast()) {
                    mButNext.setText(R.string.succefulldelete);
                    Commit();
                } else {
                    mButNext.setText(R.string.survey_next);
                    CMSurveyFragment.CMSurveyInnerFragment fg =
                            (CMSurveyFragment.CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
                    // Save must come before GetCurIsAchieve, because that check reads the answers
                    // stored in mSurvey, not the widgets.
                    fg.Save();
                    if (mSurvey.GetCurIsAchieve() == false) {
                        Toast.makeText(getActivity(), getString(R.string.survey_noempty), Toast.LENGTH_SHORT).show();
                        mViewPager.setCurrentItem(mCurCheckPosition);
                    } else {
                        // The page change fires onPageSelected, which saves again and advances
                        // mSurvey with Next.
                        mViewPager.setCurrentItem(mCurCheckPosition + 1);
                    }
                }
            }
        });

        // 检查参数
        Bundle extras = getArguments();
        // Loading starts only when an id was passed. The title is set first, so it shows during
        // the wait.
        if (extras != null) {
            String sTmp = extras.getString(cSurveyTitle);
            setTitle(sTmp);
            sTmp = extras.getString(cSurveyID);
            if (sTmp != null) {
                SetSurvey(sTmp);
            }
        }

        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExercise);
        // Page callbacks are registered here, but no pages exist until OnUpdateDataFinish sets the
        // adapter.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            // Detaching the adapter releases the page fragments. Callbacks that arrive after this
            // point check getView() for null.
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        if (mSurvey != null) {
            mSurvey.Cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is kept on every pause until a commit succeeds.
        if (mCommit == false) {
            mSurvey.SaveStatus();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Saves the page being left, then keeps mSurvey's cursor in step with the pager. A forward
     * move with an unfinished answer is undone. For example, on page 2 a swipe to 3 calls
     * setCurrentItem(2). The nested call then sees position equal to mCurCheckPosition, so the
     * cursor does not move, and that page is shown again.
     */
    public void onPageSelected(int position) {
        CMSurveyInnerFragment fg =
                (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
        fg.Save();

        // 下一页
        if (position > mCurCheckPosition) {
            // 判断当前保存结果
            if (mSurvey.GetCurIsAchieve() == false) {
                Toast.makeText(getActivity(), getString(R.string.survey_noempty), Toast.LENGTH_SHORT).show();
                mViewPager.setCurrentItem(position - 1);
                return;
            }
            // Next and Prev each move the cursor by one, so this stays aligned only while pages
            // change one at a time.
            mSurvey.Next();
        } else if (position < mCurCheckPosition) {
            mSurvey.Prev();
        }

        mCurCheckPosition = position;
        CMSurveyInnerFragment fg2 =
                (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
        // Fills the newly selected page from mSurvey after the cursor has moved to it.
        fg2.onSelected();
    }

    /**
     * Caches one fragment per position, so getItem returns the same instance that the buttons and
     * onPageSelected call Save and onSelected on.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment newItem(int position) {
            Fragment fg = new CMSurveyInnerFragment(CMSurveyFragment.this, position);
            return fg;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (mFragments.size() > position) {
                f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }
            // Pads with nulls so set(position) is valid. With size 2 and position 4, three nulls
            // are added, giving size 5, and index 4 is then filled.
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            f = newItem(position);
            mFragments.set(position, f);
            return f;
        }

        @Override
        public int getCount() {
            // The page count comes straight from mSurvey, so it is 0 until loading fills the
            // survey.
            return mSurvey.GetItemCount();
        }
    }

    /**
     * Saves and checks the current page, then opens a confirmation dialog. That same mAlertDialog
     * later shows the upload result in OnRequestFinish.
     */
    void Commit() {
        CMSurveyFragment.CMSurveyInnerFragment fg =
                (CMSurveyFragment.CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
        fg.Save();

        // 判断当前保存结果
        if (mSurvey.GetCurIsAchieve() == false) {
            Toast.makeText(getActivity(), getString(R.string.survey_noempty), Toast.LENGTH_SHORT).show();
            return;
        }

        mAlertDialog = new SweetAlertDialog(getActivity(), 3)
                .setTitleText(getString(R.string.comfirmuploadsurvey))
                .setContentText(null)
                .setCancelText(getString(com.emm.sdk.R.string.cancel))
                .setConfirmText(getString(R.string.OK))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // While the upload runs, the dialog can be cancelled, and cancelling tells
                        // mSurvey to cancel.
                        sweetAlertDialog.setCancelable(true);
                        sweetAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (mSurvey != null) {
                                    mSurvey.Cancel();
                                }
                            }
                        });
                        // The confirmation dialog is reused as the progress view instead of
                        // opening a new dialog.
                        sweetAlertDialog.setTitleText(getString(R.string.committing))
                                .changeAlertType(5);
                        mSurvey.CommitAnswer();
                    }
                });
        mAlertDialog.show();
    }

    /**
     * One page per question at index mIndex. It reaches into the parent for mSurvey, the next
     * button, the pager and the current position.
     */
    public static class CMSurveyInnerFragment extends PageFragment implements AdapterView.OnItemClickListener {
        private SurveyAdapter mAdapter = null;
        private TextView mTxtCategory = null;
        private TextView mTxtQuestion = null;
        private ListView mLstAnswer = null;
        private EditText mEdtAnswer = null;
        private TSurveyItem mItem = null;
        private int mIndex = 0;
        private String[] types = null;

        private CMSurveyFragment parentFragment;

        /**
         * This constructor and the BaseFragment one leave parentFragment unset. Save, Show and
         * onItemClick rely on the (CMSurveyFragment, int) constructor.
         */
        public CMSurveyInnerFragment() {
            super();
        }

        public CMSurveyInnerFragment( BaseFragment parent ) {
            super(parent);
        }

        public CMSurveyInnerFragment( CMSurveyFragment parent, int position ) {
            super(parent);
            this.parentFragment = parent;
            mIndex = position;
        }

        public static CMSurveyInnerFragment newInstance(CMSurveyFragment parent, int position) {
            CMSurveyInnerFragment f = new CMSurveyInnerFragment(parent, position);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.ui_survey, container, false);
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Labels are indexed by GetType() - 1, so type 1 uses the first entry.
            types = getResources().getStringArray(R.array.qa_type_list);

            mTxtCategory = (TextView) getView().findViewById(R.id.txtcategory);
            mTxtCategory.setVisibility(View.VISIBLE);
            mTxtQuestion = (TextView) getView().findViewById(R.id.txtquestion);
            mEdtAnswer = (EditText) getView().findViewById(R.id.edtanswer);
            mLstAnswer = (ListView) getView().findViewById(R.id.list);
            mAdapter = new SurveyAdapter(getActivity());
            mLstAnswer.setAdapter(mAdapter);
            mLstAnswer.setOnItemClickListener(this);
        }

        @Override
        protected void onSelected() {
            if (mAdapter != null) {
                Show();
            }
        }

        /**
         * Copies the widget state into mSurvey by question type. Types 1 and 3 are single choice,
         * type 2 is multiple choice and type 4 is text. Nothing is written before Show has set
         * mItem.
         */
        void Save() {
            if (mItem != null) {
                switch (mItem.GetType()) {
                    case 1:
                    case 3: {
                        int pos = mLstAnswer.getCheckedItemPosition();
                        // With no row checked, no answer is written, so the question can stay
                        // unanswered.
                        if (pos >= 0) {
                            parentFragment.mSurvey.SetAnswer(pos, true);
                        }
                        break;
                    }
                    case 2: {
                        SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
                        int nCount = parentFragment.mSurvey.GetItemOptionCount();
                        // Every option is written, so unchecking clears it. With 4 options and
                        // rows 0 and 2 checked, the calls are (0,true), (1,false), (2,true),
                        // (3,false).
                        for (int i = 0; i < nCount; i++) {
                            if (array.get(i)) {
                                parentFragment.mSurvey.SetAnswer(i, true);
                            } else {
                                parentFragment.mSurvey.SetAnswer(i, false);
                            }
                        }
                        break;
                    }
                    case 4: {
                        String str = mEdtAnswer.getText().toString();
                        // An empty field is stored as "", which overwrites any earlier text.
                        if (str != null && str.length() > 0) {
                            parentFragment.mSurvey.SetAnswer(str);
                        } else {
                            parentFragment.mSurvey.SetAnswer("");
                        }
                        break;
                    }
                }
            }
        }

        void Show() {

            // The next button's label follows whether mSurvey's cursor is on the last question.
            if (parentFragment.mSurvey.isLast()) {
                if (parentFragment.mButNext != null) {
                    parentFragment.mButNext.setText(R.string.succefulldelete);
                }
            } else {
                if (parentFragment.mButNext != null) {
                    parentFragment.mButNext.setText(R.string.survey_next);
                }
            }

            mItem = new TSurveyItem();
            // The question text comes from this page's own index, mIndex.
            parentFragment.mSurvey.GetItem(mIndex, mItem);

            mTxtCategory.setText(mItem.GetCategory());

            // For example, type 2 gives "[" + types[1] + "]" in front of the question.
            String qaCate = "["+types[mItem.GetType()-1]+"]";
            mTxtQuestion.setText(qaCate+mItem.GetQuestion());

            if (mItem.GetType() == 4) {
                mLstAnswer.setVisibility(View.GONE);
                mEdtAnswer.setVisibility(View.VISIBLE);
                // Earlier text is restored only when mSurvey reports the current item as answered.
                if (parentFragment.mSurvey.GetCurIsAchieve() == true) {
                    mEdtAnswer.setText((mItem.GetAnswer() == null ? "" : mItem.GetAnswer()));
                }
            } else {
                // The page instance is reused when revisited, so old rows and checks are cleared
                // before refilling.
                mAdapter.clear();
                mLstAnswer.clearChoices();

                mEdtAnswer.setVisibility(View.GONE);
                mLstAnswer.setVisibility(View.VISIBLE);

                // The choice mode matches what Save reads: checked positions for type 2, one
                // checked position otherwise.
                if (mItem.GetType() == 2) {
                    mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                } else {
                    mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }

                // GetItemOptionCount and GetItemOption take no question index, so they use
                // mSurvey's current question. This is why onPageSelected moves the cursor before
                // calling onSelected.
                int nOptionCount = parentFragment.mSurvey.GetItemOptionCount();

                for (int i = 0; i < nOptionCount; i++) {
                    TSurveyOption item = new TSurveyOption();
                    parentFragment.mSurvey.GetItemOption(i, item);
                    mAdapter.add(item.GetText());

                    // Saved checks are restored only when the current item counts as answered.
                    if (parentFragment.mSurvey.GetCurIsAchieve() == true && item.GetCheck()) {
                        mLstAnswer.setItemChecked(i, true);
                    }
                }

                mAdapter.notifyDataSetChanged();
            }

            getView().invalidate();
        }

        /**
         * Holds the option texts for the list. While mbLoading is true it presents a single
         * loading row instead.
         */
        private class SurveyAdapter extends BaseAdapter {
            private LayoutInflater mInflater = null;
            private ArrayList<String> mLstData = new ArrayList<String>();
            public boolean mbLoading = false;	// 指示当前列表是否正在不可交互状态下的第一次加载状态

            public SurveyAdapter(Context context) {
                mInflater = LayoutInflater.from(context);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                String sViewName = null;
                Object cache = null;

                if (convertView != null) {
                    cache = convertView.getTag();
                }

                // With no tag, the name stays empty, so the test below fails and a fresh loading
                // row is inflated.
                sViewName = new String();
                if (cache != null) {
                    sViewName = cache.getClass().getSimpleName();
                }

                if (mbLoading == true) {
                    // A recycled view is reused only if its tag is a ViewFirstLoading holder.
                    if (convertView == null || sViewName.equalsIgnoreCase("ViewFirstLoading") == false) {
                        convertView = mInflater.inflate(R.layout.list_loading, null);
                        CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading viewLoad;
                        viewLoad = new CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading();
                        viewLoad.pbar = (ProgressBar) convertView.findViewById(R.id.LoadProgress);
                        viewLoad.txt = (TextView) convertView.findViewById(R.id.LoadText);
                        convertView.setTag(viewLoad);
                    } else {
                        CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading viewLoad =
                                (CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading) convertView.getTag();
                    }
                } else {
                    CompoundButton v;
                    // The row layout follows the question type. A recycled view is reused only if
                    // its root id matches that type's button id, so multiple and single rows never
                    // mix.
                    if (mItem.GetType() == 2) {
                        if (convertView == null || convertView.getId() != R.id.lstitem_multiple) {
                            convertView = mInflater.inflate(R.layout.li_multiple_choice, parent, false);
                        }
                        v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);
                    } else {
                        if (convertView == null || convertView.getId() != R.id.lstitem_single) {
                            convertView = mInflater.inflate(R.layout.li_single_choice, parent, false);
                        }
                        v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);
                    }
                    String item = (String) getItem(position);

                    v.setText(item);
                }

                return convertView;
            }

            void clear() {
                this.mLstData.clear();
            }

            void add(String str) {
                this.mLstData.add(str);
            }

            @Override
            public int getCount() {
                // Reports exactly one row while loading, which matches getItem returning null.
                return (mbLoading == true) ? 1 : mLstData.size();
            }

            @Override
            public Object getItem(int position) {
                return (mbLoading == true) ? null : mLstData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // A tap on a single-choice option moves on at once, or commits on the last question.
            // Multiple choice waits for the button. The page change goes through onPageSelected,
            // which saves the answer and checks it.
            if (mItem.GetType() != 2) {
                if (parentFragment.mSurvey.isLast()) {
                    parentFragment.Commit();
                } else {
                    parentFragment.mViewPager.setCurrentItem(parentFragment.mCurCheckPosition + 1);
                }
            }
        }
    }

    /**
     * Disables both buttons until OnUpdateDataFinish. startWait there is matched by cancelWait.
     */
    void SetSurvey(String sID) {
        startWait();

        mButLast.setEnabled(false);
        mButNext.setEnabled(false);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        mSurvey.GetSurvey(sID);
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        cancelWait();

        // The view is gone, so there is nothing left to update.
        if (getView() == null) {
            return;
        }

        if (Result == 0) {
            mAdapter.notifyDataSetChanged();
            // The adapter is attached only on success, so the pager has no pages before this
            // point.
            mViewPager.setAdapter(mAdapter);
            // The pager opens at mSurvey's current index rather than always at page 0.
            int index = mSurvey.GetCurIndex();
            mCurCheckPosition = index;
            if (mViewPager != null) {
                mViewPager.setCurrentItem(mCurCheckPosition);
            }

            // The pager already starts at page 0, so selecting 0 is not a change and no page
            // callback follows. The call is made by hand so page 0 gets shown. Position and
            // mCurCheckPosition are both 0 here, so neither Next nor Prev is called.
            if (mCurCheckPosition == 0) {
                onPageSelected(mCurCheckPosition);
            }

            if (mButLast != null) {
                mButLast.setEnabled(true);
            }

            if (mButNext != null) {
                mButNext.setEnabled(true);
            }
        } else if (Result == 4) {
            mAlertDialog = new SweetAlertDialog(getActivity(), 3)
                    .setTitleText(getString(R.string.no_question_info))
                    .setContentText(null)
                    .setConfirmText(getString(R.string.OK))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finish();
                        }
                    });
            mAlertDialog.setCancelable(false);
            mAlertDialog.show();
        } else {
            // These codes get their own messages and skip showCallbackMsg.
            if (Result == -30) {
                toastStr = getString(R.string.exam_not_start);
            } else  if (Result == -31) {
                toastStr = getString(R.string.exam_end);
            }else if(Result == -17){
                toastStr = getString(R.string.nopowerexam);
            } else {
                toastStr = getString(R.string.getsurveyfailed);
                showCallbackMsg(Result);
                mAdapter.notifyDataSetChanged();
            }
        }
        // One dialog covers every message code set above, and confirming closes the screen.
        if (null != toastStr) {
            mAlertDialog = new SweetAlertDialog(getActivity(), 1)
                    .setCancelText(null)
                    .setTitleText(toastStr)
                    .setContentText(null)
                    .setConfirmText(getString(R.string.OK))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finish();
                        }
                    });
            mAlertDialog.setCancelable(false);
            mAlertDialog.show();
        }
        // Cleared so the next callback starts without a message.
        toastStr = null;
    }

    @Override
    public void OnUpdateDataProgress(int Percent) {
    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getView() == null) {
            return;
        }
        cancelWait();
        if (Result == 0) {
            ((BaseActivity) getActivity()).setFragmentResult(-1);
            // Stops onPause from saving progress over a survey that has already been submitted.
            mCommit = true;
            if (null != mAlertDialog) {
                mAlertDialog.setTitleText(getString(R.string.commit_success))
                        .setContentText(null)
                        .setConfirmText(getString(R.string.OK))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                finish();
                            }
                        })
                        .changeAlertType(2);
            }
            mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        } else {
            if (null != mAlertDialog) {
                mAlertDialog.setTitleText(getString(R.string.commit_fail))
                        .setContentText(getString(R.string.networkerr))
                        .setConfirmText(getString(R.string.OK))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        })
                        .changeAlertType(1);
            } else {
                // With no dialog to reuse, the failure code is reported through showCallbackMsg.
                showCallbackMsg(Result);
            }
        }
    }
}
