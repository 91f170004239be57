/*
 * Binds entries from a CMContenthandler into list rows, using either an article row layout or a
 * course row layout depending on the mode string passed to the constructor. getView inflates the
 * chosen layout only for new rows and caches its child views in a ViewHolder stored as the view's
 * tag. It then calls Refresh on the TBrowserItem at that position and copies its fields into those
 * views. The handler is a public field assigned from outside, and OnFinish redraws the list when a
 * load reports result code 0.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.WebImageCache;

/**
 * description: 课程，文章view item显示适配器
 * 主要功能：
 * 1：根据不同item类型，显示不同控件
 * 2：根据item不同显示类型，显示内容
 */
public class ItemAdapter extends BaseAdapter {
    /**
     * Used to look up string resources and cast to BaseActivity when a course tag is tapped, so
     * tag clicks need a BaseActivity context.
     */
    Context mContext = null;
    /**
     * Row source that is assigned after construction; getCount treats null as an empty list.
     */
    public CMContenthandler mContenthandler = null;
    /**
     * Mode key checked twice in getView, once when inflating and once when binding. It must stay
     * the same while rows exist, because a recycled holder only has the fields that its own layout
     * filled in.
     */
    private String mStr = "";
    LayoutInflater mInflater = null;

    public ItemAdapter(Context parent, String str) {
        this.mContext = parent;
        mInflater = LayoutInflater.from(parent);
        //当前模块类型，"news" 为文章，其余为课程
        this.mStr = str;
    }

    @Override
    public int getCount() {
        // Reports zero rows while no handler is set, so the adapter can be attached before data
        // arrives.
        return (mContenthandler == null) ? 0 : mContenthandler.size();
    }

