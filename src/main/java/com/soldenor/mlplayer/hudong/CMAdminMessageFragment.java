/*
 * Lists group-admin messages from the CMAdminMessageList singleton, newest first. From each row
 * the user can accept a pending request, open it in CMAdminMessageDetailFragment, or clear the
 * whole list. The fragment registers as the list's listener, starts a load when needed, and
 * rebuilds MyAdapter whenever loading finishes. MyAdapter copies the messages into a sorted
 * snapshot that keeps each one's original index. It sends accept requests through one
 * TGroupInfoItem at a time, which the fragment cancels when its view is destroyed; each outcome is
 * written back into the message status and redrawn.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群管理消息显示（管理员显示的信息）
 */
public class CMAdminMessageFragment extends BaseFragment implements
        IMCommon.IMUpdateDataListener {
	TGroupInfoItem mGItem;
	CMAdminMessageList messageList;
	private ListView listView;
	private MyAdapter adapter;

	/**
	 * position is read only when the list is cleared, to remove the entry at that position from
	 * CMChatList.
	 */
	public static CMAdminMessageFragment newInstance(int position) {
		CMAdminMessageFragment f = new CMAdminMessageFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_group_verifying, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.adminmessage);
		setLeftBack();
        // The right navigation text serves as the clear button, handled by clearMsgListener.
        setRightNaviTxt(getString(R.string.empty));
        setRightOnClick(clearMsgListener);
		messageList = CMAdminMessageList.getInstance();
		messageList.SetListener(this);
		// An already loaded list is reused. When Load returns true, the wait indicator runs until
		// OnUpdateDataFinish cancels it.
		if (!messageList.isLoaded()) {
			if (messageList.Load()) {
				startWait();
			}
		}

        listView = (ListView) getView().findViewById(R.id.groupverify);
		// The adapter is built in a posted runnable, so it stays null until after this method
		// returns. OnUpdateDataFinish skips its rebuild while the adapter is null, and the
		// runnable reads the list as it stands when it runs.
		getView().post(new Runnable() {
			public void run() {
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (messageList != null) {
			// Unregistering stops list callbacks from reaching this fragment after it is
			// destroyed.
			messageList.SetListener(null);
			messageList = null;
		}
		super.onDestroy();
	}

    @Override
	public void onResume() {
		// The flag is true only while this fragment is resumed. Redrawing makes getView call
		// Refresh on each message, so status changes saved by the detail screen show on return.
		messageList.setFlag(true);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		messageList.setFlag(false);
		super.onPause();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getActivity() == null) {
			return;
		}
		cancelWait();
		if (adapter != null) {
			// A new adapter is needed because MyAdapter copies the list only in its constructor.
			// An empty result hides the list with INVISIBLE.
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
			if (adapter.getCount() == 0) {
				listView.setVisibility(View.INVISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	class MyAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener {
		/**
		 * The message whose accept request is pending; the callback's result is applied to it.
		 */
		private AdminMessage currMsg = null;
		private List<AdminMsg> msgList = null;

		/**
		 * id holds index i in CMAdminMessageList, so after sorting each row still maps to its
		 * stored message.
		 */
		public MyAdapter() {
			msgList = new ArrayList<AdminMsg>();
			int count = messageList.GetItemCount();
			for (int i = 0; i < count; i++) {
				AdminMsg item = new AdminMsg();
				item.id = i;
				item.msg = messageList.GetItemMsg(i);
				msgList.add(item);
			}
			Collections.sort(msgList, new CompareCMMessage());
		}

		public int getCount() {
			return msgList.size();
		}

		public Object getItem(int position) {
			return msgList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Empties only this snapshot; the clear dialog pairs it with messageList.Clear().
		 */
		public void clear() {
			if (msgList != null) {
				msgList.clear();
			}
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContentHolder holder = null;

			// Row views are recycled, and the holder kept in the tag saves the view lookups on
			// each bind.
			if (convertView == null) {
				holder = new ContentHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.li_groupverify, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.judge = (Button) convertView.findViewById(R.id.judge);
				holder.judgeInfo = (TextView) convertView
						.findViewById(R.id.judgeInfo);
				holder.verifyInfo = (TextView) convertView
						.findViewById(R.id.verifyinfo);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

			AdminMessage msg = ((AdminMsg) getItem(position)).msg.admin;
			// Status is reloaded before drawing, so a change saved elsewhere shows here.
			msg.Refresh(); // 刷新状态

			String s = CMAdminMessageList.getMessageContent(msg, getActivity());

			holder.name.setText(Html.fromHtml(s == null ? "" : s));
			holder.verifyInfo.setVisibility(View.VISIBLE);
			if (msg.reason == null || msg.reason.equals("")) {
				if (msg.no == 101) {
					holder.verifyInfo
							.setText(getActivity().getString(R.string.msg_reason)
									+ ":" + getString(R.string.nothing));
				} else {
					holder.verifyInfo.setVisibility(View.GONE);
				}
			} else {
				holder.verifyInfo.setText(getActivity().getString(R.string.msg_reason)
						+ ":" + msg.reason);
			}

			// Status 1 shows blank text, 2 shows "accepted" and 3 shows "turned"; 0 and other
			// values leave the text as it was.
			switch (msg.status) {
			case 1:
				holder.judgeInfo.setText("");
				break;
			case 2: // 已同意
				holder.judgeInfo.setText(getActivity().getString(R.string.accepted));
				break;
			case 3:
				holder.judgeInfo.setText(getActivity().getString(R.string.turned));
				break;
			case 0:
			default: // 未處理
				break;
			}

			// Kinds other than 100 and 101 never show a status text.
			if (msg.no != 100 && msg.no != 101) {
				holder.judgeInfo.setText("");
			}

			// Only a pending (status 0) message of kind 100 or 101 gets the accept button and
			// opens the detail screen on tap; every other row shows the status text. Example: kind
			// 101 with status 2 hides the button, shows "accepted" and is not clickable.
			if ((msg.no != 100 && msg.no != 101) || msg.status != 0) {
				holder.judge.setVisibility(View.INVISIBLE);
				holder.judgeInfo.setVisibility(View.VISIBLE);
				convertView.setClickable(false);
			} else {
				holder.judge.setVisibility(View.VISIBLE);
				holder.judgeInfo.setVisibility(View.GONE);
				holder.judge.setTag(msg);
				holder.judge.setOnClickListener(listener);
				convertView.setClickable(true);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Passes AdminMsg.id, the unsorted index, because the detail screen looks
						// the message up in CMAdminMessageList by that index.
						CMAdminMessageDetailFragment f= CMAdminMessageDetailFragment
								.newInstance(((AdminMsg) getItem(position)).id);
						((BaseActivity)getActivity()).PushFragmentToDetails(f);
					
					}

				});
			}

			return convertView;
		}

		private View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdminMessage msg = (AdminMessage) v.getTag();
				currMsg = msg;
				// Only one request runs at a time: a new tap cancels the previous request, and
				// currMsg moves to the new message.
				if (mGItem != null) {
					mGItem.Cancel();
				}
				mGItem = new TGroupInfoItem();
				mGItem.SetListener(MyAdapter.this, null);
				mGItem.SetID(msg.roomid);

				boolean b = false;
				String toastMsg = null;
				if (msg.no == 100) {
					toastMsg = getString(R.string.group_fail);
					b = mGItem.RequestEnterGroup("");
				} else if (msg.no == 101) {
					toastMsg = getString(R.string.addgroup_fail);
					b = mGItem.AcceptUserApply(msg.fromid);
				}

				// A false return means the request was not sent, so the kind's failure text is
				// toasted and no wait starts. Otherwise the wait runs and the tapped button stays
				// unclickable until the rows are redrawn.
				if (b == false && toastMsg != null) {
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
				} else {
					startWait();
					v.setClickable(false);
				}
			}
		};

		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The reply can arrive after the fragment's view is gone; in that case nothing is
			// touched.
			if (CMAdminMessageFragment.this.getView() == null) {
				return;
			}

			cancelWait();
			
			// Result 0 saves status 2, sets the success text and clears currMsg. The redraw then
			// hides the button and shows "accepted", and CMMyGroup is flagged for refresh. Result
			// -26 saves status 1, so the row keeps no button and blank status text.
			if (Result == 0) {
				if (currMsg != null) {
					currMsg.status = 2; // 已同意
					currMsg.Save();
				}
                if (currMsg.no == 101) {
                    toastStr = getString(R.string.group_success);
                } else if (currMsg.no == 100) {
                    toastStr = getString(R.string.addgroup_success);
                }
                currMsg = null;
                notifyDataSetChanged();
                CMMyGroup.getInstance().setShouldBeRefresh(true);
			} else if (Result == -26) {
				if (currMsg != null) {
					currMsg.status = 1;
					currMsg.Save();
				}
                toastStr = getString(R.string.groupinexistence);
                notifyDataSetChanged();
			} else {
				// Rebinding the rows makes the clicked button clickable again for a retry.
				notifyDataSetChanged();
			}
			
			showCallbackMsg(Result);
		}
	}

	public static class ContentHolder {
		TextView name;
		TextView verifyInfo;
		Button judge;
		TextView judgeInfo;
	}
	
	/**
	 * Orders newest first, with nulls last. Example: if lhs is stamped later than rhs the result
	 * is -1 and lhs comes first. Equal stamps give 0, and Collections.sort is stable, so those
	 * messages keep their index order.
	 */
	public static class CompareCMMessage implements Comparator<AdminMsg> {
		public int compare(AdminMsg lhs, AdminMsg rhs) {
			if (lhs == null && rhs == null) {
				return 0;
			}
			if (lhs == null || rhs == null) {
				return lhs == null && rhs != null ? 1 : -1;
			}
			return lhs.msg.timestamp.after(rhs.msg.timestamp) ? -1 : lhs.msg.timestamp
					.before(rhs.msg.timestamp) ? 1 : 0;
		}
	}

	/**
	 * Pairs a message with its index in CMAdminMessageList from before sorting.
	 */
	public static class AdminMsg {
		CMMessage msg;
		int id;
	}
	
	@Override
	public void onDestroyView() {
		// Cancels a pending accept and drops the reference, so a later tap has no old request to
		// cancel.
		if (mGItem != null) {
			mGItem.Cancel();
		}
		mGItem = null;
		super.onDestroyView();
	}
	
    private View.OnClickListener clearMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAlertDialog = new SweetAlertDialog(getActivity(), 3);
            mAlertDialog.setTitleText(getString(R.string.clear_adminmsg)).setContentText(null)
                    .setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.empty))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Clears both the stored list and the adapter's snapshot. The count is
                            // then 0, so the list is hidden and this conversation's entry at
                            // position is removed from CMChatList.
                            messageList.Clear();
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            if (adapter.getCount() == 0) {
                                listView.setVisibility(View.INVISIBLE);
                                CMChatList.getInstance().remove(getArguments().getInt("position"));
                            } else {
                                listView.setVisibility(View.VISIBLE);
                            }
                            sweetAlertDialog.dismiss();
                        }
                    });
            mAlertDialog.show();
        }
    };
}
