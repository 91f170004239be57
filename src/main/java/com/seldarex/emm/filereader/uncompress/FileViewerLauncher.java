/*
 * Turns the result code of a file-open attempt into a short toast on the given activity, through
 * one shared instance that is created on first use.
 */
package com.seldarex.emm.filereader.uncompress;

import android.app.Activity;
import android.widget.Toast;

/**
 * 按 FileOpenHelper 返回的打开结果提示用户。0 表示预览已经打开，不再提示。
 */
public class FileViewerLauncher {

    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private static volatile FileViewerLauncher instance;

    private FileViewerLauncher() {
    }

    public static FileViewerLauncher getInstance() {
        if (instance == null) {
            synchronized (FileViewerLauncher.class) {
                if (instance == null) {
                    instance = new FileViewerLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * @param type FileOpenHelper.openFileIfSupported 的返回值
     */
    public void launch(Activity activity, int type) {
        String message;
        // Code 0 returns before any toast is made, and any code not listed here, such as 2, gets
        // the generic failure message.
        switch (type) {
            case 0:
                return;
            case 1:
                message = "暂不支持打开该类型文件";
                break;
            case 3:
                message = "未设置文件打开方式";
                break;
            case 1001:
                message = "请先安装WPS";
                break;
            case 1002:
                message = "WPS不支持打开该文件";
                break;
            default:
                message = "文件打开失败";
                break;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
