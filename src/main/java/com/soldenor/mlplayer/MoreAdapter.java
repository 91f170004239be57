/*
 * Base list adapter that turns the last row into a "load more" footer whenever the subclass
 * reports more data, and shows a loading row at other positions while a load runs. The public
 * mbLoading flag is shared by the footer's button, the auto-load setting and the display.
 * RequestMore is only called while the flag is false, and UpdateMoreView reads it to choose
 * between the progress state and the button.
 */
package com.soldenor.mlplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMSettings;

public abstract class MoreAdapter extends BaseAdapter{
	protected LayoutInflater mInflater=null;
	public boolean mbLoading=false;
	/**
	 * One holder is shared by every footer view, and each new inflation repoints its widgets, so
	 * UpdateMoreView always updates the most recently inflated footer.
	 */
	private final ViewMore more=new ViewMore();
	static class ViewMore {
		ProgressBar pbar;
		TextView txt;
		Button Btnmore;
	}
	static class ViewFirstLoading{
		ProgressBar pbar;
		TextView txt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		Object obj = convertView != null ? convertView.getTag() : null;
		String tag = new String();
		if (obj != null) {
			tag = obj.getClass().getSimpleName();
		}

		// view more
		if (hasMoredata() && position == getCount() - 1) {
			// Without a recyclable view whose tag matches, a fresh footer is inflated and its
			// widgets are stored in the shared holder.
			if (convertView == null || !tag.equalsIgnoreCase("MoreHolder")) {
				view = mInflater.inflate(R.layout.list_more,
						null);
				more.pbar=(ProgressBar)view.findViewById(R.id.MoreProgress);
				more.txt=(TextView)view.findViewById(R.id.MoreText);
				more.Btnmore=(Button)view.findViewById(R.id.Btnmore);
				more.Btnmore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							if(!mbLoading){
								RequestMore();
							}
					}
				});
				view.setTag(more);
			} else {
				view = convertView;
			}

			// With auto-load on, simply binding the footer starts the next request, unless one is
			// already running.
			if (CMSettings.GetInstance().GetAutoLoadMore()) {
				if (!mbLoading) {
					RequestMore();
				}
			}
			// Loading shows the spinner and loading text and hides the button; otherwise only the
			// button is shown.
			UpdateMoreView();
		}
		// first loading
		else {
			// While loading, non-footer positions show the loading row; otherwise view stays null
			// and null is returned.
			if (mbLoading) {
				if (convertView == null
						|| !tag.equalsIgnoreCase("ViewFirstLoading")) {
					view = mInflater.inflate(R.layout.list_loading,
							null);
					ViewFirstLoading viewLoad =new ViewFirstLoading();
					viewLoad.pbar=(ProgressBar)view.findViewById(R.id.LoadProgress);
					viewLoad.txt=(TextView)view.findViewById(R.id.LoadText);
					view.setTag(viewLoad);
				} else {
					view = convertView;
				}
			}
		}
		return view;
	}
	private void UpdateMoreView(){
		if(mbLoading){
			more.pbar.setVisibility(View.VISIBLE);
			more.txt.setVisibility(View.VISIBLE);
			more.txt.setText(CMGlobal.getInstance().GetApplication().getString(R.string.loading));
			more.Btnmore.setVisibility(View.GONE);
		}else{
			more.pbar.setVisibility(View.GONE);
			more.txt.setVisibility(View.GONE);
			more.Btnmore.setVisibility(View.VISIBLE);
		}
	}

	public abstract boolean hasMoredata();
	public abstract void RequestMore();
}
