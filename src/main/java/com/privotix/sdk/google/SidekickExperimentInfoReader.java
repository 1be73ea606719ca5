/*
 * Reads one row of experiment flags from a content provider whose authority is the calling app's
 * own package name plus a fixed suffix, and returns the three integer columns joined with "|". The
 * provider is first resolved through PackageManager, and the query runs only when the provider is
 * declared by the same package. A missing provider, a provider from another package, a null or
 * empty cursor, or any thrown error all give the empty string, logged only when debugMode is set.
 */
package com.privotix.sdk.google;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SidekickExperimentInfoReader {
  private static final String TAG = "SidekickExperimentInfo";

  /**
   * Appended to the host package name, so each app looks up only the authority named after itself.
   */
  private static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";
  private static final String URI_PATH = "sidekickexperimentdata";

  private static final String COL_IN_TREATMENT = "in_treatment";
  private static final String COL_IN_CONTROL = "in_control";
  private static final String COL_SIDEKICK_RENDERED = "sidekick_rendered";

  /**
   * The order here does not affect the result, because each column is looked up by name after the
   * query.
   */
  private static final String[] PROJECTION = {
    COL_IN_TREATMENT, COL_IN_CONTROL, COL_SIDEKICK_RENDERED
  };

  private static final String SEPARATOR = "|";
  /**
   * Returned on every failure and no-data path, so callers cannot tell a missing provider from an
   * empty table or an error.
   */
  private static final String EMPTY_RESULT = "";

  private SidekickExperimentInfoReader() {
  }

  /**
   * Returns text such as "1|0|1" for treatment, control and rendered; every other outcome is the
   * empty string.
   */
  public static String ReadContentProvider(Context context, boolean debugMode) {
    ContentResolver contentResolver = context.getContentResolver();

    try {
      String authority = context.getPackageName() + AUTHORITY_SUFFIX;
      PackageManager packageManager = context.getPackageManager();
      // Flags 0 asks for no extra provider details; the result is null when nothing declares this
      // authority.
      ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);

      if (providerInfo == null) {
        if (debugMode) {
          Log.w(TAG, "No provider found for authority: " + authority);
        }
        return EMPTY_RESULT;
      }

      String providerPackageName = providerInfo.packageName;
      String callingPackageName = context.getPackageName();
      // Rejects a provider declared under a different package even though it answered to this
      // authority.
      if (!callingPackageName.equals(providerPackageName)) {
        if (debugMode) {
          Log.e(TAG, "ReadContentProvider, Unexpected provider package for " + authority + ": " + providerPackageName
              + ". Expected: " + callingPackageName + ". Returning empty result.");
        }
        return EMPTY_RESULT;
      }

      Uri uri = Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + URI_PATH);
      // Null selection and sort order fetch the provider's whole result, of which only the first
      // row is read.
      Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null);

      if (cursor == null) {
        if (debugMode) {
          Log.i(TAG, "ReadContentProvider, Query returned null cursor for " + uri);
        }
        return EMPTY_RESULT;
      }

      try {
        if (cursor.moveToFirst()) {
          // A missing column throws here; the finally block closes the cursor and the outer catch
          // turns the error into the empty result.
          int inTreatmentIndex = cursor.getColumnIndexOrThrow(COL_IN_TREATMENT);
          int inControlIndex = cursor.getColumnIndexOrThrow(COL_IN_CONTROL);
          int sidekickRenderedIndex = cursor.getColumnIndexOrThrow(COL_SIDEKICK_RENDERED);

          int inTreatment = cursor.getInt(inTreatmentIndex);
          int inControl = cursor.getInt(inControlIndex);
          int sidekickRendered = cursor.getInt(sidekickRenderedIndex);

          return String.valueOf(inTreatment) + SEPARATOR +
              inControl + SEPARATOR +
              sidekickRendered;
        } else {
          if (debugMode) {
            Log.i(TAG, "ReadContentProvider, No data found at " + uri);
          }
          return EMPTY_RESULT;
        }
      } finally {
        // Runs on the success return, the no-row return and any exception, so the cursor is closed
        // on every path.
        cursor.close();
      }
    } catch (Throwable e) {
      if (debugMode) {
        Log.e(TAG, "ReadContentProvider, Error querying content provider", e);
      }
      return EMPTY_RESULT;
    }
  }
}
