/*
 * Runs a hop-by-hop route trace by invoking the system ping with a growing TTL, with one AsyncTask
 * per hop. Each task pings the host at the current ttl, parses the replying address and round-trip
 * times, and posts them to Unity. When it completes, it starts the next hop's task until maxTtl is
 * reached or the target answers. The trace list, task list and stop flag are static and shared by
 * all instances, while ttl and the target address live on the instance and are read and written by
 * its tasks. StartTrac begins a chain and StopTrac cancels it.
 */
package com.privotix.unityplugin;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TracRoute {
    private static String TAG = "TracRoute";

    private static final String UNREACHABLE_PING = "100%";
    private static final String EXCEED_PING = "exceed";
    private static final String PING = "PING";
    private static final String TIME_PING = "time=";
    private static final String FROM_PING = "From";
    private static final String SMALL_FROM_PING = "from";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";
    private static final String ICMP_SEQ = "icmp_seq";

    /**
     * Hops collected for the running chain; onPostExecute reads only its last entry, and StopTrac
     * empties it.
     */
    private static List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();
    /**
     * Tasks started and not yet finished, kept so StopTrac can cancel them; each task removes
     * itself at the end of its post-execute step.
     */
    private static List<TracRoute.ExecuteTracerouteAsyncTask> listTask;

    /**
     * Set by StopTrac and checked before every follow-up task is started, so a stop ends the chain
     * even when a task is already finishing.
     */
    private static boolean isStopAllTask;
    /**
     * Hop currently pinged; starts at 1, rises by one per hop or jumps to maxTtl, and is read by
     * launchPing and doInBackground.
     */
    private int ttl;
    /**
     * Address the target resolves to, taken from the first hop's ping header and compared with
     * each later hop's replying address.
     */
    private String ipToPing;
    private final int MAX_TTL = 30;

    /**
     * Name of the Unity object that receives OnTraceRtInfo and OnTraceFinished; sendMessage does
     * nothing while it stays empty as the constructor leaves it.
     */
    public String UnityMessageObj;

    static
    {
        listTask = new ArrayList<ExecuteTracerouteAsyncTask>();
        isStopAllTask = false;
    }

    public TracRoute()
    {
        UnityMessageObj = "";
        ttl = 1;
    }

    public void StartTrac(String url, int maxTtl){
        // Cancels and forgets any earlier chain and its traces before a new one starts at hop 1,
        // where the target's address is read again.
        StopTrac(true);
        isStopAllTask = false;
        ttl = 1;
        ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
        try {
            task.execute();
            listTask.add(task);
        }catch (Throwable e){
            // If execute throws, the task is marked stopped and never enters listTask, so no chain
            // runs.
            task.stopTask(true);
        }
    }

    public void StopTrac(boolean mayInterruptIfRunning){
        isStopAllTask = true;
        for (int i = 0; i < listTask.size(); i++) {
            listTask.get(i).stopTask(mayInterruptIfRunning);
        }
        listTask.clear();
        traces.clear();
    }

    private void showResultInLog() {
        UnityBridge.sendMessage(UnityMessageObj, "OnTraceFinished", "");
    }

    private static String parseIpFromPing(String result) {
        String ip = "";
        try {
            String res = result.toLowerCase();
            if (res.contains(SMALL_FROM_PING)) {
                int start = res.indexOf(SMALL_FROM_PING) + 5;
                res = res.substring(start);
                if (res.contains(PARENTHESE_OPEN_PING)) {
                    start = res.indexOf(PARENTHESE_OPEN_PING) + 1;
                    int stop = res.indexOf(PARENTHESE_CLOSE_PING);
                    ip = res.substring(start, stop);
                } else {
                    ip = res.substring(0, res.indexOf("\n"));
                    ip = ip.contains(":") ? ip.substring(0, ip.indexOf(":")) : ip.substring(0, ip.indexOf(" "));
                }
            }
        }catch (Throwable e){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "parseIpFromPing, Throwable: " + e.toString());
            }
        }
        return ip;
    }

    private static String parseIpToPingFromPing(String result) {
        String ip = "";
        try {
            if (result.contains(PING)) {
                int start = result.indexOf(PARENTHESE_OPEN_PING) + 1;
                int stop = result.indexOf(PARENTHESE_CLOSE_PING);
                ip = result.substring(start, stop);
            }
        }catch (Throwable e){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "parseIpToPingFromPing, Throwable: " + e.toString());
            }
        }
        return ip;
    }

    /**
     * Collects every value that follows "time=" up to the next space, in order, so "time=12.3 ms
     * ... time=9.8 ms" gives [12.3, 9.8]. If a value has no space after it, the cut throws and the
     * values gathered so far are returned.
     */
    private static ArrayList<String> parseTimeFromPing(String result) {
        ArrayList<String> times = new ArrayList<String>();
        try {
            String res = result;
            while (true) {
                int start = res.indexOf(TIME_PING);
                if (start >= 0) {
                    res = res.substring(start + 5);
                    int stop = res.indexOf(" ");
                    times.add(res.substring(0, stop));
                    res = res.substring(stop + 1);
                } else {
                    break;
                }
            }
        }catch (Throwable e){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "parseTimeFromPing, Throwable: " + e.toString());
            }
        }
        return times;
    }

    /**
     * One hop of the trace. Being an inner class, it reads and updates the outer ttl and ipToPing,
     * so the chain advances through that shared state rather than through task fields.
     */
    private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {
        private int maxTtl;
        private String url;
        /**
         * Set by stopTask and checked in onPostExecute so a cancelled task starts no successor.
         */
        private boolean isTaskStop = false;

        public ExecuteTracerouteAsyncTask(int maxTtl, String url) {
            this.maxTtl = maxTtl;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays empty when pinging fails, which makes onPostExecute skip the chain step, so
            // the finish message sent in the catch is the last one.
            String result = "";
            try {
                result = launchPing(url);
                TracerouteContainer newData = new TracerouteContainer(ttl, parseIpFromPing(result),
                        parseTimeFromPing(result));
                String stringData = newData.toString();
                UnityBridge.sendMessage(UnityMessageObj, "OnTraceRtInfo", stringData);
                // Added after the message is sent; onPostExecute compares this newest entry with
                // the target address.
                traces.add(newData);
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "doInBackground, Throwable: " + e.toString());
                }
                UnityBridge.sendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: " + e.toString());
                showResultInLog();
            }
            return result;
        }

        private String launchPing(String ip) throws IOException {
            // Start time for the elapsed delays added to replies that carry no time= value.
            long startTime = System.nanoTime();
            String host = ip == null ? "" : ip.trim();
            // Empty hosts and values starting with a dash are refused before launch, so ping never
            // reads the host as an option.
            if (host.isEmpty() || host.startsWith("-")) {
                throw new IllegalArgumentException("invalid host: " + ip);
            }
            // Three probes at the current ttl; the argument array keeps the host a single
            // argument.
            Process process = Runtime.getRuntime().exec(new String[] {
                    "ping", "-c", "3", "-t", String.valueOf(ttl), host
            });
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader buffer = new BufferedReader(reader);
            String line = "";
            StringBuilder str = new StringBuilder();

            while ((line = buffer.readLine()) != null) {
                str.append(line);
                // Lines from an intermediate router (From or from without time=) get a time= value
                // of milliseconds elapsed since launchPing began, e.g. 1,500,000 ns gives 1.5, so
                // parseTimeFromPing also finds a time for them.
                if ((line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) && !line.contains(TIME_PING)) {
                    long endTime = System.nanoTime();
                    long duration = (endTime - startTime);
                    float result = (float) duration / 1000000;
                    str.append(" ").append(TIME_PING).append(result).append(" ");
                }
                str.append("\n");
            }
            try {
                buffer.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "launchPing, close BufferedReader Throwable: " + e.toString());
                }
            }
            try {
                reader.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "launchPing, destroy InputStreamReader Throwable: " + e.toString());
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "launchPing, destroy process Throwable: " + e.toString());
                    }
                }
            }

            String result = str.toString();

            // No output at all counts as a failure, so doInBackground reports it through its
            // catch.
            if (result.equals("")) {
                throw new IllegalArgumentException();
            }
            // Only the first hop records the target address, from the PING header line.
            if (ttl == 1) {
                ipToPing = parseIpToPingFromPing(result); 
            }
            return result;
        }

        public void stopTask(boolean mayInterruptIfRunning) {
            super.cancel(mayInterruptIfRunning);
            isTaskStop = true;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means doInBackground failed; the chain then stops without starting
            // another task.
            if (result != null && !result.isEmpty()) {
                if (traces.size() == 0)
                    return;
                int index = traces.size() - 1;
                // When the latest hop's getIp() equals the target address, ttl jumps once to
                // maxTtl and this entry is dropped, so the next task pings at maxTtl and then
                // finishes.
                if (traces.get(index).getIp().equals(ipToPing)) {
                    if (ttl < maxTtl) {
                        ttl = maxTtl;
                        traces.remove(index);
                        if (!isTaskStop && !isStopAllTask) {
                            ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
                            try {
                                task.execute();
                                listTask.add(task);
                            }catch (Throwable e){
                                task.stopTask(true);
                            }
                        }
                    } else {
                        showResultInLog();
                    }
                } else {
                    // Otherwise the trace moves to the next hop; at maxTtl it is reported finished
                    // instead.
                    if (ttl < maxTtl) {
                        ttl++;
                        if (!isTaskStop && !isStopAllTask) {
                            ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
                            try {
                                task.execute();
                                listTask.add(task);
                            }catch (Throwable e){
                                task.stopTask(true);
                            }
                        }
                    } else {
                        showResultInLog();
                    }
                }

                // Every completed task cancels and forgets itself here, whichever branch ran.
                super.onPostExecute(result);
                stopTask(true);
                listTask.remove(this);
            }
        }
    }
}
