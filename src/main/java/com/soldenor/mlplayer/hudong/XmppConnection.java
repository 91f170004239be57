package com.soldenor.mlplayer.hudong;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 即时通讯连接: the user's XMPP session. The server, the jid and the password come from the
 * login (CMSettings XMPPHostname, XMPPJid, XMPPPwd). Network work runs on one worker thread;
 * received messages are stored and handed to CMChatList (and admin messages to
 * CMAdminMessageList) on the main thread. Losing the session to another login kicks the user out.
 */
public class XmppConnection {
	private static final String TAG = "XmppConnection";
	private static final int PORT = 5222;
	private static final String RESOURCE = "mlplayer";

	/**
	 * Reports whether a send or a join succeeded, on the main thread.
	 */
	public interface OnResultListener {
		void onResult(boolean success);
	}

	private static XmppConnection mInstance = null;

	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, MultiUserChat> mRooms = new HashMap<String, MultiUserChat>();
	private XMPPTCPConnection mConnection = null;
	private DatabaseHelper mHelper = null;

	public static synchronized XmppConnection getInstance() {
		if (mInstance == null) {
			mInstance = new XmppConnection();
		}
		return mInstance;
	}

	public void setHelper(DatabaseHelper helper) {
		mHelper = helper;
	}

	public DatabaseHelper getHelper() {
		return mHelper;
	}

	/**
	 * My bare jid, as the login gave it.
	 */
	public String getMe() {
		String jid = CMSettings.GetInstance().GetXMPPJid();
		return jid == null ? "" : jid;
	}

	private String getDomain() {
		String me = getMe();
		int at = me.indexOf('@');
		return at >= 0 ? me.substring(at + 1) : CMSettings.GetInstance().GetXMPPHostname();
	}

	/**
	 * A room id without a domain lives on the conference service of my domain.
	 */
	public String getRoomJid(String roomId) {
		if (roomId == null || roomId.contains("@")) {
			return roomId;
		}
		return roomId + "@conference." + getDomain();
	}

