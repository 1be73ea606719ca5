/*
 * Tests the CalendarManager singleton against a calendar content provider that Robolectric creates
 * before each test. Events go in as string maps with a title and a start and end in seconds. They
 * may also carry a description, reminder offsets and a calendar name. The rows helper reads the
 * provider's calendars, events and reminders back as pipe-joined strings. That shows what
 * addCalendar wrote and what deleteCalendar removed, while checkCalendarEvent is asserted for
 * matching and non-matching keys.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** J50: events added to, found in and deleted from the phone's calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarManager calendar = CalendarManager.getInstance();

    @Before
    public void setUp() {
        // Registers the provider under CalendarContract.AUTHORITY so that both the manager's
        // queries and rows reach it.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
    }

    private static HashMap<String, String> event(String title, String start, String end) {
        HashMap<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("startTime", start);
        params.put("endTime", end);
        return params;
    }

    /**
     * Each column is read as a string and joined with "|", with rows in _id order so that lists of
     * several rows compare in a fixed order.
     */
    private List<String> rows(android.net.Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void anAddedEventIsFoundWithItsRemindersThenDeleted() {
        HashMap<String, String> params = event("Guild war", "1700000000", "1700003600");
        params.put("description", "Saturday");
        // Reminder offsets are given in seconds: 600 and 3600 become 10 and 60 minutes.
        params.put("alarmBeforeStartTime", "600,3600");
        params.put("CALENDARS_NAME", "game-events");

        calendar.addCalendar(context, params);

        assertEquals(List.of("game-events|" + CalendarContract.ACCOUNT_TYPE_LOCAL),
                rows(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_TYPE));
        // Start and end are stored in milliseconds, so 1700000000 becomes 1700000000000, and
        // allDay is 0.
        assertEquals(List.of("Guild war|Saturday|1700000000000|1700003600000|0"), rows(CalendarContract.Events.CONTENT_URI,
                "title", "description", "dtstart", "dtend", "allDay"));
        assertEquals(List.of("10", "60"), rows(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES));
        assertTrue(calendar.checkCalendarEvent(context, event("Guild war", "1700000000", "1700003600")));

        // The delete also removes the event's reminders.
        calendar.deleteCalendar(context, event("Guild war", "1700000000", "1700003600"));

        assertFalse(calendar.checkCalendarEvent(context, event("Guild war", "1700000000", "1700003600")));
        assertEquals(List.of(), rows(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES));
    }

    @Test
    public void onlyAnEventOfTheSameTitleStartAndEndMatches() {
        HashMap<String, String> params = event("Raid", "1700000000", "1700003600");
        params.put("CALENDARS_NAME", "game-events");
        calendar.addCalendar(context, params);
        // The second event names no calendar and still goes into the one created for the first.
        calendar.addCalendar(context, event("Raid", "1700090000", "1700093600"));

        assertEquals("one calendar for both", 1, rows(CalendarContract.Calendars.CONTENT_URI, "_id").size());
        assertEquals("a reminder at the start when none is given", List.of("0", "0"),
                rows(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES));
        // A different end does not match.
        assertFalse(calendar.checkCalendarEvent(context, event("Raid", "1700000000", "1700009999")));
        // The title comparison is case-sensitive.
        assertFalse(calendar.checkCalendarEvent(context, event("raid", "1700000000", "1700003600")));
        // An empty title does not match here.
        assertFalse(calendar.checkCalendarEvent(context, event("", "1700000000", "1700003600")));

        // A delete whose end does not match removes nothing; the exact one removes the first
        // event, which leaves only the second start.
        calendar.deleteCalendar(context, event("Raid", "1700090000", "1700099999"));
        calendar.deleteCalendar(context, event("Raid", "1700000000", "1700003600"));

        assertEquals(List.of("1700090000000"), rows(CalendarContract.Events.CONTENT_URI, "dtstart"));
    }
}
