package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One message of a conversation. jid names the conversation (the partner or the room); an admin
 * message of a group carries its AdminMessage.
 */
@DatabaseTable(tableName = "message")
public class CMMessage {
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(index = true)
	public String jid;
	/**
	 * The sender: a jid, or the nickname in a room.
	 */
	@DatabaseField(columnName = "sender")
	public String from;
	@DatabaseField
	public String body;
	@DatabaseField
	public boolean mine;
	/**
	 * The conversation is a group room.
	 */
	@DatabaseField
	public boolean room;
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date timestamp;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public AdminMessage admin;

	public CMMessage() {
	}
}
