/*
 * Shows a drop-down popup listing string choices, with the selected string marked by a check icon
 * and blue text while the other rows are black. The constructor only stores the context, the
 * choices and the selection. buildView must run before onShow or getPopupWindow return anything
 * useful, because it inflates the layout, creates the adapter and creates the popup. Item clicks
 * and dismissals are forwarded to the listeners given to the setters. Those fields are read when
 * each event fires, so the listeners can be set before or after buildView. onShow pushes a new
 * selection into the adapter and anchors the popup below a given view.
 */
package com.seldarex.emm.baseui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldarex.emm.baseui.R;

public class EMMSelectPopupWindow {
    private ListView mSelectLv;
    private CustomPopupWindowView mPopupWindow;
    private Context mContext;
    /**
     * Selected value, which may be null or empty until buildView falls back to the first choice.
     */
    private String mSelectType;
    private String[] mContens;
    private SelectAdapter mAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private PopupWindow.OnDismissListener dismissListener;

    public EMMSelectPopupWindow(Context context, String[] contens, String selectType){
        mContext = context;
        mContens = contens;
        mSelectType = selectType;
    }

    public void buildView(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.emm_select_popupwindow,null);
        mSelectLv = view.findViewById(R.id.emm_select_lv);
        // With no selection given, the first choice becomes selected: choices {"A","B"} with a
        // null selection select "A". A null or empty array leaves the selection unset.
        if (TextUtils.isEmpty(mSelectType) && mContens !=null && mContens.length>0){
            mSelectType = mContens[0];
        }
        mAdapter = new SelectAdapter(mContext,mContens,mSelectType);
        mSelectLv.setAdapter(mAdapter);
        mSelectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener!=null) {
                    itemClickListener.onItemClick(parent,view,position,id);
                }
            }
        });
        // Must follow setAdapter, since the height is measured through the list's adapter.
        setListViewHeight();

        // The popup fills the whole window, and the list takes only its top part, so the area
        // below it is still inside the popup and receives touches.
        mPopupWindow = new CustomPopupWindowView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is set because PopupWindow relies on one to dismiss on outside
        // touches on older platform versions.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener!=null){
                    dismissListener.onDismiss();
                }
            }
        });

        // A touch whose y lies below the list's measured height dismisses the popup, so tapping
        // the empty area under the list closes it. Returning false leaves the event unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getY() > mSelectLv.getMeasuredHeight()) {
                    mPopupWindow.dismiss();
                }
                return false;
            }
        });
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void setDismissListener(PopupWindow.OnDismissListener dismissListener){
        this.dismissListener = dismissListener;
    }

    //设置listview的高度，不然一个item的时候listview会占满popupwindow的
    private void setListViewHeight() {
        ListAdapter listAdapter = mSelectLv.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each position gets a fresh row view that is used only for measuring and is never
                // added to the list.
                View listItem = listAdapter.getView(i, null, mSelectLv);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = mSelectLv.getLayoutParams();
            // Row heights are summed, plus one divider between each pair of rows: three 40px rows
            // with 1px dividers give 120 + 2 = 122. With no rows the height becomes 0.
            params.height = totalHeight + (mSelectLv.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            mSelectLv.setLayoutParams(params);
        }
    }

    public PopupWindow getPopupWindow(){
        return mPopupWindow;
    }


    /**
     * Only the stored value changes here. The adapter keeps its own selection until buildView
     * creates it or onShow passes a new one.
     */
    public void setSelectType(String selectType){
        mSelectType = selectType;
    }

    /**
     * Does nothing until buildView has created the popup. Focus and outside-touch handling are
     * enabled on every show, so back presses and taps outside can close it.
     */
    public void onShow(View view,String selectType){
        if (mPopupWindow!=null) {
            mSelectType = selectType;
            if (mAdapter!=null){
                mAdapter.setSelectType(mSelectType);
            }
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAsDropDown(view);
        }
    }


    public void onDismiss(){
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }


    /**
     * A row counts as selected when its text equals selectType under TextUtils.equals, so a null
     * selection marks no non-null row.
     */
    public static class SelectAdapter extends BaseAdapter {
        private Context context;
        private String[] contents;
        private String selectType;
        /**
         * notifyDataSetChanged rebinds the visible rows so the check mark moves to the new
         * selection.
         */
        public void setSelectType(String selectType){
            this.selectType = selectType;
            notifyDataSetChanged();
        }

        public SelectAdapter(Context context, String[] contens,String selectType){
            this.context = context;
            this.contents = contens;
            this.selectType = selectType;
        }

        @Override
        public int getCount() {
            return contents == null ?0 :contents.length;
        }

        @Override
        public Object getItem(int position) {
            return contents==null ?null :contents[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectAdapter.ViewHold viewHold = null;
            // Only newly inflated rows get a holder; recycled rows reuse the one stored in their
            // tag.
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.emm_select_popupwindow_item,null);
                viewHold = new SelectAdapter.ViewHold();
                viewHold.typeTv = convertView.findViewById(R.id.type_tv);
                viewHold.selectIv = convertView.findViewById(R.id.select_iv);
                convertView.setTag(viewHold);
            }
            viewHold = (SelectAdapter.ViewHold)convertView.getTag();
            viewHold.typeTv.setText(contents[position]);
            // Icon visibility and text colour are reset on each bind, because a recycled row may
            // still show an earlier selection.
            viewHold.selectIv.setVisibility(View.GONE);
            viewHold.selectIv.setImageResource(R.drawable.emm_icon_check);
            viewHold.typeTv.setTextColor(context.getResources().getColor(R.color.blue_color));
            if (TextUtils.equals(selectType,contents[position])) {
                viewHold.selectIv.setVisibility(View.VISIBLE);
            }else{
                viewHold.typeTv.setTextColor(context.getResources().getColor(R.color.black));
            }
            return convertView;
        }

        public static class ViewHold{
            TextView typeTv;
            ImageView selectIv;
        }
    }

}
