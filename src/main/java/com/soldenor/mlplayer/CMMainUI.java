/*
 * Builds the main screen in code: a drawer holding a content frame above a radio-button tab bar,
 * plus a left panel for the menu. onCreate sends a user who is not logged in back to login,
 * otherwise creates one fragment per top category and switches among them with detach and attach.
 * The side menu, when present, gets the CMUnDone listener, and the instance that set it clears it
 * on destroy. The nested ShakeListener turns accelerometer samples into rate-limited shake events.
 */
package com.soldenor.mlplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.emm.EMMReceiverMsgActivity;
import com.soldenor.mlplayer.hudong.XmppConnection;

import java.util.ArrayList;

/**
 * 主界面: one tab per top-level category of CMCategory, chosen by its type (homepage,
 * application, exam, course or news), and the side menu (MainMenuFragment) for the mycenter
 * category. Each tab fragment reads its category back by its "index". On start it opens the
 * XMPP session, then shows a push message parked while the app was not running, or else the
 * advert of the login, and starts the new-content service when that setting is on.
 */
public class CMMainUI extends BaseActivity {

	/**
	 * Started by the home and course pages while shake is on; a shake opens CMShakeFragment.
	 */
	public static ShakeListener mShakeListerner = null;

	private DrawerLayout mDrawerLayout = null;
	private RadioGroup mTabBar = null;
	/**
	 * Ids made at runtime by buildViews: tab fragments go into mContentId and the side menu into
	 * mMenuId.
	 */
	private int mContentId;
	private int mMenuId;
	/**
	 * Tab fragments in tab-bar order, so a button's index is its fragment's index here.
	 */
	private final ArrayList<BaseFragment> mTabs = new ArrayList<BaseFragment>();
	/**
	 * Index of the tab shown, -1 until the first selectTab.
	 */
	private int mCurTab = -1;
	/**
	 * The instance that last set the CMUnDone listener, so an older instance's onDestroy can't
	 * clear a listener set by a newer one.
	 */
	private static CMMainUI sUnDoneOwner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are rebuilt from CMCategory, so no fragment state is restored.
		super.onCreate(null);
		CMGlobal gl = CMGlobal.getInstance();
		// Without a login the activity returns to login and finishes before any view is built.
		if (!gl.mLoginUIData.mblogin) {
			gl.BackToLogin(this);
			finish();
			return;
		}
		CMGlobal.getScreenSize();
		buildViews();

		MainMenuFragment menu = null;
		CMCategory pCat = CMCategory.GetInstance();
		int count = pCat.size();
		for (int i = 0; i < count; i++) {
			CMCategoryItem item = new CMCategoryItem();
			// A category whose top item can't be read is skipped, yet i stays its position in
			// CMCategory, since each tab looks its category up by that index.
			if (!pCat.GetTopItem(i, item)) {
				continue;
			}
			String type = item.GetType();
			BaseFragment fragment = null;
			// Types match by substring in this order, so a type holding both "exam" and "course"
			// becomes an exam tab, and one matching none adds no tab.
			if (type.contains("mycenter")) {
				menu = MainMenuFragment.newInstance(i);
			} else if (type.contains("homepage")) {
				fragment = CMHomePageFragment.newInstance(i, item.GetTitle());
			} else if (type.contains("application")) {
				fragment = CMApplicationFragment.newInstance(i);
			} else if (type.contains("exam")) {
				fragment = CMExamCenterFragment.newInstance(i, new Bundle());
			} else if (type.contains("course") || type.contains("news")) {
				fragment = CMBrowserNewFragment.newInstance(i, type);
			}
			if (fragment != null) {
				addTab(item.GetTitle(), fragment);
			}
		}
		if (menu != null) {
			getSupportFragmentManager().beginTransaction().add(mMenuId, menu).commit();
			// The side menu's sign-in bubble shows the pending count of CMUnDone once it has come.
			final MainMenuFragment menuFragment = menu;
			CMUnDone.GetInstance().SetListener(new IMCommon.IMUpdateDataListener() {
				@Override
				public void OnUpdateDataProgress(int nPercent) {
				}

				@Override
				public void OnUpdateDataFinish(int Result) {
					menuFragment.updateUndo();
				}
			});
			// Ownership is taken before the request is sent.
			sUnDoneOwner = this;
			CMUnDone.GetInstance().GetUnDone();
		} else {
			// With no mycenter category the drawer stays shut and can't be swiped open.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		if (mTabs.size() > 0) {
			((RadioButton) mTabBar.getChildAt(0)).setChecked(true);
			selectTab(0);
		}

