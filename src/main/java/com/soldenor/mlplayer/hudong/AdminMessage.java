package com.soldenor.mlplayer.hudong;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * 群管理消息. no is the kind (100 invitation into a group, 101 a user applies to join my group,
 * 102 my application was accepted, 103 refused); status is 0 pending, 1 the group is gone, 2
 * accepted, 3 refused.
 */
@DatabaseTable(tableName = "adminmessage")
public class AdminMessage {
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public int no;
	@DatabaseField
	public String fromid;
	@DatabaseField
	public String fromname;
	@DatabaseField
	public String roomid;
	@DatabaseField
	public String roomname;
	@DatabaseField
	public String reason;
	@DatabaseField
	public int status;

	public AdminMessage() {
	}

	/**
	 * Reads a message body such as {"no":101,"fromid":"u1","fromname":"张三","roomid":"r1",
	 * "roomname":"...","reason":"..."}. Returns null when the body is not an admin message.
	 */
	public static AdminMessage parse(String body) {
		if (body == null || !body.trim().startsWith("{")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (!json.has("no")) {
				return null;
			}
			AdminMessage msg = new AdminMessage();
			msg.no = json.getInt("no");
			msg.fromid = json.optString("fromid");
			msg.fromname = json.optString("fromname", msg.fromid);
			msg.roomid = json.optString("roomid");
			msg.roomname = json.optString("roomname", msg.roomid);
			msg.reason = json.optString("reason");
			msg.status = 0;
			return msg;
		} catch (JSONException e) {
			return null;
		}
	}

	// 刷新状态
	public void Refresh() {
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null && id != 0) {
			try {
				helper.getAdminMessageDao().refresh(this);
			} catch (SQLException e) {
				Log.e("AdminMessage", "refresh", e);
			}
		}
	}

	public void Save() {
		DatabaseHelper helper = XmppConnection.getInstance().getHelper();
		if (helper != null) {
			try {
				helper.getAdminMessageDao().createOrUpdate(this);
			} catch (SQLException e) {
				Log.e("AdminMessage", "save", e);
			}
		}
	}
}
