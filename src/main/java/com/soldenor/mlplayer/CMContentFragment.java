/*
 * Shows a list of browser items for one category. newInstance packs the title, id and flag into
 * the arguments, and onActivityCreated binds a ContentAdapter and asks it to load that flag and
 * id. The adapter builds a CMBrowser with itself as the listener, so the browser's finish callback
 * refreshes the rows and reports the result through the fragment. Taps are handed to the adapter's
 * SelectItem.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

public class CMContentFragment extends BaseFragment
{
	private ContentAdapter mContentAdapter = null;
	private ListView mListView = null;


	public static CMContentFragment newInstance(String stitle, String sid, String sflag)
	{
		CMContentFragment f = new CMContentFragment();
		Bundle args = new Bundle();
		args.putString("title", stitle);
		args.putString("id", sid);
		args.putString("flag", sflag);
		f.setArguments(args);
        return f;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_content, container, false);
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		setRightNaviNone();
		
		if (mContentAdapter == null)
		{
			// Created only when null, so the adapter and its loaded data outlive a recreated view.
			mContentAdapter = new ContentAdapter(getActivity(), "");
		}

		// The list is looked up in the activity's view hierarchy, not through getView().
		mListView = (ListView)getActivity().findViewById(R.id.listContent);
		mListView.setAdapter(mContentAdapter);
		mListView.setOnItemClickListener(mClicklistener);
		
		String title = getArguments().getString("title");
		if (title != null) setTitle(title);
		mContentAdapter.LoadContent(getArguments().getString("flag"), getArguments().getString("id"));
	}
	
	@Override
	public void onDestroyView()
	{
		if (mListView != null)
		{
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}
	
	public class ContentAdapter extends ItemAdapter
	implements IMCommon.IMUpdateDataListener
	{
		public ContentAdapter(Context context, String tag)
		{
			super(context, tag);
		}
		
		public void LoadContent(String stype, String sid)
		{
			// Without both type and id no request is made and the list stays as it is.
			if (stype == null || sid == null) return;
			// One CMBrowser is created and then reused for every later load and RequestMore call.
			if (mContenthandler == null) {mContenthandler = new CMBrowser(this);}
			CMBrowser mBrowser = (CMBrowser)mContenthandler;
			mBrowser.Request(stype, sid);
			notifyDataSetChanged();
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent)
		{
		
		}

		public void OnUpdateDataFinish(int Result)
		{
			if (CMContentFragment.this.getView() == null) return;
			notifyDataSetChanged();
			if (Result == 0 || Result == 4)
			{
				// Result 4 sets the category-empty message as toastStr before showCallbackMsg
				// reports the result.
				if (Result == 4) CMContentFragment.this.toastStr = mInflater.getContext().getString(R.string.category_empty);
			}
			CMContentFragment.this.showCallbackMsg(Result);
		}
		
		public boolean hasMoredata()
		{
			CMBrowser mBrowser = (CMBrowser)mContenthandler;
			return !mBrowser.IsEnd();
		}
		
		/**
		 * Asks for more only while the browser is not at its end, and notifies only when
		 * RequestMore reports that a request started.
		 */
		public void RequestMore()
		{
			if (hasMoredata())
			{
		        CMBrowser mBrowser = (CMBrowser)mContenthandler;
		        if (mBrowser.RequestMore()) this.notifyDataSetChanged();
			}
		}
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			if (mContentAdapter != null)
			{
				mContentAdapter.SelectItem((TBrowserItem)mListView.getAdapter().getItem(position));
			}
		}
	};
}
