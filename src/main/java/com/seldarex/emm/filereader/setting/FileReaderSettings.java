/*
 * Carries the options for opening a file as a plain bean. Primitive fields, a Serializable
 * listener and a HashMap of extras keep the whole object serializable. disableSandbox and
 * watermarkColor have no setter here, so they keep their defaults unless set through
 * deserialization.
 */
package com.seldarex.emm.filereader.setting;

import com.seldarex.emm.filereader.uncompress.ReaderType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 打开文件时使用的设置：打开方式、沙盒、水印与权限。可序列化，随 Intent 的
 * "file_read_setting" 传给解压结果页，再由那里交给 FileOpenHelper。
 */
public class FileReaderSettings implements Serializable {

    /**
     * A fixed id lets data serialized earlier still be read after compatible field changes.
     * Changing the value makes that older data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** permissions 中的位：禁止截屏 */
    public static final int PERMISSION_SCREENSHOT_FORBID = 1;

    /** 打开方式，为空时 FileOpenHelper 按 EMM 处理 */
    private ReaderType type;
    /** 为真时文件直接从磁盘读取，不经过沙盒 */
    private boolean disableSandbox;
    /**
     * Stored and returned as given; nothing here interprets its values.
     */
    private int mode;
    /** 文件来自压缩包的解压结果 */
    private boolean fromArchive;
    /** 水印文字 */
    private String watermark;
    /** 水印颜色，0 表示不指定 */
    private int watermarkColor;
    /** 权限位，见 PERMISSION_ 常量 */
    private int permissions;
    /**
     * Typed as Serializable so that holding a listener does not stop the settings from being
     * serialized.
     */
    private Serializable openListener;
    /**
     * Free-form string pairs, null until setExtras is called.
     */
    private HashMap<String, String> extras;

    public ReaderType getType() {
        return type;
    }

    public void setType(ReaderType type) {
        this.type = type;
    }

    public boolean isDisableSandbox() {
        return disableSandbox;
    }

    /**
     * The inverse of isDisableSandbox, so it is true by default because the flag starts false.
     */
    public boolean isUseSandbox() {
        return !disableSandbox;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFromArchive(boolean fromArchive) {
        this.fromArchive = fromArchive;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /**
     * Returns the same field as getWatermark.
     */
    public String getWatermarkText() {
        return watermark;
    }

    public int getWatermarkColor() {
        return watermarkColor;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public boolean isScreenshotForbid() {
        // A bit test: permissions 3 has bit 1 set and returns true, while 2 returns false.
        return (permissions & PERMISSION_SCREENSHOT_FORBID) != 0;
    }

    public Serializable getOpenListener() {
        return openListener;
    }

    public void setOpenListener(Serializable openListener) {
        this.openListener = openListener;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }
}
