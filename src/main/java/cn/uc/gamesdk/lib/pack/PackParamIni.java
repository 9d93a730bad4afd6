/*
 * Resolves the game's channel id and reads packaging parameters from a bundled asset file in which
 * each line is decoded and then split as key=value. The channel id comes from a previously saved
 * value, the APK's zip comment or the asset, falling back to a default when all are empty.
 * getPackParam parses the asset once into a static cache that every later call shares, while
 * getPackParamsWithKeyPrefix rereads the file on each call. savePackFileMd5 stores the asset's MD5
 * that hasPackFileChanged later compares against, and PackageManager supplies the package name and
 * version details.
 */
package cn.uc.gamesdk.lib.pack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.config.Config;
import cn.uc.gamesdk.lib.consts.UCLogLevel;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.log.StatReporter;
import cn.uc.gamesdk.lib.util.crypto.CodecUtil;
import cn.uc.gamesdk.lib.util.crypto.EncodingUtil;
import cn.uc.gamesdk.lib.util.zip.ZipCommentReader;
import cn.uc.gamesdk.lib.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 解析apk包zip comment的信息，解析不到则通过解析assets资源中的UCGameConfig.ini文件。
 */

public class PackParamIni {
	private static final String LOG_TAG = "PackParamIni";
	private static String CONFIG_FILE = "UCGameConfig.ini";
	/**
	 * Stays null until the first getPackParam call and is never reset, so the asset is parsed at
	 * most once per process.
	 */
	private static HashMap<String, String> paramCache = null;

	/*
	 * 默认渠道ID
	 */
	public final static String DEFAULT_CHANNEL_ID = "JY_2";

	/**
	 * 获取渠道号
	 * Note:
	 * 	1.先从缓存中读渠道信息
	 * 	2.若读不到，则解析assets/UCGameConfig.ini文件
	 * 	3.若都解析不到，设置为默认渠道号，缓存.
	 */
	public static String getChannelId(Context context) {
		// A previously saved id wins, so the asset is only consulted when nothing has been saved
		// yet.
		String channelId = ChannelIdSync.readChannelId();
		if (StringUtil.isEmpty(channelId)) {
			// 如果没有
			channelId = getPackParam(context, "channelId");
			if (StringUtil.isEmpty(channelId)) {
				channelId = DEFAULT_CHANNEL_ID;
			}
			// The chosen id, including the default, is saved so later calls return it without
			// reading the asset.
			ChannelIdSync.saveChannelId(channelId);
		}
		return channelId;
	}
	
	/**
	 * 从assets/UCGameConfig.ini 获取值，首次调用时解析并缓存整个文件
	 */
	public static synchronized String getPackParam(Context context, String key) {
		Logger.debug(LOG_TAG, "getPackParam", String.format("从 %s 文件读取channelId",
				CONFIG_FILE));
		if (paramCache == null) {
			// The map is assigned before parsing, so if opening or reading fails it stays empty or
			// partly filled and the file is not read again; every later lookup then yields "".
			paramCache = new HashMap<String, String>();

			try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
				InputStreamReader ir = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(ir, 1024);
				String line = null;
				while ((line = br.readLine()) != null) {
					// 每行先解码，再按 key=value 拆分
					String[] kvs = CodecUtil.toText(EncodingUtil.decode(line))
							.split("=", 2);
					// On duplicate keys the first occurrence is kept.
					if (2 == kvs.length && !paramCache.containsKey(kvs[0])) {
						paramCache.put(kvs[0], kvs[1]);
					}
				}
			} catch (IOException e) {
				Logger.error(LOG_TAG, "getPackParam", "解析打包渠道参数信息错误");
			} catch (Exception e) {
				Logger.reportError(LOG_TAG, "getPackParam", "resource", "解析打包渠道参数信息错误",
						null, UCLogLevel.ERROR.ordinal(), Config.REPORT_TAG);
			}
		}

