/*
 * Runs as a WorkManager job that asks the server which family doses are late, logged or the user's
 * own, and turns the answer into notifications. doWork checks notification permission and the
 * WebView session cookie, fetches the JSON, makes sure the channels exist, then hands it to show.
 * show groups late doses by owner and person, posts one notification per group through postLate,
 * and confirms logged doses under the same id so the confirmation replaces the late alert. Three
 * per-day key sets in SharedPreferences carry state between runs so each dose alerts and confirms
 * once. logDose is a separate helper that posts a taken dose with the same cookie.
 */
package com.ixlevia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Family-plan reminders: a periodic worker asks the server (/api/app/family/late/)
 * which doses are late and posts a notification per person, then a quiet
 * confirmation once a notified dose has been logged.
 */
public class LateDoseWorker extends Worker {

    /**
     * A new channel id is needed because Android does not let an app raise the importance of a
     * channel that already exists, so the old id is deleted and this one is created as high
     * importance.
     */
    static final String CHANNEL = "family_late2";
    static final String OLD_CHANNEL = "family_late";
    // Quiet confirmation channel.
    static final String DONE_CHANNEL = "family_done";

    /**
     * The three key sets are filtered by the "|day|" substring in todays(), so stored keys must
     * contain the day between pipes to survive.
     */
    static final String PREFS = "dh_late";
    static final String SEEN = "dh_late_seen";   // dose keys already notified today
    static final String DONE = "dh_late_done";   // logged keys we already confirmed
    static final String MINE = "dh_late_mine";   // user's own entries confirmed today
    /**
     * When true, doWork appends ?names=1 to the late request; it defaults to false.
     */
    static final String NAMES = "names";

    static final String MEDS_PATH = "/app/medications/";
    static final String EXTRA_URL = "dh_url";

    // The server origin comes from the Capacitor config the app uses.
    static String origin(Context context) {
        Uri u = Uri.parse(CapConfig.loadDefault(context).getServerUrl());
        return u.getScheme() + "://" + u.getAuthority();
    }

    static String today() {
        // Day in the Asia/Tehran time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day string is matched inside stored keys and built into notification ids, so it is
        // fixed to one zone rather than following the device's zone.
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        return f.format(new Date());
    }

    public LateDoseWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            // No permission to notify → don't even fetch.
            if (!allowed(ctx)) return Result.success();

            String origin = origin(ctx);
            // The WebView cookie store holds the login session; with no cookie there is nothing to
            // authenticate, so the job ends as success instead of retrying.
            String cookie = CookieManager.getInstance().getCookie(origin);
            if (cookie == null || cookie.isEmpty()) return Result.success();

            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            boolean withNames = prefs.getBoolean(NAMES, false);

