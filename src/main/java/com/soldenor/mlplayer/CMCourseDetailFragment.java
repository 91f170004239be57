/*
 * Shows a course subject's details: a header filled from the arguments (title, category, credit,
 * description, image) above a pull-to-refresh list of items from a CMBrowser. The refresh handler
 * creates or reuses the adapter's CMBrowser, points it at the listener field and requests items by
 * subject. The listener then stops the indicators, refreshes the adapter and toasts by result
 * code. The exam button pushes the exam fragment for the subject ID.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TSubjectListiItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMCourseDetailFragment extends BaseFragment {


	private String cmdTitle;
	private String mCmdCategory;
	private String mCmdCredit;
	private String mCmdDescriptiond;
	private String mCmdImg;
	private XListView mListView = null;
	MyAdapter mCourseAdapter;
	/**
	 * Passed as the first argument of RequestBySubject on every refresh.
	 */
	private String requestTag = "course";

	private LinearLayout mHeadView;
	private ImageView mIv_head_icon;
	private TextView mTv_head_title;
	private TextView mTv_head_credit;
	private TextView mTv_head_category;
	private TextView mTv_head_description;

	CMBrowser cb;
	TSubjectListiItem mTSubjectListiItem;
	private Button mExam;
	
	private View mContentView;

	public static CMCourseDetailFragment newInstance(String cmdTitle,
			String cmdID,String cmdCategory,String cmdCredit,String cmdDescription,String cmdImg)
	{
		CMCourseDetailFragment f = new CMCourseDetailFragment();
		Bundle bd=new Bundle();
		bd.putString("cmdTitle", cmdTitle);
		bd.putString("cmdID", cmdID);
		bd.putString("cmdCategory", cmdCategory);
		bd.putString("cmdCredit", cmdCredit);
		bd.putString("cmdDescription", cmdDescription);
		bd.putString("cmdImg", cmdImg);
		f.setArguments(bd);
        return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.list_course_detail, container, false);
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setRightNaviNone();
		setTitle(R.string.course_subject_detail);
		Bundle bd = getArguments();
		// Without arguments nothing is set up, and the layout stays as inflated.
		if(bd!=null){
			cmdTitle = bd.getString("cmdTitle");
			mCmdCategory = bd.getString("cmdCategory");
			mCmdCredit = bd.getString("cmdCredit");
			mCmdDescriptiond = bd.getString("cmdDescription");
			mCmdImg = bd.getString("cmdImg");
			// Final so the exam button and the refresh handler can capture the subject ID.
			final String stredit=bd.getString("cmdID");
			if (mCourseAdapter == null)
			{
				mCourseAdapter = new MyAdapter(getActivity(), "course");
			}
			mListView = (XListView) getView().findViewById(
					R.id.lv_list_course_detail);
			mExam = (Button)getView().findViewById(R.id.startexam);
			mExam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CMSubjectExamFragment f = CMSubjectExamFragment.newInstance(stredit);
					((BaseActivity)getActivity()).PushFragmentToDetails(f); 	
				}
			});
			// Must follow the lookup of mListView, since the header is inflated against it.
			// Following the usual ListView rule, the header is added before setAdapter below.
			initHeadView();
			mListView.addHeaderView(mHeadView);
			
			mListView.setPullRefreshEnable(true);
			// Load-more is off; onLoadMore does nothing and hasMore always reports false.
			mListView.setPullLoadEnable(false);
			

			mListView.setVisibility(View.VISIBLE);
			mListView.setOnItemClickListener(mClicklistener);

			mListView.setXListViewListener(new XListView.IXListViewListener() {
				
				@Override
				public void onRefresh() 
				{
					// SetListener runs on every refresh, so results reach the listener field even
					// when the handler already existed.
					if (mCourseAdapter.mContenthandler == null) {mCourseAdapter.mContenthandler = new CMBrowser(listener);}
					mCourseAdapter.mContenthandler.SetListener(listener, null);
					cb=(CMBrowser) mCourseAdapter.mContenthandler;
					cb.SetRequestType(0);
					cb.RequestBySubject(requestTag,stredit);
					// Paired with cancelWait in the listener's OnUpdateDataFinish.
					startWait();
				}
				
				@Override
				public void onLoadMore() 
				{
					return;
				}
				


				@Override
				public boolean hasMore() {
					return false;
				}
			});

			mListView.setAdapter(mCourseAdapter);

			// Posted so the header is shown as refreshing only after the list has been laid out.
			getView().post(new Runnable() {
				@Override
				public void run() {
					mListView.showHeadViewForRefresh();
				}
			});
		
		}
	}

	// 头视图
	private void initHeadView() {
		// Inflated with the list as parent for its layout params but not attached, since
		// addHeaderView does the attaching.
		mHeadView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_course_detail_head,mListView,false);

		mIv_head_icon = (ImageView) mHeadView.findViewById(R.id.course_head_icon);
		mTv_head_title = (TextView) mHeadView.findViewById(R.id.course_head_title);
		mTv_head_credit = (TextView) mHeadView.findViewById(R.id.course_head_credit);
		mTv_head_category = (TextView) mHeadView.findViewById(R.id.course_head_category);
		mTv_head_description = (TextView) mHeadView.findViewById(R.id.course_head_description);

		WebImageCache.getInstance().loadBitmap(mIv_head_icon, mCmdImg,
				R.drawable.default_new);
		mTv_head_title.setText(cmdTitle);
		mTv_head_credit.setText(mCmdCredit);		
		mTv_head_category.setText(mCmdCategory);
		mTv_head_description.setText(mCmdDescriptiond);

	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			if (mCourseAdapter != null) 
			{
				// Positions include the header view, so the item is read through the list's own
				// adapter rather than mCourseAdapter.
				mCourseAdapter.SelectItem((TBrowserItem) mListView.getAdapter().getItem(position));
			}
		}
	};

	
	private class MyAdapter extends ItemAdapter 
	{

		public MyAdapter(Context context, String tag) 
		{
			super(context, tag);
		}

	}

	IMCommon.IMUpdateDataListener listener = new IMCommon.IMUpdateDataListener() {

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// cancelWait runs before the activity check, so the indicator is cleared even after
			// detaching.
			cancelWait();
			if (getActivity() == null) {
				return;
			}
			if (mListView != null) {
				// The divider height is set on every finish, together with stopping both list
				// indicators.
				mListView.setDividerHeight(1);
				mListView.stopLoadMore();
				mListView.stopRefresh();	
			}
			mCourseAdapter.notifyDataSetChanged();
			// Result 0 is silent and 4 toasts a search failure. Result 8 toasts the network error
			// formatted with the search label, and any other code toasts the plain network error.
			if (Result == 0 || Result == 4) {

				if (Result == 4) {
					Toast.makeText(getActivity(),
							getString(R.string.searchfail), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (Result == 8) {
				Toast.makeText(getActivity(),
						String.format(getString(R.string.networkerr),
								getString(R.string.search)), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.networkerr), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

}
