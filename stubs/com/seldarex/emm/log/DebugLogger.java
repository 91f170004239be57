// Stand-in for the EMM SDK's logger: android.util.Log plus a log file in the app's files dir, which zipLog packs.
package com.seldarex.emm.log;

import android.content.Context;
import android.util.Log;

import com.seldarex.emm.load.init.AppInitHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DebugLogger {

    private static final String LOG_DIR = "emm_log";
    private static final String LOG_FILE = "emm.log";

    /**
     * @param level a priority of android.util.Log (2 verbose … 7 assert)
     * @param msg   the text, or a Throwable whose stack trace is logged
     */
    public static void log(int level, String tag, Serializable msg) {
        if (msg instanceof Throwable) {
            log(level, tag, "", (Throwable) msg);
        } else {
            write(level, tag, String.valueOf(msg));
        }
    }

    public static void log(int level, String tag, String msg, Exception e) {
        log(level, tag, msg, (Throwable) e);
    }

    private static void log(int level, String tag, String msg, Throwable t) {
        write(level, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    private static synchronized void write(int level, String tag, String msg) {
        int priority = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level));
        Log.println(priority, tag, msg);
        File dir = getLogDir();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer w = new FileWriter(new File(dir, LOG_FILE), true)) {
            w.write(time + " " + "??VDIWEA".charAt(priority) + "/" + tag + ": " + msg + "\n");
        } catch (Exception ignored) {
            // The line is already in logcat; a log file that cannot be written is left as it is.
        }
    }

    /**
     * Packs the log files into zipName in the app's cache dir.
     *
     * @return the zip's path, or "" when there is no log or packing failed
     */
    public static synchronized String zipLog(String zipName) {
        Context context = AppInitHelper.getContext();
        File dir = getLogDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length == 0) {
            return "";
        }
        File zip = new File(context.getCacheDir(), zipName);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            Log.w("DebugLogger", "zipLog failed", e);
            zip.delete();
            return "";
        }
        return zip.getAbsolutePath();
    }

    private static File getLogDir() {
        Context context = AppInitHelper.getContext();
        return context == null ? null : new File(context.getFilesDir(), LOG_DIR);
    }
}
