/*
 * Builds the custom-layout notifications for a family member's late dose and for its logged
 * confirmation, plus text helpers for their titles. Both builders follow one scheme: a width from
 * MedNotif.frame, a compact and an expanded RemoteViews whose text goes through MedNotif.text with
 * a font, size, width and line limit, and a NotificationCompat builder with a decorated custom
 * style.
 */
package com.ixlevia.app;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.List;

/** Builds the family late-dose and logged-dose notifications. */
final class FamilyNotif {
	private FamilyNotif() {}
	/**
	 * A five-character time with a leading zero loses it, so "08:30" becomes "8:30" before
	 * TextArt.fa, while "12:05" is passed unchanged.
	 */
	static String hm(String time) { return TextArt.fa(time != null && time.length() == 5 && time.charAt(0) == '0' ? time.substring(1) : time); }
	/**
	 * Indexed by count: counts 1 to 5 take a word from this array, so count 3 uses the fourth
	 * entry, and count 7 falls back to TextArt.fa("7").
	 */
	private static final String[] COUNT = { "", "یک", "دو", "سه", "چهار", "پنج" };
	static String manyTitle(Context context, String who, int count) {
		return context.getString(R.string.fam_late_title_many, who, count < COUNT.length ? COUNT[count] : TextArt.fa(String.valueOf(count)));
	}
	static String manyTimes(Context context, List<String> times) {
		StringBuilder out = new StringBuilder();
		// Items after the first are preceded by a separator, using the second separator only
		// before the last item; with two times only that one appears.
		for (int i = 0; i < times.size(); i++) { if (i > 0) out.append(i == times.size() - 1 ? " و " : "، "); out.append(hm(times.get(i))); }
		return context.getString(R.string.fam_late_times, out.toString());
	}
	static NotificationCompat.Builder late(Context context, String channel, String who, String time, String title, String body, PendingIntent open, PendingIntent action) {
		// The logging action becomes available when the quick-log PendingIntent is known.
		return late(context, channel, who, time, title, body, open, action, action != null);
	}
	/**
	 * quickActions decides whether the expanded layout shows the log and open buttons or hides the
	 * whole action row.
	 */
	static NotificationCompat.Builder late(Context context, String channel, String who, String time, String title, String body, PendingIntent open, PendingIntent action, boolean quickActions) {
		int w = MedNotif.frame(context);
		RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_med_small);
		MedNotif.text(context, small, R.id.n_title, context.getString(R.string.fam_late_compact, who, hm(time)), R.font.gozaar_bold, 15f, w, 1);
		RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_med_big);
		// The expanded text is narrowed by the illustration's width, which MedNotif.dp converts
		// from MedNotif.ILL.
		int bigW = w - MedNotif.dp(context, MedNotif.ILL);
		big.setImageViewResource(R.id.n_ill, R.drawable.dh_ill_family);
		MedNotif.text(context, big, R.id.n_title, title, R.font.gozaar_bold, 17f, bigW, 2);
		MedNotif.text(context, big, R.id.n_time, body, R.font.gozaar_bold, 14f, bigW, 2);
		big.setViewVisibility(R.id.n_body, View.GONE);
		if (quickActions) {
			// Each button gets half the width after an 8-unit gap, less 16 units; with a frame of
			// 300 and dp returning its input, (300 - 8) / 2 - 16 = 130.
			int buttonW = (w - MedNotif.dp(context, 8)) / 2 - MedNotif.dp(context, 16);
			MedNotif.text(context, big, R.id.n_primary_label, context.getString(R.string.fam_log), R.font.iranyekan_bold, 14f, buttonW, 1);
			MedNotif.text(context, big, R.id.n_secondary_label, context.getString(R.string.fam_open), R.font.iranyekan_bold, 14f, buttonW, 1);
			big.setOnClickPendingIntent(R.id.n_primary, action);
			big.setOnClickPendingIntent(R.id.n_secondary, open);
		} else {
			big.setViewVisibility(R.id.n_actions, View.GONE);
		}
		return new NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_stat_ixlevia).setColor(MedAlarm.ACCENT).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(small).setCustomHeadsUpContentView(small).setCustomBigContentView(big).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH);
	}
	static NotificationCompat.Builder done(Context context, String feedbackChannel, String title, String body, boolean logged, long when, PendingIntent open) {
		// A logged dose shows the done illustration, otherwise the family one is reused.
		int image = logged ? R.drawable.dh_ill_done : R.drawable.dh_ill_family;
		int w = MedNotif.frame(context);
		RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_med_small);
		small.setViewVisibility(R.id.n_ill, View.VISIBLE);
		small.setImageViewResource(R.id.n_ill, image);
		MedNotif.text(context, small, R.id.n_title, title, R.font.gozaar_bold, 15f, w - MedNotif.dp(context, 40), 1);
		RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_done);
		big.setImageViewResource(R.id.n_ill, image);
		MedNotif.text(context, big, R.id.n_title, title, R.font.gozaar_bold, 17f, w - MedNotif.dp(context, MedNotif.ILL), 2);
		MedNotif.text(context, big, R.id.n_time, body, R.font.iranyekan_medium, 14f, w - MedNotif.dp(context, MedNotif.ILL), 2);
		// The confirmation is silent and low priority and disappears after 30 minutes (30 × 60,000
		// ms), showing the supplied when time.
		return new NotificationCompat.Builder(context, feedbackChannel).setSmallIcon(R.drawable.ic_stat_ixlevia).setColor(MedAlarm.ACCENT).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(small).setCustomBigContentView(big).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_STATUS).setTimeoutAfter(30 * 60_000L).setShowWhen(true).setWhen(when);
	}
}
