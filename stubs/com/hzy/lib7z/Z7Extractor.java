// Stand-in for AndroidP7zip's (com.hzy:libp7zip) native 7z extractor: hands on to commons-compress SevenZFile.
package com.hzy.lib7z;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts a .7z archive into a folder, synchronously, reporting through IExtractCallback.
 */
public class Z7Extractor {

    public static final int RESULT_OK = 0;
    public static final int ERROR_OPEN_FILE = 1;
    public static final int ERROR_EXTRACT = 2;

    /**
     * Entries whose path would leave outPath are skipped.
     *
     * @return RESULT_OK, or the error code also passed to onError
     */
    public static int extractFile(String filePath, String outPath, IExtractCallback callback) {
        callback.onStart();
        File archive = new File(filePath);
        if (!archive.isFile()) {
            callback.onError(ERROR_OPEN_FILE, "file not found: " + filePath);
            return ERROR_OPEN_FILE;
        }
        SevenZFile sevenZFile = null;
        try {
            sevenZFile = new SevenZFile(archive);
            int fileNum = 0;
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                if (!entry.isDirectory()) {
                    fileNum++;
                }
            }
            callback.onGetFileNum(fileNum);
            File outDir = new File(outPath);
            String outDirPath = outDir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(outDirPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = sevenZFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (IOException e) {
            callback.onError(ERROR_EXTRACT, e.getMessage());
            return ERROR_EXTRACT;
        } finally {
            if (sevenZFile != null) {
                try {
                    sevenZFile.close();
                } catch (IOException ignored) {
                    // already extracted or already failed; nothing to report
                }
            }
        }
        callback.onSucceed();
        return RESULT_OK;
    }
}
