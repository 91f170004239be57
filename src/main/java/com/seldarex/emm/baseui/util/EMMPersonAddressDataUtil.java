/*
 * Keeps address-book data in three places: strings in a SharedPreFile container opened per
 * instance, a static in-memory map of EMMPersonAddress entries, and a byte file named
 * PersonAddress.txt in the app's private files directory. The container accessors need an instance
 * from getInstance, while the map is shared across instances and the file helpers are static and
 * take their own Context. The file helpers write, read and delete the bytes as given, without
 * changing them.
 */
package com.seldarex.emm.baseui.util;

import android.content.Context;

import com.seldarex.emm.base.entity.EMMPersonAddress;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.SharedPreFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 存储个人地址簿相关数据
 */
public class EMMPersonAddressDataUtil {

    public static final String PRIVATE_DATA = "emm_person_address_data";
    public static final String PERSON_ADDRESS_REQUEST_TIME = "person_address_request_time";
    public static final String PERSON_ADDRESS_LIST = "person_address_list";
    public static final String PERSON_ADDRESS_ENCRYPT_KEY = "person_address_encrypt_key";
    private static final String PERSON_ADDRESS_FILE_NAME="PersonAddress.txt";
    /**
     * Static, so every instance shares it and it lives as long as the class stays loaded; nothing
     * here ever clears it.
     */
    private static Map<String,EMMPersonAddress> cacheMap = new HashMap<>();
    private volatile static EMMPersonAddressDataUtil mDataUtil = null;
    private SharedPreFile sp;

    public EMMPersonAddressDataUtil(Context context) {
        sp = EMMInternalUtil.getShareFileContainer(context.getApplicationContext(), PRIVATE_DATA);
    }

    private EMMPersonAddressDataUtil() {
    }

    /**
     * Double-checked lazy singleton: only the Context of the first call is used, and the volatile
     * field makes the unlocked check see a fully built instance.
     */
    public static EMMPersonAddressDataUtil getInstance(Context context) {
        if (mDataUtil == null) {
            synchronized (EMMPersonAddressDataUtil.class) {
                if (mDataUtil == null) {
                    mDataUtil = new EMMPersonAddressDataUtil(context);
                }
            }
        }
        return mDataUtil;
    }

    /**
     * 设置个人地址簿更新时间
     */
    public void setPersonAddressRequestTime(String time) {
        sp.edit().putString(PERSON_ADDRESS_REQUEST_TIME, time);
    }

    /**
     * 获取个人地址簿更新时间
     */
    public String getPersonAddressRequestTime() {
        return sp.getString(PERSON_ADDRESS_REQUEST_TIME, "");
    }

    /**
     * 设置通讯录列表
     */
    public void setPersonAddressList(String list) {
        sp.edit().putString(PERSON_ADDRESS_LIST, list);
    }

    /**
     * 获取通讯录列表
     */
    public String getPersonAddressList() {
        return sp.getString(PERSON_ADDRESS_LIST, "");
    }

    /**
     * 设置通讯录加密串
     *
     * @param key 通讯录加密串
     */
    public void setPersonAddressEncryptKey(String key) {
        sp.edit().putString(PERSON_ADDRESS_ENCRYPT_KEY, key);
    }

    /**
     * 获取通讯录加密串
     *
     * @return 通讯录加密串
     */
    public String getPersonAddressEncryptKey() {
        return sp.getString(PERSON_ADDRESS_ENCRYPT_KEY, "");
    }

    /**
     * 设置通信录信息列表
     */
    public void setPersonAddressMap(Map<String,EMMPersonAddress> map) {
        // Merges rather than replaces: a key already present gets the new value, other old entries
        // stay, and a null or empty map changes nothing.
        if (map != null && !map.isEmpty()) {
            cacheMap.putAll(map);
        }
    }

    /**
     * 获取通信录信息列表
     */
    public Map<String,EMMPersonAddress> getCacheMap() {
        // Returns the live static map, so changes made through it are seen by every caller.
        return cacheMap;
    }

    /**
     * Replaces the file: any existing one is deleted first, then the bytes are written in full. A
     * null array makes write throw after the stream has already created an empty file; that
     * exception, like any other here, is only printed.
     */
    public static void writeFile(Context context,byte[] encrypt) {
        try {
            File encryptFile = new File(context.getFilesDir(),PERSON_ADDRESS_FILE_NAME);
            if (encryptFile.exists()) {
                encryptFile.delete();
            }
            // After the delete the file is normally absent, so this creates the files directory if
            // it is missing before the stream opens.
            if (!encryptFile.exists()) {
                encryptFile.getParentFile().mkdirs();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(encryptFile)) {
                fileOutputStream.write(encrypt);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or reading fails, and an empty array for an empty
     * file.
     */
    public static byte[] readFile(Context context) {
        byte[] result = null;
        try {
            File encryptFile = new File(context.getFilesDir(), PERSON_ADDRESS_FILE_NAME);
            if (encryptFile.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(encryptFile)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte
                    // file, for example, may arrive as 1024, 1024 and 452.
                    while ((len = fileInputStream.read(buffer))!=-1) {
                        byteArrayOutputStream.write(buffer,0,len);
                    }
                    result = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Does nothing when the file is absent; the result of delete is not checked.
     */
    public static void deleteFile(Context context) {
        File file = new File(context.getFilesDir(), PERSON_ADDRESS_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }
}
