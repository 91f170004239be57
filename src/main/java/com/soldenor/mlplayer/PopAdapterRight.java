/*
 * Builds the rows of a popup menu list, either from an array resource of string ids or from a
 * caller-supplied list of PopItem. Each row is drawn as text with an optional left icon, a divider
 * and a selected state. The Context is held only through a weak reference, and both the inflater
 * and the string lookups go through it.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PopAdapterRight extends BaseAdapter {
	WeakReference<Context> weak;
	List<PopItem> mList = null;

	public PopAdapterRight(Context cxt, int stringArray) {

		weak = new WeakReference<Context>(cxt);
		mList = new ArrayList<PopItem>();
		TypedArray values = weak.get().getResources()
				.obtainTypedArray(stringArray);
		int len = values.length();
		for (int i = 0; i < len; i++) {
			PopItem item = new PopItem();
			// getResourceId returns 0 for an entry that is not a resource reference, which leaves
			// the row without a title from the id.
			item.titleId = values.getResourceId(i, 0);

			// Only these four titles get an icon; any other id keeps iconId 0 and is drawn without
			// one.
			switch (item.titleId) {

			case R.string.qaask:
				item.iconId = R.drawable.pop_ic_qaask;
				break;
			case R.string.search:
				item.iconId = R.drawable.pop_ic_qasearch;
				break;
			case R.string.selectgroup:
				item.iconId = R.drawable.pop_ic_qasearch;
				break;
			case R.string.myqadetail:
				item.iconId = R.drawable.pop_ic_myqa;
				break;
			}
			mList.add(item);
		}
		// The TypedArray must be recycled once it has been read and cannot be used afterwards.
		values.recycle();
	}

	public PopAdapterRight(Context cxt, List<PopItem> list) {

		weak = new WeakReference<Context>(cxt);
		// The caller's list itself is kept, so later changes to it show up after
		// notifyDataSetChanged.
		mList = list;
	}

	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public Object getItem(int position) {

		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(weak.get()).inflate(
					R.layout.li_poptext, parent, false);

			holder.line = convertView.findViewById(R.id.line);
			holder.textTitle = (TextView) convertView
					.findViewById(R.id.itemtextview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PopItem item = mList.get(position);
		// A literal title takes precedence over titleId.
		if (item.title != null) {
			holder.textTitle.setText(item.title);
		} else {
			if (item.titleId != 0) {
				holder.textTitle.setText(weak.get().getString(item.titleId));
			}
		}

		// 设置左边图标，如果有
		if (item.iconId != 0) {
			// Both branches set the drawable because rows are recycled; without the reset, a plain
			// row could keep a previous row's icon.
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(
					item.iconId, 0, 0, 0);
		} else {
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// The divider is hidden only on the last row, for example position 3 when there are four
		// items.
		if (position == getCount() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		holder.textTitle.setSelected(item.isSelected);
		return convertView;
	}

	public static class PopItem {
		public String title;
		public int titleId = 0;
		public int iconId = 0;
		public boolean isSelected = false;
	}

	public static class ViewHolder {
		TextView textTitle;
		View line;
	}

}
