/*
 * RecyclerView version of the popup menu list, filling the same PopItem model from an array
 * resource or from a given list. It installs a vertical LinearLayoutManager on the supplied
 * RecyclerView and binds each row with its title, optional left icon, divider and selected state.
 * Clicks are reported through an AdapterView.OnItemClickListener that is handed to every
 * ViewHolder when the holder is created.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

import java.util.ArrayList;
import java.util.List;

public class PopAdapterRightAphla extends
		RecyclerView.Adapter<PopAdapterRightAphla.ViewHolder> {

	List<PopAdapterRight.PopItem> mList = null;

	public PopAdapterRightAphla(Context cxt, int stringArray,
			RecyclerView recyclerView, AdapterView.OnItemClickListener onItemClickListener) {

		// The layout manager is set here, but the adapter is not attached to the RecyclerView;
		// setAdapter remains the caller's step.
		initRecyclerView(cxt, recyclerView);
		mList = new ArrayList<PopAdapterRight.PopItem>();
		TypedArray values = cxt.getResources().obtainTypedArray(stringArray);
		int len = values.length();
		for (int i = 0; i < len; i++) {
			PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
			item.titleId = values.getResourceId(i, 0);

			// Only the ask and search titles get icons here; every other id is left without one.
			switch (item.titleId) {

			case R.string.qaask:
				item.iconId = R.drawable.pop_ic_qaask;
				break;
			case R.string.search:
				item.iconId = R.drawable.pop_ic_qasearch;
				break;
			}
			mList.add(item);
		}
		// Recycled right after reading, since a TypedArray cannot be used once recycled.
		values.recycle();

		this.onItemClickListener = onItemClickListener;
	}

	public PopAdapterRightAphla(Context cxt, List<PopAdapterRight.PopItem> list,
			RecyclerView recyclerView, AdapterView.OnItemClickListener onItemClickListener) {
		mList = list;
		this.onItemClickListener = onItemClickListener;
		initRecyclerView(cxt, recyclerView);
	}

	private void initRecyclerView(Context cxt, RecyclerView recyclerView) {
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(cxt,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLinearLayoutManager);
	}

	/**
	 * This null initializer runs before the constructor bodies, so the listener assigned in them
	 * is not overwritten.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int p) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.li_poptext_aphla, parent, false);

		// Each holder captures the listener at creation, so the listener must be set before the
		// first rows are created.
		return new ViewHolder(v, onItemClickListener);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		PopAdapterRight.PopItem item = mList.get(position);
		if (item.title != null) {
			holder.textTitle.setText(item.title);
		} else {
			if (item.titleId != 0) {
				holder.textTitle.setText(holder.itemView.getContext().getString(
						item.titleId));
			}
		}

		if (item.iconId != 0) {
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(
					item.iconId, 0, 0, 0);
		} else {
			// Cleared explicitly because holders are reused across positions.
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// The last row hides its divider, for example position 2 when there are three items.
		if (position == getItemCount() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		holder.textTitle.setSelected(item.isSelected);

	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	/**
	 * Lets a click handler turn the reported position back into its PopItem.
	 */
	public Object getItem(int position) {
		return mList.get(position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView textTitle;
		View line;

		public ViewHolder(View itemView, final AdapterView.OnItemClickListener onItemClickListener) {
			super(itemView);
			textTitle = (TextView) itemView.findViewById(R.id.itemtextview);
			line = itemView.findViewById(R.id.line);
			if (onItemClickListener != null) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getAdapterPosition gives the current position rather than the one at
						// bind time, and NO_POSITION while an update is pending; in that case the
						// click is dropped.
						int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							// There is no AdapterView here, so the parent is null, and the
							// position is also passed as the id.
							onItemClickListener.onItemClick(null, v, position, position);
						}
					}
				});
			}
		}
	}

}
