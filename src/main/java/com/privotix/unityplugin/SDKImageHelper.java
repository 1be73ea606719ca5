/*
 * Lets a Unity game take a photo or pick a gallery image, optionally crop it to a square, and
 * receive the saved paths as string messages; it also saves single video frames as JPEG files.
 * Init or SetImageHelper must run first to store the activity and target object name and to hook
 * activity results. TakePhoto and OpenAlbum keep their options in static fields and launch request
 * 11 or 12; onActivityResult drops quick repeats and hands off to postOnActivityResult on a worker
 * thread, which launches the crop (request 13) or writes the original image, then messages Unity
 * on the UI thread. All state is static.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Android端 操作图片的工具类
 * 功能：拍照或相册获取图片、裁剪图片、压缩图片
 */
public class SDKImageHelper {
    public static final int V = 1;
    private static String TAG = "SDKImageHelper";
    /**
     * 图片保存地址
     */
    private static String mSaveDir = "";
    /**
     * Camera output and gallery copy target inside the save directory; TakePhoto creates it, or
     * the first album result does if it is still null, and the crop step and onGetOriginPhoto both
     * read it later.
     */
    private static File mTempFile;
    /**
     * Content URI for mTempFile, handed to the camera and cropper apps; it is rebuilt each time
     * mTempFile is created so the two always point at the same file.
     */
    private static Uri mTempUri;
    /**
     * Crop output file, recreated on each startPhotoZoom call and read when the request 13 result
     * arrives; it stays null until the first crop is launched.
     */
    private static File mCropFile;
    private static Uri mCropFileUri;
    /**
     * When true, request 13 writes a 150 by 150 decode as the normal image and also copies the
     * full crop as the HD image.
     */
    private static boolean mCropHDImage = false;
    /**
     * Edge length in pixels sent to the cropper as outputX and outputY; it changes only when a
     * call passes cropHD true, so other calls reuse the last value, starting from 150.
     */
    private static int mCropSize = 150;
    private static Activity mActivity;
    private static String mGameObjectName = "SDKImageHelper";
    /**
     * Multiplier applied on top of the fit-to-screen ratio in onGetOriginPhoto; it has an effect
     * only when the image is larger than the screen.
     */
    private static float mScale = 1.0f;//默认 不缩放

    /**
     * When true, camera and album results skip the crop activity and go through onGetOriginPhoto
     * instead.
     */
    private static boolean mDisableCrop = false;

    /**
     * Activity the result listener was last registered on, so repeated Init calls for the same
     * activity don't register a second listener.
     */
    private static Activity mActivityResultListenerActivity;

    /**
     * Last accepted result for requests 11 to 13, used by onActivityResult to drop a repeat within
     * one second; these four fields are only read and written while holding RESULT_LOCK.
     */
    private static int mLastRequestCode = Integer.MIN_VALUE;
    private static int mLastResultCode = Integer.MIN_VALUE;
    private static String mLastResultData = "";
    private static long mLastResultAt = 0L;
    private static final Object RESULT_LOCK = new Object();

    private static final String IMAGE_UNSPECIFIED = "image/*";


    /**
     * Output names are fixed, so every pick writes to the same paths under mSaveDir.
     */
    private static final String SAVE_FILE_NAME = "sdk_image.jpg";
    private static final String SAVE_HDFILE_NAME = "sdk_image_hd.jpg";
    private static final String SAVE_ORIGIN_NAME = "sdk_image_origin.jpg";
    private static final String SAVE_ORIGIN_BACKUP_NAME = "sdk_image_origin_backup.jpg";

    /**
     * SDK初始化
     *
     * @param activity       Activity
     * @param gameObjectName 游戏接收消息对象名
     */
    public static void Init(Activity activity, String gameObjectName) {
        mActivity = activity;
        mGameObjectName = gameObjectName;

        // Hooks activity results so that picks launched later reach onActivityResult.
        registerActivityResultListener();
    }

    public static void SetImageHelper(String gameObjectName) {
        // Takes the activity from UnityBridge instead of a parameter; if it is null, TakePhoto and
        // OpenAlbum return at once.
        mActivity = UnityBridge.getCurrentActivity();
        mGameObjectName = gameObjectName;

        registerActivityResultListener();
    }

