/*
 * Drives GNASDKUnity's singleton as Unity would, with every answer collected by UnityMessages for
 * the object Net named in Init. Diagnosis results come back through the method passed to
 * StartNetDiagnosis, and logs through the listener set before Init. A diagnosis is created from
 * JSON, given user extra info and an extra command, and then started. A MonitorBegin and
 * MonitorEnd pair produces a log summarising the diagnoses made between them.
 */
package com.weltara.sdk.gsdk.gnasdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.UnityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Network diagnosis as Unity drives it, through the game network engine; the request and monitor rules. */
@RunWith(RobolectricTestRunner.class)
public class GNASDKUnityTest {

    @Test
    public void aDiagnosisReportsEachTargetAndTheEngineReportsLogs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GNASDKUnity gna = GNASDKUnity.getInstance();
        try (UnityMessages messages = new UnityMessages()) {
            gna.SetLogReportListener("OnNetLog");
            gna.Init(activity, "{\"appId\":\"1001\",\"deviceId\":\"7300012345\",\"gameObjectName\":\"Net\"}");

            // targets win over target; a number that does not parse creates nothing
            assertTrue(gna.CreateNetDiagnosis("{\"target\":\"ignored.example\",\"targets\":\"127.0.0.1|no-such-host.example\",\"timeout\":\"2000\"}"));
            // "2s" does not parse as a number, so this call returns false and the diagnosis
            // created above is the one that runs.
            assertFalse(gna.CreateNetDiagnosis("{\"target\":\"127.0.0.1\",\"timeout\":\"2s\"}"));
            gna.SetUserExtraInfoNetDiagnosis("lobby");
            gna.DoExtraCommandNetDiagnosis("trace", "1");
            gna.StartNetDiagnosis("OnDiagnosis");
            // The callback's JSON carries the report as a string, hence the second parse.
            JSONObject report = new JSONObject(new JSONObject(messages.await("Net", "OnDiagnosis", 10000)).getString("report"));
            assertEquals("lobby", report.getString("userExtraInfo"));
            assertEquals("1", report.getJSONObject("extra").getString("trace"));
            JSONArray results = report.getJSONArray("results");
            assertEquals(2, results.length());
            // Results follow the order of targets: the first resolves to itself and is reachable,
            // the second never resolves and is unreachable.
            assertEquals("127.0.0.1", results.getJSONObject(0).getJSONArray("ips").getString(0));
            assertTrue(results.getJSONObject(0).getBoolean("reachable"));
            assertEquals("no-such-host.example", results.getJSONObject(1).getString("target"));
            assertFalse(results.getJSONObject(1).getBoolean("reachable"));

            gna.ReportUserLog("diag-1");
            // sorted rebuilds the log with logType before logContent, so the string comparison
            // does not depend on the key order the SDK writes.
            assertEquals("{\"logType\":\"net_diagnosis_user_log\",\"logContent\":\"diag-1\"}", sorted(messages.await("Net", "OnNetLog", 5000)));

            // a second begin while monitoring is ignored; diagnoses count only while monitoring
            gna.DoDiagnosisDuringGaming("{}");
            gna.MonitorBegin("match-7", "{}");
            gna.MonitorBegin("match-8", "{}");
            gna.DoDiagnosisDuringGaming("{}");
            gna.MonitorEnd("");
            gna.MonitorEnd("");
            // The diagnosis run before MonitorBegin is not counted, and the second MonitorEnd adds
            // no log. OnNetLog therefore holds the user log plus one summary, for match-7 with 1
            // diagnosis.
            assertEquals(2, messages.of("Net", "OnNetLog").size());
            JSONObject monitor = new JSONObject(new JSONObject(messages.of("Net", "OnNetLog").get(1)).getString("logContent"));
            assertEquals("match-7", monitor.getString("taskId"));
            assertEquals(1, monitor.getInt("diagnoses"));
        }
    }

    /**
     * Keeps only the two expected keys, in a fixed order.
     */
    private static String sorted(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        return new JSONObject().put("logType", object.get("logType")).put("logContent", object.get("logContent")).toString();
    }
}
