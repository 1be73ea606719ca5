/*
 * Keeps login-screen state in one process-wide object so the login UI can be rebuilt from cached
 * values: account text, download progress, privacy agreement, zone selection, network status,
 * customer-service icon geometry and progress-bar visibility. Callers write through the cache
 * methods and readers use the getters; nothing here draws UI. It also tracks whether the app is in
 * the foreground. When the game activity resumes, it runs a deferred LoginMgr.getLogic().onStart()
 * and replays queued popups through PopupCreator.create2. Fields are plain and unsynchronized,
 * except the zone dialog id, which is volatile.
 */
package com.privotix.unityplugin.login;

import android.app.Activity;
import android.util.Log;

import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.data.ZoneData;
import com.privotix.unityplugin.login.dialog.PopupCreator;

import java.util.LinkedList;
import java.util.List;

public class LogicDataProvider {
    private final static String TAG = "LogicDataProvider";

    /**
     * Single shared instance, created lazily by getProvider and never reset in this class.
     */
    private static volatile LogicDataProvider provider = null;

    protected static boolean useCache = true;

    // for account info
    private String account_fulltxt;
    private String account_version;
    private String account_roleid;
    private boolean account_version_update;

    // for download info
    private String download_fulltxt;
    private int download_size;
    private int download_total_size;
    private int download_speed;
    private int progress;

    // for privacy agreement
    private String privacy_label;
    private int privacy_light_txt_start_index;
    private String privacy_url;
    private String privacy_confirm_txt;
    /**
     * Defaults to accepted until cachePrivacy stores a value.
     */
    private boolean privacy_accept = true;

    // for server select
    private String zone_select_title;
    private String zone_select_json;
    private ZoneData zone_select_data;
    private int zone_select_selected_group_id;
    private int zone_select_selected_zone_id;
    /**
     * Reset to 0 by every cacheZoneSelect, so a new zone list always opens on its first display
     * group.
     */
    private int zone_select_display_group_id;
    private boolean zone_select_skip_tutorial;
    /**
     * Volatile so a dialog id written on one thread is seen by reads on another; only
     * cleanZoneSelect sets it back to 0, cacheZoneSelect leaves it alone.
     */
    private volatile int zone_select_dialog_id;

    // for network status info
    private int netConnectState;
    private String netConnectStateContent;

    // for customer service
    private boolean showCustomerService;

    /**
     * Icon rectangle used by the hit test below; width and height both 0 mean no size has been
     * cached yet.
     */
    private float _customer_service_position_x = 0f;
    private float _customer_service_position_y = 0f;
    private int _customer_service_width = 0;
    private int _customer_service_height = 0;

    // for game login progress bar
    private boolean showProgressBar = true;

    /**
     * Starts true and is flipped for any activity's pause or resume, not just the game activity.
     */
    private boolean appInForeground = true;

    // 登录界面的onStart推迟到游戏Activity恢复时再调用
    private boolean showLoginUI = false;

    // popups waiting for the game activity to resume
    private List<PopupCreator.PopupEntry> popups = null;

    // for debug mode
    private boolean debug = false;

    /**
     * Double-checked creation: the first test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating an instance.
     */
    public static LogicDataProvider getProvider() {
        if (provider != null) {
            return provider;
        }

        synchronized (LogicDataProvider.class) {
            if (provider == null) {
                provider = new LogicDataProvider();
            }
        }

        return provider;
    }

    void cacheAccountInfo(String fullTxt, String version, String roleId, boolean update) {
        if (debug) {
            Log.d(TAG, String.format("cache account info fullTxt:%s, ver:%s, roleid:%s, update:%d",
                    fullTxt, version, roleId, (update ? 1 : 0)));
        }

        account_fulltxt = fullTxt;
        account_version = version;
        account_roleid = roleId;
        account_version_update = update;
    }

    /**
     * Sizes and speed are stored as given, but the percentage is clamped to 0..100, e.g. per -5
     * becomes 0, 130 becomes 100 and 42 stays 42.
     */
    void cacheDownloadData(String fullTxt, int downloadSize, int totalSize, int per, int speed) {
        if (debug) {
            Log.d(TAG, String.format("cache download info downloadSize:%d, totalSize:%d, progress:%d, speed:%d",
                    downloadSize, totalSize, per, speed));
        }

        download_fulltxt = fullTxt;
        download_size = downloadSize;
        download_total_size = totalSize;
        download_speed = speed;
        if (per < 0)
            progress = 0;
        else if (per > 100)
            progress = 100;
        else
            progress = per;
    }

    void cachePrivacy(String label, int lightTxtStartIndex, String url, String confirmTxt, boolean accept) {
        if (debug) {
            Log.d(TAG, String.format("cache privacy info label:%s, startIndex:%d, url:%s, confirm:%s, accept:%b",
                    label, lightTxtStartIndex, url, confirmTxt, accept));
        }

        privacy_label = label;
        privacy_light_txt_start_index = lightTxtStartIndex;
        privacy_url = url;
        privacy_confirm_txt = confirmTxt;
        privacy_accept = accept;
    }

