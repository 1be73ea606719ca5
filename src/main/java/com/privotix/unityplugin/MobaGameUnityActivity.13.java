/*
 * Unpacks resource archives from byte ranges stored in library, jar or zip files, then passes them
 * to the 7z extraction manager. ResourcesExtractor does this in two steps. doInBackground runs off
 * the UI thread: it reads hex "start|size" entries, extracts each range through the static
 * activity instance and collects the resulting file paths in a static list. onPostExecute then
 * runs on the UI thread, queues each collected path with SevenZipManager and reports size and
 * memory figures. The extractor reads the outer activity's fields only through mStaticActivity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipManager;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.util.List;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback {

    private int mEndExtractPSS;
    private int mBeginExtractPSS;
    /**
     * onPostExecute subtracts the list index from this value for each queued task, so a total of 3
     * gives 3, 2, 1.
     */
    private int mResourceTotalCount;
    /**
     * Static reference that ResourcesExtractor uses to call the extraction helpers and to read
     * mResourceTotalCount.
     */
    private static MobaGameUnityActivity mStaticActivity = null;
    private String mZ7Version;
    private String mPersistentAssetsDataPath;

    /*
     * Unpacks the resource sections in the background and then queues the
     * resulting files for 7z extraction.
     */
    private static class ResourcesExtractor extends AsyncTask<Void, Void, String> {
        /**
         * Size in MiB of the last resource file that exists; the same value is reported for every
         * queued path.
         */
        private int mResourceFileSize = 0;
        private int mEndExtractPSS = 0;
        private String mPersistentAssetsDataPath;
        private String mInfo;
        /**
         * When set, doInBackground returns at once, so onPostExecute only sees paths already in
         * the list.
         */
        private boolean resourcesReadSectionError = false;

        private boolean resourcesReadSection = false;
        private Activity mActivity;
        private long mExtractBufSize;
        private long mTimeStart;
        private int mBeginExtractPSS;
        private String mZ7Version;
        /**
         * Each element is one resource: its "_" separated parts are hex "start|size" ranges, read
         * in order.
         */
        private String[] libResourceArr;
        /**
         * Static, so it is shared by every extractor instance; it holds absolute paths in the
         * order of libResourceArr.
         */
        private static List<String> mResourcesList = null;
        /**
         * When true, each range gets its own source name: the second part of the first element
         * reads from "Resources_z0_1". Otherwise every range uses "Resources".
         */
        private boolean mZV2 = false;

        @Override
        protected String doInBackground(Void... params) {
            if (this.resourcesReadSectionError) {
                return null;
            }
            try {
                String resourcesPath;
                // resourceFile ends up holding the path from the last part of this element that
                // produced one.
                for (int i = 0; i < this.libResourceArr.length; i++) {
                    String[] subFileArrays = libResourceArr[i].split("_");
                    File resourceFile = null;
                    for (int j = 0; j < subFileArrays.length; j++) {
                        String resourcesName = "Resources";
                        if (mZV2) {
                            resourcesName = "Resources_z" + i + "_" + j;
                        }
                        resourcesPath = MobaGameUnityActivity.getResourcesPath(MobaGameUnityActivity.mStaticActivity, resourcesName);

                        // each entry is "start|size" in hex
                        String[] range = subFileArrays[j].split("\\|");

                        // Parsed as int before widening, so "1a00" gives 6656. A value above
                        // 7fffffff throws, which the outer catch handles by skipping all remaining
                        // elements.
                        long offset = Integer.parseInt(range[0], 16);
                        long extractBufSize = Integer.parseInt(range[1], 16);
                        if (AppInfo.isDebugMode()) {
                            Log.e("ResourcesExtractor", String.format("extractAll, info1: %s, src:%s, x:%d, y:%d, decode resources_bytes read section:%b start:%x  size:%x", this.mInfo, resourcesPath, i, j, Boolean.valueOf(this.resourcesReadSection), Long.valueOf(offset), Long.valueOf(extractBufSize)));
                        }
                        // An existing file is read as a library file. Otherwise the jar helper is
                        // tried first, then the zip helper with the same name.
                        if (new File(resourcesPath).exists()) {
                            String extractFromPath = MobaGameUnityActivity.mStaticActivity.extractFromLibsFile(resourcesPath, this.resourcesReadSection, offset, extractBufSize, i, j);
                            if (!TextUtils.isEmpty(extractFromPath)) {
                                resourceFile = new File(extractFromPath);
                            }
                        } else {
                            String extractFromPath = MobaGameUnityActivity.mStaticActivity.extractFromJarFile(resourcesPath, this.resourcesReadSection, offset, extractBufSize, i, j);
                            if (TextUtils.isEmpty(extractFromPath)) {
                                extractFromPath = MobaGameUnityActivity.mStaticActivity.extractFromZipFile(resourcesPath, resourcesName, this.resourcesReadSection, offset, extractBufSize, i, j);
                            }
                            if (!TextUtils.isEmpty(extractFromPath)) {
                                resourceFile = new File(extractFromPath);
                            }
                        }
                    }
                    if (resourceFile.exists()) {
                        // For example, 1,572,864 bytes is 1.5 MiB, which rounds up to 2.
                        try {
                            // bytes to MiB, rounded up
                            mResourceFileSize = (int) Math.ceil(resourceFile.length() * 9.536743E-7f);
                        } catch (Throwable e) {
                            Log.e("ResourcesExtractor", "extractAll, info: " + this.mInfo + ", Extract libResources.so GetFileSize, Throwable: " + e.toString());
                        }
                        // PSS is sampled only on API level 28 or lower; on newer versions
                        // mEndExtractPSS keeps its previous value, which starts at 0.
                        if (AndroidUtile.GetAndroidVersionCode() <= 28) {
                            this.mEndExtractPSS = AndroidUtile.GetTotalPSS(mActivity);
                        }
                        mResourcesList.add(resourceFile.getAbsolutePath());
                    } else {
                        // resourcesPath is reused here to hold the error message.
                        resourcesPath = "extractAll, info: " + this.mInfo + ", libResources.so is not exists in path: " + resourceFile.getAbsolutePath();
                        Log.e("ResourcesExtractor", resourcesPath);
                        unity2017_launch_log.report("ResourcesExtractor", resourcesPath);
                    }
                }
            } catch (Throwable e) {
                // A failure stops the loop, but onPostExecute still queues whatever paths were
                // collected before it.
                String msg2 = "extractAll, info: " + this.mInfo + ", Extract libResources.so, Throwable: " + e.toString();
                Log.e("ResourcesExtractor", msg2);
                unity2017_launch_log.report("ResourcesExtractor", msg2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppInfo.isDebugMode()) {
                Log.d("ResourcesExtractor", "extractAll, onPostExecute, extract from fake resources cost:" + (System.currentTimeMillis() - this.mTimeStart));
            }
            // With an empty list nothing is queued or reported.
            if (mResourcesList.size() <= 0) {
                if (AppInfo.isDebugMode()) {
                    Log.d("ResourcesExtractor", "onPostExecute, path is null");
                    return;
                }
                return;
            }
            for (int i = 0; i < mResourcesList.size(); i++) {
                String resourcesPath = mResourcesList.get(i);
                // Each path is queued with the output directory and buffer size, and reported with
                // the begin and end PSS samples.
                SevenZipManager.getInstance().addFileTask(mStaticActivity.mResourceTotalCount - i, resourcesPath, this.mPersistentAssetsDataPath, this.mExtractBufSize);
                unity2017_launch_log.reportExtract(this.mInfo, mResourceFileSize, resourcesPath, this.mBeginExtractPSS, this.mEndExtractPSS, UnityConfig.kZ7RESOURCE_COUNT, this.mZ7Version);
            }
        }
    }
}
