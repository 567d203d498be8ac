package com.ixlevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * These are static wrappers, each making one newer-platform call. Callers must invoke them only on
 * API levels that have these methods.
 */
public final class NewerApi {
    public static NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void noOp() {
    }

    public static void setShowWhenLocked(ReminderAlarmActivity reminderAlarmActivity, boolean z) {
        reminderAlarmActivity.setShowWhenLocked(z);
    }

    public static void setTurnScreenOn(ReminderAlarmActivity reminderAlarmActivity, boolean z) {
        reminderAlarmActivity.setTurnScreenOn(z);
    }

    public static void startForeground(AlarmService alarmService, int i, Notification notification, int i2) {
        alarmService.startForeground(i, notification, i2);
    }

    public static Object getSystemService(AlarmService alarmService, Class cls) {
        return alarmService.getSystemService(cls);
    }

    public static void stopForeground(AlarmService alarmService, int i) {
        alarmService.stopForeground(i);
    }

    /**
     * The argument is the focus-gain type handed to AudioFocusRequest.Builder.
     */
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int i) {
        return new AudioFocusRequest.Builder(i);
    }
}
