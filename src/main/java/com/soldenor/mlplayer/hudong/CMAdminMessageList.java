package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 群管理消息列表: the admin messages of my groups, loaded once from the database and extended
 * as new ones arrive. The listener hears of loads and arrivals on the main thread.
 */
public class CMAdminMessageList {
	private static CMAdminMessageList mInstance = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<CMMessage> mItems = new ArrayList<CMMessage>();
	private IMCommon.IMUpdateDataListener mListener = null;
	private boolean mLoaded = false;
	/**
	 * True while the admin message screen is in the foreground; arrivals then count as read.
	 */
	private boolean mFlag = false;

	public static synchronized CMAdminMessageList getInstance() {
		if (mInstance == null) {
			mInstance = new CMAdminMessageList();
		}
		return mInstance;
	}

	public void SetListener(IMCommon.IMUpdateDataListener listener) {
		mListener = listener;
	}

	public void setFlag(boolean flag) {
		mFlag = flag;
		if (flag) {
			CMChatList.getInstance().clearUnread(CMChatList.ADMIN_JID);
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * Reads the stored messages on a worker thread. Returns false when there is no database.
	 */
	public boolean Load() {
		final DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper == null) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<CMMessage> list = null;
				int result = 0;
				try {
					list = helper.getMessageDao().queryBuilder().orderBy("timestamp", true).where()
							.eq("jid", CMChatList.ADMIN_JID).query();
				} catch (SQLException e) {
					Log.e("CMAdminMessageList", "load", e);
					result = 1;
				}
				final List<CMMessage> loaded = list;
				final int code = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (CMAdminMessageList.this) {
							mItems.clear();
							if (loaded != null) {
								mItems.addAll(loaded);
							}
							mLoaded = true;
						}
						if (mListener != null) {
							mListener.OnUpdateDataFinish(code);
						}
					}
				});
			}
		}).start();
		return true;
	}

	public synchronized int GetItemCount() {
		return mItems.size();
	}

	public synchronized AdminMessage GetItem(int index) {
		return mItems.get(index).admin;
	}

	public synchronized CMMessage GetItemMsg(int index) {
		return mItems.get(index);
	}

	/**
	 * Stores a new admin message and adds it to the list and to the chat list. Called on the main
	 * thread.
	 */
	public void Add(AdminMessage admin, Date time) {
		admin.Save();
		CMMessage msg = new CMMessage();
		msg.jid = CMChatList.ADMIN_JID;
		msg.from = admin.fromid;
		msg.body = admin.roomname;
		msg.timestamp = time;
		msg.admin = admin;
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null) {
			try {
				helper.getMessageDao().create(msg);
			} catch (SQLException e) {
				Log.e("CMAdminMessageList", "save", e);
			}
		}
		synchronized (this) {
			if (mLoaded) {
				mItems.add(msg);
			}
		}
		CMChatList.getInstance().onMessage(msg, CMChatList.ADMIN_JID);
		if (mFlag) {
			CMChatList.getInstance().clearUnread(CMChatList.ADMIN_JID);
		}
		if (mListener != null) {
			mListener.OnUpdateDataFinish(0);
		}
	}

	/**
	 * Forgets the loaded messages; the next Load reads them again.
	 */
	public synchronized void Close() {
		mItems.clear();
		mLoaded = false;
	}

	/**
	 * Deletes every admin message.
	 */
	public void Clear() {
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null) {
			try {
				helper.getMessageDao().delete(helper.getMessageDao().queryForEq("jid", CMChatList.ADMIN_JID));
				helper.getAdminMessageDao().deleteBuilder().delete();
			} catch (SQLException e) {
				Log.e("CMAdminMessageList", "clear", e);
			}
		}
		synchronized (this) {
			mItems.clear();
		}
	}

	/**
	 * The message text as HTML, with the user and group names in bold.
	 */
	public static String getMessageContent(AdminMessage msg, Context context) {
		if (msg == null) {
			return null;
		}
		String from = "<b>" + (msg.fromname == null ? "" : msg.fromname) + "</b>";
		String room = "<b>" + (msg.roomname == null ? "" : msg.roomname) + "</b>";
		switch (msg.no) {
		case 100:
			return from + " 邀请您加入群 " + room;
		case 101:
			return from + " 申请加入群 " + room;
		case 102:
			return "您加入群 " + room + " 的申请已通过";
		case 103:
			return "您加入群 " + room + " 的申请被拒绝";
		default:
			return context.getString(R.string.adminmessage) + ": " + room;
		}
	}
}
