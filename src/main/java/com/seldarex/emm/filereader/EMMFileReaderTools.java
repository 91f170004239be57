/*
 * Static helpers for the file reader; initFileReader gets the reader manager for the context and
 * initialises its X5 kernel.
 */
package com.seldarex.emm.filereader;

import android.content.Context;

/**
 * 安全文件使用第三方阅读器功能
 *
 */
public class EMMFileReaderTools {
    public static void initFileReader(Context context) {
        FileReaderManager.getInstance(context).initX5Kernel(context);
    }

    public static void openFile(Context context, String filePath) {
    }
}
