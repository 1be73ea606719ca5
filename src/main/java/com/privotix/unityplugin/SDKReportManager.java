/*
 * Collects device and app details and sends report lines for package extraction, cold starts,
 * deeplink steps and push messages through a single shared instance. A basic-info string is cached
 * both in a field and in a file under the external cache directory, and the deeplink and push
 * reports fall back to that file when shared preferences hold nothing usable. Extraction reports
 * fill a LogExtraInfo with CPU and memory figures on the caller's thread. An AsyncTask then adds
 * disk and package sizes and sends it from onPostExecute. Per-report enable switches are read from
 * shared preferences, where "0" disables a report.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 上报处理相关逻辑
 */
public class SDKReportManager{
    private static final String TAG = "SDKReportManager";
    
    // _instance
    private static SDKReportManager mInstance = null;
    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    static public SDKReportManager getInstance() {
        if (mInstance == null) {
            synchronized(SDKReportManager.class) {
                if (mInstance == null) {
                    mInstance = new SDKReportManager();
                }
            }
        }

        return mInstance;
    }

    // 整机内存大小
    private int mTotalMemory = 0;

    // cache file path
    private String mPersistentAssetsDataPath = "";

    /**
     * Basic-info payload sent with deeplink and push reports. It is loaded lazily from
     * preferences, then from the cache file, and reused once non-empty.
     */
    private String basicInfo;

    /**
     * 构造器声明为 private
     */
    private SDKReportManager(){
    }



    // 是否上报冷启动 0禁止 1上报
    private int mIsReportColdStartEnable = -1;
    // 是否上报DeeplinkStep；0禁止；1上报
    private int mIsReportDeeplinkStepEnable = -1;

    /////////////////////////////////////////////////
    // Public functions                            //
    /////////////////////////////////////////////////
    public void SetPersistentAssetsDataPath(String path){
        mPersistentAssetsDataPath = path;
    }
    public String GetPersistentAssetsDataPath(){
		// An empty or null path falls back to the device environment's path and stores it, so the
		// fallback is resolved only once.
		if( mPersistentAssetsDataPath == null || mPersistentAssetsDataPath.isEmpty()){
			mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		}
        return mPersistentAssetsDataPath;
    }

    /**
     * 在线程里面执行
     * @param context
     * @param basicInfoStr
     */
    public void cacheBaseInfoIfNeed(final Context context,final String basicInfoStr){
        // Runs on a new thread because it does file I/O; the caller gets no result and cannot tell
        // whether the write happened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(context==null){
                        return;
                    }
                    if(TextUtils.isEmpty(basicInfoStr)){
                        return;
                    }

                    // Directory and file name must match readBaseInfoFromCache exactly, because
                    // that method locates the same file by rebuilding this path.
                    String dirPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "sdk";
                    String path =dirPath + File.separator + HashUtils.MD5("reportBasicInfo");
                    File file = new File(path);
                    // The file is written only once; a later, different basicInfoStr never
                    // replaces an existing cache.
                    if(file.exists()){
                        // 存在缓存就不记录
                        return;
                    }
                    File fileDir = new File(dirPath);
                    if(!fileDir.exists()){
                        fileDir.mkdirs();
                    }
                    file.createNewFile();

