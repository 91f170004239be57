/*
 * Shows a course category tree as an expandable list and opens a CMBrowserFragment for whichever
 * entry is tapped. With no index path, CategoryAdapter lists a CMCourseCategory that is loaded
 * asynchronously and refreshed when its listener reports completion; its getGroupCount also
 * publishes that list into CMGlobal.category. With an index path, the fragment walks
 * CMGlobal.category down to one item, and CategoryAdapter1 lists that item's children and
 * grandchildren. Each tap builds a longer index path for the next screen, so deeper screens rely
 * on the top-level screen having already published the tree.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMCourseCategory;
import com.soldenor.mlplayer.business.CMCourseCategoryItem;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMBrowserCategoryFragment extends BaseFragment {

	CategoryAdapter mCategoryAdapter = null;
	ExpandableListView mExplistView = null;

	CMCourseCategory mCourseCategory = null;

	private int mType;

	CategoryAdapter1 mCategoryAdapter1 = null;

	// Index path into the category tree; null shows the top level
	int[] mArray = null;

	/**
	 * The path is kept in the fragment arguments under "array" so it survives recreation; pass
	 * null for the top-level screen.
	 */
	public static CMBrowserCategoryFragment newInstance(int[] array) {
		CMBrowserCategoryFragment f = new CMBrowserCategoryFragment();

		Bundle args = new Bundle();
		args.putIntArray("array", array);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.ui_browser_category, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mArray = getArguments().getIntArray("array");
		mExplistView = (ExpandableListView) getView().findViewById(R.id.list_browser_category);

		if (mArray == null) {
			// The adapter and category list live in fields, so if this fragment instance gets its
			// view rebuilt, they are reused and already-loaded data is not fetched again.
			if(mCategoryAdapter == null) {
				mCategoryAdapter = new CategoryAdapter(getActivity());
			}
			
			if (mCourseCategory == null) {
				mCourseCategory = new CMCourseCategory();
			}
			// The listener is reattached on every call; when loading finishes,
			// notifyDataSetChanged makes the list call getGroupCount again, which also republishes
			// the loaded tree. Progress reports are ignored.
			mCourseCategory
					.SetListener(new IMCommon.IMUpdateDataListener() {

						@Override
						public void OnUpdateDataProgress(int nPercent) {

						}

						@Override
						public void OnUpdateDataFinish(int Result) {
							mCategoryAdapter.notifyDataSetChanged();

						}
					});
			
			// The adapter serves both as the data source and as the click handler for group and
			// child taps.
			mExplistView.setOnChildClickListener(mCategoryAdapter);
			mExplistView.setOnGroupClickListener(mCategoryAdapter);
			mExplistView.setAdapter(mCategoryAdapter);

			// A load starts only when the list is empty and no update is already running, so
			// returning to this screen does not restart a fetch.
			if (mCourseCategory.size() == 0 && !mCourseCategory.IsRunning()) {
				mCourseCategory.UpdateCategoryList();
			}
			
			setTitle(R.string.course_title);
    	} else {
			// The target item and title are resolved only when the adapter is first built; later
			// calls reuse it.
			if (mCategoryAdapter1 == null) {
				// Walks the path through the shared tree, for example {2, 0} selects top-level
				// category 2 and then its child 0. CMGlobal.category must already hold the loaded
				// list.
				CMCourseCategoryItem item = CMGlobal.category.get(mArray[0]);
				for (int i = 1; i < mArray.length; i++) {
					item = item.GetChildItem(mArray[i]);
				}

				mCategoryAdapter1 = new CategoryAdapter1(getActivity(), item);
				
				setTitle(item.GetCategoryName());
			}
			mExplistView.setOnChildClickListener(mCategoryAdapter1);
			mExplistView.setOnGroupClickListener(mCategoryAdapter1);
			mExplistView.setAdapter(mCategoryAdapter1);
    	}
		
		setLeftBack();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public class CategoryAdapter extends BaseExpandableListAdapter implements
			ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
		private Context mContext;
		private LayoutInflater mInflater;
		private ViewHolder mHolder;

		public CategoryAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			// Guard for a list that has not been created yet; the expandable list then shows
			// nothing.
			if (mCourseCategory == null) {
				return 0;
			}

			// Side effect: stores the top-level list globally so that path-based screens can
			// resolve their items from it.
			CMGlobal.category = mCourseCategory;
			return mCourseCategory.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mCourseCategory.get(groupPosition).ChildItemCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCourseCategory.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCourseCategory.get(groupPosition).GetChildItem(
					childPosition);
		}

		/**
		 * Ids are plain positions and hasStableIds reports false, so the list cannot carry state
		 * across data changes by id.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		private class ViewHolder {
			TextView text;
			ImageView image;
			ImageView iconImage;
		}

		/**
		 * Group row with the category name and an arrow; the spread drawable marks an expanded
		 * group and the shrink drawable a collapsed one.
		 */
		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.listitem_categoryteam2, parent, false);
				holder.image = (ImageView) convertView.findViewById(R.id.expand2);
				holder.text = (TextView) convertView
						.findViewById(R.id.parenttext2);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.title_icon2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CMCourseCategoryItem pItem = (CMCourseCategoryItem)getGroup(groupPosition);
			holder.text.setText(pItem.GetCategoryName());
			if(isExpanded) {
				WebImageCache.getInstance().loadBitmap(holder.image, null, R.drawable.category_title_spread);
			} else {
				WebImageCache.getInstance().loadBitmap(holder.image, null, R.drawable.category_title_shrink);		
			}
			
			// A new listener is bound on each call with the isExpanded value from that call; the
			// list redraws the row after expanding or collapsing, so the next tap toggles back.
			// Only the arrow expands the group, because a tap on the row body goes to
			// onGroupClick.
			holder.image.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(isExpanded) {
						((ExpandableListView) parent).collapseGroup(groupPosition);						
					} else {
						((ExpandableListView) parent).expandGroup(groupPosition);
					}
				}
			});
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child rows show only the category name; the image fields stay unset.
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_categorychild,
						parent, false);
				mHolder.text = (TextView) convertView.findViewById(R.id.childText);
				

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			CMCourseCategoryItem pItem = (CMCourseCategoryItem)getChild(groupPosition, childPosition);
			mHolder.text.setText(pItem.GetCategoryName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Opens the browser for path {group, child} and returns true to consume the click.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			int[] numArray = new int[2];
			numArray[0] = groupPosition;
			numArray[1] = childPosition;
			CMBrowserFragment fragment = CMBrowserFragment.newInstance(numArray);
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			return true;
		}

		/**
		 * Returning true stops the list's default expand or collapse on the row body, so tapping a
		 * group always opens its browser with path {group}.
		 */
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			int[] numArray = new int[1];
			numArray[0] = groupPosition;
			CMBrowserFragment fragment = CMBrowserFragment.newInstance(numArray);
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			return true;
		}
	}

	public class CategoryAdapter1 extends BaseExpandableListAdapter implements
			ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
		private Context mContext;
		private LayoutInflater mInflater;
		private ViewHolder mHolder;
		private CMCourseCategoryItem mItem;
		/**
		 * True when at least one child has children of its own; it decides whether groups look
		 * like expandable headers or plain rows.
		 */
		private boolean mTwoLevel = false;

		public CategoryAdapter1(Context context, CMCourseCategoryItem item) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mItem = item;
			// The scan stops at the first child that has children, for example child counts 0, 3,
			// 0 set the flag at index 1.
			for (int i = 0; i < item.ChildItemCount(); i++) {
				if (item.GetChildItem(i).ChildItemCount() > 0) {
					mTwoLevel = true;
					break;
				}
			}
		}

		@Override
		public int getGroupCount() {
			return mItem.ChildItemCount();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mItem.GetChildItem(groupPosition).ChildItemCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mItem.GetChildItem(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mItem.GetChildItem(groupPosition).GetChildItem(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		private class ViewHolder {
			TextView text;
			ImageView image;
			ImageView iconImage;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, final ViewGroup parent) {
			// Two-level mode uses the same header with an arrow as the top-level adapter.
			if (mTwoLevel) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.listitem_categoryteam2, parent, false);
					holder.text = (TextView) convertView
							.findViewById(R.id.parenttext2);
					holder.image = (ImageView) convertView.findViewById(R.id.expand2);
					holder.iconImage = (ImageView) convertView.findViewById(R.id.title_icon2);					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				CMCourseCategoryItem pItem = (CMCourseCategoryItem) getGroup(groupPosition);
				holder.text.setText(pItem.GetCategoryName());
				if(isExpanded) {
					WebImageCache.getInstance().loadBitmap(holder.image, null, R.drawable.category_title_spread);
				} else {
					WebImageCache.getInstance().loadBitmap(holder.image, null, R.drawable.category_title_shrink);		
				}
				
				holder.image.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						if(isExpanded) {
							((ExpandableListView) parent).collapseGroup(groupPosition);						
						} else {
							((ExpandableListView) parent).expandGroup(groupPosition);
						}
					}
				});
				
			} else {
				// One-level mode: no child has children, so getChildrenCount is 0 for every group
				// and each group uses the plain row layout with no arrow.
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.listitem_categorychild2, parent, false);
					holder.text = (TextView) convertView
							.findViewById(R.id.childText2);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				CMCourseCategoryItem pItem = (CMCourseCategoryItem)getGroup(groupPosition);
				holder.text.setText(pItem.GetCategoryName());
			}
			
			return convertView;
		}

		/**
		 * Children use the same row layout as in the top-level adapter.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_categorychild,
						parent, false);
				mHolder.text = (TextView) convertView.findViewById(R.id.childText);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			CMCourseCategoryItem pItem = (CMCourseCategoryItem)getChild(groupPosition, childPosition);
			mHolder.text.setText(pItem.GetCategoryName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			int[] numArray;
			// From a one-index path the tapped entry becomes {top, group, child}. From a longer
			// path, group and child are appended to the current path.
			if (mArray.length == 1) {
				numArray = new int[3];
				numArray[0] = mArray[0];
				numArray[1] = groupPosition;
				numArray[2] = childPosition;
			} else {
				numArray = new int[mArray.length + 2];
				System.arraycopy(mArray, 0, numArray, 0, mArray.length);
				numArray[mArray.length] = groupPosition;
				numArray[mArray.length + 1] = childPosition;
			}

			CMBrowserFragment fragment = CMBrowserFragment.newInstance(numArray);
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			return true;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {

			int[] numArray;
			// Example: on path {4}, tapping group 2 gives {4, 2}; on a longer path, the first two
			// entries are kept and the group is added, so {4, 1} with group 2 gives {4, 1, 2}.
			if (mArray.length == 1) {
				numArray = new int[2];
				numArray[0] = mArray[0];
				numArray[1] = groupPosition;
			} else {
				numArray = new int[3];
				numArray[0] = mArray[0];
				numArray[1] = mArray[1];
				numArray[2] = groupPosition;
			}

			// Returning true consumes the tap, so the row body opens the browser instead of
			// expanding; expansion is left to the arrow.
			CMBrowserFragment fragment = CMBrowserFragment.newInstance(numArray);
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);

			return true;
		}
	}
}
