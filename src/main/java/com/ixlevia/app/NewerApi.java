/*
 * Static pass-throughs, each forwarding one call to a platform constructor or to a method of
 * AlarmService or ReminderAlarmActivity and returning the platform's result unchanged. None of
 * them checks the API level, so that test stays with every caller; they share no state and need no
 * call order.
 */
package com.ixlevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * These are static wrappers, each making one newer-platform call. Callers must invoke them only on
 * API levels that have these methods.
 */
public final class NewerApi {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noOp() {
    }

    public static void setShowWhenLocked(ReminderAlarmActivity activity, boolean show) {
        activity.setShowWhenLocked(show);
    }

    public static void setTurnScreenOn(ReminderAlarmActivity activity, boolean turnOn) {
        activity.setTurnScreenOn(turnOn);
    }

    public static void startForeground(AlarmService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    /**
     * Returns a raw Object from the Class-keyed lookup, so the caller casts it to the service type
     * it asked for.
     */
    public static Object getSystemService(AlarmService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static void stopForeground(AlarmService service, int flags) {
        service.stopForeground(flags);
    }

    /**
     * The argument is the focus-gain type handed to AudioFocusRequest.Builder.
     */
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
