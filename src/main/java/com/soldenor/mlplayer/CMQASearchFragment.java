/*
 * Searches question-and-answer entries by keyword and lists the matches, with an extra
 * loading/"more" row at the end. The search button hands the trimmed keyword to the inner adapter.
 * The adapter creates a CMQAList on first use, starts the search with the fragment's flag and
 * category, and redraws when the list calls back. Tapping a row, or choosing the context-menu
 * entry, stores the list and the chosen item in CMGlobal's shared mQaUIData and then opens
 * CMQDetailFragment. A category returned under request code 2 is kept for the next search.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMQASearchFragment extends BaseFragment implements
		BaseActivity.OnFragmentResultListener {
	/**
	 * Context-menu item id, also used as the request code when the detail fragment opens for a
	 * result; onFragmentResult does nothing with that result.
	 */
	private static final int CMD_ANSWER = 0x01;
	private ListView mlistView = null;
	private EditText mEditKey = null;
	private Button mSearch = null;
	private QASearchAdapter mAdapter = null;
	/**
	 * Starts empty and changes only when request code 2 returns a category; it is sent with every
	 * search.
	 */
	private String mCategory = new String();
	/**
	 * Search scope passed to CMQAList.Search; set to "all" when the fragment has no arguments.
	 */
	private String mFlag = null;

	/**
	 * Arguments are attached only for a non-empty flag, so a null or empty flag leaves
	 * getArguments() null and onActivityCreated uses "all".
	 */
	public static CMQASearchFragment newInstance(String sFlag) {

		CMQASearchFragment f = new CMQASearchFragment();
		if (sFlag != null && sFlag.length() > 0) {
			Bundle args = new Bundle();
			args.putString("flag", sFlag);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_search, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle(R.string.qasaw);
		setLeftBack();
		setRightNaviNone();
		mEditKey = (EditText) getView().findViewById(R.id.EditSearch);
		mlistView = (ListView) getView().findViewById(R.id.listSearch);
		// The adapter is kept when the view is rebuilt, so earlier results survive; only the
		// ListView is new.
		if (mAdapter == null) {
			mAdapter = new QASearchAdapter(getActivity());
		}
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(mAdapter);
		// Enables long-press on rows, which leads to onCreateContextMenu.
		registerForContextMenu(mlistView);

		mSearch = (Button) getView().findViewById(R.id.Btnsearch);
		mSearch.setOnClickListener(mSearchListener);
		Bundle bundle = this.getArguments();
		if (bundle == null) {
			mFlag = "all";
		} else {
			mFlag = bundle.getString("flag");

			// Title is qasaw for "resolved", compared case-insensitively, and qasqs for any other
			// flag.
			if (mFlag.equalsIgnoreCase("resolved")) {
				setTitle(R.string.qasaw);
			} else {
				setTitle(R.string.qasqs);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter so it no longer refers to the destroyed ListView; the adapter
		// itself stays in mAdapter.
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		// Cancels a request still running; late callbacks are also dropped by the getView() check
		// in OnUpdateDataFinish.
		if (mAdapter.mContenthandler != null)
			mAdapter.mContenthandler.Cancel();

	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with RESULT_OK changes state, and the new category applies to the
		// next search, not to the results already shown.
		switch (requestCode) {
		case CMD_ANSWER:
			break;
		case 2:
			if (resultCode == BaseActivity.RESULT_OK) {
				mCategory = data.getStringExtra("category");
			}
		}
	}

	private View.OnClickListener mSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A blank or whitespace-only keyword shows a toast and starts no search.
			if (mEditKey.getText().toString().trim().length() == 0) {
				Toast.makeText(
						CMQASearchFragment.this.getActivity(),
						CMQASearchFragment.this
								.getString(R.string.search_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				mAdapter.SearchData(mEditKey.getText().toString().trim());
			}

		}
	};

	class QASearchAdapter extends MoreAdapter implements
			IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener,
			AdapterView.OnItemClickListener {
		/**
		 * Created on the first search and reused by later ones; null means nothing has been
		 * searched yet.
		 */
		private CMQAList mContenthandler = null;

		public QASearchAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Example: 5 results with more still available gives 6 rows; no results while loading
		 * gives 1 row, the loading item.
		 */
		public int getCount() {
			if (mContenthandler == null) {
				return 0;
			} else {
				int nCount = mContenthandler.size();

				// one extra row for the loading / "more" item
				if (hasMoredata() || mbLoading) {
					nCount = nCount + 1;
				}
				return nCount;
			}
		}

		/**
		 * Returns null for the extra loading/"more" row, so callers must check for null; with 5
		 * results and more available, position 5 is null. The null check on mContenthandler comes
		 * first because hasMoredata() needs it.
		 */
		public Object getItem(int position) {
			if (mContenthandler == null
					|| (mbLoading == true && getCount() == 1)
					|| (hasMoredata() && position == getCount() - 1)) {
				return null;
			}
			return mContenthandler.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Requires mContenthandler to be non-null.
		 */
		public boolean hasMoredata() {
			if (mContenthandler.IsEnd()) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * The loading flag is set only if CMQAList accepted the request; otherwise the list stays
		 * as it is.
		 */
		public void RequestMore() {
			if (hasMoredata() && mContenthandler.RequestMore()) {
				mbLoading = true;
				notifyDataSetChanged();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = null;
			if (convertView != null) {
				o = convertView.getTag();
			}
			// Holds the simple class name of a recycled row's tag, so the check below can tell a
			// question row from the loading row.
			String name = new String();
			if (o != null) {
				Class<?> clazz = o.getClass();
				name = clazz.getSimpleName();
			}

			// The extra row is built by the base adapter; every other position gets a question
			// row.
			if ((hasMoredata() && position == getCount() - 1)
					|| (mbLoading == true && getCount() == 1)) {
				return super.getView(position, convertView, parent);
			} else {
				ViewHolder holder;
				// A recycled view whose tag is not a ViewHolder, such as the loading row or an
				// untagged view, is inflated fresh instead of being cast.
				if (convertView == null
						|| !name.equalsIgnoreCase("ViewHolder")) {
					convertView = mInflater.inflate(R.layout.li_qalist, null);
					// Creates a ViewHolder and store references to the
					// children views we want to bind data to.
					holder = new ViewHolder();
					holder.leftimage = (ImageView) convertView
							.findViewById(R.id.leftimage);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.question = (TextView) convertView
							.findViewById(R.id.question);
					holder.pv = (TextView) convertView.findViewById(R.id.pv);
					holder.answer = (TextView) convertView
							.findViewById(R.id.answer);
					holder.value = (TextView) convertView
							.findViewById(R.id.value);
					holder.pubdate = (TextView) convertView
							.findViewById(R.id.pubdate);
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					// and the ImageView.
					holder = (ViewHolder) convertView.getTag();
				}

				// Bind the data efficiently with the holder.
				TQAItem item = mContenthandler.get(position);
				WebImageCache.getInstance().loadBitmap(holder.leftimage,
						item.GetQuestioner_icon(), 0);
				holder.name.setText(item.GetQuestioner_fullname());
				holder.question.setText(item.GetQuestion());
				// Each counter line is a label resource followed by a number, for example the qapv
				// text followed by the page-view count.
				String s = new String();
				s = getString(R.string.qapv);
				s += item.GetPV();
				holder.pv.setText(s);
				s = getString(R.string.answqa);
				s += item.GetAnswercount();
				holder.answer.setText(s);
				s = getString(R.string.wanted);
				s += item.GetValue();
				holder.value.setText(s);

				holder.pubdate.setText(item.GetPubdate());
			}
			return convertView;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Ignores results that arrive after the fragment's view is gone.
			if (CMQASearchFragment.this.getView() != null) {
				mbLoading = false;
				notifyDataSetChanged();
				// Result 0 only redraws the list, 4 shows category_empty, and any other value
				// shows networkerr; the loading flag is cleared in every case.
				if (Result != 0 && Result != 4) {

					Toast.makeText(mInflater.getContext(),
							mInflater.getContext().getString(R.string.networkerr),
							Toast.LENGTH_SHORT).show();
				} else if (Result == 4) {
					Toast.makeText(
							mInflater.getContext(),
							mInflater.getContext().getString(R.string.category_empty),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void OnRequestFinish(int Result) {
		}

		/**
		 * Ignored while a request is running, so repeated taps never start overlapping searches.
		 * mbLoading takes Search's return value, so a refused search leaves the list not loading.
		 */
		public void SearchData(String sKey) {
			if (!mbLoading) {
				if (mContenthandler == null) {
					mContenthandler = new CMQAList();
					// This adapter receives both the data-update callbacks and the simple-result
					// callbacks.
					mContenthandler.SetListener(this, this, null);
				}
				mbLoading = mContenthandler.Search(mFlag, mCategory, sKey);
				notifyDataSetChanged();
			}
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mContenthandler != null) {
				// Reads the item through the list's adapter, so the extra row gives null and is
				// skipped.
				TQAItem item = (TQAItem) mlistView.getAdapter().getItem(
						position);
				if (item != null) {
					// The detail fragment reads the list and item from this shared global, so both
					// must be set before the fragment is pushed.
					CMGlobal.getInstance().mQaUIData.qaList = mContenthandler;
					CMGlobal.getInstance().mQaUIData.item = item;
					BaseFragment questionDetailFragment = CMQDetailFragment
							.newInstance(item.GetID());

					((BaseActivity) CMQASearchFragment.this.getActivity())
							.PushFragmentToDetails(questionDetailFragment);

				}
			}
		}

		class ViewHolder {
			ImageView leftimage;
			TextView name;
			TextView question;
			TextView pv;
			TextView answer;
			TextView value;
			TextView pubdate;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Adds the answer entry for every row, including the extra one; onContextItemSelected
		// handles that row through its null item.
		if (info.position >= 0) {
			menu.add(Menu.NONE, CMD_ANSWER, Menu.NONE, R.string.qaansw);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Null for the extra loading/"more" row.
		TQAItem pItem = (TQAItem) mlistView.getAdapter().getItem(info.position);
		switch (item.getItemId()) {
		case CMD_ANSWER:
			if (pItem == null) {
				return true;
			}
			CMGlobal.getInstance().mQaUIData.qaList = mAdapter.mContenthandler;
			CMGlobal.getInstance().mQaUIData.item = pItem;
			// Fills the shared data as onItemClick does, but opens the detail as a dialog for a
			// result under CMD_ANSWER.
			BaseFragment questionDetailFragment = CMQDetailFragment
					.newInstance(pItem.GetID());
			((BaseActivity) this.getActivity())
					.startDialogFragmentForResult(questionDetailFragment,
							CMD_ANSWER, this);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

}
