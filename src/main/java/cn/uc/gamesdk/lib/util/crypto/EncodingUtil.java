/*
 * Turns bytes into single-line Base64 text and back, so encrypted bytes can be stored as text.
 */
package cn.uc.gamesdk.lib.util.crypto;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class EncodingUtil {

    public static String encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the encoded text stays on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @return the decoded bytes; none for text that is not Base64, which then fails to decrypt
     */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

}