    public String getAccount_fulltxt() {
        return account_fulltxt;
    }

    public String getAccount_version() {
        return account_version;
    }

    public String getAccount_roleid() {
        return account_roleid;
    }

    public boolean isAccount_version_update() {
        return account_version_update;
    }

    public String getDownload_fulltxt() {
        return download_fulltxt;
    }

    public int getDownload_size() {
        return download_size;
    }

    public int getDownload_total_size() {
        return download_total_size;
    }

    public int getDownload_speed() { return download_speed; }

    public int getProgress() {
        return progress;
    }

    /**
     * The debug flag is read once here, so methods testing the debug field keep the value from
     * creation, while the methods that call Utile.isDebug() directly check it on every call.
     */
    protected LogicDataProvider() {
        debug = Utile.isDebug();
        if (debug) {
            Log.d(TAG, "create data provider");
        }
    }

    public String getPrivacy_label() {
        return privacy_label;
    }

    public int getPrivacy_light_txt_start_index() {
        return privacy_light_txt_start_index;
    }

    public String getPrivacy_url() {
        return privacy_url;
    }

    public String getPrivacy_confirm_txt() {
        return privacy_confirm_txt;
    }

    public boolean isPrivacy_accept() {
        return privacy_accept;
    }

    /**
     * If parsing throws, an empty ZoneData is stored instead, so the selected group, zone and skip
     * flag below are then read from that fallback rather than from a null reference; the raw JSON
     * is kept either way.
     */
    public void cacheZoneSelect(String title, String jsonData)
    {
        if (debug) {
            Log.d(TAG, String.format("cacheZoneSelect title:%s, json length:%d",
                    title, (jsonData == null) ? 0 : jsonData.length()));
        }

        zone_select_title = title;
        zone_select_json = jsonData;

        try
        {
            zone_select_data = ZoneData.parseFromString(jsonData);
        }
        catch(Exception e)
        {
            Log.e(TAG, "cacheZoneSelect, parse zone data, Exception:" + e.toString());

            zone_select_data = new ZoneData(null, 0, 0, null, false);
        }

        // Seeds the current selection from the parsed data; later cacheZoneSelectSelected and
        // cacheZoneSelectSkipTutorial calls overwrite these without touching zone_select_data.
        zone_select_selected_group_id = zone_select_data.getSelectedGroupId();
        zone_select_selected_zone_id = zone_select_data.getSelectedZoneId();
        zone_select_skip_tutorial = zone_select_data.isSkipTutorialChecked();
        zone_select_display_group_id = 0;
    }

    /**
     * Unlike cacheZoneSelect, this also clears the dialog id, and afterwards getZone_select_data
     * returns null until the next cacheZoneSelect.
     */
    public void cleanZoneSelect()
    {
        if (debug) {
            Log.d(TAG, "cleanZoneSelect");
        }

        zone_select_title = null;
        zone_select_json = null;
        zone_select_data = null;
        zone_select_selected_group_id = 0;
        zone_select_selected_zone_id = 0;
        zone_select_display_group_id = 0;
        zone_select_skip_tutorial = false;
        zone_select_dialog_id = 0;
    }

    public void cacheZoneSelectDialogId(int newDialogId) {
        if (debug) {
            Log.d(TAG, "cacheZoneSelectDialogId " + newDialogId);
        }
        zone_select_dialog_id = newDialogId;
    }
    public int getZone_select_dialog_id() { return zone_select_dialog_id; }

    public String getZone_select_title() { return zone_select_title; }
    public String getZone_select_json() { return zone_select_json; }
    public ZoneData getZone_select_data() { return zone_select_data; }

    public void cacheZoneSelectSelected(int groupId, int zoneId) {
        if (debug) {
            Log.d(TAG, String.format("cacheZoneSelectSelected groupId:%d, zoneId:%d", groupId, zoneId));
        }

        zone_select_selected_group_id = groupId;
        zone_select_selected_zone_id = zoneId;
    }

    public int getZone_select_selected_group_id() { return zone_select_selected_group_id; }
    public int getZone_select_selected_zone_id() { return zone_select_selected_zone_id; }

    /**
     * Stores the index as given, with no range check and no logging.
     */
    public void cacheZoneSelectDisplayGroup(int idx) {
        zone_select_display_group_id = idx;
    }
    public int getZone_select_display_group_id() { return zone_select_display_group_id; }

    public void cacheZoneSelectSkipTutorial(boolean checked) {
        if (debug) {
            Log.d(TAG, "cacheZoneSelectSkipTutorial " + checked);
        }
        zone_select_skip_tutorial = checked;
    }
    public boolean isZone_select_skip_tutorial() { return zone_select_skip_tutorial; }

    public int getNetConnectState() { return netConnectState; }
    public String getNetConnectStateContent() { return netConnectStateContent; }

    protected void cacheNetConnectState(int state, String content) {
        netConnectState = state;
        netConnectStateContent = content;
    }

    public void cacheShowCustomerServiceStatus(boolean showIt) {
        showCustomerService = showIt;
    }
    public boolean isShowCustomerService() {
        return showCustomerService;
    }

