/*
 * Application subclass that creates notification channels at process start, tracks through
 * lifecycle callbacks how many activities are started, and offers a once-per-version rebuild of
 * the plugin's saved reminders. rebuildOncePerVersion() compares the installed version code with
 * the one stored in the "dh_alarm" preferences and, when they differ, prunes and restores
 * reminders and drops the old channel before recording the new version.
 */
package com.ixlevia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.pm.PackageInfoCompat;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;

import java.util.Date;

/**
 * Process-wide seams:
 *   - rebuild the reminder schedule once after an app update;
 *   - remember whether any activity is on screen.
 */
public class DhApp extends Application {

  /**
   * Count of started but not yet stopped activities, updated on the main thread by the callbacks
   * below.
   */
  private static int started;

  @Override
  public void onCreate() {
    super.onCreate();
    // Channels exist before any activity starts.
    MedAlarm.ensureChannels(this);
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public void onActivityStarted(Activity a) {
        started++;
      }

      @Override
      public void onActivityStopped(Activity a) {
        // Clamped at zero so an unmatched stop cannot drive the count negative and hide a later
        // start.
        started = Math.max(0, started - 1);
      }

      @Override
      public void onActivityCreated(Activity a, Bundle b) {
      }

      @Override
      public void onActivityResumed(Activity a) {
      }

      @Override
      public void onActivityPaused(Activity a) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity a, Bundle b) {
      }

      @Override
      public void onActivityDestroyed(Activity a) {
      }
    });
  }

  static boolean visible() {
    return started > 0;
  }

  /** Drops saved one-shot reminders that are more than 30 minutes past, then
      asks the plugin's restore receiver to reschedule the rest. */
  static void rebuildReminders(Context context) {
    NotificationStorage storage = new NotificationStorage(context);
    // Cutoff is 30 min back: with now at 09:40, a one-shot set for 09:00 is deleted and one for
    // 09:20 is kept; repeating or untimed ones always stay.
    long cutoff = System.currentTimeMillis() - 30L * 60L * 1000L;
    for (String id : storage.getSavedNotificationIds()) {
      LocalNotification n = storage.getSavedNotification(id);
      LocalNotificationSchedule s = n == null ? null : n.getSchedule();
      Date at = s == null ? null : s.getAt();
      if (at != null && !s.isRepeating() && at.getTime() < cutoff) {
        storage.deleteNotification(id);
      }
    }
    // Explicit intent: only the restore receiver runs.
    context.sendBroadcast(new Intent().setClassName(context,
        "com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver"));
  }

  static void rebuildOncePerVersion(Context context) {
    SharedPreferences dh =
        context.getSharedPreferences("dh_alarm", Context.MODE_PRIVATE);
    long installedVersion;
    try {
      installedVersion = PackageInfoCompat.getLongVersionCode(
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException ignored) {
      return;
    }
    // A missing key reads 0, so the first run after install rebuilds; a failed package lookup
    // returns without recording anything.
    if (dh.getLong("built_for", 0L) == installedVersion) {
      return;
    }
    rebuildReminders(context);
    MedAlarm.dropOldChannel(context);
    // Recorded last, so if the rebuild throws the version is not marked and the next call tries
    // again.
    dh.edit().putLong("built_for", installedVersion).apply();
  }
}
