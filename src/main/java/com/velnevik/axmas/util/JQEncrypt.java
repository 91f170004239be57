/*
 * Reversible byte encoding for payloads. encrypt compresses with JQCompress, Base64-encodes, then
 * runs exchangeBytes; decrypt runs exchangeBytes first, then undoes Base64 and compression.
 * exchangeBytes swaps neighbouring bytes and substitutes mask bytes, and both steps undo
 * themselves, so one routine serves both directions. The String overloads convert through UTF-8,
 * and toMD5 is a separate hex digest helper.
 */
package com.velnevik.axmas.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

/**
 * 加密算法
 */
public class JQEncrypt {

	/**
     * shuffle and substitute
     * 
     * @param inputbytes
     * @return
     */
    private static byte[] exchangeBytes(byte[] inputbytes) throws Exception{
        // Substitution is per byte, so its order relative to the swap does not matter; running
        // both twice restores the original bytes.
        byte[] bs = shuffle(inputbytes);
        for (int i = 0; i < bs.length; i++) {
            bs[i] = exchangeByte(bs[i]);
        }
        return bs;
    }

    /**
     * 交换字节
     * 
     * @param inputbytes
     * @return
     * @throws Exception
     */
    private static byte[] shuffle(byte[] inputbytes) throws Exception{
        // Works in place on the caller's array. For an odd length the last byte stays put: length
        // 5 gives two steps, swapping 0 with 1 and 2 with 3, and leaves index 4.
        int step_num = inputbytes.length / 2;
        for (int i = 0; i < step_num; i++) {
            byte buf = inputbytes[i * 2 + 1];
            inputbytes[i * 2 + 1] = inputbytes[i * 2];
            inputbytes[i * 2] = buf;
        }
        return inputbytes;
    }

    /**
     * 按掩码表对称替换字节
     * 
     * @param b
     * @return
     */
    private static byte exchangeByte(byte b) {
        // A M W c 3 n D 5 g S
        byte[] mask = {
                65,
                77,
                87,
                99,
                51,
                110,
                68,
                53,
                103,
                83 };

        // Bytes outside the mask pass through unchanged. A match at index i becomes the entry at
        // length-1-i, so mask[0] and mask[9] trade places. The entries are distinct, so at most
        // one index matches.
        byte r = b;
        for (int i = 0; i < mask.length; i++) {
            if (b == mask[i]) {
                r = mask[mask.length - i - 1];
            }
        }
        return r;
    }

    /**
     * 对 inputbytes 进行 压缩、base64编码、shuffle、掩码替换 输出
     * 
     * @param inputbytes
     * @return
     * @throws Exception
     */
    public static byte[] encrypt(byte[] inputbytes) throws Exception{
        byte[] compressBytes = JQCompress.compress(inputbytes);
        return exchangeBytes(Base64.encodeBytesToBytes(compressBytes));		
    }

    /**
     * inputbytes 进行 shuffle、掩码替换、base64解码、解压缩 输出
     * 
     * @param inputbytes
     * @return
     * @throws Exception
     */
    public static byte[] decrypt(byte[] inputbytes) throws Exception {
        // Reuses the encoding step because it reverses itself; this alters the caller's array in
        // place.
        byte[] exchangeBytes = exchangeBytes(inputbytes);
        return JQCompress.uncompress(Base64.decode(exchangeBytes));
    }
    
    /**
     * 对 input 字符串进行编码
     * 
     * @param input
     * @return
     * @throws RuntimeException
     */
    @SuppressWarnings("unused")
	public static String encrypt(String input) throws RuntimeException {
        byte[] inputbytes;
        byte[] outputbytes;
        String output;
        try {
            inputbytes = input.getBytes("UTF-8");
            outputbytes = encrypt(inputbytes);
            // Base64 output is ASCII, and the mask maps only between its own ASCII entries, so
            // these bytes form valid UTF-8.
            output = new String(outputbytes, "UTF-8");
            return output;
        } catch (Exception e) {
        	// Any failure, including null input, surfaces as an unchecked exception wrapping the
        	// cause.
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * 对 input 字符串进行解码
     * 
     * @param input
     * @return
     * @throws Exception
     */
    public static String decrypt(String input) throws Exception {
        byte[] inputbytes;
        byte[] outputbytes;
        String output;
        inputbytes = input.getBytes("UTF-8");
        outputbytes = decrypt(inputbytes);
        output = new String(outputbytes, "UTF-8");
        return output;
    }

    /**
     * 测试代码
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        String sourceString = "据新华社电昨日，重庆市第三中级人民法院对重庆彭水县大学生村官李明因转发微博、发帖被劳教而提起行政诉讼一案作出宣判，认为李明的起诉超过法定起诉期限，因此裁定驳回其起诉。宣判前一日，重庆市劳教委以处理不当为由撤销了对李明的劳动教养决定，李明已解除限制人身自由的强制措施。";
        System.out.println("src=" + sourceString);

        byte[] encryptBytes = encrypt(sourceString.getBytes("UTF-8"));
        System.out.println("enc=" + new String(encryptBytes, "UTF-8"));

        // decrypt shuffles encryptBytes in place, so that array no longer holds the encoded form
        // afterwards.
        byte[] decryptBytes = decrypt(encryptBytes);
        System.out.println("dec=" + new String(decryptBytes, "UTF-8"));
    }
    
    
    /**
     * 计算字符串的MD5摘要（十六进制）
     * 
     * @param plainText
     */
    public static String toMD5(String plainText) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text may hash differently
            // on other systems.
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            StringBuffer buf = new StringBuffer();
            if (b != null) {
                for (int i = 0; i < b.length; i++) {
                    // Masking gives 0 to 255. A single hex digit is zero-padded, so 10 gives "a"
                    // and then "0a", and the result is 32 characters.
                    int value = b[i] & 0xff;
                    String str = Integer.toHexString(value);
                    if (str.length() < 2) {
                        buf.append(0);
                    }
                    buf.append(str);
                }
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // This is null when MD5 is unavailable, since that exception is swallowed.
        return result;
    }
}
