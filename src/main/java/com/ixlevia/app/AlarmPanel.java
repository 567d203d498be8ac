package com.ixlevia.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 Inhalt und Bedienung des Weckers (genommen, schlummern, abweisen) samt
 Warteschlange für weitere klingende Wecker.
 */
final class AlarmPanel {

  /** Spielzeit des Hakens bis zum automatischen Abschluss. */
  static final long DONE_MS = 1200;

  private final View root;
  private final Runnable close;
  /**
   * Set once the taken check plays. It blocks a second tap and tells AlarmOverlay to replace
   * rather than queue.
   */
  boolean done;

  /**
   Wecker, die auflaufen, während ein anderer gezeigt wird; nach Nummer,
   in Ankunftsreihenfolge.
   */
  private static final java.util.LinkedHashMap<Integer, Bundle> waiting = new java.util.LinkedHashMap<>();

  /**
   Legt einen Wecker in die Warteschlange; einer mit derselben Nummer wird ersetzt.
   */
  static synchronized void enqueue(Bundle data) {
    // A number put again keeps its first place in the order but gets the new data.
    waiting.put(data.getInt(MedAlarm.EXTRA_ID), data);
  }

  static synchronized void clearWaiting() {
    waiting.clear();
  }

  /**
   Nimmt den nächsten noch klingenden Wecker aus der Warteschlange;
   inzwischen erledigte werden dabei verworfen.
   */
  private static Bundle nextWaiting() {
    synchronized (AlarmPanel.class) {
      java.util.Iterator<java.util.Map.Entry<Integer, Bundle>> it = waiting.entrySet().iterator();
      while (it.hasNext()) {
        java.util.Map.Entry<Integer, Bundle> e = it.next();
        // Each entry leaves the queue before the check, so afterwards the returned one and any
        // that stopped ringing are gone.
        it.remove();
        if (AlarmService.isRinging(e.getKey())) return e.getValue();
      }
      return null;
    }
  }

  AlarmPanel(View root, Runnable close) {
    this.root = root;
    this.close = close;

    Context ctx = root.getContext();
    // Handlers read the data field at click time, so they act on whichever alarm is shown now.
    root.findViewById(R.id.alarm_taken).setOnClickListener(v -> taken());
    root.findViewById(R.id.alarm_snooze).setOnClickListener(v -> {
      ctx.sendBroadcast(MedAlarm.snoozeIntent(ctx, data));
      closeOrNext();
    });
    root.findViewById(R.id.alarm_dismiss).setOnClickListener(v -> {
      MedAlarm.dismiss(ctx, data.getInt(MedAlarm.EXTRA_ID), data.getString(MedAlarm.EXTRA_KEY),
          "dismiss");
      closeOrNext();
    });
  }

  /** Zeigt den nächsten wartenden Wecker – oder schließt. */
  void closeOrNext() {
    Bundle next = nextWaiting();
    if (next == null) {
      close.run();
      return;
    }
    // Cleared so the taken button works again for the next alarm.
    done = false;
    View main = root.findViewById(R.id.alarm_main);
    // Animation abbrechen und Lage zurücksetzen, sonst stünde der folgende
    // Wecker verschoben bereit.
    main.animate().cancel();
    main.setTranslationX(0f);
    root.findViewById(R.id.alarm_done).setVisibility(View.GONE);
    show(next, "next");
  }

  /** Welcher Wecker gerade auf dieser Oberfläche steht. */
  int id() {
    // MIN_VALUE when the data has no number.
    return data.getInt(MedAlarm.EXTRA_ID, Integer.MIN_VALUE);
  }

  // Der gerade gezeigte Wecker; nie null.
  Bundle data = new Bundle();

  void show(Bundle data, String source) {
    this.data = data != null ? data : new Bundle();
    Context ctx = root.getContext();
    AlarmView.bind(
        root,
        this.data.getString(MedAlarm.EXTRA_TITLE),
        this.data.getString(MedAlarm.EXTRA_BODY),
        this.data.getLong(MedAlarm.EXTRA_AT, 0L),
        ctx.getString(R.string.alarm_title));
    AlarmTrace.add(ctx, "alarm page shown id=" + id() + " (" + source + ")");
  }

  private void taken() {
    if (done) return;
    done = true;
    MedAlarm.markTaken(root.getContext(), data);

    final View main = root.findViewById(R.id.alarm_main);
    final View doneV = root.findViewById(R.id.alarm_done);
    // Width at tap time: the check slides in from the left while the content leaves to the right,
    // both over 260 ms.
    float w = root.getWidth();
    doneV.setTranslationX(-w);
    doneV.setVisibility(View.VISIBLE);
    android.view.animation.DecelerateInterpolator out = new android.view.animation.DecelerateInterpolator(2f);
    main.animate().translationX(w).setDuration(260).setInterpolator(out).start();
    doneV.animate().translationX(0f).setDuration(260).setInterpolator(out).start();

    // Moves to the next alarm or closes after DONE_MS, 1200 ms, so the 260 ms slide finishes
    // first; only while this window still shows the alarm taken here, since a tap, the next alarm
    // or a fresh window may have taken over by then.
    final Bundle shown = data;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (data == shown && root.isAttachedToWindow()) closeOrNext();
    }, DONE_MS);
  }
}
