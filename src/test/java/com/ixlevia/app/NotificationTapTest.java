/*
 * Tests how MainActivity handles the extras of a notification tap, both when it is already running
 * (delivered through newIntent) and when the tap itself starts it. ringingReminder() puts reminder
 * 7 into every state a tap can undo: posted, ringing through AlarmService and with a snooze alarm
 * pending. dh_cancel must clear all three, dh_silence only the ringing, and dh_url picks the page
 * to open. A dh_url that begins with "//" is refused and the welcome page stays.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A notification tap opens the app with dh_url, dh_cancel and dh_silence. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
  private final Context app = AppHost.app();
  private NotificationManager nm;

  @Before
  public void host() {
    AppHost.prepare();
    nm = app.getSystemService(NotificationManager.class);
  }

  /** Reminder 7 is showing and ringing, with a snooze of it pending. */
  private void ringingReminder() {
    // A snooze with only EXTRA_ID 7 leaves an alarm scheduled, which the cancel tests then expect
    // to be gone.
    Bundle ex = new Bundle();
    ex.putInt(MedAlarm.EXTRA_ID, 7);
    MedAlarm.snooze(app, ex);
    Notification n = new NotificationCompat.Builder(app, MedAlarm.DEFAULT_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).build();
    nm.notify(7, n);
    // start must report true; otherwise the later isRinging checks would pass without testing
    // anything.
    assertTrue(AlarmService.start(app, 7, n, MedAlarm.DEFAULT_CHANNEL));
  }

  private Intent tap() {
    // An explicit MainActivity intent in a new task, as a tap from the notification shade arrives.
    return new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void warmTapOpensThePageAndCancelsTheReminder() {
    ActivityController<MainActivity> c = AppHost.start(AppHost.launcher());
    ringingReminder();
    Intent tap = tap().putExtra("dh_url", "/app/medications/").putExtra("dh_cancel", 7);
    // newIntent hands the tap to the activity that is already running.
    c.newIntent(tap);
    assertEquals("https://localhost:8787/app/medications/",
        shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
    // After handling, the activity's current intent no longer carries dh_url.
    assertFalse(c.get().getIntent().hasExtra("dh_url"));
    assertTrue(shadowOf(nm).getActiveNotifications().length == 0);
    assertFalse(AlarmService.isRinging(7));
    // No alarm is left scheduled: the cancel also removed the pending snooze.
    assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
  }

  @Test
  public void pageThatCouldReadAsAHostIsRefused() {
    ActivityController<MainActivity> c = AppHost.start(AppHost.launcher());
    // "//evil.example/app/" is protocol-relative and would resolve to another host; the WebView
    // stays on the welcome page.
    c.newIntent(tap().putExtra("dh_url", "//evil.example/app/"));
    assertEquals("https://localhost:8787/app/welcome/",
        shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  public void silenceStopsOnlyTheRinging() {
    ActivityController<MainActivity> c = AppHost.start(AppHost.launcher());
    ringingReminder();
    c.newIntent(tap().putExtra("dh_silence", 7));
    assertFalse(AlarmService.isRinging(7));
    // The notification is still shown: silence stops the sound but leaves the reminder.
    assertEquals(1, shadowOf(nm).getActiveNotifications().length);
  }

  @Test
  public void coldTapStartsOnThePageAndCancelsTheReminder() {
    ringingReminder();
    // All three extras on the launcher intent, so they are handled during a cold start.
    Intent tap = AppHost.launcher().putExtra("dh_url", "/app/medications/")
        .putExtra("dh_cancel", 7).putExtra("dh_silence", 7);
    MainActivity main = AppHost.<MainActivity>start(tap).get();
    // The start path becomes the part after the server path, "medications/", before the first
    // load.
    assertEquals("medications/", main.getBridge().getConfig().getStartPath());
    assertEquals("https://localhost:8787/app/medications/",
        shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    assertEquals(0, shadowOf(nm).getActiveNotifications().length);
    assertFalse(AlarmService.isRinging(7));
    assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
  }
}
