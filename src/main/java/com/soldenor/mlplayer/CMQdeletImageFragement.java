package com.soldenor.mlplayer;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class CMQdeletImageFragement extends BaseFragment {
	private Button deletbutton = null;
	private Button deletback = null;
	TextView textView = null;
	ViewPagerCustom mViewPager = null;
	ImageAdapter mAdapter = null;
	/**
	 * Set from the arguments in onActivityCreated; it stays null without arguments, and the
	 * adapter then reports zero pages.
	 */
	String[] imgUrls = null;
	int currIndex = 0;

	/**
	 * currIndex must be a valid index into imgUrls, because updateView reads imgUrls[currIndex].
	 */
	public static CMQdeletImageFragement newInstance(String[] imgUrls,
			int currIndex) {

		CMQdeletImageFragement f = new CMQdeletImageFragement();

		Bundle args = new Bundle();
		args.putStringArray("imgUrls", imgUrls);
		args.putInt("currIndex", currIndex);
		f.setArguments(args);

		return f;
	}

	/**
	 * Wraps a single URL in a one-element array that starts at index 0.
	 */
	public static CMQdeletImageFragement newInstance(String imgUrl) {

		CMQdeletImageFragement f = new CMQdeletImageFragement();

		Bundle args = new Bundle();
		String[] imgUrls = new String[1];
		imgUrls[0] = imgUrl;
		args.putStringArray("imgUrls", imgUrls);
		args.putInt("currIndex", 0);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_deletimage, container, false);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = this.getArguments();

		deletback = (Button) getView().findViewById(R.id.deletback);
		// Back closes without setting a result.
		deletback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CMQdeletImageFragement.this.finish();
			}
		});

		deletbutton = (Button) getView().findViewById(R.id.deletbutton);
		deletbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) CMQdeletImageFragement.this.getActivity())
						.setFragmentResult(BaseActivity.RESULT_OK);
				CMQdeletImageFragement.this.finish();
			}
		});

		textView = (TextView) getView().findViewById(R.id.textView);

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.viewPager);

		if (bundle != null) {
			imgUrls = bundle.getStringArray("imgUrls");
			currIndex = bundle.getInt("currIndex");
			mAdapter = new ImageAdapter();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(currIndex);
			mViewPager.setOnPageChangeListener(pageChangeListener);
			// A single image hides the counter; INVISIBLE keeps its space in the layout.
			if (imgUrls.length == 1) {
				textView.setVisibility(View.INVISIBLE);
			} else {
				textView.setVisibility(View.VISIBLE);
			}
			// The page listener is attached after setCurrentItem, so the first page's button and
			// counter are set here.
			updateView(currIndex);
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateView(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Example: position 1 of three local files shows the delete button and the text "2/3".
	 */
	private void updateView(int position) {
		// 刷新按钮
		if (imgUrls[position].startsWith("file://")) {
			deletbutton.setVisibility(View.VISIBLE);
		} else {
			deletbutton.setVisibility(View.GONE);
		}
		// 刷新文字
		textView.setText((position + 1) + "/" + imgUrls.length);
	}

	public class ImageAdapter extends PagerAdapter {
		/**
		 * Indexed by page position, with null for pages not built yet. Views stay here after
		 * destroyItem, so a page's image is never loaded twice.
		 */
		private List<View> viewList = null;

		public ImageAdapter() {
			super();
			viewList = new ArrayList<View>();
		}

		@Override
		public int getCount() {
			return imgUrls == null ? 0 : imgUrls.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is identified by its own view, because instantiateItem returns that view.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getItem returns the same cached view on both calls, so the added view and the
			// returned key match.
			container.addView(getItem(position), 0);
			return getItem(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager but keeps it in viewList for reuse.
			container.removeView(getItem(position));
		}

		class ViewHolder {
			PhotoView imgView;
			LinearLayout loadLayout;
		}

		/**
		 * Hides the loading panel when a remote load completes, is cancelled or fails; the start
		 * of a load is ignored.
		 */
		class MyImageLoadingCancelListener implements
				WebImageCache.ImageLoadingListener {
			ViewHolder holder = null;

			public MyImageLoadingCancelListener(ViewHolder holder) {
				this.holder = holder;
			}

			@Override
			public void onLoadingStared() {

			}

			@Override
			public void onLoadingComplete() {
				holder.loadLayout.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled() {
				holder.loadLayout.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(FailReason reason) {
				holder.loadLayout.setVisibility(View.GONE);
			}
		}

		private View getItem(int position) {
			View v = null;
			if (viewList.size() > position) {
				v = viewList.get(position);
				if (v != null) {
					return v;
				}
			}
			// Pads the list with nulls so set(position) below is valid; the first request for
			// position 2 on an empty list adds three nulls.
			while (viewList.size() <= position) {
				viewList.add(null);
			}
			v = LayoutInflater.from(CMQdeletImageFragement.this.getActivity())
					.inflate(R.layout.li_seepic, null);
			ViewHolder holder = new ViewHolder();
			holder.imgView = (PhotoView) v.findViewById(R.id.deletimage);
			holder.loadLayout = (LinearLayout) v.findViewById(R.id.dialog_view);
			v.setTag(holder);
			// Local files load without a listener; remote URLs show the loading panel, which the
			// listener hides again.
			if (imgUrls[position].startsWith("file://")) {
				WebImageCache.getInstance().loadBitmap(holder.imgView,
						imgUrls[position], 0, null);
			} else {
				holder.loadLayout.setVisibility(View.VISIBLE);
				MyImageLoadingCancelListener cancel = new MyImageLoadingCancelListener(
						holder);
				WebImageCache.getInstance().loadBitmap(holder.imgView,
						imgUrls[position], 0, cancel);
			}
			viewList.set(position, v);
			return v;
		}
	}
}
