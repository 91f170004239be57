/*
 * Receives a push message by intent, turns it into a screen of the app, and then finishes. When
 * the app is not running, the raw JSON text is kept in the CMGlobal push data and the login screen
 * is started. When the app is running, the JSON is parsed down to a command type and key, which
 * handlePushMsg maps to a fragment pushed through PushFragmentToDetails. Messages without that
 * nested command go to PushMessageUtils.HandleCommand with a bundle built from the intent.
 */
package com.soldenor.mlplayer.emm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBackService;
import com.soldenor.mlplayer.CMCommentRepalyListFragment;
import com.soldenor.mlplayer.CMCourseInfoFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoginUI;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMSurveyMedelFragment;
import com.soldenor.mlplayer.CMWmlFragment;
import com.soldenor.mlplayer.CMWorkingFragment;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMReceiverMsgActivity extends BaseActivity {
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only intents with this exact action are handled; any other action falls through to
        // finish() with nothing done.
        String action = getIntent().getAction();
        if (action.equals("com.velnevik.seldarex.emm.RECEIVE_MESSAGE")) {
            String mes = getIntent().getStringExtra("EMM_MESSAGE");
            // A null or empty EMM_MESSAGE extra ends the activity here, before any shared state is
            // touched.
            if (mes == null || mes.length() <= 0) {
                finish();
                return;
            }
            if (!PushMessageUtils.isAppRun(this)) {
                // The message is not parsed on this path: it is stored as text on the CMGlobal
                // singleton, where it outlives this activity, and the login screen opens instead
                // of a detail screen.
                CMGlobal.getInstance().mPushMessageData.mJsonMessage = mes;
                    Intent mainIntent = new Intent(this, CMLoginUI.class);
                    startActivity(mainIntent);
                
            
            }else{
                    try {
                        // Example:
                        // {"timestamp":1,"title":"t","content":"c","param":"{\"android\":{\"extras\":{\"cmdtype\":\"news\",\"cmdkeys\":\"42\"}}}"}
                        // ends with cmdType "news" and cmdID "42".
                        JSONObject jsonObject = new JSONObject(mes);
                        Long timestamp = jsonObject.getLong("timestamp");
                        String title = jsonObject.getString("title");
                        String content = jsonObject.getString("content");
                        String param = jsonObject.getString("param");
                        // param holds a second JSON document as a string, so it is parsed again
                        // before android.extras is read.
                        jsonObject = new JSONObject(param);
                        JSONObject android = jsonObject.getJSONObject("android");
                        JSONObject extras = android.getJSONObject("extras");
                        cmdType = extras.getString("cmdtype");
                        cmdID = extras.getString("cmdkeys");                       
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any missing key throws before these fields are set. On a fresh activity they
                    // stay null: a message with its command at the top level (id, msg, cmdtype,
                    // cmdkeys) then goes to the push relay, and any other opens no screen.
                    if (cmdType != null && cmdID != null) {
                        handlePushMsg(cmdType, cmdID);
                    } else {
                        PushMessageUtils.HandleCommand(PushMessageUtils.getBundleData(getIntent()), this);
                    }
            }
        }
        // The activity has no screen, so it finishes whatever the action or message.
        finish();

    }

    /**
     * Set only by the parse in onCreate; a fresh activity starts with both null.
     */
    String cmdType;
    String cmdID;  

    
    // 处理推送消息
    private void handlePushMsg(String type, String cmdID) {
        // Branches test substrings in this order and stop at the first match, so specific types
        // must stay ahead of looser ones they contain. "position_course" and "coursecommentreply"
        // both contain "course", and "ActivityApply" contains "Activity". For example,
        // "coursecommentreply" opens the reply list, not course info. contains is case sensitive,
        // so "ActivityApply" never matches the lowercase "apply" test. A type matching no branch
        // opens nothing.
        if (type.contains("position_course")) {// 岗位课程分配
            BaseFragment f = CMWorkingFragment.newInstance(getString(R.string.mywork));
            PushFragmentToDetails(f);
        } else if (type.contains("trainclass")) {// 培训班学习
            BaseFragment f = CMMyTrainTabStripFragment.newInstance(cmdID,1,false);
            PushFragmentToDetails(f);
        } else if (type.contains("item_category")) {// 课程分类更新
            // Overwrites update_date in the private cat_info preferences with an empty string.
            // commit() writes synchronously, before the service is stopped and login restarted.
            SharedPreferences spf = getSharedPreferences("cat_info", Context.MODE_PRIVATE);
            spf.edit().putString("update_date", "").commit();
            Intent intent = new Intent();
            intent.setClass(this, CMBackService.class);
            stopService(intent);
            Intent _Intent = new Intent();
            _Intent.setClass(this, CMLoginUI.class);
            // 设置Intent 启动模式
            _Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_CLEAR_TOP: if a login screen is already in the task, the activities
            // above it are closed and that instance receives the intent.
            startActivity(_Intent);
        }
        
        //课程评论回复
        else if(type.contains("coursecommentreply")){
        	Bundle bundle = new Bundle();
        	bundle.putString("sflag", "course");
			bundle.putString("mid", cmdID);
			BaseFragment f = CMCommentRepalyListFragment.newInstance(bundle);
	         PushFragmentToDetails(f); 
        }
        
        // 活动报名审核
        else if (type.contains("ActivityApply")) {
        	                      
            BaseFragment f = CMActivityApplyInfoFragment.newInstance(cmdID, 1, -1);
            PushFragmentToDetails(f);
        }   
        //活动
        else if (type.contains("Activity")) {        	
            BaseFragment f = CMMyActivityTabStripFragment.newInstance(cmdID,1,false);
            PushFragmentToDetails(f);
        }
        // 培训班报名审核
        else if (type.contains("apply")) {
        	                      
            BaseFragment f = CMApplyInfoFragment.newInstance(cmdID, 1, -1);
            PushFragmentToDetails(f);
        }
        // 培训班签到
        else if (type.contains("signin")) {        	
            BaseFragment f = CMSignInfoFragment.newInstance(cmdID, 1,-1,0);
            PushFragmentToDetails(f);
        } 
        // 课程发布
        else if (type.contains("course")) {
        	// Nulls the course item held on the CMGlobal singleton before the course fragment is
        	// created from cmdID.
        	CMGlobal.getInstance().mBrowserUIData.item = null;           
        	BaseFragment wwwFragment = CMCourseInfoFragment.newInstance( -1,cmdID,1);
        	PushFragmentToDetails(wwwFragment);
        }
        // 新闻推送
        else if (type.contains("news")) {            
            BaseFragment wwwFragment = CMWmlFragment.newInstance(cmdID, null, null, "news");
            PushFragmentToDetails(wwwFragment);
        }
        // 试题考试(考试活动)
        else if (type.contains("exam")) {
            // Exam and survey open the same fragment class, differing in the second argument (3
            // here, 1 below), after nulling their own cached entries on CMGlobal.
            CMGlobal.getInstance().mExamExeciseUIData.examelist =null;
            CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
            CMSurveyMedelFragment f = CMSurveyMedelFragment.newInstance(1,3, cmdID,null); // 考试调查
            PushFragmentToDetails(f);
        }
        // 调查问卷(问卷调查)
        else if (type.contains("survey")) {
            CMGlobal.getInstance().mExamExeciseUIData.surveyitem =null;
            CMSurveyMedelFragment f = CMSurveyMedelFragment.newInstance(1,1, cmdID,null); // 考试调查
            PushFragmentToDetails(f);
        } 
        // 问答事件
        else if (type.contains("qa")) {
            // Both the cached question item and the question list on CMGlobal are nulled before
            // the detail fragment is built.
            CMGlobal.getInstance().mQaUIData.item = null;
            CMGlobal.getInstance().mQaUIData.qaList = null;
            CMQDetailFragment cmQDetailFragment = CMQDetailFragment.newInstance(cmdID);
            PushFragmentToDetails(cmQDetailFragment);
        }
    }
}
