// Stand-in for the EMM SDK's ".lvenc1" file cipher: RC4 under a key held by this stand-in.
package com.seldarex.emm.sandbox.util;

import com.seldarex.emm.log.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SMXRC4Utils {

    private static final byte[] KEY = "emm-sandbox-file-key".getBytes(StandardCharsets.UTF_8);

    /**
     * Decrypts inPath into outPath (RC4 is its own inverse, so a plain file comes out encrypted).
     *
     * @return false when the input is missing or a read or write failed
     */
    public static boolean decryFileSync(String inPath, String outPath) {
        File in = new File(inPath);
        if (!in.isFile()) {
            return false;
        }
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (KEY[i % KEY.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[8192];
            int len;
            int i = 0;
            int j = 0;
            while ((len = is.read(buffer)) != -1) {
                for (int k = 0; k < len; k++) {
                    i = (i + 1) & 0xff;
                    j = (j + s[i]) & 0xff;
                    int t = s[i];
                    s[i] = s[j];
                    s[j] = t;
                    buffer[k] ^= s[(s[i] + s[j]) & 0xff];
                }
                os.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            DebugLogger.log(4, "SMXRC4Utils", "decrypt " + inPath + " failed", e);
            return false;
        }
    }
}
