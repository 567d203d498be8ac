package com.ixlevia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * The med reminder and the "done, recorded" confirmation notifications. Their text is
 * rasterized into bitmaps with the app's own fonts.
 */
final class MedNotif {
    private MedNotif() {}

    /** dp → px for this device. */
    static int dp(Context context, float value) {
        // Rounds to whole px. For example, 80dp at density 2.75 is 220px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Inset (dp) taken off the frame for text in the expanded layouts. */
    static final int ILL = 66;

    /** Usable width of the notification panel, in px. */
    static int frame(Context context) {
        // Screen width less 80dp. For example, 1080px at density 2.75 gives 1080 - 220 = 860px.
        return context.getResources().getDisplayMetrics().widthPixels - dp(context, 80f);
    }

    /**
     * Draws the string into a bitmap with the given font, size in px, width and line limit. The
     * image view carries no text of its own, so the string is also set as its content description
     * for screen readers.
     */
    static void text(Context context, RemoteViews views, int viewId, String string, int fontRes,
            float px, int width, int maxLines) {
        views.setImageViewBitmap(viewId, TextArt.render(context, string, fontRes, px, width,
                maxLines, false));
        views.setContentDescription(viewId, string);
    }

    /**
     * The reminder: the same compact view for the collapsed and heads-up slots, and an expanded
     * view with title, time, optional body and the two action buttons.
     */
    static void reminder(Context context, NotificationCompat.Builder builder, String name,
            String body, long fireAt, PendingIntent taken, PendingIntent snooze) {
        // A null or empty name falls back to the generic alarm title.
        String line1 = name != null && !name.isEmpty() ? name : context.getString(R.string.alarm_title);
        String time = context.getString(R.string.notif_time, TextArt.clock(fireAt));
        int frame = frame(context);

        /* Compact view: title and time on one line. */
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_med_small);
        text(context, small, R.id.n_title,
                context.getString(R.string.notif_compact, line1, TextArt.clock(fireAt)),
                R.font.gozaar_bold, 15f, frame, 1);

        /* Expanded view: title, time and the optional body line. */
        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_med_big);
        // Every text row in the expanded view is drawn to the frame less the 66dp inset.
        final int textFrame = frame - dp(context, ILL);
        text(context, big, R.id.n_title, line1, R.font.gozaar_bold, 17f, textFrame, 2);
        text(context, big, R.id.n_time, time, R.font.gozaar_bold, 14f, textFrame, 1);
        // Without a body, the row is hidden rather than left as an empty bitmap.
        if (body == null || body.isEmpty()) big.setViewVisibility(R.id.n_body, View.GONE);
        else text(context, big, R.id.n_body, body, R.font.iranyekan_medium, 14f, textFrame, 2);

        /* Two side-by-side buttons share the frame width. */
        int buttonFrame = (frame - dp(context, 8f)) / 2 - dp(context, 16f);
        // Each label gets half the frame after an 8dp gap, less 16dp. At density 2.75 with an
        // 860px frame: (860 - 22) / 2 - 44 = 375px.
        text(context, big, R.id.n_primary_label, context.getString(R.string.notif_taken),
                R.font.iranyekan_bold, 14f, buttonFrame, 1);
        text(context, big, R.id.n_secondary_label, context.getString(R.string.notif_snooze),
                R.font.iranyekan_bold, 14f, buttonFrame, 1);
        big.setOnClickPendingIntent(R.id.n_primary, taken);
        big.setOnClickPendingIntent(R.id.n_secondary, snooze);

        // The plain title and text are set alongside the custom views, so the notification still
        // carries its text as strings. Heads-up reuses the compact view.
        builder.setContentTitle(line1)
               .setContentText(time)
               .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
               .setCustomContentView(small)
               .setCustomHeadsUpContentView(small)
               .setCustomBigContentView(big);
    }

    /** The built "done, recorded" confirmation. */
    static Notification recorded(Context context, String body, long at, PendingIntent open) {
        // The body goes through doneWhat, so an empty or multi-drug body gets the private line
        // without drug names.
        return recordedBuilder(context, doneWhat(body), at, open).build();
    }

    /**
     * "Drug for whom" from the reminder body's first two lines, or null for an empty body or a
     * multi-drug reminder body.
     */
    static String doneWhat(String body) {
        // A null, blank or multi-drug body yields null, and the caller then shows only the time.
        if (body == null || body.trim().isEmpty() || body.startsWith("وقت یکی از داروهای")) return null;
        // The trim check above ensures there is at least one element here. A body of only newlines
        // would split to an empty array.
        String[] lines = body.split("\n");
        // Strips one trailing parenthesized group, for example "Aspirin (100 mg)" becomes
        // "Aspirin". Nested parentheses are not stripped.
        String drug = lines[0].replaceFirst("\\s*\\([^()]*\\)\\s*$", "").trim();
        // A first line that was only a parenthesized note gives null.
        if (drug.isEmpty()) return null;
        // The person comes from a second line with the same prefix used in the result. Otherwise
        // the fixed default word is used.
        String who = lines.length > 1 && lines[1].startsWith("برای ")
                ? lines[1].substring("برای ".length()).trim() : "شما";
        return drug + " برای " + who;
    }

    /** Quiet, auto-cancelling confirmation that a dose was recorded. */
    static NotificationCompat.Builder recordedBuilder(Context context, String doneWhat, long at,
            PendingIntent open) {
        String title = context.getString(R.string.notif_done_title);
        String time = doneWhat == null
                ? context.getString(R.string.notif_done_line_private, TextArt.clock(at))
                : context.getString(R.string.notif_done_line, doneWhat, TextArt.clock(at));
        int frame = frame(context);

        /* Compact view with the illustration shown. */
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_med_small);
        small.setViewVisibility(R.id.n_ill, View.VISIBLE);
        // The compact title is 40dp narrower than the frame, to leave room for the illustration
        // made visible above.
        text(context, small, R.id.n_title, title, R.font.gozaar_bold, 15f, frame - dp(context, 40f), 1);

        /* Expanded view: title and the recorded line. */
        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_done);
        text(context, big, R.id.n_title, title, R.font.gozaar_bold, 17f,
                frame - dp(context, ILL), 1);
        text(context, big, R.id.n_time, time, R.font.iranyekan_medium, 14f,
                frame - dp(context, ILL), 2);

        // The time shown is the recording time passed in, not the posting time. The notification
        // stays silent and low priority, and tapping it opens the app and removes it.
        return new NotificationCompat.Builder(context, MedAlarm.DONE_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ixlevia)
                .setColor(MedAlarm.ACCENT)
                .setContentTitle(title)
                .setContentText(time)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(small)
                .setCustomBigContentView(big)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                /* Cleared by the system after 30 minutes. */
                .setTimeoutAfter(30 * 60 * 1000L)
                .setShowWhen(true).setWhen(at);
    }
}
