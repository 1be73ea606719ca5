/*
 * Stand-in for the phone's media store (the system app's MediaProvider, authority "media"): the
 * images and videos collections of the internal and external volumes. A row is added with the
 * values given, its _id, date_added (seconds) and _data, the file it stands for under shared
 * storage (<relative_path>/<_display_name>), which openFile opens; each change is told to the
 * observers of the row's collection. A query takes the plain selections of the media store's
 * users ("col op ?" joined by and/or; a missing argument is NULL) and an order "col [asc|desc]
 * [limit n]". The start and the tests put it in place, as the phone has it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "external/images/media" for a collection or one of its rows; null for any other uri. */
    private static String collection(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !(s.get(1).equals("images") || s.get(1).equals("video")) || !s.get(2).equals("media")) {
            return null;
        }
        return s.get(0) + "/" + s.get(1) + "/media";
    }

    private static long rowId(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() > 3 ? Long.parseLong(s.get(3)) : -1;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String collection = collection(uri);
        if (collection == null) {
            // Audio, files and downloads URIs get null here and are never stored, though the
            // phone's media store serves those collections too.
            return null;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        long id = nextId++;
        row.put("_id", id);
        row.put("collection", collection);
        row.put("date_added", System.currentTimeMillis() / 1000);
        String name = values.getAsString("_display_name");
        String dir = values.getAsString("relative_path");
        File file = new File(new File(Environment.getExternalStorageDirectory(), dir == null ? "" : dir), name == null ? String.valueOf(id) : name);
        file.getParentFile().mkdirs();
        row.put("_data", file.getAbsolutePath());
        rows.add(row);
        Uri item = ContentUris.withAppendedId(Uri.parse("content://media/" + collection), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String collection = collection(uri);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get("collection").equals(collection) && (rowId(uri) < 0 || row.get("_id").equals(rowId(uri))) && matches(row, selection, args)) {
                found.add(row);
            }
        }
        int limit = Integer.MAX_VALUE;
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] words = sortOrder.trim().split("\\s+");
            String column = words[0];
            Comparator<Map<String, Object>> order = Comparator.comparing(r -> String.valueOf(r.get(column)), MediaProvider::compare);
            int next = 1;
            if (words.length > 1 && (words[1].equalsIgnoreCase("desc") || words[1].equalsIgnoreCase("asc"))) {
                if (words[1].equalsIgnoreCase("desc")) {
                    order = order.reversed();
                }
                next = 2;
            }
            found.sort(order);
            if (words.length > next + 1 && words[next].equalsIgnoreCase("limit")) {
                limit = Integer.parseInt(words[next + 1]);
            }
        }
        if (projection == null) {
            projection = rows.isEmpty() || found.isEmpty() ? new String[]{"_id"} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < found.size() && i < limit; i++) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = found.get(i).get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Numbers compare as numbers, other values as text. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** "a op ? and|or b op ? ...", and binding before or, each "?" the next argument. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        int arg = 0;
        // Only "col op ?" terms joined by and/or are read; IN, LIKE, IS NULL, parentheses or
        // literal values are misread or throw, where the phone's media store hands any SQLite
        // selection to its database.
        for (String any : selection.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String term : any.split("(?i)\\s+and\\s+")) {
                String column = term.replaceAll("\\s*[<>=!]+.*$", "").trim();
                String op = term.replaceAll("[^<>=!]", "");
                String value = args != null && arg < args.length ? args[arg] : null;
                arg++;
                Object have = row.get(column);
                if (value == null || have == null) {
                    all = false;
                    continue;
                }
                int c = compare(String.valueOf(have), value);
                boolean ok;
                switch (op) {
                    case "=": ok = c == 0; break;
                    case "!=": ok = c != 0; break;
                    case ">=": ok = c >= 0; break;
                    case "<=": ok = c <= 0; break;
                    case ">": ok = c > 0; break;
                    case "<": ok = c < 0; break;
                    default: throw new IllegalArgumentException("selection " + selection);
                }
                all &= ok;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String collection = collection(uri);
        int deleted = 0;
        for (Map<String, Object> row : new ArrayList<>(rows)) {
            if (row.get("collection").equals(collection) && (rowId(uri) < 0 || row.get("_id").equals(rowId(uri))) && matches(row, selection, args)) {
                rows.remove(row);
                new File((String) row.get("_data")).delete();
                deleted++;
            }
        }
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int updated = 0;
        for (Map<String, Object> row : rows) {
            if (row.get("collection").equals(collection(uri)) && (rowId(uri) < 0 || row.get("_id").equals(rowId(uri))) && matches(row, selection, args)) {
                for (String key : values.keySet()) {
                    row.put(key, values.get(key));
                }
                updated++;
            }
        }
        // No observer hears of an update here, unlike insert and delete; the phone's media store
        // notifies a change for updated rows as well.
        return updated;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (Map<String, Object> row : rows) {
            if (row.get("collection").equals(collection(uri)) && row.get("_id").equals(rowId(uri))) {
                File file = new File((String) row.get("_data"));
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Always null, while the phone's media store answers with the row's MIME type for an item
        // and a directory type for a collection.
        return null;
    }
}
