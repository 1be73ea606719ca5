/*
 * Stand-in for the crash SDK's entry point (com.bytedance.crash, a vendor SDK that no registry
 * serves). init installs a default uncaught-exception handler: a Java crash that the filter lets
 * through becomes a report ({"data": stack, "crash_type", "crash_time", ..., "header": the common
 * parameters, "custom": every user-data provider of its type, "filter": the tags}), posted to the
 * upload url of its type (ConfigManager) through the default network client
 * (com.bytedance.common.utility.k); after a successful upload the CrashUploadHandler hears of it,
 * and the crash goes on to the handler that was there before. reportGameException reports a game
 * script's exception the same way, off the caller's thread. Native crashes and ANRs need the
 * SDK's native signal handlers, which a JVM has not: opening the native monitor and the ANR flags
 * are kept and logged only.
 */
package com.bytedance.crash;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.bytedance.crash.dumper.MemoryInfo;
import com.bytedance.crash.entity.Header;
import com.bytedance.crash.entity.b;
import com.bytedance.crash.monitor.f;
import com.bytedance.crash.monitor.h;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.n;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.crash.upload.e;
import com.bytedance.crash.upload.g;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Npth {
    private static final String TAG = "npth";
    private static final ConfigManager CONFIG = new ConfigManager();
    private static final CopyOnWriteArrayList<Object[]> USER_DATA = new CopyOnWriteArrayList<>();
    private static final Map<String, String> TAGS = new ConcurrentHashMap<>();
    private static volatile ICrashFilter filter;
    private static volatile IScriptCallback scriptCallback;
    private static volatile boolean openNewAnrMonitor;
    private static volatile boolean anrCheck;

    public static ConfigManager getConfigManager() {
        return CONFIG;
    }

    public static void addAttachUserData(AttachUserData data, CrashType type) {
        USER_DATA.add(new Object[]{data, type});
    }

    public static void addAttachLongUserData(AttachUserData data, CrashType type) {
        USER_DATA.add(new Object[]{data, type});
    }

    public static void addTags(Map<String, String> tags) {
        TAGS.putAll(tags);
    }

    public static void setCrashFilter(ICrashFilter crashFilter) {
        filter = crashFilter;
    }

    public static void setScriptStackCallback(IScriptCallback callback) {
        scriptCallback = callback;
    }

    public static void setOpenNewAnrMonitor(boolean open) {
        openNewAnrMonitor = open;
    }

    public static void setANRCheckEnable(boolean enable) {
        anrCheck = enable;
    }

    public static void registerSdk(int sdkId, String version) {
        Header.registerSdk(sdkId, version);
    }

    public static synchronized void init(Context context, ICommonParams params) {
        if (h.a() != null) {
            return;
        }
        h.set(new f(context, params));
        Global.appStarted(System.currentTimeMillis());
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                ICrashFilter crashFilter = filter;
                if (crashFilter == null || crashFilter.onJavaCrashFilter(throwable, thread)) {
                    report(CrashType.JAVA, thread.getName(), throwable.getClass().getName(),
                            String.valueOf(throwable.getMessage()), stackOf(throwable));
                }
            } catch (Throwable t) {
                Log.e(TAG, "java crash not reported: " + t);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        Log.i(TAG, "init, native process " + Global.isNative() + ", new ANR monitor " + openNewAnrMonitor
                + ", ANR check " + anrCheck);
    }

    public static void openNativeCrashMonitor() {
        Log.i(TAG, "native crash monitor: no native signal handler on this platform");
    }

    public static void reportGameException(String name, String reason, String stack) {
        n.getDefaultHandler().post(() -> report(CrashType.GAME, Thread.currentThread().getName(), name, reason, stack));
    }

    private static void report(CrashType type, String threadName, String name, String reason, String stack) {
        f monitor = (f) h.a();
        if (monitor == null) {
            return;
        }
        long time = System.currentTimeMillis();
        b body = new b();
        body.put("data", stack);
        body.put("crash_type", type.getName());
        body.put("crash_time", time);
        body.put("crash_name", name);
        body.put("crash_reason", reason);
        body.put("crash_thread_name", threadName);
        body.put("process_name", com.bytedance.crash.util.b.a());
        body.put("app_start_time", Global.g());
        IScriptCallback script = scriptCallback;
        if (script != null && type == CrashType.JAVA) {
            body.put("script_stack", script.getScriptStackWhenCrash());
        }
        MemoryInfo.a(body.getJson());
        body.setHeader(Header.a(monitor, time, type, Process.myPid()));
        for (Object[] entry : USER_DATA) {
            if (entry[1] == CrashType.ALL || entry[1] == type) {
                Map<? extends String, ? extends String> data = ((AttachUserData) entry[0]).getUserData(type);
                if (data != null) {
                    for (Map.Entry<? extends String, ? extends String> e : data.entrySet()) {
                        body.addCustom(e.getKey(), e.getValue());
                    }
                }
            }
        }
        for (Map.Entry<String, String> tag : TAGS.entrySet()) {
            body.addFilter(tag.getKey(), tag.getValue());
        }
        String logType = e.a(type, body.getHeader().b());
        if (g.a(logType, body.getJson())) {
            CrashUploadHandler handler = CrashUploadHandler.get();
            if (handler != null) {
                handler.afterUploadOne(type, new CrashUploadHandler.CrashInfo(logType, body.getJson()));
            }
        } else {
            Log.w(TAG, type.getName() + " report not uploaded");
        }
    }

    private static String stackOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
