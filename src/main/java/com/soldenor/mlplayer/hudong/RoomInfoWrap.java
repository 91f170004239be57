package com.soldenor.mlplayer.hudong;

import com.soldenor.mlplayer.business.TMyTrainItem;

import java.io.Serializable;

/**
 * The chat room of a training class: its room jid and title.
 */
public class RoomInfoWrap implements Serializable {
	private static final long serialVersionUID = 1L;

	public String roomJid;
	public String title;
	public String trainId;

	public RoomInfoWrap(TMyTrainItem item) {
		roomJid = XmppConnection.getInstance().getRoomJid(item.GetRoomID());
		title = item.GetTitle();
		trainId = item.GetID();
	}
}
