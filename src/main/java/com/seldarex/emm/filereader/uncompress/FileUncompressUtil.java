/*
 * Extracts zip, rar and 7z archives given by a Uri into a folder under the app's files directory,
 * stores each extracted file in the EMM sandbox file container, and reports the outcome through an
 * ExtractCallback. uncompressUri screens the Uri and calls uncompressPath, which derives the
 * output folder from the archive's name and dispatches on its extension. Rar and 7z archives, and
 * zips whose streaming read fails, are first copied into the cache directory. Extractors recurse
 * into archives found among their extracted files through uncompressByExtension. The two static
 * path fields are shared by all these methods during one run, so runs must not overlap; after
 * success is reported, the extracted files are removed from disk, leaving the sandbox copies.
 */
package com.seldarex.emm.filereader.uncompress;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.hzy.lib7z.IExtractCallback;
import com.hzy.lib7z.Z7Extractor;
import com.seldarex.emm.filereader.callback.ExtractCallback;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMSandboxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipFile;

public class FileUncompressUtil {

    /**
     * Absolute folder the current run writes into. It is set by uncompressPath and read by
     * clearOutputDir and the 7z success callback.
     */
    private static String outputPath;
    /**
     * The same folder relative to the files directory, starting with "emm_uncompress". Extractors
     * cut each file's sandbox key from this point, and a non-empty value at the end of a run is
     * what triggers callback.succeed.
     */
    private static String relativeOutputPath;

