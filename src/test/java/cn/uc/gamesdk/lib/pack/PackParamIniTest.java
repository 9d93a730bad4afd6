/*
 * Tests PackParamIni and its helpers ChannelIdSync, LoadedFileConfig and PackFileMd5Store under
 * Robolectric, with external storage mounted. The channel id is looked up first in a JSON file on
 * external storage, then in the pack parameters ("ini_77"), and the lookup writes the result back
 * to that file. The file stores the id in plain and encrypted form plus the app's first install
 * time; a file from another install time is treated as empty. setUp clears the file and the
 * LoadedFileConfig singleton so that no value cached by one test reaches the next.
 */
package cn.uc.gamesdk.lib.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Environment;

import cn.uc.gamesdk.lib.global.GameParam;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackParamIniTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GlobalVars.context = app;
        GlobalVars.gameParam = new GameParam(1234);
        GlobalVars.ucid = 7;
        // Mounted storage lets ChannelIdSync read and write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(ChannelIdSync.getConfigFilePath()).delete();
        // The singleton is reset by reflection so getInstance builds a fresh config for this test.
        Field instance = LoadedFileConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private PackageInfo packageInfo() {
        // Robolectric's mutable PackageInfo: fields set here are what PackParamIni reads back.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    private JSONObject sdFile() throws Exception {
        return new JSONObject(FileUtil.readFile(new File(ChannelIdSync.getConfigFilePath())));
    }

    /**
     * Writes raw JSON, letting tests put a file on storage that ChannelIdSync did not write.
     */
    private void writeSdFile(JSONObject json) throws Exception {
        FileOutputStream out = new FileOutputStream(ChannelIdSync.getConfigFilePath());
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void channelIdFromSdCardElseIniCached() {
        // With no file on storage the pack parameter is used and written to storage, so
        // readChannelId then returns it.
        assertEquals("ini_77", PackParamIni.getChannelId(app));
        assertEquals("ini_77", ChannelIdSync.readChannelId());

        ChannelIdSync.saveChannelId("sd_5");
        // A value saved on storage takes precedence over the pack parameter.
        assertEquals("sd_5", PackParamIni.getChannelId(app));
    }

    @Test
    public void apkChannelIdFromZipCommentBeforeIni() throws Exception {
        // The test app's APK has no zip comment, so the lookup falls back to the pack parameter.
        assertEquals("ini_77", PackParamIni.getApkChannelId(app));

        final File apk = new File(app.getCacheDir(), "commented.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.closeEntry();
        zip.setComment("zip_9");
        zip.close();
        // Only getPackageResourcePath changes, pointing the lookup at the commented zip.
        ContextWrapper commented = new ContextWrapper(app) {
            @Override
            public String getPackageResourcePath() {
                return apk.getPath();
            }
        };
        assertEquals("zip_9", PackParamIni.getApkChannelId(commented));
    }

    @Test
    public void readsPackParams() {
        assertEquals("Demo Game", PackParamIni.getPackParam(app, "gameName"));
        // A value containing '=' comes back whole, so only the first '=' separates key from value.
        assertEquals("a=b=c", PackParamIni.getPackParam(app, "ext_server"));
        assertEquals("first", PackParamIni.getPackParam(app, "ext_mode"));
        // A missing key gives an empty string, not null.
        assertEquals("", PackParamIni.getPackParam(app, "missing"));

        HashMap<String, String> ext = PackParamIni.getPackParamsWithKeyPrefix("ext_");
        assertEquals(2, ext.size());
        assertEquals("a=b=c", ext.get("ext_server"));
        assertEquals("first", ext.get("ext_mode"));
    }

    @Test
    public void noticesPackFileChange() {
        // With no stored md5 the pack counts as changed.
        assertTrue(PackParamIni.hasPackFileChanged(app));
        PackParamIni.savePackFileMd5();
        assertFalse(PackParamIni.hasPackFileChanged(app));
        // Any stored md5 that differs from the current pack's counts as a change.
        PackFileMd5Store.savePackFileMd5("md5 of an older pack");
        assertTrue(PackParamIni.hasPackFileChanged(app));
    }

    @Test
    public void keepsChannelIdOnSdCardEncrypted() throws Exception {
        ChannelIdSync.saveChannelId("sd_5");
        JSONObject saved = sdFile();
        assertEquals("sd_5", saved.getString("channelId"));
        // The file holds the id in plain text and an encrypted copy that differs from it.
        assertNotEquals("sd_5", saved.getString("channelIdEncrypt"));
        assertEquals("sd_5", ChannelIdSync.readChannelId());

        // Without the encrypted copy the id is still read, and readChannelId writes the encrypted
        // field back.
        saved.remove("channelIdEncrypt");
        writeSdFile(saved);
        assertEquals("sd_5", ChannelIdSync.readChannelId());
        assertTrue(sdFile().has("channelIdEncrypt"));

        // An encrypted field that cannot be decrypted still yields the plain id.
        saved.put("channelIdEncrypt", "not encrypted");
        writeSdFile(saved);
        assertEquals("sd_5", ChannelIdSync.readChannelId());
    }

    @Test
    public void sdFileWithAnotherInstallTimeIsRewritten() throws Exception {
        ChannelIdSync.saveChannelId("sd_5");
        // A different first install time makes the stored file stale: readChannelId returns "",
        // and getChannelId falls back to ini_77 and rewrites the file with installTime 123456.
        packageInfo().firstInstallTime = 123456L;

        assertEquals("", ChannelIdSync.readChannelId());
        assertEquals("ini_77", PackParamIni.getChannelId(app));
        assertEquals(123456L, sdFile().getLong("installTime"));
        assertEquals("ini_77", ChannelIdSync.readChannelId());
    }

    @Test
    public void readsPackageNameAndVersion() {
        packageInfo().versionCode = 21;
        packageInfo().versionName = "2.1";
        assertEquals("cn.uc.gamesdk.lib", PackParamIni.getPackageName(app));
        assertEquals(21, PackParamIni.getVersionCode(app));
        assertEquals("2.1", PackParamIni.getVersionName(app));
    }

    @Test
    public void encryptedStore() {
        LoadedFileConfig config = LoadedFileConfig.getInstance();
        config.putValue("token", "secret");
        assertEquals("secret", config.getValue("token"));
        // The value is kept under the same key in that preferences file, but not as plain text.
        assertNotEquals("secret", app.getSharedPreferences("loaded_file_check_config", 0).getString("token", ""));
        assertTrue(config.contains("token"));
        config.remove("token");
        assertFalse(config.contains("token"));
        assertEquals("", config.getValue("token"));

        // A value written to the preferences directly is returned unchanged.
        app.getSharedPreferences("loaded_file_check_config", 0).edit().putString("plain", "stored as is").commit();
        assertEquals("stored as is", LoadedFileConfig.getInstance().getValue("plain"));
        // No md5 has been saved, so null comes back, whereas getValue gives "" for a missing key.
        assertNull(PackFileMd5Store.getPackFileMd5());
    }

}
