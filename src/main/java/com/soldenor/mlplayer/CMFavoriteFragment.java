/*
 * Lists the entries of the CMFavorites singleton newest first and lets the user open or delete
 * them by tap or by context menu. The fragment keeps arrayData, a reversed copy of the favorites,
 * and FavoriteAdapter reads it for every count, item and row. orderTBrowserItem rebuilds that copy
 * after a delete and whenever CMFavorites reports an update through IMUpdateDataListener. The
 * fragment registers itself as that listener in LoadData and onResume and clears the listener in
 * onDestroy.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import java.util.ArrayList;

public class CMFavoriteFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	
	private FavoriteAdapter mFavoriteAdapter = null;
	private ListView mlistView = null;
	/**
	 * Shared with FavoriteAdapter. onDestroy sets it to null, and getCount then reports zero rows.
	 */
	private ArrayList<TBrowserItem> arrayData = new ArrayList<TBrowserItem>();
	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int CMD_SET = 1;
	private static final int CMD_DEL = 2;
	
	public static CMFavoriteFragment newInstance(String title) {
		CMFavoriteFragment fragment = new CMFavoriteFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle extras = getArguments();
		if (extras != null) {
		   	setTitle(extras.getString("title"));
		}
		setLeftBack();
		setRightNaviNone();
		
		CMFavorites fv = CMFavorites.GetInstance();
		// With no favorites only the empty layout shows and the adapter stays null, so onResume
		// and OnUpdateDataFinish then do nothing.
		if ( fv.size() <= 0 ) {
			getEmptyLayout(1).setVisibility(View.VISIBLE);
		} else {
			if (mFavoriteAdapter == null) {
				mFavoriteAdapter = new FavoriteAdapter(getActivity(),"");
			}
			mlistView = (ListView) getView().findViewById(R.id.list);
			mlistView.setOnItemClickListener(mClicklistener);
			registerForContextMenu(mlistView);
			mlistView.setOnCreateContextMenuListener(this);
			
			mFavoriteAdapter = new FavoriteAdapter(getActivity(),"");
			mlistView.setAdapter(mFavoriteAdapter);
			
			mlistView.setEmptyView(getEmptyLayout(1));
			// LoadData fills arrayData; until it runs, the list reports zero rows.
			mFavoriteAdapter.LoadData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers the fragment again as the CMFavorites listener and redraws from the current
		// arrayData; only orderTBrowserItem rebuilds the data itself.
		if (mFavoriteAdapter != null) {
			CMFavorites.GetInstance().SetListener(this);
			mFavoriteAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		CMFavorites.GetInstance().SetListener(null);
		arrayData = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.add(0, CMD_SET, 0, com.emm.sdk.R.string.open);
		menu.add(0, CMD_DEL, 0, com.emm.sdk.R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null)
			return super.onContextItemSelected(item);
		
		CMFavorites fv = CMFavorites.GetInstance();
		if (fv == null) return false;
		
		// Open passes the displayed item to SelectItem. Delete maps the list position back to a
		// CMFavorites index: with 5 favorites and no header views, position 0 removes index 4, the
		// newest entry. The copy is then rebuilt and redrawn.
		if (item.getItemId() == CMD_SET) {
			mFavoriteAdapter.SelectItem((TBrowserItem)mlistView.getAdapter().getItem(info.position));
		} else if (item.getItemId() == CMD_DEL) {
			// the list shows favorites in reverse order
			fv.RemoveItem(fv.size() - 1 - info.position + mlistView.getHeaderViewsCount());
			
			orderTBrowserItem();
			mFavoriteAdapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Updates can arrive after the view is gone or when the list was never built because there
		// were no favorites; both cases are ignored.
		if (getView() == null || mFavoriteAdapter == null) {
			return;
		}
		
		orderTBrowserItem();
		mFavoriteAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			mFavoriteAdapter.SelectItem((TBrowserItem) mlistView.getAdapter().getItem(position));
		}
		
	};
	
	/**
	 * Walks CMFavorites from the last index down to 0 so that the newest entry becomes row 0, and
	 * skips null entries. When CMFavorites has no instance or no entries, arrayData ends up empty.
	 */
	private void orderTBrowserItem() {
		arrayData.clear();
        int size = 0;
        if (CMFavorites.GetInstance() != null)
        	size = CMFavorites.GetInstance().size();
        if (size > 0) {
        	for (int i=size-1; i>=0; i--) {
        		TBrowserItem mItem = CMFavorites.GetInstance().get(i);
        		if (mItem != null) {
        			arrayData.add(mItem);
        		}
        	}
        }
    }

	/**
	 * Adapter over arrayData built on ItemAdapter. The constructor sets the inherited inflater.
	 * LoadData sets the inherited content handler to CMFavorites, registers the fragment as the
	 * listener and builds arrayData.
	 */
	public class FavoriteAdapter extends ItemAdapter {

		public FavoriteAdapter(Context context, String text) {
			super(context, text);
			mInflater = LayoutInflater.from(context);

		}

		public void LoadData() {
			mContenthandler = CMFavorites.GetInstance();
			CMFavorites.GetInstance().SetListener(CMFavoriteFragment.this);
			orderTBrowserItem();
		}

		@Override
		public int getCount() {
			return arrayData == null ? 0 : arrayData.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_course_favorite, null);
				holder = new ViewHolder();
				holder.titlename = (TextView) convertView.findViewById(R.id.textname);
				holder.textdate = (TextView) convertView.findViewById(R.id.textdate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TBrowserItem item = (TBrowserItem)getItem(position);
			holder.titlename.setText(item.GetTitle());
			holder.textdate.setText(item.GetPubdate());
			// Model 1 entries show no trailing tag icon and all other entries show
			// li_curriculumtag. Both branches set the drawable because a recycled row keeps the
			// one it had before.
			if (item.GetModel() == 1) {
				holder.textdate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
			} else {
				holder.textdate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.li_curriculumtag, 0);
			}
			return convertView;
		}

		public class ViewHolder {
			TextView titlename;
			TextView textdate;
		}
	}

}
