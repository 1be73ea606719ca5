/*
 * Registers, when a test asks, a provider under the authority made of the app's package plus
 * .gpdeku.contentprovider0, with a chosen owning package, and then calls ReadContentProvider. With
 * no provider the reader returns an empty string. With one owned by the app it returns the flags
 * row joined by bars. With one owned by another package it returns empty again.
 */
package com.privotix.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The experiment flags read from the app's own sidekick provider. */
@RunWith(RobolectricTestRunner.class)
public class SidekickExperimentInfoReaderTest {

    /** A provider holding one row of flags. */
    public static class Flags extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The reader's output 1|0|1 follows treatment, control, rendered, which here hold 1, 0
            // and 1.
            MatrixCursor cursor = new MatrixCursor(new String[] {"sidekick_rendered", "in_control", "in_treatment"});
            cursor.addRow(new Object[] {1, 0, 1});
            // Only the sidekickexperimentdata path gets the row, and any other path returns null.
            return uri.getPath().equals("/sidekickexperimentdata") ? cursor : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void declare(Application app, String packageName) {
        ProviderInfo info = new ProviderInfo();
        // The authority always uses the app's own package name, whatever owning package is set
        // below.
        info.authority = app.getPackageName() + ".gpdeku.contentprovider0";
        info.name = Flags.class.getName();
        info.packageName = packageName;
        // Makes the package manager resolve the authority to this info, including its owning
        // package.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        // Creates the provider and attaches it so that queries on the authority reach it.
        Robolectric.buildContentProvider(Flags.class).create(info);
    }

    @Test
    public void theAppsOwnProviderGivesTreatmentControlAndRendered() {
        Application app = RuntimeEnvironment.getApplication();
        // Before declare no provider exists, and the reader returns an empty string.
        assertEquals("", SidekickExperimentInfoReader.ReadContentProvider(app, true));

        declare(app, app.getPackageName());
        assertEquals("1|0|1", SidekickExperimentInfoReader.ReadContentProvider(app, true));
    }

    @Test
    public void aProviderOfAnotherPackageIsNotRead() {
        Application app = RuntimeEnvironment.getApplication();
        declare(app, "com.example.other");
        // The authority matches but its owner is another package, and the reader returns an empty
        // string here with the flag false.
        assertEquals("", SidekickExperimentInfoReader.ReadContentProvider(app, false));
    }
}
