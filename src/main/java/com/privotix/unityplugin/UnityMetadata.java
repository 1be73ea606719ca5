/*
 * Checks a Unity metadata file against a copy, driven by a semicolon-separated flag string that
 * initialize reads once from shared preferences and then clears. checkMD5Validate first scans this
 * process's memory map for the metadata file name. A hit can be reported and always fails the
 * check. Unless the third flag turns it off, it then hashes three fixed-size blocks of the source
 * file and compares them with the same offsets in the copy under filesDir. The Segment helper
 * holds the source hashes and offsets between the two passes.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;
import com.lanrevo.sdk.SDKReportClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class UnityMetadata {
    private static final String TAG = "UnityMetadata";

    /**
     * Flag string captured at initialize: field 0 "1" enables the maps scan, field 1 "1" reports a
     * maps hit, field 2 other than "1" skips the hash comparison.
     */
    private static String activityData;
    /**
     * Length of the source file from the latest check, reused to verify the copy has the same
     * size.
     */
    private static long fileLength;
    private static final String Java_Check_Metadata = "_Java_Check_Metadata_";

    /**
     * Must run before checkMD5Validate; otherwise activityData is null and the check passes at
     * once. Clearing the stored value means each saved flag string is used by one launch only.
     */
    protected static void initialize(Activity act) {
        activityData = Utile.GetSharedPreferences(act,Java_Check_Metadata,"");
        Utile.SetSharedPreferences(act,Java_Check_Metadata,"");
    }

    /**
     * Returns true when any line of /proc/<pid>/maps names global-metadata.dat. Any read error is
     * logged and yields false.
     */
    private static boolean inmaps() {
        boolean ret = false;
        BufferedReader br = null;
        FileReader fr = null;
        try {

            final File file = new File("/proc/" + android.os.Process.myPid() + "/maps");

            fr = new FileReader(file);
            br = new BufferedReader(fr);

            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("global-metadata.dat")) {
                    ret = true;
                    break;
                }
            }
        }  catch (Exception e) {
            Log.d(TAG, "inmaps, Exception: " + e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e2) {
                    Log.d(TAG, "inmaps, close br, Exception: " + e2.toString());
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e2) {
                    Log.d(TAG, "inmaps, close br, Exception: " + e2.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the check is off, skipped or passes, and false on a maps hit, a missing
     * copy, a length difference or a block mismatch. An exception in the outer try leaves ret
     * true.
     */
    protected static boolean checkMD5Validate(String filesDir, String dataDir) {
        boolean ret = true;
        if(TextUtils.isEmpty(activityData))
        {
            return ret;
        }
        try {
            boolean inmaps = false;
            String[] str = activityData.split(";");
            if (str.length > 0)
            {
                // Fields that are absent keep their defaults: no maps scan, no report, and the
                // hash comparison runs.
                if ("1".equals(str[0])) inmaps = inmaps();
            }
            if (str.length > 1)
            {
                if ("1".equals(str[1]))
                {
                    if (inmaps)
                    {
                        SDKReportClient.SendError("UnityMetadata, in maps");
                    }
                }
            }
            if (inmaps) {
                Log.d(TAG, "found global-metadata.dat in maps");
                return false;
            }

            if (str.length > 2)
            {
                if (!"1".equals(str[2]))
                {
                    return true;
                }
            }

            String fileFrom = dataDir + "/Managed/Metadata/global-metadata.dat";
            // filesDir is joined without a separator, so it must end with one.
            String fileTo = filesDir + "UnityData_NEW/Managed/Metadata/global-metadata.dat";
            File ff = new File(fileFrom);
            if (!ff.exists()) {
                return true;
            }
            fileLength = ff.length();
            // The file needs at least 3 * 2048 = 6144 bytes so that the three blocks fit. Shorter
            // files pass without hashing.
            if (fileLength < (Segment.size * Segment.length))
            {
                return true;
            }
            RandomAccessFile rafFrom = null;
            try {
                byte[] buf = new byte[Segment.length];
                rafFrom = new RandomAccessFile(fileFrom, "r");
                // Example: a 9000-byte file gives p = 3000. The offsets are 0, 6000 - 2048 = 3952
                // and 9000 - 2048 = 6952.
                long p = fileLength / Segment.size;
                Segment.md5s = new String[Segment.size];
                Segment.p = new long[Segment.length];
                MessageDigest digest;
                long pp;
                // Sample the file start and the last block of the second and third thirds
                for (int i = 0; i < Segment.size; ++i) {
                    digest = MessageDigest.getInstance("MD5");
                    pp = 0;
                    if (i != 0) {
                        pp = p * (i + 1) - Segment.length;
                    }
                    Segment.p[i] = pp;
                    rafFrom.seek(pp);
                    // Each block fills the reused 2048-byte buffer, and the whole buffer is
                    // hashed.
                    rafFrom.read(buf, 0, Segment.length);
                    digest.update(buf);
                    Segment.md5s[i] = HashUtils.toHexString(digest.digest());
                }
            } catch (Exception e) {
                Log.d(TAG, "checkMD5Validate, from, Exception:" + e.toString());
            } finally {
                if (rafFrom != null) {
                    try {
                        rafFrom.close();
                    } catch (Exception e2) {
                        Log.d(TAG, "checkMD5Validate, close rafFrom Exception:" + e2.toString());
                    }
                }
            }
            // Guards against the sampling arrays never having been created, for example when
            // opening the source file fails.
            if (Segment.md5s == null || Segment.p == null)
            {
                Log.d(TAG, "checkMD5Validate, md5s or p is null");
                return false;
            }

            File ft = new File(fileTo);
            if (!ft.exists()) {
                Log.d(TAG, "checkMD5Validate, file:" + fileTo + " non-existent");
                return false;
            }
            long lenTo = ft.length();
            // A size difference is reported, and no hashes are compared.
            if (lenTo != fileLength) {
                String err = "UnityMetadata, checkMD5Validate, global-metadata length error: " + fileLength + "_" + lenTo;
                Log.e(TAG, err);
                SDKReportClient.SendError(err);
                return false;
            }
            byte[] buf = new byte[Segment.length];
            RandomAccessFile rafTo = null;
            StringBuilder md5sprint = new StringBuilder();
            boolean md5error = false;
            try {
                rafTo = new RandomAccessFile(fileTo, "r");
                MessageDigest digest;
                for (int i = 0; i < Segment.size; ++i) {
                    digest = MessageDigest.getInstance("MD5");
                    // The copy is read at the offsets recorded from the source, so matching blocks
                    // are compared even if the layout math changes.
                    rafTo.seek(Segment.p[i]);
                    rafTo.read(buf, 0, Segment.length);
                    digest.update(buf);
                    String digestStr = HashUtils.toHexString(digest.digest());
                    String src = Segment.md5s[i];
                    // The log string collects index_hash pairs up to and including the first
                    // mismatching block.
                    md5sprint.append(i).append("_").append(digestStr);
                    if (src == null || !src.equals(digestStr)) {
                        md5error = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "checkMD5Validate, to, Exception:" + e.toString());
            } finally {
                if (rafTo != null) {
                    try {
                        rafTo.close();
                    } catch (Exception e2) {
                        Log.d(TAG, "checkMD5Validate, close rafTo Exception:" + e2.toString());
                    }
                }
            }
            // Clears the shared sampling state once both passes are done. The early returns above
            // leave it set.
            Segment.release();
            if (md5error) {
                ret = false;
                String err = "UnityMetadata, checkMD5Validate, global-metadata md5 error: " + md5sprint;
                Log.e(TAG, err);
                SDKReportClient.SendError(err);
            } else
            {
                ret = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "checkMD5Validate, Exception:" + e.toString());
        }

        return ret;
    }

    /**
     * Static scratch state shared by the source and copy passes within one checkMD5Validate call:
     * size is the block count and length is the bytes per block.
     */
    private static class Segment {
        private static String[] md5s;
        private static long[] p;
        private static final int size = 3;
        private static final int length = 2048;

        protected static void release() {
            md5s = null;
            p = null;
        }
    }

}
