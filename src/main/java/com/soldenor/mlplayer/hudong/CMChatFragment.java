/*
 * Shows one chat thread and sends messages to it. onActivityCreated reads the type, room and JID
 * from the arguments and fits the input bar and list into the comment-reply layout. onResume
 * registers with CMChatList, clears the thread's unread count and loads its messages from the
 * database. Each CMChatList update then reloads the whole thread and scrolls to the newest
 * message. Sending keeps the button disabled until XmppConnection reports back, and tapping a
 * message hands its body to getLinkFragment.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMCourseInfoFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMWmlFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 聊天: a chat with one person (type 0, jid "to") or in a group room (type 1). Messages come
 * from the database and are refreshed whenever CMChatList changes. A message holding a
 * "ulp://goto…" link (a shared item) opens that item when tapped.
 */
public class CMChatFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	public static final int TYPE_CHAT = 0;
	public static final int TYPE_ROOM = 1;
	/**
	 * Longest trimmed text, in characters, that the send button accepts; longer text is refused
	 * with a toast.
	 */
	private static final int CHAT_MAX = 500;

	private int mType = TYPE_CHAT;
	/**
	 * Thread key used for database queries, unread clearing and sending: the room's JID for a room
	 * chat, otherwise the "to" argument.
	 */
	private String mJid = null;
	private RoomInfoWrap mRoom = null;
	private EditText mEditText = null;
	private Button mBtnSend = null;
	private ListView mListView = null;
	private ChatAdapter mAdapter = null;

	public static CMChatFragment newInstance(int type, String to, RoomInfoWrap room) {
		// Mode defaults to 0 and trainId to an empty string.
		return newInstance(type, to, room, 0, "");
	}

	/**
	 * mode 1 marks a room opened from a training class, whose id is trainId.
	 */
	public static CMChatFragment newInstance(int type, String to, RoomInfoWrap room, int mode, String trainId) {
		CMChatFragment f = new CMChatFragment();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("to", to);
		b.putSerializable("room", room);
		b.putInt("mode", mode);
		b.putString("trainId", trainId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_comentrepaly, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		mType = b.getInt("type", TYPE_CHAT);
		mRoom = (RoomInfoWrap) b.getSerializable("room");
		// A room chat without a room object falls back to the "to" argument, and it then also gets
		// the person-chat title below.
		mJid = mType == TYPE_ROOM && mRoom != null ? mRoom.roomJid : b.getString("to");

		setLeftBack();
		setRightNaviNone();
		if (mType == TYPE_ROOM && mRoom != null) {
			setTitle(mRoom.title);
			setRightNaviTxt(getString(R.string.groupinfo));
			setRightOnClick(mGroupInfoListener);
		} else {
			CMUser user = CMUserList.getInstance().get(mJid);
			// When no user name is known, the title shows the raw JID.
			setTitle(user != null && user.name != null ? user.name : mJid);
		}

		// The comment-reply layout is reused here: its question header is hidden, and its reply
		// list and input bar are shown.
		getView().findViewById(R.id.questionitem).setVisibility(View.GONE);
		getView().findViewById(R.id.listreplayt).setVisibility(View.VISIBLE);
		LinearLayout rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
		rCommit.setVisibility(View.VISIBLE);
		mEditText = (EditText) rCommit.findViewById(R.id.edit);
		mEditText.setHint(getString(R.string.sendmsg));
		mBtnSend = (Button) rCommit.findViewById(R.id.replaycomit);
		// Starts disabled; the watcher enables it whenever the box holds any character, spaces
		// included, so blank text is still caught by mSendListener.
		mBtnSend.setEnabled(false);
		mBtnSend.setOnClickListener(mSendListener);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mBtnSend.setEnabled(s.length() != 0);
			}
		});

		mListView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new ChatAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// The adapter is also the item click listener, so a tap can look up the tapped message's
		// link.
		mListView.setOnItemClickListener(mAdapter);
	}

	/**
	 * A room is joined (again) each time the chat shows, and its title follows the group's name.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so CMChatList reloads this chat only while it is
		// resumed.
		CMChatList.getInstance().addListener(this);
		CMChatList.getInstance().clearUnread(mJid);
		// Queries the database on the calling thread, here the main thread.
		mAdapter.load();
		if (mType == TYPE_ROOM && mRoom != null) {
			XmppConnection.getInstance().joinRoom(mRoom, new XmppConnection.OnResultListener() {
				@Override
				public void onResult(boolean success) {
					// The view may be gone by the time the join finishes; the result is then
					// ignored.
					if (getView() == null) {
						return;
					}
					if (success) {
						// mRoom.title is read again after a successful join.
						setTitle(mRoom.title);
					} else {
						Toast.makeText(getActivity(), getString(R.string.group_fail), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * 群资料: the group's name or description, edited in CMUpdateGroupInfoFragment.
	 */
	private View.OnClickListener mGroupInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String[] titles = {getString(R.string.groupname), getString(R.string.groupdesc)};
			updatePopCenter(Arrays.asList(titles));
			setPopCenterItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dismissPopCenter();
					// Position 0 opens the editor with the current name and position 1 with the
					// description; the position is passed on as well.
					String value = position == 0 ? mRoom.title : mRoom.desc;
					((BaseActivity) getActivity()).PushFragmentToDetails(
							CMUpdateGroupInfoFragment.newInstance(titles[position], value, position, mRoom.getRoomId()));
				}
			});
			showPopCenter();
		}
	};

	@Override
	public void onPause() {
		// Unregistered before the base pause, so CMChatList stops reloading this chat while it is
		// paused.
		CMChatList.getInstance().removeListener(this);
		super.onPause();
	}

	private View.OnClickListener mSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditText);
			// Trimming makes text of only spaces count as empty: "   " gives length 0 and the
			// empty-content toast.
			String text = mEditText.getText().toString().trim();
			if (text.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else if (text.length() > CHAT_MAX) {
				Toast.makeText(getActivity(), getString(R.string.content_over, CHAT_MAX), Toast.LENGTH_SHORT).show();
			} else {
				// Stays disabled until the send result arrives, so the same text cannot be sent
				// twice meanwhile.
				mBtnSend.setEnabled(false);
				send(text);
			}
		}
	};

	/**
	 * Sends text; it stays in the box until it went out.
	 */
	private void send(String text) {
		// The boolean is true only for room chats.
		XmppConnection.getInstance().sendMessage(mJid, text, mType == TYPE_ROOM, new XmppConnection.OnResultListener() {
			@Override
			public void onResult(boolean success) {
				if (getView() == null) {
					return;
				}
				if (success) {
					// Clearing the box also disables the button again through the text watcher.
					mEditText.setText("");
				} else {
					// On failure the text stays in the box, so it can be sent again.
					mBtnSend.setEnabled(true);
					Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Updates that arrive after the view is destroyed are ignored.
		if (getView() == null) {
			return;
		}
		// Messages that arrive while this chat is open are counted as read at once.
		CMChatList.getInstance().clearUnread(mJid);
		mAdapter.load();
	}

	private class ChatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final LayoutInflater mInflater;
		/**
		 * The whole list is replaced on each load; if a query fails, the previous list stays.
		 */
		private List<CMMessage> mMessages = new ArrayList<CMMessage>();
		/**
		 * Month-day and 24-hour time, without the year.
		 */
		private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

		ChatAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		void load() {
			DatabaseHelper helper = XmppConnection.getInstance().getHelper();
			// Without a database or a JID, the old list is kept but still redrawn.
			if (helper != null && mJid != null) {
				try {
					mMessages = helper.getMessageDao().queryBuilder().orderBy("timestamp", true).where()
							.eq("jid", mJid).query();
				} catch (SQLException e) {
					Log.e("CMChatFragment", "load", e);
				}
			}
			notifyDataSetChanged();
			// Jumps to the newest message, which is last because the query sorts by ascending
			// timestamp.
			if (mListView != null && getCount() > 0) {
				mListView.setSelection(getCount() - 1);
			}
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id because each load builds a new list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled, and the holder stores their child views so each row is
			// looked up only once.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_coment_repaly, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.replayname);
				holder.image = (ImageView) convertView.findViewById(R.id.leftimage);
				holder.datetime = (TextView) convertView.findViewById(R.id.replaytime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CMMessage msg = mMessages.get(position);
			String name = msg.from;
			String icon = null;
			// Own messages use CMChatList's icon but keep the raw sender as the name. Other
			// messages use the contact's name and icon when CMUserList knows them; otherwise they
			// show the raw sender and no icon.
			if (msg.mine) {
				icon = CMChatList.getInstance().getMeIcon();
			} else {
				CMUser user = CMUserList.getInstance().get(msg.from);
				if (user != null) {
					name = user.name;
					icon = user.icon;
				}
			}
			WebImageCache.getInstance().loadBitmap(holder.image, icon, R.drawable.image_defuser);
			holder.name.setText(name + ": " + msg.body);
			// A message without a timestamp shows an empty time.
			holder.datetime.setText(msg.timestamp == null ? "" : mFormat.format(msg.timestamp));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only a message holding a recognized link opens a screen; other taps do nothing.
			BaseFragment fragment = getLinkFragment(mMessages.get(position).body);
			if (fragment != null) {
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
		}

		class ViewHolder {
			TextView name;
			ImageView image;
			TextView datetime;
		}
	}

	/**
	 * The screen a "ulp://goto{class,courseware,news,qa}?id=…" link in a message leads to, or
	 * null.
	 */
	public static BaseFragment getLinkFragment(String body) {
		if (body == null) {
			return null;
		}
		// The scheme is matched without regard to case, but the id is cut from the original text,
		// so its case is kept.
		int start = body.toLowerCase().indexOf("ulp://");
		if (start < 0) {
			return null;
		}
		// The link ends at the first whitespace, so any text after it is ignored.
		String url = body.substring(start).split("\\s")[0];
		String link = url.toLowerCase();
		int eq = url.indexOf("=");
		if (eq < 0) {
			return null;
		}
		String id = url.indexOf("&", eq) < 0 ? url.substring(eq + 1) : url.substring(eq + 1, url.indexOf("&", eq));
		// Keywords are looked for anywhere in the lowercased link, query included, and the first
		// match in this order decides the screen.
		if (link.contains("gotoclass")) {
			CMGlobal.getInstance().mBrowserUIData.item = null;
			return CMCourseInfoFragment.newInstance(-1, id, 1);
		} else if (link.contains("gotocourseware")) {
			return CMWmlFragment.newInstance(id, null, null, CMWmlFragment.TYPE_COURSE, 1);
		} else if (link.contains("gotonews")) {
			return CMWmlFragment.newInstance(id, null, null, CMWmlFragment.TYPE_NEWS, 1);
		} else if (link.contains("gotoqa")) {
			CMGlobal.getInstance().mQaUIData.qaList = null;
			CMGlobal.getInstance().mQaUIData.item = null;
			return CMQDetailFragment.newInstance(id);
		}
		return null;
	}
}
