/*
 * Reports app-launch progress as telemetry: callers pass a coarse stage (mainstep) and, for finer
 * tracking, a sub-stage (ministep). Each report carries the enum ordinals, the launch count,
 * device and channel identifiers, and the milliseconds elapsed since the startup time held by
 * client_report_init. Main-stage reports are sent twice, in a v2 format through ReportManager.Send
 * and in a v3 format through ReportManager.StandarReport_Send. Sub-stage reports go to NativeLogin
 * when its library is loaded and reporting is enabled there, and otherwise through
 * ReportManager.Send. Both on/off switches are read from UnityPlayerPrefs on the first call and
 * then cached in static fields.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.UnityPlayerPrefs;

/**  ML数据上报 */
public class client_loginv2_data
{
    /**
     * -1 means the NLReportMainStep preference has not been read yet; after reading, any value of
     * 0 or below turns main-stage reports off.
     */
    private static int mMainStepOn = -1;
    /**
     * Holds NLReportMiniStep once it is decoded: 999 reports every sub-stage, a positive power of
     * two selects one main stage, and 0 or below disables sub-stage reports.
     */
    private static int mMiniStepOn = -1;
    /**
     * Unlike mMainStepOn, decoding is tracked by this flag, so a stored -1 is never read again.
     */
    private static boolean mMiniStepConfDecoded = false; //只解析一次

    // 大阶段枚举
    public enum mainstep
    {
        /**
         * Ordinals are the stage IDs written into reports and used for the bit mask in
         * ReportMiniStep, so new constants belong just before kMaxCount and existing ones must
         * keep their order; kInvalid at 0 makes kOnCreate map to bit 0.
         */
        kInvalid,

        kOnCreate,               kExtract,                kShowSplashLogo,         kShowSplashVideo,        kPreDownload,
        kNativeLogin,            kCopyLogic,              kStartGame,              kLoadLogic,              kStartEngine,
        kCSharpStart,            kShowGame,               kJavaUI,

        kMaxCount;

        /**
         * Scans values() for a matching ordinal; any value outside 0..kMaxCount, such as -1 or 15,
         * falls through to kInvalid, as does any throwable.
         */
        public static mainstep fromInt(int value) {
            try {
                for (mainstep code : mainstep.values()) {
                    if (code.ordinal() == value) {
                        return code;
                    }
                }
            } catch (Throwable t) {}
            return kInvalid;
        }
    }

    //小阶段枚举, 即子阶段
    public enum ministep
    {
        /**
         * As with mainstep, the ordinal is the sub-stage ID sent in reports, so insert new
         * constants only before kMaxCount to keep existing IDs stable.
         */
        kInvalid,
        kOnCreate,
        kCheckUnityPlayer,
        kUnityPlayerOnCreateStart,
        kUnityPlayerOnCreateEnd,
        kLoginLogUploadStart,
        kLoginLogUploadConnetFailed,
        kLoginLogUploadFailed,
        kLoginLogUploadSucceeded,
        kLoginLogUploadEnd,
        kExtractStart,
        kExtractFailed,
        kExtractEnd,
        kShowSplashLogoStart,
        kShowSplashLogoEnd,
        kShowSplashVideoStart,
        kShowSplashVideoPrepared,
        kShowSplashVideoCompletion,
        kShowSplashVideoFailed,
        kShowSplashVideoEnd,
        kPreDownloadStart,
        kPreDownloadSucceeded,
        kPreDownloadFailed,
        kPreDownloadEnd,
        kNativeLoginStart,
        kNativeLoginFailed,
        kNativeLoginMD5Error,
        kNativeLoginEnd,
        kJavaCopyLogicStart,
        kJavaCopyLogicWaitNativeLogin,
        kJavaCopyLogicNotifyNativeLogin,
        kJavaCopyLogicMD5Error,
        kJavaCopyLogicFailed,
        kJavaCopyLogicEnd,
        kJavaReCopyLogicStart,
        kJavaReCopyLogicMD5Error,
        kJavaReCopyLogicFailed,
        kJavaReCopyLogicEnd,
        kCppCopyLogic,
        kCheckStartGameFromJavaCopyLogicEnd,
        kCheckStartGameFromNativeLogin,
        kCheckStartGameFromJavaReCopyLogicEnd,
        kJavaLoadLogicStart,
        kJavaLoadLogicError,
        kJavaLoadLogicEnd,
        kJavaLoadSplitSOStart,
        kJavaLoadSplitSOError,
        kJavaLoadSplitSOEnd,
        kEngineNativeRenderFirstFrameStart,
        kEngineNativeRenderFirstFrameEnd,
        kCSharpSplashScreen,
        kCSharpGameEntry,
        kCSharpGameStart,
        kCSharpGameMain,
        kCSharpGameInit,
        kCSharpLStep_GameInitStart,

