/*
 * getPlayUrl checks whether the path exists in the sandbox file container and copies it out to the
 * same relative path under the temp directory, returning a file URI. Any miss or failed step
 * returns the path unchanged. Each returned temp file is recorded so stop() can delete it, so
 * stop() must be called when playback ends.
 */
package com.seldarex.emm.filereader.stream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.FileContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 为播放页提供可播放的地址：沙盒中的媒体文件先解密拷贝到 files/emmtemp 下再交给播放器，
 * stop 时删除这些临时文件。不在沙盒中的路径（本地文件或网络地址）原样返回。
 */
public class ActivityFileHelper {

    private final Context context;
    /** 临时目录的规范路径，拷贝目标必须位于其下 */
    private final File tempDir;
    private final List<File> tempFiles = new ArrayList<File>();

    /**
     * @throws IOException 临时目录的规范路径无法解析
     */
    public ActivityFileHelper(Context context) throws IOException {
        // The application context is kept so that the helper holds no reference to an activity.
        this.context = context.getApplicationContext();
        // The canonical form resolves symlinks and "..", so the prefix test in isInsideTempDir
        // compares like with like.
        this.tempDir = new File(context.getFilesDir(), "emmtemp").getCanonicalFile();
    }

    public String getPlayUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        FileContainer fileContainer = EMMInternalUtil.getFileContainer(context);
        if (fileContainer == null || !fileContainer.isExistFile(path)) {
            return path;
        }
        // path is treated as relative to tempDir, so a/b.mp4 maps to files/emmtemp/a/b.mp4.
        File target = new File(tempDir, path);
        // "../x" 这类跳出临时目录的路径不拷贝
        if (!isInsideTempDir(target)) {
            return path;
        }
        // An existing copy is reused without being compared with the sandbox version.
        if (!target.exists()) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!fileContainer.copyFileOut(path, target.getAbsolutePath())) {
                return path;
            }
        }
        // Reused copies are recorded too, so stop() removes them. A path requested twice is listed
        // twice, which the exists check in stop() tolerates.
        tempFiles.add(target);
        return Uri.fromFile(target).toString();
    }

    /**
     * 播放结束，删除本次拷贝出的临时文件
     */
    public void stop() {
        for (File file : tempFiles) {
            if (file.exists()) {
                // Only the files are deleted; directories created for them stay.
                file.delete();
            }
        }
        tempFiles.clear();
    }

    private boolean isInsideTempDir(File target) {
        try {
            // The trailing separator rejects siblings such as emmtemp2/x and tempDir itself. A
            // path that cannot be resolved counts as outside.
            return target.getCanonicalPath().startsWith(tempDir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
