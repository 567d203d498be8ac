package com.ixlevia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 Klingelt Wecker als Vordergrunddienst, bis sie gestoppt werden oder nach
 {@link #MAX_MS} von selbst verstummen: Weckton mit ansteigender Lautstärke,
 Vibration und Audiofokus.
 */
public class AlarmService extends Service {

  private static final String EXTRA_ID = "dh_ring_id";
  private static final String EXTRA_CHANNEL = "dh_ring_channel";

  /** Notfalls-Aus nach drei Minuten – kein Wecker klingelt unendlich. */
  static final long MAX_MS = 3 * 60_000L;
  /** Anlauf des Players von halber bis voller Lautstärke. */
  private static final long RAMP_MS = 4_000;
  /** Anteil der höchsten Weckerlautstärke, auf den eine leisere angehoben wird. */
  private static final float FLOOR = 0.6f;

  static boolean sound(String channel) {
    // Kanalkennung: Stelle 9 schaltet den Ton, Stelle 10 die Vibration;
    // fehlt die Kennung oder ist sie zu kurz, ist beides an.
    return channel == null || channel.length() < 11 || channel.charAt(9) == '1';
  }
  /**
   * Same rule as sound(). For example, an id of at least 11 characters with '1' at position 10
   * vibrates, and null or a shorter id always does.
   */
  static boolean vibrate(String channel) {
    return channel == null || channel.length() < 11 || channel.charAt(10) == '1';
  }

  /** Wiedergabe des Wecktons. */
  private static MediaPlayer player;
  private static android.media.Ringtone backup;
  /** Weckerlautstärke vor der Anhebung; -1, wenn nicht angehoben. */
  private static int restoreVolume = -1;
  /** Angeforderter Fokus, um ihn beim Stillstellen zurückzugeben. */
  private static Object focusRequest;
  private static Vibrator vibrator;
  private static Context appRef;
  /** Vibrationsmuster: 800 ms an, 600 ms aus, wiederholt. */
  private static final long[] PATTERN = {0, 800, 600};
  private static final Handler main = new Handler(Looper.getMainLooper());

  /** Klingende Weckermitteilungen nach Nummer, in Reihenfolge des Losgehens. */
  private static final java.util.LinkedHashMap<Integer, Notification> ringing =
      new java.util.LinkedHashMap<>();
  /** Nummer der Mitteilung, an die der Vordergrund gebunden ist. */
  private int fgId = Integer.MIN_VALUE;

  static synchronized boolean isRinging(int id) {
    return ringing.containsKey(id);
  }

  /**
   Startet den Dienst für diesen Wecker. Falsch, wenn das System den Start
   ablehnt; der Wecker ist dann nicht als klingend eingetragen.
   */
  static boolean start(Context ctx, int id, Notification n, String channel) {
    // Entered before the start so onStartCommand finds the notification, and removed again if the
    // start fails.
    synchronized (AlarmService.class) {
      ringing.put(id, n);
    }
    Intent i = new Intent(ctx, AlarmService.class).putExtra(EXTRA_ID, id).putExtra(EXTRA_CHANNEL, channel);
    try {
      ContextCompat.startForegroundService(ctx, i);
      return true;
    } catch (RuntimeException e) {
      synchronized (AlarmService.class) {
        ringing.remove(id);
      }
      AlarmTrace.add(ctx, "service refused id=" + id + " " + e + (e.getCause() != null ? " cause=" + e.getCause() : ""));
      return false;
    }
  }

  /** Stoppt diese Nummer; verstummt, wenn keine andere mehr klingt. */
  static void stop(Context ctx, int id, String reason) {
    boolean hadIt;
    boolean empty;
    synchronized (AlarmService.class) {
      // Removal and emptiness are read under one lock, so a concurrent start cannot fall between
      // them.
      hadIt = ringing.remove(id) != null;
      empty = ringing.isEmpty();
    }
    if (hadIt) {
      AlarmTrace.add(ctx, "stop id=" + id + " reason=" + reason);
    }
    // Das Fenster dieses Weckers schließen.
    AlarmOverlay.closeFor(id);
    AlarmService live = AlarmService.live;
    // With no running service, tone and vibration started through ring can still play. They stop
    // only once nothing rings.
    if (live == null) {
      if (empty) silence();
      return;
    }
    if (empty) {
      live.finish();
    } else if (live.fgId == id) {
      live.handOver();
    }
    // sonst klingt eine andere Nummer weiter – ihre Oberfläche bleibt.
  }

  private static AlarmService live;

  private PowerManager.WakeLock lock;

  private final Runnable timeout = () -> {
    AlarmTrace.add(this, "stop all reason=timeout");
    finish();
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // MIN_VALUE marks a missing intent or number.
    int id = intent == null ? Integer.MIN_VALUE : intent.getIntExtra(EXTRA_ID, Integer.MIN_VALUE);
    Notification n;
    synchronized (AlarmService.class) {
      n = id == Integer.MIN_VALUE ? null : ringing.get(id);
    }
    String channel = intent == null ? null : intent.getStringExtra(EXTRA_CHANNEL);
    if (n == null) {
      // Unbekannte Nummer: beenden, falls nichts im Vordergrund klingt. Started as a foreground
      // service, it still owes startForeground first: a quiet notification under no reminder's
      // number comes and goes.
      if (fgId == Integer.MIN_VALUE) {
        startForeground(Integer.MIN_VALUE, new NotificationCompat.Builder(this, MedAlarm.QUIET_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ixlevia).build());
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    live = this;
    try {
      // Only the first alarm binds the foreground. Later ones just post their notification under
      // their own number.
      if (fgId == Integer.MIN_VALUE) {
        foreground(id, n);
      } else {
        // Schon im Vordergrund: nur die Mitteilung dieser Nummer zeigen.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(id, n);
      }
    } catch (RuntimeException e) {
      // startForeground abgelehnt: die Mitteilung klingt selbst.
      AlarmTrace.add(this, "startForeground refused id=" + id + " " + e);
      // The number no longer counts as ringing. silence() stops the shared tone and vibration, and
      // MedAlarm.postAudible gets this number.
      synchronized (AlarmService.class) {
        ringing.remove(id);
      }
      silence();
      MedAlarm.postAudible(this, id, n, channel);
      if (fgId == Integer.MIN_VALUE) stopSelf();
      return START_NOT_STICKY;
    }
    if (lock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "examplemed:med-alarm");
        // Not reference-counted: repeated acquires do not stack, and one release frees it.
        lock.setReferenceCounted(false);
      }
    }
    // Held 10 s past MAX_MS so the timeout still runs before the lock expires.
    if (lock != null) lock.acquire(MAX_MS + 10_000L);
    // Das Notfalls-Aus zählt ab dem zuletzt gestarteten Wecker.
    main.removeCallbacks(timeout);
    main.postDelayed(timeout, MAX_MS);
    ring(getApplicationContext(), channel);
    return START_NOT_STICKY;
  }

  /** In den Vordergrund, gebunden an die Mitteilung dieser Nummer. */
  private void foreground(int id, Notification n) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(id, n);
    }
    fgId = id;
    AlarmTrace.add(this, "ringing id=" + id + " (foreground)");
  }

  /** Eine andere Nummer klingt noch: ihre Mitteilung übernimmt den Vordergrund. */
  private void handOver() {
    detach();
    Map.Entry<Integer, Notification> next = null;
    synchronized (AlarmService.class) {
      if (!ringing.isEmpty()) next = ringing.entrySet().iterator().next();
    }
    if (next == null) {
      finish();
      return;
    }
    try {
      foreground(next.getKey(), next.getValue());
    } catch (RuntimeException e) {
      finish();
    }
  }

  /** Vordergrund verlassen; die Mitteilung bleibt stehen. */
  private void detach() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_DETACH);
    } else {
      stopForeground(false);
    }
    fgId = Integer.MIN_VALUE;
  }

  private void finish() {
    // The timeout is removed first so it cannot fire after finish. Finish ends every number at
    // once.
    main.removeCallbacks(timeout);
    AlarmOverlay.closeAll();
    synchronized (AlarmService.class) {
      ringing.clear();
    }
    silence();
    detach();
    stopSelf();
    // Only cleared if no newer instance replaced it.
    if (live == this) live = null;
    if (lock != null && lock.isHeld()) lock.release();
  }

  @Override
  public void onDestroy() {
    // finish() already silenced and cleared live. This covers a destroy without finish.
    if (live == this) {
      silence();
      live = null;
    }
    if (lock != null && lock.isHeld()) lock.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   Startet Vibration und Ton je nach Kanalkennung, soweit sie nicht schon laufen.
   */
  static synchronized void ring(Context ctx, String channel) {
    boolean tone = sound(channel);
    boolean buzz = vibrate(channel);
    // Kept for silence() and focus(), which have no context of their own.
    appRef = ctx.getApplicationContext();
    // Starts only what is not yet running. A later alarm never restarts the tone, but may add
    // vibration or sound the first one lacked.
    if (buzz && vibrator == null) {
      Vibrator v = (Vibrator) ctx.getSystemService(VIBRATOR_SERVICE);
      if (v != null && v.hasVibrator()) {
        vibrator = v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          v.vibrate(VibrationEffect.createWaveform(PATTERN, 0), VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          v.vibrate(VibrationEffect.createWaveform(PATTERN, 0), alarmAudio());
        } else {
          // With repeat index 0: wait 0, vibrate 800 ms, pause 600 ms, so one cycle lasts 1400 ms.
          v.vibrate(PATTERN, 0, alarmAudio());
        }
        AlarmTrace.add(ctx, "vibrating");
      }
    }
    if (tone && player == null) {
      play(ctx);
    }
  }

  private static AudioAttributes alarmAudio() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
  }

  private static void play(Context ctx) {
    // Bevorzugt der Weckerton des Geräts; notfalls der Klingelton oder
    // Mitteilungston – und zuletzt der eigene Weckton.
    android.net.Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    MediaPlayer mp = new MediaPlayer();
    try {
      mp.setAudioAttributes(alarmAudio());
      // Thrown so a missing default tone takes the same fallback as a failed prepare.
      if (uri == null) throw new IllegalStateException("no default tone");
      mp.setDataSource(ctx, uri);
      mp.setLooping(true);
      mp.prepare();
    } catch (Exception e) {
      mp.release();
      // The bundled tone, already prepared by create. If this also fails, player stays null and
      // the next ring() tries again.
      mp = MediaPlayer.create(ctx, R.raw.dh_alarm, alarmAudio(), 0);
      if (mp == null) {
        AlarmTrace.add(ctx, "tone failed " + e.getClass().getSimpleName());
        return;
      }
      mp.setLooping(true);
    }
    // Eine zu leise Weckerlautstärke wird für die Dauer des Klingens
    // angehoben; silence() stellt sie zurück.
    AudioManager am = ctx.getSystemService(AudioManager.class);
    if (am != null) {
      int stream = am.getStreamVolume(AudioManager.STREAM_ALARM);
      int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      // For example, max 7 gives round(4.2) = 4, so a volume of 2 is raised to 4 and later
      // restored to 2. Max 1 still gives 1.
      int raised = Math.max(1, Math.round(max * FLOOR));
      if (stream < raised && max > 0) {
        try {
          am.setStreamVolume(AudioManager.STREAM_ALARM, raised, 0);
          // Set only after the raise succeeded, so silence() never restores a volume it did not
          // change.
          restoreVolume = stream;
          AlarmTrace.add(ctx, "alarm volume " + stream + "/" + max + " raised to " + raised + " while ringing");
        } catch (SecurityException e) {
          AlarmTrace.add(ctx, "alarm volume raise refused (do not disturb)");
        }
      }
      // Audiofokus anfordern; silence() gibt ihn zurück.
      focus(am);
    }
    // Starts at half volume. The ramp below raises it.
    mp.setVolume(0.5f, 0.5f);
    mp.start();
    player = mp;
    AlarmTrace.add(ctx, "tone playing alarmVolume=" + (am == null ? "?" : am.getStreamVolume(AudioManager.STREAM_ALARM) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_ALARM)) + " ringer=" + (am != null ? am.getRingerMode() : "?"));
    // Spielt der Player nach 1,5 s nicht, übernimmt der Weckerton des Systems.
    final MediaPlayer started = mp;
    main.postDelayed(() -> {
      synchronized (AlarmService.class) {
        // Stops if the tone was silenced or replaced, or a backup already plays.
        if (player != started || backup != null) return;
        boolean playing;
        try {
          playing = started.isPlaying();
        } catch (IllegalStateException e) {
          playing = false;
        }
        if (playing) return;
        AlarmTrace.add(ctx, "player silent, system ringtone instead");
        android.net.Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        android.media.Ringtone rt = ring == null ? null : RingtoneManager.getRingtone(ctx, ring);
        if (rt == null) return;
        rt.setAudioAttributes(alarmAudio());
        // Before Android 9 the backup plays once and does not loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rt.setLooping(true);
        rt.play();
        backup = rt;
      }
    }, 1500);

    // Lautstärke des Players über RAMP_MS von halb auf voll anheben.
    final long start = System.currentTimeMillis();
    main.post(new Runnable() {
      @Override
      public void run() {
        synchronized (AlarmService.class) {
          if (player != started) return;
          // vol = elapsed × 0.5 / 4000 + 0.5: 0.75 after 2000 ms, 1.0 from 4000 ms on. Steps come
          // every 250 ms, about 16 in all.
          float vol = (System.currentTimeMillis() - start) * 0.5f / RAMP_MS + 0.5f;
          vol = Math.min(1f, vol);
          started.setVolume(vol, vol);
          if (vol < 1f) main.postDelayed(this, 250);
        }
      }
    });
  }

  private static void focus(AudioManager am) {
    int got;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Transient focus with an empty listener: losing focus neither pauses nor stops the tone.
      AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(alarmAudio())
          .setOnAudioFocusChangeListener(f -> {})
          .build();
      got = am.requestAudioFocus(req);
      focusRequest = req;
    } else {
      got = am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      // Marker telling silence() that focus was requested and must be abandoned with the null
      // listener.
      focusRequest = Boolean.TRUE;
    }
    if (appRef != null) AlarmTrace.add(appRef, "audio focus " + (got == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "refused " + got));
  }

  /**
   Stoppt Ton, Ersatzton und Vibration, gibt den Audiofokus zurück und
   stellt die Weckerlautstärke wieder her.
   */
  static synchronized void silence() {
    if (player != null) {
      // stop() throws IllegalStateException in some player states. Release runs regardless.
      try {
        player.stop();
      } catch (IllegalStateException e) {
      }
      player.release();
      player = null;
    }
    if (backup != null) {
      backup.stop();
      backup = null;
    }
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    if (focusRequest != null && appRef != null) {
      AudioManager am = appRef.getSystemService(AudioManager.class);
      if (am != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest instanceof AudioFocusRequest) {
          am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
        } else {
          am.abandonAudioFocus(null);
        }
      }
      focusRequest = null;
    }
    if (restoreVolume >= 0 && appRef != null) {
      AudioManager am = appRef.getSystemService(AudioManager.class);
      if (am != null) {
        try {
          am.setStreamVolume(AudioManager.STREAM_ALARM, restoreVolume, 0);
        } catch (SecurityException e) {
          // Nicht erlaubt (z. B. bei „Bitte nicht stören“).
        }
      }
      // Reset whether or not the restore was allowed.
      restoreVolume = -1;
    }
  }

}
