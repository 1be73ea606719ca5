/*
 * Keeps native libraries and Unity data files that sit under a persistent data directory in step
 * with two XML manifests. It builds a list of expected files and hashes from those manifests plus
 * a scan of UnityData. copyOrMove then copies or moves each file into an app-private library
 * directory or a UnityData_NEW mirror and checks XXHash or MD5 on background threads, after which
 * loadSplit loads the libraries in priority order. One shared instance holds the activity, the
 * persistent path, cached directories, the parsed entries and a map of loaded libraries, so
 * setActivity and setPersistentAssetsDataPath need to be set first. When System.load fails, the
 * app-private directory is added to the class loader's native search path by reflection and
 * System.loadLibrary is tried instead.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.privotix.unityplugin.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

/**
 * Process-wide singleton: all state lives in instance fields of the one object that getInstance
 * hands out, so every caller shares the parsed library list, the caches and the loaded-library
 * map.
 */
public class DynamicSOLoader {
    private static DynamicSOLoader mInstance = null;

    public static DynamicSOLoader getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test under the class lock stops a second thread that passed the outer test from
        // building a second instance.
        if (mInstance == null) {
            synchronized (DynamicSOLoader.class) {
                if (mInstance == null) {
                    mInstance = new DynamicSOLoader();
                }
            }
        }
        return mInstance;
    }

    /**
     * Copy keeps the source files in the persistent directory; move relocates them, which changes
     * what a later copyOrMove run finds on disk.
     */
    public CopySOResult copy() {
        return copyOrMove(true);
    }

    public CopySOResult move() {
        return copyOrMove(false);
    }

    /**
     * Passing an empty realVersion turns off the manifest version check in the two-argument form.
     */
    public CopySOResult copyOrMove(boolean isCopy) {
        return copyOrMove(isCopy, "");
    }

    /**
     * Returns a CopySOResult whose code names the first failure by kind and file group, such as
     * kError_Logic_Copy for a comlibs copy or kError_Metadata_Move for a metadata move, or kOK
     * once every queued hash check has passed.
     */
    public CopySOResult copyOrMove(boolean isCopy, String realVersion) {
        // Each loader runs once until clear() is called. They run in this order because addLibrary
        // merges by case-insensitive name: a later loader's entry replaces the hashes, priority
        // and split flag of an earlier entry with the same name.
        init();
        initSplit();
        initUnityData();

        CopySOResult result = new CopySOResult();
        // An empty list means neither manifest produced a usable item and the UnityData scan found
        // no non-metadata file.
        if (mLibraryInfos == null || mLibraryInfos.isEmpty()) {
            result.setError(CopySOResult.eErrorCode.kError_Files_Empty, TAG + ", LibraryInfo list is null or empty");
            return result;
        }

        String binaryPatchMD5RealVersion = getBinaryPatchMD5RealVersion();
        // The version check runs only when both the caller's version and the manifest's
        // realversion attribute are non-empty; if either is blank, copying goes ahead unchecked.
        if (realVersion != null && !realVersion.isEmpty() && binaryPatchMD5RealVersion != null && !binaryPatchMD5RealVersion.isEmpty()) {
            if (!realVersion.contentEquals(binaryPatchMD5RealVersion)) {
                String errorMsg = "copyOrMove, realVersion: " + realVersion + ", not equals to binaryPatchMD5RealVersion: " + binaryPatchMD5RealVersion;
                LogE(errorMsg);
                result.setError(CopySOResult.eErrorCode.kError_BinaryPatchMD5, TAG + ", " + errorMsg);
                SDKReportManager.getInstance().reportColdStartAppVerify(mActivity, "SDKVerify", errorMsg, "BinaryPatchMD5.xml", "", 0L, 0L);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                return result;
            }
        }
        LogD("copyOrMove, realVersion: " + realVersion + ", binaryPatchMD5RealVersion: " + binaryPatchMD5RealVersion);

        try {
            String platformFolderName = getPlatformFolderName();
            // Saves the platform folder without its slashes, so "/<arch>/" is stored as "<arch>".
            Utile.SetSharedPreferences(mActivity, "__LastCopyPlatform__", platformFolderName.replace("/", ""), true);

            // One 16 KiB buffer is reused for every copy in the loop; moves rename files and pass
            // no buffer.
            byte[] buffer = null;
            if (isCopy) {
                buffer = new byte[16 * 1024];
            }

            long startTime_VerifyLibrary = SystemClock.elapsedRealtime();
            long totalFileSize = 0;
            // The XXHash choice and seed are read once here and handed to every verify task of
            // this run, so all files in one run are checked the same way.
            boolean useXXHash = DynamicSOLoader.getInstance().checkUseXXHash();
            long hashSeed = DynamicSOLoader.getInstance().getXXHashSeed();
            LibraryVerifyManager libraryVerifyManager = new LibraryVerifyManager();
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo libraryInfo = mLibraryInfos.get(i);
                String libraryName = libraryInfo.getName();

                File inFile;
                File outFile;
                // comlibs entries go to the app-private directory as "<short name>.so" (see
                // getApplibFilePath); libunity is skipped here and later in loadSplit's first
                // pass.
                if (libraryName.startsWith("comlibs")) {
                    if (libraryName.contains("libunity.")) {
                        LogD("copyOrMove, ignore libraryName: " + libraryName);
                        continue;
                    }

                    inFile = new File(mPersistentAssetsDataPath + libraryName);
                    outFile = new File(getApplibFilePath(libraryName));
                } else if (libraryName.startsWith("UnityData")) {
                    inFile = new File(mPersistentAssetsDataPath + libraryName);
                    outFile = new File(mPersistentAssetsDataPath + libraryName.replace("UnityData/", "UnityData_NEW/"));
                } else {
                    // Names in neither group are neither copied nor verified.
                    continue;
                }

                String errorMsg;
                if (isCopy) {
                    errorMsg = Utile.copyFileWithBuffer(inFile, outFile, buffer);
                } else {
                    errorMsg = "";
                    // For a move, a missing source with an existing destination counts as success,
                    // so running move again after an earlier move finishes without error.
                    if (!inFile.exists()) {
                        if (!outFile.exists()) {
                            errorMsg = "not exists from path: " + inFile.getAbsolutePath() + ", not exists to path: " + outFile.getAbsolutePath();
                        }
                    } else {
                        errorMsg = Utile.moveFile(inFile, outFile);
                    }
                }
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    String failedMsg = "copyOrMove, isCopy: " + isCopy + ", libraryName: " + libraryName + ", failed: [" + errorMsg + "]";
                    // The error code is chosen by name: a comlibs prefix maps to the Logic codes,
                    // a "-metadata.dat" suffix to the Metadata codes, and anything else to the
                    // File codes.
                    if (libraryName.startsWith("comlibs")) {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_Logic_Copy : CopySOResult.eErrorCode.kError_Logic_Move, failedMsg);
                    } else if (libraryName.endsWith("-metadata.dat")) {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_Metadata_Copy : CopySOResult.eErrorCode.kError_Metadata_Move, failedMsg);
                    } else {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_File_Copy : CopySOResult.eErrorCode.kError_File_Move, failedMsg);
                    }
                    return result;
                }

                try {
                    if (libraryName.contains("liblogic")) {
                        // Stores the liblogic destination size in shared preferences as a decimal
                        // string.
                        Utile.SetSharedPreferences(mActivity, "_LIBLOGIC_LENGTH_", "" + outFile.length(), true);
                    }

                    // The destination size is kept on the entry and later summed into
                    // totalFileSize for the verify report; a failure here is logged and the loop
                    // carries on.
                    libraryInfo.setFileSize(outFile.length());
                } catch (Throwable e) {
                    LogE("copyOrMove, isCopy: " + isCopy + ", libraryName: " + libraryName + ", failed to get file size: " + outFile.getAbsolutePath());
                }

                // Only comlibs and metadata files are hashed; other UnityData files are only
                // copied or moved. addTask starts the hash thread at once, so hashing one file
                // overlaps with copying the next.
                if (libraryName.startsWith("comlibs") || libraryName.endsWith("-metadata.dat")) {
                    VerifyTask verifyTask = new VerifyTask(libraryInfo, outFile.getAbsolutePath(), useMD5(), useXXHash, hashSeed);
                    libraryVerifyManager.addTask(verifyTask);
                    totalFileSize += libraryInfo.getFileSize();
                }

                if (errorMsg != null && !errorMsg.isEmpty()) {
                    if (libraryName.startsWith("comlibs")) {
                        result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Logic_XXHash : CopySOResult.eErrorCode.kError_Logic_MD5, errorMsg);
                    } else if (libraryName.endsWith("-metadata.dat")) {
                        result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Metadata_XXHash : CopySOResult.eErrorCode.kError_Metadata_MD5, errorMsg);
                    } else {
                        result.setError(CopySOResult.eErrorCode.kError, errorMsg);
                    }
                    return result;
                }
            }

            // Polls every 5 ms until each queued task reports completion; there is no time limit,
            // so the call returns only after every verify thread has finished. An empty task list
            // completes on the first check.
            while (true) {
                if (libraryVerifyManager.isCompleted()) {
                    String verifyType = libraryVerifyManager.getTotalVerifyType();
                    // Picks the first completed task in add order that has an error message; the
                    // success report below is sent only when no task failed.
                    VerifyTask failedVerifyTask = libraryVerifyManager.getLastVerifyFailedTask();
                    if (failedVerifyTask != null) {
                        LibraryInfo failedLibraryInfo = failedVerifyTask.getLibraryInfo();
                        String libraryName = failedLibraryInfo != null ? failedLibraryInfo.getName() : "";
                        String errMsg = failedVerifyTask.getErrorMsg();
                        if (libraryName.startsWith("comlibs")) {
                            result.setError(failedLibraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Logic_XXHash : CopySOResult.eErrorCode.kError_Logic_MD5, errMsg);
                        } else if (libraryName.endsWith("-metadata.dat")) {
                            result.setError(failedLibraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Metadata_XXHash : CopySOResult.eErrorCode.kError_Metadata_MD5, errMsg);
                        } else {
                            result.setError(CopySOResult.eErrorCode.kError, errMsg);
                        }
                        return result;
                    }
                    // The elapsed time counts from before the copy loop, so the reported figure
                    // covers copying as well as hashing.
                    long elapsedTime_VerifyLibrary = SystemClock.elapsedRealtime() - startTime_VerifyLibrary;
                    SDKReportManager.getInstance().reportColdStartAppVerify(mActivity, "SDKVerify", "", "Total-Multi", verifyType, elapsedTime_VerifyLibrary, totalFileSize);
                    result.setError(CopySOResult.eErrorCode.kOK, "");
                    return result;
                }
                try {
                    Thread.sleep(5L);
                } catch (Throwable t) {
                }
            }
        } catch (Throwable e) {
            // Any throwable from the copy, preference or verify steps ends the run with the
            // generic kError code.
            String errorMsg = TAG + ", copyOrMove, isCopy: " + isCopy + ", Throwable: " + e.toString();
            LogE(errorMsg);
            result.setError(CopySOResult.eErrorCode.kError, errorMsg);
        }
        return result;
    }

    /**
     * Loads the entries parsed by an earlier copyOrMove or verifyDynamicLibrary. It returns 0 on
     * success, -1 for an empty list, -3 or -7 for a missing .so, -5 for a missing UnityData_NEW
     * metadata file, -2 for an error in the first pass and -9 for an error in the
     * System.loadLibrary pass.
     */
    public int loadSplit() {
        if (mLibraryInfos == null || mLibraryInfos.isEmpty()) {
            return -1;
        }

        boolean enableSystemLoadLibrary = false;
        try {
            // Sorts by descending priority, so priorities 2, 5, 0 load as 5, 2, 0.
            // Collections.sort is stable, so equal priorities keep manifest order, and entries
            // only from BinaryPatchMD5.xml (priority 0) come last. The sort reorders the shared
            // list, which changes the first match found by later lookups.
            class LibraryInfoComparator implements Comparator<LibraryInfo> {
                public int compare(LibraryInfo info1, LibraryInfo info2) {
                    try {
                        Integer num1 = info1.getPriority();
                        Integer num2 = info2.getPriority();
                        return num2.compareTo(num1);
                    } catch (Throwable t) {
                        LogE("loadSplit, compare, Throwable: " + t.toString());
                    }
                    return 0;
                }
            }
            Collections.sort(mLibraryInfos, new LibraryInfoComparator());

            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo libraryInfo = mLibraryInfos.get(i);
                String libraryName = libraryInfo.getName();
                if (libraryName.startsWith("comlibs")) {
                    if (libraryName.contains("libunity.")) {
                        LogD("loadSplit, ignore libraryName: " + libraryName);
                        continue;
                    }

                    // After the first System.load failure the flag stops further System.load
                    // attempts for the remaining comlibs, while the metadata checks below still
                    // run.
                    if (!enableSystemLoadLibrary) {
                        String appLibraryPath = getApplibFilePath(libraryName);
                        File file = new File(appLibraryPath);
                        if (!file.exists()) {
                            Log.e(TAG, "loadSplit, not exists appLibraryPath: " + file.getAbsolutePath());
                            return -3;
                        }

                        // Every "lib" and ".so" substring is removed, so "liblogic.so" gives
                        // "logic" and "libfoolib.so" gives "foo".
                        String libShortName = file.getName().replace("lib", "").replace(".so", "");

                        if (libraryName.contains("liblogic")) {
                            // Load the logic library by fake il2cpp load function.
                            // DON'T use System.load or System.loadLibrary here.
                            LogD("loadSplit, by fake il2cpp, libraryPriority: " + libraryInfo.getPriority() + ", isSplit: " + libraryInfo.isSplit() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5() + ", libraryXXHash: " + libraryInfo.getXXHash());

                            try {
                                // liblogic is not loaded here; only its path is recorded under
                                // "liblogic", so isLibraryLoaded reports it as loaded.
                                mLoadedLibraries.put("liblogic", file.getAbsolutePath());
                            } catch (Throwable e) {
                                LogE("loadSplit, System.load, put loaded: " + libraryName + ", Throwable: " + e.toString());
                            }
                        } else {
                            // Load the library by System.load
                            LogD("loadSplit, by System.load, libraryPriority: " + libraryInfo.getPriority() + ", isSplit: " + libraryInfo.isSplit() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5() + ", libraryXXHash: " + libraryInfo.getXXHash());

                            try {
                                System.load(file.getAbsolutePath());
                                try {
                                    mLoadedLibraries.put("lib" + libShortName, file.getAbsolutePath());
                                } catch (Throwable e) {
                                    LogE("loadSplit, System.load, put loaded: " + libraryName + ", Throwable: " + e.toString());
                                }
                            } catch (Throwable t) {
                                LogE("loadSplit, System.load, Throwable: " + t.toString() + ", try again later...");
                                // A failed System.load is not fatal here: it switches the whole
                                // set to the System.loadLibrary pass below.
                                enableSystemLoadLibrary = true;
                            }
                        }
                    }
                } else if (libraryName.contains("-metadata.dat")) {
                    // Metadata must already sit in the UnityData_NEW mirror that copyOrMove fills;
                    // this pass only checks that it exists.
                    String unityDataNEWPath = mPersistentAssetsDataPath + libraryName.replace("UnityData/", "UnityData_NEW/");
                    File unityDataNEWFile = new File(unityDataNEWPath);
                    if (!unityDataNEWFile.exists()) {
                        Log.e(TAG, "loadSplit, not exists unityDataNEWPath: " + unityDataNEWFile.getAbsolutePath());
                        return -5;
                    }
                }
            }
        } catch (Throwable e) {
            LogE("loadSplit, Throwable: " + e.toString());
            return -2;
        }

        if (enableSystemLoadLibrary) {
            try {
                // The app-private directory has to be on the class loader's native search path
                // before System.loadLibrary can find these files by short name.
                fixSystemLibraryLoader();
                for (int i = 0; i < mLibraryInfos.size(); ++i) {
                    LibraryInfo libraryInfo = mLibraryInfos.get(i);
                    String libraryName = libraryInfo.getName();
                    // Unlike the first pass, this pass has no libunity or liblogic case: every
                    // comlibs entry is loaded by short name, and the libraries that loaded in the
                    // first pass are loaded again.
                    if (libraryName.startsWith("comlibs")) {
                        String appLibraryPath = getApplibFilePath(libraryName);
                        File file = new File(appLibraryPath);
                        if (!file.exists()) {
                            Log.e(TAG, "loadSplit, not exists appLibraryPath: " + file.getAbsolutePath());
                            return -7;
                        }

                        String libShortName = file.getName().replace("lib", "").replace(".so", "");
                        // Load the library by System.loadLibrary
                        LogD("loadSplit, by System.loadLibrary(" + libShortName + "), libraryPriority: " + libraryInfo.getPriority() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5());

                        // System.loadLibrary turns "logic" into the platform file name
                        // "liblogic.so" and searches the class loader's native directories, which
                        // now end with the app-private directory.
                        System.loadLibrary(libShortName);
                        try {
                            mLoadedLibraries.put("lib" + libShortName, file.getAbsolutePath());
                        } catch (Throwable e) {
                            LogE("loadSplit, System.loadLibrary, put loaded: " + libraryName + ", Throwable: " + e.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                LogE("loadSplit, System.loadLibrary, Throwable: " + e.toString());
                return -9;
            }
        }
        return 0;
    }

    public enum VerifyResult {
        kInvalid,       // invalid result.
        kSucceeded,     // verify library succeeded.
        kFailed,        // verify library failed for hash.
        kFileMiss,      // file missed.
        kXMLMiss,       // xml miss.
        kMD5Miss        // md5 miss.
    }

    /**
     * Looks up the first entry whose name contains soName and hashes its app-private .so on the
     * calling thread. A null soName throws inside the try and yields kInvalid, and an empty list
     * gives kMD5Miss.
     */
    public VerifyResult verifyDynamicLibrary(String soName) {
        VerifyResult result = VerifyResult.kInvalid;
        try {
            init();
            initSplit();
            initUnityData();

            if (mLibraryInfos == null) {
                result = VerifyResult.kXMLMiss;
                Log.e(TAG, "verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", not find xml");
                return result;
            }

            LibraryInfo libraryInfo = null;
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo info = mLibraryInfos.get(i);
                String libraryName = info.getName();
                LogD("verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", libraryName: " + libraryName + ", libraryMD5: " + info.getMD5());

                if (libraryName != null && libraryName.contains(soName)) {
                    libraryInfo = info;
                    break;
                }
            }

            if (libraryInfo == null) {
                result = VerifyResult.kMD5Miss;
                Log.e(TAG, "verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", not find libraryInfo");
                return result;
            }

            // The file checked is built from soName itself, not from the matched entry's name, so
            // both must trim to the same short name.
            String appLibraryPath = getApplibFilePath(soName);
            File file = new File(appLibraryPath);
            if (!file.exists()) {
                result = VerifyResult.kFileMiss;
                Log.e(TAG, "verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", not exists: " + file.getAbsolutePath());
                return result;
            }
            LogD("verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", exists: " + file.getAbsolutePath());

            boolean useXXHash = DynamicSOLoader.getInstance().checkUseXXHash();
            long hashSeed = DynamicSOLoader.getInstance().getXXHashSeed();
            VerifyTask verifyTask = new VerifyTask(libraryInfo, file.getAbsolutePath(), useMD5(), useXXHash, hashSeed);
            // A null buffer makes verifyLibrary allocate its own 16 KiB buffer.
            String errMsg = verifyTask.verifyLibrary(null);
            if (errMsg != null && !errMsg.isEmpty()) {
                result = VerifyResult.kFailed;
                String errorMsg = "verifyDynamicLibrary, sSOName: " + (soName != null ? soName : "null") + ", libraryName: " + libraryInfo.getName() + ", failed: [" + errMsg + "]";
                LogE(errorMsg);
                return result;
            }
            return VerifyResult.kSucceeded;
        } catch (Throwable e) {
            Log.e(TAG, "verifyDynamicLibrary, soName: " + (soName != null ? soName : "null") + ", Throwable: " + e.toString());
        }
        return result;
    }

    /**
     * Checks a .so against a caller-supplied MD5 without reading any manifest. A temporary entry
     * is built with MD5 forced on and XXHash off, so an empty MD5 argument yields kFailed.
     */
    public VerifyResult verifyDynamicLibraryMD5(String soName, String MD5) {
        VerifyResult result = VerifyResult.kInvalid;
        try {

            String appLibraryPath = getApplibFilePath(soName);
            File file = new File(appLibraryPath);
            if (!file.exists()) {
                result = VerifyResult.kFileMiss;
                Log.e(TAG, "verifyDynamicLibraryMD5, soName: " + (soName != null ? soName : "null") + ", not exists: " + file.getAbsolutePath());
                return result;
            }
            LogD("verifyDynamicLibraryMD5, soName: " + (soName != null ? soName : "null") + ", exists: " + file.getAbsolutePath());

            String libraryName = getDynamicFileRelativePath(soName);
            LibraryInfo libraryInfo = new LibraryInfo(libraryName, MD5, "", 0, false);
            VerifyTask verifyTask = new VerifyTask(libraryInfo, file.getAbsolutePath(), true, false, 0);
            String errMsg = verifyTask.verifyLibrary(null);
            if (errMsg != null && !errMsg.isEmpty()) {
                result = VerifyResult.kFailed;
                String errorMsg = "verifyDynamicLibraryMD5, sSOName: " + (soName != null ? soName : "null") + ", libraryName: " + libraryInfo.getName() + ", failed: [" + errMsg + "]";
                LogE(errorMsg);
            } else {
                result = VerifyResult.kSucceeded;
            }
        } catch (Throwable e) {
            Log.e(TAG, "verifyDynamicLibraryMD5, soName: " + (soName != null ? soName : "null") + ", Throwable: " + e.toString());
        }
        return result;
    }

    public boolean copyDynamicLibrary(String libraryName) {
        return copyOrMoveDynamicLibrary(libraryName, true);
    }

    public boolean moveDynamicLibrary(String libraryName) {
        return copyOrMoveDynamicLibrary(libraryName, false);
    }

    /**
     * Makes at most two attempts to bring "<persistent>comlibs/<arch>/<short>.bytes" to
     * "<applib>/<short>.so". After a failed first attempt it extracts the same relative path from
     * the APK assets into the persistent directory and retries. A second failure ends the loop,
     * and the result is true only if one attempt succeeded.
     */
    public boolean copyOrMoveDynamicLibrary(String libraryName, boolean isCopy) {
        boolean ret = false;
        String errMsg = "";
        try {
            File appLibraryFile = new File(getApplibFilePath(libraryName));
            String dynamicFilePath = getDynamicFilePath(libraryName);
            for (int i = 0; i < 2; ++i) {
                File dynamicFile = new File(dynamicFilePath);
                if (isCopy) {
                    errMsg = Utile.copyFileWithBuffer(dynamicFile, appLibraryFile, null);
                } else {
                    errMsg = "";
                    if (!dynamicFile.exists()) {
                        // As in copyOrMove, a move with a missing source and an existing
                        // destination counts as success.
                        if (!appLibraryFile.exists()) {
                            errMsg = "not exists from path: " + dynamicFile.getAbsolutePath() + ", not exists to path: " + appLibraryFile.getAbsolutePath();
                        }
                    } else {
                        errMsg = Utile.moveFile(dynamicFile, appLibraryFile);
                    }
                }

                if (errMsg != null && !errMsg.isEmpty()) {
                    if (i == 0) {
                        // The comlibs platform directory is created first so the asset extraction
                        // has a place to write to.
                        File dynamicDir = new File(getDynamicDirectory());
                        if (!dynamicDir.exists()) {
                            dynamicDir.mkdirs();
                        }

                        String libraryFileName = getDynamicFileRelativePath(libraryName);
                        boolean isSucceeded = AndroidUtile.CopyAsset(mActivity.getAssets(), libraryFileName, mPersistentAssetsDataPath, libraryFileName);
                        if (isSucceeded) {
                            LogD("copyOrMoveDynamicLibrary, name: " + libraryName + ", copy from assets succeeded, libraryName: " + libraryFileName + ", TO: " + mPersistentAssetsDataPath);
                        } else {
                            LogW("copyOrMoveDynamicLibrary, name: " + libraryName + ", copy from assets failed, libraryName: " + libraryFileName + ", TO: " + mPersistentAssetsDataPath);
                        }
                    } else {
                        LogW("copyOrMoveDynamicLibrary, name: " + libraryName + ", copy from others not implemented");
                    }
                    // The extraction result is only logged; the retry's own copy or move decides
                    // the outcome.
                    continue;
                }
                ret = true;
                LogD("copyOrMoveDynamicLibrary, name: " + libraryName + ", " + (isCopy ? "copy" : "move") + " from dynamic succeeded, FROM: " + dynamicFilePath + ", TO: " + appLibraryFile.getAbsolutePath());
                break;
            }
        } catch (Throwable e) {
            LogE("copyOrMoveDynamicLibrary, name: " + libraryName + ", " + (isCopy ? "copy" : "move") + ", Throwable: " + e.toString());
        }
        if (!ret) {
            LogW("copyOrMoveDynamicLibrary, name: " + libraryName + ", " + (isCopy ? "copy" : "move") + ", from dynamic failed: " + errMsg);
        }
        return ret;
    }

    /**
     * Tries System.load on the absolute app-private path first; if that throws, it adds the
     * directory to the loader's search path and tries System.loadLibrary with the short name.
     * Either way a success is recorded under "lib" + short name, and the method returns true.
     */
    public boolean loadDynamicLibrary(String libraryName) {
        boolean ret = false;
        boolean enableSystemLoadLibrary = false;
        try {
            File file = new File(getApplibFilePath(libraryName));
            // IsFileExists accepts the file if any of three checks passes, not only exists().
            if (!IsFileExists(file.getAbsolutePath())) {
                LogW("loadDynamicLibrary, name: " + libraryName + ", failed, not exists appLibraryPath: " + file.getAbsolutePath());
            } else {
                String libShortName = file.getName().replace("lib", "").replace(".so", "");
                // Load the library by System.load
                try {
                    System.load(file.getAbsolutePath());
                    try {
                        mLoadedLibraries.put("lib" + libShortName, file.getAbsolutePath());
                    } catch (Throwable e) {
                        LogE("loadDynamicLibrary, System.load, put loaded: " + "lib" + libShortName + ", Throwable: " + e.toString());
                    }
                    LogD("loadDynamicLibrary, name: " + libraryName + ", by System.load, appLibraryPath: " + file.getAbsolutePath());
                    ret = true;
                } catch (Throwable t) {
                    enableSystemLoadLibrary = true;
                    LogW("loadDynamicLibrary, name: " + libraryName + ", by System.load, Throwable: " + t.toString() + ", try again...");
                }

                if (enableSystemLoadLibrary) {
                    // Load the library by System.loadLibrary
                    try {
                        fixSystemLibraryLoader();
                        System.loadLibrary(libShortName);
                        try {
                            mLoadedLibraries.put("lib" + libShortName, file.getAbsolutePath());
                        } catch (Throwable e) {
                            LogE("loadDynamicLibrary, System.loadLibrary, put loaded: " + "lib" + libShortName + ", Throwable: " + e.toString());
                        }
                        LogD("loadDynamicLibrary, name: " + libraryName + ", by System.loadLibrary(" + libShortName + "), appLibraryPath: " + file.getAbsolutePath());
                        ret = true;
                    } catch (Throwable e) {
                        LogE("loadDynamicLibrary, name: " + libraryName + ", by System.loadLibrary(" + libShortName + "), Throwable: " + e.toString());
                    }
                }
            }
        } catch (Throwable t) {
            LogE("loadDynamicLibrary, name: " + libraryName + ", Throwable: " + t.toString());
        }
        if (!ret) {
            LogW("loadDynamicLibrary, name: " + libraryName + ", from dynamic failed");
        }
        return ret;
    }

    /**
     * Looks the trimmed name up in the loaded map, so "comlibs/<arch>/libfoo.bytes" and
     * "libfoo.so" both check the key "libfoo".
     */
    public boolean isLibraryLoaded(String libraryName) {
        boolean ret = false;
        try {
            String libShortName = trimSOName(libraryName);
            String libLoadedPath = mLoadedLibraries.get(libShortName);
            if (libLoadedPath != null && !libLoadedPath.isEmpty()) {
                ret = true;
            }
        } catch (Throwable e) {
            LogE("isLibraryLoaded, name: " + libraryName + ", Throwable: " + e.toString());
        }
        return ret;
    }

    private int getCPUArchitecture() {
        return CPUArch.get(mActivity);
    }

    private String getPlatformFolderName() {
        return "/" + CPUArch.getFolderName(mActivity) + "/";
    }

    /**
     * Example: "liblogic.so" gives "<persistent>comlibs/<arch>/liblogic.bytes"; the persistent
     * path must end with a separator for this concatenation to form a valid path.
     */
    public String getDynamicFilePath(String soName) {
        String path = "";
        try {
            String platformFolderName = getPlatformFolderName();
            soName = trimSOName(soName);
            path = mPersistentAssetsDataPath + "comlibs" + platformFolderName + soName + ".bytes";
        } catch (Throwable e) {
            String errorMsg = "getDynamicFilePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return path != null ? path : "";
    }

    /**
     * Same as getDynamicFilePath without the persistent prefix, giving the relative path used both
     * for asset extraction and as a manifest-style name.
     */
    public String getDynamicFileRelativePath(String soName) {
        String path = "";
        try {
            String platformFolderName = getPlatformFolderName();
            soName = trimSOName(soName);
            path = "comlibs" + platformFolderName + soName + ".bytes";
        } catch (Throwable e) {
            String errorMsg = "getDynamicFileRelativePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return path != null ? path : "";
    }

    public String getDynamicDirectory() {
        // The result is cached after the first call, so a later change of activity or persistent
        // path does not change it.
        if (mDynamicDir != null && !mDynamicDir.isEmpty()) {
            return mDynamicDir;
        }
        String dir = "";
        try {
            String platformFolderName = getPlatformFolderName();
            dir = mPersistentAssetsDataPath + "comlibs" + platformFolderName;
        } catch (Throwable e) {
            String errorMsg = "getDynamicDirectory, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        // A trailing slash is ensured so callers can append a file name directly; if building the
        // path threw, the cached value is just "/".
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        LogD("getDynamicDirectory: " + dir);
        mDynamicDir = dir;
        return mDynamicDir;
    }

    public void setLoggable(boolean enable) {
        mLoggable = enable;
    }

    public void setGameProcess(boolean isGameProcess) {
        mIsGameProcess = isGameProcess;
    }

    /**
     * Resets the three parse flags and empties the list, so the next copyOrMove or
     * verifyDynamicLibrary parses the manifests again. The directory caches, XXHash flag, seed and
     * loaded-library map are left as they are.
     */
    public void clear() {
        LogD("clear...");
        mIsInit = false;
        mIsInitSplit = false;
        mIsInitUnityData = false;
        mLibraryInfos.clear();
    }

    /**
     * Static shortcut for callers that do not hold the instance; it still needs the activity set.
     */
    public static int GetCPUArchitecture() {
        return getInstance().getCPUArchitecture();
    }

    /**
     * Strips the current platform's "comlibs/<arch>/" prefix and a ".so" or ".bytes" suffix, so
     * "comlibs/<arch>/liblogic.bytes" gives "liblogic". A name for another platform keeps its
     * prefix, a null input is caught and returns "", and replace removes every occurrence of the
     * matched text, not just the suffix.
     */
    public String trimSOName(String sSOName) {
        String tmpSOName = "";
        try {
            tmpSOName = sSOName;
            if (tmpSOName.startsWith("comlibs")) {
                tmpSOName = tmpSOName.replace("comlibs" + getPlatformFolderName(), "");
            }
            if (tmpSOName.endsWith(".so")) {
                tmpSOName = tmpSOName.replace(".so", "");
            } else if (tmpSOName.endsWith(".bytes")) {
                tmpSOName = tmpSOName.replace(".bytes", "");
            }
        } catch (Throwable e) {
            String errorMsg = "trimSOName, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return tmpSOName != null ? tmpSOName : "";
    }

    /**
     * Caches the answer in mUseXXHash, so preferences are read at most once per successful check.
     * The stored flag is cleared on read, so a "1" written for this process applies to one check
     * and is then consumed.
     */
    public boolean checkUseXXHash() {
        if (mUseXXHash == 0) {
            return false;
        } else if (mUseXXHash == 1) {
            return true;
        }
        try {
            // Migrates an older single flag: its value ("1" or blank) is written to both
            // per-process keys, "__SDKXXHash_true__" and "__SDKXXHash_false__", so game and
            // non-game processes each see it once, and then the old key is blanked.
            String oldKey = "__SDKXXHash__";
            String lastXXHash = Utile.GetSharedPreferences(mActivity, oldKey, "");
            if (lastXXHash != null && !lastXXHash.isEmpty()) {
                String lastXXHashValue = lastXXHash.contentEquals("1") ? "1" : "";
                String newKey = "__SDKXXHash_" + (!mIsGameProcess) + "__";
                Utile.SetSharedPreferences(mActivity, newKey, lastXXHashValue, true);

                newKey = "__SDKXXHash_" + mIsGameProcess + "__";
                Utile.SetSharedPreferences(mActivity, newKey, lastXXHashValue, true);

                Utile.SetSharedPreferences(mActivity, oldKey, "");
            }

            // With mIsGameProcess true, the key read here is "__SDKXXHash_true__".
            String key = "__SDKXXHash_" + mIsGameProcess + "__";
            lastXXHash = Utile.GetSharedPreferences(mActivity, key, "");
            if (lastXXHash != null && !lastXXHash.isEmpty()) {
                Utile.SetSharedPreferences(mActivity, key, "", true);
            }

            // The last use of XXHash.
            if (lastXXHash != null && lastXXHash.contentEquals("1")) {
                mUseXXHash = 1;
            } else {
                mUseXXHash = 0;
            }
        } catch (Throwable t) {
            // On an exception mUseXXHash stays -1, so this call returns false and the next call
            // tries again.
            LogE("checkUseXXHash, Throwable: " + t.toString());
        }
        return mUseXXHash == 1;
    }

    /**
     * Reads the seed once from shared preferences and caches it; a missing key gives 0.
     */
    public long getXXHashSeed() {
        if (mXXHashSeed != -1) {
            return mXXHashSeed;
        }
        // 0 is set before parsing, so a value that Long.parseLong rejects leaves the seed at 0; a
        // stored "-1" matches the unknown marker and is re-read on every call.
        mXXHashSeed = 0;
        try {
            String key = "__SDKXXHashSeed__";
            String str = Utile.GetSharedPreferences(mActivity, key, "");
            if (str != null && !str.isEmpty()) {
                mXXHashSeed = Long.parseLong(str);
            }
        } catch (Throwable t) {
            LogE("getXXHashSeed, Throwable: " + t.toString());
        }
        LogD("getXXHashSeed: " + mXXHashSeed);
        return mXXHashSeed;
    }

    /**
     * Example: "comlibs/<arch>/liblogic.bytes" and "liblogic.so" both give "<applib
     * dir>/liblogic.so".
     */
    public String getApplibFilePath(String soName) {
        String path = "";
        try {
            String dir = getApplibDirectory();
            soName = trimSOName(soName);
            path = dir + soName + ".so";
        } catch (Throwable e) {
            String errorMsg = "getApplibFilePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return path != null ? path : "";
    }

    /**
     * Cached after the first call. Context.getDir creates the private "libs" directory when it is
     * absent, so the mkdir and the "lib" fallback run only if the directory still does not exist
     * afterwards.
     */
    public String getApplibDirectory() {
        if (mApplibDir != null && !mApplibDir.isEmpty()) {
            return mApplibDir;
        }
        String dir = "";
        try {
            dir = mActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
            File file = new File(dir);
                if (!file.exists()) {
                    if (!file.mkdir()) {
                        dir = mActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                        file = new File(dir);
                        if (!file.exists()) {
                            if (!file.mkdir()) {
                                Log.e(TAG, "getApplibDirectory, can not get dir");
                            }
                        }
                    }
                }
        } catch (Throwable t) {
            Log.e(TAG, "getApplibDirectory, Throwable: " + t.toString());
        }

        // If getDir threw, dir is still empty here and "/" is what gets cached.
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        LogD("getApplibDirectory: " + dir);
        mApplibDir = dir;
        return mApplibDir;
    }

    /**
     * Reads the build id from the app-private .so while the file still exists, then deletes only
     * that copy; the persistent .bytes file is kept for the next copy. Failures are logged and
     * reported, not thrown.
     */
    public void deleteApplibAfterLoaded(String dynamicName) {
        try {
            String applibFilePath = getApplibFilePath(dynamicName);
            ReadBuildid4GPM(dynamicName, applibFilePath);

            try {
                File applibFile = new File(applibFilePath);
                if (applibFile.exists()) {
                    if (!applibFile.delete()) {
                        String errorMsg = "deleteApplibAfterLoaded, delete, failed: " + applibFilePath;
                        Log.e(TAG, errorMsg);
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                    } else {
                        LogD("deleteApplibAfterLoaded: " + dynamicName);
                    }
                }
            } catch (Throwable e) {
                String errorMsg = "deleteApplibAfterLoaded, delete, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }
            SetBuildid4GPM();
        } catch (Throwable e) {
            String errorMsg = "deleteApplibAfterLoaded, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
    }

    /**
     * Removes the older "comlibs/" subdirectory of the app-private directory and then deletes each
     * file walkDirectory reports under it. The tag only labels log and error messages.
     */
    public void cleanupAllApplibs(String tag) {
        if (tag == null) {
            tag = "null";
        }
        try {
            String dir = getApplibDirectory();
            Utile.tryDeleteDirectory(tag, dir + "comlibs/"); // 旧目录

            final String fTAG = tag;
            Utile.walkDirectory(dir, new Utile.WalkDirectoryCallback() {
                public void forEach(String filePath) {
                    try {
                        File applibFile = new File(filePath);
                        if (applibFile.exists()) {
                            if (!applibFile.delete()) {
                                String errorMsg = "cleanupAllApplibs, tag: " + fTAG + ", delete failed, filePath: " + filePath;
                                Log.e(TAG, errorMsg);
                                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                            } else {
                                LogD("cleanupAllApplibs, tag: " + fTAG + ", delete succeeded, filePath: " + filePath);
                            }
                        }
                    } catch (Throwable e) {
                        String errorMsg = "cleanupAllApplibs, tag: " + fTAG + ", delete, Throwable: " + e.toString();
                        Log.e(TAG, errorMsg);
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                    }
                }
            });
        } catch (Throwable e) {
            String errorMsg = "cleanupAllApplibs, tag: " + tag + ", Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
    }

    /**
     * Deletes up to 15 files directly under the persistent directory: each of the five names, bare
     * and with ".patch" or ".patch_rename" appended. A failed delete is ignored and the loop moves
     * to the next file.
     */
    public void tryToDeletePatches(String tag) {
        LogD("tryToDeletePatches, tag: " + (tag != null ? tag : "") + ", ...");
        try {
            do {
                String[] names = {"global-metadata.dat", "liblogic.bytes", "logic.unity3d", "ArtResource.unity3d", "Document.unity3d"};
                String[] postfixes = {"", ".patch", ".patch_rename"};
                for (String name : names) {
                    for (String postfix : postfixes) {
                        try {
                            File file = new File(mPersistentAssetsDataPath, name + postfix);
                            if (file.exists()) {
                                LogW("tryToDeletePatches, delete patch: " + file.getAbsolutePath());
                                file.delete();
                            }
                        } catch (Throwable t) {
                            LogE("tryToDeletePatches, delete, Throwable: " + t.toString());
                        }
                    }
                }
            } while (false);
        } catch (Throwable t) {
            LogE("tryToDeletePatches, Throwable: " + t.toString());
        }
    }

    /**
     * Returns the root element's realversion attribute from BinaryPatchMD5.xml, or "" if the file,
     * the attribute or its value is missing or parsing throws. If several root tags appear, the
     * last non-empty one wins.
     */
    public String getBinaryPatchMD5RealVersion() {
        String ret = "";
        InputStream inputStream = null;
        try {
            File xmlFile = new File(mPersistentAssetsDataPath, "Document/android/BinaryPatchMD5.xml");
            if (!xmlFile.exists()) {
                LogW("getBinaryPatchMD5RealVersion, not exists xml: " + xmlFile.getAbsolutePath());
            } else {
                inputStream = new FileInputStream(xmlFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (tagName.equals("root")) {
                                String version = parser.getAttributeValue(null, "realversion");
                                if (version == null || version.isEmpty()) {
                                    Log.e(TAG, "getBinaryPatchMD5RealVersion: null or empty");
                                } else {
                                    ret = version;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Throwable e) {
            LogE("getBinaryPatchMD5RealVersion, Throwable: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    Log.e(TAG, "getBinaryPatchMD5RealVersion, close, Throwable: " + e.toString());
                }
            }
        }
        LogD("getBinaryPatchMD5RealVersion: " + ret);
        return ret;
    }

    /**
     * Returns true if the file exists, its absolute form exists, or its absolute form is readable.
     * Only the first check passes silently; the other two also send an error report, so a pass
     * through them shows up in reports.
     */
    public static boolean IsFileExists(String filePath) {
        try {
            File file = new File(filePath);
            try {
                if (file.exists()) {
                    String log = "IsFileExists, exists1: " + filePath;
                    LogD(log);
                    return true;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, exists1, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }

            try {
                if (file.getAbsoluteFile().exists()) {
                    String log = "IsFileExists, exists2: " + filePath;
                    LogD(log);
                    SDKReportClientBridge.SendError(TAG + ", " + log);
                    return true;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, exists2, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }

            try {
                if (file.getAbsoluteFile().canRead()) {
                    String log = "IsFileExists, canRead: " + filePath;
                    LogD(log);
                    SDKReportClientBridge.SendError(TAG + ", " + log);
                    return true;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, canRead, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }
            LogW("IsFileExists, not exists: " + filePath);
            return false;
        } catch (Throwable e) {
            String errorMsg = "IsFileExists, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return false;
    }

    /**
     * Calls a static ReadBuildid(String, String) on a class looked up by name through reflection.
     * If that class or method is absent, the exception is swallowed and logged only when logging
     * is on, so callers carry on either way.
     */
    public static void ReadBuildid4GPM(String soName, String addr) {
        try {
            if (!TextUtils.isEmpty(soName) && !TextUtils.isEmpty(addr)) {
                Class<?> clazz = Class.forName("com.weltara.sdk.gsdk.crash.GPM");
                Method method = clazz.getDeclaredMethod("ReadBuildid", String.class, String.class);
                method.setAccessible(true);
                method.invoke(null, soName, addr);
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "ReadBuildid4GPM, Throwable: " + t.toString());
            }
        }
    }

    public static void SetBuildid4GPM() {
    }

    /**
     * Returns a copy of the first entry whose trimmed name ends with the trimmed soName, ignoring
     * case, or a blank entry when nothing matches. "logic" therefore also matches
     * "comlibs/<arch>/liblogic.bytes", and changing the copy leaves the list unchanged.
     */
    public LibraryInfo getLibraryInfo(String soName) {
        LibraryInfo libraryInfo = new LibraryInfo("", "", "", 0, false);
        try {
            if (mLibraryInfos != null) {
                soName = trimSOName(soName);
                if (soName != null && !soName.isEmpty()) {
                    for (int i = 0; i < mLibraryInfos.size(); ++i) {
                        LibraryInfo info = mLibraryInfos.get(i);
                        String libraryName = trimSOName(info.getName());
                        if (libraryName.toLowerCase().endsWith(soName.toLowerCase())) {
                            libraryInfo.setName(info.getName());
                            libraryInfo.setMD5(info.getMD5());
                            libraryInfo.setXXHash(info.getXXHash());
                            libraryInfo.setPriority(info.getPriority());
                            libraryInfo.setSplit(info.isSplit());
                            libraryInfo.setFileSize(info.getFileSize());
                            libraryInfo.setVerifyType(info.getVerifyType(), info.getVerifyTimeMS());
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogE("getLibraryInfo, Throwable: " + e.toString());
        }
        return libraryInfo;
    }

    /**
     * The three log helpers are silent unless setLoggable(true) was called; some paths call Log
     * directly and log regardless.
     */
    private static void LogD(String info) {
        if (mLoggable) {
            Log.d(TAG, info);
        }
    }

    private static void LogW(String info) {
        if (mLoggable) {
            Log.w(TAG, info);
        }
    }

    private static void LogE(String info) {
        if (mLoggable) {
            Log.e(TAG, info);
        }
    }

    /**
     * Static, so setLoggable on the instance also gates logging in the static helpers and in
     * inner-class code.
     */
    private static boolean mLoggable = false;
    private static String TAG = "MobaGame-DynamicSOLoader";

    private DynamicSOLoader() {
    }

    /**
     * Picks which per-process key checkUseXXHash reads.
     */
    private boolean mIsGameProcess = true;
    private Activity mActivity = null;
    /**
     * Used both as a File parent and as a plain string prefix ("<root>/" + "comlibs/..."), so it
     * needs a trailing separator and must match the absolute-path form that initUnityData strips.
     */
    private String mPersistentAssetsDataPath = "";
    /**
     * Passed to each VerifyTask; when false the MD5 check is skipped.
     */
    private boolean mUseMD5 = false;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPersistentAssetsDataPath(String path) {
        mPersistentAssetsDataPath = path;
    }

    public void setUseMD5(boolean flag) {
        mUseMD5 = flag;
    }

    public boolean useMD5() {
        return mUseMD5;
    }

    private String mDynamicDir = "";
    private int mUseXXHash = -1; // 0: false, 1: true, -1: unknown
    private long mXXHashSeed = -1; // -1: unknown

    private String mApplibDir = "";

    /**
     * Filled by the three loaders in manifest order and later re-sorted in place by loadSplit;
     * copyOrMove also writes file sizes into these entries.
     */
    private ArrayList<LibraryInfo> mLibraryInfos = new ArrayList<LibraryInfo>();
    private boolean mIsInit = false;
    private boolean mIsInitSplit = false;
    private boolean mIsInitUnityData = false;

    /**
     * Set only after the search-path change succeeds, so if both forms fail the next call tries
     * again.
     */
    private boolean mIsFixedSystemLibraryLoader = false;
    /**
     * Maps "lib" + short name, or "liblogic", to the absolute path recorded when the library was
     * loaded.
     */
    private Map<String, String> mLoadedLibraries = new HashMap<String, String>();

    /**
     * One per copyOrMove run: collects that run's verify tasks and answers, under one lock,
     * whether all have finished and which failed.
     */
    private class LibraryVerifyManager {
        public LibraryVerifyManager() {
            mVerifyTasks = new ArrayList<VerifyTask>();
            mListLock = new ReentrantLock();
        }

        /**
         * The task's thread is started while the list lock is held; the thread never takes this
         * lock, so it cannot block the caller.
         */
        public void addTask(final VerifyTask task) {
            mListLock.lock();
            try {
                boolean ret = mVerifyTasks.add(task);
                if (!ret) {
                    Log.e(TAG, "LibraryVerifyManager, addTask, name: " + task.mLibraryInfo.getName() + ", taskCount: " + mVerifyTasks.size() + ", ret: " + ret);
                } else {
                    task.run();
                }
            } catch (Throwable t) {
                Log.e(TAG, "LibraryVerifyManager, addTask, name: " + task.mLibraryInfo.getName() + ", Throwable: " + t.toString());
            } finally {
                mListLock.unlock();
            }
        }

        /**
         * True when no task is still running, including when the list is empty.
         */
        public boolean isCompleted() {
            boolean ret = false;
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (!task.isCompleted()) {
                        ret = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "LibraryVerifyManager, isCompleted, Throwable: " + t.toString());
            } finally {
                mListLock.unlock();
            }
            return !ret;
        }

        /**
         * Joins the distinct verify types of finished tasks with "&" in first-seen order: tasks
         * printing as A, B, A give "A&B". The check is a substring test on the joined string.
         */
        public String getTotalVerifyType() {
            String totalVerifyType = "";
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (task.isCompleted()) {
                        String verifyType = task.mLibraryInfo.getVerifyType().toString();
                        if (!totalVerifyType.contains(verifyType)) {
                            if (!totalVerifyType.isEmpty()) {
                                totalVerifyType += "&";
                            }
                            totalVerifyType += verifyType;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "LibraryVerifyManager, getTotalVerifyType, Throwable: " + t.toString());
            } finally {
                mListLock.unlock();
            }
            return totalVerifyType;
        }

        /**
         * Returns the first finished task in add order whose error message is non-empty, or null
         * if there is none.
         */
        public VerifyTask getLastVerifyFailedTask() {
            VerifyTask failedTask = null;
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (task.isCompleted()) {
                        String errMsg = task.getErrorMsg();
                        if (errMsg != null && !errMsg.isEmpty()) {
                            failedTask = task;
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "LibraryVerifyManager, getLastVerifyFailedTask, Throwable: " + t.toString());
            } finally {
                mListLock.unlock();
            }
            return failedTask;
        }

        private List<VerifyTask> mVerifyTasks = null;
        private ReentrantLock mListLock = null; // 线程锁
    }

    /**
     * Holds one file's expected hashes and check settings; it can run on its own thread through
     * run() or directly through verifyLibrary.
     */
    private class VerifyTask {
        public VerifyTask(LibraryInfo libraryInfo, String filePath, boolean useMD5, boolean useXXHash, long hashSeed) {
            this.mLibraryInfo = libraryInfo;
            this.mFilePath = filePath;
            this.mUseMD5 = useMD5;
            this.mUseXXHash = useXXHash;
            this.mXXHashSeed = hashSeed;
            mErrorLock = new ReentrantLock();
        }

        /**
         * Hashes on a new thread. The error is stored under mErrorLock, and completion is set
         * after unlocking, so a poller that sees completion reads the final message. If the thread
         * cannot start, the error is recorded at once.
         */
        private void run() {
            try {
                final Runnable runnable = new Runnable() {
                    public void run() {
                        mErrorLock.lock();
                        try {
                            String errMsg = verifyLibrary(null);
                            mErrorMsg = errMsg;
                        } finally {
                            mErrorLock.unlock();
                            mIsCompleted.set(true);
                        }
                    }
                };
                new Thread(runnable).start();
            } catch (Throwable t) {
                mErrorLock.lock();
                try {
                    mErrorMsg = "VerifyTask, run, name: " + mLibraryInfo.getName() + ", Throwable: " + t.toString();
                    Log.e(TAG, mErrorMsg);
                } finally {
                    mErrorLock.unlock();
                    mIsCompleted.set(true);
                }
            }
        }

        /**
         * Returns "" on success or an error message. XXHash is tried first when enabled and an
         * expected value exists, and its result is final unless the file hash comes back empty.
         * MD5 is tried next when enabled. If both flags are off, the method returns "", which
         * counts as success.
         */
        public String verifyLibrary(byte[] buffer) {
            String errMsg = "";
            if (mFilePath == null || mFilePath.isEmpty()) {
                errMsg = "verifyLibrary, filePath is null or empty";
                return errMsg;
            } else if (mLibraryInfo == null) {
                errMsg = "verifyLibrary, libraryInfo is null, filePath: " + mFilePath;
                return errMsg;
            }
            String libraryName = mLibraryInfo.getName();
            if (libraryName == null || libraryName.isEmpty()) {
                errMsg = "verifyLibrary, libraryName is null or empty, filePath: " + mFilePath;
                return errMsg;
            }

            try {
                if (buffer == null) {
                    buffer = new byte[16 * 1024];
                }

                if (mUseXXHash) {
                    long startTime = SystemClock.elapsedRealtime();
                    String libraryXXHash = mLibraryInfo.getXXHash();
                    if (libraryXXHash != null && !libraryXXHash.isEmpty()) {
                        String fileXXHash = HashUtils.FileXXHash(mFilePath, mXXHashSeed, buffer);
                        if (fileXXHash != null && !fileXXHash.isEmpty()) {
                            // The test is containment: the computed hash string must contain the
                            // expected one, so an expected "ab12" passes against "00ab12".
                            if (!fileXXHash.contains(libraryXXHash)) {
                                String errorType = "XXHash";
                                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                                mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.XXHash, elapsedTime);
                                errMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", file" + errorType + ": " + fileXXHash + ", not equals to library" + errorType + ": " + libraryXXHash + ", libraryName: " + libraryName;
                                LogE(errMsg);
                                SDKReportClientBridge.SendError(TAG + ", " + errMsg);
                                return errMsg;
                            }

                            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                            mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.XXHash, elapsedTime);
                            if (mLoggable) {
                                String log = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, libraryName: " + libraryName + ", libraryXXHash: " + libraryXXHash + ", filePath: " + mFilePath;
                                Log.d(TAG, log);
                                SDKReportClientBridge.SendError(TAG + ", " + log);
                            }
                            return errMsg;
                        } else {
                            // An empty computed XXHash does not fail the file; control falls
                            // through to the MD5 check, or to success if MD5 is off.
                            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                            LogW("verifyLibrary, elapsedTime: " + elapsedTime + " MS, fileXXHash is null or empty, filePath: " + mFilePath);
                        }
                    }
                }

                if (mUseMD5) {
                    long startTime = SystemClock.elapsedRealtime();
                    String libraryMD5 = mLibraryInfo.getMD5();
                    if (libraryMD5 != null && !libraryMD5.isEmpty()) {
                        String fileMD5 = HashUtils.FileMD5(mFilePath, buffer);
                        // MD5 comparison ignores case, and a null or empty computed MD5 counts as
                        // a mismatch.
                        if (fileMD5 != null && !fileMD5.isEmpty() && fileMD5.equalsIgnoreCase(libraryMD5)) {
                            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                            mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);
                            if (mLoggable) {
                                String log = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, libraryName: " + libraryName + ", libraryMD5: " + libraryMD5 + ", filePath: " + mFilePath;
                                Log.d(TAG, log);
                                SDKReportClientBridge.SendError(TAG + ", " + log);
                            }
                            return errMsg;
                        } else {
                            String errorType = "MD5";
                            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                            mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);
                            errMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", file" + errorType + ": " + fileMD5 + ", not equals to library" + errorType + ": " + libraryMD5 + ", libraryName: " + libraryName;
                            LogE(errMsg);
                            SDKReportClientBridge.SendError(TAG + ", " + errMsg);
                            return errMsg;
                        }
                    } else {
                        // With MD5 on, a blank expected MD5 fails the file even if an XXHash
                        // exists but XXHash was turned off for this run.
                        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                        mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);
                        errMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", libraryMD5 is null or empty, libraryName: " + libraryName;
                        LogE(errMsg);
                        SDKReportClientBridge.SendError(TAG + ", " + errMsg);
                        return errMsg;
                    }
                }
            } catch (Throwable t) {
                errMsg = "verifyLibrary, libraryName: " + libraryName + ", filePath: " + mFilePath + ", Throwable: " + t.toString();
            }
            return errMsg;
        }

        private LibraryInfo mLibraryInfo = null;
        private String mFilePath = "";
        private boolean mUseMD5 = false;
        private boolean mUseXXHash = false;
        private long mXXHashSeed = 0;

        /**
         * Atomic so the polling thread sees the flag the worker thread sets.
         */
        private AtomicBoolean mIsCompleted = new AtomicBoolean(false);

        private ReentrantLock mErrorLock = null; // 线程锁
        private String mErrorMsg = "";

        private boolean isCompleted() {
            return mIsCompleted.get();
        }

        private String getErrorMsg() {
            mErrorLock.lock();
            try {
                return mErrorMsg;
            } finally {
                mErrorLock.unlock();
            }
        }

        private LibraryInfo getLibraryInfo() {
            return mLibraryInfo;
        }
    }

    /**
     * Appends a new entry or, for a name already present (ignoring case), overwrites its MD5,
     * XXHash, priority and split flag. File size and verify type are kept, and null entries or
     * entries with empty names are dropped.
     */
    private void addLibrary(String from, LibraryInfo libraryInfo) {
        if (from == null) {
            from = "null";
        }

        if (libraryInfo == null) {
            Log.e(TAG, "addLibrary, from: " + from + ", libraryInfo is null");
            return;
        }

        String libraryName = libraryInfo.getName();
        if (libraryName == null || libraryName.isEmpty()) {
            Log.e(TAG, "addLibrary, from: " + from + ", libraryName is null or empty");
            return;
        }

        LibraryInfo oldLibraryInfo = null;
        if (mLibraryInfos != null) {
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo info = mLibraryInfos.get(i);
                if (info.getName().equalsIgnoreCase(libraryName)) {
                    oldLibraryInfo = info;
                    break;
                }
            }
        } else {
            mLibraryInfos = new ArrayList<LibraryInfo>();
        }

        if (oldLibraryInfo != null) {
            oldLibraryInfo.setMD5(libraryInfo.getMD5());
            oldLibraryInfo.setXXHash(libraryInfo.getXXHash());
            oldLibraryInfo.setPriority(libraryInfo.getPriority());
            oldLibraryInfo.setSplit(libraryInfo.isSplit());
        } else {
            mLibraryInfos.add(libraryInfo);
        }
    }

    /**
     * Parses BinaryPatchMD5.xml once. The flag is set before parsing, so a missing or broken file
     * is not read again until clear().
     */
    private void init() {
        if (mIsInit) {
            return;
        }
        mIsInit = true;

        InputStream inputStream = null;
        try {
            File xmlFile = new File(mPersistentAssetsDataPath, "Document/android/BinaryPatchMD5.xml");
            if (!xmlFile.exists()) {
                LogW("init, not exists xml: " + xmlFile.getAbsolutePath());
            } else {
                String platformFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                inputStream = new FileInputStream(xmlFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (tagName.equals("root")) {
                                // Nothing
                            } else if (tagName.equals("item")) {
                                String libraryName = parser.getAttributeValue(null, "name");
                                if (libraryName == null || libraryName.isEmpty()) {
                                    Log.e(TAG, "init, libraryName: null or empty");
                                } else {
                                    boolean needRecord = false;
                                    if (libraryName.startsWith("comlibs")) {
                                        // Of comlibs items, only the current platform's
                                        // libnativelogin.bytes and liblogic.bytes are recorded;
                                        // other platforms and other libraries are dropped.
                                        if (libraryName.contains("libnativelogin.bytes")) {
                                            if (libraryName.contains(platformFolderName)) {
                                                needRecord = true;
                                                LogD("init, find this platform: " + libraryName);
                                            } else {
                                                LogD("init, find other platform: " + libraryName);
                                            }
                                        } else {
                                            needRecord = libraryName.contains(platformFolderName + "liblogic.bytes");
                                        }
                                    } else if (libraryName.endsWith("-metadata.dat")) {
                                        // Only the global metadata is recorded.
                                        if (libraryName.endsWith("global-metadata.dat")) {
                                            // A bare "global-metadata.dat" becomes
                                            // "UnityData/Managed/Metadata/global-metadata.dat", so
                                            // it lines up with the UnityData path rules in
                                            // copyOrMove and loadSplit.
                                            if (!libraryName.startsWith("UnityData")) {
                                                libraryName = "UnityData/Managed/Metadata/" + libraryName;
                                            }
                                            needRecord = true;
                                        }
                                    } else {
                                        // Any other item name is recorded as it stands.
                                        needRecord = true;
                                    }
                                    if (needRecord) {
                                        String libraryMD5 = parser.getAttributeValue(null, "md5");
                                        String libraryXXHash = parser.getAttributeValue(null, "xxhash");
                                        // An item needs at least one of md5 or xxhash; entries
                                        // from this manifest get priority 0 and are not marked
                                        // split.
                                        if ((libraryMD5 == null || libraryMD5.isEmpty()) && (libraryXXHash == null || libraryXXHash.isEmpty())) {
                                            Log.e(TAG, "init, read library info failed, libraryName: " + libraryName);
                                        } else {
                                            LibraryInfo libraryInfo = new LibraryInfo(libraryName, libraryMD5, libraryXXHash, 0, false);
                                            addLibrary("init", libraryInfo);
                                        }
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Throwable e) {
            LogE("init, Throwable: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    Log.e(TAG, "init, close, Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * Parses SplitLibMD5.xml once, after init, so its entries override same-named ones from
     * BinaryPatchMD5.xml and are marked split.
     */
    private void initSplit() {
        if (mIsInitSplit) {
            return;
        }
        mIsInitSplit = true;

        InputStream inputStream = null;
        try {
            File xmlFile = new File(mPersistentAssetsDataPath, "Document/android/SplitLibMD5.xml");
            if (!xmlFile.exists()) {
                LogW("initSplit, not exists xml: " + xmlFile.getAbsolutePath());
            } else {
                String platformFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                inputStream = new FileInputStream(xmlFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (tagName.contentEquals("SOInformation")) {
                                // Nothing
                            } else if (tagName.contentEquals("item")) {
                                String libraryName = parser.getAttributeValue(null, "name");
                                if (libraryName == null || libraryName.isEmpty()) {
                                    Log.e(TAG, "initSplit, libraryName: null or empty");
                                } else {
                                    boolean needRecord = false;
                                    if (libraryName.startsWith("comlibs")) {
                                        // comlibs items are kept only for the current platform
                                        // folder; every non-comlibs item is kept, with a bare
                                        // metadata name placed under UnityData/Managed/Metadata/.
                                        needRecord = libraryName.contains(platformFolderName);
                                    } else {
                                        if (libraryName.endsWith("-metadata.dat")) {
                                            if (!libraryName.startsWith("UnityData")) {
                                                libraryName = "UnityData/Managed/Metadata/" + libraryName;
                                            }
                                        }
                                        needRecord = true;
                                    }
                                    if (needRecord) {
                                        String libraryMD5 = parser.getAttributeValue(null, "md5");
                                        String libraryXXHash = parser.getAttributeValue(null, "xxhash");
                                        String libraryPriority = parser.getAttributeValue(null, "priority");
                                        if (((libraryMD5 == null || libraryMD5.isEmpty()) && (libraryXXHash == null || libraryXXHash.isEmpty())) || libraryPriority == null || libraryPriority.isEmpty()) {
                                            Log.e(TAG, "initSplit, read library info failed, libraryName: " + libraryName);
                                        } else {
                                            // Integer.parseInt throws on a non-numeric priority,
                                            // which ends the whole parse through the outer catch;
                                            // entries added before it stay.
                                            LibraryInfo libraryInfo = new LibraryInfo(libraryName, libraryMD5, libraryXXHash, Integer.parseInt(libraryPriority), true);
                                            addLibrary("initSplit", libraryInfo);
                                        }
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Throwable e) {
            LogE("initSplit, Throwable: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    Log.e(TAG, "initSplit, close, Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * Adds every non-metadata file under UnityData/ with blank hashes and priority 0, so
     * copyOrMove copies or moves them but does not hash them.
     */
    private void initUnityData() {
        if (mIsInitUnityData) {
            return;
        }
        mIsInitUnityData = true;

        try {
            List<File> files = getAllFiles(mPersistentAssetsDataPath + "UnityData/");
            if (files != null) {
                for (int i = 0; i < files.size(); ++i) {
                    File file = files.get(i);
                    String libraryName = file.getAbsolutePath();
                    // The name becomes relative only if the persistent path string matches the
                    // start of the file's absolute path; otherwise the absolute path is stored and
                    // the "UnityData" prefix test in copyOrMove fails.
                    libraryName = libraryName.replace(mPersistentAssetsDataPath, "");
                    if (libraryName.endsWith("-metadata.dat")) {
                        continue;
                    }
                    LibraryInfo libraryInfo = new LibraryInfo(libraryName, "", "", 0, false);
                    addLibrary("initUnityData", libraryInfo);
                }
            }
        } catch (Throwable e) {
            LogE("initUnityData, Throwable: " + e.toString());
        }
    }

    /**
     * Recursively lists files below dir; a file whose path contains "comlibs" is kept only if it
     * also contains the current platform folder. A missing dir gives an empty list, and an error
     * keeps what was found before it.
     */
    private List<File> getAllFiles(String dir) {
        List<File> fileList = new ArrayList<>();
        if (dir != null && dir.length() > 0) {
            try {
                File fileDir = new File(dir);
                if (fileDir.exists()) {
                    if (fileDir.isDirectory()) {
                        File[] listFiles = fileDir.listFiles();
                        if (listFiles != null && listFiles.length > 0) {
                            for (int i = 0; i < listFiles.length; ++i) {
                                List<File> tmpFiles = getAllFiles(listFiles[i].getAbsolutePath());
                                fileList.addAll(tmpFiles);
                            }
                        }
                    } else {
                        String path = fileDir.getAbsolutePath();
                        boolean needAdd = true;
                        if (path.contains("comlibs")) {
                            needAdd = path.contains(getPlatformFolderName());
                            if (!needAdd) {
                                LogD("getAllFiles, ignore file: " + path);
                            }
                        }
                        if (needAdd) {
                            fileList.add(fileDir);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "getAllFiles, Throwable: " + e.toString());
            }
        }
        return fileList;
    }

    /**
     * Appends the app-private library directory to the nativeLibraryDirectories list inside the
     * activity class loader's pathList, so System.loadLibrary also searches it. The field holds a
     * File[] on some Android versions and a List<File> on others, so both are tried in turn.
     */
    private void fixSystemLibraryLoader() throws Throwable {
        if (mIsFixedSystemLibraryLoader) {
            LogD("fixSystemLibraryLoader, done");
            return;
        }

        // 获取到 BaseDexClassLoader 这个类的 Class 对象，注意，不能直接使用 XXXX.class 来获得
        Class<?> clazz = Class.forName("dalvik.system.BaseDexClassLoader");
        // 获取到 BaseDexClassLoader 这个类中的一个叫做 pathList 的成员变量
        Field field = clazz.getDeclaredField("pathList");
        // 因为这个属性是 private 的，要向访问了它，就得将它的可访问性打开
        field.setAccessible(true);

        // 获取到 pathList 的值
        Object pathListObj = field.get(mActivity.getClassLoader());
        // 获取到 DexPathList 这个类的 Class 对象
        Class<?> superClazz = pathListObj.getClass();
        // 获取到 DexPathList 这个类中的一个叫做 nativeLibraryDirectories 的成员变量
        Field nativeLibraryDirectoriesField = superClazz.getDeclaredField("nativeLibraryDirectories");
        // 因为这个属性是 private 的，要向访问了它，就得将它的可访问性打开
        nativeLibraryDirectoriesField.setAccessible(true);
        // 获取到 nativeLibraryDirectoriesField 的值
        Object dirsField = nativeLibraryDirectoriesField.get(pathListObj);
        try {
            File[] dirs = (File[]) dirsField;
            // A new array one longer than the old one is written back, so the app-private
            // directory is searched after all existing directories.
            File[] newDirs = new File[dirs.length + 1];
            System.arraycopy(dirs, 0, newDirs, 0, dirs.length);
            newDirs[newDirs.length - 1] = new File(getApplibDirectory());
            nativeLibraryDirectoriesField.set(pathListObj, newDirs);
            mIsFixedSystemLibraryLoader = true;
        } catch (Throwable t) {
            // java.lang.ClassCastException: java.util.ArrayList cannot be cast to [Ljava.io.File;
            LogW("fixSystemLibraryLoader, nativeLibraryDirectories(File[]) Throwable: " + t.toString() + ", try List<File>...");
            try {
                // The List form is copied into a new ArrayList instead of being changed in place,
                // and the copy is written back in the same way.
                List<File> dirs = (List<File>) dirsField;
                List<File> newList = new ArrayList<File> (dirs.size() + 1);
                newList.addAll(dirs);
                newList.add(new File(getApplibDirectory()));
                nativeLibraryDirectoriesField.set(pathListObj, newList);
                mIsFixedSystemLibraryLoader = true;
            } catch (Throwable t2) {
                LogE("fixSystemLibraryLoader, nativeLibraryDirectories(List<File>) Throwable: " + t2.toString());
            }
        }
    }

}
