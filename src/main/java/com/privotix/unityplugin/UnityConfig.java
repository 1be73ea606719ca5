/*
 * Detects which Unity scripting backend the app ships and, for the repacked IL2CPP build, checks
 * whether the files extracted into the persistent assets directory form a complete, consistent set
 * before Unity starts. The static initializer probes the class loader for marker native libraries
 * once per process. setPersistentAssetsDataPath and init then supply the directory and activity
 * that the checks and cleanups read from shared static fields, so both must be called before
 * canStartUnity. canStartUnity returns an empty string or the reason for the first failed check.
 * When asked, it also wipes the extracted state through deleteExtractorFileAndFolders and
 * deleteExtractFolders.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class UnityConfig
{
    public static final String kScriptingBackendMono = "Mono";
    public static final String kScriptingBackendIL2CPP = "IL2CPP";
    public static final String kScriptingBackendRepackIL2CPP = "RepackIL2CPP";
    private static final String TAG = "MobaGame-UnityConfig";
    /**
     * Full path of the extractor flag file, derived from the persistent path by
     * setPersistentAssetsDataPath.
     */
    private static String mExtractorPath = "";
    /**
     * Set by init; canStartUnity uses it for shared preferences and the override-install check,
     * and deleteExtractFolders hands it to DynamicSOLoader.
     */
    private static Activity mActivity = null;
    /**
     * Ends with a slash once set to a non-null value, so the checks append relative paths such as
     * version/android/realversion.xml directly.
     */
    private static String mPersistentAssetsDataPath = "";
    /**
     * Holds one of the three backend constants, or stays empty when no marker library is found;
     * only the static initializer assigns it.
     */
    private static String mScriptingBackend = "";
    /**
     * Zero means the version has not been read yet; getRepackIL2CPPVersion keeps calling init
     * while it stays zero.
     */
    private static int mRepackIL2CPPVersion = 0;
    private static final boolean mIsCopyOrMoveLogic = false;

    /**
     * The packaged resource archive: its first part's asset name and the number of parts.
     * MobaGameUnityActivity.checkResources sets both from the assets it finds (Resources.dat,
     * Resources2-1.dat, Resources4-1.dat or Resources8-1.dat); canStartUnity and the extraction
     * read them.
     */
    public static String Z7RESOURCE_NAME = "Resources.dat";
    public static int kZ7RESOURCE_COUNT = 1;

    static
    {
        try
        {
            ClassLoader classLoader = UnityConfig.class.getClassLoader();
            // findLibrary is looked up on the loader's runtime class and made accessible; it maps
            // a short library name to the bundled library's full path, or to null when there is
            // none.
            Method findLibraryMethod = classLoader.getClass().getMethod("findLibrary", String.class);
            findLibraryMethod.setAccessible(true);

            // Libraries are probed in a fixed priority: the Mono helper wins over the Resources
            // marker, which wins over il2cpp, so a build carrying several is classed by the first
            // match.
            String monoPath = (String) findLibraryMethod.invoke(classLoader, "MonoPosixHelper");
            if (monoPath != null && !monoPath.isEmpty())
            {
                mScriptingBackend = kScriptingBackendMono;
            }
            else
            {
                String resourcesPath = (String) findLibraryMethod.invoke(classLoader, "Resources");
                if (resourcesPath != null && !resourcesPath.isEmpty())
                {
                    // a bundled Resources library marks the repacked IL2CPP build
                    mScriptingBackend = kScriptingBackendRepackIL2CPP;
                }
                else
                {
                    String il2cppPath = (String) findLibraryMethod.invoke(classLoader, "il2cpp");
                    if (il2cppPath != null && !il2cppPath.isEmpty())
                    {
                        mScriptingBackend = kScriptingBackendIL2CPP;
                    }
                }
            }

            // If nothing matched, the backend stays empty, and canStartUnity then skips every file
            // check.
            if (mScriptingBackend == null || mScriptingBackend.isEmpty())
            {
                Log.e(TAG, "static, scriptingBackend: " + mScriptingBackend);
            }
            else
            {
                Log.d(TAG, "static, scriptingBackend: " + mScriptingBackend + ", repackIL2CPPVersion: " + mRepackIL2CPPVersion);
            }
        }
        catch (Throwable e)
        {
            // Any reflection failure is only logged; the backend keeps whatever value it had when
            // the failure happened.
            Log.e(TAG, "static, scriptingBackend, Throwable: " + e.toString());
        }
    }

    /**
     * A result of exactly 1 makes isCopyOrMoveLogic answer false; calling it throws when no native
     * implementation is bound.
     */
    private static native int nativeSupportMoveLogic();

    /**
     * Normalizes the directory to end in a slash and derives the flag path from it: "/data/files"
     * becomes "/data/files/", and the flag becomes "/data/files/_extractor_". A path already
     * ending in a slash is kept as it is.
     */
    public static void setPersistentAssetsDataPath(String path)
    {
        mPersistentAssetsDataPath = (path == null || path.endsWith("/")) ? path : (path + "/");
        mExtractorPath = mPersistentAssetsDataPath + "_extractor_";
    }

    /**
     * Records the activity for later preference and override-install work. Only for the repacked
     * backend with checkRepack set does it load the il2cpp library and read the version from
     * DeviceEnvironment; a failure there is logged and leaves the version at zero.
     */
    public static void init(Activity activity, boolean checkRepack)
    {
        mActivity = activity;
        // The identity comparison matches because mScriptingBackend is only ever assigned the
        // constant strings themselves.
        if (mScriptingBackend == kScriptingBackendRepackIL2CPP && checkRepack)
        {
            try
            {
                System.loadLibrary("il2cpp");
                mRepackIL2CPPVersion = DeviceEnvironment.NativeGetIL2CPPVersion();
            }
            catch (Throwable e)
            {
                Log.e(TAG, "init, repackIL2CPPVersion, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns the backend detected at class load. When it is empty, init with checkRepack false
     * only stores the activity, so the result stays empty.
     */
    public static String getScriptingBackend(Activity activity)
    {
        if (mScriptingBackend != null && !mScriptingBackend.isEmpty())
        {
            return mScriptingBackend;
        }
        init(activity, false);
        return mScriptingBackend;
    }

    /**
     * Returns the cached version when it is nonzero. Otherwise it runs init again, so each call
     * with checkRepack set retries the library load until a nonzero version comes back.
     */
    public static int getRepackIL2CPPVersion(Activity activity, boolean checkRepack)
    {
        if (mRepackIL2CPPVersion != 0)
        {
            return mRepackIL2CPPVersion;
        }
        init(activity, checkRepack);
        return mRepackIL2CPPVersion;
    }

    /**
     * Returns true unless the native query answers exactly 1; any throw, such as an unbound native
     * method, also yields true.
     */
    public static boolean isCopyOrMoveLogic()
    {
        try
        {
            return nativeSupportMoveLogic() == 1 ? false : true;
        }
        catch (Throwable e)
        {
            if (AppInfo.isDebugMode())
            {
                Log.e(TAG, "isCopyOrMoveLogic, Throwable: " + e.toString());
            }
            return true; // fallback
        }
    }

    /**
     * Runs the repack checks in a fixed order and stops at the first failure: resource archive,
     * extractor flag, realversion.xml, override install, platform change, MD5 lists, metadata
     * files, logic libraries. Each failure after the first check is logged, sent through
     * SDKReportClientBridge.SendError, cleared through deleteExtractorFileAndFolders when
     * autoDelete is set, and returned as the reason. An empty result comes back when every check
     * passes, when the archive is missing, when the backend is not the repacked one, or after an
     * exception.
     */
    public static String canStartUnity(String tag, String from, boolean autoDelete, boolean isPhoneReboot)
    {
        if (tag == null)
        {
            tag = TAG;
        }
        if (from == null)
        {
            from = "null";
        }

        try
        {
            if (AppInfo.isDebugMode())
            {
                Log.d(tag, "canStartUnity, from: " + from + ", CheckScriptingBackend...");
            }
            if (mScriptingBackend == kScriptingBackendRepackIL2CPP)
            {
                // Resources
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckResources...");
                }
                // A missing packaged archive returns an empty string without a report, unlike the
                // later checks.
                if (!FileUtile.IsFileExist(Z7RESOURCE_NAME))
                {
                    if (autoDelete)
                    {
                        deleteExtractorFileAndFolders(tag, Z7RESOURCE_NAME);
                    }
                    return "";
                }

                // _extractor_
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckExtractor...");
                }
                // deleteExtractorFileAndFolders removes this flag before the folders, so a cleanup
                // interrupted midway still makes this check fail.
                if (!(new File(mExtractorPath)).exists())
                {
                    String text = "canStartUnity, from: " + from + ", not exists: " + mExtractorPath;
                    Log.w(tag, text);
                    SDKReportClientBridge.SendError(tag + ", " + text);
                    if (autoDelete)
                    {
                        deleteExtractorFileAndFolders(tag, "_extractor_");
                    }
                    return "not exists _extractor_";
                }

                // realversion.xml
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckRealversion...");
                }
                // realversion.xml lives under version/, which deleteExtractFolders removes as a
                // whole directory.
                if (!(new File(mPersistentAssetsDataPath + "version/android/realversion.xml")).exists())
                {
                    String text = "canStartUnity, from: " + from + ", not exists: realversion";
                    Log.w(tag, text);
                    SDKReportClientBridge.SendError(tag + ", " + text);
                    if (autoDelete)
                    {
                        deleteExtractorFileAndFolders(tag, "realversion");
                    }
                    return "not exists realversion";
                }

                // Override Install
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckOverrideInstall...");
                }
                // With autoDelete set, the "__CheckOverrideInstall__" preference is written after
                // the wipe; the platform check below does the same.
                if (AppInfo.checkOverrideInstall(mActivity, isPhoneReboot))
                {
                    String text = "canStartUnity, from: " + from + ", OverrideInstall";
                    Log.w(tag, text);
                    SDKReportClientBridge.SendError(tag + ", " + text);
                    if (autoDelete)
                    {
                        deleteExtractorFileAndFolders(tag, "OverrideInstall");
                        Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", "OverrideInstall", true);
                    }
                    return "OverrideInstall";
                }

                // Override Platform
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckOverridePlatform...");
                }
                // The last platform comes from the "__LastCopyPlatform__" preference; an empty
                // value skips the comparison.
                String lastPlatform = Utile.GetSharedPreferences(mActivity, "__LastCopyPlatform__", "");
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckOverridePlatform, lastCopyPlatform: " + lastPlatform
                            + ", currentPlatform: " + CPUArch.getFolderName(mActivity));
                }
                // Slashes are stripped and case is ignored, so "arm64-v8a/" and "ARM64-V8A" match.
                // With last "x86" and current "arm64-v8a/", the reason reads
                // "OverridePlatform(arm64-v8a_x86)", with the current platform first.
                if (lastPlatform != null && !lastPlatform.isEmpty()
                        && (!lastPlatform.replace("/", "").equalsIgnoreCase(CPUArch.getFolderName(mActivity).replace("/", ""))))
                {
                    String reason = "OverridePlatform(" + CPUArch.getFolderName(mActivity).replace("/", "") + "_" + lastPlatform.replace("/", "") + ")";
                    String text = "canStartUnity, from: " + from + ", " + reason;
                    Log.w(tag, text);
                    SDKReportClientBridge.SendError(tag + ", " + text);
                    if (autoDelete)
                    {
                        // The stored platform is cleared before the wipe, so the next run skips
                        // this comparison instead of reporting the same change again.
                        Utile.SetSharedPreferences(mActivity, "__LastCopyPlatform__", "", true);
                        deleteExtractorFileAndFolders(tag, reason);
                        Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", "OverrideInstall", true);
                    }
                    return reason;
                }

                // *MD5.xml
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckMD5XML...");
                }
                // With the SO split on, both lists must exist under Document/android. With it off,
                // BinaryPatchMD5.xml must exist and SplitLibMD5.xml must be absent, so a leftover
                // SplitLibMD5.xml counts as a failure.
                List<String> md5XMLs = new ArrayList<String>();
                md5XMLs.add("BinaryPatchMD5.xml");
                md5XMLs.add("SplitLibMD5.xml");

                for (int i = 0; i < md5XMLs.size(); i++)
                {
                    String curXML = md5XMLs.get(i);
                    String text = "";
                    if (AppInfo.isSOSplit())
                    {
                        if (!(new File(mPersistentAssetsDataPath + "Document/android/" + curXML)).exists())
                        {
                            text = "not exists " + curXML;
                        }
                    }
                    else
                    {
                        if (curXML.equalsIgnoreCase("BinaryPatchMD5.xml"))
                        {
                            if (!(new File(mPersistentAssetsDataPath + "Document/android/" + curXML)).exists())
                            {
                                text = "not exists " + curXML;
                            }
                        }
                        else
                        {
                            if ((new File(mPersistentAssetsDataPath + "Document/android/" + curXML)).exists())
                            {
                                text = "can not exists " + curXML;
                            }
                        }
                    }

                    if (text != null && !text.isEmpty())
                    {
                        String message = "canStartUnity, from: " + from + ", " + text;
                        Log.w(tag, message);
                        SDKReportClientBridge.SendError(tag + ", " + message);
                        if (autoDelete)
                        {
                            deleteExtractorFileAndFolders(tag, text);
                        }
                        return text;
                    }
                }

                // metadata
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckMetadata...");
                }
                // Each metadata file may sit in UnityData or UnityData_NEW. With the SO split on,
                // all three must exist in at least one of them; with it off, only
                // global-metadata.dat must exist, and the other two must be absent from both
                // folders.
                List<String> metadatas = new ArrayList<String>();
                metadatas.add("global-metadata.dat");
                metadatas.add("global-first-metadata.dat");
                metadatas.add("global-csharp-metadata.dat");
                for (int i = 0; i < metadatas.size(); i++)
                {
                    String curMetadata = metadatas.get(i);
                    String text = "";
                    if (AppInfo.isSOSplit())
                    {
                        // UnityData & UnityData_NEW
                        if (!((new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + curMetadata)).exists())
                        && !((new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + curMetadata)).exists()))
                        {
                            text = "not exists " + curMetadata;
                        }
                    }
                    else
                    {
                        if (curMetadata.equalsIgnoreCase("global-metadata.dat"))
                        {
                            // UnityData & UnityData_NEW
                            if (!((new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + curMetadata)).exists())
                            && !((new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + curMetadata)).exists()))
                            {
                                text = "not exists " + curMetadata;
                            }
                        }
                        else
                        {
                            // UnityData
                            if ((new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + curMetadata)).exists())
                            {
                                text = "can not exists " + curMetadata;
                            }
                            else if ((new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + curMetadata)).exists())
                            {
                                text = "can not exists " + curMetadata;
                            }
                        }
                    }

                    if (text != null && !text.isEmpty())
                    {
                        String message = "canStartUnity, from: " + from + ", " + text;
                        Log.w(tag, message);
                        SDKReportClientBridge.SendError(tag + ", " + message);
                        if (autoDelete)
                        {
                            deleteExtractorFileAndFolders(tag, text);
                        }
                        return text;
                    }
                }

                // logic
                if (AppInfo.isDebugMode())
                {
                    Log.d(tag, "canStartUnity, from: " + from + ", CheckLogic...");
                }
                // The logic libraries follow the same rule, located through DynamicSOLoader's
                // dynamic path or applib path. With the SO split on, all three must exist at one
                // of those paths; with it off, liblogic must exist, while libfirst and libcsharp
                // must exist at neither.
                List<String> logics = new ArrayList<String>();
                logics.add("liblogic");
                logics.add("libfirst");
                logics.add("libcsharp");
                for (int i = 0; i < logics.size(); i++)
                {
                    String curSO = logics.get(i);
                    String text = "";
                    if (AppInfo.isSOSplit())
                    {
                        if (!DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(curSO))
                        && !DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(curSO)))
                        {
                            text = "not exists " + curSO;
                        }
                    }
                    else
                    {
                        if (curSO.equalsIgnoreCase("liblogic"))
                        {
                            if (!DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(curSO))
                            && !DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(curSO)))
                            {
                                text = "not exists " + curSO;
                            }
                        }
                        else
                        {
                            if (DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(curSO)))
                            {
                                text = "can not exists " + curSO;
                            }
                            else if (DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(curSO)))
                            {
                                text = "can not exists " + curSO;
                            }
                        }
                    }

                    if (text != null && !text.isEmpty())
                    {
                        String message = "canStartUnity, from: " + from + ", " + text;
                        Log.w(tag, message);
                        SDKReportClientBridge.SendError(tag + ", " + message);
                        if (autoDelete)
                        {
                            deleteExtractorFileAndFolders(tag, text);
                        }
                        return text;
                    }
                }
            }
            else
            {
                // Every other backend, including an empty one, skips the checks and returns empty;
                // autoDelete still removes the extracted state, with the backend name as the
                // origin.
                if (autoDelete)
                {
                    deleteExtractorFileAndFolders(tag, mScriptingBackend);
                }
                return "";
            }
        }
        catch (Throwable e)
        {
            // Exceptions are reported and end in the empty result, the same value a passing run
            // returns.
            String error = "canStartUnity, from: " + from + ", Throwable: " + e.toString();
            Log.e(tag, error);
            SDKReportClientBridge.SendError(tag + ", " + error);
        }

        return "";
    }

    /**
     * Removes the extractor flag file in up to 10 attempts, then removes the extracted folders and
     * clears the "__New_Logic_Dir__" preference. Each attempt first renames the flag to
     * "_extractor__temp" and deletes the renamed file, falling back to a direct delete when the
     * rename fails. A failed delete is reported with renameFlag 1 or 0 to tell the two paths
     * apart.
     */
    public static void deleteExtractorFileAndFolders(String tag, String from)
    {
        if (tag == null)
        {
            tag = TAG;
        }
        if (from == null)
        {
            from = "null";
        }

        // retry removing the extractor flag file
        for (int i = 0; i < 10; ++i)
        {
            try
            {
                File extractor = new File(mExtractorPath);
                // The loop breaks only after a successful delete; when the flag is already absent,
                // it runs all 10 passes without doing anything.
                if (extractor.exists())
                {
                    int renameFlag = 0;
                    boolean deleteFlag = false;
                    File rename = new File(mExtractorPath + "_temp");
                    if (extractor.renameTo(rename))
                    {
                        renameFlag = 1;
                        deleteFlag = rename.delete();
                    }
                    else
                    {
                        deleteFlag = extractor.delete();
                    }

                    if (deleteFlag == false)
                    {
                        String text = tag + ", deleteExtractorFileAndFolders, by: " + from + ", failed from rename: " + renameFlag;
                        Log.e(tag, text);
                        SDKReportClientBridge.SendError(text);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (Throwable e)
            {
                String error = tag + ", deleteExtractorFileAndFolders, by: " + from + ", Throwable: " + e.toString();
                Log.e(tag, error);
                SDKReportClientBridge.SendError(error);
            }
        }
        // extract
        deleteExtractFolders(tag, from);
        Utile.SetSharedPreferences(mActivity, "__New_Logic_Dir__", "", true);
    }

    /**
     * Deletes the per-ABI liblogic.bytes copies and both MD5 lists file by file, then the comlibs,
     * UnityData, UnityData_NEW and version directories, then has DynamicSOLoader drop all applibs.
     * The whole sequence shares one try, so an exception stops the remaining steps and is logged
     * and reported.
     */
    public static void deleteExtractFolders(String tag, String from)
    {
        if (tag == null)
        {
            tag = TAG;
        }
        if (from == null)
        {
            from = "null";
        }

        try
        {
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "comlibs/x86/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "Document/android/BinaryPatchMD5.xml");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "Document/android/SplitLibMD5.xml");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "comlibs/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "UnityData/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "UnityData_NEW/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + from, mPersistentAssetsDataPath + "version/");
            // The loader is given mActivity, which init sets, before it cleans up.
            DynamicSOLoader.getInstance().setActivity(mActivity);
            DynamicSOLoader.getInstance().cleanupAllApplibs(tag + "-deleteExtractFolders-" + from);
        }
        catch (Throwable e)
        {
            String error = "deleteExtractFolders, by: " + from + ", Throwable: " + e.toString();
            Log.e(tag, error);
            SDKReportClientBridge.SendError(tag + ", " + error);
        }
    }

    /**
     * Reads the persistent path from the current activity's "DeviceSettings" preferences and tests
     * for dragon2017/assets/_extractor_ below it, independently of mExtractorPath. Any exception
     * during the lookup yields true rather than false.
     */
    public static boolean isExtractorFlagExist()
    {
        try
        {
            String persistPath = ActivityInstanceManager.GetCurrentActivity().getSharedPreferences("DeviceSettings", 0).getString("__x__PersistPath_x__KEY__", "");
            String path = persistPath + "/dragon2017/assets/_extractor_";
            if ((new File(path)).exists())
            {
                return true;
            }
            return false;
        }
        catch (Throwable e)
        {
        }
        return true;
    }
}
