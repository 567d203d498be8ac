/*
 * Turns the reminder notification's "Taken" broadcast into a MedAlarm.markTaken call with the same
 * context and the intent's extras.
 */
package com.ixlevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** "Taken" on the reminder notification. */
public class TakenReceiver extends BroadcastReceiver {
    /**
     * Only broadcasts carrying exactly this action are handled; a different or null action is
     * dropped.
     */
    static final String ACTION_TAKEN = "com.ixlevia.app.MED_TAKEN";

    @Override public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // markTaken reads the reminder from the extras, so a broadcast without them is ignored.
        if (extras == null || !ACTION_TAKEN.equals(intent.getAction())) return;
        MedAlarm.markTaken(context, extras);
    }
}
