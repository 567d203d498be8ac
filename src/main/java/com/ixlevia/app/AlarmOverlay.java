package com.ixlevia.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

/**
 Klingendes Weckfenster über anderen Apps.

 Erfordert die Berechtigung „über anderen Apps anzeigen“; {@link #usable}
 verlangt zudem, dass das Gerät gerade benutzt wird (wach und entsperrt).
 */
final class AlarmOverlay {

  /**
   * Panel and window fields are only read and written on this thread. Every entry point posts here
   * first.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());

  /** Der gerade gezeigte Wecker und sein Fenster. */
  private static AlarmPanel panel;
  private static View view;

  private AlarmOverlay() {}

  /**
   * Below Android 6 the overlay permission is granted at install, so no check is needed there.
   */
  static boolean allowed(Context ctx) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
  }

  /** Wird das Gerät gerade benutzt? (Wach und entsperrt.) */
  static boolean inUse(Context ctx) {
    PowerManager pm = ctx.getSystemService(PowerManager.class);
    KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
    return pm != null
        && pm.isInteractive()
        && km != null
        && !km.isKeyguardLocked();
  }

  /** Darf und soll dieser Wecker als Vollbild über dem Gerät kommen? */
  static boolean usable(Context ctx) {
    return allowed(ctx) && inUse(ctx);
  }

  /**
   Zeigt den Wecker über dem Gerät. Läuft schon ein anderer, wird dieser
   eingereiht. Falsch, wenn das Fenster abgelehnt wurde.
   */
  static boolean show(Context ctx, Bundle data) {
    final Context appCtx = ctx.getApplicationContext();
    // Off the main thread the result is always true, because it only means the call was posted,
    // not that the window was added.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(() -> show(appCtx, data));
      return true;
    }
    // Another unfinished alarm keeps the window, and the new one waits. The same number, or a
    // panel already marked done, is replaced by a fresh window.
    if (panel != null && !panel.done && panel.id() != data.getInt(MedAlarm.EXTRA_ID)) {
      AlarmPanel.enqueue(data);
      AlarmTrace.add(appCtx, "overlay queued id=" + data.getInt(MedAlarm.EXTRA_ID));
      return true;
    }
    try {
      hideNow();
      Context themed = new ContextThemeWrapper(appCtx, R.style.AppTheme_Alarm);
      View root = LayoutInflater.from(themed).inflate(R.layout.activity_reminder_alarm, null);
      // A panel closes only its own window: a replaced one leaves the newer window alone.
      AlarmPanel p = new AlarmPanel(root, () -> {
        if (view == root) hideNow();
      });
      // Von unten heranrollen.
      root.setTranslationY(appCtx.getResources().getDisplayMetrics().heightPixels);
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          : WindowManager.LayoutParams.TYPE_PHONE;
      // Not focusable: the buttons still get touches, and key input stays with the window behind.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          type,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
          PixelFormat.OPAQUE);
      appCtx.getSystemService(WindowManager.class).addView(root, lp);
      view = root;
      panel = p;
      p.show(data, "overlay");
      // Posted so the slide starts after the view is attached. The start offset is the screen
      // height set above.
      root.post(() -> root.animate()
          .translationY(0f)
          .setDuration(280)
          .setInterpolator(new DecelerateInterpolator(2f))
          .start());
      return true;
    } catch (RuntimeException e) {
      // Fenster abgelehnt (z. B. Berechtigung entzogen): Fehlschlag melden.
      AlarmTrace.add(appCtx, "overlay refused " + e.getClass().getSimpleName() + ": " + e.getMessage());
      view = null;
      panel = null;
      return false;
    }
  }

  /**
   Dieser Wecker ist beendet. Das Fenster geht mit; wartet ein nächster
   noch klingender Wecker, rückt er nach.
   */
  static void closeFor(int id) {
    // Only the shown alarm is closed here. A queued one with this number stays queued, but
    // nextWaiting drops it because it no longer rings.
    main.post(() -> {
      if (panel != null && !panel.done && panel.id() == id) {
        panel.closeOrNext();
      }
    });
  }

  /**
   Schließt das Fenster und räumt die Warteschlange.
   */
  static void closeAll() {
    main.post(() -> {
      // The queue is emptied first so no waiting alarm moves up.
      AlarmPanel.clearWaiting();
      if (panel != null && !panel.done) {
        hide();
      }
    });
  }

  static void hide() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post(AlarmOverlay::hide);
      return;
    }
    hideNow();
  }

  /** Nimmt das Fenster ab (nur auf dem Hauptthread). */
  private static void hideNow() {
    // Fields are cleared before removal, so the state is empty even when removal throws. With no
    // window this does nothing.
    View v = view;
    view = null;
    panel = null;
    if (v == null) return;
    try {
      v.getContext().getApplicationContext().getSystemService(WindowManager.class).removeViewImmediate(v);
    } catch (RuntimeException e) {
      // Fenster ist schon weg.
    }
  }
}
