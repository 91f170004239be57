/*
 * Hands a URI straight to FileUncompressUtil.uncompressUri, which reports through the given
 * ExtractCallback; no state is kept here.
 */
package com.seldarex.emm.filereader;

import android.content.Context;
import android.net.Uri;

import com.seldarex.emm.filereader.callback.ExtractCallback;
import com.seldarex.emm.filereader.uncompress.FileUncompressUtil;

public class FileReaderLauncher {
    public static void open(Context context, Uri uri, ExtractCallback callback) {
        FileUncompressUtil.uncompressUri(context, uri, callback);
    }
}
