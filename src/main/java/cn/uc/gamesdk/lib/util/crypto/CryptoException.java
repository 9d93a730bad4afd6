/*
 * A checked exception that wraps the security error from a failed decrypt as its cause.
 */
package cn.uc.gamesdk.lib.util.crypto;

/**
 * 解密失败
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(Throwable cause) {
        super(cause);
    }

}
