package com.ixlevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Snooze and dismiss of the reminder notification. */
public class SnoozeReceiver extends BroadcastReceiver {
    static final String ACTION_SNOOZE = "com.ixlevia.app.MED_SNOOZE";
    /** A snoozed reminder coming due again: it is posted anew. */
    static final String ACTION_SNOOZE_FIRE = "com.ixlevia.app.MED_SNOOZE_FIRE";
    /** The reminder was dismissed: stops the ring and closes any full-screen surface for it. */
    static final String ACTION_SILENCE = "com.ixlevia.app.MED_SILENCE";

    @Override public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Every branch reads the extras, so a broadcast without them is ignored.
        if (extras == null) return;
        if (ACTION_SILENCE.equals(intent.getAction())) {
            // Marked handled without recording a take.
            MedAlarm.markHandled(context, extras.getString(MedAlarm.EXTRA_KEY));
            // A missing id defaults to -1 in all three calls.
            AlarmService.stop(context, extras.getInt(MedAlarm.EXTRA_ID, -1), "swipe");
            ReminderAlarmActivity.closeFor(extras.getInt(MedAlarm.EXTRA_ID, -1));
            AlarmOverlay.closeFor(extras.getInt(MedAlarm.EXTRA_ID, -1));
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            MedAlarm.snooze(context, extras);
        } else if (ACTION_SNOOZE_FIRE.equals(intent.getAction())) {
            // The snoozed reminder is posted again with the same extras it was snoozed with.
            MedAlarm.post(context, extras);
        }
    }
}
