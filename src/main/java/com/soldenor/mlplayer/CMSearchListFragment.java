/*
 * Shows search results for courses, news or questions and answers in one pull-to-load list. A
 * factory packs the type, keyword and title into the arguments; onCreate reads the type, and
 * onActivityCreated picks one of two inner adapters, wires it as the list's adapter, click
 * listener and load-more listener, then posts the first search. Each adapter owns a data source
 * that calls back into its OnUpdateDataFinish, which stops the list's loading indicators,
 * refreshes rows and shows toasts on error or empty results. onDestroyView detaches the adapter
 * and clears the list reference, and both callbacks return early once the fragment has no view.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.maxwin.view.XListView;

public class CMSearchListFragment extends BaseFragment {

	/**
	 * Values for the "type" argument. Any other value, including the default 0 when the argument
	 * is missing, falls to the news branch in onActivityCreated.
	 */
	public static final int TYPE_COURSE = 1;
	public static final int TYPE_NEWS = 2;
	public static final int TYPE_QA = 3;
	
	/**
	 * Set in onActivityCreated and cleared in onDestroyView; the adapter callbacks touch it only
	 * after checking that the fragment still has a view.
	 */
	private XListView mListSearch = null;
	/**
	 * Serves both course and news results. Its mode string is fixed at construction, so it is
	 * created once per fragment and reused if the view is rebuilt.
	 */
	private SearchAdapter mCourseAdapter = null;
	private QASearchAdapter mQadapter = null;
	private int mType = 0;
	/**
	 * Search keyword taken from the arguments; the posted runnables read it when they run.
	 */
	private String stredit = null;
	private LinearLayout mSearchLinear = null;
	
	/**
	 * The bundle keys set here are the ones read back in onCreate and onActivityCreated, so
	 * renaming a key means changing both sides.
	 */
	public static CMSearchListFragment newInstance(int type, String stredit, String title) {
		CMSearchListFragment f = new CMSearchListFragment();
		
		// Supply the search type, keyword and title as arguments.
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		bd.putString("stredit", stredit);
		bd.putString("title", title);
		f.setArguments(bd);
		
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the type is read here; the keyword and title are read later, while the list is
		// being wired.
		Bundle bd = getArguments();
		if (bd != null) {
			mType = bd.getInt("type");
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    View v = inflater.inflate(R.layout.ui_search, container, false);
	    
	    return v;
    }
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	
    	CMGeneral genral = new CMGeneral();
		// When offline the screen is closed, a network error is shown, and setup stops here.
		if (genral.IsOffline()) {
			finish();
			// The duration 0 is Toast.LENGTH_SHORT. The search label fills the network error
			// format.
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)), 0).show();
			return;
		}
		setLeftBack();
		setRightNaviNone();
    	
		// The pager and the edit bar in the shared search layout are hidden, which leaves only the
		// result list on screen.
		ViewPagerCustom mcontentViewPagerSearch = (ViewPagerCustom)(getView().findViewById(R.id.contentViewPagerSearch));
    	mcontentViewPagerSearch.setVisibility(View.GONE);
    	
    	mSearchLinear = (LinearLayout)getActivity().findViewById(R.id.editLayout);
    	mSearchLinear.setVisibility(View.GONE);
    	
		// The list is looked up through the activity, not this fragment's view. Pull-to-load is on
		// and pull-to-refresh is off, which matches the empty onRefresh in both adapters.
		mListSearch = (XListView) getActivity().findViewById(R.id.listSearch);
		mListSearch.setPullLoadEnable(true);
		mListSearch.setPullRefreshEnable(false);
		mListSearch.setVisibility(View.VISIBLE);
		
		// 获取输入框输入值
		Bundle bd = getArguments();
		// If there are no arguments, no adapter is attached and the list stays empty.
		stredit = new String();
		if (bd != null) {
			stredit = bd.getString("stredit");
			String title = bd.getString("title");
			// An empty or missing title falls back to the generic search label.
			if (title != null && !title.equals(""))
				setTitle(title);
			else
				setTitle(R.string.search);
			if (mType == TYPE_QA) {// 问答搜索
				if (mQadapter == null)
					mQadapter = new QASearchAdapter(getActivity());
				mListSearch.setAdapter(mQadapter);
				mListSearch.setXListViewListener(mQadapter);
				mListSearch.setOnItemClickListener(mQadapter);
               
				// The first query is posted to the list's message queue, so it runs after this
				// method returns and the adapter is attached.
				mListSearch.post(new Runnable(){
					@Override
                    public void run()
                    {
						mQadapter.SearchData(stredit);
                    }
				});
			} else if(mType == TYPE_COURSE) {// 课程搜索
				if (mCourseAdapter == null)
					mCourseAdapter = new SearchAdapter(getActivity(),"course");
				mListSearch.setAdapter(mCourseAdapter);
				mListSearch.setXListViewListener(mCourseAdapter);
				mListSearch.setOnItemClickListener(mCourseAdapter);
				
				mListSearch.post(new Runnable(){
					@Override
                    public void run()
                    {
						// A non-empty title turns this into a category search; see SearchCategry.
						mCourseAdapter.SearchCategry(stredit, title);
                    }
				});
			}
			else { // 资讯搜索
				if (mCourseAdapter == null)
					mCourseAdapter = new SearchAdapter(getActivity(),"news");
				mListSearch.setAdapter(mCourseAdapter);
				// As in the other two branches, pull-to-load reaches this adapter's onLoadMore.
				mListSearch.setXListViewListener(mCourseAdapter);
				mListSearch.setOnItemClickListener(mCourseAdapter);
				mListSearch.post(new Runnable(){
					@Override
                    public void run()
                    {
						mCourseAdapter.SearchData(stredit);
                    }
				});
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the course/news adapter is refreshed here. The Q&A adapter refreshes only from its
		// own SearchData and callback.
		if (mCourseAdapter != null) {
			mCourseAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView() {
		
		// Detaching the adapter lets go of the row views. The getView() checks in the callbacks
		// keep them from using the list once the view is gone.
		if (mListSearch != null) {
			mListSearch.setAdapter(null);
			mListSearch = null;
		}
       
		super.onDestroyView();
	}
	
	/**
	 * Adapter for course and news results. mStr chooses the row layout and binding, and the
	 * CMSearch it creates is both the data source and the object that reports back through
	 * OnUpdateDataFinish.
	 */
	private class SearchAdapter extends BaseAdapter implements
	        IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

		private CMSearch mSearch = null;
		Context mContext = null;
		/**
		 * Either "course" or "news"; any other value is bound as a course row.
		 */
		private String mStr = "";
		/**
		 * Keyword highlighted in course rows. Only SearchCategry sets it.
		 */
		private String mStrkey = "";
		LayoutInflater mInflater = null;

		public SearchAdapter(Context c, String str) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
			mStr = str;
		}

		/* 搜索点击 */
		void SearchCategry(String sKey, String title) {
			// If the keyword or the global browser flag is null, nothing is requested, no wait
			// indicator starts and the list stays empty.
			CMGlobal gl = CMGlobal.getInstance();
			if (sKey == null)
				return;

			if (gl.mBrowserUIData.sFlag == null)
				return;
			mStrkey = sKey;
			// The CMSearch is created on first use and kept, so later load-more calls page through
			// the same search.
			if (mSearch == null)
				mSearch = new CMSearch(this);
			if (title != null && !title.equals("")) {
				mSearch.CategorySearch(gl.mBrowserUIData.sFlag, sKey, title);
			} else {
				mSearch.Search(gl.mBrowserUIData.sFlag, sKey);
			}
			// This startWait is matched by the cancelWait at the start of OnUpdateDataFinish.
			startWait();

		}

		/**
		 * Works like SearchCategry but sends no title and leaves mStrkey unchanged, so searches
		 * started here highlight nothing.
		 */
		void SearchData(String sKey) {
			CMGlobal gl = CMGlobal.getInstance();
			if (sKey == null)
				return;

			if (gl.mBrowserUIData.sFlag == null)
				return;

			if (mSearch == null)
				mSearch = new CMSearch(this);
			mSearch.Search(gl.mBrowserUIData.sFlag, sKey);
			startWait();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {

			// The wait indicator is cancelled before the view check, so it is cleared even when
			// the view is already gone.
			cancelWait();
			if (CMSearchListFragment.this.getView() == null)
				return;
			mListSearch.stopLoadMore();
			mListSearch.stopRefresh();

			notifyDataSetChanged();
			// Results 0 and 4 raise no error toast. Result 8 gets the network message formatted
			// with the search label, and any other code gets the plain message. Result 4 then also
			// shows the empty-result toast.
			if (Result == 0 || Result == 4) {
				// Success or no more data: nothing to report here
			} else if (Result == 8) {
				// 显示一个获取失败的标志
				Toast.makeText(
				        getActivity(),
				        String.format(getString(R.string.networkerr),
				                getString(R.string.search)), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
				        getString(R.string.networkerr), Toast.LENGTH_SHORT)
				        .show();
			}
			
			 if(Result == 4)
			{
				Toast.makeText(getActivity(),
				        getString(R.string.searchempty), Toast.LENGTH_SHORT)
				        .show();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		        long id) {
			// The item is read back through the list's own adapter at the raw position, then
			// handed to the global navigator with -1 as the last argument.
			TBrowserItem item = (TBrowserItem) mListSearch.getAdapter()
			        .getItem(position);
			CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item,
			        -1);

		}

		@Override
		public int getCount() {
			// Zero until the first search creates mSearch.
			return mSearch == null ? 0 : mSearch.size();
		}

		@Override
		public Object getItem(int position) {
			TBrowserItem item = mSearch.get(position);
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			ImageView leftimage;
			TextView newstitle;
			TextView newsvc;
			TextView pubdate;
			TextView newsintroduce;
			LinearLayout imagelinear;
			TextView tag;
			TextView title;
			TextView vc;
			RatingBar ratmybar;
			View view;
			TextView comment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each adapter instance uses one layout, chosen by mStr, so a recycled row always
			// carries a holder filled for that layout. The fields for the other layout stay null.
			ViewHolder holder;
			if (convertView == null) {
				if (mStr.equals("news")) {
					convertView = mInflater.inflate(R.layout.li_browser, null);
					holder = new ViewHolder();
					holder.leftimage = (ImageView) convertView
					        .findViewById(R.id.leftimage);
					holder.newsvc = (TextView) convertView
					        .findViewById(R.id.newsvc);
					holder.newsintroduce = (TextView) convertView
					        .findViewById(R.id.newsintroduce);
					holder.pubdate = (TextView) convertView
					        .findViewById(R.id.pubdate);
					holder.newstitle = (TextView) convertView
					        .findViewById(R.id.newstitle);

					convertView.setTag(holder);
				} else {
					convertView = mInflater.inflate(R.layout.li_new_browser,
					        null);
					holder = new ViewHolder();
					holder.view = convertView.findViewById(R.id.view);
					holder.title = (TextView) convertView
					        .findViewById(R.id.course_title);
					holder.tag = (TextView) convertView
					        .findViewById(R.id.courese_title_tag);
					holder.newsintroduce = (TextView) convertView
					        .findViewById(R.id.course_text_introduce);
					holder.leftimage = (ImageView) convertView
					        .findViewById(R.id.course_imageview);
					holder.imagelinear = (LinearLayout) convertView
					        .findViewById(R.id.imagelinear);
					holder.comment = (TextView) convertView
					        .findViewById(R.id.course_comment);
					holder.vc = (TextView) convertView
					        .findViewById(R.id.course_pv);
					holder.pubdate = (TextView) convertView
					        .findViewById(R.id.course_date);
					holder.ratmybar = (RatingBar) convertView
					        .findViewById(R.id.ratMyStar);
					convertView.setTag(holder);
				}

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mStr.equals("news")) {
				TBrowserItem item = mSearch.get(position);
				item.Refresh();
				// An empty image URL hides the picture. Otherwise the image loads with 0 as the
				// placeholder resource.
				if (item.GetImage().equals("")) {
					holder.leftimage.setVisibility(View.GONE);
				} else {
					holder.leftimage.setVisibility(View.VISIBLE);
					WebImageCache.getInstance().loadBitmap(holder.leftimage,
					        item.GetImage(), 0);
				}
				holder.pubdate.setText(item.GetPubdate());
				holder.newsintroduce.setText(item.GetBrief().trim());
				holder.newstitle.setText(item.GetTitle());
				holder.newsvc.setText(String.format(
				        mContext.getString(R.string.newspvl), item.GetVC() + ""));
			} else {
				final TBrowserItem item = (TBrowserItem) getItem(position);
				item.Refresh();
				// Course rows always load a thumbnail, with the default course image as the
				// placeholder.
				WebImageCache.getInstance().loadBitmap(holder.leftimage,
				        item.GetThumbs(), R.drawable.image_defcoursebig);

				// Only the first match in the title is coloured. For the key "Java" and the title
				// "Learn Java", indexOf gives 6, so the span covers 6 to 10.
				if (!mStrkey.equals("") && item.GetTitle().contains(mStrkey)) {
					String str = item.GetTitle();
					SpannableString mType = new SpannableString(str);
					mType.setSpan(new ForegroundColorSpan(CMSearchListFragment.this.getResources().getColor(
					        R.color.text_important)), str.indexOf(mStrkey), str.indexOf(mStrkey)+mStrkey.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					holder.title.setText(mType);
				} else {
					holder.title.setText(item.GetTitle());
				}
				holder.ratmybar.setRating(item.GetCommonStar());
				// The tag label shows only when the item has a mark ID; tapping it opens the tag's
				// course list. The else branch also clears the text, so a recycled row does not
				// keep the previous tag.
				if (item.GetMarkID() != null && !item.GetMarkID().equals("")) {
					holder.tag.setVisibility(View.VISIBLE);
					holder.tag.setText(item.GetMarkTitle());

					holder.tag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BaseFragment fragment = TagCourseFragment.newInstance(item.GetMarkTitle(), item.GetMarkID());
							// 切换Fragment
							((BaseActivity)mContext).PushFragmentToDetails(fragment);
						}
					});
				} else {
					holder.tag.setVisibility(View.GONE);
					holder.tag.setText("");
				}
				holder.vc.setText(item.GetVC() + "");
				holder.comment.setText(item.GetCommentcount() + "");
				holder.pubdate.setText(item.GetPubdate());

				// A null or empty description hides the intro text.
				if (item.GetDescription() != null
				        && !item.GetDescription().equals("")) {
					holder.newsintroduce.setVisibility(View.VISIBLE);

					 if (!mStrkey.equals("")
					 && item.GetDescription().contains(mStrkey)) {
						// Unlike the title, every match here is coloured. quote() makes regex
						// characters in the keyword match literally. For the key "ab" and the
						// description "ab-ab", the spans cover 0–2 and 3–5.
						Pattern paten = Pattern.compile(Pattern.quote(mStrkey));
						SpannableString mapnanable = new SpannableString(
						        item.GetDescription());
						Matcher m = paten.matcher(mapnanable.toString());// 记住先将要匹配的字符串使用Matcher接口实例化
						while (m.find()) {
							mapnanable.setSpan(
							        new ForegroundColorSpan(getResources()
							                .getColor(R.color.text_important)),
							        m.start(), m.end(),
							        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
						holder.newsintroduce.setText(mapnanable);
					} else {

						holder.newsintroduce.setText(item.GetDescription());
					}
				} else {
					holder.newsintroduce.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
			// Load-more does nothing before any search or after the source reports its end. The
			// rows are redrawn only when RequestMore returns true.
			if (hasMore()) {
				if (mSearch.RequestMore()) {
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public boolean hasMore() {
			// False before any search and after the source reports its end.
			if(mSearch == null)
				return false;
			if (mSearch.IsEnd())
				return false;
			return true;
		}
	}
	
	/**
	 * Adapter for question-and-answer results, backed by a CMQAList. Its OnUpdateDataFinish
	 * handles result codes the same way SearchAdapter does.
	 */
	class QASearchAdapter extends BaseAdapter implements
            IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

		private CMQAList mContenthandler = null;
		private String mStringKey = "";
		LayoutInflater mInflater = null;

		public QASearchAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}
		
		public void SearchData(String sKey) {
			mStringKey = sKey;
			// The list is created on the first search, with this adapter as its update listener,
			// and is reused by later searches and load-more.
			if (mContenthandler == null) {
				mContenthandler = new CMQAList();
				mContenthandler.SetListener(this, null, null);
			}
			// Unlike SearchAdapter, no wait indicator is started. The immediate notify redraws
			// whatever the list already holds.
			mContenthandler.Search("all", "", sKey);
			this.notifyDataSetChanged();
		}
		
		@Override
        public void OnUpdateDataProgress(int nPercent) {
	        
        }

		@Override
        public void OnUpdateDataFinish(int Result) {
	        // Only the view check comes first here; there is no wait indicator to cancel because
	        // SearchData never starts one.
	        if(CMSearchListFragment.this.getView() == null)
				return;
			mListSearch.stopLoadMore();
			mListSearch.stopRefresh();

			notifyDataSetChanged();
			if (Result == 0 || Result == 4) {
				// Success or no more data: nothing to report here
			} else if (Result == 8) {
				// 显示一个获取失败的标志
				Toast.makeText(
				        getActivity(),
				        String.format(getString(R.string.networkerr),
				                getString(R.string.search)), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
				        getString(R.string.networkerr), Toast.LENGTH_SHORT)
				        .show();
			}
			
			 if(Result == 4)
			{
				Toast.makeText(getActivity(),
				        getString(R.string.searchempty), Toast.LENGTH_SHORT)
				        .show();
			}
        }

		@Override
        public int getCount() {
			return mContenthandler == null ? 0 : mContenthandler.size();
        }

		@Override
        public Object getItem(int position) {
			return mContenthandler.get(position);
        }

		@Override
        public long getItemId(int position) {
	        return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// A single row layout serves every position, so every recycled view carries this
			// holder.
			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.li_qalist, null);
				holder = new ViewHolder();
				holder.leftimage = (ImageView) convertView
				        .findViewById(R.id.leftimage);
				holder.qaimage = (ImageView) convertView
				        .findViewById(R.id.qaimage);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.question = (TextView) convertView
				        .findViewById(R.id.question);
				holder.pv = (TextView) convertView.findViewById(R.id.pv);
				holder.answer = (TextView) convertView
				        .findViewById(R.id.answer);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.pubdate = (TextView) convertView
				        .findViewById(R.id.pubdate);
				holder.resolve = (TextView) convertView
				        .findViewById(R.id.resolve);
				holder.view = convertView.findViewById(R.id.vsolve);
				holder.category = (TextView) convertView
				        .findViewById(R.id.qacategorytext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TQAItem item = (TQAItem) getItem(position);

			holder.category.setText(item.GetQcategorytitle());

			// A null or empty thumbnail URL hides the picture. Tapping it opens a viewer with
			// GetPic_url, not the thumbnail URL.
			if (item.GetThumburl() == null || item.GetThumburl().equals("")) {
				holder.qaimage.setVisibility(View.GONE);
			} else {
				holder.qaimage.setVisibility(View.VISIBLE);
				WebImageCache.getInstance().loadBitmap(holder.qaimage,
				        item.GetThumburl(), 0);
			}
			holder.qaimage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMQdeletImageFragement.newInstance(item.GetPic_url());
		  			((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
			// The resolved label and its companion view are shown or hidden together.
			if (item.GetIsresolved() == true) {
				holder.view.setVisibility(View.VISIBLE);
				holder.resolve.setVisibility(View.VISIBLE);
				holder.resolve.setText(getString(R.string.qaresolved));

			} else {
				holder.view.setVisibility(View.GONE);
				holder.resolve.setVisibility(View.GONE);
			}

			WebImageCache.getInstance().loadBitmap(holder.leftimage,
			        item.GetQuestioner_icon(), R.drawable.image_defuser);
			holder.name.setText(item.GetQuestioner_fullname());

			holder.question.setText(item.GetQuestion());
			String str = new String();

			// Each count is shown as its label, a space, then the number.
			str = getString(R.string.qapv);
			str += " " + item.GetPV();
			holder.pv.setText(str);
			str = getString(R.string.answerda);
			str += " " + item.GetAnswercount();
			holder.answer.setText(str);
			// The value shows only when it is above zero; zero or below hides it.
			if (item.GetValue() > 0) {

				str = String.valueOf(item.GetValue());
				holder.value.setVisibility(View.VISIBLE);
				holder.value.setText(str);

			} else
				holder.value.setVisibility(View.GONE);
			holder.pubdate.setText(item.GetPubdate());
			return convertView;
		}

		private class ViewHolder {
			ImageView leftimage;
			TextView name;
			ImageView qaimage;
			TextView question;
			TextView pv;
			TextView answer;
			TextView value;
			TextView pubdate;
			TextView resolve;
			View view;
			TextView category;
		};

		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
			// Clicks before the first search are ignored, and so are positions that have no item.
			if (mContenthandler == null)
				return;
			final TQAItem item = (TQAItem) mListSearch.getAdapter().getItem(position);
			if (item == null)
				return;
			
			// 打开问题详情
			CMGlobal.getInstance().mQaUIData.qaList = mContenthandler;
			// The list and the chosen item go into the global Q&A state before the detail
			// fragment, which receives only the item ID, is pushed.
			CMGlobal.getInstance().mQaUIData.item = item;
			BaseFragment fragment = CMQDetailFragment.newInstance(item.GetID());
			((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
        }

		@Override
        public void onRefresh()
        {
	        
        }

		@Override
        public void onLoadMore()
        {
			if(hasMore()) {
				// The RequestMore result is not used; unlike the course adapter, no redraw follows
				// here.
				if(mContenthandler.RequestMore()) {
				}
			}
        }

		@Override
        public boolean hasMore()
        {
			// True until the list reports its end.
			return mContenthandler.IsEnd() ? false : true;
        }
	}

}
