/*
 * Shows the members of a training class (flag 0) or an activity (flag 1) and filters them as the
 * user types. onActivityCreated reads the arguments, wires the search box and list, then asks
 * CMContacts for the member list through the adapter. When a load ends, OnUpdateDataFinish
 * rebuilds itemList from mContacts through addToList. addToList keeps the names that match the
 * search text and puts managers first. The adapter reads only itemList, so any change to the data
 * must go through addToList before the list can show it.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.maxwin.view.XListView;

public class CMMyTrainMemberFragment extends BaseFragment implements View.OnClickListener, IMCommon.IMUpdateDataListener {
	private CMContacts mContacts = new CMContacts(this);
	private ContactsAdapter mAdapter = null;
	private XListView mList = null;
	private AutoCompleteTextView mName = null;
	private LinearLayout contactLinear = null;
	private String trainId = "";
	List<TContactsItem> itemList = null;
	LinearLayout mEditLayout;
	ImageButton mBtnClear;
	 int mflag = 0;
	 

	/**
	 * @param mFlag 0 培训成员，1 活动成员
	 */
	public static CMMyTrainMemberFragment newInstance(String trainId, int mFlag,String mTitle) {
		CMMyTrainMemberFragment f = new CMMyTrainMemberFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", trainId);
		bundle.putInt("flag", mFlag);
		bundle.putString("title", mTitle);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	View v = inflater.inflate(R.layout.ui_expert_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bd = getArguments();
		if (bd != null) {
			trainId = bd.getString("id");
			if (trainId == null)
				trainId = "";
		}
		// mflag later picks which request loadata sends. Any value other than 0 or 1 sends no
		// request.
		mflag = bd.getInt("flag");
		if(bd.getString("title")==null || bd.getString("title").length()==0)
		setTitle(R.string.train_member);
		else
			setTitle(bd.getString("title"));

		setLeftBack();
		setRightNaviNone();
 
		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);
		
		contactLinear = (LinearLayout)getView().findViewById(R.id.discription);
		contactLinear.setVisibility(View.GONE);
		mEditLayout = (LinearLayout)getView().findViewById(R.id.editLayout);
		mBtnClear = (ImageButton)mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});
		mEditLayout.findViewById(R.id.back).setVisibility(View.GONE);
		// The search button does not filter, because addToList already runs on every keystroke.
		// The button only hides the keyboard and warns when the box is empty.
		mEditLayout.findViewById(R.id.Btnsearch).setOnClickListener(this);
		  
		mName = (AutoCompleteTextView) getView().findViewById(R.id.edit);
		mName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mBtnClear.setVisibility(View.GONE);
				} else {
					mBtnClear.setVisibility(View.VISIBLE);
				}
				// Filtering runs on every edit. Clearing the box, whether by the clear button or
				// by hand, passes an empty string, which puts every member back in the list.
				addToList(s.toString());
			}
		});

		 

		mList = (XListView) getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		// With itemList still null, getCount returns 0, so the empty layout shows until the first
		// load has finished.
		mList.setEmptyView(getEmptyLayout(1));
		mAdapter = new ContactsAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setXListViewListener(mAdapter);
		mAdapter.loadata();

	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			unregisterForContextMenu(mList);
			mList.setAdapter(null);
			mList = null;
		}
		super.onDestroyView();
		// Cancelling here stops pending requests once the list is gone. OnUpdateDataFinish also
		// returns early when getView() is null.
		if (mContacts != null) {
			mContacts.Cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		CMGlobal.HideIME(getActivity(), mName);
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();

		if (getView() == null) {
			return;
		}

		mList.stopRefresh();
		mList.stopLoadMore();

		// Results 0 and 4 are both treated as usable data. The list is rebuilt with the text
		// currently in the search box.
		if (Result == 0 || Result == 4) {
			addToList(mName.getText().toString());
			mAdapter.notifyDataSetChanged();
		}

		showCallbackMsg(Result);
	}

	private CharSequence temp;

	// 按输入的关键字过滤成员，管理员排在前面
	private void addToList(String edit) {
		if (itemList == null) {
			itemList = new ArrayList<TContactsItem>();
		}
		itemList.clear();
		TContactsItem item;
		// If mContacts is null, count is 0 and the list is simply left empty.
		int count = (mContacts == null) ? 0 : mContacts.size();
		for (int i = 0; i < count; i++) {
			item = mContacts.get(i);
			if (edit == null || edit.equals("")) {
				itemList.add(item);
			} else if (item.GetName().contains(edit)) {
				itemList.add(item);
			}
		}
		// Collections.sort is stable. Members with the same GetIsManager value therefore keep the
		// order they have in mContacts.
		Collections.sort(itemList, mCompar);
		mAdapter.notifyDataSetChanged();
	}

	private class ContactsAdapter extends BaseAdapter implements XListView.IXListViewListener {

		protected LayoutInflater mInflater = null;

		public ContactsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void loadata() {

			// The request is only started here. The data reaches the list later through
			// OnUpdateDataFinish.
			if (mflag == 0) {

				mContacts.RequestTrainList(trainId);
			} else if (mflag == 1) {

				mContacts.RequestActivityList(trainId);

			} else if (mflag == 2) {

			}

			// This call runs before any data has arrived, so it only redraws what itemList already
			// holds.
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_groupmember, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) WebImageCache.get(convertView, R.id.memberimageview);
				holder.memberName = (TextView) WebImageCache.get(convertView, R.id.membername);
				holder.identity = (TextView) WebImageCache.get(convertView, R.id.identity);
				holder.memberButton = (Button) WebImageCache.get(convertView, R.id.memberbutton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TContactsItem item = (TContactsItem) getItem(position);
			WebImageCache.getInstance().loadBitmap(holder.imageView, item.GetIcon(), R.drawable.image_defuser);
			holder.memberName.setText(item.GetName());
			// Values 5 and 2 both show the manager label. The member button is hidden in both
			// branches.
			if (item.GetIsManager() == 5 || item.GetIsManager() == 2) {
				holder.identity.setText(getString(R.string.groupmanager));
				holder.identity.setVisibility(View.VISIBLE);
				holder.memberButton.setVisibility(View.GONE);
			} else {
				holder.identity.setVisibility(View.GONE);
				holder.memberButton.setVisibility(View.GONE);
				holder.identity.setVisibility(View.GONE);
			}

			// Rows are reused, so the current user's row must clear its listener explicitly.
			// Otherwise it could keep the click handler of another member's row.
			if (!item.GetJid().equals(XmppConnection.getInstance().getMe())) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The item is looked up again at click time from the captured position.
						// The click opens the profile of whatever itemList holds at that index
						// when it is tapped.
						TContactsItem item = (TContactsItem) getItem(position);
						CMPersonInfoFragment f = CMPersonInfoFragment.newInstance(item.GetJid(), false, null);
						((BaseActivity) getActivity()).PushFragmentToDetails(f);

					}
				});
			} else {

				convertView.setOnClickListener(null);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return itemList == null ? 0 : itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList == null ? null : itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onRefresh() {
			// Pull-to-refresh is turned off, so this only resets the header state if it is ever
			// called.
			mList.stopRefresh();
		}

		@Override
		public void onLoadMore() {
			// The wait indicator starts only when a further page was actually requested.
			// OnUpdateDataFinish is what dismisses it.
			if (mContacts.RequestMore()) {
				startWait();
			}
		}

		@Override
		public boolean hasMore() {
			// Load-more stays available until CMContacts reports the end of the list. When
			// mContacts is null, it reports no more.
			return (mContacts == null) ? false : !mContacts.IsEnd();
		}

	};

	private Comparator<TContactsItem> mCompar = new Comparator<TContactsItem>() {
		@Override
		public int compare(TContactsItem lhs, TContactsItem rhs) {
			// Sorts by descending GetIsManager. For example, members with values 0, 5 and 2 end up
			// in the order 5, 2, 0.
			return (lhs.GetIsManager() > rhs.GetIsManager() ? -1 : (lhs.GetIsManager() < rhs.GetIsManager() ? 1 : 0));
		}// end int compar()
	};// end comparetor<>()

	public static class ViewHolder {
		ImageView imageView;
		TextView memberName;
		TextView identity;
		Button memberButton;
	}


}
