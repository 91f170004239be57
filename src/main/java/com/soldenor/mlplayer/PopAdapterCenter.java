/*
 * Adapts a list of strings to centred popup rows and reuses each row's views through a ViewHolder
 * kept in the view's tag. Every row except the last draws a divider. The Context is kept in a
 * WeakReference, so the adapter does not keep it alive.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Rows of the category popup that drops down under a title: centred text, the Context held
 * weakly like PopAdapterRight.
 */
public class PopAdapterCenter extends BaseAdapter {
	WeakReference<Context> weak;
	List<String> mList = null;

	public PopAdapterCenter(Context cxt, List<String> list) {
		weak = new WeakReference<Context>(cxt);
		mList = list;
	}

	@Override
	public int getCount() {
		// The caller's list is used as given, not copied, so changes to it appear after
		// notifyDataSetChanged.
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
			holder.textTitle = (TextView) convertView.findViewById(R.id.itemtextview);
			// Gravity is set only when a row is inflated, and recycled rows keep it.
			holder.textTitle.setGravity(Gravity.CENTER);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textTitle.setText(mList.get(position));
		// Only the last row hides its divider.
		if (position == getCount() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			// Set again for every other row, because a recycled row may earlier have been the last
			// one.
			holder.line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView textTitle;
		View line;
	}
}
