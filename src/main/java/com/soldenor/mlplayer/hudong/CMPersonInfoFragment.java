/*
 * Shows one contact's details: avatar, sex icon, name, job number, and a list of department, phone
 * and remark rows. The contact either comes in through newInstance or, when that is null, is
 * looked up by the "to" argument through CMContacts; OnUpdateDataFinish then takes the first
 * result and calls intDate to fill the screen. The save button either closes the fragment or
 * records the contact as recent and opens a chat with it. Phone rows carry call buttons whose
 * clicks also record the contact as a recent one before dialling.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;

//显示个人信息
public class CMPersonInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	/**
	 * Contact being shown; intDate reads it, so it must be set by newInstance or by
	 * OnUpdateDataFinish before intDate runs. It is kept in a field, not in the arguments Bundle.
	 */
	private TContactsItem contactsItem;
	/**
	 * Created in onActivityCreated with this fragment as listener; used for the id lookup and for
	 * the recent-contacts list.
	 */
	private CMContacts cmContacts; // 联系人模块

	private ContactItemAdapter mAdapter = null; // 适配器
	private ListView mList = null; // mListView
	/**
	 * Kept hidden until intDate runs, so nothing half-filled shows while the lookup is pending.
	 */
	LinearLayout contentLayout = null;

	/**
	 * One row of the detail list; nType picks the row buttons in ContactItemAdapter: 1 or 3 gives
	 * a call button only, 2 gives SMS and call, any other value gives none.
	 */
	public static class CMContactDetailItem implements Parcelable {
		public String sTitle;
		public String sContent;
		public int nType; // 0默认类型 // 1电话 // 2短信

		public CMContactDetailItem() {
			nType = 0;
		}

		/**
		 * Fields are read back in the same order writeToParcel writes them (title, content, type);
		 * changing one order without the other mixes up the fields.
		 */
		public static final Parcelable.Creator<CMContactDetailItem> CREATOR = new Parcelable.Creator<CMContactDetailItem>() {
			public CMContactDetailItem createFromParcel(Parcel in) {
				return new CMContactDetailItem(in);
			}

			public CMContactDetailItem[] newArray(int size) {
				return new CMContactDetailItem[size];
			}
		};

		public CMContactDetailItem(Parcel source) {
			sTitle = source.readString();
			sContent = source.readString();
			nType = source.readInt();
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sTitle);
			dest.writeString(sContent);
			dest.writeInt(nType);
		}

	}

	/**
	 * "to" is only used as the lookup id when item is null; beChat decides what the save button
	 * does.
	 */
	public static CMPersonInfoFragment newInstance(String to,
			boolean beChat, TContactsItem item) {
		CMPersonInfoFragment f = new CMPersonInfoFragment();
		f.setContactsItem(item);
		Bundle b = new Bundle();
		b.putString("to", to);
		b.putBoolean("beChat", beChat);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_personinfo, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		setRightNaviNone();
		setTitle(R.string.person_info);

		mList = (ListView) getView().findViewById(R.id.list); // list
		contentLayout = (LinearLayout) getView().findViewById(com.seldarex.emm.load.R.id.content);
		mAdapter = new ContactItemAdapter(getActivity(), 0); // 设置适配器
		mList.setAdapter(mAdapter);
		
		// Passing this registers the fragment for the OnUpdateDataFinish callback of the lookup.
		cmContacts = new CMContacts(this);

		contentLayout.setVisibility(View.GONE);
		// Without a contact, request it by id and show the wait indicator; intDate then runs from
		// the callback. Otherwise fill the screen at once.
		if (contactsItem == null) {
			cmContacts.RequestById(getArguments().getString("to"));
			startWait();
		} else
			intDate();
		
		
		Button btnSend = (Button)getView().findViewById(R.id.save);
		// Boolean.parseBoolean gives true only for "true" in any case; null or any other text
		// hides the button. The click listener is still attached.
		boolean hasInvi = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if(!hasInvi)
		{
			btnSend.setVisibility(View.GONE);
		}
		
		getView().findViewById(R.id.save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When beChat is true the fragment just closes; otherwise the contact is
						// stored, added to recent contacts if not there yet, and a chat fragment
						// for its jid is pushed.
						if (getArguments().getBoolean("beChat")) 
							finish();
						else
						{
							CMUser.getOrCreateFromDB(contactsItem);
							// 保存到最近联系人
							if (!cmContacts.isAdded(contactsItem)) 
								cmContacts.addRecentContact(contactsItem);
							
							CMChatFragment f = CMChatFragment.newInstance(
									CMChatFragment.TYPE_CHAT, contactsItem.GetJid(), null);

							((BaseActivity) getActivity()).PushFragmentToDetails(f);
						}
					}
				});
	}

	/**
	 * Builds three rows in fixed order: department, phone (type 1), remark. A null or empty value
	 * is replaced by the justempty string, which later hides that row's buttons.
	 */
	private void intDate() {
		
		contentLayout.setVisibility(View.VISIBLE);
		// 初始化联系人详细信息
		ArrayList<CMContactDetailItem> list = new ArrayList<CMContactDetailItem>();

		// 部门
		CMContactDetailItem mcontactDetailItem = new CMContactDetailItem();

		String sDep = contactsItem.GetDep();
		if (sDep == null || sDep.equals(""))
			sDep = getString(R.string.justempty);

		CMContactDetailItem item = new CMContactDetailItem();
		item.sTitle = getString(R.string.dep);
		item.sContent = sDep;
		list.add(item);

		// 电话
		String sMobile = contactsItem.GetPhonenumber();

		// Example: a contact with no number gets the justempty text as content; the row is still
		// type 1, but the check in getView hides its call button.
		if (sMobile == null || sMobile.equals(""))
			sMobile = getString(R.string.justempty);

		item = new CMContactDetailItem();
		item.sTitle = getString(com.emm.sdk.R.string.phone);
		item.sContent = sMobile;
		item.nType = 1; // 电话
		list.add(item);

		// 备注
		String sRemark = contactsItem.GetRemark();

		if (sRemark == null || sRemark.equals(""))
			sRemark = getString(R.string.justempty);

		item = new CMContactDetailItem();
		item.sTitle = getString(R.string.remark);
		item.sContent = sRemark;
		list.add(item);

		// Each add refreshes the list because the adapter was set to notify on change.
		for (int i = 0; i < list.size(); ++i) {
			mAdapter.add(list.get(i));
		}
		// 头像
		WebImageCache.getInstance().loadBitmap(
				(ImageView) getView().findViewById(R.id.leftimage),
				contactsItem.GetIcon(), R.drawable.image_defuserbig);
		//男女
		if(contactsItem.GetSex().equals("女"))
			getView().findViewById(R.id.sex).setBackgroundResource(R.drawable.ic_nv); 
		else
			getView().findViewById(R.id.sex).setBackgroundResource(R.drawable.ic_nan); 
		
		((TextView) getView().findViewById(R.id.dep)).setText(contactsItem
				.GetName());
		((TextView) getView().findViewById(R.id.pos)).setText((contactsItem.GetJobnumber()));
		
		
		
	}

	private class ContactItemAdapter extends ArrayAdapter<CMContactDetailItem> {
		private LayoutInflater mInflater;

		public ContactItemAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			// Makes every add call notifyDataSetChanged, so intDate needs no explicit refresh.
			setNotifyOnChange(true);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the row through the outer mAdapter, which is this same adapter instance.
			CMContactDetailItem item = CMPersonInfoFragment.this.mAdapter
					.getItem(position);
			// Reuses a recycled row view when given one; buttons are reset below for every row, so
			// stale state from a previous row is overwritten.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.li_contactdetail,
						parent, false);

			TextView text = (TextView) convertView
					.findViewById(com.emm.sdk.R.id.text);

			TextView detail = (TextView) convertView.findViewById(R.id.detail);

			Button sms = (Button) convertView.findViewById(R.id.sms);
			Button phone = (Button) convertView.findViewById(R.id.phone);

			text.setText(item.sTitle);
			detail.setText(item.sContent);
			// INVISIBLE keeps the SMS button's space in the layout. The number travels in the
			// button tag, so the click handler dials whatever number the row had when it was
			// bound.
			if (item.nType == 1 || item.nType == 3) {
				sms.setVisibility(View.INVISIBLE);

				phone.setVisibility(View.VISIBLE);
				phone.setTag(item.sContent);
				phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null)
							cmContacts.addRecentContact(contactsItem);

						String sContent = (String) v.getTag();
						CMGlobal.getInstance().MakeCall(getActivity(),
								sContent);
					}
				});
			} else if (item.nType == 2) {
				// Type 2 shows both buttons, each carrying the row's content as its tag.
				sms.setVisibility(View.VISIBLE);
				sms.setTag(item.sContent);
				sms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null)
							cmContacts.addRecentContact(contactsItem);

						String sContent = (String) v.getTag();
						CMGlobal.getInstance().OpenSMSG(getActivity(),
								sContent);
					}
				});

				phone.setVisibility(View.VISIBLE);
				phone.setTag(item.sContent);
				phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null)
							cmContacts.addRecentContact(contactsItem);

						String sContent = (String) v.getTag();
						CMGlobal.getInstance().MakeCall(getActivity(),
								sContent);
					}
				});
			} else {
				// Plain rows such as department and remark show no buttons.
				sms.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}
			// Runs after the type branches and overrides them: a row whose content contains the
			// justempty text loses both buttons whatever its type.
			if (item.sContent.contains(getString(R.string.justempty))) {
				sms.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// A null activity means the fragment is detached, so no UI is touched.
		if (getActivity() != null) {
			cancelWait();
			// Result 0 means the lookup succeeded; the first contact it returned is displayed.
			// showCallbackMsg runs for every result.
			if (Result == 0) {
				contactsItem = cmContacts.get(0);
				intDate();
			}

			showCallbackMsg(Result);
		}
	}

	public void setContactsItem(TContactsItem contactsItem) {
		this.contactsItem = contactsItem;
	}

}
