/*
 * Shows an array of speed values as a RecyclerView list, each row labelled with the value plus
 * "x", and marks one row as selected. Each ViewHolder is created in onCreateViewHolder and is
 * given the shared OnItemClickListener. A tap on a row reports its adapter position through that
 * listener, and the caller moves the highlight with setCurrentPosition.
 */
package com.soldenor.mlplayer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;

/**
 * 列表的适配器自定义了一些回调函数
 */
public class VideoSpeedAdapter extends RecyclerView.Adapter<VideoSpeedAdapter.ViewHolder>
{
	Double[] mList = null;
	/**
	 * Index of the highlighted row; it starts at 1, so the second entry shows as selected until
	 * setCurrentPosition changes it.
	 */
	int selectedPosition = 1;
	private OnItemClickListener onItemClickListener = null;

	/**
	 * 构造函数
	 * 
	 * @param List
	 *            传递倍速列表
	 * @param clickListener
	 *            传递来的点击回调函数
	 */
	public VideoSpeedAdapter(Double[] List, OnItemClickListener clickListener)
	{
		this.mList = List;
		this.onItemClickListener = clickListener;
	}

	/**
	 * Only stores the index; rows already on screen keep their old selected state until they are
	 * rebound, for example after notifyDataSetChanged.
	 */
	public void setCurrentPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * 创建列表项视图
	 */
	@Override
	public VideoSpeedAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_video_speed_aphla, parent, false);
		return new ViewHolder(v, onItemClickListener);
	}

	/**
	 * 把数据填到textview上
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{

		// A value of 1.5 is shown as "1.5x"; a whole number such as 2.0 keeps its decimal and
		// shows as "2.0x".
		holder.textTitle.setText(mList[position]+"x");
		// Only one position can equal selectedPosition, so at most one row is set selected and
		// every other row that is rebound is cleared.
		holder.textTitle.setSelected(selectedPosition == position);
	}

	@Override
	public int getItemCount()
	{
		// A null array yields zero rows, so onBindViewHolder is never asked to read it.
		return (mList == null) ? 0 : mList.length;
	}

	/**
	 * 得到每项的绑定值
	 */
	public Object getItem(int position)
	{
		return mList[position];
	}

	/**
	 * 存放列表项风格控件
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		TextView textTitle;
		ImageView itemImage;
		View line;
		protected OnItemClickListener onItemClickListener = null;

		/**
		 * 构造函数中需要传递回调接口
		 * 
		 * @param itemView
		 *            列表项视图
		 */
		public ViewHolder(View itemView, OnItemClickListener onItemClickListener)
		{
			super(itemView);
			this.textTitle = (TextView) itemView.findViewById(R.id.itemtextview);
			this.itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
			this.line = itemView.findViewById(R.id.line);
			this.setOnItemClickListener(onItemClickListener);
			itemView.setOnClickListener(this);
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener)
		{
			this.onItemClickListener = onItemClickListener;
		}

		/**
		 * 点击事件直接调用回调函数
		 */
		@Override
		public void onClick(View v)
		{
			if (onItemClickListener != null)
			{
				// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row's
				// position is pending, so the listener should check it before indexing.
				onItemClickListener.onItemClick(v, this.getAdapterPosition());
			}
		}
	}

	/**
	 * 定义一个回调函数
	 *
	 */
	public interface OnItemClickListener
	{
		public void onItemClick(View view, int position);
	}

}
