/*
 * Shows a search screen for one content type: a keyword box with recent-key suggestions, and a
 * pager of hot keys shown as tappable words, eight per page. Hot keys come from the shared
 * CMSearchHotKey instance. AddHotKey loads them into MyAdapter when that instance reports success,
 * and also once after a 300 ms delay. Each page selection redraws that page's words at random
 * non-overlapping spots with a slide-in animation. Tapping a word copies it into the box;
 * submitting a non-blank box opens a CMSearchListFragment for mType and clears the box, which
 * brings the pager back.
 */
package com.soldenor.mlplayer;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.CMSearchHotKey;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.util.ArrayList;
import java.util.Random;

import me.maxwin.view.XListView;

/**
 * Also acts as the update listener for its own CMSearch, whose two callbacks below do nothing.
 */
public class CMSearchFragment extends BaseFragment implements IMUpdateDataListener
{
	private AutoCompleteTextView mEditKey = null;
	private XListView mListSearch = null;
	
	ImageButton mBtnClear = null;
	
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
	private CMSearchHotKey mHotKey;
	/**
	 * Picks both the hot-key list and the search type; stays TYPE_COURSE (1) when the fragment has
	 * no arguments.
	 */
	private int mType = 1;
	
	private CMSearch mSearch = null;
	
	/**
	 * Recent keys read from mSearch and refilled in place on each resume; mEditAdapter is built
	 * from this list only once and is then notified after each refill.
	 */
	private ArrayList<String>  mList = null;

	public static final int TYPE_COURSE = 1;
	public static final int TYPE_NEWS = 2;
	public static final int TYPE_QA = 3;
	
	private MyArrayAdapter<String> mEditAdapter;
	