	/**
	 * Connects and logs in when needed. Runs on the worker thread; returns null when the server
	 * cannot be reached or refuses the login. The host name may carry a port ("host:port").
	 */
	private synchronized XMPPTCPConnection getConnection() {
		if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
			return mConnection;
		}
		String me = getMe();
		String host = CMSettings.GetInstance().GetXMPPHostname();
		String pwd = CMSettings.GetInstance().GetXMPPPwd();
		if (me.length() == 0 || host == null || host.length() == 0) {
			return null;
		}
		try {
			if (mConnection == null) {
				int colon = host.lastIndexOf(':');
				XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
						.setXmppDomain(getDomain())
						.setHost(colon > 0 ? host.substring(0, colon) : host)
						.setPort(colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : PORT)
						.setUsernameAndPassword(me.contains("@") ? me.substring(0, me.indexOf('@')) : me, pwd)
						.setResource(RESOURCE)
						.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
						.build();
				mConnection = new XMPPTCPConnection(config);
				mConnection.addConnectionListener(mConnectionListener);
				mConnection.addAsyncStanzaListener(mMessageListener,
						new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT, MessageWithBodiesFilter.INSTANCE));
			}
			if (!mConnection.isConnected()) {
				mConnection.connect();
			}
			if (!mConnection.isAuthenticated()) {
				mConnection.login();
			}
			return mConnection;
		} catch (Exception e) {
			Log.e(TAG, "connect " + host, e);
			return null;
		}
	}

	/**
	 * Opens the session in the background, e.g. when the main screen starts; the stored
	 * conversations are loaded first.
	 */
	public void login() {
		CMChatList.getInstance().Load();
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				getConnection();
			}
		});
	}

	public void closeConnection() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final XMPPTCPConnection conn;
				synchronized (XmppConnection.this) {
					conn = mConnection;
					mConnection = null;
					mRooms.clear();
				}
				if (conn != null) {
					conn.removeConnectionListener(mConnectionListener);
					conn.disconnect();
				}
			}
		});
	}

	/**
	 * Sends a chat message, or a room message when the jid is a joined room. A message that went
	 * out is stored and added to its conversation.
	 */
	public void sendMessage(final String to, final String body, final boolean isRoom, final OnResultListener listener) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				XMPPTCPConnection conn = getConnection();
				if (conn != null) {
					try {
						if (isRoom) {
							MultiUserChat muc = mRooms.get(to);
							if (muc != null && muc.isJoined()) {
								muc.sendMessage(body);
								ok = true;
							}
						} else {
							Message msg = conn.getStanzaFactory().buildMessageStanza().to(JidCreate.from(to))
									.ofType(Message.Type.chat).setBody(body).build();
							conn.sendStanza(msg);
							ok = true;
						}
					} catch (Exception e) {
						Log.e(TAG, "send to " + to, e);
					}
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A room echoes my own message back, so only chats store it here.
						if (success && !isRoom) {
							saveMessage(to, getMe(), body, true, false, null);
						}
						if (listener != null) {
							listener.onResult(success);
						}
					}
				});
			}
		});
	}

	/**
	 * Joins a group room under my name; its messages from then on reach CMChatList (the room's
	 * history is not replayed: what came before is in the database). The room's name and
	 * description, as the server has them, go to room.title and room.desc.
	 */
	public void joinRoom(final RoomInfoWrap room, final OnResultListener listener) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				XMPPTCPConnection conn = getConnection();
				if (conn != null && room.roomJid != null) {
					try {
						MultiUserChat muc = mRooms.get(room.roomJid);
						if (muc == null) {
							EntityBareJid jid = JidCreate.entityBareFrom(room.roomJid);
							muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(jid);
							muc.addMessageListener(new RoomListener(room));
							mRooms.put(room.roomJid, muc);
						}
						if (!muc.isJoined()) {
							String me = getMe();
							muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(me.contains("@") ? me.substring(0, me.indexOf('@')) : me))
									.requestNoHistory().build());
						}
						RoomInfo info = MultiUserChatManager.getInstanceFor(conn).getRoomInfo(muc.getRoom());
						if (info.getName() != null && info.getName().length() > 0 && !room.roomJid.startsWith(info.getName() + "@")) {
							room.title = info.getName();
						}
						room.desc = info.getDescription();
						CMMyGroup.getInstance().add(room);
						ok = true;
					} catch (Exception e) {
						Log.e(TAG, "join " + room.roomJid, e);
					}
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onResult(success);
						}
					}
				});
			}
		});
	}

	/**
	 * Stores a message of conversation jid and adds it to the chat list. Main thread.
	 */
	private void saveMessage(String jid, String from, String body, boolean mine, boolean isRoom, String title) {
		CMMessage msg = new CMMessage();
		msg.jid = jid;
		msg.from = from;
		msg.body = body;
		msg.mine = mine;
		msg.room = isRoom;
		msg.timestamp = new Date();
		if (mHelper != null) {
			try {
				mHelper.getMessageDao().create(msg);
			} catch (SQLException e) {
				Log.e(TAG, "save message", e);
			}
		}
		CMChatList.getInstance().onMessage(msg, title == null ? jid : title);
	}

	/**
	 * Chats and admin notices: a body that parses as an AdminMessage is one.
	 */
	private final StanzaListener mMessageListener = new StanzaListener() {
		@Override
		public void processStanza(Stanza packet) {
			final Message message = (Message) packet;
			if (message.getFrom() == null) {
				return;
			}
			final String from = message.getFrom().asBareJid().toString();
			final String body = message.getBody();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AdminMessage admin = AdminMessage.parse(body);
					if (admin != null) {
						CMAdminMessageList.getInstance().Add(admin, new Date());
					} else {
						saveMessage(from, from, body, false, false, null);
					}
				}
			});
		}
	};

	private class RoomListener implements MessageListener {
		private final RoomInfoWrap mRoom;

		RoomListener(RoomInfoWrap room) {
			mRoom = room;
		}

		@Override
		public void processMessage(Message message) {
			if (message.getBody() == null || message.getFrom() == null) {
				return;
			}
			Resourcepart nick = message.getFrom().getResourceOrNull();
			final String from = nick == null ? mRoom.roomJid : nick.toString();
			final String body = message.getBody();
			String me = getMe();
			final boolean mine = from.equals(me.contains("@") ? me.substring(0, me.indexOf('@')) : me);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					saveMessage(mRoom.roomJid, from, body, mine, true, mRoom.title);
				}
			});
		}
	}

	/**
	 * Another login with my jid ends this session with a conflict: the user is kicked out.
	 */
	private final ConnectionListener mConnectionListener = new ConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			if (e instanceof XMPPException.StreamErrorException
					&& ((XMPPException.StreamErrorException) e).getStreamError().getCondition() == StreamError.Condition.conflict) {
				CMGlobal.getInstance().KickOut();
			}
		}
	};
}
