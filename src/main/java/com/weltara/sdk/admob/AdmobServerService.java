/*
 * Android Service that prepares its process for ad code and hands out a binder, reaching each
 * helper class through reflection so that a missing class only produces a log line. Attaching the
 * context installs split-compat support. Creation points Facebook's dynamic loader at this context
 * and copies its dex asset into internal storage. Each start reads the muf_sandbox extra, which
 * enables logging and is passed to the Utile class and the loader. Binding starts ANRWatchDog and
 * returns an AdmobBinder given this service as context, and destruction shuts the watchdog down.
 */
package com.weltara.sdk.admob;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class AdmobServerService extends Service {

    private static final String TAG = "AdmobServerService";

    /**
     * Per-instance flag that stays false until a start intent sets it. It gates every log line in
     * this class and is passed to the loader.
     */
    private boolean sandbox = false;



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // sandbox is still false here and throughout onCreate, so these log lines never print
        // before the first start intent.
        log("attachBaseContext");

        // splitInstall
        splitInstall(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        if (intent != null) {
            // A null intent leaves the previous flag and skips both calls.
            sandbox = intent.getBooleanExtra("muf_sandbox", false);
            // set sandbox
            setSandbox(sandbox);
            // FB SetAssetsContext with the flag from the start intent
            setFBAssetsContext();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate");


        // FB SetAssetsContext
        setFBAssetsContext();

        // FB Copy Assets
        copyFBAssets();
    }

    /**
     * The watchdog is started on every bind. The returned binder is null if its class cannot be
     * loaded or instantiated.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");

        //ANRWatchDog
        initANRWatchDog();

        //创建AdmobBinder
        return createBinder();
    }

    @Override
    public void onDestroy() {
        log("onDestroy, service on muf_admob process destroy");
        // stop ANRWatchDog
        shutdownANRWatchDog();
        super.onDestroy();
    }

    private void setSandbox(boolean sandbox) {
        try {
            Class utileClass = Class.forName("com.weltara.sdk.admob.Utile");
            Method setDebug = utileClass.getMethod("setDebug", new Class[]{boolean.class});
            setDebug.invoke(null, sandbox);

        } catch (Exception e) {
            log("setSandbox, Exception: " + e.toString());
        }
    }

    /**
     * Installs split support for the application context first and then for this service's
     * context, calling install and then installActivity each time. A failure at any step skips all
     * the steps after it.
     */
    private void splitInstall(Context context) {
        try {
            Class compatClass = Class.forName("com.google.android.play.core.splitcompat.SplitCompat");
            Method install = compatClass.getMethod("install", new Class[]{Context.class});

            // step1: ApplicationContext
            Context applicationContext = context.getApplicationContext();
            install.invoke(null, applicationContext);
            Method installActivity = compatClass.getMethod("installActivity", new Class[]{Context.class});
            installActivity.invoke(null, applicationContext);

            // step2: AdmobServerService Context
            install.invoke(null, context);
            installActivity.invoke(null, context);

            log("splitInstall, done");

        } catch (Exception e) {
            log("splitInstall, Exception: " + e.toString());
        }
    }

    private void initANRWatchDog() {
        try {
            Class uc = Class.forName("com.weltara.sdk.admob.ANRWatchDog");
            Method init = uc.getMethod("init");
            init.invoke(null);

            log("initANRWatchDog, done");

        } catch (Exception e) {
            log("initANRWatchDog, Exception: " + e.toString());
        }
    }

    private IBinder createBinder() {
        IBinder binder = null;
        try {
            Class bi = Class.forName("com.weltara.sdk.admob.AdmobBinder");
            // newInstance needs an accessible no-argument constructor, and the cast fails unless
            // the class implements IBinder. If SetContext fails afterwards, the binder created
            // here is still returned.
            binder = (IBinder)bi.newInstance();
            Method method = bi.getMethod("SetContext", new Class[]{Context.class});
            method.invoke(binder, this);

            log("createBinder, done");

        } catch (Exception e) {
            log("createBinder, Exception: " + e.toString());
        }
        return binder;
    }

    private void shutdownANRWatchDog() {
        try {
            Class uc = Class.forName("com.weltara.sdk.admob.ANRWatchDog");
            Method shutdown = uc.getMethod("shutdown");
            shutdown.invoke(null);

            log("shutdownANRWatchDog, done");

        } catch (Exception e) {
            log("shutdownANRWatchDog, Exception: " + e.toString());
        }
    }


    /**
     * Copies audience_network.dex from assets to files/cache. The copy is skipped whenever the
     * target file already exists.
     */
    private void copyFBAssets() {

        log("copyFBAssets, start");
        String copyPath = getFilesDir().getPath() + File.separator +"cache" +File.separator+ "audience_network.dex";
        File copyFile = new File(copyPath);
        if (copyFile.exists()) {
            // 如果文件已经存在, 不需要拷贝
            log("copyFBAssets, File exist, " + copyPath);
            return;
        }

        File parentFile = copyFile.getParentFile();
        if (!parentFile.exists()) {
            // 如果文件夹不存在, 就创建一个
            parentFile.mkdirs();
        }


        InputStream is = null;
        OutputStream os = null;
        try {

            is = getAssets().open("audience_network.dex");
            os = new FileOutputStream(copyPath);
            byte[] buffer = new byte[1024];
            int count = 0;
            // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the loop.
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            is.close();
            os.flush();
            os.close();

            log("copyFBAssets, done");

        } catch (Exception e) {
            log("copyFBAssets, Exception: " + e.toString());
            // Deleting the target after a failure keeps the exists check from skipping the copy on
            // the next onCreate.
            copyFile.delete();
        } finally {
            // The streams may already have been closed in the try block; closing again is
            // harmless, and any error here is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private void setFBAssetsContext() {
        try {
            log("setFBAssetsContext");

            final Class itemClass = Class.forName("com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory");

            // setAssetsContext
            final Method setAssetsContext = itemClass.getMethod("SetAssetsContext"
                    , new Class[]{Context.class, boolean.class});

            // The reflected method is invoked as static, so the Class argument is only an ignored
            // receiver. It receives the current sandbox value, which is always false when called
            // from onCreate.
            setAssetsContext.invoke(itemClass, this, sandbox);

            log("setFBAssetsContext, done ");

        } catch (Exception e) {
            log("setFBAssetsContext, Exception:" + e.toString());
        }
    }


    private void log(String s) {
        if (!sandbox) return;
        Log.d(TAG, ", AdmobServerService, " + s);
    }

}
