/*
 * Shows a question-and-answer list screen whose title bar, menus and pager depend on the type
 * passed through newInstance. onActivityCreated reads the arguments and sets up the title, the
 * right-hand menu and, for TYPE_ALL, the category popup, then binds MyAdapter to the pager. Each
 * page is a CMQAListInnerFragment whose QAAdapter fetches through a CMQAList. On every load it
 * reads mType, mCategory and cmqaCategoryId back from this parent fragment, so changing those
 * fields redirects the next load. Reloads are requested by showing the list's refresh header;
 * LoadData is reached from onRefresh, and results arrive in OnUpdateDataFinish.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/*
 * 问答列表.
 */
public class CMQAListFragment extends BaseFragment 
{
	/**
	 * Callers pass TYPE_ALL or TYPE_MY. TYPE_CATEGORY makes the page read the "category" argument.
	 * TYPE_QUESTIONBYCATEGORY is the type the category popup switches to.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_MY = 1;
	public static final int TYPE_CATEGORY = 2;
	public static final int TYPE_QUESTIONBYCATEGORY = 3;
	/**
	 * Shared category source. It is only assigned in the TYPE_ALL branch, so it stays null for the
	 * other types, which is why onDestroyView checks it.
	 */
	private CMQACategory cmqaCategory;
	/**
	 * A null value means "all categories". LoadData reads it for TYPE_QUESTIONBYCATEGORY, and the
	 * popup compares against it to detect reselecting the active entry.
	 */
	private String cmqaCategoryId;
	private SmartTabLayout rbgTab = null;
	
	
    @SuppressWarnings("deprecation")
	public static CMQAListFragment newInstance(int nType, String sCategory, String title) 
    {
    	CMQAListFragment f = new CMQAListFragment();

        Bundle bd = new Bundle();
        bd.putInt("type", nType);
        bd.putString("title", title);
        // A null or empty category is not stored, so getString("category") later returns null for
        // it.
        if( sCategory != null && sCategory.length() > 0 )
        	bd.putString("category", sCategory);
        
        f.setArguments(bd);
        return f;
    }
	
    /**
     * Index of the visible page. The ask result and category reloads go to the inner fragment at
     * this index.
     */
    private int mCurCheckPosition = 0;
	private int mType = TYPE_ALL;
	private String mCategory = new String();
	private MyAdapter mAdapter = null;
	private ViewPagerCustom mViewPager = null;
	private RadioGroup.OnCheckedChangeListener mTabBarCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() 
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{
			if (mAdapter != null) 
			{
				// Maps the checked button to its child index; for example, the third button
				// selects page 2.
				mCurCheckPosition = group.indexOfChild(group.findViewById(checkedId));
				mViewPager.setCurrentItem(mCurCheckPosition);
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// Created before any view exists, using the child fragment manager so pages are children
		// of this fragment; getParentFragment in the pages relies on that.
		mAdapter = new MyAdapter(getChildFragmentManager());
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
		View v = inflater.inflate(R.layout.ui_qalist, container, false);
	    return v;
    }
    
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Looked up here rather than in onCreateView because getView only returns the inflated
		// layout after onCreateView has finished.
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerQA);
		
