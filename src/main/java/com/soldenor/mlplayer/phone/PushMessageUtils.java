/*
 * Helpers for push messages and for the screens they open. getBundleData turns the EMM_MESSAGE
 * JSON extra into a Bundle with id, msg, cmdtype and cmdkeys. saveIsPush, GetPushItem and
 * HandleCommand read those same keys, and HandleCommand starts TransitionActivity with the bundle.
 * Other helpers read manifest meta-data, test whether an app task is running, store the pushed
 * user_id in default preferences and flatten survey, exam and Q&A items into Bundles with fixed
 * key names.
 */
package com.soldenor.mlplayer.phone;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TPushItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageUtils
{
	/**
	 * Fully qualified activity class names kept as strings; PAGNAME_D is DetailActivity in this
	 * package.
	 */
	public static final String PAGNAME = "com.soldenor.mlplayer.CMMainUI";
	public static final String PAGNAME_D = "com.soldenor.mlplayer.phone.DetailActivity";

	/**
	 * Returns the string meta-data value for metaKey from this app's manifest, or null when either
	 * argument is null, the package lookup fails, there is no meta-data or the key is absent.
	 */
	public static String getMetaValue(Context context, String metaKey)
	{
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null)
		{
			return null;
		}
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai)
			{
				metaData = ai.metaData;
			}
			if (null != metaData)
			{
				// 此处是取得man文件中的信息用上面key，同样如果取其他信息就用其他Key了
				apiKey = metaData.getString(metaKey);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}
		// The empty catch leaves apiKey null, so a failed lookup looks the same as a missing key.
		return apiKey;
	}

	/**
	 * 判断APP是否有任务在运行（不计EMMReceiverMsgActivity的任务）
	 */
	public static boolean isAppRun(Context context)
	{
		boolean value = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 tasks and stops at the first whose base activity belongs to this
		// package, compared case-insensitively.
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(100);
		String pkName = context.getPackageName();
		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos)
		{
			// Substring match: any base activity class name containing this text is skipped,
			// whatever its package.
			if (taskInfo.baseActivity.getClassName().contains("EMMReceiverMsgActivity"))
			{
				continue;
			}
			if (taskInfo.baseActivity.getPackageName().equalsIgnoreCase(pkName))
			{
				value = true;
				break;
			}
		}

		return value;
	}

	/**
	 * Always returns a Bundle, empty when the extra is missing. JSONObject.getString throws on a
	 * missing key, so keys already copied stay. If "cmdtype" is absent, the bundle holds id and
	 * msg but not cmdtype or cmdkeys.
	 */
	public static Bundle getBundleData(Intent intent)
	{

		Bundle bundle = new Bundle();
		String jsonString = intent.getStringExtra("EMM_MESSAGE");
		if (jsonString != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(jsonString);
				bundle.putString("id", jsonObject.getString("id"));
				bundle.putString("msg", jsonObject.getString("msg"));
				bundle.putString("cmdtype", jsonObject.getString("cmdtype"));
				bundle.putString("cmdkeys", jsonObject.getString("cmdkeys"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return bundle;
	}

	public static void saveParams(String content, Context context)
	{
		String user_id = "";
		try
		{
			// Expects {"response_params":{"user_id":...}}; any parse failure leaves user_id as the
			// empty string.
			JSONObject jsonobj = new JSONObject(content).getJSONObject("response_params");
			user_id = jsonobj.getString("user_id");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// Written even when parsing failed, so a bad payload overwrites any stored user_id with
		// the empty string.
		editor.putString("user_id", user_id);
		editor.commit();
	}

	// 推送时候用到的
	public static void saveIsPush(boolean isPush, Bundle bundle)
	{
		// Copies the push flag into the CMGetNewContent singleton, with cmdtype as the type and
		// cmdkeys as the command ID.
		CMGetNewContent.GetInstance().Set_isPush(isPush);
		CMGetNewContent.GetInstance().Set_cmdtype(bundle.getString("cmdtype"));
		CMGetNewContent.GetInstance().Set_cmdID(bundle.getString("cmdkeys"));
	}

	// 转发
	public static void HandleCommand(Bundle bundle, Context context)
	{
		// Null input returns silently without starting anything.
		if (bundle == null || context == null)
		{
			return;
		}
		String typeValue = bundle.getString("cmdtype");

		// A bundle without a non-empty cmdtype has nothing to dispatch.
		if (typeValue == null || typeValue.equals(""))
		{
			return;

		}

		TPushItem pushitem = GetPushItem(bundle, context);
		pushitem.SetIsRead(true);

		Intent resIntent = new Intent();
		resIntent.setClass(context, TransitionActivity.class);// 核心转发页面
		// NEW_TASK is needed to start an activity from a non-activity context such as a broadcast
		// receiver.
		resIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The whole bundle goes to TransitionActivity under the single "bundle" extra.
		resIntent.putExtra("bundle", bundle);
		context.startActivity(resIntent);
	}

	/**
	 * Maps the four bundle keys onto a new unread item; the publish date is the current epoch time
	 * in milliseconds as a decimal string.
	 */
	public static TPushItem GetPushItem(Bundle bundle, Context cxt)
	{
		TPushItem pushitem = new TPushItem();
		pushitem.SetID(bundle.getString("id"));
		pushitem.SetMsg(bundle.getString("msg"));
		pushitem.SetType(bundle.getString("cmdtype"));
		pushitem.SetKey(bundle.getString("cmdkeys"));
		pushitem.SetPubDate("" + System.currentTimeMillis());
		pushitem.SetIsRead(false);
		return pushitem;
	}

	// 调查问卷-----------------------------------------------------------------------------
	public static Bundle TSurveyListItemToBundle(final TSurveyListItem pushitem)
	{
		// type 1 marks a survey. Fields a survey lacks get fixed defaults (empty category and url,
		// zero counts, iscomplete false), so the key set matches the exam bundle.
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);
		b.putInt("type", 1);
		b.putString("id", pushitem.GetID());
		b.putString("title", pushitem.GetTitle());
		b.putString("desc", pushitem.GetDesc());
		b.putString("date", pushitem.GetExpiredate());
		b.putString("category", "");
		b.putInt("vitecount", pushitem.GetInvitecount());
		b.putInt("completecount", pushitem.GetCompletecount());
		b.putInt("questioncount", 0);
		b.putInt("time", 0);
		b.putInt("fullmark", 0);
		b.putInt("passmark", 0);
		b.putBoolean("iscomplete", false);
		b.putString("url", "");
		return b;
	}

	// 调查问卷----------------------------------------------------------------------------------
	public static TSurveyListItem BundleToTSurveyListItem(final Bundle b)
	{
		// Reverse of TSurveyListItemToBundle for the six keys a survey uses; Bundle.getInt yields
		// 0 for an absent count.
		TSurveyListItem survey = new TSurveyListItem();
		survey.SetID(b.getString("id"));
		survey.SetTitle(b.getString("title"));
		survey.SetDesc(b.getString("desc"));
		survey.SetExpiredate(b.getString("date"));
		survey.SetInvitecount(b.getInt("vitecount"));
		survey.SetCompletecount(b.getInt("completecount"));
		return survey;
	}

	// 考试--------------------------------------------------------------------
	// Open Exam
	public static Bundle TExamListItemToBundle(final TExamListItem pushitem)
	{

		// type 3 marks an exam. The shared keys change meaning: "vitecount" holds the user's
		// completed count and "completecount" holds the required count.
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);
		b.putInt("type", 3);
		b.putString("id", pushitem.GetID());
		b.putString("title", pushitem.GetTitle());
		b.putString("desc", pushitem.GetDesc());
		b.putString("date", pushitem.GetPubdate());
		b.putString("category", pushitem.GetCategory());
		b.putInt("vitecount", pushitem.GetUsercompletecount());
		b.putInt("completecount", pushitem.GetRequirecount());
		b.putInt("questioncount", pushitem.GetQuestioncount());
		b.putInt("time", pushitem.GetDuration());
		b.putInt("fullmark", pushitem.GetFullmark());
		b.putInt("passmark", pushitem.GetPassmark());
		// True only when the current number equals the total, e.g. 5 of 5 gives true and 4 of 5
		// gives false.
		b.putBoolean("iscomplete", pushitem.GetCurrNumber() != pushitem.GetTotalNumber() ? false : true);
		b.putString("url", pushitem.GetRankurl());

		return b;
	}

	// 互动Q&A-------------------------------------------------------------------------
	public static Bundle TQaListItemToBundle(final TQAItem pushitem)
	{
		// Unlike the survey and exam bundles, this one has no "type" key, only isPush and the Q&A
		// fields.
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);

		Bundle bd = new Bundle();
		bd.putString("qaimage", pushitem.GetThumburl());
		bd.putString("qaimagetwo", pushitem.GetPic_url());
		bd.putString("questionid", pushitem.GetID());
		bd.putString("questioner", pushitem.GetQuestioner_username());
		bd.putString("icon", pushitem.GetQuestioner_icon());
		bd.putString("name", pushitem.GetQuestioner_fullname());
		bd.putString("question", pushitem.GetQuestion());
		bd.putInt("pv", pushitem.GetPV());
		bd.putInt("count", pushitem.GetAnswercount());
		bd.putInt("value", pushitem.GetValue());
		bd.putString("pubdate", pushitem.GetPubdate());
		bd.putInt("attention", pushitem.GetAttention());
		bd.putString("category", pushitem.GetQcategorytitle());
		// putAll merges the Q&A fields into the same flat bundle, so readers find them beside
		// isPush rather than nested.
		b.putAll(bd);

		return b;
	}
}
