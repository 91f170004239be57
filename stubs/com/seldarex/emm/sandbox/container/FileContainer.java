// Stand-in for the EMM SDK's sandbox file container: files kept under one folder of the app's files dir.
package com.seldarex.emm.sandbox.container;

import com.seldarex.emm.log.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths given to the container are relative to its base path ("/a/b.txt" and "a/b.txt" name the
 * same file).
 */
public class FileContainer {

    private final File base;

    public FileContainer(File base) {
        this.base = base;
    }

    public String getFileBasePath() {
        if (!base.exists()) {
            base.mkdirs();
        }
        return base.getAbsolutePath();
    }

    public boolean isExistFile(String path) {
        return toFile(path).isFile();
    }

    /**
     * Copies a file from outside into the container under path.
     */
    public boolean putFile(File file, String path) {
        File target = toFile(path);
        if (target.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            return target.isFile();
        }
        return copy(file, target);
    }

    /**
     * Copies the container's file at path out to outPath.
     */
    public boolean copyFileOut(String path, String outPath) {
        return copy(toFile(path), new File(outPath));
    }

    /**
     * The content of the file at path, or an empty array when it is missing or unreadable.
     */
    public byte[] getBytes(String path) {
        File file = toFile(path);
        if (!file.isFile()) {
            return new byte[0];
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            DebugLogger.log(4, "FileContainer", "getBytes " + path + " failed", e);
            return new byte[0];
        }
    }

    private File toFile(String path) {
        return new File(base, path == null ? "" : path);
    }

    private static boolean copy(File from, File to) {
        if (!from.isFile()) {
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            DebugLogger.log(4, "FileContainer", "copy " + from + " -> " + to + " failed", e);
            return false;
        }
    }
}