    @Override
    public Object getItem(int position) {
        return mContenthandler.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when the handler's contents shift.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder list_item = null;
        // New rows are inflated and their child views are looked up once; recycled rows get the
        // cached holder back from the tag.
        if (view == null) {
            if (mStr.equals("news")) {
                // In the article layout only the image, view count, intro, date and title fields
                // are set; every course-only field in the holder stays null.
                view = mInflater.inflate(R.layout.li_browser, null);
                list_item = new ViewHolder();

                list_item.leftimage = (ImageView) view.findViewById(R.id.leftimage);
                list_item.newsvc = (TextView) view.findViewById(R.id.newsvc);
                list_item.newsintroduce = (TextView) view.findViewById(R.id.newsintroduce);
                list_item.pubdate = (TextView) view.findViewById(R.id.pubdate);
                list_item.newstitle = (TextView) view.findViewById(R.id.newstitle);
                view.setTag(list_item);
            } else {
                // In the course layout the title, tag, rating, counts and read marker are filled
                // in, but newsvc and newstitle are not.
                view = mInflater.inflate(R.layout.li_new_browser, null);
                list_item = new ViewHolder();
                list_item.view = view.findViewById(R.id.view);
                list_item.title = (TextView) view.findViewById(R.id.course_title);
                list_item.tag = (TextView) view.findViewById(R.id.courese_title_tag);
                list_item.tagBg = (ImageView) view.findViewById(R.id.course_title_tag_bg);
                list_item.newsintroduce = (TextView) view.findViewById(R.id.course_text_introduce); // 课程描述
                list_item.leftimage = (ImageView) view.findViewById(R.id.course_imageview); // 课程图片
                list_item.imagelinear = (LinearLayout) view.findViewById(R.id.imagelinear);
                list_item.otherLayout = (LinearLayout) view.findViewById(R.id.pv_comment_layout);
                list_item.rightimage = (ImageView) view.findViewById(R.id.rightimage);
                list_item.comment = (TextView) view.findViewById(R.id.course_comment); // 查看评论
                list_item.read = (TextView) view.findViewById(R.id.is_read); // 任务,已读格式
                list_item.vc = (TextView) view.findViewById(R.id.course_pv); // 浏览次数
                list_item.pubdate = (TextView) view.findViewById(R.id.course_date); // 日期
                list_item.ratmybar = (RatingBar) view.findViewById(R.id.ratMyStar); // 评分星星
                list_item.layout = (RelativeLayout) view.findViewById(R.id.course_item_layout);
                view.setTag(list_item);
            }

        } else {
            list_item = (ViewHolder) view.getTag();
        }

        // Uses the same mode test as inflation, so the binding code only touches holder fields
        // that this layout filled in.
        if (mStr.equals("news")) {
            final TBrowserItem item = (TBrowserItem) mContenthandler.get(position);
            // Refresh is called before any getter is read, in both branches.
            item.Refresh();

            // An empty image string hides the thumbnail; otherwise the image is loaded through the
            // shared cache with 0 as the placeholder resource.
            if (item.GetImage().equals("")) {
                list_item.leftimage.setVisibility(View.GONE);
            } else {
                list_item.leftimage.setVisibility(View.VISIBLE);
                WebImageCache.getInstance().loadBitmap(list_item.leftimage, item.GetImage(), 0);
            }

            list_item.pubdate.setText(item.GetPubdate());
            list_item.newsintroduce.setText(item.GetBrief().trim());

            list_item.newstitle.setText(item.GetTitle());
            // The view count is inserted into the newspvl format string. For example, a count of
            // 12 becomes the argument "12".
            list_item.newsvc.setText(String.format(mContext.getString(R.string.newspvl), String.valueOf(item.GetVC())));
        } else {
            final TBrowserItem item = (TBrowserItem) getItem(position);
            item.Refresh();
            // Uses the default course picture while the thumbnail loads or when it is missing.
            WebImageCache.getInstance().loadBitmap(list_item.leftimage, item.GetThumbs(), R.drawable.image_defcoursebig);
            list_item.title.setText(item.GetTitle());
            list_item.ratmybar.setRating(item.GetCommonStar());

            // A non-null, non-empty mark id shows the tag text and its background picture. The
            // click listener is set again on each bind, so a recycled row opens the tag of the
            // item it currently shows.
            if ((item.GetMarkID() != null) && !(item.GetMarkID().equals(""))) {
                list_item.tagBg.setVisibility(View.VISIBLE);
                list_item.tag.setVisibility(View.VISIBLE);
                list_item.tag.setText(item.GetMarkTitle());
                WebImageCache.getInstance().loadBitmap(list_item.tagBg, item.GetMarkPicUrl(), R.drawable.but_coursetag_bg);
                //标签点击事件
                list_item.tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TagCourseFragment tagCourse = TagCourseFragment.newInstance(item.GetMarkTitle(), item.GetMarkID());
                        ((BaseActivity) mContext).PushFragmentToDetails(tagCourse);
                    }
                });
            } else {
                // Both views are hidden and the text is cleared, so a recycled row does not keep
                // the previous item's tag.
                list_item.tag.setVisibility(View.GONE);
                list_item.tagBg.setVisibility(View.GONE);
                list_item.tag.setText("");
            }

            list_item.vc.setText(String.valueOf(item.GetVC()));
            list_item.comment.setText(String.valueOf(item.GetCommentcount()));
            list_item.pubdate.setText(item.GetPubdate());

            //	任务课程，显示"任务"标记
            if (CMGlobal.getInstance().isTask && item.GetIsfinished() == 1) {
                list_item.read.setVisibility(View.VISIBLE);
                list_item.read.setText(R.string.maintask);
            } else {
                list_item.read.setText("");
                list_item.read.setVisibility(View.INVISIBLE);
            }
            // A null or empty description removes the intro line entirely with GONE.
            if ((item.GetDescription() != null) && !(item.GetDescription().equals(""))) {
                list_item.newsintroduce.setVisibility(View.VISIBLE);
                list_item.newsintroduce.setText(item.GetDescription());
            } else {
                list_item.newsintroduce.setVisibility(View.GONE);
            }

            // Model 1 collapses the row to its title and right-hand image, also hiding the tag and
            // intro views that were shown above. The else branch restores every view that model 1
            // hides, except tag, tagBg and the intro, which keep the visibility decided earlier in
            // this method.
            if (item.GetModel() == 1) {
                list_item.layout.setMinimumHeight(5);
                list_item.view.setVisibility(View.GONE);
                list_item.tag.setVisibility(View.GONE);
                list_item.tagBg.setVisibility(View.GONE);
                list_item.newsintroduce.setVisibility(View.GONE);
                list_item.leftimage.setVisibility(View.GONE);
                list_item.comment.setVisibility(View.GONE);
                list_item.vc.setVisibility(View.GONE);
                list_item.pubdate.setVisibility(View.GONE);
                list_item.ratmybar.setVisibility(View.GONE);
                list_item.otherLayout.setVisibility(View.GONE);
                list_item.rightimage.setVisibility(View.VISIBLE);
            } else {
                list_item.view.setVisibility(View.VISIBLE);
                list_item.leftimage.setVisibility(View.VISIBLE);
                list_item.comment.setVisibility(View.VISIBLE);
                list_item.vc.setVisibility(View.VISIBLE);
                list_item.pubdate.setVisibility(View.VISIBLE);
                list_item.ratmybar.setVisibility(View.VISIBLE);
                list_item.otherLayout.setVisibility(View.VISIBLE);
                list_item.rightimage.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void SelectItem(TBrowserItem item) {
        // Passes the item to the global navigator with -1 as the third argument, using the
        // inflater's context.
        CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
    }

    public void OnFinish(int Result, int nID) {
        // A non-zero result leaves the displayed rows unchanged.
        if (Result == 0) {
            this.notifyDataSetChanged();
        }
    }

    static class ViewMore {
        Button Btnmore;
        ProgressBar pbar;
        TextView txt;
    }

    /**
     * Holds the child views of both row layouts together; any one row fills only the fields of the
     * layout it inflated.
     */
    static class ViewHolder {
        TextView pubdate; //发布日期
        ImageView leftimage;
        TextView newsvc; //浏览次数
        TextView newsintroduce;
        LinearLayout imagelinear;
        LinearLayout otherLayout;
        ImageView rightimage;
        RelativeLayout layout;
        TextView tag;
        ImageView tagBg;
        TextView pv;
        TextView comment; //评论次数
        TextView vc; //浏览次数
        ImageView specialtopic;
        TextView title;//标题
        TextView read;//已读
        TextView newstitle;
        View view;
        RatingBar ratmybar; // 评分星星

    }

}
