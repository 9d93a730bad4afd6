/*
 * Encrypts text to bytes laid out as a 16-byte IV followed by AES/CBC cipher text, and decrypts
 * that layout back to text. It also hashes a stream to an MD5 hex string. A fresh IV is drawn on
 * every call, so encrypting the same text twice gives different bytes. decrypt takes the IV back
 * from the first 16 bytes.
 */
package cn.uc.gamesdk.lib.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密与摘要. Text is encrypted with AES/CBC under the key below; the random IV is put before
 * the cipher text.
 */
public class CodecUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "gamesdk-lib-key!".getBytes(UTF_8), "AES");

    private static final int IV_LENGTH = 16;

    public static byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(UTF_8));
            // copyOf places the IV and leaves room for the body after byte 16. For example, a
            // 5-byte text pads to one 16-byte block, giving 32 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            // The transformation and key are fixed, so a security exception here does not depend
            // on the text and surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(byte[] data) throws CryptoException {
        try {
            // Rejects data too short to hold an IV, such as the empty array that
            // EncodingUtil.decode returns for bad Base64, as a CryptoException instead of an
            // out-of-range read.
            if (data.length < IV_LENGTH) {
                throw new GeneralSecurityException("data shorter than the IV");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
            // Cipher text whose length after the IV is not a multiple of 16, or whose final
            // padding is wrong, makes doFinal throw, which is reported as CryptoException.
            return toText(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    public static String toText(byte[] data) {
        return new String(data, UTF_8);
    }

    /**
     * Reads the stream to its end and closes it.
     * 
     * @return the MD5 in lower-case hex, null if the stream cannot be read
     */
    public static String md5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits, and a negative byte such as -1
                // gives "ff", so the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        } finally {
            try {
                // Closes the stream on every path, including a failed read that returns null.
                in.close();
            } catch (IOException e) {
                // 忽略
            }
        }
    }

}