		mShakeListerner = new ShakeListener(this, new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				Bundle bd = new Bundle();
				bd.putString("title", getString(R.string.ymove));
				PushFragmentToDetails(CMShakeFragment.newInstance(bd));
			}
		});

		XmppConnection.getInstance().login();

		String json = gl.mPushMessageData.mJsonMessage;
		String advert = gl.mLoginUIData.mAdertUrl;
		// A parked push takes priority: when one is present, the advert is not shown on this
		// start.
		if (json != null) {
			// The push that arrived while the app was not running is handled now that it runs.
			gl.mPushMessageData.mJsonMessage = null;
			Intent intent = new Intent("com.velnevik.seldarex.emm.RECEIVE_MESSAGE");
			// The intent names its target class, so it reaches EMMReceiverMsgActivity directly.
			intent.setClass(this, EMMReceiverMsgActivity.class);
			intent.putExtra("EMM_MESSAGE", json);
			startActivity(intent);
		} else if (advert != null && advert.length() > 0) {
			CMAdvertFragment fragment = CMAdvertFragment.newInstance();
			Bundle bd = new Bundle();
			bd.putString("url", advert);
			fragment.setArguments(bd);
			PushFragmentToDetails(fragment);
		}

		// The background service starts only while the new-content setting is on.
		if (CMSettings.GetInstance().GetNewContent()) {
			Intent service = new Intent();
			service.setClass(this, CMBackService.class);
			startService(service);
		}
	}

	private int dip(int value) {
		// Converts dp to pixels for this screen; at density 2.0, dip(50) is 100 px, and the cast
		// drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Content and tab bar, with the side menu in a drawer on the left.
	 */
	private void buildViews() {
		mContentId = View.generateViewId();
		mMenuId = View.generateViewId();
		mDrawerLayout = new DrawerLayout(this);

		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		FrameLayout content = new FrameLayout(this);
		content.setId(mContentId);
		// Height 0 with weight 1 gives the content all the space the 50 dp tab bar leaves.
		main.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mTabBar = new RadioGroup(this);
		mTabBar.setOrientation(LinearLayout.HORIZONTAL);
		mTabBar.setBackgroundColor(Color.WHITE);
		main.addView(mTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(50)));
		mDrawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout menu = new FrameLayout(this);
		menu.setId(mMenuId);
		menu.setBackgroundColor(Color.WHITE);
		// Clickable, so taps on empty menu space don't fall through to the content behind the
		// drawer.
		menu.setClickable(true);
		// START gravity makes this 280 dp panel the drawer that isDrawerOpen and closeDrawer
		// address in onBackPressed.
		mDrawerLayout.addView(menu, new DrawerLayout.LayoutParams(dip(280), ViewGroup.LayoutParams.MATCH_PARENT,
				GravityCompat.START));
		setContentView(mDrawerLayout);
	}

	private void addTab(String title, BaseFragment fragment) {
		// The index is taken before adding, so the click handler selects this fragment's position.
		final int index = mTabs.size();
		mTabs.add(fragment);
		RadioButton button = new RadioButton(this);
		button.setId(View.generateViewId());
		// No radio circle: each button shows only centered text whose colour follows its checked
		// state.
		button.setButtonDrawable((Drawable) null);
		button.setGravity(Gravity.CENTER);
		button.setText(title);
		// The first matching state wins: checked text uses theme_normal and any other state uses
		// text_normal.
		button.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
				new int[] { getResources().getColor(R.color.theme_normal), getResources().getColor(R.color.text_normal) }));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(index);
			}
		});
		// Width 0 with weight 1 gives every tab an equal share of the bar.
		mTabBar.addView(button, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Shows the tab's fragment; the one shown before is detached and keeps its data. Tapping the
	 * current tab again takes its list back to the top.
	 */
	private void selectTab(int index) {
		if (index == mCurTab) {
			mTabs.get(index).selectFirstOfList();
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCurTab >= 0) {
			// Detaching drops the fragment's view but keeps the fragment in the manager.
			ft.detach(mTabs.get(mCurTab));
		}
		BaseFragment fragment = mTabs.get(index);
		// A tab shown before is detached and gets re-attached; one never shown is added to the
		// content frame.
		if (fragment.isDetached()) {
			ft.attach(fragment);
		} else if (!fragment.isAdded()) {
			ft.add(mContentId, fragment);
		}
		ft.commit();
		mCurTab = index;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; otherwise it asks before CMGlobal exits the app.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setTitle(getString(com.seldarex.emm.baseui.R.string.app_name))
				.setMessage(getString(R.string.exitapp))
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CMGlobal.getInstance().Exit(CMMainUI.this);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	protected void onDestroy() {
		if (mShakeListerner != null) {
			mShakeListerner.stop();
			mShakeListerner = null;
		}
		if (sUnDoneOwner == this) {
			CMUnDone.GetInstance().SetListener(null);
			sUnDoneOwner = null;
		}
		super.onDestroy();
	}

	/**
	 * Reports a shake of the phone: the accelerometer moving faster than SPEED_SHRESHOLD between
	 * two samples, at most once per SHAKE_GAP.
	 */
	public static class ShakeListener implements SensorEventListener {

		public interface OnShakeListener {
			void onShake();
		}

		/**
		 * The scaled speed from onSensorChanged is compared with this value; samples under 70 ms
		 * apart are ignored, and 1500 ms must pass between reported shakes.
		 */
		private static final int SPEED_SHRESHOLD = 3000;
		private static final int UPTATE_INTERVAL_TIME = 70;
		private static final long SHAKE_GAP = 1500;

		private final SensorManager mSensorManager;
		private final OnShakeListener mListener;
		private boolean mStarted = false;
		private float lastX;
		private float lastY;
		private float lastZ;
		private long lastUpdateTime = 0;
		private long lastShakeTime = 0;

		public ShakeListener(Context context, OnShakeListener listener) {
			// The sensor service comes from the application context and may be null, which start
			// checks.
			mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			mListener = listener;
		}

		public void start() {
			if (mStarted || mSensorManager == null) {
				return;
			}
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				// A restart clears the reference, so its first sample only sets the values again;
				// mStarted is true only when registration succeeded, which also blocks a second
				// registration.
				lastUpdateTime = 0;
				mStarted = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}

		public void stop() {
			if (mStarted) {
				mSensorManager.unregisterListener(this);
				mStarted = false;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			long now = System.currentTimeMillis();
			long diff = now - lastUpdateTime;
			// Samples within 70 ms of the last kept one are dropped and don't move the reference.
			if (diff < UPTATE_INTERVAL_TIME) {
				return;
			}
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// A lastUpdateTime of 0 means there is no reference yet.
			boolean first = lastUpdateTime == 0;
			float dx = x - lastX;
			float dy = y - lastY;
			float dz = z - lastZ;
			lastX = x;
			lastY = y;
			lastZ = z;
			lastUpdateTime = now;
			// The first sample only sets the reference values.
			if (first) {
				return;
			}
			// Speed is the length of the change vector divided by the milliseconds elapsed, times
			// 10000: a change of (3, 4, 0) over 100 ms gives 5 / 100 * 10000 = 500, below 3000,
			// and at the 70 ms minimum a change of length 21 reaches 3000.
			double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / diff * 10000;
			// A shake within 1500 ms of the last reported one is not reported, but its sample
			// still becomes the reference.
			if (speed >= SPEED_SHRESHOLD && now - lastShakeTime > SHAKE_GAP) {
				lastShakeTime = now;
				mListener.onShake();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
