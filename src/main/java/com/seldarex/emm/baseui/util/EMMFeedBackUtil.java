/*
 * Sends a feedback email through the system chooser, attaching a zip of the debug log when one is
 * produced. Recipients come from a JSON list held by EMMLoginDataUtil, falling back to a built-in
 * address. The zip path is kept in a static field so onDeleteFile can later remove that same
 * archive, which means only the latest zip is tracked.
 */
package com.seldarex.emm.baseui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seldarex.emm.base.util.rom.RomUtils;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMInternalUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EMMFeedBackUtil {

    /**
     * Overwritten on every onFeedBack call with whatever zipLog returns; read by onDeleteFile.
     */
    private static String mZipPath;

    /**
     * 打开邮箱反馈问题
     */
    public static void onFeedBack(Context context, String title){
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        String sendEmail = "feedback@support.example";
        String[] sendTo;

        if (TextUtils.isEmpty(sendEmail)) {
            Toast.makeText(context, "此设备未对邮箱进行相关配置", Toast.LENGTH_SHORT).show();
            return;
        }
        // Expected to be a JSON array of strings; a parse error, or a null result from Gson that
        // makes size() throw, lands in the catch and uses the built-in address.
        String mailstr = EMMLoginDataUtil.getInstance(context).getFeedbackMail();
        if (TextUtils.isEmpty(mailstr)) {
            sendTo = new String[]{sendEmail};
        } else {
            try {
                Gson gson = new Gson();
                List<String> mailList = gson.fromJson(mailstr, new TypeToken<List<String>>() {}.getType());
                sendTo = new String[mailList.size()];
                mailList.toArray(sendTo);
            } catch (Exception e) {
                e.printStackTrace();
                sendTo = new String[]{sendEmail};
            }
        }
        String deviceID = EMMInternalUtil.getDeviceID(context);
        DateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

        // Name is the timestamp, an underscore, the device ID and .zip, so two calls in the same
        // second on one device produce the same name.
        String zipName = formatTime.format(new Date()) + "_"+ deviceID + ".zip";
        mZipPath = DebugLogger.zipLog(zipName);

        if(!TextUtils.isEmpty(mZipPath)){
            File file = new File(mZipPath);
            if(file.exists()){
                ArrayList<Uri> uris = new ArrayList<>();
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", file);
                    share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }else {
                    uri = Uri.fromFile(file);
                }
                uris.add(uri);
                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share_intent.setType("image/*");
                share_intent.setType("message/rfc822");
            }
        }
        String version = RomUtils.getCustomeSystemInfo();
        if(!TextUtils.isEmpty(version)){
            share_intent.putExtra(Intent.EXTRA_TEXT, "定制版本：" + version);
        }
        share_intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
        //邮件标题
        share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Extras set above travel inside the wrapped intent, while the new-task flag and formEMM
        // extra go on the chooser; NEW_TASK is needed when context is not an Activity.
        share_intent = Intent.createChooser(share_intent, title);
        try {
            share_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share_intent.putExtra("formEMM", true);
            context.startActivity(share_intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 删除打包后的日志文件
     */
    public static void onDeleteFile() {
        if(!TextUtils.isEmpty(mZipPath)){
            File file = new File(mZipPath);
            if(file!=null && file.exists()){
                file.delete();
            }
        }
    }

}