                    // Closing in finally releases the stream even when the write throws; any
                    // exception is caught below and logged only in debug builds.
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(basicInfoStr.getBytes(Charset.defaultCharset()));
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (Exception e){
                    if(Utile.isDebug()) {
                        Utile.LogError(TAG, "cacheBaseInfoIfNeed, Exception: " + e.toString());
                    }
                }
            }
        }).start();
    }
    /**
     * Returns null when the file is absent or any exception occurs, and otherwise returns the
     * file's bytes decoded with the default charset.
     */
    public String readBaseInfoFromCache(Context context){
        String basicInfo = null;
        try {
            String dirPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "sdk";
            String path = dirPath + File.separator + HashUtils.MD5("reportBasicInfo");
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length. The loop reads until it is full or read
            // returns no more bytes, and off counts what was actually read. A short read therefore
            // yields a shorter string rather than trailing zero bytes.
            byte[] buffer = new byte[(int) (file.length())];
            int off = 0, n;
            try {
                while (off < buffer.length && (n = fis.read(buffer, off, buffer.length - off)) > 0) off += n;
            } finally {
                fis.close();
            }
            basicInfo = new String(buffer, 0, off, Charset.defaultCharset());
        }catch (Exception e){
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "readBaseInfoFromCache, Exception: " + e.toString());
            }
        }
        return basicInfo;
    }
    
    /**
     * 上报解压信息，磁盘信息异步查询后再发送
     * @param desc
     * @param unzipTotalTimeMS
     * @param unzipErrorFile
     */
    public void reportExtract(Activity activity, String desc, long unzipTotalTimeMS, String unzipErrorFile, int PSSBegin, int PSSEnd, int threadCount, String unzipVersion){
        int cpuMaxFreq = 0;
        int freeMemory = 0;

        // CPU frequency and memory come from the utility class first. The ActivityManager path
        // below only fills values that are still 0 or below.
        cpuMaxFreq = (int)AndroidUtile.GetMaxCpusFreq();
        if( mTotalMemory <= 0 ){
            mTotalMemory = (int)AndroidUtile.GetTotalMemory(activity);
        }
        freeMemory = (int)AndroidUtile.GetFreeMemory(activity);

        // 如果AndroidUtile的原始函数获取不到，则使用新的
        if( (mTotalMemory <= 0 || freeMemory <= 0) ){
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                if( mTotalMemory <= 0 ){
                    // Converts bytes to MB and rounds to the nearest whole number; for example,
                    // 3221225472 bytes gives 3221225472 / 1024 / 1024 = 3072.
                    mTotalMemory = Math.round(1.0f * mi.totalMem / 1024 / 1024);
                }
                if( freeMemory <= 0 ){
                    freeMemory = Math.round(1.0f * mi.availMem / 1024 / 1024);
                }
                Log.d(TAG, "reportExtract, freeMemory: " + freeMemory + " MB / " + mTotalMemory + " MB");
            }
            catch (Throwable e) {
                Log.e(TAG, "reportExtract, MemoryInfo, Throwable: " + e.toString());
            }
        }

        SDKReportClientBridge.LogExtraInfo extraInfo = new SDKReportClientBridge.LogExtraInfo();
        extraInfo.mUnzipTotalTimeMS = unzipTotalTimeMS;
        extraInfo.mUnzipErrorFile = unzipErrorFile;
        extraInfo.mUnzipVersion = unzipVersion;

        extraInfo.mCPUMaxFreq = cpuMaxFreq;
        extraInfo.mSystemMemory = mTotalMemory;
        extraInfo.mAvailableMemory = freeMemory;
        extraInfo.mPSSBegin = PSSBegin;
        extraInfo.mPSSEnd = PSSEnd;
        extraInfo.mThreadCount = threadCount;

        // 异步查询磁盘信息，在onPostExecute里面执行SendLog
        QueryPackageSizeTask task = new QueryPackageSizeTask(activity, GetPersistentAssetsDataPath(), desc);
        task.execute(extraInfo);
    }

    public void reportColdStartApp(Activity activity,String	timebegin,String	sdkver ,String	country ,String	appbuild  ,String region ){
        // Shortcut with resultCode 0, empty params and zero verify code and duration.
        reportColdStartApp(activity,timebegin,0,sdkver,country,appbuild,region,"",0 , 0);
    }

    /**
     * 针对包体验证的冷启动上报
     * @param activity
     * @param timebegin
     * @param logver
     * @param country
     * @param region
     * @param resultVerifyCode
     * @param duration
     */
    public void reportColdStartAppVerify(Activity activity,String	timebegin, String logver ,String	country  ,String	region 
        ,long resultVerifyCode, long duration){
        // Uses resultCode 0 and empty strings for the two leading text fields; the remaining
        // arguments are passed on in the positions shown.
        reportColdStartApp(activity,timebegin,0,"","",logver,country,region,resultVerifyCode , duration);
    }

    /**
     *
     * @param activity
     * @param timebegin
     * @param resultCode 启动结果码。默认0表示 正常完成
     * @param sdkver
     * @param country       国家
     * @param appbuild	    appver kversion
     * @param region	    vid
     * @param resultVerifyCode
     * @param duration
     */
    public void reportColdStartApp(Activity activity,String	timebegin,int resultCode ,String	sdkver  ,String	country  ,String	appbuild  ,String	region 
        ,String params,long resultVerifyCode, long duration){

        // -1 means not yet read. The preference is parsed once, defaulting to "1" (enabled), and
        // cached for the life of the instance. A non-numeric stored value makes parseInt throw out
        // of this method.
        if(mIsReportColdStartEnable==-1) {
            mIsReportColdStartEnable = Integer.parseInt(Utile.GetSharedPreferences(activity, "_REPORT_COLDSTART_", "1"));
        }
        if(mIsReportColdStartEnable==0){
            return;
        }
        SDKCommonReport.SendColdStartReport(activity,"sdk_coldstartapp_elapsedtime_log",timebegin,resultCode,sdkver,country,appbuild,region,params, resultVerifyCode, duration);
    }

    public void reportDeeplinkStep(Activity activity,int step,String path){
        // Fills all three extra fields with empty strings, so the report is skipped below when
        // path is empty.
        reportDeeplinkStep(activity,step,path,"","","");
    }

    /**
     * sdk上报Deeplink的跳转状态
     * @param step 步骤，int字段
     * @param step_desc 步骤的描述，能区分跳转状态
     * @param extendparams0
     * @param extendparams1
     * @param extendparams2
     */
    public void reportDeeplinkStep(Activity activity,int step,String step_desc ,String extendparams0,String extendparams1,String extendparams2){
        // Same lazy switch as cold start, but the default is "0", so deeplink steps are off unless
        // the preference is set to a non-zero value.
        if(mIsReportDeeplinkStepEnable==-1){
            mIsReportDeeplinkStepEnable = Integer.parseInt(Utile.GetSharedPreferences(activity, "_REPORT_DEEPLINK_STEP_LOG_","0"));
        }
        if(mIsReportDeeplinkStepEnable==0){
            return;
        }
        // Only returns when the description and extra fields 1 and 2 are all empty; extendparams0
        // alone does not keep the report.
        if(TextUtils.isEmpty(step_desc) && TextUtils.isEmpty(extendparams1) && TextUtils.isEmpty(extendparams2))
            return;

        if(TextUtils.isEmpty(basicInfo)) {
            basicInfo = Utile.GetSharedPreferences(activity.getApplicationContext(), "reportBasicInfo");
        }

        // 如果activity焦点内获取不到则从文件获取
        if(TextUtils.isEmpty(basicInfo) || "0".equals(basicInfo)){
            basicInfo = getInstance().readBaseInfoFromCache(activity);
        }

        // Fields are joined with "|"; for example, step 3 with description "open" and empty extras
        // produces "3|open|||".
        SDKCommonReport.SendReport(basicInfo, "client_deeplink_step_log",step+"|"+step_desc+"|"+extendparams0+"|"+extendparams1+"|"+extendparams2);
    }

    public void reportFCMPush(Context context ,Map<String, String> map){
        // Unlike the other switches, this preference is re-read on every call and defaults to "0",
        // which means disabled.
        if( Integer.parseInt(Utile.GetSharedPreferences(context, "_REPORT_FCM_PUSH_","0"))==0){
            return;
        }
        if(map==null || map.isEmpty()){
            return;
        }
        if(TextUtils.isEmpty(basicInfo)) {
            basicInfo = Utile.GetSharedPreferences(context.getApplicationContext(), "reportBasicInfo");
        }
        // 如果activity焦点内获取不到则从文件获取
        if(TextUtils.isEmpty(basicInfo) || "0".equals(basicInfo)){
            basicInfo = getInstance().readBaseInfoFromCache(context);
        }
        try {
            StringBuilder sb = new StringBuilder(50);
            
            // 1.log_ymd
            String log_ymd = "";
            if(map.containsKey("payload_logymd")){
                log_ymd = map.get("payload_logymd").toString();
            }
            // 2.receive_time
            String receive_time = "";
            if(map.containsKey("payload_receive_time")){
                receive_time = map.get("payload_receive_time").toString();
            }
            // 3.is_new_message
            int is_new_message = 1;
            // 4.token
            String token = "";
            if(map.containsKey("token")){
                token = map.get("token").toString();
            }
            // 6.
            String extendparams = new JSONObject(map).toString();
            // 7.push_id
            int push_id = parseIntWithDefault(map,"pushid",0);
            // 8.task_id
            int task_id = parseIntWithDefault(map,"taskid",0);
            // 9.vid
            int vid = parseIntWithDefault(map,"vid",0);
            // 10.group_id
            int group_id = parseIntWithDefault(map,"groupid",0);
            // 11.min_id
            int min_id = parseIntWithDefault(map,"materialid",0);
            // 13.通知栏是否开启
            int notifyEnabled = AndroidUtile.GetNotificationStatus(context)?1:0;

            // 14.免打扰模式是否开启
            int dndModelEnable = 0;
            // SDK版本23及以上才支持doNotDisturb模式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                // INTERRUPTION_FILTER_ALL means no filtering. Higher filter values such as
                // priority, none or alarms count as do-not-disturb on, while the unknown value 0
                // counts as off.
                dndModelEnable = (currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL)?1:0;
            }


            // 12.是否有google服务
            sb.append(log_ymd).append("|").append(receive_time).append("|").append(is_new_message).append("|").append(token).append("|").append(extendparams).append("|").append(push_id).append("|")
                    .append(task_id).append("|").append(vid).append("|").append(group_id).append("|").append(min_id).append("|")
                    .append(AndroidUtile.isGooglePlayServicesAvailable(context)).append("|").append(notifyEnabled).append("|").append(dndModelEnable);
            // Any Throwable while building or sending is swallowed, so a failed push report never
            // reaches the caller.
            SDKCommonReport.SendReport(basicInfo, "client_fcmpush_handle_log", sb.toString());
        } catch (Throwable e){
        }
    }

    /**
     * Returns the default when the key is missing or the value is not an integer; for example,
     * "pushid" set to "abc" gives 0.
     */
    private int parseIntWithDefault(Map<String, String> map, String key,int defaultValue) {
        try {
            if(map.containsKey(key)) {
                return  Integer.parseInt(map.get(key));
            }
        }catch (Throwable e){}
        return defaultValue;
    }

    //////////////////////////////////////////////////////////
    // QueryPackageSizeTask                             //
    /////////////////////////////////////////////////////////

    private static class QueryPackageSizeTask extends AsyncTask<SDKReportClientBridge.LogExtraInfo, Void, SDKReportClientBridge.LogExtraInfo> {
        private Activity activity;
        private String assetsDataPath;
        private String errorDesc;
        private long beginTime = 0;
        /**
         * Created inside doInBackground before the size query starts, so the callback always has a
         * latch to release.
         */
        private CountDownLatch latch = null;

        QueryPackageSizeTask(Activity activity, String assetsDataPath, String errorDesc){
            this.activity = activity;
            this.assetsDataPath = assetsDataPath;
            this.errorDesc = errorDesc;
            // Taken at construction, so the elapsed time logged after sending includes the queue
            // wait, the disk query and the send.
            this.beginTime = System.currentTimeMillis();
        }

        @Override
        protected SDKReportClientBridge.LogExtraInfo doInBackground(SDKReportClientBridge.LogExtraInfo... params) {
            // A null result makes onPostExecute skip sending entirely.
            if( params == null || params.length == 0 ){
                return null;
            }
            final SDKReportClientBridge.LogExtraInfo info = params[0];

            this.latch = new CountDownLatch(1);

            // 回调中释放latch
            AndroidUtile.QueryPackageSize(this.activity, this.activity.getPackageName(), new AndroidUtile.OnPackageSizeCallback() {
                @Override
                public void onStats(long appSize, long dataSize, long cacheSize) {
                    // 计算磁盘剩余空间
                    int freeDiskspace = 0;
                    int totalDiskspace = 0;

                    // 最多尝试3次
                    int remainingCount = 3;
                    // Up to three attempts; remainingCount is already decremented when logged, so
                    // the retry messages show 2, 1 and 0. Each failed attempt sleeps 50 ms before
                    // the next.
                    while( remainingCount-- > 0 ){
                        try {
                            StatFs stat = new android.os.StatFs(assetsDataPath);
                            long freeSpace = stat.getAvailableBytes();
                            long totalSpace= stat.getTotalBytes();
                            // Bytes to MB rounded to nearest; for example, 5368709120 bytes gives
                            // 5120.
                            freeDiskspace = Math.round(1.0f*freeSpace/1048576);
                            totalDiskspace = Math.round(1.0f*totalSpace/1048576);
                            if( totalDiskspace <= 0 )
                                Log.w(TAG, "doInBackground, StatFs, 1, can not get total disk space");
                        }
                        catch (Throwable e) {
                            Log.e(TAG, "doInBackground, StatFs, 1, Throwable: " + e.toString());
                        }

                        // Falls back to the File space methods only for values still 0 or below,
                        // keeping any figure StatFs already produced.
                        if( freeDiskspace <= 0 || totalDiskspace <= 0 ){
                            // 为了避免报异常，这里不用getTotalBytes实现
                            try {
                                File file=new File(assetsDataPath);
                                if( freeDiskspace <= 0 )
                                    freeDiskspace = Math.round(1.0f*file.getUsableSpace()/1048576);
                                if( totalDiskspace <= 0 )
                                    totalDiskspace = Math.round(1.0f*file.getTotalSpace()/1048576);
                                if( totalDiskspace <= 0 )
                                    Log.w(TAG, "doInBackground, StatFs, 2, can not get total disk space");
                            }
                            catch (Throwable e) {
                                Log.e(TAG, "doInBackground, StatFs, 2, Throwable: " + e.toString());
                            }
                        }

                        // freeDiskspace可以为0，但totalDiskspace不能为0
                        if( totalDiskspace > 0 ){
                            break;
                        }
                        else{
                            Log.w(TAG, "doInBackground, StatFs, try to get total disk space, remainingCount: " + remainingCount);
                            try {
                                Thread.sleep(50); // 暂停50毫秒后重试
                            } catch (Throwable e) {

                            }
                        }
                    }

                    float fSizeTmp = 9.536743e-07f;
                    // Multiplies the summed bytes by the constant and rounds up, so any fractional
                    // part adds one. The three separate sizes below truncate instead, so their sum
                    // can be below packageSize.
                    int packageSize = (int)Math.ceil((appSize+dataSize+cacheSize)*fSizeTmp);

                    // 记录
                    info.mFreeDiskspace = freeDiskspace;
                    info.mTotalDiskspace = totalDiskspace;
                    info.mPackageSize = packageSize;
                    info.mAppSize = (int)(appSize*fSizeTmp);
                    info.mDataSize = (int)(dataSize*fSizeTmp);
                    info.mCacheSize = (int)(cacheSize*fSizeTmp);

                    // Releases the waiting doInBackground. If the callback never runs, the 4500 ms
                    // timeout below returns info with the disk and size fields unset by this task.
                    latch.countDown();
                }
            });

            try {
                // 最多等待4500毫秒
                latch.await(4500, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                Log.e(TAG, "doInBackground, Throwable: " + e.toString());
            }
            return info;
        }

        @Override
        protected void onPostExecute(SDKReportClientBridge.LogExtraInfo result) {
            if( result == null ){
                return;
            }

            // Runs on the UI thread after doInBackground returns; the log is sent whether the
            // sizes were filled or the wait timed out.
            SDKReportClientBridge.SendLog(errorDesc, result);

            long currentTime = System.currentTimeMillis();

            Log.i(TAG, "onPostExecute, desc: " + errorDesc + ", freeDiskspace: " + result.mFreeDiskspace + " MB, totalDiskspace: " + result.mTotalDiskspace + " MB, packageSize: " + result.mPackageSize + " MB, elapsed time: " + (currentTime - beginTime) + " milliseconds");
        }
    }
}
