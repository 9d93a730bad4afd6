/*
 * A single-method callback that carries a request code alongside the result, so one handler can
 * tell several requests apart.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 通用回调
 */
public interface UniversalCallback<T> {

    void callback(Integer requestCode, T result);

}
