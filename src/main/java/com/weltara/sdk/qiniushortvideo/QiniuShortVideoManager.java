/*
 * Bridges Unity calls to the QiniuShortVideo singleton and sends results back with
 * UnitySendMessage to the GameObject named in Init. Init has to come first with a non-empty name,
 * because every callback checks mGameObjectName and quietly sends nothing while it is empty.
 * Results are JSON strings built from maps, and most use a "msg" status: "1" for success, "0" for
 * canceled, "-1" for failed. Screen recording runs as ReqeustScreenCapture, then
 * StartRecordScreen, then StopRecordScreen, with one shared state listener. Video composition, on
 * success, reads metadata from the output file, writes a JPEG thumbnail next to it, and reports
 * both.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.qiniu.pili.droid.shortvideo.PLScreenRecordStateListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class QiniuShortVideoManager {

    private static final String TAG = "QiniuShortVideoManager";
    /**
     * An empty name means there is no receiver. Init replaces it only with a non-empty name, so a
     * later Init with null or "" keeps the earlier one.
     */
    private static String mGameObjectName = "";
    /**
     * Starts as true, so calls are logged until SetDebug(false) is called.
     */
    private static boolean mDebug = true;

    /**
     * Built on the first StartRecordScreen and reused by every later recording.
     */
    private static PLScreenRecordStateListener mScreenRecordStateListener;

    public static void SetDebug(boolean debug) {
        mDebug = debug;
        QiniuShortVideo.setDebug(mDebug);
    }

    /*
    * 初始化
    * gameObjectName: 工程中的GameObject的名字
    * parametersJson: json, 仅用于日志
    * */
    public static void Init(Activity activity, String gameObjectName, String parametersJson) {
        if(mDebug) {
            Log.d(TAG, "Init, gameObjectName: " + gameObjectName + ", parametersJson: " + parametersJson);
        }
        if(gameObjectName != null && !gameObjectName.isEmpty()) {
            mGameObjectName = gameObjectName;
        }
        // The library is initialised even when no GameObject name was given.
        QiniuShortVideo.getInstance().init(activity);
    }

    public static void SetNotificationParams(String nTitle, String nContent){
        QiniuShortVideo.getInstance().setNotificationParams(nTitle, nContent);
    }

    public static void ReqeustScreenCapture(Activity activity) {
        QiniuShortVideo.getInstance().reqeustScreenCapture(activity, new QiniuShortVideo.RequestScreenPermissionListener() {
            @Override
            public void onResult(boolean granted) {
                if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // The grant result reaches Unity as the string "true" or "false".
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordScreenPermission", String.valueOf(granted));
                }
            }
        });
    }

    /*
    * 开始录屏
    * filePath: String, 录屏文件路径
    * parametersJson: 字符串, JSON格式
    * */
    public static void StartRecordScreen(String filePath, String parametersJson) {
        if(mDebug) {
            Log.d(TAG, "StartRecordScreen, filePath: " + filePath + ", parametersJson: " + parametersJson);
        }
        // A missing path returns without telling Unity anything.
        if(filePath == null || filePath.isEmpty()) {
            return;
        }
        // The listener reads mGameObjectName each time it fires, so a later Init sends events from
        // a listener built earlier to the new GameObject.
        if(mScreenRecordStateListener == null){
            mScreenRecordStateListener = new PLScreenRecordStateListener() {
                @Override
                public void onError(int i) {
                    if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        Map<String, String> result = new HashMap<>();
                        result.put("errorCode", String.valueOf(i));
                        // The library supplies only a numeric code, so the message text is always
                        // the same; code 5 sends errorCode "5" with errorMsg "Unknown error".
                        result.put("errorMsg", "Unknown error");
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordError", ConvertJson(result));
                    }
                }

                @Override
                public void onReady() {
                    if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordReady", "");
                    }
                }

                @Override
                public void onRecordStarted() {
                    if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordStarted", "");
                    }
                }

                @Override
                public void onRecordStopped() {
                    if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordStopped", "");
                    }
                }
            };

        }
        QiniuShortVideo.getInstance().startRecordScreen(filePath, parametersJson, mScreenRecordStateListener);
    }

    /*
    * 停止录屏, 并停止前台服务
    * */
    public static void StopRecordScreen() {
        QiniuShortVideo.getInstance().stopRecordScreen();
        // Recording is stopped first, then the foreground service started for the capture.
        QiniuShortVideo.getInstance().stopRecordScreenForegroundService();
    }

    /*
    * 获取相册中的视频, 目前总是返回空列表
    * collectionPath: String, 相册集合路径
    * */
    public static void GetVideosByCollectionName(String collectionPath) {
        if(mDebug) {
            Log.d(TAG, "GetVideosByCollectionName, collectionPath: " + collectionPath);
        }
        if(collectionPath == null || collectionPath.isEmpty()) {
            return;
        }
        if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            // The list makes this go through ConvertJsonObject, where JSONObject turns it into an
            // array, so Unity gets {"msg":"1","data":[]}.
            result.put("msg", String.valueOf(1));
            ArrayList<Object> videos = new ArrayList<>();
            result.put("data", videos);

            UnityPlayer.UnitySendMessage(mGameObjectName, "onGetVideos", ConvertJsonObject(result));
        }
    }

    /*
    * 删除视频, 目前不删除文件, 只回调成功
    * filePath: String, 文件路径
    * */
    public static void DeleteVideo(String filePath) {
        if(mDebug) {
            Log.d(TAG, "DeleteVideo, filePath: " + filePath);
        }
        // The path is only logged; the success message does not depend on it.
        if(mGameObjectName != null && !mGameObjectName.isEmpty()) {
            Map<String, String> result = new HashMap<>();
            result.put("msg", String.valueOf(1));
            UnityPlayer.UnitySendMessage(mGameObjectName, "onDeleteSuccess", ConvertJson(result));
        }
    }

    /*
    * 按时间数组合成视频
    * filePath: String, 源视频路径
    * times: String, 用;分割
    * outputFilePath: String, 视频输出路径
    * parametersJson: 字符串, JSON格式
    * */
    public static void GenerateCompositionVideoWithTimeArray(String filePath, String times, String outputFilePath, String parametersJson){
        if(mDebug)
        {
            Log.d(TAG, "GenerateCompositionVideoWithTimeArray, filePath: "+ filePath
                    +", times: "+times +
                    ", outputFilePath: " + outputFilePath + "parametersJson: "+parametersJson);
        }
        if(filePath == null || filePath.isEmpty())
        {
            return;
        }
        // Empty times return without any callback, like an empty source path.
        if(times == null || times.isEmpty())
        {
            return;
        }
        //分割字符串
        String[] arrays = times.split(";");

        // times such as "1.5;3" arrive here already split into {"1.5", "3"}. They are not parsed
        // in this class, and split drops trailing empty pieces, so "1.5;" gives only {"1.5"}.
        final String finalOutputFilePath = outputFilePath;
        QiniuShortVideo.getInstance().generateCompositionVideoWithTimeArray(filePath, arrays, outputFilePath, parametersJson, new QiniuShortVideo.VideoGenerateListener() {
            @Override
            public void onProgress(float progress) {
                // Progress goes out as text, for example 0.5f becomes "0.5".
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideoProgress", String.valueOf(progress));
                }
            }
            @Override
            public void onSucceeded(String json) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    if (json == null) {
                        json = "";
                    }

                    // 获取视频信息
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    File originFile = new File(finalOutputFilePath);
                    // A missing output file is reported through this listener's own onFailed, so
                    // Unity receives msg "-1" with "ErrorCode: -3".
                    if(!originFile.exists()){
                        releaseRetriever(media);
                        onFailed(-3);
                        return;
                    }
                    String parentPath = originFile.getParent();
                    String currentPath = originFile.getName();

                    media.setDataSource(originFile.getAbsolutePath());

                    // The duration is in milliseconds, as a string; either value may be null when
                    // the file lacks that metadata.
                    String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String date = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    releaseRetriever(media);
                    // File size in bytes, written as decimal text.
                    String filesize = Long.toString(originFile.length());

                    // The thumbnail keeps the full output name and adds ".jpg", so clip.mp4 gives
                    // clip.mp4.jpg in the same folder, and thumbPath below is built the same way
                    // to point at it.
                    BitmapcreateImage(finalOutputFilePath, currentPath + ".jpg");

                    String thumbName = currentPath + ".jpg";

                    String thumbPath = parentPath + "/" + thumbName;

                    Log.d(TAG, ", parentPath: " + parentPath + ", duration: " +duration+", date: " +date + "filesize: "+filesize+"thumbPath: "+thumbPath+"thumbName: "+thumbName);
                    Map<String, String> result = new HashMap<>();
                    result.put("msg", String.valueOf(1));
                    // On success this field carries the library's JSON string rather than an
                    // error.
                    result.put("errorMsg", json);
                    Map<String, String> data = new HashMap<>();
                    data.put("fileSize", filesize);
                    data.put("modificationDate", date);
                    data.put("duration", duration);
                    data.put("thumbName", thumbName);
                    data.put("thumbPath", thumbPath);
                    data.put("originalFilename", finalOutputFilePath);
                    data.put("fileName", finalOutputFilePath);
                    data.put("filePath", finalOutputFilePath);
                    // data is stored as a JSON string inside the outer object, not as a nested
                    // object, so Unity has to parse it a second time.
                    result.put("data", ConvertJson(data));
                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(result));
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // For example code -3 becomes "ErrorCode: -3"; data is then the string "{}".
                    String errorMsg = "ErrorCode: " + String.valueOf(errorCode);
                    Map<String, String> result = new HashMap<>();
                    result.put("msg", String.valueOf(-1));
                    result.put("errorMsg", errorMsg);
                    Map<String, String> data = new HashMap<>();
                    result.put("data", ConvertJson(data));
                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(result));
                }
            }

            @Override
            public void onCanceled() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    Map<String, String> result = new HashMap<>();
                    // A canceled result has no data key at all.
                    result.put("msg", String.valueOf(0));
                    result.put("errorMsg", "Canceled");
                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(result));
                }
            }
        });
    }

    /**
     * Only forwards to the library; this method sends nothing to Unity itself.
     */
    public static void GenerateCompositionVideoWithTimeArrayForNewPlayer(String filePath, int type, String outputFilePath, String parametersJson){
        QiniuShortVideo.getInstance().generateCompositionVideoWithTimeArrayForNewPlayer(filePath,type,outputFilePath,parametersJson);
    }

    /**
     * Saves one frame of the video at originPath as a JPEG at quality 100, under name, in the same
     * directory. If the source is missing or no frame comes back, nothing is written. Write errors
     * are printed and not rethrown, and the retriever is released on every path.
     */
    public static void BitmapcreateImage(String originPath,String name) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();

        File tempFile = new File(originPath);
        if(tempFile.exists()) {
            media.setDataSource(tempFile.getAbsolutePath());
            Bitmap bitmap = media.getFrameAtTime();
            if (null != bitmap) {
                try {
                    String destDir = tempFile.getParent();
                    //创建目录
                    File file = new File(destDir);
                    // This folder is the parent of a file that exists, so mkdirs matters only if
                    // it has vanished in between.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    //创建文件
                    File imageFile = new File(destDir, name);
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // finally closes the stream even when compress or flush throws, and the outer
                    // catch then takes the error.
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        releaseRetriever(media);
    }

    /**
     * An error from release is printed and swallowed, so callers carry on building their result.
     */
    private static void releaseRetriever(MediaMetadataRetriever media) {
        try {
            media.release();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Any failure, and a null string, comes back as "", so UnitySendMessage always gets a string.
     */
    private static String ConvertJson(Map<String, String> map) {
        String ret = "";
        try{
            JSONObject jsonObject = new JSONObject(map);
            ret = jsonObject.toString();
        } catch (Throwable e) {
            if(mDebug) {
                Log.e(TAG, "ConvertJson, Map, Throwable: " + e.toString());
            }
            ret = "";
        }
        return ret != null ? ret : "";
    }

    /**
     * Same as ConvertJson but takes Object values, which lets lists become JSON arrays; the error
     * log text is the same.
     */
    private static String ConvertJsonObject(Map<String, Object> map) {
        String ret = "";
        try{
            JSONObject jsonObject = new JSONObject(map);
            ret = jsonObject.toString();
        } catch (Throwable e) {
            if(mDebug) {
                Log.e(TAG, "ConvertJson, Map, Throwable: " + e.toString());
            }
            ret = "";
        }
        return ret != null ? ret : "";
    }
}
