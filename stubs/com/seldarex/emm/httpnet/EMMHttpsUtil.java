// Stand-in for the EMM SDK's HTTPS download: HttpURLConnection on a background thread, answers on the main thread.
package com.seldarex.emm.httpnet;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldarex.emm.base.util.CommonUtils;
import com.seldarex.emm.httpnet.callback.DownloadOnlineFileCallback;
import com.seldarex.emm.log.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EMMHttpsUtil {

    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Downloads url into dirPath, sending headers, under the name that the response's
     * Content-Disposition or else the URL's last path segment gives.
     */
    public static void downloadOnlineFileToPath(Context context, final String url, final String dirPath,
                                                final Map<String, String> headers,
                                                final DownloadOnlineFileCallback callback) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        CommonUtils.runOnSubThread(new Runnable() {
            @Override
            public void run() {
                download(url, dirPath, headers, callback);
            }
        });
    }

    private static void download(String url, String dirPath, Map<String, String> headers,
                                 final DownloadOnlineFileCallback callback) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            final int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                DebugLogger.log(4, "EMMHttpsUtil", "download " + url + " status " + status);
                error(callback, status);
                return;
            }
            final String fileName = fileName(conn.getHeaderField("Content-Disposition"), url);
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, fileName);
            final long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                long lastReport = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    current += len;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        loading(callback, current, total);
                    }
                }
                loading(callback, current, total < 0 ? current : total);
            }
            final String path = file.getAbsolutePath();
            CommonUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(path, fileName);
                }
            });
        } catch (Exception e) {
            DebugLogger.log(4, "EMMHttpsUtil", "download " + url + " failed", e);
            if (file != null) {
                file.delete();
            }
            error(callback, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String fileName(String disposition, String url) {
        String name = null;
        if (disposition != null) {
            Matcher m = DISPOSITION_NAME.matcher(disposition);
            if (m.find()) {
                name = Uri.decode(m.group(1).trim());
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "download_" + System.currentTimeMillis();
        }
        return new File(name).getName();
    }

    private static void loading(final DownloadOnlineFileCallback callback, final long current, final long total) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onLoading(current, total);
            }
        });
    }

    private static void error(final DownloadOnlineFileCallback callback, final int errorNo) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorNo);
            }
        });
    }
}
