/*
 * Keeps a rolling, timestamped text log of alarm events in private shared preferences and renders
 * it for export together with a one-line snapshot of device and permission state. add() appends
 * and trims under a class lock, now() and clock() format times in the Tehran zone, and dump()
 * joins a header, the state() line and the stored log.
 */
package com.ixlevia.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local-only timestamped log of alarm events, kept in shared preferences,
 * plus a one-line summary of the device's alarm/notification readiness.
 */
public final class AlarmTrace {
  /**
   * Preferences file name; the log lives under its "log" key, which add() writes and dump() reads.
   */
  private static final String PREFS = "dh_trace";
  private static final int MAX = 400;

  private AlarmTrace() {}

  // Tehran clock (zone rules, not a fixed offset).
  private static String now(long ts) {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
    // digits ASCII whatever the device locale.
    SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    return f.format(new Date(ts));
  }

  /** A stored ts rendered in the same clock, or "-" when unset. */
  static String clock(long ts) {
    // Zero or negative means never recorded, e.g. clock(0) gives "-".
    return ts <= 0 ? "-" : now(ts);
  }

  /**
   * Synchronized so two callers in this process cannot both read the old log and lose one
   * another's line; any runtime failure is swallowed so logging never breaks the caller.
   */
  public static synchronized void add(Context ctx, String message) {
    try {
      Context app = ctx.getApplicationContext();
      SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String old = prefs.getString("log", "");
      String next = old + now(System.currentTimeMillis()) + " " + message + "\n";
      int lines = 0;
      // Keep only the newest MAX lines.
      for (int i = next.length() - 1; i >= 0; i--) {
        if (next.charAt(i) == '\n' && (++lines) > MAX) {
          next = next.substring(i + 1);
          break;
        }
      }
      // commit(): written synchronously so the line is on disk before returning.
      prefs.edit().putString("log", next).commit();
    } catch (RuntimeException ignored) {
    }
  }

  static String state(Context ctx) {
    StringBuilder b = new StringBuilder();
    b.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(" sdk=").append(Build.VERSION.SDK_INT);
    try {
      // The key is written before the lookup, so a failed lookup leaves " app=" with no value.
      b.append(" app=");
      PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      b.append(p.versionName);
    } catch (Exception e) {
      // keep diagnostic export resilient
    }
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    // Each optional field appears only on an SDK level that has the call and when the service
    // exists, so the set of keys varies by device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
      b.append(" exact=").append(am.canScheduleExactAlarms());
    }
    PowerManager pm = ctx.getSystemService(PowerManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null) {
      b.append(" batteryUnrestricted=").append(pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    }
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      b.append(" notifs=").append(nm.areNotificationsEnabled());
    }
    b.append(" fullScreen=").append(MedAlarm.fullScreenState(ctx));
    b.append(" overlay=").append(AlarmOverlay.allowed(ctx));
    b.append(" inUse=").append(AlarmOverlay.inUse(ctx));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      ActivityManager activityManager = ctx.getSystemService(ActivityManager.class);
      if (activityManager != null) {
        b.append(" bgRestricted=").append(activityManager.isBackgroundRestricted());
      }
    }
    return b.toString();
  }

  static String dump(Context ctx) {
    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return "Dr Hayat alarm trace\n" + state(ctx) + "\n\n" + prefs.getString("log", "");
  }
}
