/*
 * Watches a WebView's startup load and shows a full-screen cover with a pulsing logo when the
 * first paint is slow, switching to an offline panel with a manual retry button when there is no
 * network. started(), failed() and painted() are page events that drive shared state (active
 * cycle, target URL, failure flag, attempt count and times), and a one-second tick on the main
 * looper decides when to show the cover and when to reload. The cover is inflated lazily on the
 * first show(), and the system bar colors are saved and restored around it. destroy() stops the
 * tick.
 */
package com.ixlevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;

/**
 * Keeps the startup screen honest on flaky networks.
 *
 *   - slow but online   → connecting cover, keep waiting, retry the load
 *   - no network        → offline message + a manual retry
 *   - paint             → cover gone, bars restored
 */
final class ConnectGuard {

  /**
   * Timings in elapsed-realtime milliseconds, measured from cycleStart (show cover, offline panel)
   * or from attemptAt (stall and quiet retries).
   */
  static final long SHOW_MS = 6_000L;
  static final long STALL_MS = 15_000L;
  static final long QUIET_RETRY_MS = 10_000L;
  static final long OFFLINE_MS = 30_000L;

  private static final long TICK_MS = 1_000L;

  private final Activity activity;
  private final WebView web;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::tick;

  private String target;
  /**
   * True from the first started() of a cycle until painted() ends it; tick() does nothing while
   * false.
   */
  private boolean active;
  private boolean failed;
  /**
   * Set by retry() and cleared by the next started(), so a paint arriving before the reload begins
   * cannot dismiss the cover.
   */
  private boolean awaitingStart;
  private long cycleStart;
  private long attemptAt;
  private int attempts;

  // Built lazily on the first show().
  private View cover;
  private View connecting;
  private View offline;
  private View logo;
  private View retryButton;
  private boolean offlineShown;

  private int savedStatus;
  private int savedNav;
  private int savedUi;
  private boolean barsPainted;