        kShowGame,
        kStartEngine,
        kJavaUILoadingStart,
        kJavaUILoadingEnd,
        kJavaUIPRIVATE_POLICYStart,
        kJavaUIPRIVATE_POLICYEnd,
        kJavaUIANNOUNCEMENTStart,
        kJavaUIANNOUNCEMENTEnd,
        kJavaUIANNOUNCEMENT_FORCEStart,
        kJavaUIANNOUNCEMENT_FORCEEnd,
        kJavaUINETWORK_OFFLINEStart,
        kJavaUINETWORK_OFFLINEEnd,
        kJavaUINETWORK_NOT_AVAILABLEStart,
        kJavaUINETWORK_NOT_AVAILABLEEnd,
        kJavaUIDISKFULLStart,
        kJavaUIDISKFULLEnd,
        kJavaUIDIALOG_POPUPStart,
        kJavaUIDIALOG_POPUPEnd,

        kNativeLoginXMLMiss,
        kNativeLoginFileMiss,
        kNativeLoginMD5Miss,

        kEngineIL2CPPSetDataDirV2,
        kEngineIL2CPPSetDataDir,
        kEngineIL2CPPInit,
        kEngineIL2CPPSetConfig,
        kMaxCount;

        /**
         * Same lookup as mainstep.fromInt: an unknown ordinal yields kInvalid.
         */
        public static ministep fromInt(int value) {
            try {
                for (ministep code : ministep.values()) {
                    if (code.ordinal() == value) {
                        return code;
                    }
                }
            } catch (Throwable t) {}
            return kInvalid;
        }
    }

