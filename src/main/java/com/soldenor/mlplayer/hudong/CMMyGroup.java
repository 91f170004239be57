package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的群: the rooms joined in this session. After my membership changes (an invitation or an
 * application accepted) the list is marked for refresh, and the rooms are joined again.
 */
public class CMMyGroup {
	private static CMMyGroup mInstance = null;
	private final List<RoomInfoWrap> mRooms = new ArrayList<RoomInfoWrap>();
	private boolean mShouldBeRefresh = false;

	public static synchronized CMMyGroup getInstance() {
		if (mInstance == null) {
			mInstance = new CMMyGroup();
		}
		return mInstance;
	}

	public synchronized void add(RoomInfoWrap room) {
		for (RoomInfoWrap r : mRooms) {
			if (r.roomJid.equals(room.roomJid)) {
				return;
			}
		}
		mRooms.add(room);
	}

	public synchronized List<RoomInfoWrap> getRooms() {
		return new ArrayList<RoomInfoWrap>(mRooms);
	}

	public synchronized void setShouldBeRefresh(boolean refresh) {
		mShouldBeRefresh = refresh;
	}

	/**
	 * When the list was marked: adds the groups whose invitation I accepted (admin messages 100
	 * with status 2) and joins every room; the mark is cleared.
	 */
	public void refresh() {
		List<RoomInfoWrap> rooms;
		synchronized (this) {
			if (!mShouldBeRefresh) {
				return;
			}
			mShouldBeRefresh = false;
		}
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null) {
			try {
				for (AdminMessage msg : helper.getAdminMessageDao().queryBuilder().where().eq("no", 100).and().eq("status", 2).query()) {
					add(new RoomInfoWrap(msg.roomid, msg.roomname));
				}
			} catch (SQLException e) {
				Log.e("CMMyGroup", "accepted invitations", e);
			}
		}
		synchronized (this) {
			rooms = new ArrayList<RoomInfoWrap>(mRooms);
		}
		for (RoomInfoWrap room : rooms) {
			XmppConnection.getInstance().joinRoom(room, null);
		}
	}

	public synchronized void clear() {
		mRooms.clear();
		mShouldBeRefresh = false;
	}
}
