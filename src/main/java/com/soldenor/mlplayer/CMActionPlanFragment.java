/*
 * Shows a training plan's stages as swipeable tabs, each holding a scrollable questionnaire the
 * user can answer and submit. The outer fragment turns its encoded tab string into a list of
 * TabBean objects. MyAdapter reads that list to create one CMPlanInnerFragment per tab. Each inner
 * fragment owns a CMPlan, asks it to load the stage's questions and registers itself as both
 * listeners, so load and commit results come back to it. RecyclerAdapter renders the loaded items
 * by question type, with OptionAdapter supplying the choices of each choice question. A tab status
 * of "-1" blocks the tab from being selected, and a status of "1" makes its page read-only with no
 * submit button.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMPlan;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TPlanItem;
import com.soldenor.mlplayer.business.TPlanOption;
import com.soldenor.mlplayer.ui.ListViewNoScroll;
import com.soldenor.mlplayer.ui.MyLinearLayoutManager;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Host fragment for the tab strip and pager; its tab list is shared with MyAdapter and read back
 * by child pages through updateUI.
 */
public class CMActionPlanFragment extends BaseFragment {

    /**
     * Built in onCreate with the child fragment manager, so each tab page is a nested fragment
     * whose getParentFragment is this fragment.
     */
    private MyAdapter mAdapter = null;

    private SmartTabLayout rbgTab = null;
    private ViewPagerCustom mViewPager = null;

    /**
     * Index of the last tab the user was allowed to stay on; onPageSelected uses it to snap back
     * when a blocked tab is chosen.
     */
    private int mCurCheckPosition = 0;

    /**
     * Raw encoded tab description from the "tab" argument, parsed in onActivityCreated.
     */
    String mTabList = "";
    String mTitle = "";
    String mTrainID = "";

    /**
     * Parsed tabs in display order; MyAdapter takes its page count, titles, stage ids and statuses
     * from this list by index.
     */
    public List<TabBean> mTabTitles;

    public CMActionPlanFragment() {
    }

