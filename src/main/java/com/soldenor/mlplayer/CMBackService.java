/*
 * Keeps a sticky background service that fetches new content and surfaces it. An hourly task calls
 * CMGetNewContent's Update. A 15-second task cycles through the fetched items and posts the
 * current one as a single notification, whose tap restarts this service with that item's index.
 * HandleCommand is the shared entry for both start callbacks, and the item-type code decides which
 * getter fills the item and which screen opens. Screens open in DetailActivity, with the fragment
 * handed over through CMGlobal.
 */
package com.soldenor.mlplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.seldarex.emm.baseui.R;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.phone.DetailActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * With extras, a start opens the new-content item at cIndex. Without extras, it starts the hourly
 * update timer and the 15-second rotation timer, whose tick shows the next item in a notification.
 */
public class CMBackService extends Service {
	/**
	 * Runs the hourly update task; it is cancelled and nulled in onDestroy.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Runs the notification rotation task; it is cancelled and nulled in onDestroy.
	 */
	private Timer mTimer2 = new Timer();
	/**
	 * Also serves as the notification channel id.
	 */
	public static final String cExtra="CMGetNewContent";	
	public static final String cIndex="index";
	private static final long UPDATE_INTERVAL = 3600000;//1小时更新
	private static final long SHOW_INTERVAL = 15000;//15秒轮换一次

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		HandleCommand(intent);
	}
	
	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimer2 != null) {
			mTimer2.cancel();
			mTimer2 = null;
		}
		final NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the rotating notification, which is posted under the same app_name id.
		nManager.cancel(R.string.app_name);
		super.onDestroy();
	}
	
	/**
	 * This override does not call super, so onStart is not invoked for the same start, and
	 * HandleCommand runs once per start. START_STICKY lets the system restart the service with a
	 * null intent, which HandleCommand ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HandleCommand(intent);
		return START_STICKY;
	}

	void HandleCommand(Intent intent)
	{
		if (intent != null) {
			Bundle extra = intent.getExtras();			
			if (extra!= null) {
				// Type codes 1 and 2 share the browser path, while 3, 4 and 5 each fill their own
				// item type. A getter that returns false opens nothing.
				int index = extra.getInt(cIndex);
				CMGetNewContent content = CMGetNewContent.GetInstance();
				int nIndex = content.GetItemType(index);
				if (nIndex == 1 || nIndex == 2 )
				{
					TBrowserItem item = new TBrowserItem();
					if (content.GetBrowserItem(index, item))
					{
						CMGlobal.getInstance().NavgateItem(this, item, -1);
					}
				}
				else if (nIndex == 3)
				{
					TExamListItem item = new TExamListItem(); 
					if(content.GetExamItem(index, item))
					{
						int nType;
						// The mode passed to the exam screen depends on progress: for example, 3
						// of 10 gives 4, and 10 of 10 gives 5.
						if (item.GetCurrNumber() < item.GetTotalNumber())
						{
							nType = 4;
						}
						else
						{
							nType = 5;
						}
						
						CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(nType, item.GetID(),item.GetTitle(),0,0);
						PushFragmentToDetails(fragment);
					}
				}
				else if (nIndex == 4)
				{
					TExerciseListItem item = new TExerciseListItem();
					if(content.GetExerciseItem(index, item))
					{
						CMExamExerciseFragment fragment = CMExamExerciseFragment.newInstance(1, item.GetID(),item.GetTitle(),0,0);
						PushFragmentToDetails(fragment);	
					}
				}
				else if (nIndex == 5)
				{
					TSurveyListItem item = new TSurveyListItem();
					if(content.GetSurveyItem(index, item))
					{
						CMSurveyFragment fragment = CMSurveyFragment.newInstance(item.GetID(),item.GetTitle());
						PushFragmentToDetails(fragment);
					}
				}
			} else
			{
				// Each start without extras schedules both tasks again on the same Timers, with
				// the first run immediate.
				mTimer.scheduleAtFixedRate(new TimerTask() {
		            public void run() {
		            	// Update runs on the Timer thread, so a Looper is prepared there once; the
		            	// task returns, so the Timer runs it again each hour and ends on cancel.
		            	if (Looper.myLooper() == null) Looper.prepare();
		            	CMGetNewContent content = CMGetNewContent.GetInstance();
		               content.Update();
		            }
		        },0,UPDATE_INTERVAL);
				mTimer2.scheduleAtFixedRate(new TimerTask() {
		            int i = -1;		             
		            public void run() {
		               CMGetNewContent content = CMGetNewContent.GetInstance();
		               // The title is the item count. With a count of 3, i goes 0, 1, 2, 0; if the
		               // count drops so that i is at or past the last index, it wraps to 0. With
		               // no items nothing is posted, and the last notification stays up.
		               int count = content.GetItemCount();
		               String title =String.valueOf(count);
		               if (count > 0 ) {
		            	   if (i < count - 1) i ++;
		            	   else i = 0;
		            	   // The item at i, read as HandleCommand reads it; tapping the notification
		            	   // starts this service with cIndex = i, which opens it.
		            	   String text = "";
		            	   int nType = content.GetItemType(i);
		            	   if (nType == 1 || nType == 2) {
		            	       TBrowserItem item = new TBrowserItem();
		            	       if (content.GetBrowserItem(i, item)) text = item.GetTitle();
		            	   } else if (nType == 3) {
		            	       TExamListItem item = new TExamListItem();
		            	       if (content.GetExamItem(i, item)) text = item.GetTitle();
		            	   } else if (nType == 4) {
		            	       TExerciseListItem item = new TExerciseListItem();
		            	       if (content.GetExerciseItem(i, item)) text = item.GetTitle();
		            	   } else if (nType == 5) {
		            	       TSurveyListItem item = new TSurveyListItem();
		            	       if (content.GetSurveyItem(i, item)) text = item.GetTitle();
		            	   }
		            	   Intent intent = new Intent(CMBackService.this, CMBackService.class);
		            	   intent.putExtra(cIndex, i);
		            	   // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent
		            	   // whose index extra is replaced on each tick. Android 12 and later
		            	   // require a mutability flag such as FLAG_IMMUTABLE.
		            	   PendingIntent pIntent = PendingIntent.getService(CMBackService.this, 0, intent,
		            	           PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		            	   NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		            	   Notification.Builder builder = new Notification.Builder(CMBackService.this);
		            	   if (Build.VERSION.SDK_INT >= 26) {
		            	       // Since Android 8 a notification is shown only in a channel.
		            	       nManager.createNotificationChannel(new NotificationChannel(cExtra,
		            	               getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		            	       builder.setChannelId(cExtra);
		            	   }
		            	   builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text).setContentIntent(pIntent);
		            	   // Reusing the app_name id replaces the previous notification instead of
		            	   // adding one.
		            	   nManager.notify(R.string.app_name, builder.build());
		               }
		            }
		        },0,SHOW_INTERVAL);
			}
		}		
	}
	
	/**
	 * The fragment is not put in the intent. It is parked in CMGlobal's mDetailFragment, and its
	 * hash code is sent as "hash". NEW_TASK is needed to start an activity from a service context.
	 */
	public void  PushFragmentToDetails( BaseFragment fragment  ) {		
		Intent intent = new Intent();
		intent.setClass(this, DetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra( "hash", fragment.hashCode());
		CMGlobal.getInstance().mDetailFragment = fragment;		
		startActivity(intent);
	}
}
