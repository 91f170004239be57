/*
 * Shows the downloaded courses held by the CMCourseDownload singleton as an expandable list, with
 * one group per course and one child row per courseware item, and lets the user start, pause,
 * delete and open them. The adapter takes a snapshot of the downloader's items when it is built,
 * listing the highest index first, and keeps each group's downloader index in step when a group is
 * deleted. A timer thread posts a message every two seconds to a handler on the main thread, which
 * redraws the list so status text and icons follow the downloader's live state. Opening an item
 * goes through load, which picks a viewer from the courseware's MIME type.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CMCourseDownloadFragment extends BaseFragment {
	
	/**
	 * Created only when the list is built and stays null when there are no downloads, which is why
	 * onDestroyView checks it.
	 */
	private MyHandler mHandle = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_coursedownload, container, false);

		return v;
	}
	
	/**
	 * Handles messages on the looper of the thread that builds it, which is the main thread in
	 * onActivityCreated, so the timer thread can ask for a redraw without touching views itself.
	 * The adapter is held weakly so that a pending message does not keep it alive after the view
	 * is gone.
	 */
	static class MyHandler extends Handler {
		private WeakReference<CMCourseDownloadAdapter> mOuter;
		
		public MyHandler(CMCourseDownloadAdapter adapter) {
			mOuter = new WeakReference<CMCourseDownloadAdapter>(adapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CMCourseDownloadAdapter mAdapter = mOuter.get();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public static CMCourseDownloadFragment newInstance(Bundle args) {
		CMCourseDownloadFragment fragment = new CMCourseDownloadFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Falls back to the default string resource when no title argument is given or when it is
		// empty.
		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
    	}
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.mydownload);
		} else {
			setTitle(mTitle);
		}
		setLeftBack();
		setRightNaviNone();
		
		CMCourseDownload load = CMCourseDownload.GetInstance();
		// With no downloads only the empty layout is shown, and the list, adapter, handler and
		// timer are never created.
		if ( load.GetItemCount() <= 0 ) {
			getEmptyLayout(1).setVisibility(View.VISIBLE);
		} else {
			mList = (ExpandableListView) getView().findViewById(R.id.list);
			registerForContextMenu(mList);
			
			mAdapter = new CMCourseDownloadAdapter();
			mList.setAdapter(mAdapter);
			
			mHandle = new MyHandler(mAdapter);
			// The timer is not a daemon thread. Its first tick comes after 2000 ms and then one
			// every 2000 ms until onDestroyView cancels it.
			mTimer = new Timer(false);
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick only sends a message; the redraw runs in MyHandler on the main
					// thread, because the adapter must not be notified from the timer thread.
					Message message = new Message();      
			        message.what = 1;
			        mHandle.sendMessage(message);
				}
				
			}, 2000, 2000);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Pending redraw messages are dropped and the timer is stopped so that no refresh reaches
		// the adapter after its views are torn down.
		if (mHandle != null) {
			mHandle.removeCallbacksAndMessages(null);
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Id 1 is the only menu action, and onContextItemSelected matches it.
		menu.add(0, 1, 0, com.emm.sdk.R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		
		// A long press on a child row still yields its group position, so delete removes the whole
		// course. A position with no group gives -1 and is ignored.
		int nsel = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
		if ( nsel >= 0 ) {
			switch (item.getItemId()) {
			case 1:
				mAdapter.remove(nsel);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
        return false;
	}

	@SuppressWarnings("unused")
	private class AdapterCourseItem {
		CMCourseInfo info;
		TClassItem item;
		ArrayList<TCoursewareItem> items;
		int index;							//标记
	}
	
	private class CMCourseDownloadAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    	private ArrayList<AdapterCourseItem> mArray = new ArrayList<AdapterCourseItem>();;
    	
    	private final CMCourseDownload mDownloader;
    	
    	private LayoutInflater mInflater;
    	
    	/**
    	 * Reads the downloader items from the last index down to 0, so group 0 holds the highest
    	 * index; with 3 items the groups carry indices 2, 1 and 0. Each course's courseware is
    	 * copied into items in its own order, so child position j is courseware j.
    	 */
    	public CMCourseDownloadAdapter() {
    		mDownloader = CMCourseDownload.GetInstance();
    		mInflater = LayoutInflater.from(getActivity());
    		
    		int nCount = mDownloader.GetItemCount();
    		for (int i=nCount-1; i>=0; i--) {
    			AdapterCourseItem item = new AdapterCourseItem();
    			item.info = new CMCourseInfo();
    			item.index = i;
    			item.items = new ArrayList<TCoursewareItem>();
    			mDownloader.GetItem(i, item.info);
    			
    			item.item = new TClassItem();
    			item.info.GetClassItem(item.item);
    			int nCountware = item.info.CoursewareCount();
				for (int j=0; j<nCountware; j++) {
					TCoursewareItem itemware = new TCoursewareItem();
					item.info.GetCourseware(j, itemware);
					item.items.add(itemware);
				}
    			mArray.add(item);
    		}
    	}
    	
    	/**
    	 * Groups above pos hold higher downloader indices, and these shift down by one once pos's
    	 * item is deleted, so they are decremented first. For example, with indices 2, 1, 0 and
    	 * pos 1, group 0 becomes 1, downloader index 1 is deleted, and 1, 0 remain. The caller
    	 * must still notify the list.
    	 */
    	public void remove(int pos) {
    		for (int i=0; i<pos; i++) {
    			AdapterCourseItem item = (AdapterCourseItem)getGroup(i);
    			item.index--;
    		}
    		AdapterCourseItem obj = (AdapterCourseItem)getGroup(pos);
    		mDownloader.Delete(obj.index);
			mArray.remove(obj);
			if (mDownloader.GetItemCount() <= 0) {
				getEmptyLayout(1).setVisibility(View.VISIBLE);
			}
    	}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			AdapterCourseItem item = mArray.get(groupPosition);
			return item.items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.li_courseware, parent, false);
			}
			
			AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
			TCoursewareItem itemware = (TCoursewareItem)getChild(groupPosition, childPosition);
			// Status and completion lookups take the downloader index, not the group position.
			int index = item.index;
			
			TextView text = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
			TextView textdate = (TextView) convertView.findViewById(R.id.textdate);
			TextView detail = (TextView) convertView.findViewById(R.id.detail);
			ImageButton but = (ImageButton) convertView.findViewById(R.id.play);
			LinearLayout downlinear = (LinearLayout)convertView.findViewById(R.id.downlinear);

			text.setText(itemware.GetTitle());
			textdate.setText(itemware.GetPubdate());
			detail.setText(String.format(getString(R.string.course_down), mDownloader.GetStatusText(index, childPosition)));
			// The positions go in the row's tag because recycled rows are bound again. The click
			// handler reads them back rather than using the values captured here.
			int[] positions = {groupPosition, childPosition};
			downlinear.setTag(positions);

			// The play icon itself takes no clicks. Only a completed courseware's row opens it,
			// through load, with the child position as the courseware index.
			but.setClickable(false);
			boolean bComp = mDownloader.isComplete(index, childPosition);
			if ( bComp ) {
				WebImageCache.getInstance().loadBitmap(but, null, R.drawable.li_play);
				downlinear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int[] positions = (int[]) v.getTag();  
				        int groupPosition = positions[0];  
				        int childPosition = positions[1];  
				        
						AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
						load(item.info, childPosition);
					}
				});
				but.setVisibility(View.VISIBLE);
			} else {
				WebImageCache.getInstance().loadBitmap(but, null, R.drawable.li_download);
				// The row of an unfinished courseware has its click listener cleared so that a
				// recycled row cannot open it.
				downlinear.setOnClickListener(null);
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			AdapterCourseItem item = mArray.get(groupPosition);
			return item.items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			
			if (convertView == null) {

			convertView = mInflater.inflate(R.layout.li_course, parent, false);
			}
			
			AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
			int index = item.index;
			
			TextView text = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
			TextView detail = (TextView) convertView.findViewById(R.id.detail);
			ImageView expand = (ImageView) convertView.findViewById(R.id.expand);
			TextView downsize = (TextView) convertView.findViewById(R.id.downsize);
			
			downsize.setText(String.valueOf(item.items.size()));
			
			text.setText(item.item.GetTitle());
			detail.setText(String.format(getString(R.string.course_down), mDownloader.GetStatusText(index)));
			if (isExpanded) {
				// This arrow is replaced below when the status is 1, 2 or 4, where the same view
				// becomes the start and pause button.
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowdown);
			} else {
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowright);
			}
			// mPlayPauseListener finds its course through the group position kept in this tag.
			expand.setTag(groupPosition);
			expand.setVisibility(View.VISIBLE);
			int status = mDownloader.Status(item.index);
			// 1: downloading, 2/4: can be started, 3: finished
			if ( status == 1)
			{
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.li_pause);
				expand.setOnClickListener(mPlayPauseListener);
			}
			else if (status == 2 || status == 4)
			{
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.li_download);
				expand.setOnClickListener(mPlayPauseListener);
			}
			else if (status == 3)
			{
				if (isExpanded) {
					WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowdown);
				} else {
					WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowright);
				}
				// A finished course shows the plain arrow again and loses the start and pause
				// listener.
				expand.setOnClickListener(null);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; taps on a child are handled by the downlinear listener
			// set in getChildView.
			return false;
		}

		@Override
		public void onGroupExpand(int groupPosition) {

		}

		@Override
		public void onGroupCollapse(int groupPosition) {
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			return false;
		}
		
		/**
		 * Acts on the course whose group position is in the view's tag, and reads its status again
		 * at tap time instead of using the status the row was drawn with. Stop takes no index,
		 * while Start takes the course's downloader index, and the pause icon is shown only if
		 * Start returns true. Status 3 opens courseware 0.
		 */
		private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				AdapterCourseItem item = (AdapterCourseItem)getGroup(pos);
				
				int status = mDownloader.Status(item.index);
				if (status == 1) {
					mDownloader.Stop();
					WebImageCache.getInstance().loadBitmap((ImageView)v, null, R.drawable.li_download);
				} else if (status == 3) {
					load(item.info, 0);
				} else if (status == 2 || status == 4) {
					if (mDownloader.Start(item.index)) {
						WebImageCache.getInstance().loadBitmap((ImageView)v, null, R.drawable.li_pause);
					}
				}
			}
		};
	}
	
	private ExpandableListView mList = null;
	private CMCourseDownloadAdapter mAdapter = null;
	
	private Timer mTimer = null;
	/**
	 * Opens one courseware of a course in a viewer chosen by its MIME type, using the class item's
	 * type when the courseware has none. HTML, WML and PDF go to the in-app browser, 3mv video and
	 * 3ma or aac audio go to CMVideoUI, Flash goes to CMFlashUI when it is enabled, and any other
	 * type only shows a toast.
	 */
	private void load(CMCourseInfo info, int coursepos) {
		TCoursewareItem courseitem = new TCoursewareItem();
		// When coursepos is out of range, GetCourseware fails and nothing opens.
		if ( !info.GetCourseware(coursepos, courseitem) ) {
			return;
		}
		
		TClassItem item = new TClassItem();
		info.GetClassItem(item);
		
		String sClassId = item.GetID();
		String sFlag = item.GetFlag();
		String sTitle = courseitem.GetTitle();
		String sUrl = courseitem.GetUrl();
		String sType = courseitem.GetType();
		String sClasswareId = courseitem.GetID();
		String orientation = courseitem.GetOrientation();
		boolean sClasswareIsrate = courseitem.GetIsRated();
		if (sType == null || sType.length() <= 0) {
			sType = item.GetType();
		}
		if (sType.equalsIgnoreCase("text/html") || sType.equalsIgnoreCase("text/vnd.wap.wml")
				|| sType.equalsIgnoreCase("application/pdf")) {
			String url = "";
			String sEntryfilepath = CMCourseDownload.GetInstance().GetEntryFilePath(sClasswareId);
			if (sType.equalsIgnoreCase("application/pdf")) {
				url = CMCourseDownload.GetInstance().GetLocalFilePath(sClasswareId);
			} else {
				url = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download/" + sClasswareId + "/" + sEntryfilepath;
			}
			
			CMGlobal.getInstance().mWmlUIData.item = courseitem;
			CMGlobal.getInstance().OpenWebBrowser(getActivity(), sTitle, url, sType, sFlag, sClassId, sClasswareId, "", sClasswareIsrate, 0, orientation);
		} else if (sType.equalsIgnoreCase("video/3mv") || sType.equalsIgnoreCase("audio/3ma") || sType.equalsIgnoreCase("audio/aac") ) {
			// The courseware and its rated flag are put into shared CMGlobal fields before the
			// activity starts. Everything else goes in as extras, and the courseware id is also
			// passed as the file name.
			CMGlobal.getInstance().mPlayUIData.item = courseitem;
			CMGlobal.getInstance().mWmlUIData.bool = courseitem.GetIsRated();
			
			Intent result = new Intent();
			result.setClass(getActivity(), CMVideoUI.class);
			result.putExtra("ViedoType", 0);
			result.putExtra("url", sUrl);
			result.putExtra("type", sType);
			result.putExtra("title", sTitle);
			result.putExtra("filename", sClasswareId);
			result.putExtra("sClassId", sClassId);
			result.putExtra("sClasswareId", sClasswareId);
			
			if (!(getActivity() instanceof Activity)) {
				result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getActivity().startActivity(result);
		} else if (sType.equalsIgnoreCase("application/x-shockwave-flash")) {
			if (CMGlobal.getInstance().IsFlashEnabled() != true) {
				Toast.makeText(getActivity(), getString(R.string.notflash), Toast.LENGTH_SHORT).show();
				return;
			}

			// The Flash path stores the class item rather than the courseware item, and its URL is
			// first passed through FormatUrlBySID.
			CMGlobal.getInstance().mFlashUIData.item = item;
			Intent result = new Intent();
			result.putExtra("com.soldenor.mlplayer.CMWmlUI.title", sTitle);
			CMGeneral wml = new CMGeneral();
			sUrl = wml.FormatUrlBySID(sUrl);
			result.putExtra("com.soldenor.mlplayer.CMWmlUI.url", sUrl);
			result.putExtra("com.soldenor.mlplayer.CMWmlUI.type", sType);
			result.setClass(getActivity(), CMFlashUI.class);
			getActivity().startActivity(result);
		} else {
			Toast.makeText(getActivity(), getString(R.string.nottype), Toast.LENGTH_SHORT).show();
		}
	}

}
