/*
 * Builds a dialog that shows a title above a list of choices. Callers set a title, strings, an
 * optional adapter and an item click listener on Buidler, then call create. create inflates the
 * layout, fills in defaults for anything left unset and wires up the list. Showing the dialog is
 * left to the caller. SelectDefaultAdapter renders each string in a single TextView row when no
 * adapter is supplied.
 */
package com.seldarex.emm.baseui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.emm.baseui.R;

import java.util.ArrayList;
import java.util.List;

public class EMMSelectDialog extends Dialog {
    
	public EMMSelectDialog(@NonNull Context context) {
		super(context);
	}
	
	public EMMSelectDialog(@NonNull Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Passes cancelable and cancelListener on to Dialog; being protected, it is reachable only
	 * from subclasses and this package.
	 */
	protected EMMSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * A null list is handled in getCount and getItem by reporting zero rows and a null item.
	 */
	public static class SelectDefaultAdapter extends BaseAdapter {
    	private List<String> mDataList;
    	private LayoutInflater mInflater;
    	
    	public SelectDefaultAdapter(List<String> dataList, LayoutInflater inflater){
    		mDataList = dataList;
    		mInflater = inflater;
    	}
		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}
		@Override
		public Object getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row gets id 0, so the id handed to an item click listener does not tell rows
			// apart, and the position must be used instead.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder mViewHolder = null;
        	if(convertView == null){
        		convertView = mInflater.inflate(R.layout.emm_item_phone_dialog, null);
        		mViewHolder = new ViewHolder();
        		mViewHolder.mTitleTv = (TextView) convertView.findViewById(R.id.emm_contacts_phone_item_tv);
        		convertView.setTag(mViewHolder);
        	}else{
        		mViewHolder = (ViewHolder) convertView.getTag();
        	}
        	
        	// set data
    		String data = mDataList.get(position);
        	// A null or empty entry is shown as an empty string.
        	mViewHolder.mTitleTv.setText(TextUtils.isEmpty(data) ? "" : data);
        	
			return convertView;
		}
		
		public static class ViewHolder {
			TextView mTitleTv;
		}
    }

	/**
	 * Holds the settings until create is called; any setting left unset falls back to a default
	 * there.
	 */
	public static class Buidler {
    	private Context mContext;
    	private AdapterView.OnItemClickListener onItemClickListener;
    	private String mTitleStr;
    	private List<String> mDataList;
    	private ListAdapter mAdapter;
    	private TextView mTitleTv;
    	private ListView mDataLv;

		public Buidler(Context context) {
			this.mContext = context;
		}

        public Buidler setTitle(String title){
        	this.mTitleStr = title;
        	return this;
        }

		public Buidler setOnItemClickListener(AdapterView.OnItemClickListener listener){
			this.onItemClickListener = listener;
			return this;
		}

        /**
         * A supplied adapter takes priority, so once one is set the list from setDataList is not
         * shown.
         */
        public Buidler setAdapter(ListAdapter adapter){
        	this.mAdapter = adapter;
        	return this;
        }
        
        public Buidler setDataList(List<String> dataList){
        	this.mDataList = dataList;
        	return this;
        }
        
        /**
         * The defaults are written back into the builder's own fields. A null list becomes an
         * empty one, a null adapter becomes a SelectDefaultAdapter over that list, and an empty
         * title becomes the emm_contacts_select_phone_number string. A later call to create reuses
         * these values.
         */
        public EMMSelectDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final EMMSelectDialog selectDialog = new EMMSelectDialog(mContext, R.style.customDialog);
            View layout = inflater.inflate(R.layout.emm_contacts_phone_dialog, null);
            selectDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            if(mDataList == null){
        		mDataList = new ArrayList<String>();
        	}
        	if(mAdapter == null){
            	// The default adapter keeps a reference to the builder's list object rather than a
            	// copy of it.
            	mAdapter = new SelectDefaultAdapter(mDataList, inflater);
        	}
        	if(TextUtils.isEmpty(mTitleStr)){
        		mTitleStr = mContext.getResources().getString(R.string.emm_contacts_select_phone_number);
        	}
        	
        	mDataLv = (ListView) layout.findViewById(R.id.emm_contacts_phone_lv);
        	mTitleTv = (TextView) layout.findViewById(R.id.emm_contacts_phone_title_tv);
        	mTitleTv.setText(mTitleStr);
			mDataLv.setAdapter(mAdapter);
            // Without a listener, rows are shown but clicks do nothing. Nothing in create
            // dismisses the dialog on click, so the listener has to do that if it is wanted.
            if(onItemClickListener != null){
            	mDataLv.setOnItemClickListener(onItemClickListener);
            }

            return selectDialog;
        }
    }
}
