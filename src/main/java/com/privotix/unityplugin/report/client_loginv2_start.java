/*
 * Sends a start-of-loading report with device details. The Android ID, phone model and
 * manufacturer are each replaced by the DeviceInformation value when the platform call gives null
 * or an empty string; the report also carries the CPU type, channel, client UUID, ClickId and
 * launch count. The same data goes out in a v2 layout through ReportManager.Send and in a shorter
 * v3 layout through ReportManager.StandarReport_Send. A preference switch, read on the first call
 * and then cached, can turn the report off.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.lanrevo.sdk.DeviceInformation;

/**  ML: 开始加载数据上报*/
public class client_loginv2_start
{
    /**
     * -1 until the preference is read, then 0 for off or 1 for on for the rest of the process.
     */
    private static int mReportOn = -1;

    public static void Report(Activity activity, String dllSetting)
    {
        if (-1 == mReportOn)
        {
            String reportStartConf = UnityPlayerPrefs.getString(activity, "__client_loginv2_start_Report__", "");
            // Only the exact string 0 disables reporting; a missing, empty or other value leaves
            // it on.
            if (null != reportStartConf && reportStartConf.contentEquals("0")) {
                mReportOn = 0;
            } else {
                mReportOn = 1;
            }
        }


        if(mReportOn == 0) {
            return;
        }

        try {
            String data;

            // 设备ID, 取不到时回退到 DeviceInformation
            String androidId = AndroidUtile.getAndroidId(activity);
            if (androidId == null || androidId.isEmpty()) {
                androidId = DeviceInformation.GetParams("android_id");
            }
            String telModel = AndroidUtile.getTelModel();
            if (telModel == null || telModel.isEmpty()) {
                telModel = DeviceInformation.GetParams("device_name");
            }
            String manufacturer = AndroidUtile.getManufacturer();
            if (manufacturer == null || manufacturer.isEmpty()) {
                manufacturer = DeviceInformation.GetParams("device_manufacturer");
            }

            // Milliseconds since the startup time held by client_report_init, measured on the
            // elapsedRealtime clock.
            long cost = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            // dllSetting is inserted unchanged as the fourth field, and the empty field after the
            // channel keeps the later columns in their places.
            long launchCount = AppInfo.getLaunchCount();
            // 2|版本号|客户端版本号|dllSetting|启动次数|设备编号|CPU信息|型号&厂商|渠道号||客户端UUID|ClickId|CClass|IfCClass
            data =
                    "2|" +
                    AppInfo.getRealVersion()+ "|"+  // 版本号
                            AppInfo.getClientGameVersion() + "|"+  // 客户端版本号
                            dllSetting + "|"+
                            launchCount + "|"+  // 启动次数
                            androidId + "|"+  // 设备编号
                            AndroidUtile.getCPUType(activity) + "|"+  // CPU信息
                            telModel + "&" + manufacturer + "|"+ // 设备型号与厂商
                            AppInfo.getChannel()+ "|"+  // 渠道号
                            ""+ "|"+                           // (空)
                            AppInfo.getAppUUID(activity)+ "|"+       // 客户端UUID
                            AppInfo.getAppClickId()+ "|"+       // ClickId
                            AppInfo.getCClass() + "|"+
                            AppInfo.getIfCClass();

            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, cost,"client_loginv2_start", data);

            // client_loginv3_start: 设备编号|||CPU信息|型号&厂商|客户端UUID|ClickId|启动次数
            {
                StringBuilder sb2 = new StringBuilder();
                // The two empty fields after the device ID keep the v3 column layout; unlike v2,
                // it carries no version, channel or CClass.
                sb2.append(androidId).append("|").append("").append("|").append("").append("|").append(AndroidUtile.getCPUType(activity)).append("|").append(telModel).append("&").append(manufacturer)
                        .append("|").append(AppInfo.getAppUUID(activity)).append("|").append(AppInfo.getAppClickId()).append("|").append(AppInfo.getLaunchCount());

                if(AppInfo.isDebugMode()) Log.d("client_loginv3_start", "[MLSDK.StandardReporter] java client_loginv3_start Report, sb:" + sb2.toString());
                ReportManager.StandarReport_Send("client_loginv3_start", sb2.toString());
            }
        }catch (Throwable t) {
            // All failures are only logged, so a missing device value or a send error never
            // reaches the caller.
            Log.e("client_loginv2_start", "Report, Throwable: " + t.toString());
        }
    }
}
