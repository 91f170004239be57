package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Users met in chats, by jid. A user not yet cached is read from the database.
 */
public class CMUserList {
	private static CMUserList mInstance = null;
	private final Map<String, CMUser> mUsers = new HashMap<String, CMUser>();

	public static synchronized CMUserList getInstance() {
		if (mInstance == null) {
			mInstance = new CMUserList();
		}
		return mInstance;
	}

	public synchronized void put(CMUser user) {
		mUsers.put(user.jid, user);
	}

	/**
	 * Returns null for a jid that was never stored.
	 */
	public synchronized CMUser get(String jid) {
		CMUser user = mUsers.get(jid);
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (user == null && helper != null && jid != null) {
			try {
				user = helper.getUserDao().queryForId(jid);
				if (user != null) {
					mUsers.put(jid, user);
				}
			} catch (SQLException e) {
				Log.e("CMUserList", "query user", e);
			}
		}
		return user;
	}

	public synchronized void clear() {
		mUsers.clear();
	}
}