		// A missing key yields an empty string rather than null, which is what the isEmpty checks
		// in the callers rely on.
		return paramCache.get(key) != null ? paramCache.get(key) : "";
	}
	
	/**
	 * 获取ini文件中以指定前缀开头的参数
	 */
	public static HashMap<String, String> getPackParamsWithKeyPrefix(
			String keyPrefix) {
		// Built fresh on every call from the asset file, independent of paramCache.
		HashMap<String, String> tempCache = new HashMap<String, String>();

		try (InputStream in = AppContext.getContext().getAssets()
				.open(CONFIG_FILE)) {
			InputStreamReader ir = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(ir, 1024);
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] kvs = CodecUtil.toText(EncodingUtil.decode(line)).split(
						"=", 2);
				if (2 == kvs.length) {
					// With prefix "ext_", "ext_a=1" is stored, a later "ext_a=2" logs an error and
					// keeps "1", and "channelId=x" takes the debug branch.
					if (!tempCache.containsKey(kvs[0])
							&& kvs[0].startsWith(keyPrefix)) {
						tempCache.put(kvs[0], kvs[1]);
					} else if (tempCache.containsKey(kvs[0])) {
						Logger.error(LOG_TAG, "getPackParamsWithKeyPrefix",
								"打包渠道参数存在相同的参数");
					} else {
						Logger.debug(LOG_TAG, "getPackParamsWithKeyPrefix",
								"打包渠道参数不存在扩展参数");
					}
				}
			}
		} catch (IOException e) {
			Logger.error(LOG_TAG, "getPackParamsWithKeyPrefix",
					"解析打包渠道参数信息错误：" + e.getMessage());
		} catch (Exception e) {
			Logger.reportError(LOG_TAG, "getPackParamsWithKeyPrefix", "resource",
					"解析打包渠道参数信息错误：" + e.getMessage(), null,
					UCLogLevel.ERROR.ordinal(), Config.REPORT_TAG);
		}
		return tempCache;
	}

	/**
	 * 保存当前渠道文件的MD5值
	 */
	/*
	 * 读取当前渠道文件 如果读取失败：记录错误 成功：计算MD5
	 */
	public static void savePackFileMd5() {
		try {
			InputStream in = AppContext.getContext().getAssets().open(CONFIG_FILE);
			// A null digest is not stored, leaving any earlier saved value in place.
			String md5 = CodecUtil.md5(in);
			if (md5 != null) {
				PackFileMd5Store.savePackFileMd5(md5);
			}
		} catch (IOException e) {
			Logger.error(LOG_TAG, "savePackFileMd5", "打包渠道文件读取异常："+ e.getMessage());
		}
	}

	/**
	 * 实现步骤： 1. 解析apk文件中的zip comment中的信息
	 * 2. 若解析不到，则解析assets/UCGameConfig.ini文件
	 */
	@SuppressLint("NewApi") 
	public static String getApkChannelId(Context ctx) {
		// step 1: 从zip comment中解析渠道信息
		String channelIdFromApk = ""; // apk文件中的渠道号
		try {
			channelIdFromApk = ZipCommentReader.readComment(ctx.getPackageResourcePath());
		} catch (IOException e) {
			// 读取zipcomment异常时，下面改从渠道文件读取
		}
		Logger.debug(LOG_TAG, "getApkChannelId", "zipComment渠道Id:" + channelIdFromApk);
		// Records whether the zip comment supplied a non-empty channel id.
		StatReporter.record( StringUtil.isEmpty(channelIdFromApk) ? "st_read_channel_id_from_comment_f": "st_read_channel_id_from_comment_s");
		// step 2：若zip comment读不到值，则解析assets/UCGameConfig.ini文件
		if (StringUtil.isEmpty(channelIdFromApk)) {
			// Reuses the cached asset parse, so this reflects the file as it was when first read.
			channelIdFromApk = getPackParam(ctx, "channelId");
			Logger.debug(LOG_TAG, "getApkChannelId", "assert渠道Id:" + channelIdFromApk);
		}
		// step 3：若还没读到值，则设置为默认的渠道号
		if (StringUtil.isEmpty(channelIdFromApk)) {
			channelIdFromApk = DEFAULT_CHANNEL_ID;
		}

		// Unlike getChannelId, this result is not saved to ChannelIdSync.
		return channelIdFromApk;
	}

	/**
	 * 比较保存的渠道文件的MD5和当前的渠道文件的MD5是否一致
	 * 
	 * 计算当前渠道文件md5，获取保存的备份值，若不存在，返回true，
	 * 否则比较备份值与当前的MD5是否一致
	 */
	public static boolean hasPackFileChanged(Context context) {
		String curFileMd5 = null;
		try {
			// If the asset cannot be read, curFileMd5 stays null.
			curFileMd5 = CodecUtil.md5(context.getAssets().open(CONFIG_FILE));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String preFileMd5 = PackFileMd5Store.getPackFileMd5();
		// With no saved digest the file counts as changed; with a saved digest and a null current
		// one, equals returns false, so it also counts as changed.
		if (preFileMd5 == null) {
			return true;
		} else {
			return !preFileMd5.equals(curFileMd5);// 比较两者是否一致
		}
	}

	/**
	 * 获取游戏包名
	 */
	public static String getPackageName(Context context) {
		String pkgName = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			// Returns null when the package lookup fails.
			pkgName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug(LOG_TAG, "getPackageName", "获取游戏包名错误");
		}
		return pkgName;
	}

	/**
	 * 获取游戏版本号
	 */
	public static int getVersionCode(Context context) {
		// -1 marks a failed lookup.
		int versionCode = -1;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug(LOG_TAG, "getVersionCode", "获取游戏版本号错误");
		}
		return versionCode;
	}
	
	/**
	 * 获取游戏版本名
	 */
	public static String getVersionName(Context context) {
		// Stays "" only if the lookup throws; otherwise the value comes straight from PackageInfo.
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug(LOG_TAG, "getVersionName", "获取游戏版本号错误");
		}
		return versionName;
	}

}
