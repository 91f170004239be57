package com.soldenor.mlplayer;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter for the recent search keys. It filters from the caller's list as it is at the
 * time of filtering, so refilling that list shows up in the next drop-down, and a key matches
 * when it contains the typed text anywhere.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

	private final List<T> mAllItems;
	private List<T> mShowItems;
	private Filter mFilter = null;

	public MyArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		mAllItems = objects;
		mShowItems = objects;
	}

	@Override
	public int getCount() {
		return mShowItems.size();
	}

	@Override
	public T getItem(int position) {
		return mShowItems.get(position);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> values = new ArrayList<T>();
					String key = constraint == null ? "" : constraint.toString().toLowerCase();
					synchronized (mAllItems) {
						for (T item : mAllItems) {
							if (item != null && item.toString().toLowerCase().contains(key)) {
								values.add(item);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = values;
					results.count = values.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mShowItems = (List<T>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return mFilter;
	}
}
