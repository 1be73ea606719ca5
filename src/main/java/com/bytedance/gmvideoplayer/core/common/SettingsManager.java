/*
 * Holds process-wide player flags and network limits as static fields with built-in defaults,
 * which one JSON settings object can overwrite. loadSettings keeps a reference to that object,
 * reads each known key with the field's current value as fallback, and finally stores the JSON
 * text in settingsJson, which makes every later load return early; other code reads the static
 * fields directly.
 */
package com.bytedance.gmvideoplayer.core.common;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsManager {

    private static final String TAG = "SettingsManager";
    /**
     * An empty object until loadSettings accepts one, then the caller's own object, returned as-is
     * by getSettings.
     */
    private static JSONObject settings = new JSONObject();
    public static String settingsJson = null;

    public static boolean renderSharedMemEnabled = true;
    public static boolean reportLivePlayerLog = false;
    public static boolean reportSeiDetailLog = false;
    public static boolean enableDrawSync = false;
    public static boolean updateFrameDataSync = true;
    public static boolean emulatorUseSoftDecoder = true;
    public static boolean enableSeiLiveOffCheck = true;
    public static int okDownloaderMaxCacheSize = 3;
    public static int okDownloaderMaxRetryCount = 3;
    public static long okDownloaderMaxAwaitTimeMs = 10 * 1000;
    public static long okhttpConnectTimeout = 10 * 1000;
    public static long okhttpReadTimeout = 10 * 1000;
    public static long okhttpWriteTimeout = 10 * 1000;
    public static JSONArray livePlayerProperties;
    public static JSONArray videoPlayerProperties;

    public static JSONObject getSettings() {
        return settings;
    }

    public static void loadSettings(JSONObject settings) {
        if (settings == null || settingsJson != null) {
            return ;
        }
        SettingsManager.settings = settings;
        try {
            // Flags arrive as integers: 1 gives true and any other number gives false, while a
            // missing key keeps the current value, e.g. enable_draw_sync 1 turns it on, 2 leaves
            // it off.
            renderSharedMemEnabled = settings.optInt("enable_render_shared_mem", renderSharedMemEnabled ? 1 : 0) == 1;
            reportLivePlayerLog = settings.optInt("report_live_player_log", reportLivePlayerLog ? 1 : 0) == 1;
            reportSeiDetailLog = settings.optInt("report_sei_detail_log", reportSeiDetailLog ? 1 : 0) == 1;
            enableDrawSync = settings.optInt("enable_draw_sync", enableDrawSync ? 1 : 0) == 1;
            updateFrameDataSync = settings.optInt("update_frame_data_sync", updateFrameDataSync ? 1 : 0) == 1;
            emulatorUseSoftDecoder = settings.optInt("emulator_use_soft_decoder", emulatorUseSoftDecoder ? 1 : 0) == 1;
            // These have no fallback, so a missing or non-array entry sets the field to null.
            livePlayerProperties = settings.optJSONArray("live_player_properties");
            videoPlayerProperties = settings.optJSONArray("video_player_properties");
            enableSeiLiveOffCheck = settings.optInt("enable_sei_live_off_check", enableSeiLiveOffCheck ? 1 : 0) == 1;
            okDownloaderMaxCacheSize = settings.optInt("ok_downloader_max_cache_size", okDownloaderMaxCacheSize);
            okDownloaderMaxRetryCount = settings.optInt("ok_downloader_max_retry_count", okDownloaderMaxRetryCount);
            okDownloaderMaxAwaitTimeMs = settings.optLong("ok_downloader_max_await_time_ms", okDownloaderMaxAwaitTimeMs);
            okhttpConnectTimeout = settings.optLong("okhttp_connect_timeout", okhttpConnectTimeout);
            okhttpReadTimeout = settings.optLong("okhttp_read_timeout", okhttpReadTimeout);
            okhttpWriteTimeout = settings.optLong("okhttp_write_timeout", okhttpWriteTimeout);
            // Set last, so a load that throws earlier leaves settingsJson null and a later call
            // can run again, although fields assigned before the failure keep their new values.
            settingsJson = settings.toString();
        } catch (Exception e) {
            PlayerLog.error(TAG, e.getMessage());
        }
    }

}