    /**
     * Stores the train id, tab string and title as fragment arguments under keys that onCreate
     * reads back, so they outlive the framework recreating the fragment.
     */
    public static CMActionPlanFragment newInstance(String trainid, String tab, String title) {

        CMActionPlanFragment f = new CMActionPlanFragment();
        Bundle b = new Bundle();
        b.putString("trainid", trainid);
        b.putString("tab", tab);
        b.putString("title", title);


        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the view exists but reads mTabTitles lazily, so it can be
        // created before onActivityCreated fills the list.
        this.mAdapter = new MyAdapter(getChildFragmentManager());

        Bundle bd = this.getArguments();
        // Without arguments the three fields keep their "" defaults.
        if (bd != null) {
            this.mTabList = bd.getString("tab");
            this.mTitle = bd.getString("title");
            this.mTrainID = bd.getString("trainid");
        }

    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_actionplay, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setLeftBack();
        this.setTitle(this.mTitle);

        // mTabList must hold five '|'-separated sections: names, start times, end times, ids and
        // statuses. Each section is comma-separated and indexed in parallel by tab. For example
        // "A,B|s1,s2|e1,e2|7,8|0,1" gives two tabs, A with id 7 and status 0, and B with id 8 and
        // status 1. Empty entries are kept, and each later list needs at least as many entries as
        // the names list.
        String[] strsFirst = this.mTabList.split("\\|", -1);

        // getView is non-null here because onCreateView always returns the inflated layout.
        rbgTab = (SmartTabLayout) this.getView().findViewById(R.id.radiogroup);
        mViewPager = (ViewPagerCustom) this.getView().findViewById(R.id.contentViewPagerExam);

        // The same list object is reused rather than replaced, because MyAdapter reads it through
        // the outer instance on every getCount and getItem call.
        if (mTabTitles == null) {
            mTabTitles = new ArrayList<>();
        }

        // Clearing first keeps tabs from being added twice when onActivityCreated runs again for a
        // recreated view.
        mTabTitles.clear();

        // The -1 limit keeps trailing empty entries, so "A,B," yields three names and the parallel
        // arrays stay aligned by index.
        String[] strsNameList = strsFirst[0].split(",", -1);
        String[] strsTimeList = strsFirst[1].split(",", -1);
        String[] strsEndList = strsFirst[2].split(",", -1);
        String[] strID_list = strsFirst[3].split(",", -1);
        String[] strsStatusList = strsFirst[4].split(",", -1);

        // The number of tabs is the number of names, and each other section is read at the same
        // index i.
        for (int i = 0; i < strsNameList.length; i++) {
            TabBean b = new TabBean();
            b.title = strsNameList[i];
            b.starttime = strsTimeList[i];
            b.endtime = strsEndList[i];
            b.id = strID_list[i];
            b.status = strsStatusList[i];
            this.mTabTitles.add(b);
        }

        // Selection rules run whenever the pager's page changes, whether by a swipe or by a tab
        // tap.
        rbgTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // A blocked tab is refused by moving the pager back. For example, going from tab 0 to
            // tab 2 with status "-1" shows the toast and calls setCurrentItem(0), which fires this
            // method again for position 0 and leaves mCurCheckPosition at 0.
            @Override
            public void onPageSelected(int position) {

                // Looks up the status from the parsed list; a null status counts as selectable.
                String status = mTabTitles.get(position).status;
                if (status != null && status.equals("-1")) {
                    Toast.makeText(getContext(), getString(R.string.plan_npstart), Toast.LENGTH_SHORT).show();
                    mViewPager.setCurrentItem(mCurCheckPosition);
                } else {
                    mCurCheckPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Tab titles come from MyAdapter.getPageTitle, so the pager gets its adapter before the
        // tab strip is bound to it.
        mViewPager.setAdapter(mAdapter);
        rbgTab.setViewPager(mViewPager);

        // If the first tab is blocked the whole screen is closed with the same toast, and no tab
        // is selected.
        String status = strsStatusList[0];
        if (!status.equals("-1")) {
            // Starts on the first tab whose status is not "1". For statuses "1,1,0" that is index
            // 2. If every status is "1", the loop finds none and mCurCheckPosition keeps its
            // current value, which is 0 on the first run.
            for (int i = 0; i < strsNameList.length; i++) {

                status = strsStatusList[i];
                if (!status.equals("1")) {
                    this.mCurCheckPosition = i;
                    break;
                }
            }

            // Moves the pager to the chosen starting tab.
            this.mViewPager.setCurrentItem(this.mCurCheckPosition);

            if (mAdapter.getCount() == 0) {
                rbgTab.setVisibility(View.GONE);
            }
            // Greys out the blocked tabs once the tab views exist.
            updateUI();
        } else {
            Toast.makeText(getContext(), getString(R.string.plan_npstart), Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }

    /**
     * Recolors the tab view of every "-1" tab with the light text color; other tabs are left as
     * they are. Child pages call it again after their data loads.
     */
    public void updateUI() {
        for (int x = 0; x < mAdapter.getCount(); x++) {
            String status = mTabTitles.get(x).status;
            // Only tab views that are TextViews can be recolored; any other kind is skipped.
            if (rbgTab.getTabAt(x) instanceof TextView && status != null && status.equals("-1"))
                ((TextView) rbgTab.getTabAt(x)).setTextColor(getResources().getColor(R.color.text_light));
        }
    }


    /**
     * Pager adapter that creates tab pages on demand and keeps them in a list indexed by tab
     * position.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        /**
         * Sparse cache of created pages; slots not yet requested hold null.
         */
        private ArrayList<Fragment> mFragments;


        public MyAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<>();
        }

        /**
         * Each page receives this fragment as its parent, plus the train id and that tab's stage
         * id and status from mTabTitles.
         */
        private Fragment newItem(int position) {
            Fragment fg = CMPlanInnerFragment.newInstance(CMActionPlanFragment.this, CMActionPlanFragment.this.mTrainID, CMActionPlanFragment.this.mTabTitles.get(position).id, CMActionPlanFragment.this.mTabTitles.get(position).status);

            return fg;
        }

        /**
         * Returns the cached page when there is one. Otherwise it pads the list with nulls up to
         * the position and stores a new page there; for example, getItem(2) on an empty list gives
         * [null, null, page].
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            if (mFragments.size() > position) {
                f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }

            // Padding is needed because ArrayList.set throws for an index past the current size.
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }

            f = newItem(position);
            mFragments.set(position, f);
            return f;
        }


        /**
         * Follows the live size of mTabTitles, so the count changes when the list is rebuilt.
         */
        @Override
        public int getCount() {
            return CMActionPlanFragment.this.mTabTitles.size();
        }


        /**
         * The tab strip shows these titles, taken from the names section of the tab string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return CMActionPlanFragment.this.mTabTitles.get(position).title;
        }




    }

    /**
     * One tab page: loads a stage's questions through CMPlan, shows them, and submits the answers.
     * It passes itself to CMPlan as both the data-update and the request-result listener.
     */
    public static class CMPlanInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {
        /**
         * Created once per fragment instance and kept across view recreation, so answers already
         * entered stay in it.
         */
        CMPlan mPlan;
        private RecyclerView mLstView = null;
        RecyclerAdapter recyclerAdapter = null;
        /**
         * Train id sent with both the load and the commit request.
         */
        String mTrianID = "";
        String mStageID = "";

        /**
         * Tab status; "1" means the page is read-only and its submit button is hidden.
         */
        String mStatus = "";

        public CMPlanInnerFragment() {
        }

        /**
         * Used by newInstance to link the page to its parent; instances the framework recreates
         * use the no-argument constructor instead.
         */
        public CMPlanInnerFragment(BaseFragment parent) {
            super(parent);
        }

        /**
         * Stores the ids and status as arguments; onActivityCreated reads them back under the same
         * keys.
         */
        public static CMPlanInnerFragment newInstance(BaseFragment fragment, String trainId, String stageId, String status) {
            CMPlanInnerFragment f = new CMPlanInnerFragment(fragment);
            Bundle b = new Bundle();
            b.putString("trainId", trainId);
            b.putString("stageId", stageId);
            b.putString("status", status);
            f.setArguments(b);
            return f;
        }

        @Override
        public @Nullable
        View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.ui_planlist, container, false);
            return v;
        }

        /**
         * Reads the arguments, builds the plan and adapter if needed, binds the list and submit
         * button, then queues the load.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle bd = getArguments();
            if (bd != null) {
                this.mTrianID = bd.getString("trainId");
                this.mStageID = bd.getString("stageId");
                this.mStatus = bd.getString("status");
            }

            // The null checks keep the existing plan and adapter when the view is rebuilt, so only
            // the RecyclerView is bound again.
            if (this.mPlan == null) {
                this.mPlan = new CMPlan(this, this);
            }

            // The adapter keeps the status it is given here, so rows are enabled or disabled by
            // the status at the time of creation.
            if (this.recyclerAdapter == null) {
                recyclerAdapter = new RecyclerAdapter(this.getContext(), this.mPlan, this.mStatus);
            }

            this.mLstView = (RecyclerView) this.getView().findViewById(R.id.recyclerlist);
            this.mLstView.setAdapter(recyclerAdapter);
            this.mLstView.setLayoutManager(new MyLinearLayoutManager(this.getActivity()));
            this.mLstView.setFocusableInTouchMode(false);
            this.mLstView.requestFocus();

            // Submitting is a two-step dialog: a confirm prompt, then the same dialog turned into
            // a progress state while CommitAnswer runs.
            Button commit = (Button) this.getView().findViewById(R.id.actionsubmit);
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Kept in mAlertDialog so OnRequestFinish can later change this same dialog
                    // into the success or failure message.
                    mAlertDialog = new SweetAlertDialog(CMPlanInnerFragment.this.getActivity(), 3).
                            setTitleText(CMPlanInnerFragment.this.getString(R.string.comfirmuploadsurvey)).
                            setContentText(null).
                            setCancelText(CMPlanInnerFragment.this.getString(com.emm.sdk.R.string.cancel)).
                            setConfirmText(CMPlanInnerFragment.this.getString(R.string.OK)).
                            setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                // On confirm the dialog is reused rather than dismissed and
                                // becomes cancelable, so backing out of it stops the commit.
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The cancel listener is set before CommitAnswer starts, so a
                                    // cancel at any point during the request reaches mPlan.Cancel.
                                    sweetAlertDialog.setCancelable(true);
                                    sweetAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (CMPlanInnerFragment.this.mPlan != null) {
                                                CMPlanInnerFragment.this.mPlan.Cancel();
                                            }
                                        }
                                    });
                                    sweetAlertDialog.setTitleText(CMPlanInnerFragment.this.getString(R.string.committing)).changeAlertType(5);
                                    // The outcome arrives in OnRequestFinish.
                                    mPlan.CommitAnswer(mTrianID);
                                }
                            });
                    mAlertDialog.show();
                }
            });

            // Read-only pages cannot submit; this matches RecyclerAdapter disabling the inputs for
            // the same status.
            if (this.mStatus.equals("1"))
                commit.setVisibility(View.GONE);
            else
                commit.setVisibility(View.VISIBLE);


            // The load is posted to the view's message queue, so it runs after the current setup
            // pass finishes; the check skips it when there is no view.
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        CMPlanInnerFragment.this.mPlan.GetPlan(mStageID, mTrianID);
                    }
                });
            }

        }

        @Override
        protected void onSelected() {

        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        /**
         * Load finished: refreshes the rows, lets the parent regrey blocked tabs and reports the
         * result. The view work is skipped when the page's view is gone. The cast requires this
         * page to be hosted by a CMActionPlanFragment.
         */
        @Override
        public void OnUpdateDataFinish(int Result) {

            cancelWait();
            // The callback can arrive after the view is destroyed, so the views are touched only
            // while the view exists.
            if (getView() != null) {
                recyclerAdapter.notifyDataSetChanged();
                ((CMActionPlanFragment) this.getParentFragment()).updateUI();
                showCallbackMsg(Result);
            }

        }

        /**
         * Commit finished. Result 0 turns the open dialog into a success message. Its OK sets
         * RESULT_OK on the hosting BaseActivity and closes, and cancelling it also closes. Any
         * other result shows a failure message that OK just dismisses, or falls back to
         * showCallbackMsg when no dialog exists.
         */
        @Override
        public void OnRequestFinish(int Result) {
            if (getView() == null)
                return;

            cancelWait();

            if (Result == 0) {
                if (mAlertDialog != null) {
                    mAlertDialog.setTitleText(getString(R.string.commit_success)).
                            setContentText(null).
                            setConfirmText(getString(R.string.OK)).
                            setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
                                    CMPlanInnerFragment.this.finish();
                                }
                            }).
                            changeAlertType(2);
                }

                // A cancel after success also closes the page, but without setting the result.
                mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CMPlanInnerFragment.this.finish();
                    }
                });
            } else {
                // A failed commit leaves the page open, so the user can submit again.
                if (mAlertDialog != null) {
                    mAlertDialog.setTitleText(getString(R.string.commit_fail)).
                            setContentText(getString(R.string.networkerr)).
                            setConfirmText(getString(R.string.OK)).
                            setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).
                            changeAlertType(1);
                } else {
                    showCallbackMsg(Result);
                }
            }


        }
    }

    /**
     * One row per plan item plus a trailing footer row. The view type of each row comes from the
     * item's GetType, and the label shown in brackets comes from qa_type_list, which needs at
     * least five entries.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row view type codes. Item type 1 maps to single, 2 to multiple, 3 to judge, 4 to edit,
         * and any other type to blanks; the footer uses EMPTY.
         */
        private static final int VIEW_TYPE_EMPTY = 6;
        private static final int VIEW_TYPE_EDIT = 5;
        private static final int VIEW_TYPE_BLANKS = 4;
        private static final int VIEW_TYPE_JUDGE = 3;
        private static final int VIEW_TYPE_MULTIPLE = 2;
        private static final int VIEW_TYPE_SINGEL = 1;

        CMPlan mCmPlan;  // your actual data source
        Context txt = null;

        String mStatus;

        /**
         * Bracketed labels indexed by question kind: 0 single, 1 multiple, 2 judge, 3 blanks, 4
         * edit.
         */
        private String[] types = null;

        /**
         * Stores the plan and status and loads the label array once.
         */
        public RecyclerAdapter(Context context, CMPlan plan, String status) {
            this.txt = context;
            this.mCmPlan = plan;
            this.mStatus = status;

            types = context.getResources().getStringArray(R.array.qa_type_list);
        }

        /**
         * Single, multiple and judge rows share the choice layout, and edit and blanks rows share
         * the text layout. Any other type, including 0 for a missing item and the footer's 6, gets
         * the empty layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            View view = null;
            if (viewType == VIEW_TYPE_SINGEL) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_actionplan_single, parent, false);

                holder = new SingleHolder(view);
            } else if (viewType == VIEW_TYPE_MULTIPLE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_actionplan_single, parent, false);

                holder = new MutipleHolder(view);

            } else if (viewType == VIEW_TYPE_JUDGE) {
                // Create a new view.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_actionplan_single, parent, false);

                holder = new JudgeHolder(view);

            } else if (viewType == VIEW_TYPE_EDIT) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_actionplan_edit, parent, false);
                holder = new EditHolder(view);

            } else if (viewType == VIEW_TYPE_BLANKS) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_actionplan_edit, parent, false);

                holder = new BlanksHolder(view);

            } else {
                // Create a new view.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_plan_empty, parent, false);
                holder = new EmptyHolder(view);
            }


            return holder;
        }

        /**
         * Rebuilds the whole row from the plan on every bind. Each holder type has its own branch,
         * and EmptyHolder matches none of them, so the footer binds nothing.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder == null)
                return;

            // getItem builds a fresh TPlanItem on each call and returns null when the plan has no
            // items, which ends the bind.
            TPlanItem tPlanItem = this.getItem(position);

            if (tPlanItem == null)
                return;

            if (holder instanceof SingleHolder) {
                SingleHolder myViewHolder = (SingleHolder) holder;

                // The first row hides its divider so no line is drawn above the first question;
                // recycled holders need the divider shown again.
                if (position == 0) {
                    myViewHolder.divider_plan.setVisibility(View.GONE);
                } else {
                    myViewHolder.divider_plan.setVisibility(View.VISIBLE);
                }

                // Status "1" disables the option list, so the stored choices are shown but cannot
                // be changed.
                if (this.mStatus.equals("1"))
                    myViewHolder.list.setEnabled(false);
                else
                    myViewHolder.list.setEnabled(true);

                String qaCate = "[" + this.types[0] + "]" + tPlanItem.GetQuestion();
                myViewHolder.title.setText(qaCate);
                // Single-choice mode makes the ListView keep only one option checked at a time.
                myViewHolder.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // A new OptionAdapter is made on every bind, holding only this item's options in
                // their plan order.
                final OptionAdapter sAdapter = new OptionAdapter(txt, this.mCmPlan, position);
                sAdapter.isMySingle = true;
                myViewHolder.list.setAdapter(sAdapter);
                // Options go in at the same index they have in the plan, so setItemChecked(i)
                // marks the option that GetCheck reports as 1.
                for (int i = 0; i < this.getItemOptionCount(position); i++) {
                    sAdapter.add(this.GetItemOptionWithItemIndex(position, i));
                    if (this.GetItemOptionWithItemIndex(position, i).GetCheck() ==1 ) {
                        myViewHolder.list.setItemChecked(i, true);
                    }

                }


                // A click passes the row position and the clicked option index to the plan. The
                // ListView's choice mode updates the checked marks on screen itself.
                myViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int opps, long id) {
                        RecyclerAdapter.this.mCmPlan.SetAnswerWithItemIndex(position, opps, true);
                    }
                });

            } else if (holder instanceof MutipleHolder) {
                // Same as the single-choice branch, except for the label and the choice mode.
                MutipleHolder myViewHolder = (MutipleHolder) holder;

                if (position == 0) {
                    myViewHolder.divider_plan.setVisibility(View.GONE);
                } else {
                    myViewHolder.divider_plan.setVisibility(View.VISIBLE);
                }

                if (this.mStatus.equals("1"))
                    myViewHolder.list.setEnabled(false);
                else
                    myViewHolder.list.setEnabled(true);

                String qaCate = "[" + this.types[1] + "]" + tPlanItem.GetQuestion();
                myViewHolder.title.setText(qaCate);

                // Multiple-choice mode lets several options stay checked, and each click toggles
                // one of them.
                myViewHolder.list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                final OptionAdapter mAdapter = new OptionAdapter(txt, this.mCmPlan, position);
                mAdapter.isMySingle = false;
                myViewHolder.list.setAdapter(mAdapter);
                for (int i = 0; i < this.getItemOptionCount(position); i++) {
                    mAdapter.add(this.GetItemOptionWithItemIndex(position, i));
                    if (this.GetItemOptionWithItemIndex(position, i).GetCheck() ==1 ) {
                        myViewHolder.list.setItemChecked(i, true);
                    }

                }


                myViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int opps, long id) {
                        RecyclerAdapter.this.mCmPlan.SetAnswerWithItemIndex(position, opps, true);
                    }
                });

            } else if (holder instanceof JudgeHolder) {
                // True/false questions reuse the single-choice layout and rules with their own
                // label.
                JudgeHolder myViewHolder = (JudgeHolder) holder;

                if (position == 0) {
                    myViewHolder.divider_plan.setVisibility(View.GONE);
                } else {
                    myViewHolder.divider_plan.setVisibility(View.VISIBLE);
                }

                if (this.mStatus.equals("1"))
                    myViewHolder.list.setEnabled(false);
                else
                    myViewHolder.list.setEnabled(true);

                String qaCate = "[" + this.types[2] + "]" + tPlanItem.GetQuestion();
                myViewHolder.title.setText(qaCate);
                myViewHolder.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                final OptionAdapter jAdapter = new OptionAdapter(txt, this.mCmPlan, position);
                jAdapter.isMySingle = true;
                myViewHolder.list.setAdapter(jAdapter);
                for (int i = 0; i < this.getItemOptionCount(position); i++) {
                    jAdapter.add(this.GetItemOptionWithItemIndex(position, i));
                    if (this.GetItemOptionWithItemIndex(position, i).GetCheck() ==1 ) {
                        myViewHolder.list.setItemChecked(i, true);
                    }

                }


                myViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int opps, long id) {
                        RecyclerAdapter.this.mCmPlan.SetAnswerWithItemIndex(position, opps, true);
                    }
                });

            } else if (holder instanceof BlanksHolder) {
                // Fill-in-the-blank row: shows the saved answer and its length, and writes edits
                // back to the plan.
                final BlanksHolder myViewHolder = (BlanksHolder) holder;
                if (position == 0) {

                    myViewHolder.divider_plan.setVisibility(View.GONE);
                } else {
                    myViewHolder.divider_plan.setVisibility(View.VISIBLE);
                }
                // Read-only pages disable the text field.
                if (this.mStatus.equals("1"))
                    myViewHolder.edtanswer.setEnabled(false);
                else
                    myViewHolder.edtanswer.setEnabled(true);

                String qaCate = "[" + this.types[3] + "]" + tPlanItem.GetQuestion();

                myViewHolder.title.setText(qaCate);
                // The previous watcher is removed before setText. Otherwise refilling a recycled
                // field would fire the watcher of the old row and write this text into the old
                // row's item.
                if (myViewHolder.edtanswer.getTag() instanceof TextWatcher) {
                    myViewHolder.edtanswer.removeTextChangedListener((TextWatcher) myViewHolder.edtanswer.getTag());
                }
                // The counter starts at "0" and shows the saved answer's length when there is one;
                // for example, "abc" shows 3.
                myViewHolder.textnum.setText("0");
                if (tPlanItem.GetAnswer() != null && !tPlanItem.GetAnswer().equals("")) {
                    myViewHolder.edtanswer.setText(tPlanItem.GetAnswer());
                    myViewHolder.textnum.setText("" + tPlanItem.GetAnswer().length());

                }

                // The watcher captures this bind's position and holder, so each edit is stored in
                // the matching item.
                TextWatcher watcher = new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable s) {

                        // Empty text is not written, so clearing the field leaves the stored
                        // answer and the counter at their last non-empty values.
                        if (s.length() != 0) {
                            RecyclerAdapter.this.mCmPlan.SetEditAnswerWithItemIndex(position, s.toString());
                            myViewHolder.textnum.setText("" + s.length());
                        }
                    }
                };
                // The watcher is kept in the view's tag so the next bind of this holder can find
                // and remove it.
                myViewHolder.edtanswer.setTag(watcher);
                myViewHolder.edtanswer.addTextChangedListener(watcher);
            } else if (holder instanceof EditHolder) {
                // Short-answer row; it follows the same watcher rules as the blanks row, with
                // label index 4.
                final EditHolder myViewHolder = (EditHolder) holder;
                if (position == 0) {

                    myViewHolder.divider_plan.setVisibility(View.GONE);
                } else {
                    myViewHolder.divider_plan.setVisibility(View.VISIBLE);
                }

                if (this.mStatus.equals("1"))
                    myViewHolder.edtanswer.setEnabled(false);
                else
                    myViewHolder.edtanswer.setEnabled(true);

                String qaCate = "[" + this.types[4] + "]" + tPlanItem.GetQuestion();

                myViewHolder.title.setText(qaCate);
                // Removes the stale watcher for the same reason as in the blanks branch, before
                // any setText.
                if (myViewHolder.edtanswer.getTag() instanceof TextWatcher) {
                    myViewHolder.edtanswer.removeTextChangedListener((TextWatcher) myViewHolder.edtanswer.getTag());
                }
                myViewHolder.textnum.setText("0");
                if (tPlanItem.GetAnswer() != null && !tPlanItem.GetAnswer().equals("")) {
                    myViewHolder.edtanswer.setText(tPlanItem.GetAnswer());
                    myViewHolder.textnum.setText("" + tPlanItem.GetAnswer().length());
                }

                TextWatcher watcher = new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {

                        if (s.length() != 0) {
                            RecyclerAdapter.this.mCmPlan.SetEditAnswerWithItemIndex(position, s.toString());
                            myViewHolder.textnum.setText("" + s.length());
                        }
                    }
                };
                myViewHolder.edtanswer.setTag(watcher);
                myViewHolder.edtanswer.addTextChangedListener(watcher);

            }


        }

        /**
         * The last position is always the footer. With three items the count is 4 and position 3
         * is EMPTY, and with no items position 0 is the footer. A null item gives 0, which
         * onCreateViewHolder turns into the empty layout.
         */
        @Override
        public int getItemViewType(int position) {

            int ret = VIEW_TYPE_EMPTY;


            if (position == getItemCount() - 1) {

                ret = VIEW_TYPE_EMPTY;
                return ret;
            }

            // Reads the item through getItem, which allocates a new TPlanItem each time.
            TPlanItem item = this.getItem(position);
            if (item == null)
                ret = 0;
            else if (item.GetType() == 1)//单选题
            {
                ret = VIEW_TYPE_SINGEL;
            } else if (item.GetType() == 2)//多选题
            {
                ret = VIEW_TYPE_MULTIPLE;
            } else if (item.GetType() == 3)//判断题
            {
                ret = VIEW_TYPE_JUDGE;
            } else if (item.GetType() == 4)//简答题
            {
                ret = VIEW_TYPE_EDIT;
            } else //填空题
            {
                ret = VIEW_TYPE_BLANKS;
            }
            return ret;
        }

        /**
         * The plan fills the new TPlanItem through an out-parameter. Null is returned when there
         * is no plan or it holds no items.
         */
        public TPlanItem getItem(int position) {
            TPlanItem item = null;
            if (mCmPlan == null || mCmPlan.GetItemCount() == 0)
                item = null;
            else {
                item = new TPlanItem();
                mCmPlan.GetItem(position, item);
            }

            return item;
        }


        /**
         * Same pattern for one option of one item, selected by item position and option index.
         */
        public TPlanOption GetItemOptionWithItemIndex(int examposition, int index) {
            TPlanOption item = null;
            if (mCmPlan == null || mCmPlan.GetItemCount() == 0)
                item = null;
            else {
                item = new TPlanOption();
                mCmPlan.GetItemOptionWithItemIndex(examposition, index, item);
            }

            return item;
        }

        /**
         * 0 when there is no plan or it is empty; otherwise the plan reports the option count of
         * that item.
         */
        public int getItemOptionCount(int position) {
            if (mCmPlan == null || mCmPlan.GetItemCount() == 0)
                return 0;
            else {
                return mCmPlan.GetItemOptionCountWithIndex(position);
            }
        }

        /**
         * The extra 1 is the footer row, so an empty plan still shows one row; with no plan there
         * are no rows.
         */
        @Override
        public int getItemCount() {
            return mCmPlan == null ? 0 : mCmPlan.GetItemCount() + 1;
        }
    }

    /**
     * Holder for single-choice rows; it caches the title, option list and divider by id from the
     * shared choice layout.
     */
    public static class SingleHolder extends RecyclerView.ViewHolder {
        TextView title;
        ListViewNoScroll list;
        View divider_plan;

        public SingleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtquestion);
            list = (ListViewNoScroll) itemView.findViewById(R.id.list);
            divider_plan = itemView.findViewById(R.id.divider_plan);
        }
    }

    /**
     * Holder for multiple-choice rows, with the same view ids as SingleHolder.
     */
    public static class MutipleHolder extends RecyclerView.ViewHolder {
        TextView title;
        ListViewNoScroll list;
        View divider_plan;

        public MutipleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtquestion);
            list = (ListViewNoScroll) itemView.findViewById(R.id.list);
            divider_plan = itemView.findViewById(R.id.divider_plan);
        }
    }

    /**
     * Holder for true/false rows, with the same view ids as SingleHolder.
     */
    public static class JudgeHolder extends RecyclerView.ViewHolder {
        TextView title;
        ListViewNoScroll list;
        View divider_plan;

        public JudgeHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtquestion);
            list = (ListViewNoScroll) itemView.findViewById(R.id.list);
            divider_plan = itemView.findViewById(R.id.divider_plan);
        }
    }

    /**
     * Holder for fill-in-the-blank rows: question title, answer length counter, answer field and
     * divider.
     */
    public static class BlanksHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView textnum;
        EditText edtanswer;
        View divider_plan;

        public BlanksHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtquestion);
            textnum = (TextView) itemView.findViewById(R.id.textnum);
            edtanswer = (EditText) itemView.findViewById(R.id.edtanswer);
            divider_plan = itemView.findViewById(R.id.divider_plan);

        }
    }

    /**
     * Holder for short-answer rows, with the same view ids as BlanksHolder.
     */
    public static class EditHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView textnum;
        EditText edtanswer;
        View divider_plan;

        public EditHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtquestion);
            textnum = (TextView) itemView.findViewById(R.id.textnum);
            edtanswer = (EditText) itemView.findViewById(R.id.edtanswer);
            divider_plan = itemView.findViewById(R.id.divider_plan);
        }

    }

    /**
     * Holder for the footer row and for items that could not be read.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {
        View divider_plan;

        public EmptyHolder(View itemView) {
            super(itemView);
            divider_plan = itemView.findViewById(R.id.divider_plan);
        }

    }

    /**
     * Feeds the option texts of one question to its ListView. The ListView's choice mode keeps the
     * checked state, not this adapter.
     */
    public static class OptionAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * Picks the radio-style or checkbox-style row layout in getView.
         */
        boolean isMySingle = true;//是否是单选或多选

        private ArrayList<TPlanOption> mLstData = new ArrayList<>();
        int itPos = 0;
        CMPlan mCmPlan = null;

        /**
         * Starts empty; the binding code fills it through add.
         */
        public OptionAdapter(Context context, CMPlan Plan, int itemposition) {
            this.mInflater = LayoutInflater.from(context);
            this.itPos = itemposition;
            this.mCmPlan = Plan;
        }

        @Override
        public int getCount() {//返回数据长度
            return this.mLstData == null ? 0 : this.mLstData.size();
        }

        @Override
        public TPlanOption getItem(int position) {
            return this.mLstData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        void add(TPlanOption item) {
            this.mLstData.add(item);
        }

        /**
         * Each row is a CompoundButton, which the ListView checks or unchecks itself from its
         * checked positions.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CompoundButton v = null;

            if (this.isMySingle) {
                // A recycled row is reused only if its root has the id of the current kind of row;
                // otherwise the matching layout is inflated.
                if (convertView == null || convertView.getId() != R.id.lstitem_single) {
                    convertView = this.mInflater.inflate(R.layout.li_single_choice, null);
                }
                v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);
            } else {
                if (convertView == null || convertView.getId() != R.id.lstitem_multiple) {
                    convertView = this.mInflater.inflate(R.layout.li_multiple_choice, null);
                }
                v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);
            }

            // Only the text is set here; the checked mark comes from the ListView.
            TPlanOption item = this.getItem(position);

            v.setText(item.GetText());

            return convertView;

        }

    }

    /**
     * One tab, holding the entries at one index of the five sections of the tab string.
     */
    public static class TabBean {
        String title;
        String starttime;
        String endtime;
        String id;

        String status;
    }

}