            HttpURLConnection conn = (HttpURLConnection)
                    new URL(origin + "/api/app/family/late/" + (withNames ? "?names=1" : ""))
                            .openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            String json;
            try {
                // getResponseCode sends the request; a 401 returns success so WorkManager does not
                // keep backing off, while any other non-200 asks for a retry.
                int code = conn.getResponseCode();
                if (code == 401) return Result.success();   // logged out — stop quietly
                if (code != 200) return Result.retry();
                json = read(conn.getInputStream());
            } finally {
                // Runs on the early returns above too, so the connection is released on every
                // path.
                conn.disconnect();
            }
            JSONObject data = new JSONObject(json);
            // Channels are ensured on each run before anything is posted, so posts on Android O
            // and later always have their channel.
            channels(ctx);
            show(ctx, prefs, data);
            return Result.success();
        } catch (Exception e) {
            // Any failure, including a malformed JSON body or a network error, is treated as
            // temporary and retried.
            return Result.retry();
        }
    }

    // Replaces the old late channel with a high-importance one; confirmations
    // go to a low-importance channel.
    static void channels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.deleteNotificationChannel(OLD_CHANNEL);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                ctx.getString(R.string.fam_channel), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(DONE_CHANNEL,
                ctx.getString(R.string.fam_channel_done), NotificationManager.IMPORTANCE_LOW));
    }

    // Opens the medications page in MainActivity.
    static PendingIntent openMeds(Context ctx, int id) {
        Intent open = new Intent(ctx, MainActivity.class);
        // The request code id keeps each notification's PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(EXTRA_URL, MEDS_PATH);
        return PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    static boolean allowed(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        // Also false on older versions when the user has turned off the app's notifications in
        // settings.
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    static void post(Context ctx, int id, NotificationCompat.Builder b) {
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Permission lost between check and post — drop it.
        }
    }

    // The stored keys that belong to the given day.
    static Set<String> todays(SharedPreferences prefs, String key, String day) {
        Set<String> out = new HashSet<>();
        // The set returned by getStringSet must not be modified, so matching keys are copied into
        // a new set the caller can add to.
        for (String s : prefs.getStringSet(key, new HashSet<>())) {
            if (s.contains("|" + day + "|")) out.add(s);
        }
        return out;
    }

    // Late notification id; also passed to the log action intent.
    static int groupId(String owner, String who, String day) {
        // Masking clears the sign bit so ids are never negative; a hashCode of -5 becomes
        // 2147483643, and the same owner, person and day always give the same id.
        return ("late|" + owner + "|" + who + "|" + day).hashCode() & 0x7fffffff;
    }

    private static void show(Context ctx, SharedPreferences prefs, JSONObject data) {
        String day = today();
        Set<String> seen = todays(prefs, SEEN, day);
        Set<String> done = todays(prefs, DONE, day);
        Set<String> mine = todays(prefs, MINE, day);
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();

        JSONArray late = data.optJSONArray("late");
        for (int i = 0; late != null && i < late.length(); i++) {
            JSONObject it = late.optJSONObject(i);
            // Entries without a key are dropped because the key is what deduplication relies on.
            if (it == null || it.optString("key").isEmpty()) continue;
            // Owner and person joined by a newline form the group key; LinkedHashMap keeps the
            // server's order of first appearance.
            String gk = it.optString("owner") + "\n" + it.optString("who");
            if (!groups.containsKey(gk)) groups.put(gk, new ArrayList<>());
            groups.get(gk).add(it);
        }
        // A group alerts only when it holds a dose not yet notified.
        for (List<JSONObject> g : groups.values()) {
            boolean fresh = false;
            // One unseen key is enough to re-alert the whole group, after which every key in it is
            // marked seen.
            for (JSONObject it : g) if (!seen.contains(it.optString("key"))) fresh = true;
            if (!fresh) continue;
            postLate(ctx, g, true);
            for (JSONObject it : g) seen.add(it.optString("key"));
        }

        JSONArray logged = data.optJSONArray("logged");
        for (int i = 0; logged != null && i < logged.length(); i++) {
            JSONObject it = logged.optJSONObject(i);
            if (it == null) continue;
            String key = it.optString("key");
            // Only doses we actually notified about get a confirmation.
            if (!seen.contains(key) || done.contains(key)) continue;
            done.add(key);
            // groups holds only doses still late in this response; if this person has any, their
            // notification is rebuilt silently without the logged dose.
            List<JSONObject> g = groups.get(it.optString("owner") + "\n" + it.optString("who"));
            if (g != null && !g.isEmpty()) {
                // Other doses of this person are still late: update that
                // notification quietly.
                postLate(ctx, g, false);
            } else {
                // Same id as the person's late notification, so the confirmation replaces it in
                // place.
                int id = groupId(it.optString("owner"), it.optString("who"), day);
                boolean taken = "taken".equals(it.optString("status"));
                post(ctx, id, FamilyNotif.done(ctx, DONE_CHANNEL, it.optString("title"),
                        it.optString("body"), taken, System.currentTimeMillis(), openMeds(ctx, id)));
            }
        }

        // The user's own entries: one quiet confirmation each, under their own ids.
        JSONArray mineArr = data.optJSONArray("mine");
        for (int i = 0; mineArr != null && i < mineArr.length(); i++) {
            JSONObject it = mineArr.optJSONObject(i);
            if (it == null) continue;
            String key = it.optString("key");
            if (key.isEmpty() || mine.contains(key)) continue;
            mine.add(key);
            // The "mine|" prefix hashes a different string than groupId, keeping these ids apart
            // from the late ones.
            int id = ("mine|" + key).hashCode() & 0x7fffffff;
            post(ctx, id, FamilyNotif.done(ctx, DONE_CHANNEL, it.optString("title"),
                    it.optString("body"), false, System.currentTimeMillis(), openMeds(ctx, id)));
        }
        // The saved sets contain only today's keys, so entries from earlier days are pruned on
        // every run.
        prefs.edit()
                .putStringSet(SEEN, seen).putStringSet(DONE, done).putStringSet(MINE, mine)
                .apply();
    }

    // One notification per person (2+: a summary), alerting or updated silently.
    static void postLate(Context ctx, List<JSONObject> g, boolean alert) {
        // All entries in a group share owner and person; the last one also supplies the time
        // shown.
        JSONObject last = g.get(g.size() - 1);
        String owner = last.optString("owner");
        String who = last.optString("who");
        // Per-day id, so the notification is replaced instead of stacking.
        int id = groupId(owner, who, today());
        PendingIntent open = openMeds(ctx, id);
        NotificationCompat.Builder b;
        if (g.size() == 1) {
            // Only a single dose gets a log action, built from the same id and the dose object.
            b = FamilyNotif.late(ctx, CHANNEL, who, last.optString("time"),
                    last.optString("title"), last.optString("body"), open,
                    FamilyLogReceiver.intent(ctx, id, last));
        } else {
            // Several late doses: count and times in one notification, no log action.
            List<String> times = new ArrayList<>();
            for (JSONObject d : g) times.add(d.optString("time"));
            b = FamilyNotif.late(ctx, CHANNEL, who, last.optString("time"),
                    FamilyNotif.manyTitle(ctx, who, g.size()),
                    FamilyNotif.manyTimes(ctx, times), open, null);
        }
        // Non-alerting updates stay silent.
        b.setOnlyAlertOnce(!alert);
        if (!alert) b.setSilent(true);
        post(ctx, id, b);
    }

    static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    // Logs the dose as 'taken' on the server; returns whether it succeeded.
    static boolean logDose(Context ctx, String med, String day, String time) {
        try {
            String origin = origin(ctx);
            String cookie = CookieManager.getInstance().getCookie(origin);
            if (cookie == null || cookie.isEmpty()) return false;
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(origin + "/api/app/meds/" + Uri.encode(med) + "/dose/")
                            .openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("day", day);
            body.put("time", time);
            body.put("status", "taken");
            int code;
            try {
                // The body is written and its stream closed before getResponseCode, which then
                // sends the request and reads the status.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
            // Any 2xx status counts as logged; errors and exceptions return false.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
