/*
 * Shows an advert image loaded from the "url" argument and closes itself on a tap or after a
 * delay. A background task sleeps 10 s and then calls cancelAdvert as a fallback, and a completed
 * image load also calls cancelAdvert. cancelAdvert cancels the fallback and starts a second task
 * that sleeps for time milliseconds, then finishes the fragment if its view still exists. The
 * arguments must hold "url" before onActivityCreated, since newInstance sets none.
 */
package com.soldenor.mlplayer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvoza.app.elearning.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMAdvertFragment extends BaseFragment {
	ImageView imgView = null;

	private static final int MAX_LOAD_TIME = 10 * 1000;		//!< 超时时间
	private static final int MAX_IMG_TIME = 3 * 1000;		//!< 图片下载完成后广告持续时间
	private long endTime = 0;
	/**
	 * Stays 0 until the image has started loading and cancelAdvert runs, then becomes 3000.
	 */
	long time = 0;						//!< 关闭广告前的等待时间
	
	View view = null;
	
	LinearLayout handLayout = null;
	
	public CMAdvertFragment() {
		
	}
	
	public static CMAdvertFragment newInstance() {
		CMAdvertFragment f = new CMAdvertFragment();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.advert, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		imgView = (ImageView) getView().findViewById(R.id.adImg);
		
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getView() != null) {
					finish();
				}
			}
		});
		
		WebImageCache.getInstance().loadBitmap(imgView, getArguments().getString("url"), 0, listener);
		// The fallback timer starts together with the load, so the ad closes even if loading never
		// completes.
		asy.execute("");
	}
	
	/**
	 * Complete calls cancelAdvert, which closes 3 s after the image is shown. A failure does
	 * nothing and leaves the 10 s timeout running.
	 */
	private WebImageCache.ImageLoadingListener listener = new WebImageCache.ImageLoadingListener() {

		@Override
		public void onLoadingCancelled() {

		}

		@Override
		public void onLoadingComplete() {
			cancelAdvert();
		}

		@Override
		public void onLoadingFailed(FailReason reason) {

		}

		@Override
		public void onLoadingStared() {
			// A nonzero endTime is what makes cancelAdvert hold the image for 3 s once it is shown.
			endTime = System.currentTimeMillis();
		}
		
	};
	
	
	private AsyncTask<String,String,String> asy = new AsyncTask<String,String,String>(){

		@Override
		protected String doInBackground(String... params) {
			try {					
				Thread.sleep(MAX_LOAD_TIME);							
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			cancelAdvert();
			super.onPostExecute(result);
		}
		
	};
	
	/**
	 * Examples: loading starts and completes at 2 s, so the ad closes near 5 s; loading never
	 * starts, so at 10 s time is still 0 and it closes at once; loading starts but fails, so at 10
	 * s it waits another 3 s.
	 */
	private void cancelAdvert() {
		if (getView() != null) {
			if (endTime != 0) {
				time = MAX_IMG_TIME;			
			}
			
			if (asy != null) {
				if (!asy.isCancelled()) {
					// Cancelling interrupts the 10 s sleep, and a cancelled task skips
					// onPostExecute, so a completed load does not start cancelAdvert a second
					// time.
					asy.cancel(true);
				}
			}
			
			new AsyncTask<String,String,String>(){

				@Override
				protected String doInBackground(String... params) {
					try {					
						Thread.sleep(time);							
					} catch (InterruptedException e) {
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Checked again because a tap may already have closed the fragment during the
					// sleep.
					if (getView() != null) {
						finish();
					}
				}
				
			}.execute("");
		}
	}
}