  ConnectGuard(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  void started(String url) {
    // A new target address means a fresh page, not a retry.
    if (url != null && !url.equals(target)) {
      failed = false;
    }
    if (url != null) {
      target = url;
    }
    awaitingStart = false;
    // Every start resets the retry clock, but only the first start of a cycle resets cycleStart
    // and the attempt count.
    attemptAt = now();
    if (!active) {
      active = true;
      cycleStart = attemptAt;
      attempts = 0;
    }
    schedule();
  }

  void failed() {
    if (!active) {
      // A failure outside a cycle opens one; passing null keeps the current target.
      started(null);
    }
    failed = true;
    show();
  }

  void painted() {
    // Ignored while a failure or a requested reload is pending, so the cover stays until a
    // successful load paints.
    if (failed || awaitingStart) {
      return;
    }
    active = false;
    attempts = 0;
    ui.removeCallbacks(tick);
    hide();
  }

  void destroy() {
    ui.removeCallbacks(tick);
  }

  private void schedule() {
    ui.removeCallbacks(tick);
    ui.postDelayed(tick, TICK_MS);
  }

  private void tick() {
    if (!active || activity.isFinishing()) {
      return;
    }
    long t = now();
    boolean online = isOnline(activity);
    boolean showing = cover != null && cover.getVisibility() == View.VISIBLE;

    if (showing) {
      boolean wasOff = offlineShown;
      // The offline panel needs both no network and 30 s since the cycle began; wasOff is read
      // first so a return to online is still seen after setOffline clears it.
      setOffline(!online && t - cycleStart >= OFFLINE_MS);
      // Connectivity coming back is an event: answer it now instead of
      // waiting out a quiet interval.
      if (wasOff && online) {
        retry();
        return;
      }
    } else if (t - cycleStart >= SHOW_MS) {
      show();
    }

    boolean dueToRetry;
    long since = t - attemptAt;
    if (!online) {
      dueToRetry = since >= QUIET_RETRY_MS;
    } else if (failed) {
      // Backoff doubles with attempts and is capped: 0 gives 2 s, 1 gives 4 s, 2 gives 8 s, and 3
      // or more gives 16 s clipped to 10 s.
      long backoff = Math.min(2_000L << Math.min(attempts, 3), 10_000L);
      dueToRetry = since >= backoff;
    } else {
      dueToRetry = since >= STALL_MS;
    }

    // Without a target there is nothing to reload, so the tick just keeps polling.
    if (dueToRetry && target != null) {
      retry();
    } else {
      schedule();
    }
  }

  private void retry() {
    attempts++;
    attemptAt = now();
    failed = false;
    awaitingStart = true;
    // Stops the current load before reloading the same target; each retry counts toward the
    // backoff.
    web.stopLoading();
    web.loadUrl(target);
    schedule();
  }

  private void show() {
    if (cover == null) {
      cover = LayoutInflater.from(activity).inflate(R.layout.view_connecting, null);
      connecting = cover.findViewById(R.id.conn_waiting);
      offline = cover.findViewById(R.id.conn_offline);
      logo = cover.findViewById(R.id.conn_logo);
      retryButton = cover.findViewById(R.id.conn_retry);
      retryButton.setOnClickListener(v -> {
        // A manual retry starts a fresh cycle.
        cycleStart = now();
        setOffline(false);
        retry();
      });
      // The cover fills the content area.
      activity.addContentView(cover, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // Idempotent: nothing to do while already showing.
    if (cover.getVisibility() == View.VISIBLE) {
      return;
    }
    setOffline(false);
    cover.setVisibility(View.VISIBLE);
    cover.bringToFront();
    paintBars(true);
  }

  /**
   * Colors the system bars to match the cover while it is shown and restores
   * the saved colors and flags when it is hidden.
   */
  private void paintBars(boolean on) {
    Window w = activity.getWindow();
    View decor = w.getDecorView();
    // Saving only when not already painted keeps the original colors from being overwritten by the
    // cover's own on a second show.
    if (on && !barsPainted) {
      savedStatus = w.getStatusBarColor();
      savedNav = w.getNavigationBarColor();
      savedUi = decor.getSystemUiVisibility();
      boolean dark = (activity.getResources().getConfiguration().uiMode
          & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      w.setStatusBarColor(activity.getColor(R.color.dh_scene));
      w.setNavigationBarColor(activity.getColor(R.color.dh_sheet));
      int flags = savedUi;
      // Both light-icon flags are cleared first, then set again only for a light theme, status
      // from API 23 and navigation from API 26.
      flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      // Light bar icons only over a light theme.
      if (!dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
      }
      decor.setSystemUiVisibility(flags);
      barsPainted = true;
    } else if (!on && barsPainted) {
      w.setStatusBarColor(savedStatus);
      w.setNavigationBarColor(savedNav);
      decor.setSystemUiVisibility(savedUi);
      barsPainted = false;
    }
  }

  private void hide() {
    if (cover == null) {
      return;
    }
    logo.clearAnimation();
    cover.setVisibility(View.GONE);
    paintBars(false);
  }

  private void setOffline(boolean off) {
    if (cover == null) {
      return;
    }
    offlineShown = off;
    connecting.setVisibility(off ? View.GONE : View.VISIBLE);
    offline.setVisibility(off ? View.VISIBLE : View.GONE);
    retryButton.setVisibility(off ? View.VISIBLE : View.GONE);
    // Offline: the logo stops pulsing.
    if (off) {
      logo.clearAnimation();
    } else if (logo.getAnimation() == null) {
      AlphaAnimation pulse = new AlphaAnimation(1f, 0.45f);
      pulse.setDuration(1_100L);
      pulse.setRepeatMode(Animation.REVERSE);
      pulse.setRepeatCount(Animation.INFINITE);
      logo.startAnimation(pulse);
    }
  }

  static boolean isOnline(Context context) {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Uses the legacy active-network check; a missing service yields offline.
      NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
      return info != null && info.isConnected();
    } catch (RuntimeException ignored) {
      // Unknown is treated as online.
      return true;
    }
  }

  private static long now() {
    // Elapsed realtime is monotonic, so wall-clock changes cannot stretch or shorten the timers.
    return SystemClock.elapsedRealtime();
  }
}
