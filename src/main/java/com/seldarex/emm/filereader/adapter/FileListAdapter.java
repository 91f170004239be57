/*
 * Feeds a list of files to a ListView using the platform's simple one-line row. Each row shows the
 * entry's name, with a trailing separator for directories. Both the constructor and setFiles
 * replace a null list with an empty one, so getCount never meets null.
 */
package com.seldarex.emm.filereader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 解压结果列表：每行显示一个文件或文件夹名，文件夹名以 "/" 结尾。
 */
public class FileListAdapter extends BaseAdapter {

	private Context context;
	private List<File> files;

	public FileListAdapter(Context context, List<File> files) {
		this.context = context;
		// The caller's list is kept, not copied. Changes made to it elsewhere only show after
		// notifyDataSetChanged.
		this.files = files == null ? new ArrayList<File>() : files;
	}

	/**
	 * 换成另一个目录的文件列表并刷新
	 */
	public void setFiles(List<File> files) {
		this.files = files == null ? new ArrayList<File>() : files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setFiles.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled: a row is inflated only when the list offers none to reuse.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		File file = getItem(position);
		TextView nameView = (TextView) convertView.findViewById(android.R.id.text1);
		// For example, a directory named docs shows as docs/. isDirectory reads the disk, so an
		// entry that has been removed shows without the separator.
		nameView.setText(file.isDirectory() ? file.getName() + File.separator : file.getName());
		return convertView;
	}
}
