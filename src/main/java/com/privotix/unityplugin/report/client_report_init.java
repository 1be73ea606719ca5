/*
 * Holds the process startup time that the report classes subtract from
 * SystemClock.elapsedRealtime, along with a small timer for named nodes. analysisStart records a
 * node's offset from startup, analysisEnd moves it into a start/end pair, and
 * GetAnalysisAllNodeDetail formats all finished pairs into one string. CleanAnalysisAllNodeDetail
 * empties both maps. A single background thread runs the tasks handed to executeFlush.
 */
package com.privotix.unityplugin.report;

import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class client_report_init
{
    /**
     * 0 until SetStartupTime is called; offsets are measured from this value, so callers need to
     * pass one from the elapsedRealtime clock.
     */
    private static long mStartupTime = 0;

    static public void SetStartupTime(long mainActiviyStart_MillisTimeAtStartup) {
        mStartupTime = mainActiviyStart_MillisTimeAtStartup;
    }

    static public long GetStartupTime() {
        return mStartupTime;
    }

    /**
     * Open start offsets per node; a node is here only between analysisStart and analysisEnd.
     */
    static private ConcurrentHashMap<NLNodeTypeJ, Long> sAnalysisStartTimeMap = new ConcurrentHashMap<>();

    /**
     * Finished nodes as {start, end} offsets in milliseconds; a second end for the same node
     * replaces the earlier pair.
     */
    static private ConcurrentHashMap<NLNodeTypeJ, Long[]> sAnalysisCostAnalysisData = new ConcurrentHashMap<>();

    /**
     * 开始一次打点性能分析
     */
    static public void analysisStart(NLNodeTypeJ nodeType)
    {

        try {
            // A repeated start before the matching end is ignored, so the earliest start is kept.
            if(sAnalysisStartTimeMap.containsKey(nodeType)) {
                return;
            }

            long cost = SystemClock.elapsedRealtime() - mStartupTime;
            // ConcurrentHashMap rejects a null key, so a null nodeType throws at the check above
            // and is only logged in debug builds.
            sAnalysisStartTimeMap.put(nodeType, cost);
        } catch (Throwable e) {

            if(AppInfo.isDebugMode()) Log.d("client_report_init", "analysisStart, Exception:" + e);
            return;
        }
    }

    /**
     * 结束一次打点性能分析, 将性能数据放入缓存
     */
    static public void analysisEnd(NLNodeTypeJ nodeType)
    {
        try {
            if(!sAnalysisStartTimeMap.containsKey(nodeType)) {
                return;
            }

            // remove can still return null if another thread ended the node between the check and
            // this call.
            Long startTime = sAnalysisStartTimeMap.remove(nodeType);
            if (startTime == null) {
                return;
            }
            long endTime = SystemClock.elapsedRealtime() - mStartupTime;


            // Example: a start at 120 ms and an end at 450 ms store {120, 450}.
            sAnalysisCostAnalysisData.put(nodeType, new Long[]{startTime, endTime});
        } catch (Throwable e) {
            if(AppInfo.isDebugMode()) Log.d("client_report_init", "analysisEnd, Exception:" + e);
            return;
        }
    }


    /**
     * 获取所以打点性能数据报告
     *
     * @return String or null
     */
    static public String GetAnalysisAllNodeDetail() {
        try {
            StringBuilder stringBuilder = new StringBuilder();

            boolean isBegin = true;
            // ConcurrentHashMap iteration order is not defined, so entries come out in no fixed
            // order; with no finished nodes the result is an empty string, and null is returned
            // only on failure.
            for (Map.Entry<NLNodeTypeJ, Long[]> entry : sAnalysisCostAnalysisData.entrySet()) {
                if (!isBegin)
                    stringBuilder.append(";");
                else
                    isBegin = false;

                NLNodeTypeJ nodeTypeJ = entry.getKey();
                // Each entry becomes "name :code, start, end", and entries are joined by ";".
                Long[] value = entry.getValue();

                //保存当前节点数据
                stringBuilder.append(nodeTypeJ.name()).append(" :").
                        append(nodeTypeJ.getCode()).append(", ").
                        append(value[0]).append(", ").
                        append(value[1]);
            }
            return  stringBuilder.toString();
        } catch (Throwable e) {

            if(AppInfo.isDebugMode()) Log.d("client_report_init", "GetAnalysisAllNodeDetail, Exception:" + e);
        }
        return null;
    }

    /**
     * 清除全部数据
     */
    static public void CleanAnalysisAllNodeDetail() {
        try{
            sAnalysisStartTimeMap.clear();
            sAnalysisCostAnalysisData.clear();
        } catch (Throwable e) {
            if(AppInfo.isDebugMode()) Log.d("client_report_init", "CleanAnalysisAllNodeDetail, Exception:" + e);
        }
    }




    private static final String TAG = "client_report_init";



    /**
     * A single worker runs submitted tasks one at a time, in submission order.
     */
    private static final ExecutorService sFlushExecutor = Executors.newSingleThreadExecutor();

    /** 异步操作 */
    static void executeFlush(Runnable runnable) {
        sFlushExecutor.execute(runnable);
    }
}