    /**
     * start is called before any check, so every later error or success follows a start.
     */
    public static void uncompressUri(Context context, Uri data, ExtractCallback callback){
        callback.start();
        if (null == data) {
            callback.error("uncompres_file_is_empty");
            return;
        }
        String scheme = data.getScheme();
        String bufferPath = null;
        // bufferPath only feeds the checks below; uncompressPath receives the original Uri, not
        // this path.
        if(null == scheme){
            bufferPath = data.getPath();
        }else if(ContentResolver.SCHEME_FILE.equals(scheme)){
            bufferPath = data.getPath();
        }else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            bufferPath = data.getPath();
            // Maps known provider paths onto local folders, e.g. "/external/a.zip" becomes
            // "<external files dir>/emm/a.zip", because replace drops "external/" and keeps the
            // leading slash. replace removes every occurrence, not just the first.
            if(bufferPath.startsWith("/external/")){
                bufferPath = context.getExternalFilesDir("emm").getAbsolutePath() + bufferPath.replace("external/", "");
            } else if(bufferPath.startsWith("/files/")){
                bufferPath = context.getFilesDir().getAbsolutePath() + bufferPath.replace("files/", "");
            }
        }
        DebugLogger.log(3, "EMMFileUncompresUtil", "onFileUnCompresByUri data :" + bufferPath);
        //若是网络链接直接退出
        if(bufferPath == null || bufferPath.startsWith("http") || bufferPath.startsWith("https")){
            callback.error("uncompres_file_is_empty");
            return;
        }
        uncompressPath(context, data, "", callback);
    }
    /**
     * When targetPath is empty, the output folder is built from the archive name. When targetPath
     * is given, it is used as is, and relativeOutputPath keeps whatever value the previous run
     * left.
     */
    public static void uncompressPath(Context context, Uri data, String targetPath, ExtractCallback callback){
        String mPath = "";
        String scheme = data.getScheme();
        if(data.getScheme() == null){
            mPath = data.getPath();
        }else if(ContentResolver.SCHEME_FILE.equals(scheme)){
            mPath = data.getPath();
        }else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            // For content Uris only the display name is known, so the output folder is named after
            // it, e.g. "a.zip" extracts into emm_uncompress/a.
            mPath = FileHelper.getDisplayName(context, data);
        }
        DebugLogger.log(3, "EMMFileUncompresUtil", "onFileUncompresByPath fileName :" + mPath + ",scheme:" + scheme);
        if(TextUtils.isEmpty(mPath)) {
            callback.error("uncompres_file_is_empty");
            return;
        }
        try {
            // The text after the last dot, lowercased. A name without a dot yields the whole name,
            // which matches none of the branches below.
            String prefix = mPath.substring(mPath.lastIndexOf(".") + 1).toLowerCase();
            if (!TextUtils.isEmpty(targetPath)) {
                outputPath = targetPath;
            } else {
                // Dropping the leading slash keeps the full file path as nested folders under the
                // root, e.g. "/sdcard/d/a.zip" gives emm_uncompress/sdcard/d/a.
                if (mPath.startsWith("/")) {
                    mPath = mPath.substring(1, mPath.length());
                }
                String uncompressRoot = context.getFilesDir() + File.separator + "emm_uncompress";
                // substring up to lastIndexOf(".") throws when the name has no dot; the catch
                // below turns that into an error callback.
                outputPath = uncompressRoot + File.separator + mPath.substring(0, mPath.lastIndexOf("."));
                // Stops names with ".." segments from placing the output outside emm_uncompress.
                if (!isInsideDir(new File(outputPath), uncompressRoot)) {
                    resetPaths();
                    callback.error("uncompres_file_is_empty");
                    return;
                }
                relativeOutputPath = "emm_uncompress" + File.separator + mPath.substring(0, mPath.lastIndexOf("."));
            }
            File mOutputFile = new File(outputPath);
            if(!mOutputFile.exists()) {
                mOutputFile.mkdirs();
            }
            DebugLogger.log(4, "EMMFileUncompresUtil", "onFileUncompresByPath mOutputFile :" + outputPath);
            if (TextUtils.isEmpty(prefix)) {
                DebugLogger.log(3, "EMMFileUncompresUtil", "onFileUncompresByPath prefix :" + prefix);
            } else {
                // Zip is read straight from the Uri, while the rar and 7z extractors need a real
                // file, so those archives are first copied into the cache directory. Any other
                // extension extracts nothing but still reaches the success report below.
                if ("zip".equals(prefix)) {
                    uncompressZip(context, data, outputPath, callback);
                } else if ("rar".equals(prefix)) {
                    String cachePath = copyUriToCache(context, data, outputPath);
                    if (TextUtils.isEmpty(cachePath)) {
                        callback.error("uncompres_file_is_empty");
                        return;
                    }
                    File file = new File(cachePath);
                    uncompressRar(context, file, outputPath, callback);
                    // The cached copy is removed whether or not extraction succeeded, because
                    // uncompressRar catches its own exceptions.
                    file.delete();
                } else if ("7z".equals(prefix)) {
                    String cachePath = copyUriToCache(context, data, outputPath);
                    if (TextUtils.isEmpty(cachePath)) {
                        callback.error("uncompres_file_is_empty");
                        return;
                    }
                    File file = new File(cachePath);
                    uncompressSevenZip(context, file, outputPath, callback);
                    // Returns here because success for 7z is reported from the extractor's
                    // onSucceed callback instead.
                    return;
                }
            }
        } catch (Exception e) {
            DebugLogger.log(4, "EMMFileUncompresUtil", "onFileUncompresByPath e :" + e.getMessage());
            resetPaths();
            callback.error("uncompres_file_is_empty");
            return;
        }
        // A failing extractor calls resetPaths, which empties relativeOutputPath, so a failed run
        // does not also report success. After succeed, the on-disk output is cleared, since every
        // file now sits in the sandbox.
        if (relativeOutputPath != null && !TextUtils.isEmpty(relativeOutputPath)) {
            callback.succeed(relativeOutputPath);
            if (outputPath != null && !TextUtils.isEmpty(outputPath)) {
                clearOutputDir();
            }
        }
    }

    /**
     * Deletes everything inside outputPath but keeps the folder itself. Subfolders are emptied by
     * deleteFiles before their own delete, because File.delete fails on a non-empty directory.
     */
    private static void clearOutputDir(){
        File outputDir = new File(outputPath);
        if (outputDir != null && outputDir.exists()){
            File[] listFiles = outputDir.listFiles();
            for (File f : listFiles) {
                if (f != null && f.exists()) {
                    if (f.isDirectory()) {
                        deleteFiles(f);
                    }
                    f.delete();
                }
            }
        }
    }

    /**
     * Depth-first delete: children go before their directory. A null listFiles result (not a
     * directory, or an I/O error) ends that branch.
     */
    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteFiles(f);
            }
            f.delete();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Rejects archive entries whose path escapes the target directory
    private static boolean isInsideDir(File file, String dirPath) throws IOException {
        // Appending the separator keeps a sibling such as "emm_uncompress2" from passing as inside
        // "emm_uncompress". Canonical paths resolve ".." segments and symbolic links before the
        // compare.
        String dir = new File(dirPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dir);
    }

    /**
     * Recursion point for archives inside archives. Each extractor calls this for every extracted
     * file, with the file's path minus its extension as the output folder, e.g. ".../docs/b.rar"
     * extracts into ".../docs/b". Any other extension, including an empty one, is ignored.
     */
    private static void uncompressByExtension(Context context, String extension, File file, String outputPath, ExtractCallback callback) {
        if (!TextUtils.isEmpty(extension)){
            switch (extension){
                case "rar":
                    uncompressRar(context, file, outputPath, callback);
                    break;
                case "7z":
                    uncompressSevenZip(context, file, outputPath, callback);
                    break;
                case "zip":
                    uncompressZip(context, Uri.fromFile(file), outputPath, callback);
                    break;
            }
        }
    }

    /**
     * Streams entries in order with java.util.zip. Each file entry is written out, put into the
     * sandbox, then checked for a nested archive.
     */
    private static void uncompressZip(Context context, Uri data, String targetPath, ExtractCallback callback) {
        ZipInputStream inZip = null;
        FileOutputStream out = null;
        try {
            inZip = new ZipInputStream(context.getContentResolver().openInputStream(data));
            DebugLogger.log(2, "EMMBrowserReaderUtil", "uri:" + data.toString() + ",outFileStr:" + targetPath + ",inZip is null:" + (inZip == null));
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(targetPath + File.separator + szName);
                    folder.mkdirs();
                } else {
                    File file = new File(targetPath + File.separator + szName);
                    if (!isInsideDir(file, targetPath)) {
                        continue;
                    }
                    if(!file.getParentFile().exists()){
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    // 获取文件的输出流
                    out = new FileOutputStream(file);
                    int len;
                    byte[] buffer = new byte[1024];
                    // 读取（字节）字节到缓冲区
                    while ((len = inZip.read(buffer)) != -1) {
                        // 从缓冲区（0）位置写入（字节）字节
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();
                    // The sandbox key is the path from the last occurrence of relativeOutputPath
                    // onward, e.g. ".../files/emm_uncompress/a/d/r.txt" with relative
                    // "emm_uncompress/a" gives "emm_uncompress/a/d/r.txt".
                    String sanboxFilePath = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(relativeOutputPath));
                    DebugLogger.log(2, "onCompresZipFile", "zip sanboxFilePath:" + sanboxFilePath);
                    EMMSandboxUtil.getFileContainer(context).putFile(file, sanboxFilePath);
                    int lastIndex = szName.lastIndexOf(".");
                    String extension = "";
                    if (lastIndex != -1) {
                        extension = szName.substring(lastIndex + 1).toLowerCase();
                    }
                    uncompressByExtension(context, extension, file, file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")), callback);
                }
            }
            inZip.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(out);
            closeQuietly(inZip);
            // Any failure falls back to the Apache reader, which extracts the whole archive again
            // from a cached copy and overwrites entries already written here. Both streams are
            // closed first.
            uncompressApacheZip(context, data, targetPath, callback);
            DebugLogger.log(2, "EMMFileUncompresUtil", " onCompresZipFile e:" + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static void uncompressApacheZip(Context context, Uri data, String outputPath , ExtractCallback callback) {
        try {
            String zipPath = copyUriToCache(context, data, outputPath);
            DebugLogger.log(2, "EMMBrowserReaderUtil", "readByApacheZipFile zipPath:" + zipPath+"，outFileStr："+outputPath);
            if(TextUtils.isEmpty(zipPath)){
                resetPaths();
                callback.error("uncompres_file_is_empty");
                return;
            }
            //支持中文文件路径
            ZipFile zipFile = new ZipFile(zipPath,"GBK");
            Enumeration enumeration = zipFile.getEntries();
            DebugLogger.log(2, "EMMBrowserReaderUtil", "readByApacheZipFile hasMoreElements:" + enumeration.hasMoreElements());
            while (enumeration.hasMoreElements()) {
                org.apache.tools.zip.ZipEntry zipEntry = (org.apache.tools.zip.ZipEntry) enumeration.nextElement();
                String szName = zipEntry.getName();
                String prePath = outputPath + "/" + szName;
                DebugLogger.log(2, "EMMBrowserReaderUtil", "解压文件路径 :" + prePath);
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    File file = new File(prePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    // prePath always contains the "/" added above, so lastIndexOf never returns
                    // -1, and this yields the entry's parent folder.
                    String fileName = prePath.substring(0, prePath.lastIndexOf("/"));
                    File file1 = new File(fileName);
                    if (!file1.exists()) {
                        file1.mkdirs();
                    }
                    File file = new File(outputPath + "/" + szName);
                    // Entries that resolve outside outputPath are skipped without any callback.
                    if (!isInsideDir(file, outputPath)) {
                        continue;
                    }
                    //保存
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    out.close();
                    in.close();
                    String sanboxFilePath = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(relativeOutputPath));
                    DebugLogger.log(2, "onCompresZipFile", "zip readByApacheZipFile sanboxFilePath:" + sanboxFilePath);
                    EMMSandboxUtil.getFileContainer(context).putFile(file, sanboxFilePath);
                    int lastIndex = szName.lastIndexOf(".");
                    String extension = "";
                    if (lastIndex != -1) {
                        extension = szName.substring(lastIndex + 1).toLowerCase();
                    }
                    uncompressByExtension(context, extension, file, file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")), callback);
                }
            }
            // The cache copy is deleted only when every entry was processed without an exception.
            zipFile.close();
            File file = new File(zipPath);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetPaths();
            callback.error(e.getLocalizedMessage());
            DebugLogger.log(2, "EMMFileUncompresUtil", " readByApacheZipFile e:" + e.getMessage());
        }
    }

    /**
     * Copies the Uri's content to cacheDir/<display name> and returns its absolute path. It
     * returns "" when opening, the escape check or copying fails, deleting any partly written
     * copy. An existing file with the same name is replaced.
     */
    private static String copyUriToCache(Context context, Uri data, String outputPath){
        File file = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = context.getContentResolver().openInputStream(data);
            String fileName = FileHelper.getDisplayName(context, data);
            String cachePath = context.getCacheDir().getAbsolutePath();
            String copyFilePath = cachePath + File.separator + fileName;
            file = new File(copyFilePath);
            // Rejects display names that would resolve outside the cache directory.
            if (!isInsideDir(file, cachePath)) {
                closeQuietly(inputStream);
                return "";
            }
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if(file.exists()){
                file.delete();
            }
            fos = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int i;
            while((i = inputStream.read(bytes)) != -1){
                fos.write(bytes, 0, i);
            }
            fos.flush();
            fos.close();
            inputStream.close();
            DebugLogger.log(2, "EMMBrowserReaderUtil", "压缩文件copyfile exists :" + file.exists());
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.log(2, "EMMFileUncompresUtil", " onCopyZipFile e:" + e.getMessage());
            closeQuietly(inputStream);
            if (fos != null) {
                closeQuietly(fos);
                file.delete();
            }
            return "";
        }
        return file == null ? "" : file.getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    private static void uncompressRar(Context context, File inputFile, String targetPath , ExtractCallback callback) {
        Archive archive = null;
        FileOutputStream out = null;
        try {
            DebugLogger.log(2, "EMMBrowserReaderUtil", "解压RAR压缩文件inputFile :" + inputFile.getAbsolutePath());
            archive = new Archive(inputFile);
            int filenum = archive.getFileHeaders().size();
            //遍历rar包中的部件，逐条处理
            FileHeader fh = null;
            for (int i = 0; i < filenum; i++) {
                fh = (FileHeader) archive.getFileHeaders().get(i);
                // A header stores either a Unicode or a plain name; whichever the header marks is
                // used, trimmed.
                String entrypath = fh.isUnicode()
                        ? fh.getFileNameW().trim()
                        : fh.getFileNameString().trim();
                // RAR names may use backslash separators, so a name such as d\a.txt becomes
                // d/a.txt before the output path is built.
                entrypath = entrypath.replaceAll("\\\\", "/");
                DebugLogger.log(2, "onCompresRarFile", "entrypath:" + entrypath);
                File file = new File(targetPath + File.separator + entrypath);
                if (fh.isDirectory()) {
                    file.mkdirs();
                } else {
                    if (!isInsideDir(file, targetPath)) {
                        continue;
                    }
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // 获取文件的输出流
                    out = new FileOutputStream(file);
                    archive.extractFile(fh, out);
                    out.close();
                    String sanboxFilePath = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(relativeOutputPath));
                    DebugLogger.log(2, "onCompresZipFile", "rar onCompresRarFile sanboxFilePath:" + sanboxFilePath);
                    EMMSandboxUtil.getFileContainer(context).putFile(file, sanboxFilePath);
                    int lastIndex = file.getName().lastIndexOf(".");
                    String extension = "";
                    if (lastIndex != -1) {
                        extension = file.getName().substring(lastIndex + 1).toLowerCase();
                    }
                    uncompressByExtension(context, extension, file, file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")), callback);
                }
            }
            archive.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting the paths here makes uncompressPath skip its success report, so only this
            // error reaches the callback.
            resetPaths();
            callback.error(e.getLocalizedMessage());
            DebugLogger.log(2, "EMMFileUncompresUtil", " onCompresRarFile e:" + e.getMessage());
            closeQuietly(out);
            closeQuietly(archive);
        }
    }

    /**
     * Hands extraction to Z7Extractor and forwards its start and error events, ignoring file count
     * and progress. Because onStart calls callback.start again, a top-level 7z run sees start
     * twice.
     */
    private static void uncompressSevenZip(Context context, final File inputFile, String targetPath, final ExtractCallback callback){
        Z7Extractor.extractFile(inputFile.getAbsolutePath(), targetPath, new IExtractCallback() {
            @Override
            public void onStart() {
                callback.start();
            }

            @Override
            public void onGetFileNum(int fileNum) {

            }

            @Override
            public void onProgress(String name, long size) {
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.error("code : " + errorCode + ";msg : " + message);
            }

            @Override
            public void onSucceed() {
                // Files are put into the sandbox only once extraction has finished, by walking
                // targetPath.
                putFilesToSandbox(context, targetPath, callback);
                // A 7z nested in another archive has a targetPath different from outputPath, so
                // only the top-level 7z run reports success and clears the output.
                if (!targetPath.equals(outputPath)) {
                    return;
                }
                if (relativeOutputPath != null && !TextUtils.isEmpty(relativeOutputPath)) {
                    callback.succeed(relativeOutputPath);
                    if (outputPath != null && !TextUtils.isEmpty(outputPath)) {
                        clearOutputDir();
                    }
                }
            }
        });
    }

    /**
     * Recursive walk that stores each regular file under a key cut from relativeOutputPath, as the
     * zip extractor does.
     */
    private static void putFilesToSandbox(Context context, String path, ExtractCallback callback){
        File file = new File(path);
        File[] files = file.listFiles();
        if(files != null && files.length > 0){
            for(File f : files){
                if(f.isFile()){
                    String sanboxFilePath = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(relativeOutputPath));
                    EMMSandboxUtil.getFileContainer(context).putFile(f, sanboxFilePath);
                }else if(f.isDirectory()){
                    putFilesToSandbox(context, f.getAbsolutePath(), callback);
                }
            }
        }
    }

    /**
     * Empty strings rather than null, so the final isEmpty checks treat a reset run as not
     * succeeded.
     */
    private static void resetPaths() {
        outputPath = "";
        relativeOutputPath = "";
    }

}
