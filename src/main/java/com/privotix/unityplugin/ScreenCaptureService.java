/*
 * Captures the device screen for a Unity game through the Android MediaProjection API and saves
 * single frames as JPEG files on request, reporting each outcome to a Unity GameObject through
 * UnitySendMessage. The static API class holds one ScreenCapture instance. Init builds it and asks
 * the user for capture consent. An accepted result starts ScreenCaptureService, whose start
 * command hands the service back to that instance. The instance then posts a foreground
 * notification and creates the projection, an ImageReader and a mirroring virtual display.
 * Screenshot does nothing until that setup has produced the reader handler; Exit or a projection
 * stop tears down the display, reader, projection, service and worker thread.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Thin service whose callbacks forward to API.sc, so the capture object can call startForeground
 * on a real service before it obtains the projection.
 */
public class ScreenCaptureService extends Service {

    private final static String TAG = "ScreenCaptureService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onStartCommand");
        }
        try {
            // If API.sc is null here, the resulting exception is caught below and only logged, so
            // the service keeps running without any capture set up.
            API.sc.onServiceStartCommand(this);
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onStartCommand, Exception:" + e);
            }
        }
        // The system will not recreate this service after killing it, so capture can only be
        // rebuilt by calling Init again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onBind");
        }
        // Binding is not supported; all interaction goes through the static API class.
        return null;
    }

    @Override
    public void onDestroy() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onDestroy");
        }
        try {
            // Clearing the singleton after cleanup lets a later Init build a fresh instance.
            API.sc.onServiceDestroy(this);
            API.sc = null;
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onDestroy, Exception:" + e);
            }
        }
        super.onDestroy();
    }

    /**
     * Receives the consent result as a game activity listener and, as the reader's listener,
     * records when frames arrive.
     */
    private static class ScreenCapture extends GameActivityEventListener implements ImageReader.OnImageAvailableListener {

        private final static String TAG = "ScreenCapture";

        /**
         * Removes the foreground notification using the same id that was passed to
         * startForeground.
         */
        private void onServiceDestroy(Service service) {
            try {
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(mNid);
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onServiceDestroy, Exception:" + e);
                }
            }
        }

        /**
         * Runs on the Init caller's thread; the worker thread is started here so its looper is
         * ready by the time the service asks for it.
         */
        public ScreenCapture(Activity activity, String gameObject, String notificationTitle, String notificationContent, String outputDirName) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, String.format("ctor, GameObject:%s, title:%s, content:%s, outputDirName:%s", gameObject, notificationTitle, notificationContent, outputDirName));
            }
            this.mActivity = activity;
            this.mRequestCode = RequestConst.getCode();
            this.mGameObject = gameObject;
            this.mNTitle = notificationTitle;
            this.mNContent = notificationContent;
            // In debug mode, a marker file in the external files directory switches output from
            // the private cache directory to the external files directory.
            boolean sysMode = AppInfo.isDebugMode() && new File(this.mActivity.getExternalFilesDir(""), "test_sc_sys").exists();
            this.mOutputPath = (sysMode ? this.mActivity.getExternalFilesDir("") : this.mActivity.getCacheDir()).getAbsolutePath() + File.separator + outputDirName;
            this.mMainHandler = new Handler(Looper.getMainLooper());
            mHandlerThread = new HandlerThread("Moba-ImageReader");
            mHandlerThread.start();
            this.mNid = MNotification.newNotificationIdIfNeed(0);
        }

        /**
         * Registers as a listener before launching the consent screen so the result reaches
         * onActivityResult. The screen size read here is reused for the reader, the virtual
         * display and the bitmap cropping.
         */
        public void init() {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "init");
            }
            try {
                MobaGameUnityActivity.AddGameActivityEventListener(this);
                this.mediaProjectionManager = (MediaProjectionManager) this.mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                this.mScreenWidth = metrics.widthPixels;
                this.mScreenHeight = metrics.heightPixels;
                this.mScreenDensity = metrics.densityDpi;
                this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = null;
                        // On API 34 and later, the config limits the consent screen to capturing
                        // the default display.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
                            i = mediaProjectionManager.createScreenCaptureIntent(config);
                        } else {
                            i = mediaProjectionManager.createScreenCaptureIntent();
                        }
                        ScreenCapture.this.mActivity.startActivityForResult(i, mRequestCode);
                    }
                });
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "init, Exception:" + e);
                }
                // Failures are reported as "0|reason|error"; success is only reported later as "1"
                // from onServiceStartCommand.
                UnityPlayer.UnitySendMessage(this.mGameObject, "onInit", "0|exception_init|" + e);
            }
        }

        /**
         * Only reached after the user accepted capture; the service's onStartCommand continues the
         * setup.
         */
        public void startService() {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "startService");
            }
            try {
                Intent i = new Intent(this.mActivity, ScreenCaptureService.class);
                this.mActivity.startService(i);
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "startService, Exception:" + e);
                }
                UnityPlayer.UnitySendMessage(this.mGameObject, "onInit", "0|exception_startservice|" + e);
            }
        }

        /**
         * Returns silently when the service setup has not yet created the reader handler.
         * Otherwise the decode and file write run on the worker thread, off the caller's thread.
         */
        public void screenshot(String fileName) {
            if (mImageReaderHandler == null) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "screenshot, handler is null");
                }
                return;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Until the reader has signalled a first frame, or when the name is empty, the
                    // request is dropped without any onScreenshot reply.
                    if (mAvailableImageReader == null) {
                        return;
                    }
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "screenshot, fileName:" + fileName);
                    }
                    if (TextUtils.isEmpty(fileName)) {
                        return;
                    }
                    Image img = null;
                    Bitmap bitmap = null;
                    FileOutputStream fos = null;
                    try {
                        // Takes the newest queued frame and discards older ones. A null frame is
                        // reported by sending the bare file name, which Unity can tell apart from
                        // the "name|path" success form.
                        img = mAvailableImageReader.acquireLatestImage();
                        if (img == null) {
                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "screenshot, cannot get Image");
                            }
                            UnityPlayer.UnitySendMessage(mGameObject, "onScreenshot", fileName);
                            return;
                        }
                        Image.Plane[] planes = img.getPlanes();
                        Image.Plane plane = planes[0];

                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        int rowStride = plane.getRowStride();
                        // Rows may carry padding beyond the visible pixels. With width 1080,
                        // pixelStride 4 and rowStride 4352, rowPadding is 4352 - 4320 = 32, so
                        // bitmapWidth is 1080 + 32 / 4 = 1088. The whole padded buffer is copied,
                        // then cropped back to 1080 wide.
                        int rowPadding = rowStride - pixelStride * mScreenWidth;
                        int bitmapWidth = mScreenWidth + rowPadding / pixelStride;

                        bitmap = Bitmap.createBitmap(bitmapWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, mScreenWidth, mScreenHeight);

                        File f = new File(mOutputPath, fileName);
                        String absPath = f.getAbsolutePath();
                        fos = new FileOutputStream(f);
                        // Always encodes JPEG at quality 80, whatever extension the file name
                        // carries.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "screenshot, save to " + absPath);
                        }
                        String ret = fileName + "|" + absPath;
                        UnityPlayer.UnitySendMessage(mGameObject, "onScreenshot", ret);
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "screenshot, Exception:" + e);
                        }
                        UnityPlayer.UnitySendMessage(mGameObject, "onScreenshot", fileName);
                    } finally {
                        // Each resource is released in its own guarded step, so one failure does
                        // not skip the rest. Closing the Image returns its slot to the reader,
                        // which holds at most two, so later acquires can still get frames.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "screenshot, finally, Exception:" + e);
                        } finally {
                            if (bitmap != null) {
                                try {
                                    bitmap.recycle();
                                } catch (Throwable e) {
                                }
                            }
                            if (img != null) {
                                try {
                                    img.close();
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
            };
            mImageReaderHandler.post(runnable);
        }

        /**
         * When the service is running, stopping it leads to its onDestroy clearing API.sc.
         * Otherwise the singleton is cleared here directly so Init can be called again.
         */
        public void exit() {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "exit");
            }
            if (this.mService != null) {
                try {
                    this.mService.stopSelf();
                    this.mService = null;
                } catch (Throwable e) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "exit, Exception:" + e);
                    }
                }
            } else {
                API.sc = null;
            }

            try {
                this.stopScreenCapture();
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "exit, Exception:" + e);
                }
            }

            if (mHandlerThread != null) {
                try {
                    // quitSafely lets screenshot tasks already due finish before the looper stops;
                    // tasks posted afterwards are dropped.
                    mHandlerThread.quitSafely();
                    mHandlerThread = null;
                } catch (Throwable e) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "exit, Exception:" + e);
                    }
                }
            }
        }

        /**
         * Ignores results for other request codes. A refusal is reported to Unity, but the
         * listener is still removed below so no later result reaches this instance.
         */
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);

            if (requestCode != mRequestCode) {
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                UnityPlayer.UnitySendMessage(this.mGameObject, "onInit", "0|permission_error");
            }
            mCaptureResultCode = resultCode;
            mCaptureData = data;

            // The removal is posted to the main thread, so the listener list is not changed from
            // inside this callback.
            this.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> targetClass = MobaGameUnityActivity.class;
                        // Reads the static listener list of MobaGameUnityActivity by reflection to
                        // unregister this instance. A failure here is only logged.
                        Field field = targetClass.getDeclaredField("mActivityEventListener");
                        field.setAccessible(true);
                        List<GameActivityEventListener> listeners = (List<GameActivityEventListener>) field.get(null);
                        if (listeners != null) {
                            listeners.remove(ScreenCapture.this);
                        }
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "onActivityResult, Exception:" + e);
                        }
                    }

                    if (resultCode == Activity.RESULT_OK) {
                        startService();
                    }
                }
            });
        }

        /**
         * Called from the service's onStartCommand. It stores the service so exit can stop it
         * later.
         */
        private void onServiceStartCommand(Service service) {
            this.mService = service;
            if (mMediaProjection != null && AppInfo.isDebugMode()) {
                Log.d(TAG, "onServiceStartCommand, ImageReader created");
                return;
            }
            try {
                // On recent Android versions the service must already be in the foreground before
                // getMediaProjection is called, or that call throws; hence startForeground comes
                // first.
                Notification n = MNotification.buildNotification(this.mService, "", this.mNTitle, this.mNContent, false, 0, 0, this.mNid);
                service.startForeground(this.mNid, n);
                mMediaProjection = mediaProjectionManager.getMediaProjection(mCaptureResultCode, mCaptureData);
                // With a null handler, the callback runs on the registering thread's looper. When
                // capture is stopped from outside, it releases the display and reader, stops the
                // service (whose onDestroy clears API.sc) and ends the worker thread.
                mMediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        super.onStop();
                        stopScreenCapture();
                        service.stopSelf();
                        HandlerThread thread = mHandlerThread;
                        if (thread != null) {
                            thread.quitSafely();
                        }
                    }
                }, null);
                // RGBA_8888 gives four bytes per pixel in the order that copyPixelsFromBuffer
                // expects for an ARGB_8888 bitmap. The reader queues at most two frames.
                mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 2);
                // Auto-mirror copies the default display into the reader's surface at the measured
                // width, height and density.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                        "ScreenCapture",
                        mScreenWidth, mScreenHeight, mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(),
                        null, null);
                // getLooper returns null once the worker thread has quit, for example after exit
                // or a projection stop. In that case the error is reported and the reader is left
                // without a listener.
                Looper looper = mHandlerThread.getLooper();
                if (looper == null) {
                    Log.d(TAG, "onServiceStartCommand, looper is null, service stop");
                    UnityPlayer.UnitySendMessage(this.mGameObject, "onServiceError", "handler_thread_error");
                    return;
                }
                mImageReaderHandler = new Handler(looper);
                // The output directory is created here because screenshot writes into it without
                // checking.
                File zipOutput = new File(this.mOutputPath);
                if (!zipOutput.exists()) {
                    zipOutput.mkdirs();
                }
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onServiceStartCommand, output path:" + zipOutput.getAbsolutePath());
                }
                // Frame callbacks run on the worker thread, the same thread that screenshot posts
                // to, so the recorded reader is read and written on one thread.
                mImageReader.setOnImageAvailableListener(ScreenCapture.this, mImageReaderHandler);
                UnityPlayer.UnitySendMessage(this.mGameObject, "onInit", "1");
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onServiceStartCommand, Exception:" + e);
                }
                UnityPlayer.UnitySendMessage(this.mGameObject, "onInit", "0|exception_onServiceStartCommand|" + e);
            }
        }

        /**
         * Releases the display before the reader, since the display writes into the reader's
         * surface, and stops the projection last. Each field is nulled so a repeated call skips
         * what is already gone.
         */
        private void stopScreenCapture() {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "stopScreenCapture");
            }

            try {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
            } catch (Throwable e) {
                Log.d(TAG, "stopScreenCapture, Exception:" + e);
            }
        }

        private MediaProjectionManager mediaProjectionManager;

        private int mScreenWidth;
        private int mScreenHeight;
        private int mScreenDensity;

        private Activity mActivity;
        private int mRequestCode;
        private String mGameObject;
        private String mNTitle;
        private String mNContent;
        private String mOutputPath;
        private Service mService;

        private Handler mMainHandler = null;
        private HandlerThread mHandlerThread = null;
        private Handler mImageReaderHandler = null;
        private int mNid = 0;

        private int mCaptureResultCode;
        private Intent mCaptureData;
        private MediaProjection mMediaProjection;
        private VirtualDisplay mVirtualDisplay;
        private ImageReader mImageReader;

        /**
         * Set by the first frame callback and never cleared; screenshot treats it as the sign that
         * frames are flowing.
         */
        private ImageReader mAvailableImageReader = null;

        @Override
        public void onImageAvailable(ImageReader reader) {
            mAvailableImageReader = reader;
        }
    }

    /**
     * Static entry points for the Unity side; sc is the single live capture instance, shared with
     * the service callbacks.
     */
    public static class API {
        private static ScreenCapture sc;

        public static void Init(Activity activity, String gameObject, String notificationTitle, String notificationContent, String outputDirName) {
            // A second Init is ignored while an instance exists, so Exit must run first, or the
            // service must be destroyed, before capture can be set up again.
            if (sc != null) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "Init, already init");
                }
                return;
            }
            sc = new ScreenCapture(activity, gameObject, notificationTitle, notificationContent, outputDirName);
            sc.init();
        }

        /**
         * Does nothing before Init; otherwise the request is queued on the worker thread.
         */
        public static void Screenshot(String fileName) {
            if (sc == null) {
                return;
            }
            sc.screenshot(fileName);
        }

        /**
         * Does nothing before Init or after the instance has been cleared.
         */
        public static void Exit() {
            if (sc == null) {
                return;
            }
            sc.exit();
        }
    }
}