		Bundle bd = getArguments();
		// Without arguments none of the setup below runs, and the pager gets no adapter.
		if( bd != null )
		{
			mType = bd.getInt("type");
			
			String mTitle = bd.getString("title");
			if( mType == TYPE_ALL )
			{
				if (mTitle == null || mTitle.length() == 0)
					setTitle(R.string.allquestion);
				else 
					setTitle(mTitle);
				
				setTitleDrawable(R.drawable.top_ic_qaspread);
				
				setTitleOnclickListener(new View.OnClickListener() 
	        	{
					@Override 
	                public void onClick(View v) 
	                {
						// Categories are re-requested only when none are loaded and no request is
						// running. The arrow switches to the shrink icon, and the dismiss listener
						// set in initpopMenu switches it back.
						if(cmqaCategory.GetItemCount()==0 && !cmqaCategory.IsRunning())
						{
							cmqaCategory.Cancel();
							cmqaCategory.UpdateData();
						}
						setTitleDrawable(R.drawable.top_ic_qashrink);
						showPopCenter();
	                }
	            });
				
				
				setRightNaviImg(R.drawable.top_but_more);
				
				// The menu view and popup are created once per onActivityCreated and reused for
				// each showing; an alpha of 230 out of 255 leaves the background slightly
				// see-through.
				final View view =LayoutInflater.from(getActivity()).inflate(R.layout.pop_qa_right, null);
		        view.getBackground().setAlpha(230);
		        final PopupWindow mPopMenu = new PopupWindow(view,
		                	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        
				mPopMenu.setOutsideTouchable(true);
				mPopMenu.setFocusable(true);
				// A transparent background is set so the outside-touch setting above can dismiss
				// the popup.
				mPopMenu.setBackgroundDrawable(new ColorDrawable(0));

				setRightOnClick(new View.OnClickListener() 
				{
		            @Override 
		            public void onClick(final View v) 
		            {
		        		// The same button toggles the menu: a second tap while it is showing
		        		// closes it.
		        		if(mPopMenu.isShowing())
		        			mPopMenu.dismiss();
		        		else
		        		{
		        			mPopMenu.showAsDropDown(v, 0, 15);
		        			mPopMenu.update();
		        			
			        		//提问
			                Button qAsk=(Button) view.findViewById(R.id.qaask);
			                // The button listeners are reattached on every showing, replacing the
			                // previous ones with equivalent handlers.
			                qAsk.setOnClickListener(new View.OnClickListener() 
			                {
			                	public void onClick(View v) 
			                	{
			                		mPopMenu.dismiss();
			                		
			                		CMGeneral genral = new CMGeneral();
									// When offline, a toast is shown instead of opening the ask
									// screen.
									if( genral.IsOffline() )
									{
										Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.quesqa)), Toast.LENGTH_SHORT).show();
									}
									else 
									{
										BaseFragment fragment = CMQAAskFragment.newInstance();
				                		// The current page receives the ask result under request
				                		// code 3, which its onFragmentResult handles by resetting
				                		// to all questions and reloading.
				                		CMQAListInnerFragment listener = (CMQAListInnerFragment) mAdapter.getItem(mCurCheckPosition);
				                		((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 3,listener);
									}
			                		
			        			}
			                });
			                
			                //我的问答
			                Button qMy = (Button) view.findViewById(R.id.qamy);
			                qMy.setOnClickListener(new View.OnClickListener() 
			                {
			                	public void onClick(View v) 
			                {
			                		mPopMenu.dismiss();
			                		
			                		// Type 1 is TYPE_MY, so this opens a second list with the
			                		// three "my" tabs.
			                		BaseFragment fragment = CMQAListFragment.newInstance(1,null,null);
				                	((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			                		
			        			}
			                });
			                
			                //查找问答
			                Button qSearch = (Button) view.findViewById(R.id.qasearch);
			                qSearch.setOnClickListener(new View.OnClickListener() 
			                {
			                	public void onClick(View v) 
			                	{
			                		mPopMenu.dismiss();
			                		
			                		CMSearchFragment fragment = CMSearchFragment.newInstance(CMSearchFragment.TYPE_QA);
									((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
									
			        			}
			                });
		        		}
		            }
		        });
				
				setLeftBack();
				
				// TYPE_ALL has a single page, so the tab strip is hidden.
				rbgTab.setVisibility(View.GONE);

				cmqaCategory = CMQACategory.GetInstance();
				// The listener is set on the shared instance. Results arriving after this view is
				// gone are dropped by the getView check.
				cmqaCategory.SetListener(new IMCommon.IMUpdateDataListener()
				{
					@Override
					public void OnUpdateDataProgress(int nPercent) 
					{
						
					}
					
					@Override
					public void OnUpdateDataFinish(int Result) 
					{
						if( getView() == null )
							return;
						
						// On success the popup list is rebuilt with the "all" entry first,
						// followed by each trimmed top-category title, so popup position p > 0
						// maps to top item p - 1.
						if( Result == 0 )
						{ 
							List<String> list = new ArrayList<String>();
							list.add(getResources().getString(R.string.allseletor));
							for(int i=0;i<cmqaCategory.TopItemCount();i++)
							{
								list.add(cmqaCategory.GetTopItem(i).GetCategoryTitle().toString().trim());
							}
							updatePopCenter(list);
						}
						else
						{
							// The toast uses the literal 0, the value of Toast.LENGTH_SHORT.
							Toast.makeText(getActivity(), getString(R.string.networkerr), 0).show();
						}
					}
				});
				// A fetch is started only when nothing is cached; initpopMenu then fills the popup
				// from whatever is already loaded, which may be just the "all" entry.
				if(cmqaCategory.GetItemCount()==0)
				cmqaCategory.UpdateData(); 
				
				
				initpopMenu();
			}
			else if( mType == TYPE_MY )
			{
				setTitle(R.string.myqa);
				
				setLeftBack();
			
				setRightNaviImg(R.drawable.top_button_search);
				setRightOnClick(new View.OnClickListener() 
				{
					@Override 
	                public void onClick(View v) 
	                {
						CMSearchFragment fragment = CMSearchFragment.newInstance(CMSearchFragment.TYPE_QA);
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
	                }
	            });
				
				rbgTab.setVisibility(View.VISIBLE);
			}
			else if( mType == TYPE_CATEGORY )
			{
				// TYPE_CATEGORY keeps the default title bar and only records the category that
				// LoadData passes to GetByCategory.
				mCategory = bd.getString("category");
			}

			// Runs for every type once arguments exist; the page count comes from
			// MyAdapter.getCount.
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(mCurCheckPosition);

			rbgTab.setViewPager(mViewPager);
		}
	}
	
	public void onDestroyView() 
	{
		if( mViewPager != null )
		{
			// Detaching the adapter lets the pager release its pages. Cancelling the category
			// request stops its listener from running for a destroyed view.
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		
		if( cmqaCategory != null )
		{
			cmqaCategory.Cancel();
		}
		
		super.onDestroyView();
	}

    public void onDestroy() 
    {
        super.onDestroy();
    }

	/**
	 * Keeps its own list of created pages so a position maps to one fragment instance.
	 */
	private class MyAdapter extends FragmentPagerAdapter 
	{
		public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		
		private int[] ids = {R.string.quesqa,R.string.answqa,R.string.pvqa};
		
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		private Fragment newItem(int position) 
		{
			Fragment fg = CMQAListInnerFragment.newInstance(CMQAListFragment.this, position);			
			return fg;
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			Fragment f;
			// Returns the cached page if there is one; otherwise it pads the list with nulls up to
			// the position and creates the page. For example, an empty list and getItem(2) gives
			// [null, null, page2]. Repeated calls with one position therefore return the same
			// instance, which the ask and category handlers rely on.
			if( mFragments.size() > position )
			{
				f = mFragments.get(position);
				if( f != null )
				{
					return f;
				}
			}
			
			while( mFragments.size() <= position )
			{
				mFragments.add(null);
			}
			
			f = newItem(position);
			mFragments.set(position, f);
				
			return f;
		}

		@Override
		public int getCount() 
		{
			// Three pages for TYPE_MY (questions, answers, attention) and one page otherwise.
			return mType==TYPE_MY?3:1;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{	
			// Titles index ids by page position and are shown only for TYPE_MY; other types return
			// an empty title.
			return mType!=TYPE_MY?"":getString(ids[position]);
		}
	}

	/**
	 * Holds a row's child views on the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		ImageView leftimage;
		ImageView qaimage;
		TextView name;
		TextView question;
		TextView pv;
		TextView answer;
		TextView value;
		TextView pubdate;
		TextView resolve;
		TextView category;
		View view;
	}
	
	/**
	 * One page of the pager. mPosition selects which TYPE_MY list it loads, and it acts as the
	 * result listener for the detail and ask screens.
	 */
	public static class CMQAListInnerFragment extends PageFragment implements BaseActivity.OnFragmentResultListener 
	{
		public CMQAListInnerFragment()
		{
			super();
		}
		
		public CMQAListInnerFragment(BaseFragment parent,int position)
		{
			super(parent);	
			mPosition = position;
		}
		
		public static CMQAListInnerFragment newInstance(BaseFragment parent,int position) 
		{
			CMQAListInnerFragment f = new CMQAListInnerFragment(parent,position);
	        return f;
	    }
	    
		int mPosition = 0;
		private XListView mlistView = null;
		private CMQAList mContenthandler = null;
		/**
		 * Set when onSelected cannot load yet; onActivityCreated checks it and loads once the list
		 * exists and is still empty.
		 */
		private boolean mNeedLoad = false;
	    
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	    {
			View v = inflater.inflate(R.layout.list, container, false);
		    return v;
	    }
	    
	    public void onDestroyView() 
	    {
	    	// The running request is cancelled before the list is torn down.
	    	if( mContenthandler != null )
	    	{
	    		mContenthandler.Cancel();
	    	}

	    	if (mlistView != null)
	    	{
	    		mlistView.setAdapter(null);
	    		mlistView = null;
	    	}
	    	
	    	super.onDestroyView();
		}
	    
		public void onActivityCreated(Bundle savedInstanceState) 
		{
			super.onActivityCreated(savedInstanceState);
			
			mlistView = (XListView) getView().findViewById(R.id.list);
			// The same adapter serves as list adapter, data listener and pull-to-refresh listener,
			// so both refresh and load-more route through it.
			mAdapter = new QAAdapter(getActivity());
			mlistView.setAdapter(mAdapter);
			mlistView.setOnItemClickListener(mClicklistener);
			
			mlistView.setXListViewListener(mAdapter);
			mlistView.setPullLoadEnable(true);
			mlistView.setPullRefreshEnable(true);
			mlistView.setEmptyView(getEmptyLayout(1));
			
			// The load is posted so it runs after the view is laid out; clearing the flag first
			// keeps it from repeating.
			if( mNeedLoad == true && mAdapter.getCount() <= 0 )
			{
				mNeedLoad = false;
				
				getView().post(new Runnable()
				{
					@Override
					public void run() 
					{
						mAdapter.isRefresh = false;
						if( mlistView != null )
							mlistView.showHeadViewForRefresh();
					}
				});	
			}
		}
		
		@Override
		protected void emptyRefresh() 
		{
			// Shows the refresh header before the base class handles the empty-view refresh.
			mlistView.showHeadViewForRefresh();
			super.emptyRefresh();
		}
		
		@Override
		public void onPause() 
		{
			super.onPause();
			
			// Requests are cancelled and the wait indicator hidden while paused; onResume
			// re-registers the adapter as listener and redraws from whatever the handler already
			// holds.
			if (mContenthandler != null)
			{
				mContenthandler.Cancel();
				cancelWait();
			}
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			if (mContenthandler != null)
			{
				mContenthandler.SetListener(mAdapter, null, null);
				mAdapter.notifyDataSetChanged();				
			}
		}
		
		private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View v, int position,	long id) 
			{	
				// Clicks before the first load have nothing to open.
				if( mAdapter == null || mContenthandler == null )
					return;
				
				BaseFragment fragment;
				
				// The position is resolved through the list view's own adapter rather than
				// mAdapter, so it is counted the same way the list view counts it.
				TQAItem item = (TQAItem) mlistView.getAdapter().getItem(position);
				if( item != null )
				{
					// The detail screen reads the handler and item from this global; request code
					// 1 makes onFragmentResult redraw the list when the detail screen returns.
					CMGlobal.getInstance().mQaUIData.qaList = mContenthandler;
					CMGlobal.getInstance().mQaUIData.item = item;
					
					fragment = CMQDetailFragment.newInstance(item.GetID());
					
					((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,1,CMQAListInnerFragment.this);	
				}
			}
		};
		
		public QAAdapter mAdapter = null;
		public class QAAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener, XListView.IXListViewListener
		{		
			LayoutInflater mInflater = null;
			public boolean isRefresh = false;
			
			public QAAdapter(Context c)
			{
				mInflater = LayoutInflater.from(c);
			}
			
			public int getCount()
			{
				// The count stays 0 until LoadData creates the handler, so the list asks for no
				// items before then.
				return mContenthandler == null ? 0 : mContenthandler.size();
			}

			public Object getItem(int position) 
			{
				TQAItem item = mContenthandler.get(position);
				// Every lookup also calls Refresh on the item, including the lookups from getView
				// and from click handlers.
				mContenthandler.Refresh(item);
				return item;
			}

	        public long getItemId(int position) 
	        {
	            return position;
	        }

	        public View getView(final int position, View convertView, ViewGroup parent) 
	        {
	        	final TQAItem item;
	        	final ViewHolder holder;
	        	
		        // A new row is inflated and tagged with its holder; a recycled row reuses the
		        // holder from its tag.
		        if (convertView == null)
		        {
		        	convertView = mInflater.inflate(R.layout.li_qalist, null);
		        	
	        		holder = new ViewHolder();
	                holder.leftimage = (ImageView) convertView.findViewById(R.id.leftimage);
	                holder.qaimage = (ImageView) convertView.findViewById(R.id.qaimage);
	                holder.name = (TextView) convertView.findViewById(R.id.name);
		            holder.question = (TextView) convertView.findViewById(R.id.question);
		            holder.pv = (TextView) convertView.findViewById(R.id.pv);
		            holder.answer = (TextView) convertView.findViewById(R.id.answer);
		            holder.value = (TextView) convertView.findViewById(R.id.value);
		            holder.pubdate = (TextView) convertView.findViewById(R.id.pubdate);
		            //解决
		            holder.resolve = (TextView) convertView.findViewById(R.id.resolve);
		            holder.view =convertView.findViewById(R.id.vsolve);
		            //问答分类标题
		            holder.category=(TextView)convertView.findViewById(R.id.qacategorytext);
	                convertView.setTag(holder);
		        }
		        else
		        {
		            holder = (ViewHolder) convertView.getTag();
		        }

		        item = (TQAItem) getItem(position);
		        // A null item hides its row and drops the divider height to 0; OnUpdateDataFinish
		        // restores it to 1.
		        if (item == null) 
		        {
		        	convertView.setVisibility(View.GONE);
		        	
					mlistView.setDividerHeight(0);
				} 
		        else 
		        {	
		        	holder.category.setText(item.GetQcategorytitle());
		        	// The thumbnail is hidden for a null or empty URL. Tapping it opens
		        	// GetPic_url, not the thumbnail URL.
		        	if( item.GetThumburl() == null || item.GetThumburl().equals(""))
		        		holder.qaimage.setVisibility(View.GONE);
		        	else
		        	{
		        		holder.qaimage.setVisibility(View.VISIBLE);
		        		WebImageCache.getInstance().loadBitmap(holder.qaimage, item.GetThumburl(), 0);
		        	}
		        	holder.qaimage.setOnClickListener(new View.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				TQAItem item = (TQAItem)getItem(position);
		    		
		    				BaseFragment fragment=CMQdeletImageFragement.newInstance(item.GetPic_url());
		    				((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
		    			}
		    		});
		        	// The resolved label and its container are shown together and hidden together.
		        	if( item.GetIsresolved() == true )
		        	{
		        		holder.view.setVisibility(View.VISIBLE);
		        		holder.resolve.setVisibility(View.VISIBLE);
		        		holder.resolve.setText(getString(R.string.qaresolved));
		        	}
		        	else 
		        	{
		        		holder.view.setVisibility(View.GONE);
		        		holder.resolve.setVisibility(View.GONE);
		        	}
					if (item != null) 
					{
						WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetQuestioner_icon(), R.drawable.image_defuser);
						holder.name.setText(item.GetQuestioner_fullname());
						holder.question.setText(item.GetQuestion());
	
						// Each count is its label followed by a space and the number; for example,
						// a PV of 12 gives the qapv text followed by " 12".
						String str = new String();
						str = getString(R.string.qapv);
						str += " " + item.GetPV();
						holder.pv.setText(str);
	
						str = getString(R.string.answerda);
						str += " " + item.GetAnswercount();
						holder.answer.setText(str);
						
						// The value badge appears only for positive values; 0 or less hides it.
						if( item.GetValue() > 0 )
						{
							str = String.valueOf(item.GetValue());
							holder.value.setVisibility(View.VISIBLE);
							holder.value.setText(str);
						}
						else
						{
							holder.value.setVisibility(View.GONE);
						}
						holder.pubdate.setText(item.GetPubdate());
					}
				}
	            
	            return convertView;
	        }

			@Override
			public void OnUpdateDataProgress(int nPercent) 
			{

			}
			
			@Override
			public void OnUpdateDataFinish(int Result) 
			{
				// Results for a page whose view is destroyed are ignored.
				if(CMQAListInnerFragment.this.getView()== null)
					return;

				cancelWait();

				if( mlistView != null )
					mlistView.setDividerHeight(1);
				
				// Both the refresh header and the load-more footer are stopped because the
				// callback does not say which kind of request finished.
				notifyDataSetChanged();
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
				
				showCallbackMsg(Result);
			}
			
			public void LoadData(boolean bRefresh)
			{
				// Read on every load, so the type and category set by the popup or by the ask
				// result take effect immediately.
				CMQAListFragment fragment = (CMQAListFragment) getParentFragment();
				
				// The handler is created once and reused for later loads; this adapter becomes its
				// listener.
				if( mContenthandler == null )
				{
					mContenthandler = new CMQAList();
					mContenthandler.SetListener(this, null, null);
					mContenthandler.SetRequestType(1);
				}
				
				// Example: TYPE_MY on page 1 calls GetMyAnswer. A TYPE_MY position outside 0 to 2
				// requests nothing.
				switch( fragment.mType )
				{
				case TYPE_ALL:
					{
						mContenthandler.GetNew();
						break;
					}
				case TYPE_MY:
					{
						if( mPosition == 0 )
							mContenthandler.GetMyQuestion();
						else if( mPosition == 1 )
							mContenthandler.GetMyAnswer();
						else if( mPosition == 2 )
							mContenthandler.GetMyAttention();
						
						break;
					}
				case TYPE_CATEGORY:
					{
						mContenthandler.GetByCategory(fragment.mCategory);
						break;
					}
				case TYPE_QUESTIONBYCATEGORY:
					{
						mContenthandler.GetAllQAByCategoryId(fragment.cmqaCategoryId);
						break;
					}
				}
				
				// Redraws right away with the handler's current contents; the fetched data arrives
				// later in OnUpdateDataFinish.
				notifyDataSetChanged();
			}
			
			@Override
			public void onRefresh() 
			{
				// isRefresh is set only after LoadData has started the request.
				LoadData(true);
				isRefresh = true;
			}

			@Override
			public void onLoadMore() 
			{
				// Does nothing before the first LoadData has created the handler.
				if( mContenthandler != null )
					mContenthandler.RequestMore();
			}

			@Override
			public boolean hasMore() 
			{
				return mContenthandler != null && mContenthandler.IsEnd() == false;
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) 
		{
			// Code 1 returns from the detail screen, so the list is only redrawn. Code 3 returns
			// from the ask screen: on RESULT_OK the parent is reset to all questions with no
			// category and the page reloads.
			if( requestCode == 1 )
			{
				mAdapter.notifyDataSetChanged();
			}
			else if( requestCode == 3 )
			{
				CMQAListFragment listFragment = (CMQAListFragment) getParentFragment();
				
				if( resultCode == Activity.RESULT_OK )
				{
					if( listFragment.mType != TYPE_ALL )
					{
						setTitle(R.string.allquestion);
						listFragment.mType = TYPE_ALL;
					}
					listFragment.cmqaCategoryId = null;
					
					loadData();
				}
			}
		}
		
		public void loadData()
		{
			// Without a view or list there is nothing to show the refresh header on, and the call
			// is dropped.
			if( getView() == null || mlistView == null )
				return;
			
			mlistView.showHeadViewForRefresh();
		}

		public void onSelected() 
		{
			// Also sets mNeedLoad when items are already present, but onActivityCreated still
			// checks for an empty list before loading.
			if( getView() == null || mAdapter == null || mAdapter.getCount() > 0 )
			{
				mNeedLoad  = true;
				return;
			}
			
			mNeedLoad = false;
			
			getView().post(new Runnable()
			{
				@Override
				public void run() 
				{
					mAdapter.isRefresh = false;
					if( mlistView != null )
						mlistView.showHeadViewForRefresh();
				}
			});	
		}
	}
	 /**
	  * Fills the center popup from the categories loaded so far, with "all" at position 0, and
	  * wires the dismiss and item-click handlers.
	  */
	 private void initpopMenu()
     {
	     List<String> list = new ArrayList<String>();
	     list.add(getResources().getString(R.string.allseletor));
	     for(int i=0;i<cmqaCategory.TopItemCount();i++)
		 {
		     list.add(cmqaCategory.GetTopItem(i).GetCategoryTitle().toString().trim());
	     }
	     updatePopCenter(list);
	     setPopCenterOnDismissListener(new PopupWindow.OnDismissListener() 
	     {
			
			@Override
			public void onDismiss()
			{
				// Restores the spread arrow that the title click switched to the shrink icon.
				setTitleDrawable(R.drawable.top_ic_qaspread);
			}
		});
	     
	     setPopCenterItemClickListener(new AdapterView.OnItemClickListener() 
	     {

			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// Selecting the already active category just closes the popup
				if(cmqaCategoryId==null &&position==0)
				{
					dismissPopCenter();
				}
				else if (position!=0&&cmqaCategoryId!=null&&cmqaCategoryId.equals(cmqaCategory.GetTopItem(position-1).GetID())) 
				{
					dismissPopCenter();
				}
				else 
				{
					ListView mListView = (ListView) parent;
					// The new title is the text of the chosen popup entry.
					String qaCategoryName=(String) mListView.getAdapter().getItem(position);
					setTitle(qaCategoryName);
					if(position==0)
					{
						// Changing mType and cmqaCategoryId here redirects the shown page, because
						// LoadData reads both from this fragment on every load.
						// TYPE_QUESTIONBYCATEGORY loads by cmqaCategoryId.
						mType=TYPE_ALL;
						cmqaCategoryId=null;
					}
					else 
					{
						mType=TYPE_QUESTIONBYCATEGORY;
						cmqaCategoryId = cmqaCategory.GetTopItem(position-1).GetID();
					}
					
					// Reloads the visible page so it picks up the new type and category through
					// LoadData.
					CMQAListInnerFragment inerFragment =(CMQAListInnerFragment) mAdapter.getItem(mCurCheckPosition);
					inerFragment.loadData();
					
					dismissPopCenter();
				}
			}
	     });
    }
}
