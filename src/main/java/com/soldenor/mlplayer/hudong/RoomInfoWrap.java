package com.soldenor.mlplayer.hudong;

import com.soldenor.mlplayer.business.TMyTrainItem;

import java.io.Serializable;

/**
 * A group chat room: a training class's, or a group I joined on an invitation. Its room jid,
 * title and description.
 */
public class RoomInfoWrap implements Serializable {
	private static final long serialVersionUID = 1L;

	public String roomJid;
	public String title;
	public String trainId;
	public String desc;

	public RoomInfoWrap(TMyTrainItem item) {
		roomJid = XmppConnection.getInstance().getRoomJid(item.GetRoomID());
		title = item.GetTitle();
		trainId = item.GetID();
	}

	public RoomInfoWrap(String roomId, String name) {
		roomJid = XmppConnection.getInstance().getRoomJid(roomId);
		title = name;
	}

	/**
	 * The group's id at the server: the room jid's local part.
	 */
	public String getRoomId() {
		return roomJid.substring(0, roomJid.indexOf('@'));
	}
}