    public void cacheCustomerServiceIconPosition(float x, float y, int w, int h) {
        if (Utile.isDebug()) {
            Log.d(TAG, String.format("cache customer service icon info x:%f y:%f w:%d h:%d",
                x, y, w, h));
        }

        _customer_service_position_x = x;
        _customer_service_position_y = y;
        _customer_service_width = w;
        _customer_service_height = h;
    }
    /**
     * True only while width and height are both 0, so an icon cached with one nonzero side counts
     * as already positioned.
     */
    public boolean shouldRefreshCustomerServiceIconPosition() {
        return (_customer_service_width == 0) && (_customer_service_height == 0);
    }
    /**
     * Hit test against a padded box running from (x - w, y - h) to (x + 2w, y + 2h), edges
     * included. For an icon at (100, 200) sized 40x30 the box spans x 60..180 and y 170..260, so
     * (170, 250) hits while (190, 250) fails the right-edge test. Before any size is cached the
     * box collapses to the single position point.
     */
    public boolean boundOfCustomerServiceIcon(float x, float y) {
        if (Utile.isDebug()) {
            Log.d(TAG, String.format("(%f, %f)__ (%f, %f, %f, %f)",
                    x, y,
                    _customer_service_position_x - _customer_service_width,
                    _customer_service_position_y - _customer_service_height,
                    _customer_service_position_x + _customer_service_width * 2,
                    _customer_service_position_y + _customer_service_height * 2));
        }
        if (x < _customer_service_position_x - _customer_service_width) {
            if (Utile.isDebug()) {
                Log.d(TAG, "_customer_service < Left");
            }
            return false;
        }
        if (y < _customer_service_position_y - _customer_service_height) {
            if (Utile.isDebug()) {
                Log.d(TAG, "_customer_service < Top");
            }
            return false;
        }
        if (x > _customer_service_position_x + _customer_service_width * 2) {
            if (Utile.isDebug()) {
                Log.d(TAG, "_customer_service > Right");
            }
            return false;
        }
        if (y > _customer_service_position_y + _customer_service_height * 2) {
            if (Utile.isDebug()) {
                Log.d(TAG, "_customer_service > Buttom");
            }
            return false;
        }
        return true;
    }

    public void cacheShowProgressBar(boolean showIt) {
        showProgressBar = showIt;
    }
    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    /**
     * Private; changed only through onActivityPaused and onActivityResumed.
     */
    private void setAppInForeground(boolean inForeground) {
        if (Utile.isDebug()) {
            Log.d(TAG, "setAppInForeground " + inForeground);
        }

        appInForeground = inForeground;
    }
    public boolean isAppInForeground() { return appInForeground; }

    /**
     * The flag is consumed by the next resume of MobaGameUnityActivity, which clears it and starts
     * the login logic once.
     */
    public void cacheShowLoginUI(boolean inLogining) {
        if (Utile.isDebug()) {
            Log.d(TAG, "cacheShowLoginUI " + inLogining);
        }
        showLoginUI = inLogining;
    }

    /**
     * The queue is created on first use, entries equal to one already queued are dropped, and
     * insertion order is the order of replay on resume.
     */
    public void cacheShowPopupEvent(PopupCreator.PopupEntry entry){
        if(popups == null){
            popups = new LinkedList<>();
        }

        if(popups.contains(entry)){
            return;
        }

        if (Utile.isDebug()) {
            Log.d(TAG, "cacheShowPopupEvent, id:" + entry.id);
        }

        popups.add(entry);
    }

    /**
     * Discards queued popups without showing them; the list is nulled so the next cached popup
     * creates a fresh one.
     */
    public void cleanShowPopupEvent(){
        if(popups == null){
            return;
        }

        popups.clear();
        popups = null;
    }

    public void onActivityPaused(Activity activity) {
        setAppInForeground(false);
    }
    /**
     * Foreground is set before any checks, so it turns true even for a null or unrelated activity.
     */
    public void onActivityResumed(Activity activity) {
        setAppInForeground(true);

        if(activity == null){
            return;
        }

        // Exact class comparison, so a subclass of MobaGameUnityActivity does not trigger the
        // deferred login start or the popup replay.
        if(activity.getClass() != MobaGameUnityActivity.class){
            return;
        }

        if(Utile.isDebug()){
            Log.d(TAG, "onActivityResumed, MobaGameUnityActivity showLoginUI:" + showLoginUI);
        }

        // The flag is cleared before onStart runs, so one cacheShowLoginUI(true) leads to at most
        // one onStart call.
        if(showLoginUI) {
            showLoginUI = false;
            LoginMgr.getLogic().onStart();
        }

        if(popups == null){
            return;
        }

        // Each queued popup is created on this activity in queue order, then the queue is emptied
        // and nulled so it is replayed only once.
        for(PopupCreator.PopupEntry entry: popups){
            PopupCreator.create2(activity, entry.id, entry.popupType, entry.title, entry.content, entry.popupButtontype, entry.cancelTxt, entry.confirmTxt, entry.extraData);
        }
        popups.clear();
        popups = null;
    }
}
