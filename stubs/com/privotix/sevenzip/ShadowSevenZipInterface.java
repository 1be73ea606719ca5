/*
 * Stand-in for the native methods of SevenZipInterface (lib7zip.so, absent here): a Robolectric
 * shadow, registered in robolectric.properties for the tests and the start, that extracts the 7z
 * archive in Java through commons-compress. Like the native side it reports onStart, onGetFileNum
 * (all entries), one onProgress per entry (entry name, entry size) and onSucceed, or onError with
 * a SevenZipErrorCode, and returns that code (SZ_OK on success). bufSize is not needed here.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.util.Log;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

@Implements(value = SevenZipInterface.class, isInAndroidSdk = false)
public class ShadowSevenZipInterface {
    private static final String TAG = "SevenZipInterface";

    // 解压库版本: 这里是 commons-compress 的版本
    @Implementation
    protected static String nativeGetLzmaVersion() {
        Properties properties = new Properties();
        // pom.properties is read from the jar that holds SevenZFile, as other jars may carry a copy.
        String classPath = "org/apache/commons/compress/archivers/sevenz/SevenZFile.class";
        try {
            String jar = SevenZFile.class.getClassLoader().getResource(classPath).toString().replace(classPath, "");
            try (InputStream in = URI.create(jar + "META-INF/maven/org.apache.commons/commons-compress/pom.properties").toURL().openStream()) {
                properties.load(in);
            }
        } catch (Throwable e) {
            Log.e(TAG, "nativeGetLzmaVersion, Throwable: " + e.toString());
        }
        return "commons-compress " + properties.getProperty("version", "");
    }

    @Implementation
    protected static int nativeExtractAsset(final AssetManager assetManager,
                                            final String filePath,
                                            final String outputDir,
                                            final ISevenZipNativeCallback callback,
                                            final long bufSize) {
        if (assetManager == null) {
            return fail(callback, SevenZipErrorCode.EXTRACT_ASSET_ERROR_CODE_ASSETMANAGER, "nativeExtractAsset, assetManager is null");
        }

        // SevenZFile reads at random offsets, so the asset is copied to a temporary file first.
        File archive = null;
        try {
            archive = File.createTempFile("sevenzip-asset", ".7z");
            try (InputStream in = assetManager.open(filePath)) {
                Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable e) {
            if (archive != null) {
                archive.delete();
            }
            return fail(callback, SevenZipErrorCode.EXTRACT_ASSET_ERROR_CODE_FILE_PATH, "nativeExtractAsset, open asset: " + filePath + ", Throwable: " + e.toString());
        }

        try {
            return extract(archive, outputDir, callback,
                    SevenZipErrorCode.EXTRACT_ASSET_ERROR_CODE_OUTPUTDIR,
                    SevenZipErrorCode.EXTRACT_ASSET_ERROR_CODE_EXTRACTING);
        } finally {
            archive.delete();
        }
    }

    @Implementation
    protected static int nativeExtractFile(final String filePath,
                                           final String outputDir,
                                           final ISevenZipNativeCallback callback,
                                           final long bufSize) {
        if (filePath == null || filePath.isEmpty()) {
            return fail(callback, SevenZipErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_PATH, "nativeExtractFile, filePath is null or empty");
        }
        File archive = new File(filePath);
        if (!archive.isFile()) {
            return fail(callback, SevenZipErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_NOT_EXISTS, "nativeExtractFile, filePath not exists: " + filePath);
        }
        return extract(archive, outputDir, callback,
                SevenZipErrorCode.EXTRACT_FILE_ERROR_CODE_OUTPUTDIR,
                SevenZipErrorCode.EXTRACT_FILE_ERROR_CODE_EXTRACTING);
    }

    // 解压到指定目录, 并回调进度
    private static int extract(final File archive,
                               final String outputDir,
                               final ISevenZipNativeCallback callback,
                               final int outputDirError,
                               final int extractingError) {
        File dir = outputDir == null ? null : new File(outputDir);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return fail(callback, outputDirError, "extract, outputDir is not a directory: " + outputDir);
        }

        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(archive).get()) {
            if (callback != null) {
                callback.onStart();
            }

            int fileNum = 0;
            for (SevenZArchiveEntry ignored : sevenZFile.getEntries()) {
                fileNum++;
            }
            if (callback != null) {
                callback.onGetFileNum(fileNum);
            }

            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File outFile = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        int count;
                        while ((count = sevenZFile.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                if (callback != null) {
                    callback.onProgress(entry.getName(), entry.getSize());
                }
            }
        } catch (Throwable e) {
            return fail(callback, extractingError, "extract, archive: " + archive.getPath() + ", Throwable: " + e.toString());
        }

        if (callback != null) {
            callback.onSucceed();
        }
        return SevenZipErrorCode.SZ_OK;
    }

    // 回调错误并返回错误码
    private static int fail(final ISevenZipNativeCallback callback, final int errorCode, final String errorMsg) {
        Log.e(TAG, errorMsg);
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
        return errorCode;
    }
}
