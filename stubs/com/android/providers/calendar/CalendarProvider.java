/*
 * Stand-in for the phone's calendar provider (the system calendar app's CalendarContract provider,
 * content://com.android.calendar), which the JVM lacks: calendars, events, reminders and extended
 * properties as tables of an SQLite database of its own. As on a phone, only a sync adapter
 * (CALLER_IS_SYNCADAPTER=true) writes calendars and extended properties, and an event's reminders
 * and properties go with it. The tests and the start register it under CalendarContract.AUTHORITY.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;

import java.util.Arrays;

public class CalendarProvider extends ContentProvider {
    private static final String CALENDARS = "calendars";
    private static final String EVENTS = "events";
    private static final String REMINDERS = "reminders";
    private static final String EXTENDED_PROPERTIES = "extendedproperties";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database exists only in memory, so every calendar and event is lost when the process
        // ends, unlike the phone's calendar provider, which keeps its tables in a database file.
        mDb = SQLiteDatabase.create(null);
        String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        mDb.execSQL("CREATE TABLE " + CALENDARS + " (" + id + Calendars.NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.VISIBLE + " INTEGER, "
                + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.SYNC_EVENTS + " INTEGER, "
                + Calendars.CALENDAR_TIME_ZONE + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.CAN_ORGANIZER_RESPOND + " INTEGER, "
                + Calendars.IS_PRIMARY + " INTEGER)");
        mDb.execSQL("CREATE TABLE " + EVENTS + " (" + id + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.HAS_ALARM + " INTEGER, "
                + Events.EVENT_TIMEZONE + " TEXT, " + Events.ALL_DAY + " INTEGER)");
        mDb.execSQL("CREATE TABLE " + REMINDERS + " (" + id + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                + Reminders.METHOD + " INTEGER)");
        mDb.execSQL("CREATE TABLE " + EXTENDED_PROPERTIES + " (" + id + ExtendedProperties.EVENT_ID + " INTEGER, "
                + ExtendedProperties.NAME + " TEXT, " + ExtendedProperties.VALUE + " TEXT)");
        return true;
    }

    /** The table a URI names (content://com.android.calendar/<table>[/<id>]). */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!Arrays.asList(CALENDARS, EVENTS, REMINDERS, EXTENDED_PROPERTIES).contains(table)) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    /** The selection, narrowed to the row a URI's id names (its value the last of args()). */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        String[] given = selectionArgs == null ? new String[0] : selectionArgs;
        String[] args = Arrays.copyOf(given, given.length + 1);
        args[given.length] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Only the CALLER_IS_SYNCADAPTER flag is checked here; the phone's provider also requires
        // the account name and account type query parameters on a sync adapter's URI and rejects
        // the write without them.
        if ((table.equals(CALENDARS) || table.equals(EXTENDED_PROPERTIES))
                && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
            throw new IllegalArgumentException("Only sync adapters may write to " + table);
        }
        long id = mDb.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int rows = mDb.delete(table, where(uri, selection), args(uri, selectionArgs));
        if (table.equals(EVENTS)) {
            mDb.execSQL("DELETE FROM " + REMINDERS + " WHERE " + Reminders.EVENT_ID + " NOT IN (SELECT _id FROM " + EVENTS + ")");
            mDb.execSQL("DELETE FROM " + EXTENDED_PROPERTIES + " WHERE " + ExtendedProperties.EVENT_ID + " NOT IN (SELECT _id FROM " + EVENTS + ")");
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the phone's calendar provider names a MIME type for its event
        // and calendar URIs.
        return null;
    }
}
