/*
 * Connects a plugin caller to the Android Calendar provider: it creates calendar events with
 * reminders, deletes matching events and checks whether one exists, each driven by a map of string
 * parameters. addCalendar first resolves a calendar by name, creating a local one through a
 * sync-adapter insert when none is found. It then inserts the event, one extended property and one
 * reminder per offset. deleteCalendar and checkCalendarEvent scan every event row the provider
 * returns and match on exact title plus start and end times, converting the caller's seconds to
 * milliseconds. The calendar name and account strings are instance fields that addCalendar may
 * overwrite, so later calls on the single shared instance see the changed values.
 */
package com.privotix.unityplugin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarManager {
    private static final String TAG = "CalendarManager";
    /**
     * Created lazily by getInstance; it holds the calendar and account fields that addCalendar can
     * change.
     */
    private static CalendarManager mInstance = null;
    /**
     * Provider URIs for the calendars and events tables; events are queried here and also deleted
     * by id through CALENDER_EVENT_URL.
     */
    private String CALENDER_URL = "content://com.android.calendar/calendars";
    private String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";
    /**
     * Default identity of the calendar this class creates and looks up. checkCalendarAccount
     * matches on CALENDARS_NAME alone, and addCalendar replaces any of these four from its params
     * before resolving the calendar.
     */
    private String CALENDARS_NAME = "game";
    private String CALENDARS_ACCOUNT_NAME = "calendar@app.example";
    private String CALENDARS_ACCOUNT_TYPE = "com.privotix.unityplugin";
    private String CALENDARS_DISPLAY_NAME = "Game";



    /**
     * Creates the instance on the first call and returns the same one afterwards, so field values
     * set by one addCalendar call carry into the next.
     */
    public static CalendarManager getInstance() {
        if (mInstance == null) {
            mInstance = new CalendarManager();
        }
        return mInstance;
    }

    /**
     * Returns the id of the calendar named CALENDARS_NAME, creating that calendar first when none
     * exists; -1 means the lookup could not run or the insert failed.
     */
    private int checkAndAddCalendarAccount(Context context) {
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // The calendar is looked up again instead of returning addId, so the caller gets
                // the int _ID as the provider lists it; if no listed row carries CALENDARS_NAME,
                // the result is -1.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    private int checkCalendarAccount(Context context) {
        int result = -1;
        // All calendars are fetched with no selection and filtered in the loop, so when several
        // share CALENDARS_NAME the first row returned wins.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL),
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME}, null, null, null);
        try {
            if (null == cursor) {
                return -1;
            }
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String arrId = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.NAME));
                    if (CALENDARS_NAME.equals(arrId)){
                        result = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        break;
                    }
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts a new local calendar and returns the row id parsed from the returned URI, or -1 when
     * the provider returns null.
     */
    private long addCalendarAccount(Context context) {
        String timeZone = null;

        // On API 24 and up the zone id comes from android.icu TimeZone; older versions use Time's
        // current zone. Both give the device default zone id as a string.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            timeZone = TimeZone.getDefault().getID();
        } else {
            timeZone = Time.getCurrentTimezone();
        }

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 1);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        // ContentValues keeps the last value put under a key, so the stored ACCOUNT_TYPE is
        // ACCOUNT_TYPE_LOCAL rather than the CALENDARS_ACCOUNT_TYPE put above, while the URI below
        // still carries CALENDARS_ACCOUNT_TYPE.
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        value.put(CalendarContract.Calendars.IS_PRIMARY, 1);

        Uri calendarUri = Uri.parse(CALENDER_URL);
        // The Calendar provider accepts inserts into the calendars table only from a sync adapter,
        // declared by CALLER_IS_SYNCADAPTER together with the account name and type query
        // parameters.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * Creates one event in this class's calendar from params and adds its reminders. Every failure
     * is logged in debug builds and swallowed, so the caller gets no signal of success. Missing
     * keys fall back to empty strings, zero times and a single zero-offset reminder.
     */
    public void addCalendar(Context context, HashMap<String, String> params) {
        if (context == null || params == null) {
            return;
        }

        // These values change the singleton's fields before the calendar is resolved, so they
        // decide which calendar is found or created. They also stay in effect for later calls that
        // omit them.
        try {
            if (params.containsKey("CALENDARS_NAME")) {
                CALENDARS_NAME = params.get("CALENDARS_NAME");
            }

            if (params.containsKey("CALENDARS_ACCOUNT_NAME")) {
                CALENDARS_ACCOUNT_NAME = params.get("CALENDARS_ACCOUNT_NAME");
            }


            if (params.containsKey("CALENDARS_ACCOUNT_TYPE")) {
                CALENDARS_ACCOUNT_TYPE = params.get("CALENDARS_ACCOUNT_TYPE");
            }

            if (params.containsKey("CALENDARS_DISPLAY_NAME")) {
                CALENDARS_DISPLAY_NAME = params.get("CALENDARS_DISPLAY_NAME");
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "addCalendar, error: " + e.toString());
            }
        }

        // Without a calendar id no event can be attached, so the method ends here.
        int id = checkAndAddCalendarAccount(context);
        if (id < 0) {
            return;
        }

        try {
            String title =  "";
            if (params.containsKey("title")) {
                title = params.get("title");
            }

            String description = "";
            if (params.containsKey("description")) {
                description = params.get("description");
            }

            // start and end times are given in seconds
            long startMillis = 0;
            if (params.containsKey("startTime")) {
                try {
                    // An unparsable value such as "12a" leaves startMillis at 0. endTime below
                    // also stays 0 on failure, because its variable starts at 0 and is not
                    // reassigned.
                    startMillis = Long.parseLong(params.get("startTime"));
                } catch (Throwable e) {
                    startMillis = 0;
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, startTime, error: " + e.toString());
                    }
                }
            }

            long endMillis = 0;
            if (params.containsKey("endTime")) {
                try {
                    endMillis = Long.parseLong(params.get("endTime"));
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, endTime, error: " + e.toString());
                    }
                }
            }

            ArrayList<Integer> alarmBeforeStartTime = new ArrayList<Integer>();
            try {
                String beforeStartTime = params.get("alarmBeforeStartTime");
                if (beforeStartTime != null && !beforeStartTime.isEmpty()) {
                    // Entries are not trimmed, so " 600" fails to parse. For example,
                    // "600,abc,1800" yields [600, 1800] seconds, which addReminder turns into
                    // reminders 10 and 30 minutes before the start.
                    String[] tmpBeforeStartTime = beforeStartTime.split(",");
                    for (String intTime : tmpBeforeStartTime) {
                        // A bad entry is logged and skipped, and the other entries are kept. If no
                        // entry is usable, the list stays empty and the default below is added.
                        try {
                            alarmBeforeStartTime.add(Integer.parseInt(intTime));
                        } catch (NumberFormatException e) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "shareContent, alarmBeforeStartTime, error: " + e.toString());
                            }
                        }
                    }
                }

                if (alarmBeforeStartTime.isEmpty()) {
                    // The default offset of 0 gives one reminder at the start time.
                    alarmBeforeStartTime.add(0);
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, alarmBeforeStartTime, error: " + e.toString());
                }
            }

            boolean allDay = true;
            try {
                // Boolean.parseBoolean never throws and returns true only for "true" in any letter
                // case, so a missing allDay key gives false, not the initial true.
                allDay = Boolean.parseBoolean(params.get("allDay"));
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, allDay, error: " + e.toString());
                }
            }


            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "shareContent, title: " + title + ", description: " + description + ", startTime: " + startMillis + ", endTime: " + endMillis);
            }

            String timeZone = null;
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                timeZone = TimeZone.getDefault().getID();
            } else {
                timeZone = Time.getCurrentTimezone();
            }

            ContentValues value = new ContentValues();
            value.put(CalendarContract.Events.TITLE, title);
            value.put(CalendarContract.Events.DESCRIPTION, description);
            value.put(CalendarContract.Events.CALENDAR_ID, id);
            // Seconds become milliseconds for the provider; startTime "3600" is stored as DTSTART
            // 3600000. deleteCalendar and checkCalendarEvent apply the same factor when they
            // compare.
            value.put(CalendarContract.Events.DTSTART, startMillis * 1000);
            value.put(CalendarContract.Events.DTEND, endMillis * 1000);
            // HAS_ALARM is set before any reminder exists, because reminders need the event id and
            // are inserted afterwards.
            value.put(CalendarContract.Events.HAS_ALARM, 1);
            value.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
            value.put(CalendarContract.Events.ALL_DAY, allDay ? "1" : "0");

            // A null URI from the insert means no event row was written, so no property or
            // reminder is written either.
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), value);
            if (newEvent == null) {
                return;
            }

            // parseId reads the trailing numeric segment of the returned URI; that id links the
            // extended property and every reminder to this event.
            long eventID = ContentUris.parseId(newEvent);

            // The extended property is written as a sync adapter under the current account fields
            // and ties the fixed agenda_info JSON to the new event id. If this insert returns
            // null, the event remains but gets no reminders.
            Uri extendPropertiesUri = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                    .build();
            ContentValues extendPropertiesValues = new ContentValues();
            extendPropertiesValues.put(CalendarContract.ExtendedProperties.EVENT_ID, eventID);
            extendPropertiesValues.put(CalendarContract.ExtendedProperties.NAME, "agenda_info");
            String agenda = "{\"need_alarm\":true}";
            extendPropertiesValues.put(CalendarContract.ExtendedProperties.VALUE, agenda);
            Uri uriResult = context.getContentResolver().insert(extendPropertiesUri, extendPropertiesValues);
            if (uriResult == null) {
                return;
            }

            // One reminder row is written per offset, in list order. Duplicate offsets produce
            // duplicate reminders, and the returned URIs are not checked.
            for (Integer beforeMinutes : alarmBeforeStartTime) {
                addReminder(context, eventID, beforeMinutes);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "addCalendar, error: " + e.toString());
            }
        }
    }

    // the offset arrives in seconds and is stored in minutes
    Uri addReminder(Context context, long event_id, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, event_id);
        // Integer division drops partial minutes: 90 seconds becomes 1 and 59 seconds becomes 0.
        values.put(CalendarContract.Reminders.MINUTES, minutes / 60);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        return context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    /**
     * Deletes every event whose title, start and end exactly match params, across all calendars
     * the provider returns, not only this class's calendar. Times in params are seconds and are
     * compared after multiplying by 1000.
     */
    public void deleteCalendar(Context context, HashMap<String, String> params) {
        if (context == null || params == null) {
            return;
        }

        // The cursor is opened before params are parsed, so the finally block closes it on every
        // path, including the early return on a null cursor.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null, null, null, null);
        try {
            String title = "";
            if (params.containsKey("title")) {
                title = params.get("title");
            }
            
            long beginTime = 0;
            try {
                if (params.containsKey("startTime")) {
                    beginTime = Long.parseLong(params.get("startTime"));
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "addCalendar, startTime, error: " + e.toString());
                }
            }

            long endTime = 0;
            try {
                if (params.containsKey("endTime")) {
                    endTime = Long.parseLong(params.get("endTime"));
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "addCalendar, endTime, error: " + e.toString());
                }
            }

            if (cursor == null) {
                return;
            }

            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                String name = "";
                long begin = 0;
                long end = 0;
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    try {
                        // Any row whose title, DTSTART or DTEND cannot be read or parsed is
                        // skipped. A null DTEND, for instance, makes Long.parseLong throw, and the
                        // row is passed over.
                        name = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "deleteCalendar, item, error: " + e.toString());
                        }
                        continue;
                    }

                    try {
                        begin = Long.parseLong(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART)));
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
                        }
                        continue;
                    }

                    try {
                        end = Long.parseLong(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND)));
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
                        }
                        continue;
                    }
                    int rows;
                    try {
                        // An empty or absent title matches nothing, so no event is deleted unless
                        // a title is given.
                        if (TextUtils.isEmpty(title) || !title.equals(name) || begin != (beginTime * 1000) || end != (endTime * 1000)) {
                            continue;
                        }
                        int id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID));
                        // Each match is deleted by its event id through the events URI, and the
                        // loop continues with the next row.
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                        rows = context.getContentResolver().delete(deleteUri, null, null);
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "deleteCalendar, item, error: " + e.toString());
                        }
                        continue;
                    }
                    // ContentResolver.delete returns the number of rows removed; the loop stops
                    // early only when it reports -1.
                    if (rows == -1) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "deleteCalendar, error: " + e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when any event has a non-empty title equal to params title, with DTSTART and
     * DTEND equal to the given seconds times 1000, searching every event the provider returns. A
     * null context or cursor gives false. A null params map throws inside the try, is logged, and
     * also gives false.
     */
    public boolean checkCalendarEvent(Context context, HashMap<String, String> params) {
        boolean isExisted = false;
        if (context == null) {
            return isExisted;
        }

        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null, null, null, null);
        if (cursor == null) {
            return isExisted;
        }

        try {
            String title = "";
            if (params.containsKey("title")) {
                title = params.get("title");
            }

            long beginTime = 0;
            try {
                if (params.containsKey("startTime")) {
                    beginTime = Long.parseLong(params.get("startTime"));
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "addCalendar, startTime, error: " + e.toString());
                }
            }

            long endTime = 0;
            try {
                if (params.containsKey("endTime")) {
                    endTime = Long.parseLong(params.get("endTime"));
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "addCalendar, endTime, error: " + e.toString());
                }
            }

            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "shareContent, title: " + title + ", startTime: " + beginTime + ", endTime: " + endTime);
            }


            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                String name = "";
                long begin = 0;
                long end = 0;
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Unlike deleteCalendar, a failure reading the title is not caught per row. It
                    // ends the whole scan through the outer catch, and the result stays false.
                    name = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    try {
                        begin = Long.parseLong(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART)));
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
                        }
                        continue;
                    }

                    try {
                        end = Long.parseLong(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND)));
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
                        }
                        continue;
                    }




                    // With title "Raid", startTime "3600" and endTime "7200", a row with that
                    // title, DTSTART 3600000 and DTEND 7200000 matches, and the first such row
                    // ends the scan.
                    if (!TextUtils.isEmpty(title) && title.equals(name) && begin == (beginTime * 1000) && end == (endTime * 1000)) {
                        isExisted = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExisted;
    }
}