	/**
	 * Stores the type under "type", which onCreate reads back into mType; pass TYPE_COURSE,
	 * TYPE_NEWS or TYPE_QA.
	 */
	public static CMSearchFragment newInstance(int type)
	{
		CMSearchFragment f = new CMSearchFragment();
		
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bd = getArguments();
		if (bd!=null)
		{
			// If arguments exist without this key, getInt yields 0, which matches no case in
			// AddHotKey and leaves the pager empty.
			mType = bd.getInt("type");		
		}
		mAdapter = new MyAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ui_search, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		CMGeneral g = new CMGeneral();
		// When offline, the fragment is finished and a network-error toast names the search; the
		// setup below still runs.
		if (g.IsOffline())
		{
			finish();
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)),Toast.LENGTH_SHORT).show();
		}
		
		mSearch = new CMSearch(this); 
		
		// The hot-key listener is replaced with this one; a result of 0 reloads the pager words
		// through AddHotKey.
		mHotKey = CMSearchHotKey.GetInstance();
		mHotKey.SetListener(new IMUpdateDataListener() {
			
			@Override
			public void OnUpdateDataProgress(int nPercent)
			{

			}
			
			@Override
			public void OnUpdateDataFinish(int Result)
			{
				if (Result==0)
				{
					AddHotKey();
				}
			}
		});
		mHotKey.GetHotKey();
		
		setTitle(R.string.search);
		setLeftBack();
		setRightNaviNone();
		
		// The paging radio group; the end of this method fills it with one button per page.
		RadioGroup b = (RadioGroup) getView().findViewById(R.id.botomradio);
 		
		mListSearch = (XListView) getActivity().findViewById(R.id.listSearch);
		mListSearch.setPullRefreshEnable(false);
		mListSearch.setPullLoadEnable(true);
		
		mEditKey = (AutoCompleteTextView) getActivity().findViewById(R.id.edit);
		mEditKey.setHint(getString(R.string.keywords));
		
		mBtnClear = (ImageButton) getView().findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				mEditKey.setText("");
			}
		});
		// Hidden until the box has text; afterTextChanged switches it on and off.
		mBtnClear.setVisibility(View.GONE);
		
		getView().findViewById(R.id.back).setVisibility(View.GONE);
		
		mEditKey.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Runs for any editor action. The keyboard is hidden first; an all-blank key only
				// shows a toast, and returning true consumes the action either way.
				CMGlobal.HideIME(getActivity(), mEditKey);
				if (mEditKey.getText().toString().trim().length()==0)
		        {
		 			Toast.makeText(getActivity(),getString(R.string.search_empty), Toast.LENGTH_SHORT).show();			        			
	        	}
	        	else
	        	{
	        		CMSearchListFragment fr;
	        		// The result list opens with this search's type.
	        		if (mType == CMSearchFragment.TYPE_QA)
	        		{
		        		fr = CMSearchListFragment.newInstance(CMSearchFragment.TYPE_QA, mEditKey.getText().toString().trim(), "");
		        		// Clearing the box fires afterTextChanged with empty text, which shows the
		        		// pager again and hides the clear button.
		        		mEditKey.setText("");
	        		}
	        		else
	        		{
		        		fr = CMSearchListFragment.newInstance(mType, mEditKey.getText().toString().trim(), "");
		        		mEditKey.setText("");
	        		}
	        		((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fr);
	 			} 
				return true;
			}
		});
		
		mEditKey.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Only a truly empty box restores the pager; a key made only of spaces still
				// counts as text.
				if (s.toString().length()==0)
				{
					mViewPager.setVisibility(View.VISIBLE);
					mListSearch.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					mBtnClear.setVisibility(View.GONE);
				}
				else
				{
					mBtnClear.setVisibility(View.VISIBLE);
				}
			}
		});

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerSearch);		
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mAdapter);
		// Deferred 300 ms because createTextView draws its spots from the pager's visible rect, so
		// the pager needs a laid-out size by then.
		mViewPager.postDelayed(new Runnable() {
			
			@Override
			public void run()
			{
				AddHotKey();				
			}
		}, 300);
		
		// Button count comes from getCount at this point, before the delayed AddHotKey has run;
		// for example, 19 words would give 3 buttons.
		b.removeAllViews();
		for (int i=0;i<mAdapter.getCount();i++)
		{
			RadioButton r = (RadioButton)LayoutInflater.from(getActivity()).inflate(R.layout.radio_head, null);			
			b.addView(r, i);
		}	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	
		// Entries are read from index 0 to GetRecentKeyCount()-1 in mSearch's order.
		int nCount = mSearch.GetRecentKeyCount();
		if (mList==null)
		{
			mList = new ArrayList<String>();
		}
		mList.clear();
		for (int i=0;i<nCount;i++)
		{
	 		mList.add(mSearch.GetRecentKeyItem(i));
		}
		// Adapter, dropdown and click handler are set up on the first resume only; later resumes
		// just refill mList and notify.
		if (mEditAdapter==null)
		{
			mEditAdapter = new MyArrayAdapter<String>(getActivity(), R.layout.li_edithistory,mList);
			mEditKey.setAdapter(mEditAdapter);
			mEditKey.setDropDownBackgroundResource(R.drawable.list_bg_light);

			// Suggestions drop down after a single typed character.
			mEditKey.setThreshold(1);
			mEditKey.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3)
				{
					// By the time a suggestion is clicked, its text is already in the box; that
					// trimmed text is searched with TYPE_COURSE.
					CMSearchListFragment fr = CMSearchListFragment.newInstance(CMSearchFragment.TYPE_COURSE, mEditKey.getText().toString().trim(), "");
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fr);
				}
			});
		}	
		mEditAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView()
	{
		// The results list is detached and dropped before the view goes, and onActivityCreated
		// looks it up again.
		if (this.mListSearch!=null)
		{
			mListSearch.setAdapter(null);
			mListSearch = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * Replaces the pager's words with the hot keys for mType, then redraws page 0. A type that
	 * matches no case leaves the adapter empty.
	 */
	private void AddHotKey()
	{
		int nCount = 0;
		mAdapter.clear();
		switch (mType)
		{
		case	CMSearchFragment.TYPE_COURSE:
			nCount = mHotKey.GetCourseHotKeyItemCount();
			for (int i=0;i<nCount;i++)
			{
				mAdapter.addItem(mHotKey.GetCourseHotKeyItem(i));
			}        	 		
        	break;
		case	CMSearchFragment.TYPE_NEWS:
			nCount = mHotKey.GetNewsHotKeyItemCount();
			for (int i=0;i<nCount;i++)
			{
				mAdapter.addItem(mHotKey.GetNewsHotKeyItem(i));
			}        	 		
        	break;
		case	CMSearchFragment.TYPE_QA:
			nCount = mHotKey.GetQaHotKeyItemCount();
			for (int i=0;i<nCount;i++)
			{
				mAdapter.addItem(mHotKey.GetQaHotKeyItem(i));
			}        	 		
        	break;
		}
        mAdapter.notifyDataSetChanged();
		mAdapter.onPageSelected(0);
	}
	
	/**
	 * A size style, picked at random for each word.
	 */
	private static final int[] sFonts = new int[] // 字体
	{ R.style.text_small, R.style.text_mid, R.style.text_large };
	/**
	 * A colour, picked at random for each word.
	 */
	private static final int[] sColors = new int[] // 颜色
	{ R.color.blue_light, R.color.green_light, R.color.red_light,
			R.color.blue_dark, R.color.green_dark, R.color.red_dark, R.color.purple,  R.color.orange_light,
			R.color.orange_dark, R.color.blue_bright };
    /**
     * Words per pager page; getCount and onPageSelected both slice the word list by this.
     */
    private final static int PAGE_SIZE = 8;
	/**
	 * A word's left edge is drawn from PADDING up to the width minus the text width minus PADDING,
	 * and the top edge the same way.
	 */
	private  final static int PADDING = 50; // 内边距（px）
	private final static int MAX_TRIES = 100; // 找不重叠位置的最多次数
    /**
     * Copies the tapped word into the box and puts the cursor at its end. This makes the box
     * non-empty, so the clear button shows, but it does not start a search.
     */
    private OnClickListener mTextClicker = new OnClickListener() {  
        public void onClick(View v) {  
            TextView key = (TextView) v;  
            if (key != null) {  
                mEditKey.setText(key.getText()); 
                int nCount = mEditKey.length();
                mEditKey.setSelection(nCount);
            }  
        }  
    }; 
	/**
	 * Places one hot key at a random spot inside the pager's visible area. It retries until the
	 * spot overlaps none of the rects already placed on this page, at most MAX_TRIES times (an
	 * area too small for all the keys then keeps the last spot), then records its own rect in
	 * rects under key position.
	 */
	private TextView createTextView(String text, int position, SparseArray<Rect> rects)
    {
		Random ran = new Random();
		Rect rall = new Rect();
	    mViewPager.getLocalVisibleRect(rall);// 当前显示区域
	    Rect rtext = new Rect();

	    final TextView view = new TextView(getActivity());
	    view.setPadding(10, 10, 10, 10);
	    view.setTextAppearance(getActivity(), sFonts[ran.nextInt(sFonts.length)]);
	    view.setTextColor(getResources().getColor(sColors[ran.nextInt(sColors.length)]));
	    view.setText(text);
	    view.getPaint().getTextBounds(text, 0, text.length(), rtext);// 获取文本长宽
	    
	    // getAnimation(sx - dx, sy - dy) starts each word at this centred spot, so words appear to
	    // slide out from the middle.
	    int sx = (rall.width() - rtext.width()) / 2; // 中心点 x
	    int sy = (rall.height() - rtext.height()) / 2;
	
	    int dx = 0;
	    int dy = 0;
	    boolean found = true;
	    // found starts true so at least one spot is drawn; it stays true only while the latest
	    // spot hits an earlier rect.
	    for (int tries = 0; found && tries < MAX_TRIES; tries++)
	    {
	      // For example, with a 600 px wide area and 120 px of text, nextInt(380) plus 50 gives a
	      // left edge of 50 to 429, so the right edge reaches at most 549.
	      dx = ran.nextInt(rall.width() - rtext.width() - PADDING * 2) + PADDING;
	      dy = ran.nextInt(rall.height() - rtext.height() - PADDING * 2) + PADDING;
	      found = false;
	      // SparseArray.get looks up by key, not index; keys here are 0, 1, 2… from
	      // onPageSelected, so key i is also index i.
	      for (int i = 0; i < rects.size(); i++)
	      {
	    	    Rect r = rects.get(i);
		        // Rect.intersects uses strict comparisons, so rects that only share an edge do not
		        // count as overlapping.
		        if (r.intersects(dx, dy, dx + rtext.width(), dy + rtext.height()))
		        {
		          found = true; // 相交 ，则重新选择
		          break;
		        }
	      }
	    }
	    Rect rtext1 = new Rect(dx, dy, dx + rtext.width(), dy + rtext.height());
	    // Recorded under position so later words on this page steer clear of it.
	    rects.append(position, rtext1);
	    
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Top-left gravity makes the margins act as the word's offset from the frame's corner.
	    lp.setMargins(dx, dy, 10, 10);
	    lp.gravity = (Gravity.TOP | Gravity.LEFT);// 左上对齐
	    view.setLayoutParams(lp);
	    
	    view.setAnimation(getAnimation(sx - dx, sy - dy));
	    return view;
    }
	/**
	 * Slides a view from an offset of (posFromX, posFromY) px back to its laid-out spot over one
	 * second, easing in and out.
	 */
	private static Animation getAnimation(float posFromX, float posFromY)
	{
	    TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, posFromX, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, posFromY, Animation.RELATIVE_TO_SELF, 0);
	    anim.setDuration(1000);
	    anim.setInterpolator(new AccelerateDecelerateInterpolator());
	    return anim;
	}
	
	/**
	 * Same submit rule as the editor action: a blank key only shows a toast; otherwise a result
	 * list for mType opens and the box is cleared.
	 */
	private View.OnClickListener mSearchListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			CMGlobal.HideIME(getActivity(), mEditKey);
			if (mEditKey.getText().toString().trim().length()==0)
	        {
	 			Toast.makeText(getActivity(),getString(R.string.search_empty), Toast.LENGTH_SHORT).show();			        			
        	}
        	else
        	{
        		CMSearchListFragment fr;
        		if (mType==TYPE_QA)
        		{
	        		fr = CMSearchListFragment.newInstance(TYPE_QA, mEditKey.getText().toString().trim(), "");
	        		mEditKey.setText("");        			
        		}
        		else
        		{
	        		fr = CMSearchListFragment.newInstance(mType, mEditKey.getText().toString().trim(), "");
	        		mEditKey.setText("");
        		}
        		((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fr);
 			} 				
		}
	};

	/**
	 * Progress callback from the fragment's own mSearch; nothing is done with it.
	 */
	@Override
	public void OnUpdateDataProgress(int nPercent)
	{

	}

	/**
	 * Finish callback from the fragment's own mSearch; nothing is done with it.
	 */
	@Override
	public void OnUpdateDataFinish(int Result)
	{

	}
	
	/**
	 * Result-list adapter with its own CMSearch that reports back to it. SearchData starts a
	 * query, and OnUpdateDataFinish ends the loading state and shows a toast for the result.
	 */
	private class SearchAdapter extends ItemAdapter implements IMUpdateDataListener,OnItemClickListener
	{
		private boolean mbLoading = false;
		private CMSearch mSearch = new CMSearch(this);
		public SearchAdapter(CMSearchFragment c)
		{
			super(c.getActivity(), "");
		}
		
		void SearchData(String sKey)
		{
			// mbLoading stops a second query until OnUpdateDataFinish clears it.
			if (mbLoading) return;
			
			CMGlobal gl = CMGlobal.getInstance();
			// Needs both a key and the browser flag from CMGlobal; if either is null, nothing is
			// searched.
			if (sKey == null || gl.mBrowserUIData.sFlag == null) return;
			
			// The inherited content handler becomes this CMSearch if none is set yet.
			if (mContenthandler==null) mContenthandler = mSearch;
			
			// Search's return value becomes the loading flag, so a call that returns false leaves
			// the next search free to start.
			mbLoading = mSearch.Search(gl.mBrowserUIData.sFlag, sKey);
			
			notifyDataSetChanged();
		}
		
		CMSearch GetSearch()
		{
			return mSearch;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent){}

		@Override
		public void OnUpdateDataFinish(int Result)
		{
			// Loading ends before the activity check, so a result that arrives after detach still
			// frees the next search.
			mbLoading = false;
			notifyDataSetChanged();
			
			if (getActivity()==null) return;
			
			// 0 shows nothing; 4 shows the no-results toast; 8 shows the network error naming the
			// search; any other code shows the bare network error.
			if (Result == 0 || Result == 4)
			{
				if (Result == 4)
				{
					Toast.makeText(getActivity(), getString(R.string.searchempty), Toast.LENGTH_SHORT).show();
				}  
			}
			else if (Result == 8)
			{
				Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)),Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The clicked item is read through mListSearch's adapter and handed to SelectItem.
			TBrowserItem e = (TBrowserItem)mListSearch.getAdapter().getItem(position);
			SelectItem(e);
		}
		
	}
	
	
	/**
	 * Pages the hot-key words. Each page starts as an empty FrameLayout tagged with its index, and
	 * words are added only when onPageSelected fills it.
	 */
	class MyAdapter extends PagerAdapter implements OnPageChangeListener
	{
		private ArrayList<String> mList = new ArrayList<String>();
		int index = 0;
		public void addItem(String v)
		{
			mList.add(v);			
		}
		
		public void clear()
		{
			mList.clear();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			final FrameLayout frame = new FrameLayout(getActivity());
			frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// The tag lets onPageSelected find this frame again through findViewWithTag(position).
			frame.setTag(position);
			((ViewPager) container).addView(frame);
			return frame;
		}

		@Override
		public int getCount()
		{
			// Rounds up: 17 words give 2 + 1 = 3 pages, 16 give 2, and none give 0.
			int n = mList.size() / PAGE_SIZE;
			return n + (mList.size() % PAGE_SIZE > 0 ? 1 : 0);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels)
		{
			
		}

		@Override
		public void onPageSelected(final int position)
		{
			final int pos = position;
			// Null when the pager has not built that page yet; nothing is drawn then.
			final FrameLayout frame = (FrameLayout)mViewPager.findViewWithTag(position);
			if (frame!=null)
			{
				frame.post(new Runnable() {
					
					@Override
					public void run()
					{
						 // Old words are removed first, so each selection redraws the page with
						 // fresh random spots and colours.
						 frame.removeAllViews();
				        SparseArray<Rect> rects = new SparseArray<Rect>();
				        int start = pos * PAGE_SIZE;
				        // For example, page 2 of 19 words gives start 16; 19 - 16 = 3 is not above
				        // 8, so end is 19.
				        int end = mList.size() - start > PAGE_SIZE ? start + PAGE_SIZE : mList.size();

				        for (int i = start, k = 0; i < end; i++)
				        {
				            // k restarts at 0 on each page, so rect keys run 0, 1, 2… as
				            // createTextView's overlap loop expects.
				            TextView v = createTextView(mList.get(i), k++, rects);
				            frame.addView(v);
				            v.setOnClickListener(mTextClicker); 
				        }
				        mAdapter.notifyDataSetChanged();
					}
				});
			}

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			
		}
	}
}