    //大阶段统计, 开关取自配置 NLReportMainStep
    public static void ReportMainStep(Activity activity, mainstep main)
    {
        //是否需要发送
        if (-1 == mMainStepOn) {
            // The default 1 keeps reporting on when the preference is absent; a stored -1 looks
            // unread to the check above, so the preference is fetched again on every call.
            mMainStepOn = UnityPlayerPrefs.getInt(activity, "NLReportMainStep", 1);

            if (AppInfo.isDebugMode()) {
                Log.d("client_loginv2_data", "ReportMainStep, conf:" + mMainStepOn);
            }
        }
        if (mMainStepOn <= 0) {
            return;
        }

        // Cost is elapsedRealtime milliseconds minus the startup time; it measures time since
        // startup only when SetStartupTime was given a value from that same clock, and while the
        // startup time is still 0 it equals the time since boot.
        try
        {
            // 2 | 客户端版本号 | 启动次数;阶段ID;是否全量解压;阶段完成时间 || CClass | UUID | ClickId | 渠道 | IfCClass
            long cost = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            StringBuilder sb = new StringBuilder();
            // Example: launch count 5, stage kNativeLogin (ordinal 6), full extraction and cost
            // 1234 give 2|<version>|5;6;1;1234||<CClass>|<UUID>|<ClickId>|<channel>|<IfCClass>;
            // the empty field between the double bar is part of the layout.
            sb.append("2").append("|")
                    .append(AppInfo.getClientGameVersion()).append("|")// 客户端版本号
                    .append(AppInfo.getLaunchCount()).append(";")
                    .append(main.ordinal()).append(";")//阶段ID
                    .append(AppInfo.getExtractAll(activity)? "1":"0").append(";")
                    .append(cost).append("|")//time
                    .append("|")
                    .append(AppInfo.getCClass()).append("|")
                    .append(AppInfo.getAppUUID(activity)).append("|")
                    .append(AppInfo.getAppClickId()).append("|")
                    .append(AppInfo.getChannel()).append("|")
                    .append(AppInfo.getIfCClass());

            // Zone and account IDs come from AppInfo's native getters, and the same cost goes into
            // both the call and the payload.
            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, cost,"client_loginv2_data", sb.toString());

            StringBuilder sb2 = new StringBuilder();
            // The v3 payload drops the version, channel and CClass and puts | between every field:
            // cost|launch count|stage ID|extract flag|UUID|ClickId|IfCClass.
            sb2.append(cost).append("|")//time
                    .append(AppInfo.getLaunchCount()).append("|")
                    .append(main.ordinal()).append("|")//阶段ID
                    .append(AppInfo.getExtractAll(activity)? "1":"0").append("|")
                    .append(AppInfo.getAppUUID(activity)).append("|")
                    .append(AppInfo.getAppClickId()).append("|")
                    .append(AppInfo.getIfCClass());
            ReportManager.StandarReport_Send("client_loginv3_data", sb2.toString());
            if (AppInfo.isDebugMode()) Log.d("client_loginv3_data", "[MLSDK.StandardReporter] java client_loginv3_data ReportMainStep, sb:" + sb2.toString());
        }
        catch (Throwable t)
        {
            // Any failure, including one from the AppInfo getters, is only logged, so a reporting
            // problem never propagates to the caller.
            Log.e("client_loginv2_data", "ReportMainStep, main:" + main.toString() + ", Throwable: " + t.toString());
        }
    }

    //小阶段统计
    public static void ReportMiniStep(Activity activity, mainstep main, ministep mini)
    {
        int mainId = main.ordinal();
        int miniId = mini.ordinal();
        String mainName = main.name();
        String miniName = mini.name();

        if (AppInfo.isDebugMode()) {
            // Debug-only trace, limited to the engine-start and C# start stages.
            if ((mainId == mainstep.kStartEngine.ordinal() || mainId == mainstep.kCSharpStart.ordinal()))
            {
                String temp = "ReportColdStartForUnityEngine, mainStepName: " + mainName + ", "
                        + mainId + ", miniStepName: " + miniName + ", " + miniId;

                //UnityMain- 相关日志用 debug 级别, 其余用 info 级别
                if (mini.name().contains("UnityMain-")) {
                    Log.d("client_loginv2_data_min", temp);
                }
                else {
                    Log.i("client_loginv2_data_min", temp);
                }
            }
        }

        //配置 NLReportMiniStep: 999 全部上报, 否则只上报与 1 << (主阶段ID - 1) 相等的主阶段
        if (!mMiniStepConfDecoded)
        {
            // Only this exact channel string changes the default; on every other channel,
            // sub-stage reporting stays off unless the preference is set.
            String testChannelName = "and_taptap_test";
            boolean isTestChannel = testChannelName.equals(AppInfo.getChannel()); //测试渠道默认全部上报

            mMiniStepOn = UnityPlayerPrefs.getInt(activity, "NLReportMiniStep",  isTestChannel? 999: 0);

            if (AppInfo.isDebugMode()) {
                Log.d("client_loginv2_data_min", "ReportMiniStep, conf:" + mMiniStepOn);
            }

            // Set after the read so the preference is fetched once per process, whatever value it
            // holds.
            mMiniStepConfDecoded = true;
        }

        if (mMiniStepOn <= 0) {
            return;
        }
        // Any value other than 999 selects a single stage: with 32, only kNativeLogin passes
        // (ordinal 6, so 1 << 5); a sum such as 33 matches no stage; and kInvalid shifts by -1,
        // which Java masks to 31, giving a negative number that no positive setting equals.
        if (mMiniStepOn != 999)
        {
            if (mMiniStepOn != (0x1 << (mainId - 1)))
            return;
        }

        //native 上报可用时交给 native 发送
        if (NativeLogin.isNLSOLoaded())
        {
            try {
                if (NativeLogin.nativeIsReportEnable() > 0)
                {
                    NativeLogin.SendReport(mainId, miniId);
                    return;
                }
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e("client_loginv2_data_min", "ReportMiniStep NL, main:" + mainName + ", mini: " + miniName + ", Throwable: " + t.toString());
                }
            }
        }

        // Same cost calculation as in ReportMainStep.
        try {
            // 启动次数|客户端版本号|主阶段ID|子阶段ID||CClass|ClientUUID|ClickId|2|渠道
            long cost = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            long num = AppInfo.getLaunchCount();
            String gameVersion = AppInfo.getClientGameVersion();

            int errCode = main.ordinal();
            int errSubCode = mini.ordinal();

            int isOverSea = AppInfo.getCClass();
            String clientUUID = AppInfo.getAppUUID(activity);
            long clientClickId = AppInfo.getAppClickId();

            String payId = AppInfo.getChannel();

            StringBuilder sb = new StringBuilder();
            // Example: launch count 5, kNativeLogin (6) and kNativeLoginStart (24) give
            // 5|<version>|6|24||<CClass>|<UUID>|<ClickId>|2|<channel>.
            sb.append(num).append("|")
                    .append(gameVersion).append("|")// 客户端版本号
                    .append(errCode).append("|")
                    .append(errSubCode).append("||")
                    .append((isOverSea)).append("|")
                    .append(clientUUID).append("|")
                    .append(clientClickId).append("|").append("2").append("|").append(payId);

            // Sent under its own event name and only in the v2 format; sub-stages have no v3
            // report.
            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, cost, "client_loginv2_data_min", sb.toString());
        }catch (Throwable t) {
            Log.e("client_loginv2_data_min", "ReportMiniStep, main:" + main.toString() + ", mini: " + mini.toString() + ", Throwable: " + t.toString());
        }
    }
}
