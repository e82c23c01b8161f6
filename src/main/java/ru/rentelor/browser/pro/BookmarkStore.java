/*
 * Keeps the saved tracks in memory and mirrors them to SharedPreferences as one JSON array string,
 * loaded once in the constructor and rewritten after each change. Every public method is
 * synchronized on the store, and all of them share the items list. all() hands out a copy so
 * callers can iterate freely. List order is display order: new bookmarks go to the front, and move
 * swaps neighbours.
 */
package ru.rentelor.browser.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookmarkStore {
    private static final String PREFS = "track_bookmarks";
    private static final String KEY = "items";
    private final SharedPreferences preferences;
    private final ArrayList<TrackBookmark> items = new ArrayList<>();

    BookmarkStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    synchronized List<TrackBookmark> all() {
        return new ArrayList<>(items);
    }

    synchronized boolean containsUrl(String url) {
        return findByUrl(url) != null;
    }

    /**
     * Adding a URL that is already saved returns the existing bookmark, unchanged, without saving.
     * The id is the current time in milliseconds, read in a separate call from createdAt.
     */
    synchronized TrackBookmark add(String title, String url) {
        TrackBookmark existing = findByUrl(url);
        if (existing != null) {
            return existing;
        }
        TrackBookmark bookmark = new TrackBookmark(
                System.currentTimeMillis(),
                normalizeTitle(title, url),
                url,
                System.currentTimeMillis());
        // Inserted at index 0 so the newest bookmark appears first.
        items.add(0, bookmark);
        save();
        return bookmark;
    }

    synchronized void rename(long id, String title) {
        TrackBookmark bookmark = findById(id);
        if (bookmark == null) {
            return;
        }
        bookmark.title = normalizeTitle(title, bookmark.url);
        save();
    }

    /**
     * Saves even when no bookmark had this id.
     */
    synchronized void remove(long id) {
        items.removeIf(item -> item.id == id);
        save();
    }

    /**
     * delta is an offset from the current position. For example index 0 with delta -1 gives target
     * -1 and returns without saving; an unknown id gives index -1 and also returns.
     */
    synchronized void move(long id, int delta) {
        int index = indexOf(id);
        int target = index + delta;
        if (index < 0 || target < 0 || target >= items.size()) {
            return;
        }
        Collections.swap(items, index, target);
        save();
    }

    private TrackBookmark findByUrl(String url) {
        for (TrackBookmark item : items) {
            if (item.url.equals(url)) {
                return item;
            }
        }
        return null;
    }

    private TrackBookmark findById(long id) {
        for (TrackBookmark item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private int indexOf(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example "  Song - YouTube " trims to "Song - YouTube" and becomes "Song". A null or
     * blank title falls back to the URL.
     */
    private String normalizeTitle(String title, String url) {
        String result = title == null ? "" : title.trim();
        if (result.endsWith(" - YouTube")) {
            result = result.substring(0, result.length() - " - YouTube".length()).trim();
        }
        return result.isEmpty() ? url : result;
    }

    /**
     * Any malformed entry, or one missing id, title or url, throws and leaves the whole list
     * empty. A missing createdAt defaults to 0.
     */
    private void load() {
        items.clear();
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                items.add(new TrackBookmark(
                        object.getLong("id"),
                        object.getString("title"),
                        object.getString("url"),
                        object.optLong("createdAt", 0L)));
            }
        } catch (JSONException ignored) {
            items.clear();
        }
    }

    /**
     * Rewrites the whole array each time; apply() stores it asynchronously. An item whose put
     * throws is left out of the array.
     */
    private void save() {
        JSONArray array = new JSONArray();
        for (TrackBookmark item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", item.id);
                object.put("title", item.title);
                object.put("url", item.url);
                object.put("createdAt", item.createdAt);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        preferences.edit().putString(KEY, array.toString()).apply();
    }
}
