/*
 * Wraps a short-video SDK in a lazily created singleton that records the screen and cuts clips out
 * of recorded files. init stores the Activity and sets up the SDK environment, and the recorder
 * start and stop methods return early until that has succeeded. Screen recording runs in two
 * stages: startRecordScreen(path, json, listener) builds and prepares a recorder and asks for
 * capture consent. The host activity's result then goes through the static onActivityResult, which
 * either starts the recorder directly or, on Android Q and later, packs the result into a
 * foreground-service intent. Clip generation reads the file duration, turns times into ranges for
 * the SDK composer, and reports through VideoGenerateListener, or, in the new-player variant,
 * composes chunk after chunk on a worker thread.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qiniu.pili.droid.shortvideo.PLMediaFile;
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting;
import com.qiniu.pili.droid.shortvideo.PLScreenRecordStateListener;
import com.qiniu.pili.droid.shortvideo.PLScreenRecorder;
import com.qiniu.pili.droid.shortvideo.PLScreenRecorderSetting;
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer;
import com.qiniu.pili.droid.shortvideo.PLShortVideoEnv;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoRange;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class QiniuShortVideo {
    private static final String TAG = "QiniuShortVideo";

    /**
     * Request code for the system capture-consent dialog launched by reqeustScreenCapture; the
     * static onActivityResult matches on it to decide that the result goes to
     * RequestScreenPermissionListener rather than to the recorder.
     */
    private static final int REQUEST_SYSTEM_RECORD_SCREEN = 8500;

    /**
     * Static, so one flag covers the singleton; it gates most logging, but a few log lines in the
     * new-player path print regardless of it.
     */
    private static boolean mDebug = false;

    public static void setDebug(boolean enable) {
        mDebug = enable;
    }

    private static QiniuShortVideo mInstance = null;

    /**
     * Creates the instance on first use with a plain null check and no locking; the static
     * onActivityResult also goes through here, so activity results reach the same object that set
     * up the recording.
     */
    public static QiniuShortVideo getInstance() {
        if(mInstance == null) {
            mInstance = new QiniuShortVideo();
        }
        return mInstance;
    }

    private QiniuShortVideo() {

    }

    /**
     * Set once by the first successful init and used as the Context for the recorder, composers,
     * encode settings and the service intent; reqeustScreenCapture falls back to it when given a
     * null activity.
     */
    private Activity mActivity = null;

    /**
     * Becomes true only after PLShortVideoEnv.init returns without throwing and is never reset, so
     * a later init with a different activity is ignored and the first activity stays in use.
     */
    private boolean mIsInitialized = false;

    public void init(Activity activity) {
        if(mIsInitialized) {
            if(mDebug) {
                Log.w(TAG, "init, initialized");
            }
            return;
        }

        // Any Throwable from the SDK setup leaves mIsInitialized false, so a later init call can
        // try again.
        try {
            PLShortVideoEnv.init(activity.getApplicationContext());

            mActivity = activity;

            mIsInitialized = true;
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Replaced on every reqeustScreenCapture call and read by the static onActivityResult when
     * request code 8500 comes back; only the most recent caller is told the outcome.
     */
    private RequestScreenPermissionListener mRequestScreenPermissionListener = null;

    /**
     * The consent result is delivered to the activity's onActivityResult, and reaches the listener
     * only if the host forwards it to the static onActivityResult below.
     */
    public void reqeustScreenCapture(Activity activity, RequestScreenPermissionListener requestScreenPermissionListener) {
        if(activity == null) {
            activity = mActivity;
        }

        // Stored before launching, so even if the launch below throws, the earlier listener has
        // already been replaced.
        mRequestScreenPermissionListener = requestScreenPermissionListener;

        // If both the argument and mActivity are null, the resulting exception is caught here and
        // only logged; the listener is then never called.
        try {
            MediaProjectionManager mpManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(mpManager.createScreenCaptureIntent(), REQUEST_SYSTEM_RECORD_SCREEN);
        } catch (Throwable t) {
            if(mDebug) {
                Log.e(TAG, "reqeustScreenCapture, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Non-null from the first stage of startRecordScreen until stopRecordScreen; while it is set,
     * further calls to startRecordScreen(path, json, listener) do nothing, and it is the object
     * the second stage starts.
     */
    private PLScreenRecorder mScreenRecorder = null;

    /**
     * First stage of recording: builds, configures and prepares the recorder, then asks the system
     * for capture consent, whose result must come back through the static onActivityResult before
     * recording starts.
     */
    public void startRecordScreen(String filePath, String parametersJson, PLScreenRecordStateListener screenRecordStateListener) {
        if(!mIsInitialized) {
            if(mDebug) {
                Log.w(TAG, "startRecordScreen, not initialized");
            }
            return;
        }

        if(mScreenRecorder == null) {
            mScreenRecorder = new PLScreenRecorder(mActivity);

            // The state listener is attached only when the recorder is created, so a listener
            // passed while a recorder already exists is ignored.
            mScreenRecorder.setRecordStateListener(screenRecordStateListener);

            PLScreenRecorderSetting screenRecorderSetting = new PLScreenRecorderSetting();
            // Stays null, and prepare gets no microphone setting, when isNewPlayerVideo is true or
            // when parsing throws before that point.
            PLMicrophoneSetting microphoneSetting = null;
            try {
                // getInt throws on a missing or non-numeric key, and the empty catch below
                // swallows it. Because all four reads come before the settings are applied, a
                // missing RecordBitrate, for example, means no file, size, dpi or fps is set at
                // all.
                JSONObject parametersJSONObject = new JSONObject(parametersJson);

                DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
                int width = (int) parametersJSONObject.getInt("RecordWidth");
                int height = (int) parametersJSONObject.getInt("RecordHeight");
                int fps = (int) parametersJSONObject.getInt("RecordFps");
                int dpi = metrics.densityDpi;

                // If either dimension is zero or negative, both are replaced by the screen size;
                // for example RecordWidth 0 and RecordHeight 720 on a 1080x2340 display records at
                // 1080x2340.
                if (width <= 0 || height <= 0) {
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                }

                int bitrate = (int) parametersJSONObject.getInt("RecordBitrate");

                // Input audio is turned off on the recorder setting itself; any audio source is
                // supplied separately through the microphone setting passed to prepare.
                screenRecorderSetting.setRecordFile(filePath)
                        .setInputAudioEnabled(false)
                        .setSize(width, height)
                        .setDpi(dpi)
                        .setFps(fps);

                // The bitrate value is in units of 1024 bits per second, so 2000 becomes 2048000;
                // zero or negative leaves the SDK's default bitrate.
                if (bitrate > 0) {
                    screenRecorderSetting.setEncodingBitrate(bitrate * 1024);
                }

                // optBoolean yields false when the key is absent, so by default a microphone
                // setting is created.
                final boolean isNewPlayerVideo = parametersJSONObject.optBoolean("isNewPlayerVideo");
                if (!isNewPlayerVideo) {
                    microphoneSetting = new PLMicrophoneSetting();
                }

                if (mDebug) {
                    Log.d(TAG, "startRecordScreen, width: " + width + ", height: " + height + ", dpi: " + dpi + ", fps: " + fps + ", bitrate: " + bitrate + " * 1024, filePath: " + filePath);
                }
            } catch (Throwable t) {}

            // Removes any file already at the target path before prepare; a failed delete is
            // ignored and recording goes on.
            try {
                final File file = new File(filePath);
                file.delete();
            } catch (Throwable t) {}

            // prepare has to come before requestScreenRecord; the consent result is then handled
            // by the static onActivityResult, which finishes the start.
            mScreenRecorder.prepare(screenRecorderSetting, microphoneSetting);

            mScreenRecorder.requestScreenRecord();
        } else {
            if(mDebug) {
                Log.d(TAG, "startRecordScreen, mScreenRecorder is not null");
            }
        }
    }

    /**
     * Second stage: returns false and starts nothing when init has not succeeded, when no recorder
     * was prepared, or when the SDK rejects the activity result; it starts recording only when the
     * SDK reports ready.
     */
    public boolean startRecordScreen(int requestCode, int resultCode, Intent data) {
        if(!mIsInitialized) {
            if(mDebug) {
                Log.w(TAG, "startRecordScreen, not initialized");
            }
            return false;
        }

        if(mScreenRecorder == null) {
            if(mDebug) {
                Log.w(TAG, "startRecordScreen, mScreenRecorder is null");
            }
            return false;
        }

        final boolean isReady = mScreenRecorder.onActivityResult(requestCode, resultCode, data);

        if(mDebug) {
            Log.d(TAG, "startRecordScreen, isReady: " + isReady);
        }

        if (isReady) {
            mScreenRecorder.start();
        }

        return isReady;
    }

    /**
     * Title and text for the foreground-service notification; they are read when the service
     * intent is built, so setNotificationParams only affects recordings whose consent result
     * arrives after the call.
     */
    private String nTitle = "title";

    private String nContent = "content";

    public void setNotificationParams(String title, String content) {
        nTitle = title;
        nContent = content;
    }

    /**
     * Kept after starting the service so stopRecordScreenForegroundService can stop the same
     * service; it is not cleared afterwards.
     */
    private Intent recordScreenServiceIntent;

    /**
     * Packs the request code, result code, result data and notification texts into extras; only
     * the Android Q and later branch of onActivityResult calls it, and startForegroundService
     * itself needs API 26.
     */
    private void startRecordScreenForegroundService(int requestCode, int resultCode, Intent data) {
        recordScreenServiceIntent = new Intent(mActivity, RecordScreenService.class);
        recordScreenServiceIntent.putExtra("requestCode", requestCode);
        recordScreenServiceIntent.putExtra("resultCode", resultCode);
        recordScreenServiceIntent.putExtra("data", data);
        recordScreenServiceIntent.putExtra("n_title", nTitle);
        recordScreenServiceIntent.putExtra("n_content", nContent);
        mActivity.startForegroundService(recordScreenServiceIntent);
    }

    /**
     * Does nothing when no service has been started, since there is no intent to stop.
     */
    protected void stopRecordScreenForegroundService() {
        if (recordScreenServiceIntent == null) {
            return;
        }
        mActivity.stopService(recordScreenServiceIntent);
    }

    /**
     * Stops the recorder and drops it, so the next startRecordScreen builds a new recorder with
     * fresh settings and listener; it does not stop the foreground service.
     */
    public void stopRecordScreen() {
        if(!mIsInitialized) {
            if(mDebug) {
                Log.w(TAG, "stopRecordScreen, not initialized");
            }
            return;
        }

        if(mScreenRecorder == null) {
            if(mDebug) {
                Log.w(TAG, "stopRecordScreen, mScreenRecorder is null");
            }
            return;
        }

        if(mDebug) {
            Log.d(TAG, "stopRecordScreen");
        }

        mScreenRecorder.stop();
        mScreenRecorder = null;
    }

    /**
     * Read by the save listener at callback time, not captured, so a later call to
     * generateCompositionVideoWithTimeArray redirects callbacks of a composition that is still
     * running to the newer listener.
     */
    private VideoGenerateListener mVideoGenerateListener = null;

    /**
     * State of the chunking loop, shared between the worker threads and the save listener; each
     * worker resets all of it after waiting for its predecessor.
     */
    long npStartTimeMS = 0;
    long npEndTimeMS = 0;
    int npVideoPage = 0;
    long durationMS = 0;
    int npTimePerFile = 10;
    /**
     * Written by the save listener callbacks and polled by the worker loop, which may run on
     * different threads; volatile makes the cleared flag visible to the loop.
     */
    volatile boolean isRuningComposition = false;
    String npParametersJson;
    /**
     * The most recently started chunking worker; the next call captures it so its own worker can
     * join it first.
     */
    private Thread npThread = null;
    String npInputFilePath;
    String npOutputFilePath;

    /**
     * This splits the input into numbered chunks on a background thread and removes the input once
     * the loop ends. A split requested while an earlier one is running waits for it to end, then
     * resets the shared chunk state. timePerFile under 10 seconds, or an empty path, returns
     * without doing any work.
     */
    public void generateCompositionVideoWithTimeArrayForNewPlayer(final String inputFilePath, final int timePerFile, final String outputFilePath, final String parametersJson) {
        // Logged whether or not debug is on.
        Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer inputFilePath=" + inputFilePath + " timePerFile=" + timePerFile +" outputFilePath=" + outputFilePath + " parametersJson=" + parametersJson);

        if (inputFilePath == null || inputFilePath.isEmpty()) {
            return;
        }
        if (timePerFile < 10) {
            return;
        }
        if (outputFilePath == null || outputFilePath.isEmpty()) {
            return;
        }

        // The duration is read once on the caller's thread and the media file is released right
        // away; only the number is carried into the worker.
        final PLMediaFile mediaFile = new PLMediaFile(inputFilePath);

        final long fileDurationMS = mediaFile.getDurationMs();
        mediaFile.release();

        if (mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer, durationMS: " + fileDurationMS);
        }
        // A zero or negative duration returns before any thread is created, so the input file is
        // not deleted in this case.
        if (fileDurationMS <= 0) {
            Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer too short!!, durationMS: " + fileDurationMS);
            return;
        }

        // Captured before npThread is replaced, so each worker waits for the one started just
        // before it and calls run in the order made. If the join is interrupted, the worker
        // returns without composing anything or deleting its input.
        final Thread previousThread = npThread;
        Thread newThread = new Thread(new Runnable() {
            public void run() {
                if (previousThread != null) {
                    try {
                        previousThread.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Reset only after the join, so the previous worker's positions and paths cannot
                // carry into this run.
                npStartTimeMS = 0;
                npEndTimeMS = 0;
                npTimePerFile = timePerFile;
                npParametersJson = parametersJson;
                npInputFilePath = inputFilePath;
                npOutputFilePath = outputFilePath;
                npVideoPage = 0;
                durationMS = fileDurationMS;
                isRuningComposition = false;
                while (true) {
                    // Ends only once the start has reached the duration and the last composition
                    // has reported back. For example, a 25000 ms file with timePerFile 10 gives
                    // pages 0 to 2 covering 0-10000, 10000-20000 and 20000-25000, and the file is
                    // deleted only after page 2's callback.
                    if (npStartTimeMS >= durationMS && !isRuningComposition) {
                        break;
                    }
                    if (isRuningComposition) {//等待可生成视频
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {

                        }
                    } else {//生成视频
                        npEndTimeMS = npStartTimeMS + (npTimePerFile * 1000);

                        if (npEndTimeMS >= durationMS) {
                            npEndTimeMS = durationMS;
                        }
                        Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer MakeVideo page:" + npVideoPage + " Start:" + npStartTimeMS + "End:" + npEndTimeMS);

                        final JSONObject parametersJSONObject;
                        // Defaults of 1980x720 at 1000 are replaced only when all four Generate
                        // keys are present and positive; GenerateFps takes part in that check but
                        // its value is not applied. A missing key throws and leaves all defaults.
                        int width = 1980;
                        int height = 720;
                        int bitrate = 1000;
                        try {
                            parametersJSONObject = new JSONObject(npParametersJson);
                            if (parametersJSONObject.getInt("GenerateSizeWidth") > 0 && parametersJSONObject.getInt("GenerateSizeHeight") > 0 && parametersJSONObject.getInt("GenerateBitrate") > 0 && parametersJSONObject.getInt("GenerateFps") > 0) {
                                width = parametersJSONObject.getInt("GenerateSizeWidth");
                                height = parametersJSONObject.getInt("GenerateSizeHeight");
                                bitrate = parametersJSONObject.getInt("GenerateBitrate");
                                parametersJSONObject.getInt("GenerateFps");
                            }
                        } catch (Throwable t) {
                        }

                        // A new composer and encode setting are built for each chunk.
                        final PLShortVideoComposer composer = new PLShortVideoComposer(mActivity);
                        final PLVideoEncodeSetting encdingSettings = new PLVideoEncodeSetting(mActivity);
                        encdingSettings.setPreferredEncodingSize(width, height);
                        encdingSettings.setEncodingBitrate(bitrate * 1024);
                        encdingSettings.setHWCodecEnabled(true);

                        // Each chunk is composed from two ranges split at its midpoint, and the
                        // first range starts one second early when the chunk starts after 1000 ms.
                        // Chunk 10000-20000 gives 9000-15000 and 15000-20000; chunk 0-10000 gives
                        // 0-5000 and 5000-10000.
                        List<PLVideoRange> mergeVideoRangeList = new ArrayList<>();
                        PLVideoRange videoRange1 = new PLVideoRange(npInputFilePath);
                        long startTime1TimeMS = npStartTimeMS;
                        long endTime1TimeMS = npStartTimeMS + (npEndTimeMS-npStartTimeMS)/2;
                        if (startTime1TimeMS > 1000) {
                            startTime1TimeMS -= 1000;
                        }
                        videoRange1.setStartTime(startTime1TimeMS);
                        videoRange1.setEndTime(endTime1TimeMS);
                        PLVideoRange videoRange2 = new PLVideoRange(npInputFilePath);
                        videoRange2.setStartTime(endTime1TimeMS);
                        videoRange2.setEndTime(npEndTimeMS);
                        mergeVideoRangeList.add(videoRange1);
                        mergeVideoRangeList.add(videoRange2);
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, videoRange1:" + videoRange1.getStartTime() + "_" + videoRange1.getEndTime() + " videoRange2:" + videoRange2.getStartTime() + "_" + videoRange2.getEndTime());
                        PLVideoSaveListener listener = new PLVideoSaveListener() {
                            @Override
                            public void onSaveVideoSuccess(String path) {
                                if (mDebug) {
                                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess: " + path);
                                }
                                isRuningComposition = false;
                            }

                            @Override
                            public void onSaveVideoFailed(int errorCode) {
                                if (mDebug) {
                                    Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed: " + errorCode);
                                }
                                isRuningComposition = false;
                            }

                            @Override
                            public void onSaveVideoCanceled() {
                                if (mDebug) {
                                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled");
                                }
                                isRuningComposition = false;
                            }

                            @Override
                            public void onProgressUpdate(float progress) {
                                if (mDebug) {
                                    final int iProgress = (int) (progress * 100);
                                    if (iProgress % 25 == 0) {
                                        Log.d(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate: " + iProgress + "%");
                                    }
                                }
                            }
                        };

                        // The output name is the text between the 18-character marker and ".mp4"
                        // in the input path, plus the page number; for example,
                        // .../NEW_PLAYER_VIDEO__abc.mp4 on page 2 gives abc_2. The path needs both
                        // markers, in that order, for this substring to work.
                        int startTag = npInputFilePath.indexOf("NEW_PLAYER_VIDEO__");
                        int endTag = npInputFilePath.indexOf(".mp4");
                        String fileName = npInputFilePath.substring(startTag + 18, endTag) + "_" + npVideoPage;
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, name: " + fileName);

                        // Pages are written as <output>/NewPlayerVideo/<name>_<page>.mp4.
                        String outPut = npOutputFilePath + "/NewPlayerVideo/" + fileName + ".mp4";
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, outPut: " + outPut);
                        // The busy flag is set before starting the composition and cleared by each
                        // listener callback. That makes the loop wait, polling every 50 ms, before
                        // it builds the next chunk.
                        isRuningComposition = true;
                        composer.composeVideoRanges(mergeVideoRangeList, outPut, encdingSettings, listener);

                        // The position advances as soon as the composition is launched; the loop
                        // then waits on the busy flag before building the next chunk from this new
                        // start.
                        npStartTimeMS = npEndTimeMS;
                        npVideoPage++;

                    }
                }
                //remove temp video file
                try{
                    // The input is deleted once the loop ends, whether or not each chunk composed
                    // successfully.
                    File file=new File(npInputFilePath);
                    if(file.exists()){
                        file.delete();
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, deleteFile Success: "+npInputFilePath);
                    }
                }catch(Exception e){
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, deleteFile Failed: "+npInputFilePath);
                }
            }
        });

        npThread = newThread;
        newThread.start();
    }

    /**
     * Each time entry is "start,length" in whole seconds; the valid entries are cut from the input
     * in the order given and composed into one output file.
     */
    public void generateCompositionVideoWithTimeArray(String inputFilePath, String[] timeArray, String outputFilePath, String parametersJson, VideoGenerateListener videoGenerateListener) {
        if(mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArray, inputFilePath: " + inputFilePath + ", timeArray: " + (timeArray == null ? "null" : String.valueOf(timeArray.length)) + ", outputFilePath: " + outputFilePath);
        }

        // These three early returns do not call the listener, unlike the -1 and -2 failures below.
        if (inputFilePath == null || inputFilePath.isEmpty()) {
            return;
        }
        if (timeArray == null || timeArray.length <= 0) {
            return;
        }
        if (outputFilePath == null || outputFilePath.isEmpty()) {
            return;
        }

        final PLMediaFile mediaFile = new PLMediaFile(inputFilePath);
        final long durationMS = mediaFile.getDurationMs();
        mediaFile.release();

        if(mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArray, durationMS: " + durationMS);
        }

        // A zero or negative duration is reported as onFailed(-1), before any entries are parsed.
        if(durationMS <= 0) {
            if(videoGenerateListener != null) {
                videoGenerateListener.onFailed(-1);
            }
            return;
        }

        List<PLVideoRange> mergeVideoRangeList = new ArrayList<>();

        for (int i = 0; i < timeArray.length; i++) {
            final String time = timeArray[i];
            if (time == null || time.isEmpty()) {
                continue;
            }

            // Only the first two comma-separated fields are used; anything after them is ignored.
            final String[] timeSplitArray = time.split(",");
            if (timeSplitArray == null || timeSplitArray.length < 2) {
                continue;
            }

            try {
                // With a 30000 ms file: "5,10" gives 5000-15000, "25,10" is clipped to
                // 25000-30000, "30,5" starts at the end and is skipped, "5,0" is skipped because
                // start equals end, and "abc,5" throws, is caught below and skipped.
                long startTimeMS = Long.parseLong(timeSplitArray[0]) * 1000L;
                if (startTimeMS >= durationMS) {
                    continue;
                }

                long useTime = Long.parseLong(timeSplitArray[1]);

                long endTimeMS = startTimeMS + (useTime * 1000L);
                if (endTimeMS > durationMS) {
                    endTimeMS = durationMS;
                }
                if (startTimeMS >= endTimeMS) {
                    continue;
                }

                PLVideoRange videoRange = new PLVideoRange(inputFilePath);

                videoRange.setStartTime(startTimeMS);
                videoRange.setEndTime(endTimeMS);

                if(mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, i: " + i + ", startTimeMS: " + startTimeMS + ", endTimeMS: " + endTimeMS + ", durationMS: " + durationMS);
                }

                // Ranges are kept in input order, and overlaps between them are not checked.
                mergeVideoRangeList.add(videoRange);
            } catch (Throwable t) {
                if(mDebug) {
                    Log.e(TAG, "generateCompositionVideoWithTimeArray, Throwable: " + t.toString());
                }
            }
        }

        // When no entry produced a usable range, the listener gets onFailed(-2) and nothing is
        // composed.
        if(mergeVideoRangeList.size() <= 0) {
            if(videoGenerateListener != null) {
                videoGenerateListener.onFailed(-2);
            }
            return;
        }

        // a single range is split so that at least two ranges are composed
        if(mergeVideoRangeList.size() < 2) {
            final PLVideoRange videoRange1 = mergeVideoRangeList.get(0);

            final long endTimeMS = videoRange1.getEndTime();
            // The last second is moved into a second range. For example, 5000-8000 becomes
            // 5000-7000 and 7000-8000. A range of one second or less is split at its midpoint.
            final long startTimeMS = videoRange1.getStartTime();
            final long newEndTimeMS = Math.max(endTimeMS - 1000L, startTimeMS + (endTimeMS - startTimeMS) / 2);

            videoRange1.setEndTime(newEndTimeMS);

            if(mDebug) {
                Log.d(TAG, "generateCompositionVideoWithTimeArray, i: " + 0 + ", startTimeMS: " + videoRange1.getStartTime() + ", endTimeMS: " + videoRange1.getEndTime());
            }

            final PLVideoRange videoRange2 = new PLVideoRange(videoRange1.getVideoPath());

            videoRange2.setStartTime(newEndTimeMS);
            videoRange2.setEndTime(endTimeMS);

            if(mDebug) {
                Log.d(TAG, "generateCompositionVideoWithTimeArray, i: " + 1 + ", startTimeMS: " + videoRange2.getStartTime() + ", endTimeMS: " + videoRange2.getEndTime());
            }

            mergeVideoRangeList.add(videoRange2);
        }

        // Stored only once validation has passed, so the early returns and failures above leave
        // the previous listener in place.
        mVideoGenerateListener = videoGenerateListener;

        // Same defaults and override rule as the chunked path: 1980x720 at 1000, replaced only
        // when all four Generate keys are positive, with GenerateFps checked but not applied.
        final JSONObject parametersJSONObject;
        int width = 1980;
        int height = 720;
        int bitrate = 1000;
        try {
            parametersJSONObject = new JSONObject(parametersJson);
            if (parametersJSONObject.getInt("GenerateSizeWidth") > 0 && parametersJSONObject.getInt("GenerateSizeHeight") > 0 && parametersJSONObject.getInt("GenerateBitrate") > 0 && parametersJSONObject.getInt("GenerateFps") > 0) {
                width = parametersJSONObject.getInt("GenerateSizeWidth");
                height = parametersJSONObject.getInt("GenerateSizeHeight");
                bitrate = parametersJSONObject.getInt("GenerateBitrate");
                parametersJSONObject.getInt("GenerateFps");
            }
        } catch (Throwable t) {
        }

        final PLShortVideoComposer composer = new PLShortVideoComposer(mActivity);
        final PLVideoEncodeSetting encdingSettings = new PLVideoEncodeSetting(mActivity);

        encdingSettings.setPreferredEncodingSize(width, height);
        encdingSettings.setEncodingBitrate(bitrate * 1024);
        encdingSettings.setHWCodecEnabled(true);

        // Each callback forwards to the current listener and catches anything the listener throws,
        // so errors in the caller's handler are only logged and never propagate into the composer.
        final PLVideoSaveListener listener = new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(String path) {
                if (mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess: " + path);
                }

                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onSucceeded(path);
                    } catch (Throwable t) {
                        if(mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess, Throwable: " + t.toString());
                        }
                    }
                }
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                if (mDebug) {
                    Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed: " + errorCode);
                }

                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onFailed(errorCode);
                    } catch (Throwable t) {
                        if(mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed, Throwable: " + t.toString());
                        }
                    }
                }
            }

            @Override
            public void onSaveVideoCanceled() {
                if (mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled");
                }

                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onCanceled();
                    } catch (Throwable t) {
                        if(mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled, Throwable: " + t.toString());
                        }
                    }
                }
            }

            @Override
            public void onProgressUpdate(float progress) {
                // Logged only when the whole percentage is a multiple of 25, but every update is
                // forwarded to the listener.
                if (mDebug) {
                    final int iProgress = (int) (progress * 100);
                    if (iProgress % 25 == 0) {
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate: " + iProgress + "%");
                    }
                }

                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onProgress(progress);
                    } catch (Throwable t) {
                        if(mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate, Throwable: " + t.toString());
                        }
                    }
                }
            }
        };

        // The result of this call is reported only through the save listener above.
        composer.composeVideoRanges(mergeVideoRangeList, outputFilePath, encdingSettings, listener);
    }

    /**
     * Receives true only when the consent result code equals Activity.RESULT_OK.
     */
    public interface RequestScreenPermissionListener {
        void onResult(boolean granted);
    }

    public interface VideoGenerateListener {
        void onProgress(float progress);

        void onCanceled();

        /**
         * reason is -1 for an unreadable or zero duration, -2 when no usable range was found, or
         * otherwise the error code from the composer.
         */
        void onFailed(int reason);

        /**
         * Receives the path the composer reports for the saved file.
         */
        void onSucceeded(String fileName);
    }

    /**
     * The host activity forwards its results here; 8500 goes to the permission listener, and the
     * recorder's code either starts the recording or hands it to the service. Any other code is
     * ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_RECORD_SCREEN) {
            if (getInstance().mRequestScreenPermissionListener != null) {
                getInstance().mRequestScreenPermissionListener.onResult(resultCode == Activity.RESULT_OK);
            }
        } else if (requestCode == 2008) {
            // request code used by the screen recorder's own capture request
            if (data == null) {
                // A null result means no capture data; stopRecordScreen drops the prepared
                // recorder so a later start begins from scratch.
                if (mDebug) {
                    Log.w(TAG, "onActivityResult, intent is null");
                }
                getInstance().stopRecordScreen();
                return;
            }
            // On Android Q and later the result goes to the foreground service as intent extras,
            // and the instance startRecordScreen(int, int, Intent) is not called here; on older
            // versions the recorder is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getInstance().startRecordScreenForegroundService(requestCode, resultCode, data);
            } else {
                final boolean isReady = getInstance().startRecordScreen(requestCode, resultCode, data);
                if (mDebug && isReady) {
                    Log.d(TAG, "onActivityResult, recording...");
                }
            }
        }
    }

}
