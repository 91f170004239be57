// Stand-in for the EMM SDK's file helpers: copy a file, tell a file's MIME type.
package com.seldarex.emm.base.util;

import android.webkit.MimeTypeMap;

import com.seldarex.emm.log.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * Copies src to dest, making dest's folder.
     *
     * @return the copy, or null when src is missing or the copy failed
     */
    public static File copyFile(String src, String dest) {
        File in = new File(src);
        if (!in.isFile()) {
            return null;
        }
        File out = new File(dest);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return out;
        } catch (Exception e) {
            DebugLogger.log(4, "FileUtils", "copyFile " + src + " -> " + dest + " failed", e);
            return null;
        }
    }

    /**
     * The MIME type of the file's extension, or the wildcard type when it is unknown.
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return type == null ? "*/*" : type;
    }
}
