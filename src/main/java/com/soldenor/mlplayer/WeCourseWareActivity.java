/*
 * Shows an authorization screen. With no session id stored it offers to log in; otherwise
 * confirming returns a map of session information to the caller and finishes. onResume re-reads
 * the session id each time, so after a login returns here the text and button switch from the
 * login prompt to the authorization prompt. When started with the iskicked extra, the stored
 * session is cleared first, which forces the login branch and changes how startLogin picks its
 * target.
 */
package com.soldenor.mlplayer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMSettings;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WeCourseWareActivity extends BaseActivity implements View.OnClickListener {
	
	private final int RESPONSE_WE_AUTHORIZATION = 3;
	private final int REQUEST_LOGIN = 4;
	private TextView messageView;
	private Button confirm;
	private boolean isKicked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.we_course);
		isKicked = getIntent().getBooleanExtra("iskicked", false);
		if (isKicked) {
			// Clearing the session here makes the empty-sid checks below route to login.
			CMSettings.GetInstance().LogoutWithClearSid();
		}
		messageView = (TextView) findViewById(com.seldarex.emm.load.R.id.message);
		confirm = (Button) findViewById(com.emm.sdk.R.id.confirm);
		confirm.setOnClickListener(this);
		

	}
	
	public void changeInfo(boolean isClickLogin) {
		if (isClickLogin) {
			messageView.setText(R.string.we_logout);
			confirm.setText(com.emm.sdk.R.string.login);
		} else {
			// The authorization text is formatted with the app name and parsed as HTML before
			// display.
			messageView.setText(Html.fromHtml(String.format(
					getString(R.string.we_authorization),
					getResources().getString(com.seldarex.emm.baseui.R.string.app_name))));
			confirm.setText(R.string.OK);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		changeInfo(TextUtils.isEmpty(CMSettings.GetInstance().GetSID()));
	}
	
	/**
	 * The intent carries NEW_TASK, CLEAR_TOP and a we_login flag, so the chosen activity is
	 * brought up in its task with the activities above it removed.
	 */
	public void startLogin(Context context) {
		ActivityManager mAm = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		Intent loginIntent = new Intent();
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("we_login", true);
		List<RunningTaskInfo> taskInfoList = mAm.getRunningTasks(100);// 所有的task
		ComponentName topActivity = null;
		ComponentName baseActivity = null;
		RunningTaskInfo rti;
		Iterator<RunningTaskInfo> iinfo = taskInfoList.iterator();
		while (iinfo.hasNext()) {
			rti = iinfo.next();
			baseActivity = rti.baseActivity;

			// Only the first task whose root activity belongs to this package is acted on.
			if (baseActivity.getPackageName().equalsIgnoreCase(getPackageName())) {
				topActivity = rti.topActivity;
				int count = rti.numActivities;
				// With one activity in the task, that top activity is relaunched; with several,
				// only a kicked session restarts from the task's root (CLEAR_TOP drops the rest),
				// otherwise the login screen is opened directly.
				if (count == 1) {
					loginIntent.setClassName(getPackageName(), topActivity.getClassName());
				} else {
					if (isKicked) {
						loginIntent.setClassName(getPackageName(), baseActivity.getClassName());
					} else {
						break;
					}
				}
				startActivity(loginIntent);
				return;
			}
		}
		// No task of this package was found, or the session was not kicked, so the login screen
		// is opened directly.
		loginIntent.setClass(WeCourseWareActivity.this, CMLoginUI.class);
		startActivity(loginIntent);
	}

	@Override
	public void onBackPressed() {
		// Back uses the same result code as a successful confirm but with no data, so the caller
		// tells the two apart by the missing extras.
		setResult(RESPONSE_WE_AUTHORIZATION, null);
		super.onBackPressed();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.emm.sdk.R.id.confirm:
			String sid = CMSettings.GetInstance().GetSID();
			if (TextUtils.isEmpty(sid)) {
				startLogin(WeCourseWareActivity.this);
			} else {
				Intent intent = new Intent();
				Map<String, String> infoMap = CMGlobal.getInstance().createMapForWE();
				Bundle bundle = new Bundle();
				// The map is passed as a Serializable under "message", and the caller reads it
				// back from the result intent's extras.
				bundle.putSerializable("message", (Serializable) infoMap);
				intent.putExtras(bundle);
				setResult(RESPONSE_WE_AUTHORIZATION, intent);
				finish();
			}
			break;

		default:
			break;
		}
	}

}
