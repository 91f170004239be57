/*
 * Shows the conversations held by CMChatList, newest first, and opens the one the user taps, or in
 * share mode sends the shared item to it. The adapter keeps no copy of its own: it reads the
 * CMChatList singleton on every call. The fragment listens to that list only between onResume and
 * onPause, and each change notice redraws the rows and the empty view. getShareText turns the
 * share bundle into the message text and is public static, so it can be used without this screen.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 互动: the conversations (CMChatList). Type 1 picks the conversation to share an item with: the
 * bundle describes a course, courseware or news item (flag, model, sid, title) or a question
 * (questionid, question), and the item goes out as a "ulp://goto…" link that CMChatFragment
 * opens.
 */
public class CMInteractiveFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
		AdapterView.OnItemClickListener {
	public static final int TYPE_CHATLIST = 0;
	public static final int TYPE_SHARE = 1;

	private int mType = TYPE_CHATLIST;
	private ListView mListView = null;
	private ChatListAdapter mAdapter = null;

	/**
	 * The share bundle is nested under "share" and is read back only when a conversation is tapped
	 * in share mode.
	 */
	public static CMInteractiveFragment newInstance(int type, Bundle bundle) {
		CMInteractiveFragment f = new CMInteractiveFragment();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putBundle("share", bundle);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mType = getArguments().getInt("type", TYPE_CHATLIST);
		setTitle(mType == TYPE_SHARE ? getString(com.emm.sdk.R.string.share) : getString(R.string.contacts));
		setLeftBack();
		setRightNaviNone();
		mListView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new ChatListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Load returns at once when the list was already built for this login or when there is no
		// database yet, so calling it on every creation is cheap.
		CMChatList.getInstance().Load();
	}

	@Override
	public void onResume() {
		super.onResume();
		CMChatList.getInstance().addListener(this);
		CMMyGroup.getInstance().refresh();
		// Redrawing here picks up changes made while paused, because no listener was registered
		// then.
		updateList();
	}

	@Override
	public void onPause() {
		CMChatList.getInstance().removeListener(this);
		super.onPause();
	}

	private void updateList() {
		mAdapter.notifyDataSetChanged();
		// The empty view may be absent; then only the rows are refreshed.
		View empty = getEmptyLayout(1);
		if (empty != null) {
			empty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Notices can still arrive after the view is gone, and updating the list then would touch
		// destroyed widgets.
		if (getView() != null) {
			updateList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the list's adapter counts its header and footer too
		CMChatList.ChatItem item = (CMChatList.ChatItem) parent.getAdapter().getItem(position);
		if (item == null) {
			return;
		}
		if (item.isAdmin) {
			// Admin messages cannot receive a share, so tapping them in share mode does nothing.
			if (mType != TYPE_SHARE) {
				((BaseActivity) getActivity()).PushFragmentToDetails(
						CMAdminMessageFragment.newInstance(CMChatList.getInstance().indexOf(item.jid)));
			}
			return;
		}
		// Room stays null when the room is not among the joined rooms; outside share mode that tap
		// then opens nothing.
		RoomInfoWrap room = null;
		if (item.isRoom) {
			for (RoomInfoWrap r : CMMyGroup.getInstance().getRooms()) {
				if (r.roomJid.equals(item.jid)) {
					room = r;
				}
			}
		}
		if (mType == TYPE_SHARE) {
			final String text = getShareText(getArguments().getBundle("share"));
			if (text == null) {
				Toast.makeText(getActivity(), getString(R.string.unknownerror), Toast.LENGTH_SHORT).show();
				return;
			}
			// A room message only goes out when the room is already joined, and the result arrives
			// on the main thread.
			XmppConnection.getInstance().sendMessage(item.jid, text, item.isRoom, new XmppConnection.OnResultListener() {
				@Override
				public void onResult(boolean success) {
					// Skips the toasts when the screen was closed before the send finished.
					if (getView() == null) {
						return;
					}
					if (success) {
						Toast.makeText(getActivity(), getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if (!item.isRoom || room != null) {
			CMChatFragment f = CMChatFragment.newInstance(item.isRoom ? CMChatFragment.TYPE_ROOM : CMChatFragment.TYPE_CHAT,
					item.jid, room);
			((BaseActivity) getActivity()).PushFragmentToDetails(f);
		}
	}

	/**
	 * "[分享] title ulp://goto…?id=…", or null without an id.
	 */
	public static String getShareText(Bundle bd) {
		if (bd == null) {
			return null;
		}
		String questionId = bd.getString("questionid");
		if (questionId != null && questionId.length() > 0) {
			return "[分享] " + bd.getString("question", "") + " ulp://gotoqa?id=" + questionId;
		}
		String sid = bd.getString("sid");
		if (sid == null || sid.length() == 0) {
			return null;
		}
		String link;
		if ("course".equalsIgnoreCase(bd.getString("flag"))) {
			link = bd.getInt("model") == 0 ? "gotoclass" : "gotocourseware";
		} else {
			link = "gotonews";
		}
		return "[分享] " + bd.getString("title", "") + " ulp://" + link + "?id=" + sid;
	}

	private class ChatListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		/**
		 * No year is shown, so a time reads like "03-05 14:20".
		 */
		private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

		ChatListAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return CMChatList.getInstance().size();
		}

		@Override
		public Object getItem(int position) {
			return CMChatList.getInstance().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, which change whenever a conversation moves to the top.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_contact, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.leftimage);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView last = (TextView) convertView.findViewById(R.id.org_dep);
			TextView time = (TextView) convertView.findViewById(R.id.phone);
			CMChatList.ChatItem item = (CMChatList.ChatItem) getItem(position);
			String title = item.title;
			String icon = null;
			// Admin rows get a fixed title. Person rows take their name and picture from the
			// cached user when one is stored. Rooms, and unknown users, keep the stored title and
			// the default picture.
			if (item.isAdmin) {
				title = getString(R.string.adminmessage);
			} else if (!item.isRoom) {
				CMUser user = CMUserList.getInstance().get(item.jid);
				if (user != null) {
					title = user.name;
					icon = user.icon;
				}
			}
			WebImageCache.getInstance().loadBitmap(image, icon, R.drawable.image_defuser);
			// Unread messages are counted after the name, for example "Ann (3)". A count of zero
			// shows the name alone.
			name.setText(item.unread > 0 ? title + " (" + item.unread + ")" : title);
			last.setText(item.lastMsg);
			time.setText(item.time == null ? "" : mFormat.format(item.time));
			return convertView;
		}
	}
}
