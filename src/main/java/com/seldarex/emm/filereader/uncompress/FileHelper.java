/*
 * Static helpers shared by the archive extraction code and the viewer. They sort file extensions
 * into documents or images, resolve a display name for a content Uri, check whether a package is
 * installed, decide license validity from two settings, and hand a local file to another app
 * through a VIEW intent. None of the methods keeps state between calls.
 */
package com.seldarex.emm.filereader.uncompress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.seldarex.emm.base.data.InitDataUtils;
import com.seldarex.emm.base.util.EMMInitSettingUtil;
import com.seldarex.emm.base.util.FileUtils;
import com.seldarex.emm.log.DebugLogger;

import java.io.File;

public class FileHelper {

    /**
     * Returns true only when the package manager resolves packageName. A null or empty name
     * returns false at once, and NameNotFoundException is the only "not installed" signal.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        boolean result = false;
        try {
            context.getPackageManager().
                    getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return result;
    }

    /**
     * The extension is the text after the last dot, lowercased. With no dot, lastIndexOf gives -1,
     * so the whole name is used, e.g. "README" is checked as "readme".
     */
    public static boolean isDocumentFile(File file) {
        String suffix = file.getName().substring(
                file.getName().lastIndexOf(".") + 1, file.getName().length());
        suffix = suffix.toLowerCase();
        // .doc .dot .wps .wpt .docx .dotx .xls .xlt .xlsx .xltx .ppt .pptx
        // .ppsx .pps .pot .dps .potx .dpt .pptm .txt
        return isDocumentExtension(suffix);
    }

    /**
     * Exact, case-sensitive match against a fixed list of office, text, PDF, markup and
     * source-code extensions. Callers must pass the suffix without its dot and already lowercased,
     * as isDocumentFile does.
     */
    public static boolean isDocumentExtension(String suffix) {
        return (suffix.equals("doc")
                || suffix.equals("dot")
                || suffix.equals("wps")
                || suffix.equals("wpt")
                || suffix.equals("docx")
                || suffix.equals("dotx")
                || suffix.equals("docm")
                || suffix.equals("dotm")
                || suffix.equals("rtf")

                || suffix.equals("xls")
                || suffix.equals("xlt")
                || suffix.equals("et")
                || suffix.equals("ett")
                || suffix.equals("xlsx")
                || suffix.equals("xltx")
                || suffix.equals("csv")
                || suffix.equals("xlsb")
                || suffix.equals("xlsm")
                || suffix.equals("xml")
                || suffix.equals("html")
                || suffix.equals("htm")

                || suffix.equals("ppt")
                || suffix.equals("pptx")
                || suffix.equals("dps")
                || suffix.equals("pot")
                || suffix.equals("pps")
                || suffix.equals("dpt")
                || suffix.equals("potx")
                || suffix.equals("ppsx")
                || suffix.equals("pptm")

                || suffix.equals("txt")
                || suffix.equals("pdf")
                || suffix.equals("properties")
                || suffix.equals("log")
                || suffix.equals("Log")
                || suffix.equals("ini")
                || suffix.equals("lua")
                || suffix.equals("conf")
                || suffix.equals("m")
                || suffix.equals("cpp")
                || suffix.equals("java")
                || suffix.equals("h")
                || suffix.equals("potm")
                || suffix.equals("ppsm"));
    }

    /**
     * Lowercases first, so "PNG" and "png" both match. Only jpg, jpeg, png and bmp count.
     */
    public static boolean isImageExtension(String suffix) {
        suffix = suffix.toLowerCase();
        return TextUtils.equals("jpg", suffix)
                || TextUtils.equals("jpeg", suffix)
                || TextUtils.equals("png", suffix)
                || TextUtils.equals("bmp", suffix);
    }

    public static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        String displayName = null;
        try {
            String[] projection = {
                    OpenableColumns.SIZE,
                    OpenableColumns.DISPLAY_NAME};
            cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(columnIndex);
            } else {
                String uriStr = uri.toString();
                displayName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            DebugLogger.log(4, "openFile", e);
        } finally {
            // Closing in finally releases the cursor on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * Returns false only when license checking is switched on in the init settings and the stored
     * MCM license flag is false. With checking off, any license state passes.
     */
    public static boolean isLicenseValid(Context context) {
        boolean isLicenseValid = InitDataUtils.getLicenseMCM(context);
        boolean isOpenLicense = EMMInitSettingUtil.getInstance().getInitSettings().isOpenLicense();

        if(isOpenLicense && !isLicenseValid){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Does nothing when no file exists at path. Otherwise it starts a VIEW activity using the MIME
     * type from FileUtils.getMIMEType.
     */
    public static void openFile(Context context, String path){
        File file = new File(path);
        if(file != null && file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets startActivity work from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String mime = FileUtils.getMIMEType(file);
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, mime);
            // Throws ActivityNotFoundException when no installed app handles this Uri and type.
            context.startActivity(intent);
        }
    }
}
