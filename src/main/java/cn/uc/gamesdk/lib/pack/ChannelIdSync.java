/*
 * Mirrors the channel ID into a JSON file on the SD card under a directory for each game. The file
 * stores the plain ID, an encrypted and encoded copy, and the app's install time. saveChannelId
 * rewrites the file only when one of these three values differs from the current ones.
 * readChannelId returns the stored ID only when the install time matches, preferring the decrypted
 * copy. It calls saveChannelId to repair the file when the plain and decrypted values differ. Both
 * methods return early when the SD card is unavailable.
 */
package cn.uc.gamesdk.lib.pack;

import android.os.Build;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.config.Config;
import cn.uc.gamesdk.lib.consts.UCLogLevel;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.FileUtil;
import cn.uc.gamesdk.lib.util.StringUtil;
import cn.uc.gamesdk.lib.util.SystemUtil;
import cn.uc.gamesdk.lib.util.crypto.CodecUtil;
import cn.uc.gamesdk.lib.util.crypto.EncodingUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**<p>查询渠道ID的工具类</p> 
 */
public class ChannelIdSync {

	private static final String TAG = "ChannelIdSync";
	
	private static final String ROOT_DIR_NAME = "ucgamesdk";
	private static final String CONFIG_FILE_NAME = "config";
	private static final String KEY_CHANNEL_ID = "channelId";
	private static final String KEY_CHANNEL_ID_ENCRYPT = "channelIdEncrypt";
	private static final String KEY_INSTALL_TIME = "installTime";

	/**
	 * 获取 config 的文件路径
	 * 
	 * @return {SD卡路径}/ucgamesdk/{GAMEID}/config
	 */
	public static String getConfigFilePath() {
		// The result has the form "<sd path>/ucgamesdk/<gameId>/config".
		return SystemUtil.getSdCardPath() + File.separator + ROOT_DIR_NAME + File.separator
				+ GlobalVars.gameParam.getGameId() + File.separator + CONFIG_FILE_NAME;
	}

