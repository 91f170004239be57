/*
 * Holds one process-wide FileOpenHelper behind a lazily created singleton and forwards reader
 * settings to it. It also starts the X5/TBS web kernel download and setup, with the kernel's logs
 * mirrored to DebugLogger.
 */
package com.seldarex.emm.filereader;

import android.content.Context;
import android.util.Log;

import com.seldarex.emm.filereader.setting.FileReaderSettings;
import com.seldarex.emm.log.DebugLogger;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.utils.TbsLog;
import com.tencent.smtt.utils.TbsLogClient;

public class FileReaderManager {
    private FileOpenHelper fileOpenHelper;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile FileReaderManager instance = null;

    private FileReaderManager() {

    }

    private FileReaderManager(Context context) {
        fileOpenHelper = new FileOpenHelper(context);
    }

    /**
     * Only the first call's context builds the helper; later calls return the same instance and
     * ignore their context.
     */
    public static FileReaderManager getInstance(Context context) {

        if (instance == null)
            synchronized (FileReaderManager.class) {
                if (instance == null) {
                    instance = new FileReaderManager(context);
                }
            }
        return instance;
    }

    public void initX5Kernel(Context context) {
        DebugLogger.log(Log.DEBUG, "QbSdk", "initX5Kennel begin");
        // The TBS log client still writes through super and also copies each line to DebugLogger.
        TbsLog.setTbsLogClient(new TbsLogClient(context) {
            @Override
            public void writeLog(String s) {

                super.writeLog(s);

                DebugLogger.log(Log.DEBUG, "QbSdk", "TbsLog log:" + s);
            }
        });
        // Allows the kernel download over mobile data and starts it before setup; both callbacks
        // only log.
        QbSdk.setDownloadWithoutWifi(true);
        TbsDownloader.startDownload(context);
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                DebugLogger.log(Log.DEBUG, "QbSdk", "onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                DebugLogger.log(Log.DEBUG, "QbSdk", "onViewInitFinished is success :" + b);

            }
        });
    }

    /**
     * The helper built in getInstance has no settings until this runs.
     */
    public void setSettings(FileReaderSettings fileReaderSettings) {
        if (fileOpenHelper != null) {
            fileOpenHelper.applySettings(fileReaderSettings);
        }

    }

}
