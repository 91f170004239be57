/*
 * Encrypts a small UTF-8 file with NativeCipher in a temporary directory, decrypts it back, and
 * prints each step's return value. It then encrypts and decrypts a short byte array with
 * rc4CryptBytes. Nothing is asserted.
 */
package com.seldarex.emm.cipher;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** README example (mvn -q test -Dtest=CipherExample): a file through the free-load cipher and back. */
public class CipherExample {

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("cipher").toFile();
        File plain = new File(dir, "合同.txt");
        Files.write(plain.toPath(), "合同正文".getBytes(StandardCharsets.UTF_8));
        File enc = new File(dir, "合同.txt.enc");
        File back = new File(dir, "合同.back.txt");

        System.out.println("encrypt: " + NativeCipher.encryptFile(plain.getPath(), enc.getPath()));
        // isEncryptFile is asked about both the encrypted and the original file, so the two
        // answers can be compared.
        System.out.println("encrypted? " + NativeCipher.isEncryptFile(enc.getPath()) + ", plain encrypted? " + NativeCipher.isEncryptFile(plain.getPath()));
        System.out.println("decrypt: " + NativeCipher.decryptFile(enc.getPath(), back.getPath())
                + " -> " + new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        // Decrypting a file that was never encrypted prints its result next to
        // VALIDATE_FILE_HEAD_ERROR for comparison.
        System.out.println("decrypt a plain file: " + NativeCipher.decryptFile(plain.getPath(), back.getPath())
                + " (VALIDATE_FILE_HEAD_ERROR = " + NativeCipher.VALIDATE_FILE_HEAD_ERROR + ")");

        // The encrypted length is printed, then the same call with MODE_DECRYPT turns the bytes
        // back into the text.
        byte[] sealed = NativeCipher.rc4CryptBytes("口令".getBytes(StandardCharsets.UTF_8), NativeCipher.MODE_ENCRYPT);
        System.out.println("rc4: " + sealed.length + " bytes -> "
                + new String(NativeCipher.rc4CryptBytes(sealed, NativeCipher.MODE_DECRYPT), StandardCharsets.UTF_8));
    }
}
