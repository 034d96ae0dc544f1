/*
 * Static helpers for the system updater that read settings from the app's private shared
 * preferences and fall back to built-in defaults, a version file on external storage, or Android
 * build and system properties. getCheckFirmwareUrl joins the firmware query address from the
 * "config" preferences. getBuildModel and getSystemVersion read the "build" preferences, and
 * getIcsVersion picks a fixed version prefix from the resolved model. The only mutable state is
 * the static direction flag written by setIcsServer.
 */
package jp.co.welrirel.bsfw.sysupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * システムアップデーター用のコンフィグクラス
 *
 */
public class Config {

    /* Debug Tag 本クラス */
    private static final String TAG = "SysUpdate";

    /* ＜端末固有情報＞ */

    /* 端末の型番(ビルドバージョン) */
    private static final String VERSION_A01SH = "CS";

    /* 端末の型番(ビルドバージョン) */
    private static final String VERSION_EBA71GJ = "CT";

    /* 端末の型番(ビルドバージョン) */
    private static final String VERSION_EBW700G = "CU";

    /* 端末の型番(ビルドバージョン) */
    private static final String VERSION_DATA = "000000";

    /* 端末の型番 */
    private static final String MODEL_A01SH = "A01SH";

    /* 端末の型番 */
    private static final String MODEL_EBA71GJ = "EB-A71GJ";

    /* 端末の型番 */
    private static final String MODEL_EBW700G = "EB-W700G";

    /* 共有プリファレンスファイル名（config） */
    private static final String PREFS_NAME_CONFIG = "config";

    /* 共有プリファレンスキー名 */
    private static final String PREF_KEY_HOST = "host";
    private static final String PREF_KEY_PATH = "path";
    private static final String PREF_KEY_SCHEME = "scheme";

    /* 共有プリファレンスファイル 名前（build） */
    private static final String PREFS_NAME_BUILD = "build";

    /* 共有プリファレンスキー名 */
    private static final String PREF_KEY_MODEL = "model";
    private static final String PREF_KEY_VERSION = "version";

    /* ＜ソフトウェア＞ */

    /* アップデートファイル名 */
    public static final String FILENAME_Firmware = "firmware.nb0";

    /* アップデートファイルが保存されるディレクトリ名 */
    public static final String FILEDIR_Firmware = "/sdcard";

    /* システム情報ファイル */
    public static final String SYSTEM_VER_FILE = "/mnt/sdcard2/versionup/command";

    /* 自動アップデートするソフトウェアの最大値 */
    public static final long LIMIT_SIZE_SOFTWARE = -1;

    /* ＜その他＞ */

    /* ファームウェアアップデート情報問い合わせデフォルトアドレス */
    private static final String DEFAULT_CHECK_FIRMWARE_URL = "https://firmware-server.example/device/firmware";
    /**
     * Parts used when a preference key is absent; joined by getCheckFirmwareUrl they give the same
     * address as DEFAULT_CHECK_FIRMWARE_URL.
     */
    private static final String DEFAULT_CHECK_FIRMWARE_HOST = "firmware-server.example";
    private static final String DEFAULT_CHECK_FIRMWARE_PATH = "device/firmware";
    private static final String DEFAULT_CHECK_FIRMWARE_SCHEME = "https";

    /**
     * Static, so one value is shared by every caller in the process until setIcsServer changes it.
     */
    private static boolean mIcsServerDirection = false;

    /**
     * ファームウェアアップデート情報問い合わせアドレスを取得
     *
     * @param __context Applicationコンテキスト
     * @return ファームウェアアップデート情報問い合わせアドレス
     */
    public static String getCheckFirmwareUrl(Context __context) {

        /* 戻り値 */
        String ret = null;
        String host = null;
        String path = null;
        String scheme = null;

        /* 共有プリファレンスファイルからキーを取得 */
        SharedPreferences sp = __context.getSharedPreferences(PREFS_NAME_CONFIG, Context.MODE_PRIVATE);

        // Each key falls back to its own default, so stored and default parts can mix, for example
        // a stored host with the default path and scheme.
        if (sp != null) {
            /* キーが存在しない場合はデフォルト値を使用する */
                host = sp.getString(PREF_KEY_HOST, DEFAULT_CHECK_FIRMWARE_HOST);
                path = sp.getString(PREF_KEY_PATH, DEFAULT_CHECK_FIRMWARE_PATH);
                scheme = sp.getString(PREF_KEY_SCHEME, DEFAULT_CHECK_FIRMWARE_SCHEME);
        }

        // If any part is still null, the full default URL is used rather than joining partial
        // values.
        if (host == null || path == null || scheme == null) {
                /* デフォルトアドレスを返却 */
            ret = DEFAULT_CHECK_FIRMWARE_URL;
        } else {
            /* 共有プリファレンスに存在するキーを返却 */
            ret = scheme + "://" + host + "/" + path;

        }
        return ret;
    }

