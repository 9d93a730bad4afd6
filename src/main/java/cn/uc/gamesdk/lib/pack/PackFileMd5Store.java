/*
 * Saves and reads one MD5 string under a fixed key in the shared LoadedFileConfig instance.
 */
package cn.uc.gamesdk.lib.pack;

/**
 * 保存渠道文件的MD5, in the encrypted LoadedFileConfig.
 */
public class PackFileMd5Store {

    private static final String KEY_PACK_FILE_MD5 = "packFileMd5";

    public static void savePackFileMd5(String md5) {
        LoadedFileConfig.getInstance().putValue(KEY_PACK_FILE_MD5, md5);
    }

    /**
     * @return the saved MD5, null where none was saved
     */
    public static String getPackFileMd5() {
        LoadedFileConfig config = LoadedFileConfig.getInstance();
        // contains is checked first, so a missing key comes back as null rather than as whatever
        // getValue returns for it.
        return config.contains(KEY_PACK_FILE_MD5) ? config.getValue(KEY_PACK_FILE_MD5) : null;
    }

}