    private static void registerActivityResultListener() {
        // Skips when there is no activity or this same activity already has the listener, which
        // would otherwise deliver each result twice.
        if (mActivity == null || mActivity == mActivityResultListenerActivity) {
            return;
        }

        boolean registered = ImagePickerActivityEventRegistrar.register(mActivity, new ImagePickerActivityEventRegistrar.OnActivityResult() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                SDKImageHelper.onActivityResult(requestCode, resultCode, data);
            }
        });

        // The activity is remembered only on success, so a failed registration is tried again on
        // the next Init or SetImageHelper call.
        if (registered) {
            mActivityResultListenerActivity = mActivity;
        }
    }

    /**
     * 拍照
     *
     * @param saveDir    图片保存文件夹地址
     * @param cropHD     是否获取高清截图头像
     * @param crop_size  截取图片大小
     * @param disableCrop 是否禁用裁剪 直接使用原始大小
     * @param scale 缩放比例，默认1
     */
    public static void TakePhoto(String saveDir, boolean cropHD, int crop_size, boolean disableCrop, float scale) {
        // Without an activity or a save directory the call does nothing and sends no message to
        // Unity.
        if (mActivity == null || saveDir == null || saveDir.isEmpty()) {
            return;
        }

        // Options go into static fields because the result arrives later in postOnActivityResult,
        // which reads them from there.
        mSaveDir = saveDir;
        mCropHDImage = cropHD;
        mDisableCrop = disableCrop;
        mScale = scale;
        if (cropHD) {
            mCropSize = crop_size;
        }

        // Strips one trailing separator so later joins with File.separator give a single
        // separator, e.g. "/data/img/" becomes "/data/img"; only one character is removed.
        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        try {
            // The camera writes straight into this file through the URI passed as EXTRA_OUTPUT,
            // and request 11 then reads it through mTempUri.
            mTempFile = MediaUtil.createNewFile(mSaveDir, "temp_image.jpg");
            mTempUri = AndroidUtile.GetFileUri(mActivity, mTempFile);
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Every app that can handle the capture intent gets explicit read and write access to
            // the output URI, since the chooser may pick any of them.
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, mTempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            final Intent chooserIntent = intent;
            // The launch runs on the UI thread, so this method may be called from another thread;
            // launch errors are reported inside the runnable because they happen after this method
            // has returned.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 11: 拍照
                        mActivity.startActivityForResult(Intent.createChooser(chooserIntent, "Take Picture"), 11);
                    } catch (Exception e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "TakePhoto, error: " + e.toString());
                        reportException("SDKImgHelper", "TakePhoto startActivity ", e.toString());
                    }
                }
            });
        } catch (Throwable e) {
            // Errors while creating the file or intent are logged in debug builds and reported;
            // Unity receives no message in this case.
            if (Utile.isDebug())
                Utile.LogError(TAG, "TakePhoto, error: " + e.toString());
            reportException("SDKImgHelper", "TakePhoto", e.toString());
        }
    }

    /**
     * 从相册获取图片
     *
     * @param saveDir    图片保存文件夹地址
     * @param cropHD     是否获取高清截图头像
     * @param crop_size  截取图片大小
     * @param disableCrop 是否禁用裁剪 直接使用原始大小
     * @param scale 缩放比例，默认1
     */
    public static void OpenAlbum(String saveDir, boolean cropHD, int crop_size, boolean disableCrop, float scale) {
        // Same guard as TakePhoto: without an activity or a save directory nothing happens.
        if (mActivity == null || saveDir == null || saveDir.isEmpty()) {
            return;
        }

        // Stores the same options as TakePhoto, with the same cropSize rule, for use when request
        // 12 returns.
        mSaveDir = saveDir;
        mCropHDImage = cropHD;
        mDisableCrop = disableCrop;
        mScale = scale;
        if (cropHD) {
            mCropSize = crop_size;
        }

        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        try {
            // ACTION_PICK over external image media returns the chosen item's URI as the result
            // intent's data, which request 12 copies into mTempFile.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooserIntent = intent;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 12: 相册选图
                        mActivity.startActivityForResult(Intent.createChooser(chooserIntent, "Phone Gallery"), 12);
                    } catch (Exception e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "OpenAlbum, error: " + e.toString());
                        reportException("SDKImgHelper", "OpenAlbum startActivity ", e.toString());
                    }
                }
            });
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "OpenAlbum, error: " + e.toString());
            reportException("SDKImgHelper", "OpenAlbum", e.toString());
        }
    }

    /**
     * Called by the registered listener for every activity result; it filters repeats and defers
     * the real work so this callback returns quickly.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 同一结果在1秒内重复回调时忽略
        boolean shouldDebounce = requestCode == 11
                || requestCode == 12
                || requestCode == 13;
        // Example: two request 12 results, both OK with the same URI, at uptime 5000 and 5600 ms;
        // the second is dropped. A third at 6100 ms is 1100 ms after the stored time and runs. A
        // missing URI gives an empty key, so two camera results also compare equal.
        if (shouldDebounce) {
            String dataKey = "";
            if (data != null && data.getData() != null) {
                dataKey = data.getData().toString();
            }
            // uptimeMillis is monotonic, so wall-clock changes can't open or close the one-second
            // window.
            long now = SystemClock.uptimeMillis();
            // The check and the update happen under one lock so two concurrent callbacks can't
            // both pass.
            synchronized (RESULT_LOCK) {
                if (requestCode == mLastRequestCode
                        && resultCode == mLastResultCode
                        && dataKey.equals(mLastResultData)
                        && now - mLastResultAt < 1000) {
                    return;
                }
                // Only accepted results update the stored fields, so the window is measured from
                // the last accepted result, not from the latest repeat.
                mLastRequestCode = requestCode;
                mLastResultCode = resultCode;
                mLastResultData = dataKey;
                mLastResultAt = now;
            }
        }

        final int requestCodeFinal = requestCode;
        final int resultCodeFinal = resultCode;
        final Intent dataFinal = data;
        // Waits 60 ms on the main looper, then runs postOnActivityResult on a new thread, so file
        // copies and bitmap decoding stay off the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        postOnActivityResult(requestCodeFinal, resultCodeFinal, dataFinal);
                    }
                }).start();
            }
        }, 60);
    }

    /**
     * Dispatches on the request code; any result code other than RESULT_CANCELED counts as
     * success, and every exception ends in a report, never a message to Unity.
     */
    public static void postOnActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
            // A cancelled capture, pick or crop sends nothing to Unity.
            if (resultCode != Activity.RESULT_CANCELED) {
                // Camera result: the photo is already in mTempFile, so it goes straight to crop or
                // to the original-size path.
                if (requestCode == 11) {
                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "onActivityResult, requestCode: AndroidUtile.PHOTOHRAPH");
                    if (mDisableCrop) {
                        onGetOriginPhoto();
                    } else {
                        startPhotoZoom(mTempUri);
                    }
                }
                if (requestCode == 12) {
                    // The gallery returns a content URI; its bytes are copied into mTempFile so
                    // the crop and original-size paths always read the same local file.
                    if (data != null) {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "onActivityResult, requestCode: AndroidUtile.PHOTOZOOM");
                        Uri uri = data.getData();

                        // mTempFile is null when no photo has been taken since the class loaded,
                        // so it is created here; otherwise the existing file is reused and
                        // overwritten.
                        if(mTempFile == null) {
                            mTempFile = MediaUtil.createNewFile(mSaveDir, "temp_image.jpg");
                            mTempUri = AndroidUtile.GetFileUri(mActivity, mTempFile);
                        }
                        MediaUtil.copyFile(mActivity, uri, mTempUri);
                        if (mDisableCrop) {
                            onGetOriginPhoto();
                        } else {
                            startPhotoZoom(mTempUri);
                        }
                    } else {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "onActivityResult, requestCode: AndroidUtile.PHOTOZOOM, data is null");
                        reportException("SDKImgHelper", "postOnActivityResult", "data is null");
                        return;
                    }
                }
                // Crop result: writes the square image as sdk_image.jpg and sends its path to
                // Unity through OnGetImage.
                if (requestCode == 13) {
                    // The path sent to Unity is built by hand from mSaveDir and the file name
                    // rather than taken from tempSave.
                    String strpath = mSaveDir + File.separator + SAVE_FILE_NAME;
                    File tempSave = MediaUtil.createNewFile(mSaveDir, SAVE_FILE_NAME);
                    if (mCropHDImage) {
                        // With HD on, the normal image is decoded from the crop URI at 150 by 150
                        // and saved as JPEG, while the full crop is copied below as the HD file.
                        Bitmap bitmap = MediaUtil.getBitmapFromUri(mActivity, mCropFileUri, 150, 150);
                        //以 JPEG 格式保存
                        MediaUtil.saveBitmapToFile(bitmap, tempSave);
                    } else {
                        // Without HD the crop output is copied as is, since the cropper was asked
                        // for mCropSize pixels per side.
                        MediaUtil.copyFile(mCropFile, tempSave);

                        if (Utile.isDebug()) {
                            File test11 = new File(strpath);
                            Utile.LogError(TAG, "postOnActivityResult_AndroidUtile.PHOTORESULT, path:" + strpath + "   exist:" + test11.exists() + "  length:" + test11.length());
                            Utile.LogError(TAG, "postOnActivityResult_AndroidUtile.PHOTORESULT, path:" + mCropFile.getAbsolutePath() + "   exist:" + mCropFile.exists() + "  length:" + mCropFile.length());
                        }
                    }
                    // Both messages are posted to the UI thread in this order, so Unity receives
                    // OnGetImage before OnGetHDImage.
                    sendMessage2Unity(mGameObjectName, "OnGetImage", strpath);

                    //如果是高清图，需要额外输出一张高清截图
                    if (mCropHDImage) {
                        String strpath1 = mSaveDir + File.separator + SAVE_HDFILE_NAME;
                        File hdFile = MediaUtil.createNewFile(mSaveDir, SAVE_HDFILE_NAME);
                        MediaUtil.copyFile(mCropFile, hdFile);
                        sendMessage2Unity(mGameObjectName, "OnGetHDImage", strpath1);
                    }
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onActivityResult, Exception: " + e.toString());

            reportException("SDKImgHelper", "onActivityResult", e.toString());
        }
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    private static void startPhotoZoom(Uri uri) {
        // A fresh crop output file and URI are set up for every crop, so request 13 always reads
        // the file created here.
        try {
            mCropFile = MediaUtil.createNewFile(mSaveDir, "crop_image.jpg");
            mCropFileUri = AndroidUtile.GetFileUri(mActivity, mCropFile);
            Intent intent = new Intent("com.android.camera.action.CROP");

            // From Android N the intent also carries read and write grant flags for the URIs it
            // holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropFileUri);

            // crop为true是设置在开启的intent中设置显示的view可以剪裁
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX and outputY ask for an mCropSize square, e.g. 150 by 150 by default.
            intent.putExtra("outputX", mCropSize);
            intent.putExtra("outputY", mCropSize);
            // return-data false asks the cropper to write to EXTRA_OUTPUT instead of returning a
            // bitmap in the intent, which is why request 13 reads mCropFile.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            // Both the source and the output URI are granted to every app that can crop, since the
            // chooser may pick any of them.
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.grantUriPermission(packageName, mCropFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "startPhotoZoom, mCropFileUri: " + mCropFileUri);

            final Intent chooserIntent = intent;
            // Launch errors here are only logged in debug builds and are not reported, unlike in
            // TakePhoto and OpenAlbum.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // 13: 裁剪结果
                        mActivity.startActivityForResult(Intent.createChooser(chooserIntent, "Crop"), 13);
                    } catch (Throwable throwable) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "startPhotoZoom, startActivityForResult, error: " + throwable.toString());
                    }
                }
            });

        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "startPhotoZoom, error: " + e.toString());
            reportException("SDKImgHelper", "startPhotoZoom", e.toString());
        }

    }

    /**
     * 直接使用原始大小
     *
     */
    private static void onGetOriginPhoto() {
        // Runs on its own thread because it decodes and may rescale a full-size image.
        new Thread(new Runnable() {
            public void run() {
                try {

                    // The original is first copied to a backup file, and both the size check and
                    // the output read from that copy, so a later pick that overwrites mTempFile
                    // doesn't change it.
                    File backupFile = MediaUtil.createNewFile(mSaveDir, SAVE_ORIGIN_BACKUP_NAME);
                    MediaUtil.copyFile(mTempFile, backupFile);
                    File tempSave = MediaUtil.createNewFile(mSaveDir, SAVE_ORIGIN_NAME);
                    String bPath = backupFile.getAbsolutePath();
                    String path = tempSave.getAbsolutePath();

                    // The limit is the longer side of the device screen, taken from the system
                    // display metrics.
                    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                    int rectHeight = dm.heightPixels;
                    int rectWidth = dm.widthPixels;
                    int rectMax = Math.max(rectHeight, rectWidth);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds fills outWidth and outHeight without decoding any pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(bPath, options);
                    int imgHeight = options.outHeight;
                    int imgWidth = options.outWidth;
                    int imgMax = Math.max(imgHeight, imgWidth);
                    // Example: on a 1080x2340 screen with a 4000x3000 photo, imgMax 4000 exceeds
                    // 2340, so radio = 2340/4000*1.0 = 0.585 and the target is 1755 high by 2340
                    // wide; with mScale 0.5 it becomes 0.2925. An image whose longer side fits the
                    // screen is copied unchanged and mScale is ignored.
                    if (imgMax > rectMax){
                        float radio = rectMax/ (imgMax*1.0f)*mScale;//缩放比例
                        // Height is passed before width here, and the float products are truncated
                        // toward zero.
                        Bitmap bitmap1 = MediaUtil.getBitmapFromPath(bPath, (int)(imgHeight*radio), (int)(imgWidth*radio));
                        MediaUtil.saveBitmapToFile(bitmap1, tempSave);
                    } else{
                        MediaUtil.copyFile(backupFile, tempSave);
                    }

                    // Unity receives both paths in one string, the backup first and the resized
                    // output second, split by a newline.
                    path = bPath + "\n" + path;
                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "onGetOriginPhoto, path:" + path);

                    sendMessage2Unity(mGameObjectName, "OnGetOriginImage", path);
                } catch (Exception e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "onGetOriginPhoto, error: " + e.toString());
                    reportException("SDKImgHelper", "onGetOriginPhoto", e.toString());
                }
            }
        }).start();
    }

    /**
     * 上报java android层面异常
     *
     * @param reportLine
     * @param reportFunction
     * @param msg
     */
    private static void reportException(final String reportLine, final String reportFunction, final String msg) {
        // The activity is read once so the runnable uses the same one; with no activity the report
        // is dropped.
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The reporter is reached by reflection; if the class or its methods can't be
                    // found or the call throws, the error is swallowed and nothing else happens.
                    Class<?> clazz = Class.forName("com.privotix.unityplugin.JavaExceptionReport");
                    java.lang.reflect.Method mGetInstance = clazz.getMethod("getInstance");
                    Object obj = mGetInstance.invoke(null);//静态方法

                    // Report takes three strings: a location tag, the function name and the
                    // message.
                    java.lang.reflect.Method mReport = clazz.getMethod("Report", String.class, String.class, String.class);
                    mReport.invoke(obj, reportLine, reportFunction, msg);
                } catch (Throwable e) {
                    // 上报失败时忽略
                }
            }
        });

    }

    /**
     * 消息发送到unity，只支持string消息发送
     * @param targetObjectName
     * @param methodName
     * @param sendMessage
     */
    private static void sendMessage2Unity(final String targetObjectName, final String methodName, final String sendMessage){
        // The activity is read once; with none, the message is dropped silently.
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Any error from UnityBridge.sendMessage is ignored, so callers never learn of
                    // a failed send.
                    UnityBridge.sendMessage(targetObjectName, methodName, sendMessage);
                } catch (Throwable e) {
                    // 发送失败时忽略
                }
            }
        });
    }

    /**
     * 将视频第一帧图像保存到视频所在目录
     * @param videoPath   视频路径
     * @param imgName     保存名
     */
    public static void BitmapcreateImage(String videoPath, String imgName) {
        // Does nothing when the video file is missing; nothing is returned either way.
        File file = new File(videoPath);
        if (file.exists()) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(file.getAbsolutePath());
            Bitmap bitmap = media.getFrameAtTime();
            // A null frame skips saving, but the retriever is still released below.
            if (bitmap != null) {
                try {
                    // The image is saved in the video's own folder, which exists because the video
                    // does, so mkdirs normally has nothing to do.
                    String fpathParent = file.getParent();
                    File parentDir = new File(fpathParent);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    File imageFile = new File(fpathParent, imgName);
                    // An existing file with the same name is replaced; JPEG quality 100 is the
                    // highest setting.
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Recycling in finally frees the frame's pixels even when writing fails.
                        bitmap.recycle();
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            try {
                // The retriever is released after every attempt that got past setDataSource.
                media.release();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * 获取指定时间帧的视频截图并保存到视频所在目录
     * @param videoPath
     * @param imgName
     * @param time  时间（毫秒）
     */
    public static void BitmapFrameImage(String videoPath, String imgName,int time) {
        File file = new File(videoPath);
        if (file.exists()) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(file.getAbsolutePath());
            // time is in milliseconds and getFrameAtTime takes microseconds, so it is multiplied
            // by 1000 in long arithmetic, so the product fits for any int time.
            // OPTION_CLOSEST picks the frame nearest that time, not only a key frame.
            Bitmap bitmap = media.getFrameAtTime(time*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap != null) {
                try {
                    String fpathParent = file.getParent();
                    File parentDir = new File(fpathParent);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    File imageFile = new File(fpathParent, imgName);
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        bitmap.recycle();
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            try {
                media.release();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * 将视频第一帧图像保存到视频所在目录
     * @param videoPath   视频路径
     * @param imgName     保存名
     * @param width       压缩后的图片最大边长
     */
    public static void BitmapcreateImage(String videoPath, String imgName, int width) {
        File file = new File(videoPath);
        if (file.exists()) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(file.getAbsolutePath());
            Bitmap bitmap = media.getFrameAtTime();
            if (bitmap != null) {
                // The longer side is shrunk to width: a 1920x1080 frame with width 480 gives scale
                // 0.25 and 480x270. A frame already within width keeps scale 1, and so does a
                // square frame, since neither branch runs when the sides are equal.
                float scale = 1.0f;
                final int OriWidth = bitmap.getWidth();
                final int OriHeight = bitmap.getHeight();
                if (OriWidth > OriHeight && OriWidth > width){
                    scale = (float)width/(float)OriWidth;
                }
                else if (OriHeight > OriWidth && OriHeight > width){
                    scale = (float)width/(float)OriHeight;
                }
                final int TargetWidth = (int)(OriWidth * scale);
                final int TargetHeight = (int)(OriHeight * scale);
                // Filtering is on for a smoother downscale.
                Bitmap bitmapNew =  Bitmap.createScaledBitmap(bitmap,TargetWidth,TargetHeight,true);

                try {
                    String fpathParent = file.getParent();
                    File parentDir = new File(fpathParent);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    File imageFile = new File(fpathParent, imgName);
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Both the source frame and the scaled copy are recycled after the write.
                    try {
                        bitmap.recycle();
                        bitmapNew.recycle();
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            try {
                media.release();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * 获取指定时间帧的视频截图并保存到视频所在目录
     * @param videoPath
     * @param imgName
     * @param time       时间（毫秒）
     * @param width      压缩后的图片最大边长
     */
    public static void BitmapFrameImage(String videoPath, String imgName,int time, int width) {
        File file = new File(videoPath);
        if (file.exists()) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(file.getAbsolutePath());
            // Same millisecond to microsecond conversion, in long arithmetic, as in the three-argument
            // BitmapFrameImage.
            Bitmap bitmap = media.getFrameAtTime(time*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap != null) {
                // Same longer-side rule as the three-argument BitmapcreateImage: e.g. a 720x1280
                // portrait frame with width 320 gives scale 0.25 and 180x320.
                float scale = 1.0f;
                final int OriWidth = bitmap.getWidth();
                final int OriHeight = bitmap.getHeight();
                if (OriWidth > OriHeight && OriWidth > width){
                    scale = (float)width/(float)OriWidth;
                }
                else if (OriHeight > OriWidth && OriHeight > width){
                    scale = (float)width/(float)OriHeight;
                }
                final int TargetWidth = (int)(OriWidth * scale);
                final int TargetHeight = (int)(OriHeight * scale);
                Bitmap bitmapNew =  Bitmap.createScaledBitmap(bitmap,TargetWidth,TargetHeight,true);
                try {
                    String fpathParent = file.getParent();
                    File parentDir = new File(fpathParent);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    File imageFile = new File(fpathParent, imgName);
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        bitmap.recycle();
                        bitmapNew.recycle();
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            try {
                media.release();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
    }
}
