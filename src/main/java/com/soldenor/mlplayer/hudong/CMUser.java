package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import java.sql.SQLException;

/**
 * A chat partner, kept in the database by jid so chats show names and pictures offline.
 */
@DatabaseTable(tableName = "chatuser")
public class CMUser {
	@DatabaseField(id = true)
	public String jid;
	@DatabaseField
	public String uid;
	@DatabaseField
	public String name;
	@DatabaseField
	public String icon;

	public CMUser() {
	}

	/**
	 * Stores (or updates) the contact and caches it in CMUserList. Without a database the user is
	 * only cached.
	 */
	public static CMUser getOrCreateFromDB(TContactsItem item) {
		CMUser user = new CMUser();
		user.jid = item.GetJid();
		user.uid = item.GetID();
		user.name = item.GetName();
		user.icon = item.GetIcon();
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null && user.jid != null) {
			try {
				helper.getUserDao().createOrUpdate(user);
			} catch (SQLException e) {
				Log.e("CMUser", "save user", e);
			}
		}
		CMUserList.getInstance().put(user);
		return user;
	}
}
