package com.ixlevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taken doses pending acknowledgement, keyed by dose key. One entry per key; the first one
 * written is kept. Entries leave the store only through {@link #ack}.
 */
final class TakenStore {
    private static final String PREFS = "dh_taken";

    private TakenStore() {}

    private static SharedPreferences prefs(Context c) {
        // Uses the application context, so a short-lived caller context is not kept alive. Every
        // method reads the same file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records one intake unless the key is already stored. {@code commit()} so it is written synchronously. */
    static synchronized void add(Context c, String key, long doseAt, long takenAt) {
        // Null or empty keys are dropped without writing anything.
        if (key == null || key.isEmpty()) return;
        SharedPreferences prefs = prefs(c);
        // A later take for a key already stored is ignored, so the first doseAt and takenAt stay.
        if (prefs.contains(key)) return;
        try {
            // The result of commit() is ignored, so a failed write goes unreported.
            prefs.edit()
                    .putString(key, new JSONObject()
                            .put("doseAt", doseAt)
                            .put("takenAt", takenAt)
                            .toString())
                    .commit();
        } catch (JSONException ignored) {
        }
    }

    /** Pending takes as {@code [{key, doseAt, takenAt}]}. */
    static synchronized JSONArray list(Context c) {
        JSONArray arr = new JSONArray();
        // Methods are synchronized on the class, so list cannot see a half-applied add or ack.
        for (Map.Entry<String, ?> e : prefs(c).getAll().entrySet()) {
            try {
                // An entry that does not parse is skipped here but stays in the file. A missing
                // field reads as 0.
                JSONObject v = new JSONObject(String.valueOf(e.getValue()));
                arr.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("doseAt", v.optLong("doseAt"))
                        .put("takenAt", v.optLong("takenAt")));
            } catch (JSONException ignored) {
            }
        }
        return arr;
    }

    /** Drops only the given keys. */
    static synchronized void ack(Context c, Collection<String> keys) {
        SharedPreferences.Editor ed = prefs(c).edit();
        // Keys that are not stored are no-ops.
        for (String k : keys) ed.remove(k);
        ed.commit();
    }

    /** True when nothing is pending. */
    static synchronized boolean isEmpty(Context c) {
        // Counts every entry, including unparseable ones, so this can be false while list()
        // returns an empty array.
        return prefs(c).getAll().isEmpty();
    }
}
