/*
 * Shows one task's list either as exams or as course items, chosen once from the "flag" argument:
 * "exam" uses a CMExamList, and any other value uses a CMBrowser. Both report back to this
 * fragment through OnUpdateDataFinish. The inner MyAdapter is at once the XListView's adapter, its
 * item click listener and its pull listener, and each of its methods branches on the same flag.
 * Pull-to-refresh fetches the task's list by taskId and pulling up asks for more. Each answer
 * stops the list's loading indicators, redraws the rows and shows the empty layout when there are
 * no rows. Tapping a row stores the source list and the item in CMGlobal before a detail fragment
 * is opened.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

/**
 * 我的任务>扫描任务列表
 */
public class CMScanTaskFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * These defaults stay in use when no arguments are set, and an empty flag selects the course
     * branch.
     */
    String flag = "";
    String taskId = "";

    /**
     * Both values travel in the argument bundle, so onCreate can read them back, including after
     * the system recreates the fragment.
     */
    public static CMScanTaskFragment newInstance(String flag, String taskid) {
       CMScanTaskFragment f = new CMScanTaskFragment();
        Bundle bd = new Bundle();
        bd.putString("flag", flag);
        bd.putString("taskid", taskid);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        if (bd != null) {
            flag = bd.getString("flag");
            taskId = bd.getString("taskid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

    LinearLayout emptyLayout;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The data source is created only once, so a recreated view reuses a list that is already
        // loaded. The exam list needs SetListener, while the browser takes this fragment in its
        // constructor.
        if (flag.equals("exam")) {
            setTitle(getString(R.string.examcenter));
            if (m_pExamList == null) {
                m_pExamList = new CMExamList();
            }
            m_pExamList.SetListener(this);
        } else {
            setTitle(getString(R.string.course));

            if (mBrowser == null) {
                mBrowser = new CMBrowser(this);
            }
        }
        setLeftBack();
        // The empty layout starts hidden and is shown only after a load finishes with no rows.
        emptyLayout = (LinearLayout) getView().findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);
        mlistView = (XListView) getView().findViewById(R.id.list);
        mAdapter = new MyAdapter(getActivity());
        mlistView.setAdapter(mAdapter);
        mlistView.setOnItemClickListener(mAdapter);
        mlistView.setXListViewListener(mAdapter);
        mlistView.setPullRefreshEnable(true);
        mlistView.setPullLoadEnable(true);
        // 自动刷新
        if (mAdapter != null && mAdapter.getCount() == 0) {
            // Posting defers the refresh header until the list has been laid out, and the null
            // check covers a view torn down before the runnable runs. When a kept source already
            // has rows, no automatic refresh happens.
            mlistView.post(new Runnable() {

                @Override
                public void run() {
                    if (mlistView != null)
                        mlistView.showHeadViewForRefresh();
                }
            });
        }
    }


    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int nResult) {
        // The answer can arrive after the view is gone, and in that case nothing is touched.
        if (getView() != null) {
            if (mlistView != null) {
                mlistView.setDividerHeight(1);
                mlistView.stopLoadMore();
                mlistView.stopRefresh();
            }
            // Codes 0 and 4 both count as data received. The empty layout follows the row count,
            // so a refresh that returns nothing shows it.
            if (nResult == 0 || nResult == 4) {
                mAdapter.notifyDataSetChanged();
                emptyLayout.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                // Four task-state codes set toastStr, and other failure codes leave it unchanged.
                // showCallbackMsg then runs for every result, including success.
                if (nResult == -44) {
                    toastStr = getString(R.string.taskcompltet);//任务完成
                } else if (nResult == -30) {
                    toastStr = getString(R.string.tasknostart);//任务未开始
                } else if (nResult == -31) {
                    toastStr = getString(R.string.taskend);//任务已经结束
                } else if (nResult == -33) {
                    toastStr = getString(R.string.tasknotexit);//任务不存在
                }
            }
            showCallbackMsg(nResult);
        }
    }


    /**
     * One object serves as adapter, click listener and paging listener, so all three read the same
     * flag and data source.
     */
    private class MyAdapter extends BaseAdapter implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
        private WeakReference<Context> mWeakCxt = null;
        private LayoutInflater mInflater = null;
        Context mContext = null;

        public MyAdapter(Context context) {
            mContext = context;
            mWeakCxt = new WeakReference<Context>(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A source that has not been created yet counts as zero rows, which the auto-refresh
            // check in onActivityCreated relies on.
            if (flag.equals("exam")) {
                return m_pExamList != null ? m_pExamList.size() : 0;
            } else {
                return mBrowser != null ? mBrowser.size() : 0;
            }
        }


        @Override
        public Object getItem(int position) {
            // For exams, every fetch also calls Refresh on the item, so both getView and
            // onItemClick trigger it. Course items are refreshed in getView instead.
            Object item;
            if (flag.equals("exam")) {
                item = m_pExamList.get(position);
                m_pExamList.Refresh((TExamListItem) item);
            } else {
                item = mBrowser.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (flag.equals("exam")) {
                ExamViewHolder holder = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.li_examlist, parent, false);
                    holder = new ExamViewHolder();
                    holder.text = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
                    holder.detail = (TextView) convertView.findViewById(R.id.detail);
                    holder.tag = (TextView) convertView.findViewById(R.id.tag);
                    convertView.setTag(holder);
                } else {
                    holder = (ExamViewHolder) convertView.getTag();
                }
                convertView.setVisibility(View.VISIBLE);
                // 清理控件的旧标志
                holder.tag.setText("");
                TExamListItem exam = (TExamListItem) getItem(position);
                // The detail string receives the required count and the done count, which is
                // required minus uncompleted. With 5 required and 2 uncompleted it receives 5 and
                // 3, and the result is rendered as HTML.
                String strReplace = getString(R.string.exam_examlist_detail1, exam.GetRequirecount(), exam.GetRequirecount() - exam.GetUncompletecount());
                holder.text.setText(exam.GetTitle());
                holder.detail.setText(Html.fromHtml(strReplace));

            } else {
                // The holder keeps the row's child views, so a recycled row skips the lookups.
                final CourseViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.li_new_browser, null);
                    holder = new CourseViewHolder();
                    holder.view = convertView.findViewById(R.id.view);
                    holder.title = (TextView) convertView.findViewById(R.id.course_title);
                    holder.tag = (TextView) convertView.findViewById(R.id.courese_title_tag);
                    holder.tagBg = (ImageView) convertView.findViewById(R.id.course_title_tag_bg);
                    holder.newsintroduce = (TextView) convertView.findViewById(R.id.course_text_introduce);
                    holder.leftimage = (ImageView) convertView.findViewById(R.id.course_imageview);
                    holder.imagelinear = (LinearLayout) convertView.findViewById(R.id.imagelinear);
                    holder.otherLayout = (LinearLayout) convertView.findViewById(R.id.pv_comment_layout);
                    holder.rightimage = (ImageView) convertView.findViewById(R.id.rightimage);
                    holder.comment = (TextView) convertView.findViewById(R.id.course_comment);
                    holder.read = (TextView) convertView.findViewById(R.id.is_read);
                    holder.vc = (TextView) convertView.findViewById(R.id.course_pv);
                    holder.pubdate = (TextView) convertView.findViewById(R.id.course_date);
                    holder.ratmybar = (RatingBar) convertView.findViewById(R.id.ratMyStar);
                    holder.layout = (RelativeLayout) convertView.findViewById(R.id.course_item_layout);
                    convertView.setTag(holder);
                } else {
                    holder = (CourseViewHolder) convertView.getTag();
                }
                // Each bind refreshes the item before reading it. The thumbnail loads through the
                // shared image cache, with a default drawable shown until it arrives.
                final TBrowserItem item = (TBrowserItem) getItem(position);
                item.Refresh();
                WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetThumbs(), R.drawable.image_defcoursebig);
                holder.title.setText(item.GetTitle());
                holder.ratmybar.setRating(item.GetCommonStar());
                // A null or empty mark ID hides the tag and its background. Otherwise the tag
                // shows the mark title and, when tapped, opens TagCourseFragment for that mark. A
                // fresh listener is set on each bind that shows the tag, so a recycled row does
                // not open the previous item's mark.
                if (item.GetMarkID() == null || item.GetMarkID().equals("")) {
                    holder.tag.setVisibility(View.GONE);
                    holder.tagBg.setVisibility(View.GONE);
                    holder.tag.setText("");
                } else {
                    holder.tagBg.setVisibility(View.VISIBLE);
                    holder.tag.setVisibility(View.VISIBLE);
                    holder.tag.setText(item.GetMarkTitle());
                    WebImageCache.getInstance().loadBitmap(holder.tagBg, item.GetMarkPicUrl(),
                            R.drawable.but_coursetag_bg);
                    holder.tag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TagCourseFragment fragment = TagCourseFragment.newInstance(item.GetMarkTitle(),
                                    item.GetMarkID());
                            ((BaseActivity) mContext).PushFragmentToDetails(fragment);
                        }
                    });


                }
                holder.vc.setText(String.valueOf(item.GetVC()));
                holder.comment.setText(String.valueOf(item.GetCommentcount()));
                holder.pubdate.setText(item.GetPubdate());
                // The label needs both the global task mode and a finished item. INVISIBLE keeps
                // its space, so rows stay aligned.
                if (CMGlobal.getInstance().isTask&&item.GetIsfinished() == 1) {
                    holder.read.setVisibility(View.VISIBLE);
                    holder.read.setText(R.string.maintask);
                } else {
                    holder.read.setText("");
                    holder.read.setVisibility(View.INVISIBLE);
                }
                if (item.GetDescription() == null || item.GetDescription().equals("")) {
                    holder.newsintroduce.setVisibility(View.GONE);

                } else {
                    holder.newsintroduce.setVisibility(View.VISIBLE);
                    holder.newsintroduce.setText(item.GetDescription());
                }
                // This runs last, so it overrides the tag and description visibility set above.
                // Model 1 is a compact row showing only the title and the right image. Any other
                // model restores the full layout and leaves the tag and description as set
                // earlier.
                if (item.GetModel() == 1) {
                    holder.layout.setMinimumHeight(5);
                    holder.view.setVisibility(View.GONE);
                    holder.tag.setVisibility(View.GONE);
                    holder.tagBg.setVisibility(View.GONE);
                    holder.newsintroduce.setVisibility(View.GONE);
                    holder.leftimage.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.vc.setVisibility(View.GONE);
                    holder.pubdate.setVisibility(View.GONE);
                    holder.ratmybar.setVisibility(View.GONE);
                    holder.otherLayout.setVisibility(View.GONE);
                    holder.rightimage.setVisibility(View.VISIBLE);
                } else {
                    holder.view.setVisibility(View.VISIBLE);
                    holder.leftimage.setVisibility(View.VISIBLE);
                    holder.comment.setVisibility(View.VISIBLE);
                    holder.vc.setVisibility(View.VISIBLE);
                    holder.pubdate.setVisibility(View.VISIBLE);
                    holder.ratmybar.setVisibility(View.VISIBLE);
                    holder.otherLayout.setVisibility(View.VISIBLE);
                    holder.rightimage.setVisibility(View.GONE);
                }
            }

            return convertView;
        }


        @Override
        public void onRefresh() {
            // Refresh reloads the task's list by taskId from the chosen source.
            if (flag.equals("exam")) {
                m_pExamList.GetExamTaskList(taskId);
            } else {
                mBrowser.RequestScanTaskList(taskId);
            }
        }

        @Override
        public void onLoadMore() {
            // Load more asks the same source for its next part, and the answer again arrives in
            // OnUpdateDataFinish.
            if (flag.equals("exam")) {
                m_pExamList.RequestMore();
            } else {
                mBrowser.RequestMore();
            }
        }

        @Override
        public boolean hasMore() {
            // Paging continues while the source does not report its end.
            if (flag.equals("exam")) {
                return !m_pExamList.IsEnd();
            } else {
                return !mBrowser.IsEnd();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (flag.equals("exam")) {
                // The item is read through the list's adapter rather than mAdapter, because the
                // position here counts any header rows the list adds. A header position yields
                // null, which is why both branches check for it.
                final TExamListItem examitem = (TExamListItem) mlistView.getAdapter().getItem(position);
                if (examitem == null) {
                    return;
                }
                // The detail screen reads the chosen item and its list from CMGlobal, so both are
                // stored before the fragment is pushed.
                CMGlobal.getInstance().mExamExeciseUIData.examitem = examitem;
                CMGlobal.getInstance().mExamExeciseUIData.examelist = m_pExamList;
                CMSurveyMedelFragment frag = CMSurveyMedelFragment.newInstance(0, 3, examitem.GetID(), null);
                ((BaseActivity) getActivity()).PushFragmentToDetails(frag);
            } else {
                final TBrowserItem item = (TBrowserItem) mlistView.getAdapter().getItem(position);

                // The browser is stored even when the item is null. Course items of model 0 open
                // course info, and every other item is routed by CMGlobal.NavgateItem.
                CMGlobal.getInstance().mBrowserUIData.browser = mBrowser;
                if (item != null) {
                    if (item.GetFlag().equals("course") && item.GetModel() == 0) {
                        CMGlobal.getInstance().mBrowserUIData.browser = mBrowser;
                        CMGlobal.getInstance().mBrowserUIData.item = item;
                        CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(
                                -1, item.GetID(), item.GetModel());
                        ((BaseActivity) mInflater.getContext()).PushFragmentToDetails(fragment);
                    } else {
                        CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
                    }
                }
            }
        }
    }

    /**
     * Caches a course row's child views so that getView can rebind a recycled row without looking
     * them up again.
     */
    static class CourseViewHolder {
        View view;
        LinearLayout imagelinear, otherLayout;
        TextView title, tag, newsintroduce, comment,read, newstitle, vc, pubdate, pv, newsvc;
        ImageView leftimage, rightimage, tagBg, specialtopic;
        RatingBar ratmybar;
        RelativeLayout layout;
    }

    //考试
    public static class ExamViewHolder {
        TextView text;
        TextView tag;
        TextView detail;
    }

    /**
     * Set in onActivityCreated and shared by the adapter and the load callbacks.
     */
    XListView mlistView = null;
    MyAdapter mAdapter = null;
    /**
     * Only one of these two is created, decided by flag, and every adapter method reads the one
     * that matches.
     */
    private CMExamList m_pExamList;
    private CMBrowser mBrowser = null;
}