    /**
     * 端末の型番を取得
     *
     * @param __context Applicationコンテキスト
     * @return 端末の型番
     */
    public static final String getBuildModel(Context __context) {

        /* 戻り値 */
        String model = null;

        /* 共有プリファレンスファイルからキーを取得 */
        SharedPreferences sp = __context.getSharedPreferences(PREFS_NAME_BUILD, Context.MODE_PRIVATE);
        if (sp != null) {
            /* 結果を返す */
            model = sp.getString(PREF_KEY_MODEL, "");
        }

        // An empty or missing stored model falls back to Build.MODEL, so any non-empty stored
        // value overrides the device's own model.
        if (model == null || "".equals(model)){
            model = Build.MODEL;
        }

        return model;
    }

    /**
     * システムのヴァージョンを取得
     *
     * @param __context Applicationコンテキスト
     * @return システムのバージョン
     */
    public static final String getSystemVersion(Context __context) {

        /* 戻り値 */
        String version = null;

        // Lookup order: the first line of the command file that has exactly 8 characters, then the
        // stored "version" preference, then two system properties; the first non-empty result
        // wins.
        File sysverf = new File(SYSTEM_VER_FILE);
        if (sysverf.exists()) {
            try {
                FileReader fileReader = new FileReader(SYSTEM_VER_FILE);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = null;
                while ((line = bufferedReader.readLine()) != null){
                    // Only a line of exactly 8 characters counts as a version; a 6- or
                    // 10-character line is skipped and the search goes on.
                    if (line.length() == 8) {
                        version = line;
                        break;
                    }
                }
                bufferedReader.close();
            } catch (Exception e) {
                /* 読み込みに失敗した場合は共有プリファレンスから取得する */
            }
        }
        if (version == null) {
            /* 共有プリファレンスファイルからキーを取得 */
            SharedPreferences sp = __context.getSharedPreferences(PREFS_NAME_BUILD, Context.MODE_PRIVATE);
            if (sp != null) {
                version = sp.getString(PREF_KEY_VERSION, "");
            }

            if (version == null || "".equals(version)) {
                try {
                    /* SystemPropertiesに抱え込まれたシステムバージョンを取得する */
                    Class<?> sysProp = Class.forName("android.os.SystemProperties");
                    // SystemProperties is not part of the public SDK, so it is reached by
                    // reflection as a static get(String); an empty result moves on to the
                    // incremental build number.
                    Method get = sysProp.getMethod("get", String.class);
                    version = (String) get.invoke(null, "ro.image.version.sharp");

                    if (version == null || "".equals(version)) {
                        version = (String) get.invoke(null, "ro.build.version.incremental");
                    }
                } catch (Exception e) {
                    /* 何もしない */
                }
            }
        }
        // May be null or empty when no source gives a value, for example when reflection fails
        // after an empty preference.
        return version;
    }

    /**
     * オペレーティングシステムのヴァージョンを取得
     *
     * @param なし
     * @return オペレーティングシステムのバージョン
     */
    public static final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     *　オペレーティングシステムのタイプを取得
     *
     * @param なし
     * @return オペレーティングシステムのタイプ：　true：Honeycomb false:それ以外
     */
    public static boolean isHoneycombOs() {
        String osVersion = getOsVersion();
        // Only the first character of the release string is checked, so "3.2" counts and "4.0"
        // does not.
        if (osVersion != null && osVersion.charAt(0) == '3'){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 端末の型番に対応するICSバージョンを取得
     *
     * @param __context Applicationコンテキスト
     * @return ICSバージョン(未対応の型番の場合はnull)
     */
    private static final String getIcsVersion(Context __context) {

        String icsVersion = null;
        String model = getBuildModel(__context);

        // The resolved model is compared against the three known model names, and a match gives
        // that model's prefix joined with VERSION_DATA. Any other model gives null. Because
        // getBuildModel prefers the stored preference, a stored model decides which prefix is
        // picked.
        if (model != null){
            if (model.equals(MODEL_A01SH)){
                icsVersion = VERSION_A01SH + VERSION_DATA;
            } else if (model.equals(MODEL_EBA71GJ)){
                icsVersion = VERSION_EBA71GJ + VERSION_DATA;
            } else if (model.equals(MODEL_EBW700G)){
                icsVersion = VERSION_EBW700G + VERSION_DATA;
            }
        }

        return icsVersion;
    }

    /**
     * ファームウェアアップデートの方向を設定
     * 
     * @param ics_dir アップデートの方向を制御するためのフラグ
     */
    public static void setIcsServer(boolean ics_dir){
        mIcsServerDirection = ics_dir;
    }
}
