package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 会话列表: one entry per partner, room, and one for the group admin messages, newest first.
 * Listeners hear of every change on the main thread.
 */
public class CMChatList {
	public static final String ADMIN_JID = "admin";

	public static class ChatItem {
		public String jid;
		public String title;
		public String lastMsg;
		public Date time;
		public int unread;
		public boolean isRoom;
		public boolean isAdmin;
	}

	private static CMChatList mInstance = null;
	private final List<ChatItem> mItems = new ArrayList<ChatItem>();
	private final List<IMCommon.IMUpdateDataListener> mListeners = new ArrayList<IMCommon.IMUpdateDataListener>();
	private boolean mLoaded = false;
	private String mMeIcon = null;

	public static synchronized CMChatList getInstance() {
		if (mInstance == null) {
			mInstance = new CMChatList();
		}
		return mInstance;
	}

	public void addListener(IMCommon.IMUpdateDataListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(IMCommon.IMUpdateDataListener listener) {
		mListeners.remove(listener);
	}

	private void notifyChanged() {
		for (IMCommon.IMUpdateDataListener l : new ArrayList<IMCommon.IMUpdateDataListener>(mListeners)) {
			l.OnUpdateDataFinish(0);
		}
	}

	/**
	 * Builds the conversations from the stored messages (and loads the admin messages), once per
	 * login, before the session brings new ones.
	 */
	public void Load() {
		if (mLoaded) {
			return;
		}
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper == null) {
			return;
		}
		mLoaded = true;
		CMAdminMessageList.getInstance().Load();
		try {
			List<CMMessage> msgs = helper.getMessageDao().queryBuilder().orderBy("timestamp", true).query();
			for (CMMessage msg : msgs) {
				ChatItem item = update(msg, msg.room || msg.mine ? msg.jid : msg.from);
				item.unread = 0;
			}
		} catch (SQLException e) {
			Log.e("CMChatList", "load", e);
		}
		notifyChanged();
	}

	public int size() {
		return mItems.size();
	}

	public ChatItem get(int position) {
		return mItems.get(position);
	}

	public int indexOf(String jid) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).jid.equals(jid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the message's conversation to the top with the message as its last one. Messages from
	 * others count as unread.
	 */
	private ChatItem update(CMMessage msg, String title) {
		int pos = indexOf(msg.jid);
		ChatItem item = pos >= 0 ? mItems.remove(pos) : new ChatItem();
		item.jid = msg.jid;
		item.isAdmin = ADMIN_JID.equals(msg.jid);
		item.isRoom = msg.room;
		if (item.title == null || item.title.length() == 0) {
			item.title = title;
		}
		item.lastMsg = msg.admin != null ? msg.admin.roomname : msg.body;
		item.time = msg.timestamp;
		if (!msg.mine) {
			item.unread++;
		}
		mItems.add(0, item);
		return item;
	}

	/**
	 * A message sent or received; title names the conversation when it is new.
	 */
	public void onMessage(CMMessage msg, String title) {
		update(msg, title);
		notifyChanged();
	}

	public void clearUnread(String jid) {
		int pos = indexOf(jid);
		if (pos >= 0 && mItems.get(pos).unread != 0) {
			mItems.get(pos).unread = 0;
			notifyChanged();
		}
	}

	public void remove(int position) {
		if (position >= 0 && position < mItems.size()) {
			mItems.remove(position);
			notifyChanged();
		}
	}

	/**
	 * My own picture, shown beside my messages.
	 */
	public void updateMeIcon(String url) {
		mMeIcon = url;
		notifyChanged();
	}

	public String getMeIcon() {
		return mMeIcon;
	}

	/**
	 * On exit: the list, and the admin messages, are rebuilt from the database at the next login.
	 */
	public void Close() {
		CMAdminMessageList.getInstance().Close();
		mItems.clear();
		mLoaded = false;
		mMeIcon = null;
		notifyChanged();
	}
}
