/*
 * Builds, schedules, rings and clears medication reminder notifications through static helpers
 * that share one id scheme. A reminder's data travels as an extras Bundle: decorate stores it in
 * the notification, and fire, build and the receivers' intents read it back. ensureChannels must
 * run before posting so the channel ids that decorate and build pick out exist. fire decides
 * whether to ring, shows a page, overlay or heads-up, and hands sound to AlarmService. markTaken,
 * snooze and dismiss stop the ringing, close the surfaces and cancel the notification under the
 * same id. The "dh_handled" preferences file, shared between dismiss and fire, keeps a reminder
 * that was already answered from being shown again.
 */
package com.ixlevia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/** 
 * Medication reminder alarms: channels, notification construction, scheduling and dismissal.
 */
public final class MedAlarm {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MedAlarm() {}

    /** Accent color of reminder notifications. */
    public static final int ACCENT = 0xFF0AE0A3;

    /** Legacy channel id, deleted by dropOldChannel. */
    public static final String OLD_CHANNEL = "dh-med";
    /** Default channel: alarm, with sound and vibration. */
    public static final String DEFAULT_CHANNEL = channelId(true, true, true);
    /** "Taken" receipt channel - silent, never rings. */
    public static final String DONE_CHANNEL = "dh-med2-done";
    /** Quiet version of the alarm - never rings, not full screen. */
    static final String QUIET_CHANNEL = "dh-med2-q";

    /** Channel id by alarm/sound/vibration settings. */
    public static String channelId(boolean alarmCategory, boolean sound, boolean vibrate) {
        // The id encodes the three switches in a fixed order, for example channelId(true, false,
        // true) gives "dh-med2-a01", and ensureChannels creates all eight such ids.
        return "dh-med2-" + (alarmCategory ? "a" : "n")
                + (sound ? "1" : "0") + (vibrate ? "1" : "0");
    }

    /** Whether the channel is an alarm channel; null counts as alarm. */
    public static boolean isAlarm(String channelId) {
        // Only ids beginning with "dh-med2-n" count as non-alarm. Any other string counts as
        // alarm, including the done, quiet and legacy ids.
        return channelId == null || !channelId.startsWith("dh-med2-n");
    }

