/*
 * Opens a file in an outside app through the system chooser, with the MIME type taken from the
 * file name's extension.
 */
package com.seldarex.emm.filereader.uncompress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 用第三方应用打开文件：按扩展名确定 MIME 类型，让用户在能打开它的应用中选择，
 * 并临时授予所选应用读取 uri 的权限。
 */
public class ThirdPartyOpener {

    public static void open(Context context, Uri uri, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK lets a non-activity context start it; the flag goes on the chooser as well,
        // because the chooser is the intent actually started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(intent, file.getName());
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * 未知扩展名按 any 类型处理
     */
    private static String getMimeType(File file) {
        String name = file.getName();
        // The last dot is used, so "a.tar.GZ" gives "gz" after lowercasing; Locale.US keeps that
        // lowercasing the same on every device locale.
        int index = name.lastIndexOf(".");
        if (index != -1) {
            String extension = name.substring(index + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(mimeType)) {
                return mimeType;
            }
        }
        return "*/*";
    }
}
