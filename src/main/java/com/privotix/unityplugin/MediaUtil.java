/*
 * Moves pictures and videos between app file paths and the shared MediaStore collections through
 * the activity's ContentResolver. To save, SaveFileToAlbum removes any entry with the same display
 * name, inserts a row built by initCommonContentValues, and streams the file's bytes into it
 * through saveFileToUri and copyFile. To read back, GetFileFromAlbum and GetFilesFromAlbum query a
 * collection newest first, pick rows by display name or relative path, and write them to local
 * files through saveFileFromUri. Images are decoded and re-encoded as JPEG, while video and audio
 * are copied byte for byte. getMimeType and getEnvironmentUri choose the collection, and image
 * loading measures bounds first so calculateInSampleSize can downscale. No state is shared except
 * the log tag.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtil {
    /**
     * Log tag passed to the Utile logging calls in this class, including from the worker Runnable
     * in GetFilesFromAlbum.
     */
    private static String TAG = "MediaUtil";

    /**
     * The one-argument getBitmapOptions passes 0,0, so inSampleSize is never set and the file
     * decodes at full resolution.
     */
    public static Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path, getBitmapOptions(path));
    }

    /**
     * Height comes before width here, the same order getBitmapOptions and calculateInSampleSize
     * take.
     */
    public static Bitmap getBitmapFromPath(String path, int reqHeight, int reqWidth) {
        return BitmapFactory.decodeFile(path, getBitmapOptions(path, reqHeight, reqWidth));
    }

    public static Bitmap getBitmapFromUri(Activity activity, Uri uri) {
        // Zero bounds turn off downsampling, so the image decodes at full size.
        return getBitmapFromUri(activity, uri, 0, 0);
    }

    /**
     * Bounds are measured from a separate input stream on the URI, because that measuring pass
     * uses up the stream. The pixels are then decoded from a read-only file descriptor. Returns
     * null when the resolver gives no descriptor or anything throws, and the descriptor is closed
     * in finally on every path.
     */
    public static Bitmap getBitmapFromUri(Activity activity, Uri uri, int reqHeight, int reqWidth) {
        ParcelFileDescriptor descriptor = null;

        try {
            descriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null && descriptor.getFileDescriptor() != null) {
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                BitmapFactory.Options options = getBitmapOptions(activity, uri, reqHeight, reqWidth);
                if (options == null) {
                    // Fall back to decoding the bounds from the resolved file path
                    options = getBitmapOptions(getFilePathFromUri(activity, uri), reqHeight, reqWidth);
                }

                // Decoding happens inside the try, so the descriptor is still open here; finally
                // closes it only after the bitmap exists.
                return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }

            return null;
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBitmapFromUri, Exception: " + e.toString());
            }

            return null;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "getBitmapFromUri, IOException: " + e.toString());
                    }
                }
            }

        }
    }

    /**
     * Returns false at once unless path names an existing regular file. The target is first opened
     * for writing as a check that it accepts data, and the bytes are then copied by copyFile from
     * the file's URI given by AndroidUtile.GetFileUri.
     */
    public static boolean saveFileToUri(Activity activity, String path, Uri uri) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }

        boolean result = false;
        ParcelFileDescriptor descriptor = null;

        try {
            descriptor = activity.getContentResolver().openFileDescriptor(uri, "w");
            if (descriptor != null && descriptor.getFileDescriptor() != null) {
                // copyFile opens its own streams on both URIs; the descriptor from the check stays
                // open during the copy and is closed in finally.
                result = copyFile(activity, AndroidUtile.GetFileUri(activity, file), uri);
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "saveFileToUri, Exception: " + e.toString());
            }
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "saveFileToUri, IOException: " + e.toString());
                    }
                }
            }

        }

        return result;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a stream opened on the URI, then recycles it, so
     * the caller must not use the bitmap afterwards. A null URI returns false without touching the
     * bitmap. Only FileNotFoundException and IOException are caught, and the result becomes true
     * as soon as no such exception occurs; compress's return only decides whether the stream is
     * flushed and closed here.
     */
    public static boolean saveBitmapToUri(Activity activity, Bitmap bitmap, Uri uri) {
        boolean result = false;
        OutputStream stream = null;
        if (uri != null) {
            try {
                stream = activity.getContentResolver().openOutputStream(uri);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                    stream.flush();
                    stream.close();
                }

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                result = true;
            } catch (FileNotFoundException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "saveBitmapFromUri, FileNotFoundException: " + e.toString());
                }
            } catch (IOException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "saveBitmapFromUri, IOException: " + e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Unlike saveBitmapToUri, this returns true only when compress reports success. The bitmap is
     * recycled whenever no exception is thrown, whether or not compress succeeded.
     * FileOutputStream truncates an existing file, so earlier contents are replaced.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        boolean result = false;
        // A picture that could not be decoded comes as null and is not saved.
        if (bitmap == null) {
            return result;
        }

        try {
            FileOutputStream stream = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                stream.flush();
                stream.close();
                result = true;
            }

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "saveBitmapFormFile, FileNotFoundException: " + e.toString());
            }
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "saveBitmapFormFile, IOException: " + e.toString());
            }
        }

        return result;
    }

    /**
     * Chooses how to copy by substring matches on mimeType, which must not be null. Any "image"
     * type is decoded at full size and written back as JPEG, so the local file is JPEG whatever
     * the source format was. "video" or "audio" is copied raw into the file's URI. Other types, a
     * null URI or a caught copy error give false.
     */
    private static boolean saveFileFromUri(Activity activity, Uri uri, File file, String mimeType) {
        if (uri != null) {
            if (mimeType.contains("image")) {
                // If decoding fails this yields null, and saveBitmapToFile then returns false
                // without writing.
                Bitmap bitmap = getBitmapFromUri(activity, uri);
                boolean result = saveBitmapToFile(bitmap, file);
                return result;
            }

            if (mimeType.contains("video") || mimeType.contains("audio")) {
                try {
                    Uri fileUri = AndroidUtile.GetFileUri(activity, file);
                    boolean result = copyFile(activity, uri, fileUri);
                    return result;
                } catch (Exception e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "saveFileFromUri, Exception: " + e.toString());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads _id from the first row the given URI returns and appends it to the image collection,
     * whatever kind of media the source row is. For example, _id 42 on mounted storage gives
     * MediaStore.Images.Media.EXTERNAL_CONTENT_URI with /42 appended. A null cursor or an empty
     * result throws into the catch and yields null.
     */
    public static Uri getUriFromMediaStoreUri(Activity activity, Uri uri) {
        Uri result = null;

        try {
            String[] projection = new String[]{"_id"};
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            // "image" matches the image branch of getEnvironmentUri, so the base depends only on
            // whether external storage is mounted.
            result = getEnvironmentUri("image");
            result = ContentUris.withAppendedId(result, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            cursor.close();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getUriFromMediaStoreUri, error: " + e.toString());
            }
        }

        return result;
    }

    /**
     * On API 29 and above, inserts a new image row under Pictures/Game named after the file and
     * returns its content URI, for the caller to write the bytes into. Below API 29 no row is
     * inserted, and the file's own URI from AndroidUtile.GetFileUri is returned. Any exception
     * yields null.
     */
    public static Uri addImgToAlbumUri(Activity activity, File file) {
        Uri result;

        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver contentResolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_display_name", file.getName());
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put("relative_path", "Pictures/Game");
                } else {
                    values.put("_data", file.getPath());
                }

                // MediaStore keeps date_modified in seconds, so the milliseconds are
                // integer-divided by 1000; for example 5,500 ms stores 5.
                values.put("date_modified", System.currentTimeMillis() / 1000L);
                values.put("mime_type", "image/JPEG");
                // The substring "image" occurs in "image/JPEG", so the image collection is picked.
                Uri environmentUri = getEnvironmentUri("image/JPEG");
                result = contentResolver.insert(environmentUri, values);
            } else {
                result = AndroidUtile.GetFileUri(activity, file);
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "addFileToAlbumUri, error: " + e.toString());
            }

            result = null;
        }

        return result;
    }

    /**
     * Returns at once. A new background thread does the query and copying, and the outcome is
     * reported later through UnityBridge.sendMessage as "succeed" or "failed" to the given object
     * and function names. An empty albumName means "Game", and a null albumName or mimeType throws
     * on the calling thread and reports "failed" from the outer catch.
     */
    public static void GetFilesFromAlbum(final Activity activity, final String gameObjectName, final String functionName, final String mimeType, final String savedDirPath, String albumName) {
        try {
            // Rows match by substring of relative_path, so "Game" also matches a folder such as
            // "Pictures/Games/".
            final String albumDir = albumName.equals("") ? "Game" : albumName;
            String[] columns = null;
            // Only image and video types get a projection. For any other type the worker ends in
            // its catch and reports "failed", either from the query or from indexing the null
            // column array.
            if (mimeType.contains("image")) {
                columns = new String[]{"_id", "_display_name", "relative_path"};
            } else if (mimeType.contains("video")) {
                columns = new String[]{"_id", "_display_name", "relative_path"};
            }

            // A final copy lets the anonymous Runnable capture the array.
            final String[] mediaColumn = columns;
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // Rows come newest first because the sort is date_modified desc, and the
                        // same order holds for the copies.
                        Cursor cursor = activity.getContentResolver().query(MediaUtil.getEnvironmentUri(mimeType), mediaColumn, "mime_type=? or mime_type=?", new String[]{mimeType}, "date_modified desc");
                        if (cursor != null) {
                            // The first row is handled before the loop because moveToFirst already
                            // points at it. On an empty cursor, reading a column throws, and the
                            // catch reports "failed".
                            cursor.moveToFirst();
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow(mediaColumn[0]));
                            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(mediaColumn[1]));
                            String relativePath = cursor.getString(cursor.getColumnIndexOrThrow(mediaColumn[2]));
                            Uri uri = ContentUris.withAppendedId(MediaUtil.getEnvironmentUri(mimeType), id);
                            // The file keeps its album display name inside savedDirPath; for
                            // example "/data/out" and "a.jpg" give "/data/out/a.jpg". A second row
                            // with the same name overwrites the first.
                            String savedPath = savedDirPath + "/" + displayName;
                            if (relativePath.contains(albumDir) && uri != null) {
                                File file = new File(savedPath);
                                // createNewFile also makes any missing parent directories, so the
                                // copy target can be opened.
                                if (!file.exists()) {
                                    MediaUtil.createNewFile(savedPath);
                                }

                                // The boolean is ignored, so one failed item does not stop the
                                // rest or change the final message.
                                MediaUtil.saveFileFromUri(activity, uri, file, mimeType);
                            }

                            while (cursor.moveToNext()) {
                                id = cursor.getLong(cursor.getColumnIndexOrThrow(mediaColumn[0]));
                                displayName = cursor.getString(cursor.getColumnIndexOrThrow(mediaColumn[1]));
                                relativePath = cursor.getString(cursor.getColumnIndexOrThrow(mediaColumn[2]));
                                uri = ContentUris.withAppendedId(MediaUtil.getEnvironmentUri(mimeType), id);
                                savedPath = savedDirPath + "/" + displayName;
                                if (relativePath.contains(albumDir) && uri != null) {
                                    File file = new File(savedPath);
                                    if (!file.exists()) {
                                        MediaUtil.createNewFile(savedPath);
                                    }

                                    MediaUtil.saveFileFromUri(activity, uri, file, mimeType);
                                }
                            }

                            // "succeed" is sent once every row has been visited, even when no row
                            // matched the album.
                            cursor.close();
                            UnityBridge.sendMessage(gameObjectName, functionName, "succeed");
                        } else {
                            UnityBridge.sendMessage(gameObjectName, functionName, "failed");
                        }
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(MediaUtil.TAG, "GetFilesFromAlbum, error1: " + e.toString());
                        }

                        UnityBridge.sendMessage(gameObjectName, functionName, "failed");
                    }

                }
            };
            (new Thread(runnable)).start();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetFilesFromAlbum, error2: " + e.toString());
            }

            UnityBridge.sendMessage(gameObjectName, functionName, "failed");
        }

    }

    /**
     * Makes sure the local target exists, chooses the collection from filePath's extension, and
     * scans newest first for the first row whose _display_name equals displayName. It then copies
     * that entry into filePath. Returns false when nothing matches, the cursor is null, or any
     * step throws. When names are duplicated, the newest entry wins.
     */
    public static boolean GetFileFromAlbum(Activity activity, String filePath, String displayName) {
        boolean result = false;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                createNewFile(filePath);
            }

            // Because the type comes from the local path, filePath must carry an extension of the
            // same media kind as the album entry, or the wrong collection is searched.
            String mimeType = getMimeType(filePath);
            String[] columns = null;
            if (mimeType.contains("image")) {
                columns = new String[]{"_id", "_display_name"};
            } else if (mimeType.contains("video")) {
                columns = new String[]{"_id", "_display_name"};
            }

            try {
                ContentResolver contentResolver = activity.getContentResolver();
                Uri environmentUri = getEnvironmentUri(mimeType);
                Cursor cursor = contentResolver.query(environmentUri, columns, "mime_type=? or mime_type=?", new String[]{mimeType}, "date_modified desc");
                if (cursor != null) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(columns[0]));
                    // The first row is tested on its own, and the loop below runs only when it did
                    // not match.
                    boolean found = displayName.equals(cursor.getString(cursor.getColumnIndexOrThrow(columns[1])));

                    while (!found && cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(columns[0]));
                        if (displayName.equals(cursor.getString(cursor.getColumnIndexOrThrow(columns[1])))) {
                            found = true;
                            break;
                        }
                    }

                    Uri uri = null;
                    if (found) {
                        uri = ContentUris.withAppendedId(getEnvironmentUri(mimeType), id);
                    }

                    if (uri != null) {
                        // On a match the result is whatever saveFileFromUri reports, so a match
                        // that fails to copy still returns false.
                        result = saveFileFromUri(activity, uri, file, mimeType);
                    }

                    cursor.close();
                    return result;
                }
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetFileFromAlbum, error1: " + e.toString());
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetFileFromAlbum, error2: " + e.toString());
            }
        }

        return result;
    }

    /**
     * The order matters. An existing entry with the same display name is deleted first, so the
     * insert does not leave two entries with that name. A new row is then inserted, the file's
     * bytes are copied into it, and a media scan broadcast is sent only after a successful copy.
     * The return value is the copy's result, and false if the insert returned null or anything
     * threw.
     */
    public static boolean SaveFileToAlbum(Activity activity, String filePath, String displayName, String albumName) {
        boolean result = false;

        try {
            String mimeType = getMimeType(filePath);
            // The delete's result is ignored; when no entry has that name, the save simply goes
            // on.
            DeleteFileFromAlbum(activity, mimeType, displayName);
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues values = initCommonContentValues(filePath, displayName, albumName);
            Uri environmentUri = getEnvironmentUri(mimeType);
            Uri uri = contentResolver.insert(environmentUri, values);
            if (uri != null) {
                result = saveFileToUri(activity, filePath, uri);
                if (result) {
                    // The scan request carries the new content URI, so the entry just written is
                    // indexed again.
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                    activity.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SaveFileToAlbum, error: " + e.toString());
            }
        }

        return result;
    }

    /**
     * Uses the same newest-first scan as GetFileFromAlbum and deletes only the first row whose
     * _display_name equals displayName. Returns true only when the resolver reports exactly one
     * deleted row. Types other than image or video leave columns null, so the lookup throws and
     * false is returned.
     */
    public static boolean DeleteFileFromAlbum(Activity activity, String mimeType, String displayName) {
        boolean result = false;

        try {
            String[] columns = null;
            if (mimeType.contains("image")) {
                columns = new String[]{"_id", "_display_name"};
            } else if (mimeType.contains("video")) {
                columns = new String[]{"_id", "_display_name"};
            }

            try {
                ContentResolver contentResolver = activity.getContentResolver();
                Uri environmentUri = getEnvironmentUri(mimeType);
                Cursor cursor = contentResolver.query(environmentUri, columns, "mime_type=? or mime_type=?", new String[]{mimeType}, "date_modified desc");
                if (cursor != null) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(columns[0]));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(columns[1]));
                    if (Utile.isDebug()) {
                        // The label names SaveFileToAlbum, the caller of this method in this
                        // class; it logs the newest entry's name.
                        Utile.LogError(TAG, "SaveFileToAlbum, displayName:" + name);
                    }

                    boolean found = false;
                    // A row with a null name is skipped here, and the equals call in the loop
                    // below also gives false for a null name.
                    if (name != null && displayName.equals(name)) {
                        found = true;
                    }

                    while (!found && cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(columns[0]));
                        name = cursor.getString(cursor.getColumnIndexOrThrow(columns[1]));
                        if (displayName.equals(name)) {
                            found = true;
                            break;
                        }
                    }

                    Uri uri = null;
                    if (found) {
                        uri = ContentUris.withAppendedId(getEnvironmentUri(mimeType), id);
                    }

                    if (uri != null) {
                        int deleted = activity.getContentResolver().delete(uri, null, null);
                        if (deleted == 1) {
                            result = true;
                        }
                    }

                    cursor.close();
                    return result;
                }
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "DeleteFileFromAlbum, error1: " + e.toString());
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "DeleteFileFromAlbum, error2: " + e.toString());
            }
        }

        return result;
    }

    /**
     * Builds the insert values. Images go under Pictures/<album> and videos under Movies/<album>,
     * with an empty albumName becoming "Game", for example "Pictures/Game". Other types get no
     * relative_path or mime_type. datetaken is in milliseconds, while date_modified and date_added
     * are in seconds. _size is the file's length, which File.length gives as 0 for a missing file.
     */
    private static ContentValues initCommonContentValues(String filePath, String displayName, String albumName) {
        ContentValues values = new ContentValues();
        File file = new File(filePath);
        long currentTimeMillis = System.currentTimeMillis();
        String mimeType = getMimeType(filePath);
        if (albumName.equals("")) {
            albumName = "Game";
        }

        if (mimeType.contains("image")) {
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/" + albumName);
            values.put("datetaken", currentTimeMillis);
            values.put("mime_type", mimeType);
        } else if (mimeType.contains("video")) {
            values.put("relative_path", Environment.DIRECTORY_MOVIES + "/" + albumName);
            values.put("datetaken", currentTimeMillis);
            values.put("mime_type", mimeType);
        }

        values.put("title", displayName);
        values.put("_display_name", displayName);
        values.put("date_modified", currentTimeMillis / 1000L);
        values.put("date_added", currentTimeMillis / 1000L);
        values.put("_size", file.length());
        return values;
    }

    /**
     * Looks up the MIME type from the path's extension. Returns null when neither lookup succeeds,
     * and callers that call contains on the result then throw inside their own try blocks.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        // When the whole path yields no type, for instance because the library rejects a character
        // in the name, only the tail from the last dot is tried again; "/a/b c.mp4" is retried as
        // ".mp4". A path with no dot makes substring(-1) throw, which is caught, and null is
        // returned.
        if (mimeType == null) {
            try {
                String suffixExtension = MimeTypeMap.getFileExtensionFromUrl(path.substring(path.lastIndexOf(".")));
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffixExtension);
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "getMimeType, Exception: " + e.toString());
                }
            }
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getMimeType, type: " + mimeType);
        }

        return mimeType;
    }

    /**
     * Creates the parent directories, then an empty file. A failure while creating the file is
     * only logged, and the File object is returned either way. An existing file is left as it is,
     * because createNewFile does nothing in that case.
     */
    private static File createNewFile(String path) {
        File file = new File(path);
        String parent = file.getParent();
        File parentDir = new File(parent);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            file.createNewFile();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "createNewFile, error: " + e.toString());
            }
        }

        return file;
    }

    /**
     * Unlike the private overload, a creation error propagates as IOException. An existing file is
     * kept unchanged and returned.
     */
    public static File createNewFile(String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dirPath, fileName);
        file.createNewFile();
        return file;
    }

    /**
     * Copies in 1 KB chunks, and FileOutputStream truncates the target first. Read or write errors
     * propagate to the caller. Errors on close are only logged, so any completed call returns
     * true.
     */
    public static boolean copyFile(File source, File target) throws IOException {
        FileInputStream inputStream = new FileInputStream(source);
        FileOutputStream outputStream = new FileOutputStream(target);
        byte[] buffer = new byte[1024];

        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }

        outputStream.flush();

        try {
            outputStream.close();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, close error: " + e.toString());
            }
        }

        try {
            inputStream.close();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, close error: " + e.toString());
            }
        }

        return true;
    }

    /**
     * Works like the File overload but opens both ends through the ContentResolver, so the source
     * and target may be content or file URIs. It returns true after the loop finishes, false only
     * when the activity gives no resolver, and it propagates stream errors, including a missing
     * source.
     */
    public static boolean copyFile(Activity activity, Uri source, Uri target) throws IOException {
        ContentResolver contentResolver = activity.getContentResolver();
        boolean result = false;
        if (contentResolver != null) {
            InputStream inputStream = contentResolver.openInputStream(source);
            OutputStream outputStream = contentResolver.openOutputStream(target);
            byte[] buffer = new byte[1024];

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
            outputStream.flush();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "copyFile, close error: " + e.toString());
                    }
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "copyFile, close error: " + e.toString());
                    }
                }
            }

            return true;
        }

        return result;
    }

    /**
     * Matches "image" or "video" as substrings and picks the external collection when storage
     * state is MEDIA_MOUNTED, otherwise the internal one. Any other type, such as "audio/mpeg",
     * gives null, so the media-type queries in this class only handle image and video. A null
     * mimeType throws.
     */
    public static Uri getEnvironmentUri(String mimeType) {
        Uri result = null;
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mimeType.contains("image")) {
            result = mounted ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        } else if (mimeType.contains("video")) {
            result = mounted ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        }

        return result;
    }

    /**
     * Divides the longer side by its requested bound, using integer division. A 4000x3000
     * landscape with reqWidth 1000 gives 4, and a 1080x1920 portrait with reqHeight 800 gives
     * 1920/800 = 2. A square image tests the width but divides the height, so 1200x1200 with
     * bounds 500 and 500 gives 2. Results of 0 or below become 1, as happens when a bound is
     * larger than the image. The decoder documents that it rounds the value down to a power of
     * two.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize = 1;
        if (outWidth > outHeight) {
            if (outWidth > reqWidth) {
                sampleSize = outWidth / reqWidth;
            }
        } else if (outWidth < outHeight) {
            if (outHeight > reqHeight) {
                sampleSize = outHeight / reqHeight;
            }
        } else {
            if (outWidth > reqWidth) {
                sampleSize = outHeight / reqHeight;
            }
        }

        if (sampleSize <= 0) {
            sampleSize = 1;
        }

        return sampleSize;
    }

    public static BitmapFactory.Options getBitmapOptions(String path) {
        // Both bounds are 0, so the image is measured but not downscaled.
        return getBitmapOptions(path, 0, 0);
    }

    /**
     * Uses two passes. With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
     * outWidth and outHeight. The flag is then cleared so the same options can drive the real
     * decode. Downscaling happens only when both bounds are non-zero.
     */
    public static BitmapFactory.Options getBitmapOptions(String path, int reqHeight, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (reqHeight != 0 && reqWidth != 0) {
            options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
        }

        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Measures the image from a stream opened through the resolver. The stream is used up by this
     * pass, so the real decode has to open its own source. Any Throwable, including a null stream,
     * gives null, which makes getBitmapFromUri fall back to measuring by file path.
     */
    public static BitmapFactory.Options getBitmapOptions(Activity activity, Uri uri, int reqHeight, int reqWidth) {
        try {
            InputStream stream = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBitmapOptions_activity_uri_mHeight_mWidth, outW:" + options.outWidth + "   outH:" + options.outHeight + "   w:" + reqWidth + "  h:" + reqHeight);
            }

            if (reqHeight != 0 && reqWidth != 0) {
                options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
            }

            options.inJustDecodeBounds = false;

            try {
                stream.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "getBitmapOptions_activity_uri_mHeight_mWidth, is.close() Exception:" + e.toString());
                }
            }

            return options;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBitmapOptions_activity_uri_mHeight_mWidth, Exception:" + e.toString());
            }

            return null;
        }
    }

    /**
     * Tries to turn a URI into a filesystem path, and returns null when no rule applies. For a
     * document URI on external storage, an id such as "primary:DCIM/x.jpg" becomes the external
     * storage directory plus "/DCIM/x.jpg", while other volumes give null. Downloads ids are
     * numeric row ids looked up in public downloads. Media ids such as "image:42" are looked up by
     * _id in the matching collection. For other content URIs, two provider authorities get special
     * handling; otherwise API 26 and above return the raw URI path, and older versions look up
     * _data.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        if ("content".equals(uri.getScheme())) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(parts[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + parts[1];
                    }
                } else {
                    if (isDownloadsDocument(uri)) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // Long.valueOf needs a numeric document id, and the resulting URI is
                        // resolved through its _data column.
                        return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId)), null, null);
                    }

                    if (isMediaDocument(uri)) {
                        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                        String type = parts[0];
                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        // An unknown type prefix leaves contentUri null, and getDataColumn returns
                        // null for it.
                        return getDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                if (isGooglePhotosUri(uri)) {
                    // For this provider, the last path segment is returned as the path.
                    return uri.getLastPathSegment();
                }

                if (isHuaWeiUri(uri)) {
                    String path = uri.getPath();
                    if (path != null && path.startsWith("/root")) {
                        // Removes every "/root" in the path, not just the leading one;
                        // "/root/storage/x" becomes "/storage/x".
                        return path.replace("/root", "");
                    }
                }

                return Build.VERSION.SDK_INT >= 26 ? uri.getPath() : getDataColumn(context, uri, null, null);
            } else if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }

    /**
     * Returns the _data value of the first row, and null for a null URI, a null or empty cursor,
     * or any exception. The cursor is closed in finally on every path, including the early
     * returns.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }

        String result = null;
        String[] projection = new String[]{"_data"};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            if (columnIndex > -1) {
                result = cursor.getString(columnIndex);
            }

            return result;
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getDataColumn, Exception : " + e.toString());
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Exact, case-sensitive match of the authority against one fixed provider name; a null
     * authority gives false.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        boolean result = "com.google.android.apps.photos.content".equals(uri.getAuthority());
        return result;
    }

    /**
     * Matching URIs have a leading "/root" removed from their path in getFilePathFromUri.
     */
    private static boolean isHuaWeiUri(Uri uri) {
        boolean result = "com.huawei.hidisk.fileprovider".equals(uri.getAuthority());
        return result;
    }

    /**
     * Document ids for this authority are split at ":" into a volume name and a path relative to
     * that volume.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        boolean result = "com.android.externalstorage.documents".equals(uri.getAuthority());
        return result;
    }

    /**
     * Document ids for this authority are parsed as numeric download row ids.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        boolean result = "com.android.providers.downloads.documents".equals(uri.getAuthority());
        return result;
    }

    /**
     * Document ids for this authority have the form type:id, where the type chooses the image,
     * video or audio collection.
     */
    private static boolean isMediaDocument(Uri uri) {
        boolean result = "com.android.providers.media.documents".equals(uri.getAuthority());
        return result;
    }
}