    /**
     * Creates all alarm channels.
     */
    static void ensureChannels(Context ctx) {
        // Notification channels exist only from Android O, so older systems need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Alarm channels.
        for (boolean a : new boolean[] {true, false})
            for (boolean s : new boolean[] {true, false})
                for (boolean v : new boolean[] {true, false}) {
                    String id = channelId(a, s, v);
                    // An existing channel is skipped, so changes to the settings below reach only
                    // channels created fresh.
                    if (nm.getNotificationChannel(id) != null) continue;
                    // The name is built from the alarm, sound and vibration switches, so each of
                    // the eight channels is labelled differently.
                    String name = (a ? "زنگ دارو" : "اعلان دارو")
                            + (s ? "" : "، بی‌صدا") + (v ? "" : "، بی‌لرزش");
                    // Alarm channels get high importance, so they can show heads-up and
                    // full-screen; plain reminder channels use the default importance.
                    NotificationChannel ch = new NotificationChannel(id, name,
                            a ? NotificationManager.IMPORTANCE_HIGH
                                    : NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription(a ? "یادآور ساعت دارو مثل زنگ ساعت، روی صفحه‌ی قفل"
                            : "یادآور ساعت دارو به شکل اعلان ساده");
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    ch.enableVibration(v);
                    // The pattern starts with zero delay, then gives three 700 ms buzzes separated
                    // by 400 ms pauses.
                    ch.setVibrationPattern(v
                            ? new long[] {0, 700, 400, 700, 400, 700} : null);
                    if (s) {
                        Uri sound = RingtoneManager.getDefaultUri(
                                a ? RingtoneManager.TYPE_ALARM
                                        : RingtoneManager.TYPE_NOTIFICATION);
                        // Falls back to the default notification sound when the system has no
                        // default alarm tone.
                        if (sound == null) sound = RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION);
                        ch.setSound(sound, new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(a ? AudioAttributes.USAGE_ALARM
                                        : AudioAttributes.USAGE_NOTIFICATION)
                                .build());
                    } else {
                        // A null sound makes the channel silent; without this the system default
                        // sound would play.
                        ch.setSound(null, null);
                    }
                    if (a) ch.setBypassDnd(true);
                    nm.createNotificationChannel(ch);
                }
        // "Recorded" channel - silent.
        if (nm.getNotificationChannel(DONE_CHANNEL) == null) {
            // The receipt channel uses low importance, so the "taken" confirmation never makes a
            // sound or a heads-up.
            NotificationChannel done = new NotificationChannel(DONE_CHANNEL,
                    ctx.getString(R.string.done_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            done.setDescription(ctx.getString(R.string.done_channel_desc));
            done.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            done.setSound(null, null);
            done.enableVibration(false);
            nm.createNotificationChannel(done);
        }
        // Quiet channel - silent, no vibration.
        if (nm.getNotificationChannel(QUIET_CHANNEL) == null) {
            // decorate builds its QUIET mode on this channel to show a silent copy of a reminder
            // while a page or overlay is on screen.
            NotificationChannel q = new NotificationChannel(QUIET_CHANNEL,
                    ctx.getString(R.string.quiet_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            q.setDescription(ctx.getString(R.string.quiet_channel_desc));
            q.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            q.setSound(null, null);
            q.enableVibration(false);
            nm.createNotificationChannel(q);
        }
    }

    /**
     * Removes the legacy "dh-med" channel only if it still exists; the call does nothing before
     * Android O.
     */
    static void dropOldChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(OLD_CHANNEL) != null)
            nm.deleteNotificationChannel(OLD_CHANNEL);
    }

    // -------- Full screen --------

    /** "granted" / "denied". */
    public static String fullScreenState(Context ctx) {
        // Before Android 14, full-screen intents need no grant from the user, so the state is
        // reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "granted";
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return (nm != null && nm.canUseFullScreenIntent()) ? "granted" : "denied";
    }

    // -------- Notification construction --------

    // Extras keys in Intents.
    public static final String EXTRA_ID = "dh_id";
    public static final String EXTRA_TITLE = "dh_title";
    public static final String EXTRA_BODY = "dh_body";
    public static final String EXTRA_KEY = "dh_key";
    public static final String EXTRA_URL = "dh_url";
    public static final String EXTRA_CHANNEL = "dh_channel";
    public static final String EXTRA_AT = "dh_at";
    /** Id of the reminder to silence, passed to the opened app. */
    public static final String EXTRA_SILENCE = "dh_silence";

    /**
     * A null openUrl is replaced by "/app/medications/". The Bundle is copied into every action
     * intent and into the notification, so build can later recreate the same reminder from it.
     */
    private static Bundle extras(int id, String title, String body, String key,
                                 String openUrl, String channelId, long at) {
        Bundle e = new Bundle();
        e.putInt(EXTRA_ID, id);
        e.putString(EXTRA_TITLE, title);
        e.putString(EXTRA_BODY, body);
        e.putString(EXTRA_KEY, key);
        e.putString(EXTRA_URL, openUrl == null ? "/app/medications/" : openUrl);
        e.putString(EXTRA_CHANNEL, channelId);
        e.putLong(EXTRA_AT, at);
        return e;
    }

    /** Intent for "Taken". */
    static Intent takenIntent(Context ctx, Bundle extras) {
        // Carries the whole reminder Bundle so TakenReceiver can call markTaken with the same id,
        // key and due time.
        return new Intent(ctx, TakenReceiver.class)
                .setAction(TakenReceiver.ACTION_TAKEN).putExtras(extras);
    }

    /** PendingIntent for opening the app. */
    static PendingIntent openIntent(Context ctx, int requestCode, String openUrl) {
        // Integer.MIN_VALUE acts as a marker meaning no reminder id to silence, so no
        // EXTRA_SILENCE is added.
        return openIntent(ctx, requestCode, openUrl, Integer.MIN_VALUE);
    }

    static PendingIntent openIntent(Context ctx, int requestCode, String openUrl, int requestId) {
        Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_URL, openUrl == null ? "/app/medications/" : openUrl);
        if (requestId != Integer.MIN_VALUE) i.putExtra(EXTRA_SILENCE, requestId);
        // With FLAG_UPDATE_CURRENT, a later call using the same requestCode replaces the extras of
        // the earlier PendingIntent.
        return PendingIntent.getActivity(ctx, requestCode, i, flags());
    }

    /** Records as taken and removes the notification. */
    static void markTaken(Context ctx, Bundle extras) {
        int id = extras.getInt(EXTRA_ID);
        long at = extras.getLong(EXTRA_AT, 0L);
        long now = System.currentTimeMillis();
        String key = extras.getString(EXTRA_KEY);
        // Keys beginning with "test|" skip TakenStore but are still dismissed and get a receipt.
        if (key != null && !key.startsWith("test|")) TakenStore.add(ctx, key, at, now);
        AlarmTrace.add(ctx, "taken id=" + id);
        // dismiss records the key as handled before anything else, so a fire that arrives later
        // for this key is skipped.
        dismiss(ctx, id, extras.getString(EXTRA_KEY), "taken");
        // The receipt channel has to exist before the receipt is posted.
        ensureChannels(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            try {
                // The receipt is posted under the reminder's own id, so it takes the place of the
                // cancelled reminder in the shade.
                nm.notify(id, MedNotif.recorded(
                        ctx, extras.getString(EXTRA_BODY), now,
                        openIntent(ctx, id * 4, "/app/medications/")));
            } catch (RuntimeException ignored) {
                // Taken is already recorded; the receipt notification is optional.
            }
        }
        // Sync is queued even when posting the receipt fails.
        TakenSyncWorker.enqueue(ctx);
    }

    /** Intent for "Snooze". */
    static Intent snoozeIntent(Context ctx, Bundle extras) {
        return new Intent(ctx, SnoozeReceiver.class)
                .setAction(SnoozeReceiver.ACTION_SNOOZE).putExtras(extras);
    }

    /** Adds icon, actions and intents to a reminder notification. */
    public static void decorate(Context ctx, NotificationCompat.Builder b,
                                 int id, String title, String body, String key,
                                 String openUrl, String channelId, long at) {
        // Public entry point; it always uses the custom design when MedNotif can apply it.
        decorate(ctx, b, id, title, body, key, openUrl, channelId, at, false);
    }

    /** Internal version; plain skips the custom design and uses standard actions. */
    static void decorate(Context ctx, NotificationCompat.Builder b,
                                 int id, String title, String body, String key,
                                 String openUrl, String channelId, long at, boolean plain) {
        // Request codes come from id*4 plus an offset: +1 taken, +2 snooze, +3 delete/page, and +0
        // for opening the app. For id 5 these are 21, 22 and 23.
        Bundle ex = extras(id, title, body, key, openUrl, channelId, at);
        b.setSmallIcon(R.drawable.ic_stat_ixlevia)
                .setColor(ACCENT)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(at > 0 ? at : System.currentTimeMillis());
        // Store reminder information in extras for use during ringing/rebuilding.
        b.getExtras().putString(N_KEY, key == null ? "" : key);
        // fire reads N_KEY, N_AT and N_DATA back from the posted notification, without access to
        // the original arguments.
        b.getExtras().putLong(N_AT, at);
        b.getExtras().putBundle(N_DATA, ex);

        PendingIntent pTaken = PendingIntent.getBroadcast(
                ctx, id * 4 + 1, takenIntent(ctx, ex), flags());
        PendingIntent pSnooze = PendingIntent.getBroadcast(
                ctx, id * 4 + 2, snoozeIntent(ctx, ex), flags());
        PendingIntent pDelete = PendingIntent.getBroadcast(
                ctx, id * 4 + 3,
                new Intent(ctx, SnoozeReceiver.class)
                        .setAction(SnoozeReceiver.ACTION_SILENCE).putExtras(ex), flags());
        // Swiping the notification away sends ACTION_SILENCE, so ringing stops even though the
        // reminder is not recorded.
        b.setDeleteIntent(pDelete);

        boolean designed = false;
        if (!plain) {
            try {
                MedNotif.reminder(ctx, b, title, body, at, pTaken, pSnooze);
                designed = true;
            } catch (IllegalStateException e) {
                // Design not applicable; fall back to standard actions.
            } catch (RuntimeException e) {
                AlarmTrace.add(ctx, "design failed id=" + id + " " + e.getClass().getSimpleName());
            }
        }
        if (!designed) {
            b.addAction(0, ctx.getString(R.string.notif_taken), pTaken);
            b.addAction(0, ctx.getString(R.string.notif_snooze), pSnooze);
        }

        boolean alarm = isAlarm(channelId);
        if (alarm) {
            b.setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM);
            // Sound/vibration come from AlarmService: post on a silent alarm channel
            // and remember the audible one.
            if (AlarmService.sound(channelId) || AlarmService.vibrate(channelId)) {
                // The notification itself goes on "dh-med2-a00", which has no sound or vibration.
                // AlarmService plays the audible channel stored in N_RING, so the sound and
                // vibration are never doubled. With neither sound nor vibration set, N_RING stays
                // absent and fire shows the reminder without ringing.
                b.setChannelId(channelId(true, false, false));
                b.getExtras().putString(N_RING,
                        channelId == null ? DEFAULT_CHANNEL : channelId);
            }
            // Shares request code id*4+3 with the delete intent, but one is an activity
            // PendingIntent and the other a broadcast, so they do not replace each other.
            PendingIntent pPage = PendingIntent.getActivity(ctx, id * 4 + 3,
                    new Intent(ctx, ReminderAlarmActivity.class).putExtras(ex)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION), flags());
            b.setFullScreenIntent(pPage, true).setContentIntent(pPage);
        } else {
            // Non-alarm reminder: regular notification that opens the app.
            b.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentIntent(openIntent(ctx, id * 4, openUrl, id));
        }
    }

    /**
     * Schedules as an alarm clock, falling back to an inexact alarm.
     */
    public static void schedule(Context ctx, AlarmManager am, int id, long at,
                                 PendingIntent firePi) {
        String mode = "alarmClock";
        try {
            // Throws on purpose when exact alarms are not allowed, so the same catch block handles
            // this case and any SecurityException from setAlarmClock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                throw new SecurityException("no exact alarms");
            }
            // The show intent opens the app when the user taps the alarm clock entry in the system
            // UI. It is an activity PendingIntent, so it does not clash with the taken broadcast
            // that also uses id*4+1.
            PendingIntent show = openIntent(ctx, id * 4 + 1, "/app/medications/");
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), firePi);
        } catch (SecurityException se) {
            // No exact alarm permission - fall back to an inexact alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAndAllowWhileIdle still fires during Doze, but the system may delay it.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, firePi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, firePi);
            }
            mode = "INEXACT";
        }
        AlarmTrace.add(ctx, "scheduled id=" + id + " at=" + AlarmTrace.clock(at) + " mode=" + mode);
    }

    // -------- State management --------

    private static final String HANDLED = "dh_handled";

    /**
     * Empty or null keys are never recorded, so handled can never match them.
     */
    static void markHandled(Context ctx, String key) {
        if (key == null || key.isEmpty()) return;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(HANDLED, Context.MODE_PRIVATE);
        // Prune old entries while writing.
        SharedPreferences.Editor ed = sp.edit().putLong(key, System.currentTimeMillis());
        // The cutoff is now minus 259,200,000 ms, which is three days. Older entries are pruned
        // only while a new key is being written.
        long cutoff = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        // getAll does not yet contain the value being put, so a key written now is not matched by
        // this loop.
        for (Map.Entry<String, ?> en : sp.getAll().entrySet()) {
            if (en.getValue() instanceof Long && (Long) en.getValue() < cutoff) {
                ed.remove(en.getKey());
            }
        }
        // commit writes synchronously, so the record is stored before the caller goes on to cancel
        // the notification.
        ed.commit();
    }

    static boolean handled(Context ctx, String key) {
        // Checks presence only, not age, so an entry counts as handled until a later markHandled
        // prunes it.
        return key != null && !key.isEmpty()
                && ctx.getApplicationContext().getSharedPreferences(HANDLED, Context.MODE_PRIVATE)
                .contains(key);
    }

    // -------- Fire --------

    /**
     * Shows the notification (and, if appropriate for the channel, starts the service).
     * Always returns true.
     */
    public static boolean fire(Context ctx, int id, Notification notification) {
        String key = notification.extras.getString(N_KEY);
        long at = notification.extras.getLong(N_AT, 0L);
        String ringCh = notification.extras.getString(N_RING);
        // Lateness in seconds; with no due time it is zero. For example, due 10:00 and fired 10:20
        // gives 1200.
        long lateSec = at > 0 ? (System.currentTimeMillis() - at) / 1000L : 0;
        AlarmTrace.add(ctx, "fired id=" + id + " due=" + AlarmTrace.clock(at)
                + " late=" + lateSec + "s ring=" + (ringCh != null)
                + " | " + AlarmTrace.state(ctx));
        if (handled(ctx, key)) {
            AlarmTrace.add(ctx, "skip id=" + id + " (already handled)");
            return true;
        }
        // The channels are recreated in case they were deleted, because the rebuilt notification
        // names one of them.
        ensureChannels(ctx);
        // Keep the original due time as the notification time.
        notification.when = at > 0 ? at : System.currentTimeMillis();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // More than 30 minutes late: still show, but without ringing.
        // Preferred surface: in-app page when the app is visible, else the overlay page when usable;
        // while a page is shown the notification is posted quietly.
        if (ringCh != null && lateSec < 30 * 60) {
            Bundle data = notification.extras.getBundle(N_DATA);
            boolean showPage = data != null && DhApp.visible();
            boolean showOverlay = !showPage && data != null
                    && AlarmOverlay.usable(ctx);
            // PLAIN is used when neither surface is chosen but an overlay is already in use.
            boolean plain = !showPage && !showOverlay && data != null
                    && AlarmOverlay.inUse(ctx);
            boolean surfaced = false;
            if (data != null) {
                try {
                    notification = build(ctx, data,
                            showPage || showOverlay ? QUIET : plain ? PLAIN : FULL);
                    surfaced = showPage || showOverlay;
                } catch (RuntimeException e) {
                    AlarmTrace.add(ctx, "rebuild failed " + e);
                    // If rebuilding fails, surfaced stays false and the original notification is
                    // posted as received.
                    showPage = showOverlay = false;
                }
            }
            if (nm != null) nm.notify(id, notification);
            // Ringing starts after the notify, regardless of which surface was chosen.
            AlarmService.ring(ctx.getApplicationContext(), ringCh);
            if (showPage) {
                try {
                    ctx.startActivity(new Intent(ctx, ReminderAlarmActivity.class)
                        .putExtras(data)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException e) {
                    AlarmTrace.add(ctx, "in-app page refused " + e);
                    showPage = false;
                }
            } else if (showOverlay && !AlarmOverlay.show(ctx, data)) {
                showOverlay = false;
            }
            // The quiet copy was posted but no page could be shown: post the full one.
            if (surfaced && !showPage && !showOverlay) {
                plain = AlarmOverlay.inUse(ctx);
                try {
                    notification = build(ctx, data, plain ? PLAIN : FULL);
                } catch (RuntimeException ignored) {}
                if (nm != null) nm.notify(id, notification);
            }
            AlarmTrace.add(ctx, "showing id=" + id + " as "
                    + (showPage ? "in-app page" : showOverlay
                    ? "overlay page" : plain ? "plain heads-up" : "alarm notification"));
            // If the alarm service cannot start, any partial ringing and the overlay are cleared,
            // and the system channel makes the sound instead.
            if (!AlarmService.start(ctx, id, notification, ringCh)) {
                AlarmService.silence();
                AlarmOverlay.closeFor(id);
                postAudible(ctx, id, notification, ringCh);
            }
            return true;
        }
        if (nm != null) nm.notify(id, notification);
        AlarmTrace.add(ctx, "shown id=" + id
                + (ringCh != null ? " (too late to ring)" : ""));
        return true;
    }

    /** Reposts the notification on the audible channel when the alarm service could not start. */
    static void postAudible(Context ctx, int id, Notification base, String channel) {
        // When the builder cannot be recovered, the base notification itself is changed and posted
        // on its existing channel.
        Notification copy = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
            try {
                copy = Notification.Builder.recoverBuilder(ctx, base).setChannelId(channel).build();
            } catch (RuntimeException ignored) {}
        }
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened.
        copy.flags |= Notification.FLAG_INSISTENT;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(id, copy);
        AlarmTrace.add(ctx, "shown id=" + id + " on audible channel " + channel);
    }

    /** Rebuilds the notification for ringing from stored extras. */
    static Notification build(Context ctx, Bundle ex, int mode) {
        // A missing channel extra falls back to the default alarm channel with sound and
        // vibration.
        String channel = ex.getString(EXTRA_CHANNEL, DEFAULT_CHANNEL);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setContentTitle(ex.getString(EXTRA_TITLE))
                .setContentText(ex.getString(EXTRA_BODY));
        // Only PLAIN skips the custom design. QUIET still gets the full decoration and is then
        // overridden below.
        decorate(ctx, b, ex.getInt(EXTRA_ID),
                ex.getString(EXTRA_TITLE), ex.getString(EXTRA_BODY),
                ex.getString(EXTRA_KEY), ex.getString(EXTRA_URL),
                channel, ex.getLong(EXTRA_AT), mode == PLAIN);
        if (mode == QUIET) {
            // This runs after decorate, so it replaces both the silent alarm channel and the
            // full-screen page that decorate may have set.
            b.setChannelId(QUIET_CHANNEL).setFullScreenIntent(null, false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSilent(true).setOnlyAlertOnce(true);
        }
        Notification n = b.build();
        // The due time is restored as the notification time, since setWhen alone may be replaced
        // by the builder.
        n.when = ex.getLong(EXTRA_AT, 0L) > 0 ? ex.getLong(EXTRA_AT) : System.currentTimeMillis();
        return n;
    }

    // -------- Post/dismiss --------

    static void post(Context ctx, Bundle ex) {
        ensureChannels(ctx);
        // post always builds FULL; fire may rebuild it in another mode.
        fire(ctx, ex.getInt(EXTRA_ID), build(ctx, ex, FULL));
    }

    static void snooze(Context ctx, Bundle ex) {
        int id = ex.getInt(EXTRA_ID);
        // Stops the ringing and closes all surfaces before the notification is cancelled, just as
        // dismiss does, except that the key is not marked handled.
        AlarmService.stop(ctx, id, "snooze");
        ReminderAlarmActivity.closeFor(id);
        AlarmOverlay.closeFor(id);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // If AlarmManager is unavailable, the notification is already gone and no snooze gets
        // scheduled.
        if (nm != null) nm.cancel(id);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        // With SNOOZE_MIN of 10, the next alarm is due 600,000 ms from now.
        long at = System.currentTimeMillis() + SNOOZE_MIN * 60 * 1000L;
        // Copies the extras so the caller's Bundle keeps the original due time.
        Bundle next = new Bundle(ex);
        next.putLong(EXTRA_AT, at);
        // Request code id*4+2 with ACTION_SNOOZE_FIRE is the pair dismiss uses to find this alarm
        // again. The different action keeps it apart from the snooze button intent.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id * 4 + 2,
                new Intent(ctx, SnoozeReceiver.class)
                        .setAction(SnoozeReceiver.ACTION_SNOOZE_FIRE).putExtras(next), flags());
        schedule(ctx, am, id, at, pi);
    }

    static void dismiss(Context ctx, int id, String key, String reason) {
        markHandled(ctx, key);
        AlarmService.stop(ctx, id, reason);
        ReminderAlarmActivity.closeFor(id);
        AlarmOverlay.closeFor(id);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(id);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing new is
        // created just to be cancelled.
        int flags = PendingIntent.FLAG_NO_CREATE
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Intent matching ignores extras, so this finds the snooze alarm that snooze created for
        // this id. Only that snooze alarm is cancelled here.
        PendingIntent pending = PendingIntent.getBroadcast(ctx, id * 4 + 2,
                new Intent(ctx, SnoozeReceiver.class)
                        .setAction(SnoozeReceiver.ACTION_SNOOZE_FIRE), flags);
        if (am != null && pending != null) {
            am.cancel(pending);
            pending.cancel();
        }
    }

    // -------- Helpers --------

    public static final int SNOOZE_MIN = 10;

    /**
     * Returns the notification as given; flavor is not read.
     */
    public static Notification finish(Notification n, String flavor) { return n; }

    /** Build modes: full alarm, quiet copy while a page is shown, plain heads-up without the custom design. */
    static final int FULL = 0;
    /**
     * QUIET and PLAIN are compared in build, and fire chooses between them.
     */
    static final int QUIET = 1;
    static final int PLAIN = 2;

    /** Keys of the reminder data in a notification's extras: written in decorate, read in fire. */
    static final String N_KEY = "dh_med_key";
    static final String N_AT = "dh_med_at";
    /**
     * N_RING is present only when decorate moved an audible alarm onto the silent channel.
     */
    static final String N_RING = "dh_ring";
    static final String N_DATA = "dh_data";

    /**
     * FLAG_IMMUTABLE exists only from Android M. Every PendingIntent here keeps its extras fixed,
     * and FLAG_UPDATE_CURRENT still refreshes them when an intent with the same request code is
     * built again.
     */
    private static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
