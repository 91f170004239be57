/*
 * Shows a list of strings in a drop-down PopupWindow 230 dp wide that is anchored under a given
 * view. The constructor builds the window, list and adapter once; callers then attach a click
 * listener, show the window under an anchor view, and dismiss it. The inner adapter reads the
 * outer mDataList field on every call, so replacing that field and calling notifyDataSetChanged
 * redraws the rows without a new adapter.
 */
package com.seldarex.emm.baseui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldarex.emm.baseui.R;
import com.seldarex.emm.baseui.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupWindow {
	
	private PopupWindow mPopupWindow;
	private ListView listView;
	private List<String> mDataList;
	private PopAdapter mAdapter;
	private Context mContext;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	public CustomPopupWindow(Context context, List<String> data){
		this.mContext = context;
		this.mDataList = data;
		// A null list is replaced with an empty one so that the adapter's size and get calls
		// always have a list to read.
		if(mDataList == null){
			mDataList = new ArrayList<String>();
		}
		initView();
	}
	
	/**
	 * Runs once from the constructor, so listView, mAdapter and mPopupWindow all exist before any
	 * public method is called.
	 */
	private void initView() {
		View pView = LayoutInflater.from(mContext).inflate(R.layout.custom_popupwindow, null);
		listView = (ListView) pView.findViewById(R.id.listView);
		mAdapter = new PopAdapter();
		listView.setAdapter(mAdapter);
		listView.setFocusableInTouchMode(true);
		listView.setFocusable(true);
		// The width is 230 dp converted by DisplayUtil.dip2px, and the height wraps the list
		// content.
		mPopupWindow = new PopupWindow(pView, DisplayUtil.dip2px(mContext, 230), ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background is set together with focusable and outside-touchable so that a touch
		// outside the window can close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		this.mOnItemClickListener = listener;
		this.listView.setOnItemClickListener(this.mOnItemClickListener);
	}

	/**
	 * The adapter keeps no list of its own, so assigning the field and notifying is enough to show
	 * the new rows.
	 */
	public void setDataList(List<String> dataList){
		this.mDataList = dataList;
		if(this.mAdapter != null){
			this.mAdapter.notifyDataSetChanged();
		}
	}

	public void onPopupWindowShow(View rootView){
		this.mPopupWindow.showAsDropDown(rootView);
	}
	
	public void onSetSelection(int position){
		listView.setSelection(position);
	}

	public void onPopupWindowDismiss(){
		if(this.mPopupWindow != null){
			this.mPopupWindow.dismiss();
		}
	}
	
	public int getCount(){
		int count = 0;
		if(this.mAdapter != null){
			count = this.mAdapter.getCount();
		}
		return count;
	}
	
	/**
	 * Returns the row text at a position; for example, position 0 of ["A","B"] gives "A".
	 */
	public String getItem(int position){
		String item = "";
		if(this.mAdapter != null){
			item = this.mAdapter.getItem(position);
		}
		return item;
	}

	private final class PopAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public String getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder viewHolder;
            // A recycled row reuses the TextView stored in its tag when it was first inflated, so
            // findViewById runs only once per row view.
            if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_popupwindow_item, null);
        		viewHolder = new ViewHolder();
        		viewHolder.itemTv = (TextView) convertView.findViewById(R.id.custom_popupwindow_item_tv);
        		convertView.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder) convertView.getTag();
            }
        	viewHolder.itemTv.setText(getItem(position));
        	return convertView;
        }
        
        private final class ViewHolder {
        	TextView itemTv;
        }
    }
}
