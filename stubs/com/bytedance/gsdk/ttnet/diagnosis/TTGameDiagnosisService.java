/*
 * Stand-in for the TTNet game-monitor service (a vendor SDK that no registry serves): a game's
 * end-to-end monitor runs from monitorBegin to monitorEnd and counts the diagnoses asked for in
 * between; its end goes to the game network engine's host as the log report "game_net_monitor"
 * ({"taskId","duration","diagnoses","beginParams","endParams"}). No server watches the game here.
 */
package com.bytedance.gsdk.ttnet.diagnosis;

import android.os.SystemClock;

import org.chromium.gsdk.engine.GameSdkAbsAdapter;
import org.chromium.gsdk.engine.GameSdkClient;
import org.json.JSONObject;

public class TTGameDiagnosisService {
    private static final TTGameDiagnosisService INSTANCE = new TTGameDiagnosisService();
    private String taskId;
    private String beginParams;
    private long beganAt;
    private int diagnoses;

    public static TTGameDiagnosisService inst() {
        return INSTANCE;
    }

    public synchronized void monitorBegin(String task, String params) {
        taskId = task;
        beginParams = params;
        beganAt = SystemClock.elapsedRealtime();
        diagnoses = 0;
    }

    public synchronized void doDiagnosisDuringGaming(String params) {
        diagnoses++;
    }

    public void monitorEnd() {
        monitorEnd("");
    }

    public synchronized void monitorEnd(String params) {
        GameSdkAbsAdapter adapter = GameSdkClient.getAdapter();
        if (taskId == null || adapter == null) {
            return;
        }
        try {
            adapter.sendAppMonitorEvent(new JSONObject().put("taskId", taskId)
                    .put("duration", SystemClock.elapsedRealtime() - beganAt).put("diagnoses", diagnoses)
                    .put("beginParams", beginParams).put("endParams", params).toString(), "game_net_monitor");
        } catch (Exception ignored) {
            // Nothing to report.
        }
        taskId = null;
    }
}
