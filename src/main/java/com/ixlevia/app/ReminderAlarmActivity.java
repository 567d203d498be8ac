package com.ixlevia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/** Full-screen med reminder shown over the lock screen; the panel does the drawing, this file
 * keeps only the Activity lifecycle. */
public class ReminderAlarmActivity extends Activity {
    /** The live instance, so a dose handled elsewhere can close this screen. */
    private static WeakReference<ReminderAlarmActivity> live = new WeakReference<>(null);

    /** Closes the panel if it is still showing the reminder with this id. */
    static void closeFor(final int id) {
        // The weak reference does not keep a destroyed screen alive. It reads null once cleared or
        // collected.
        final ReminderAlarmActivity it = live.get();
        if (it == null) return;
        // This runs on the UI thread. The conditions are checked when it runs, since the panel may
        // have moved on by then.
        it.getWindow().getDecorView().post(() -> {
            if (it.panel != null && !it.panel.done && it.panel.id() == id) it.panel.closeOrNext();
        });
    }

    private AlarmPanel panel;

    @Override protected void onDestroy() {
        // Clears only if it still points here, so a newer instance that took over stays reachable.
        if (live.get() == this) live.clear();
        super.onDestroy();
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // API 27 and above use the activity methods; older releases use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The screen stays on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_reminder_alarm);
        // Outside night mode, use dark system bar icons.
        if ((getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_YES
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // The panel finishes the activity itself when it is done.
        panel = new AlarmPanel(findViewById(R.id.alarm_root), this::finish);
        show(getIntent());
    }

    /** Another reminder arrived: show it if it is the one on screen (or nothing is), else queue it. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();
        if (b == null) return;
        // An id of Integer.MIN_VALUE counts as nothing on screen. A missing "dh_id" reads as 0
        // here.
        if (!panel.done
                && (panel.id() == Integer.MIN_VALUE || panel.id() == b.getInt(MedAlarm.EXTRA_ID))) {
            // Replaces the stored intent, so getIntent() matches the reminder shown.
            setIntent(intent);
            show(intent);
        } else AlarmPanel.enqueue(b);
    }

    private void show(Intent intent) {
        // Missing extras become an empty bundle, so the id falls back to Integer.MIN_VALUE.
        Bundle b = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        /* The overlay for the same reminder is closed; this screen takes over. */
        AlarmOverlay.closeFor(b.getInt(MedAlarm.EXTRA_ID, Integer.MIN_VALUE));
        panel.show(b, "screen");
        // Registered on every show, which makes this the instance closeFor reaches.
        live = new WeakReference<>(this);
    }
}
