/*
 * Singleton over a private SharedPreferences file. Values are stored encrypted with CodecUtil and
 * encoded with EncodingUtil, and they are decoded again on read. A single Editor is reused, and
 * each write or removal is committed at once. GlobalVars.context must be set before the first
 * getInstance call.
 */
package cn.uc.gamesdk.lib.pack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.StringUtil;
import cn.uc.gamesdk.lib.util.crypto.CodecUtil;
import cn.uc.gamesdk.lib.util.crypto.CryptoException;
import cn.uc.gamesdk.lib.util.crypto.EncodingUtil;

/**
 * 加密保存的已加载文件校验配置
 * 
 */
public class LoadedFileConfig {

	private SharedPreferences prefs;
	private Editor editor;

	private static LoadedFileConfig instance;
	private static final String PREFS_NAME = "loaded_file_check_config";

	private LoadedFileConfig() {
		prefs = GlobalVars.context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * The instance is created lazily, and a second null check under the class lock keeps it to
	 * one.
	 */
	public static LoadedFileConfig getInstance() {
		if (instance != null) {
			return instance;
		} else {
			synchronized (LoadedFileConfig.class) {
				if (instance == null) {
					instance = new LoadedFileConfig();
				}
				return instance;
			}
		}
	}

	public String getValue(String key) {
		// A missing key gives "", which is returned without any decryption.
		String encryptValue = prefs.getString(key, "");
		String result = encryptValue;
		try {
			if (StringUtil.isNotEmpty(encryptValue)) {
				// 解密
				result = CodecUtil.decrypt(EncodingUtil.decode(result));
			}
		} catch (CryptoException e) {
			// When decryption fails, the stored encoded text is returned as it is.
			e.printStackTrace();
		}

		return result;
	}

	public void putValue(String key, String value) {

		editor.putString(key, EncodingUtil.encode(CodecUtil.encrypt(value)));
		// commit writes synchronously before this method returns.
		editor.commit();

	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}

}
