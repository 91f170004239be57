// Stand-in for AndroidP7zip's (com.hzy:libp7zip) extraction callback.
package com.hzy.lib7z;

/**
 * Progress of Z7Extractor.extractFile, called on the extracting thread.
 */
public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}
