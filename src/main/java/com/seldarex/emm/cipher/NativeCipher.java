package com.seldarex.emm.cipher;

import java.io.File;
import java.io.IOException;

public class NativeCipher {

    static {
        System.loadLibrary("free-load");
    }

    // 成功
    public static final int SUCCESS = 0;
    // 输入文件打开失败
    public static final int OPEN_INPUT_FILE_ERROR = 1;
    // 输出文件打开失败
    public static final int OPEN_OUTPUT_FILE_ERROR = 2;
    // 加密或解密失败
    public static final int ENCRYPT_OR_DECRYPT_ERROR = 3;
    // 读取文件失败
    public static final int READ_FILE_ERROR = 4;
    // 写文件失败
    public static final int WRITE_FILE_ERROR = 5;
    // 写入数据长度不对
    public static final int WRITE_DATA_LENGTH_ERROR = 6;
    // 输入文件不存在
    public static final int INPUT_FILE_NOT_EXIST = 7;
    // 验证文件头错误
    public static final int VALIDATE_FILE_HEAD_ERROR = 8;
    // 未知错误
    public static final int UNKNOW_ERROR = -1;

    public static final int MODE_ECB = 0;
    public static final int MODE_CBC = 1;
    public static final int MODE_CFB = 2;
    public static final int MODE_OFB = 3;

    public static final int MODE_ENCRYPT = 0;
    public static final int MODE_DECRYPT = 1;

    /**
     * 加密指定路径的文件
     *
     * @param filePath    待加密文件路径
     * @param newFilePath 加密后的文件路径
     * @return 执行结果值
     */
    public static int encryptFile(String filePath, String newFilePath) {
        return encryptFile(null, filePath, newFilePath);
    }

    /**
     * 加密指定路径的文件
     *
     * @param filePath    待加密文件路径
     * @param newFilePath 加密后的文件路径
     * @param key         密钥
     * @return 执行结果值
     */
    public static int encryptFile(byte[] key, String filePath, String newFilePath) {
        File inputFile = new File(filePath);
        File outputFile = new File(newFilePath);
        int result;
        if (!inputFile.exists()) {
            result = INPUT_FILE_NOT_EXIST;
        } else {
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                }
            }
            result = nativeEncryptFile(key, filePath, newFilePath,
                    MODE_CFB);
        }

        return result;
    }

    /**
     * 加密数据到指定路径的文件
     *
     * @param data        待加密数据
     * @param newFilePath 加密后输出的文件路径
     * @return 执行结果值
     */
    public static int encryptBytesToFile(byte[] data, String newFilePath,
            boolean append) {
        return encryptBytesToFile(null, data, newFilePath, append);
    }

    /**
     * 加密数据到指定路径的文件
     *
     * @param data        待加密数据
     * @param newFilePath 加密后输出的文件路径
     * @param key         密钥
     * @return 执行结果值
     */
    public static int encryptBytesToFile(byte[] key, byte[] data,
            String newFilePath, boolean append) {
        File outputFile = new File(newFilePath);
        int result;
        if (data == null || data.length == 0) {
            result = INPUT_FILE_NOT_EXIST;
        } else {
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                }
            }
            result = nativeEncryptBytesToFile(key, data, newFilePath, append,
                    MODE_CFB);
        }

        return result;
    }

    /**
     * 解密指定路径的文件
     *
     * @param filePath    待解密文件路径
     * @param newFilePath 解密后的文件路径
     * @return 执行结果值
     */
    public static int decryptFile(String filePath, String newFilePath) {
        return decryptFile(null, filePath, newFilePath);
    }

    /**
     * 解密指定路径的文件
     *
     * @param filePath    待解密文件路径
     * @param newFilePath 解密后的文件路径
     * @param key         密钥
     * @return 执行结果值
     */
    public static int decryptFile(byte[] key, String filePath,
            String newFilePath) {
        File inputFile = new File(filePath);
        File outputFile = new File(newFilePath);
        int result;
        if (!inputFile.exists()) {
            result = INPUT_FILE_NOT_EXIST;
        } else {
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                }
            }
            result = nativeDecryptFile(key, filePath, newFilePath,
                    MODE_CFB);
        }
        return result;
    }

    /**
     * RC4加密或解密字节数组
     *
     * @param data    待处理字节数组
     * @param enOrDeC 加密还是解密
     * @return 加密或解密后的字节数组
     */
    public static byte[] rc4CryptBytes(byte[] data, int enOrDeC) {
        return rc4CryptBytes(null, data, enOrDeC);
    }

    /**
     * RC4加密字节数组，没有添加密文头的处理
     *
     * @param data 待加密字节数组
     * @return 加密后的字节数组
     */
    public static byte[] rc4CryptBytesNoHead(byte[] data) {
        return rc4CryptBytesNoHead(null, data);
    }

    /**
     * RC4加密或解密字节数组
     *
     * @param data    待处理字节数组
     * @param key     密钥
     * @param enOrDeC 加密还是解密
     * @return 加密或解密后的字节数组
     */
    public static byte[] rc4CryptBytes(byte[] key, byte[] data, int enOrDeC) {
        return nativeRC4CryptBytes(key, data, enOrDeC);
    }

    /**
     * RC4加密字节数组，没有添加密文头的处理
     *
     * @param data 待加密字节数组
     * @param key  密钥
     * @return 加密后的字节数组
     */
    public static byte[] rc4CryptBytesNoHead(byte[] key, byte[] data) {
        return nativeRC4CryptBytesNoHead(key, data);
    }

    public static boolean isEncryptFile(String filePath) {
        return nativeIsEncryptFile(filePath) == SUCCESS;
    }

    /**
     * 加密指定路径的文件
     *
     * @param key         密钥
     * @param filePath    待加密文件路径
     * @param newFilePath 加密后的文件路径
     * @param mode        加密模式
     * @return 执行结果值
     */
    private static native int nativeEncryptFile(byte[] key, String filePath,
            String newFilePath, int mode);

    /**
     * 加密数据到指定路径的文件
     *
     * @param key         密钥
     * @param data        待加密数据
     * @param newFilePath 加密后输出文件路径
     * @param mode        加密模式
     * @return 执行结果值
     */
    private static native int nativeEncryptBytesToFile(byte[] key, byte[] data,
            String newFilePath, boolean append, int mode);

    /**
     * 解密文件
     *
     * @param key         密钥
     * @param filePath    待解密文件
     * @param newFilePath 解密后文件地址
     * @param mode        解密模式
     * @return 执行结果值
     */
    private static native int nativeDecryptFile(byte[] key, String filePath,
            String newFilePath, int mode);

    /**
     * 加密数据
     *
     * @param key  密钥
     * @param data 待加密数据
     * @param mode 加密模式
     * @return 加密后的数据
     */
    private static native byte[] nativeEncryptBytes(
            @SuppressWarnings("unused") byte[] key, byte[] data,
            @SuppressWarnings("unused") int mode);

    /**
     * 解密数据
     *
     * @param key  密钥
     * @param data 待解密数据
     * @param mode 解密模式
     * @return 解密后的数据
     */
    private static native byte[] nativeDecryptBytes(
            @SuppressWarnings("unused") byte[] key, byte[] data,
            @SuppressWarnings("unused") int mode);

    private static native byte[] nativeRC4CryptBytes(byte[] key, byte[] data,
            int enOrDeC);

    private static native byte[] nativeRC4CryptBytesNoHead(byte[] key,
            byte[] data);

    private static native int nativeIsEncryptFile(String filePath);
}