	/**
	 * 保存渠道id到sd卡
	 * 
	 * @param channelId
	 */
	public static void saveChannelId(String channelId) {
		if (!SystemUtil.isSdCardAvailable()) {
			Logger.error(TAG, "saveChannelIdToSd", "SD卡不可用");
			return;
		}
		
		File file = new File(getConfigFilePath());
		// The file is created before the empty-ID check, so a call with an empty ID can leave an
		// empty file behind.
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				if (!file.createNewFile()) {
					Logger.error(TAG, "saveChannelId", "保存渠道ID到SD卡错误，创建文件失败");
					return;
				}
			} catch (IOException e) {
				Logger.error(TAG, "saveChannelId", "保存渠道ID到SD卡错误，创建文件失败");
				return;
			}
		}

		if (StringUtil.isEmpty(channelId)) {
			Logger.debug(TAG, "saveChannelIdToSd", "渠道参数为空");
			return;
		}

		try {
			// Starts as true, so an empty file or one whose JSON cannot be parsed (caught by the
			// inner catch) gets rewritten.
			boolean needSaveOrFix = true;
			String encryptFromApp = EncodingUtil.encode(CodecUtil.encrypt(channelId));
			long installTimeFromApp = AppContext.getInstallTime();//要与系统应用安装时间一致
			
			String readJsonString = FileUtil.readFile(file);
			if(StringUtil.isNotEmpty(readJsonString)) {
				try {
				JSONObject readJson= new JSONObject(readJsonString);
					String encryptFromSd = readJson.optString(KEY_CHANNEL_ID_ENCRYPT, "");
					if(StringUtil.isNotEmpty(encryptFromSd)) {
						encryptFromSd = CodecUtil.decrypt(EncodingUtil.decode(encryptFromSd));
					}
					boolean isChannelIdEncryptEqual = StringUtil.isEqual(encryptFromSd, channelId);//渠道解密一致性检查
					boolean isChannelIdPlainEqual = StringUtil.isEqual(readJson.optString(KEY_CHANNEL_ID, ""), channelId);//未加密的渠道一致性检查
					// A missing installTime key reads as -1, so it never matches and forces a
					// save.
					boolean isInstallTimeEqual = installTimeFromApp == readJson.optLong(KEY_INSTALL_TIME, -1);//安装时间一致性检查
					needSaveOrFix = !(isChannelIdEncryptEqual && isChannelIdPlainEqual && isInstallTimeEqual);
				}catch (Exception e) {
					Logger.debug(TAG, "saveChannelId", "检查SD卡渠道是否一致时Json解析出错");
				}
			}
			
			if (!needSaveOrFix) {
				Logger.debug(TAG, "saveChannelId", String.format("SD卡的渠道一致，不需要保存渠道ID到 %s ", CONFIG_FILE_NAME));
			} else {
				Logger.debug(TAG, "saveChannelId", String.format("SD卡的渠道不一致，需要保存渠道ID到 %s ", CONFIG_FILE_NAME));
				
				JSONObject saveJson = new JSONObject();
				saveJson.put(KEY_INSTALL_TIME, installTimeFromApp);
				saveJson.put(KEY_CHANNEL_ID, channelId);
				saveJson.put(KEY_CHANNEL_ID_ENCRYPT, encryptFromApp);
				
				// false truncates the file instead of appending, and try-with-resources closes the
				// stream even when the write fails.
				try (FileOutputStream out = new FileOutputStream(file, false)) {
					out.write(saveJson.toString().getBytes());
				}
			}

		} catch (JSONException e) {
			Logger.log(TAG,"saveChannelIdToSd", "", "JSON数据解析失败", e,
					UCLogLevel.WARN.ordinal(), Config.LOG_CATEGORY);
		} catch (IOException e) {
			Logger.log(TAG,"saveChannelIdToSd", "", "写入渠道ID到SD卡失败", e,
					UCLogLevel.WARN.ordinal(), Config.LOG_CATEGORY);
		} catch (Exception e) {
			Logger.log(TAG,"saveChannelIdToSd", "", "同步渠道ID到SD卡失败", e,
					UCLogLevel.ERROR.ordinal(), Config.LOG_CATEGORY);
		}
	}

	/**
	 * 从SD中获取渠道id字符串
	 * 
	 * @return 渠道id
	 */
	public static String readChannelId() {
		
		String configFilePath = getConfigFilePath();
		// "" is returned on every path that cannot produce a stored ID.
		String channelId = "";
		if (!SystemUtil.isSdCardAvailable()) {
			Logger.error(TAG, "readChannelIdFromSd", "SD卡不可用");
			return channelId;
		}
		
		if (!FileUtil.exists(configFilePath)) {
			Logger.debug(TAG, "readChannelIdFromSd", String.format("%s 文件不存在", CONFIG_FILE_NAME));
			return channelId;
		}

		String channelIdPlain = "";
		String encryptedChannelId = "";
		
		try {
			JSONObject json = new JSONObject(FileUtil.readFile(new File(configFilePath)));
			
			long installTimeFromApp = AppContext.getInstallTime();//要与系统应用安装时间一致
			
			channelIdPlain = json.optString(KEY_CHANNEL_ID, "");
			encryptedChannelId = json.optString(KEY_CHANNEL_ID_ENCRYPT, "");
			
			//安装时间检查
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD && installTimeFromApp != json.optLong(KEY_INSTALL_TIME, -1)) {
				Logger.debug(TAG, "readChannelId", "安装时间不一致，需要从assets中更新保存渠道ID");
			}else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				    Logger.debug(TAG, "readChannelId", String.format("从 %s 文件读取渠道ID", CONFIG_FILE_NAME));
				}
				//优先读取加密渠道
				if(!StringUtil.isEmpty(encryptedChannelId)) {
					// 解密出错时使用未加密的渠道
					channelId = channelIdPlain;
					// encryptedChannelId is overwritten with its decrypted value, which the
					// comparison after the try block relies on. If decryption throws, channelId
					// keeps the plain value set just above.
					encryptedChannelId = CodecUtil.decrypt(EncodingUtil.decode(encryptedChannelId));
					if(StringUtil.isNotEmpty(encryptedChannelId)) {
						channelId = encryptedChannelId;
					}else {
						channelId = channelIdPlain;
					}
				}else {
					channelId = channelIdPlain;
				}
			}
			
		} catch (JSONException e) {
				Logger.log(TAG,"readChannelIdFromSd", "", "JSON数据解析失败",  null,
						UCLogLevel.WARN.ordinal(), Config.LOG_CATEGORY);
		} catch (IOException e) {
				Logger.log(TAG,"readChannelIdFromSd", "", "读取SD卡渠道ID文件失败", null,
						UCLogLevel.WARN.ordinal(), Config.LOG_CATEGORY);
		} catch (Exception e) {
				Logger.log(TAG,"readChannelIdFromSd", "", "读取SD卡渠道ID失败", e,
						UCLogLevel.ERROR.ordinal(), Config.LOG_CATEGORY);
		}
		
		if(StringUtil.isNotEmpty(channelId)) Logger.debug(TAG, "readChannelIdFromSd", String.format("从SD卡获取 channelId=%s 成功", channelId));
		// For example, plain "A" with an encrypted copy of "B" returns "B" and rewrites the file
		// with "B". A file without an encrypted copy compares "" with "A", so it is rewritten and
		// gains one.
		if(StringUtil.isNotEmpty(channelId) && !StringUtil.isEqual(channelIdPlain, encryptedChannelId)) {
			saveChannelId(channelId);//修改sd卡文件
		}
		return channelId;
	}

}
