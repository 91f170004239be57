/*
 * Shows a searchable contact list backed by one CMContacts object, which is built with this
 * fragment as its update listener. On open it loads recent contacts. Each edit in the search field
 * runs a quick search, and the search button or keyboard action runs a trimmed search. The inner
 * adapter reads rows straight from that shared CMContacts object, so OnUpdateDataFinish only has
 * to call notifyDataSetChanged. The "selectmode" argument decides what a tap does, and a long
 * press offers calling or messaging the contact.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMContactsFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener,IMCommon.IMUpdateDataListener
{
	private CMContacts mContacts = new CMContacts(this);
	private ContactsAdapter mAdapter = null;
	private XListView mList = null;
	private Button mBut=null ;
	private AutoCompleteTextView mName = null;
	private LinearLayout contactLinear = null;
	/**
	 * Stays 0 unless the arguments carry "selectmode". onItemClick handles 0, 1, 2 and 5, so any
	 * other value makes a tap do nothing.
	 */
	private int mSelectMode = 0;	
	/**
	 * Menu item IDs added in onCreateContextMenu and compared again in onContextItemSelected.
	 */
	private final static int CMD_PHONE=1;
	private final static int CMD_SHORTMSG=2;
	private String mTitle=null;
	private Bundle bd;
	ImageButton mBtnClear;
	LinearLayout mEditLayout;
	
	/**
	 * Writes "selectmode" into the caller's bundle rather than a copy, so bd must not be null. Any
	 * other keys in it, such as "title", travel along as arguments.
	 */
	public static CMContactsFragment newInstance(Bundle bd,int SelectMode)
	{
		CMContactsFragment f = new CMContactsFragment();
		bd.putInt("selectmode", SelectMode);
		f.setArguments(bd);
		return f;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_expert_search, container, false);
				return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		bd = getArguments();
		if (bd != null)
		{
			mSelectMode = bd.getInt("selectmode", 0);
			mTitle=getArguments().getString("title");
		}
		else mSelectMode=0;
		// Modes 1 and 5 get fixed titles. Every other mode uses the "title" argument, falling back
		// to the contacts string when it is missing or empty.
		if(mSelectMode == 1) setTitle(R.string.askexpert);
		else if(mSelectMode==5) setTitle(R.string.selectpersion);
		else
		{
				if(mTitle==null || mTitle.length() ==0) setTitle(R.string.contacts);
				else setTitle(mTitle);
		}
		setLeftBack();
		setRightNaviNone();
		
		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);
		contactLinear=(LinearLayout)getView().findViewById(R.id.discription);
		contactLinear.setVisibility(View.VISIBLE);
		mEditLayout=(LinearLayout)  getView().findViewById(R.id.editLayout);
		mBtnClear = (ImageButton)mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});
		mBtnClear = (ImageButton)getView().findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});
		// The clear button starts hidden; afterTextChanged shows it once the field has text and
		// hides it again when the field is emptied.
		mBtnClear.setVisibility(View.GONE);
		getView().findViewById(R.id.back).setVisibility(View.GONE);
		
		// The clear listeners above only dereference mName when clicked, so assigning it after
		// them is enough.
		mName = (AutoCompleteTextView)getView().findViewById(R.id.edit);
		// Mirrors onClick: an empty trimmed key only shows a toast. Otherwise the search button
		// stays disabled until OnUpdateDataFinish enables it again, and returning true consumes
		// the action.
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	        	CMGlobal.HideIME(getActivity(), mName);
		    	String sKey = mName.getText().toString().trim();
		    	if(sKey.length() == 0)
		    	{
		    		Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		mBut.setEnabled(false);
		    		RequestSearch();
		    	}
		    	return true;
	        }
	    });
		
		mName.addTextChangedListener(new TextWatcher()
		{
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Keeps the current text for QuikeRequestSearch, which afterTextChanged calls
					// right after this.
					temp=s;
				}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field reloads recent contacts and shows the description panel
				// again. Any other text triggers a quick search on every single edit.
				if(s.length() == 0) {
					mAdapter.loadata();
					contactLinear.setVisibility(View.VISIBLE);
					mBtnClear.setVisibility(View.GONE);
				}
				else{
					//显示x
					mBtnClear.setVisibility(View.VISIBLE);
					QuikeRequestSearch();
				}
				
			}
				
		});

		mList = (XListView)getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		mList.setOnItemClickListener(this);
		// Pull-to-load is on and pull-to-refresh is off; the adapter's onLoadMore asks for the
		// next page.
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		mList.setEmptyView(getEmptyLayout(1));
		// Registering makes a long press on a row open onCreateContextMenu.
		registerForContextMenu(mList);
		mAdapter = new ContactsAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setXListViewListener(mAdapter);
		// Recent contacts are shown before any search has been made.
		mAdapter.loadata();
		
		mBut=(Button)getView().findViewById(R.id.Btnsearch);  
		mBut.setOnClickListener(this);  
	}
	
	@Override
	public void onDestroyView()
	{
		if (mList != null)
		{
			unregisterForContextMenu(mList);
			mList.setAdapter(null);
			mList = null;
		}
		super.onDestroyView();
		// Cancel runs after the view is torn down; OnUpdateDataFinish also returns early once
		// getView() is null.
		if (mContacts != null) mContacts.Cancel();
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Reading through mList.getAdapter() keeps the position consistent with any header view
		// the list wraps around mAdapter.
		TContactsItem item = (TContactsItem)mList.getAdapter().getItem(position);
		if (item != null)
		{
			switch(mSelectMode)
			{
			case 0:
				CMPersonInfoFragment fragment=CMPersonInfoFragment.newInstance(item.GetJid(), false, item);
				((BaseActivity)getActivity()).ShowDialogFragment(fragment); 
				break;
			// Modes 5 and 1 save the contact as recent, return its name and ID in a bundle under
			// "name", then close.
			case 5:
			case 1:
				mContacts.addRecentContact(item);	// 加入最近联系人
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("expertName", item.GetName());
				bundle.putString("expertId", item.GetID());
				intent.putExtra("name", bundle);
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
				finish();
				break;
			// Mode 2 returns only the ID, under "id".
			case 2:
			{
				Intent data = new Intent();
				data.putExtra("id", item.GetID());
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK, data);
				finish();
			}
				break;
			}
			

		}
	}

	
	public void onClick(View v)
	{
		CMGlobal.HideIME(getActivity(), mName);
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0)
		{
			Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
		}
		else
		{
			mBut.setEnabled(false);
			RequestSearch();
		}
	}

	/**
	 * Trims the key, while QuikeRequestSearch sends the raw text. Both hide the description panel.
	 */
	private void RequestSearch() {
		String sKey = mName.getText().toString().trim();
		mContacts.QuickSearch(sKey);
		contactLinear.setVisibility(View.GONE);
		CMGlobal.HideIME(getActivity(), mName);
	}
	private CharSequence temp;//输入框当前文本
	private void QuikeRequestSearch() {
		mContacts.QuickSearch(temp.toString());
		contactLinear.setVisibility(View.GONE);
	}
	
	/**
	 * cancelWait runs before the view check, so the wait indicator is dismissed even after the
	 * view is gone. The button and both list indicators are only touched while the view exists.
	 */
	public void OnUpdateDataFinish(int Result)
	{
		cancelWait();
		if (this.getView() == null) return;
		mBut.setEnabled(true);
		mList.stopRefresh();
		mList.stopLoadMore();
		// Only results 0 and 4 refresh the rows; every result is still reported through
		// showCallbackMsg.
		if (Result == 0 || Result == 4)
		{
			mAdapter.notifyDataSetChanged();
		}
		showCallbackMsg(Result);
		
		
	}
	
	public void OnUpdateDataProgress(int nPercent) 
	{
		
	}
	
	private class ContactsAdapter extends BaseAdapter
	implements  XListView.IXListViewListener
	{
		protected LayoutInflater mInflater = null;
		
		public ContactsAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * getRecentContacts refills the shared CMContacts object that getCount and getItem read
		 * from.
		 */
		public void loadata()
		{
			mContacts.getRecentContacts();
			this.notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			{
				// A recycled view is reused only when its ID matches the contact row layout;
				// otherwise a fresh row is inflated.
				if (convertView == null || convertView.getId() != R.id.lstitem_contact)
				{
					convertView = mInflater.inflate(R.layout.li_contact, parent, false);
				}
				ImageView image = (ImageView)convertView.findViewById(R.id.leftimage);
				TextView name = (TextView)convertView.findViewById(R.id.name);
				TextView phone = (TextView)convertView.findViewById(R.id.phone);
				TextView org = (TextView)convertView.findViewById(R.id.org_dep);
				TContactsItem item = (TContactsItem)getItem(position);
				
				//头像
				WebImageCache.getInstance().loadBitmap(image, item.GetIcon(), 
						R.drawable.image_defuser);
				
				//名字
				name.setText(item.GetName());
				
				//手机号
				phone.setText(item.GetMobilenumber());
				
				//组织
				org.setText(item.GetOrg()+" "+ item.GetDep());
			}
			return convertView;
		}
		
		@Override
		public int getCount() 
		{
			// With no contacts object the list reports zero rows and shows the empty view.
			return mContacts == null? 0 : mContacts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The ID equals the position; onContextItemSelected relies on this to map back to a
			// row.
			return position;
		}

		/**
		 * Pull-to-refresh is disabled, so this only stops the indicator.
		 */
		public void onRefresh()
		{	
			mList.stopRefresh();
		}
		
		public void onLoadMore()
		{
			// The button is disabled and the wait indicator appears only when a request actually
			// started.
			if (mContacts.RequestMore()) 
			{
				mBut.setEnabled(false);
				startWait();
			}
		}
		
		public boolean hasMore()
		{
			// Load-more stays available until CMContacts reports its end.
			return mContacts!=null && !mContacts.IsEnd();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CMD_PHONE, 0, R.string.makecall);
		menu.add(0, CMD_SHORTMSG, 0, R.string.sendmsg);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null)
		{
			// The list adapter's getItemId returns the adapter position, because ContactsAdapter
			// uses position as its ID, and that position then indexes mAdapter.
			TContactsItem adr = (TContactsItem) mAdapter.getItem((int)mList.getAdapter().getItemId(info.position));
			if (adr != null)
			{
				String sPhone = adr.GetPhonenumber();
				String sMobile = adr.GetMobilenumber();
				// Without either number only a toast appears. Otherwise both call and SMS prefer
				// the landline number and use the mobile number only when the landline is empty.
				if (sPhone.length() <= 0 && sMobile.length() <= 0)
				{
					Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
				}
				else if (item.getItemId() == CMD_PHONE)
				{
					if (sPhone.length() > 0) CMGlobal.getInstance().MakeCall(getActivity(), sPhone);
					else CMGlobal.getInstance().MakeCall(getActivity(), sMobile);
				}
				else if (item.getItemId() == CMD_SHORTMSG)
				{		
					if (sPhone.length() > 0) CMGlobal.getInstance().OpenSMSG(getActivity(), sPhone);
					else CMGlobal.getInstance().OpenSMSG(getActivity(), sMobile);
				}
			}
		}
		// The superclass result is returned even when an item was handled here.
		return super.onContextItemSelected(item);
	}
	
}
