/*
 * Robolectric tests of MainActivity's cold start from the launcher intent, each run after
 * AppHost.prepare(). The launch must create the default and done notification channels and load
 * the welcome page, or the page passed in dh_url. It must also enqueue the unique "dh-late-check"
 * work and run a rebuild gated by "built_for" in the "dh_alarm" preferences. That rebuild deletes
 * the old channel and drops past one-shot reminders from the plugin's store, while repeating and
 * recently due ones stay.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Captured when the test instance is built, which is before host() calls AppHost.prepare().
   */
  private final Context app = AppHost.app();

  @Before
  public void host() {
    AppHost.prepare();
  }

  @Test
  public void launcherStartOpensWelcomeEnqueuesLateCheckAndRebuildsOnce() throws Exception {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // The old channel exists before launch so the rebuild has something to delete, which is
    // checked after start.
    nm.createNotificationChannel(new NotificationChannel(MedAlarm.OLD_CHANNEL, "old",
        NotificationManager.IMPORTANCE_HIGH));
    // A one-shot reminder from last year, a repeating one and one 20 minutes past, saved by the
    // plugin.
    String recent = new java.text.SimpleDateFormat(
        com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule.JS_DATE_FORMAT)
        .format(new java.util.Date(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 20 * 60_000L));
    // Written directly in the plugin's store as JSON keyed by id. After launch only 5, the past
    // one-shot with no repeat, must be gone; 4, due twenty minutes ago, and 6, repeating daily,
    // must stay.
    app.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE).edit()
        .putString("4", "{\"id\":4,\"title\":\"t\",\"body\":\"b\",\"schedule\":{\"at\":\"" + recent + "\"}}")
        .putString("5", "{\"id\":5,\"title\":\"t\",\"body\":\"b\",\"schedule\":{\"at\":\"2025-01-01T10:00:00.000Z\"}}")
        .putString("6", "{\"id\":6,\"title\":\"t\",\"body\":\"b\",\"schedule\":{\"at\":\"2025-01-01T10:00:00.000Z\",\"repeats\":true,\"every\":\"day\"}}")
        .commit();

    // AppHost.start returns a controller for the launched activity; get() gives the instance whose
    // bridge and WebView are checked.
    MainActivity main = AppHost.<MainActivity>start(AppHost.launcher()).get();

    assertNotNull(nm.getNotificationChannel(MedAlarm.DEFAULT_CHANNEL));
    assertNotNull(nm.getNotificationChannel(MedAlarm.DONE_CHANNEL));
    assertNotNull(main.getBridge());
    // Without dh_url the WebView opens the welcome page under the server path.
    assertEquals("https://localhost:8787/app/welcome/",
        shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    // Exactly one entry under the unique name, still waiting to run.
    List<WorkInfo> late = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dh-late-check").get();
    assertEquals(1, late.size());
    assertEquals(WorkInfo.State.ENQUEUED, late.get(0).getState());
    // built_for goes from its default 0 to 1, the value the rebuild records once it has run.
    assertEquals(1L, app.getSharedPreferences("dh_alarm", Context.MODE_PRIVATE).getLong("built_for", 0L));
    assertNull(nm.getNotificationChannel(MedAlarm.OLD_CHANNEL));
    List<String> saved = new com.capacitorjs.plugins.localnotifications.NotificationStorage(app)
        .getSavedNotificationIds();
    assertFalse(saved.contains("5"));
    assertTrue(saved.contains("6"));
    assertTrue(saved.contains("4"));
  }

  @Test
  public void launchWithPageUnderServerPathOpensThatPage() {
    // A path under the server path replaces the welcome page as the first load.
    Intent launch = AppHost.launcher().putExtra("dh_url", "/app/medications/");
    MainActivity main = AppHost.<MainActivity>start(launch).get();
    assertEquals("https://localhost:8787/app/medications/",
        shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  public void rebuildRunsOncePerVersion() {
    // Marking built_for as 1 in advance makes the launch skip the rebuild, so the old channel
    // survives.
    app.getSharedPreferences("dh_alarm", Context.MODE_PRIVATE).edit().putLong("built_for", 1L).commit();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(MedAlarm.OLD_CHANNEL, "old",
        NotificationManager.IMPORTANCE_HIGH));
    AppHost.start(AppHost.launcher());
    assertNotNull(nm.getNotificationChannel(MedAlarm.OLD_CHANNEL));
  }
}
