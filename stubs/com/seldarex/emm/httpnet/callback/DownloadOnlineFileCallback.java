// Stand-in for the EMM SDK's download callback of EMMHttpsUtil.
package com.seldarex.emm.httpnet.callback;

/**
 * Progress and result of a file download, delivered on the main thread.
 */
public interface DownloadOnlineFileCallback {

    void onStart();

    void onLoading(long current, long total);

    void onSuccess(String path);

    /**
     * @param path     full path of the saved file
     * @param fileName name the file was saved under
     */
    void onSuccess(String path, String fileName);

    /**
     * @param errorNo the HTTP status code, or -1 when the connection or the write failed
     */
    void onError(int errorNo);
}
