/*
 * Robolectric tests of medication reminders from scheduling to answer. The page schedules a
 * LocalNotifications reminder through Page, then the test fires the captured alarm's
 * PendingIntent. The reminder is posted and, on the channel used here, rung by AlarmService with
 * vibration, raised alarm volume and either ReminderAlarmActivity or an overlay window. Alarms
 * never fire on their own: tests advance the main looper's clock with idle(), call fire(), and run
 * the service the app asked to start through service(). Answers (taken, snooze, swipe, dismiss)
 * come from the reminder's own PendingIntents or the page's buttons and are checked against
 * TakenStore, MedAlarm.handled and AlarmService. quiet() resets the static ringing and waiting
 * state after each test so it does not carry into the next.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;

/** Reminders scheduled by the page through LocalNotifications, and their answers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * The dose key the reminders carry as dh_key; the same string is looked up through
   * MedAlarm.handled and TakenStore.
   */
  private static final String KEY = "dev1|2026-12-15|08:00";
  private final Context app = AppHost.app();
  private ActivityController<MainActivity> main;
  private Page page;
  private ShadowApplication phone;
  private ShadowAlarmManager alarms;
  private NotificationManager nm;
  private AudioManager audio;

  @Before
  public void launch() {
    AppHost.prepare();
    // The phone's tones play; Robolectric's player needs to be told that they exist.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // Alarms & reminders allowed; alarms go off when a test fires them, late or on time.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // With auto-schedule off the clock can pass a trigger time without anything firing until
    // fire() is called.
    ShadowAlarmManager.setAutoSchedule(false);
    main = AppHost.start(AppHost.launcher());
    page = new Page(main.get());
    phone = shadowOf(main.get().getApplication());
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    nm = app.getSystemService(NotificationManager.class);
    audio = app.getSystemService(AudioManager.class);
    // Level 1 stands for the user's own alarm volume: a ring raises it and stopping must restore
    // 1, as the first test checks.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
  }

  @After
  public void quiet() {
    // Stops every id the tests use, whether or not it is still ringing.
    for (int id : new int[] {7, 8, 9}) AlarmService.stop(app, id, "test");
    AlarmService.silence();
    AlarmPanel.clearWaiting();
  }

  /**
   * idleFor advances the virtual clock and runs what falls due in that span, which is how the
   * timed stops and done delays are reached.
   */
  private static void idle(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  /** The page schedules a reminder one minute ahead; returns its alarm. */
  private ShadowAlarmManager.ScheduledAlarm schedule(int id, String channel, String key) throws Exception {
    // One minute past the shadow clock, in the plugin's JavaScript date format, so the alarm lies
    // just ahead.
    String at = new SimpleDateFormat(LocalNotificationSchedule.JS_DATE_FORMAT)
        .format(new Date(ShadowSystem.currentTimeMillis() + 60_000));
    // The body's first line gives name and dose and its second line the person; the alarm page
    // splits these into the three fields the first test reads. dh_key ties the reminder to a dose
    // and dh_url names the page a tap opens.
    JSONArray ids = page.call("LocalNotifications", "schedule", "{\"notifications\":[{\"id\":" + id
        + ",\"title\":\"" + AlarmView.NAMED_TITLE + "\",\"body\":\"A (5 mg)\\nبرای مادر\""
        + ",\"channelId\":\"" + channel + "\",\"schedule\":{\"at\":\"" + at + "\"}"
        + ",\"extra\":{\"dh_key\":\"" + key + "\",\"dh_url\":\"/app/medications/\"}}]}")
        .getJSONObject("data").getJSONArray("notifications");
    assertEquals(id, ids.getJSONObject(0).getInt("id"));
    // The plugin's alarm is found by its PendingIntent request code, which equals the notification
    // id.
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
      if (shadowOf(a.operation).getRequestCode() == id) return a;
    }
    throw new AssertionError("no alarm for " + id);
  }

  private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
    // Delivers the intent as the system would at trigger time; idle() then runs the work it posts
    // on the main thread.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system's part: runs the service that the app asked to start. */
  private ServiceController<AlarmService> service(ServiceController<AlarmService> running) {
    // Robolectric only records a service start; this runs AlarmService from that intent, creating
    // it with start id 1 when none is running or passing the intent to the live instance as start
    // id 2.
    Intent start = phone.getNextStartedService();
    assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
    if (running == null) return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
    running.withIntent(start).startCommand(0, 2);
    return running;
  }

  private ActivityController<ReminderAlarmActivity> alarmPage() {
    // The full-screen page the ring asked to start, taken from the recorded starts and driven
    // through setup().
    Intent shown = phone.getNextStartedActivity();
    assertEquals(ReminderAlarmActivity.class.getName(), shown.getComponent().getClassName());
    return Robolectric.buildActivity(ReminderAlarmActivity.class, shown).setup();
  }


  /** The reminder's own PendingIntent for one of its buttons: 1 taken, 2 snooze, 3 swipe. */
  private PendingIntent button(int id, int slot) {
    // Matches the app's intent by action and component, which is why an empty Bundle suffices. The
    // request code is id * 4 + slot, e.g. 30 for reminder 7's snooze. FLAG_NO_CREATE finds only an
    // intent the app already registered and returns null otherwise.
    Intent i = slot == 1 ? MedAlarm.takenIntent(app, new Bundle())
        : new Intent(app, SnoozeReceiver.class).setAction(slot == 2
            ? SnoozeReceiver.ACTION_SNOOZE : SnoozeReceiver.ACTION_SILENCE);
    return PendingIntent.getBroadcast(app, id * 4 + slot, i,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
  }

  private boolean vibrating() {
    return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
  }

  @Test
  public void reminderRingsShowsThePageAndStopsAfterThreeMinutes() throws Exception {
    // A reminder on this channel rings; it is set with AlarmClockInfo, as an alarm clock.
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    assertNotNull(alarm.getAlarmClockInfo());
    idle(Duration.ofMinutes(1));
    fire(alarm);

    assertNotNull(AppHost.posted(7));
    assertTrue(AlarmService.isRinging(7));
    assertTrue(vibrating());
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    // The ring sets 60% of the maximum, rounded: with a maximum of 7 that is round(4.2) = 4.
    assertEquals(Math.round(max * 0.6f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    ServiceController<AlarmService> svc = service(null);
    // The service runs in the foreground with the reminder's own notification.
    assertEquals(7, shadowOf(svc.get()).getLastForegroundNotificationId());

    LinearLayout meds = alarmPage().get().findViewById(R.id.alarm_meds);
    assertEquals("A", ((TextView) meds.getChildAt(0).findViewById(R.id.med_name)).getText().toString());
    assertEquals("5 mg", ((TextView) meds.getChildAt(0).findViewById(R.id.med_dose)).getText().toString());
    assertEquals("مادر", ((TextView) meds.getChildAt(0).findViewById(R.id.med_who)).getText().toString());

    // Three minutes on, the ring ends by itself: the service stops itself, vibration ends and the
    // volume returns to 1.
    idle(Duration.ofMinutes(3));
    assertFalse(AlarmService.isRinging(7));
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    assertFalse(vibrating());
    assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test
  public void lateHandledAndPlainRemindersDoNotRing() throws Exception {
    // Fired 31 minutes after its trigger time: the reminder is posted but neither rings nor starts
    // the service.
    ShadowAlarmManager.ScheduledAlarm late = schedule(7, "dh-med2-a11", KEY);
    idle(Duration.ofMinutes(32));
    fire(late);
    assertNotNull(AppHost.posted(7));
    assertFalse(AlarmService.isRinging(7));
    assertNull(phone.getNextStartedService());
    nm.cancelAll();

    ShadowAlarmManager.ScheduledAlarm handled = schedule(7, "dh-med2-a11", KEY);
    // Marking the dose handled before its alarm fires means nothing is posted.
    MedAlarm.markHandled(app, KEY);
    idle(Duration.ofMinutes(1));
    fire(handled);
    assertNull(AppHost.posted(7));

    // A reminder on another channel is posted with a tap that opens MainActivity and does not
    // ring.
    ShadowAlarmManager.ScheduledAlarm plain = schedule(8, "dh-med2-n11", "dev1|2026-12-15|09:00");
    idle(Duration.ofMinutes(1));
    fire(plain);
    Notification n = AppHost.posted(8);
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertFalse(AlarmService.isRinging(8));
    assertNull(phone.getNextStartedService());
  }

  @Test
  public void refusedServiceMovesTheNotificationToTheAudibleChannel() throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    idle(Duration.ofMinutes(1));
    // A phone that refuses the foreground service start.
    Context refusing = new ContextWrapper(app) {
      @Override public android.content.ComponentName startForegroundService(Intent service) {
        // Stands in for a phone that refuses the foreground start; the publisher is run with this
        // context directly.
        throw new IllegalStateException("not allowed");
      }
    };
    new TimedNotificationPublisher().onReceive(refusing, shadowOf(alarm.operation).getSavedIntent());
    // Without the service the notification stays on the ringing channel with FLAG_INSISTENT, so
    // its sound repeats, and nothing vibrates.
    Notification n = AppHost.posted(7);
    assertEquals("dh-med2-a11", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertFalse(AlarmService.isRinging(7));
    assertFalse(vibrating());

    // The service starts, but the phone refuses its foreground.
    ShadowAlarmManager.ScheduledAlarm other = schedule(8, "dh-med2-a11", "dev1|2026-12-15|09:00");
    idle(Duration.ofMinutes(1));
    fire(other);
    // Vibration starts before the service runs.
    assertTrue(vibrating());
    ServiceController<AlarmService> svc =
        Robolectric.buildService(AlarmService.class, phone.getNextStartedService()).create();
    // Here the service starts but startForeground throws; the same fallback onto the notification
    // must follow.
    shadowOf(svc.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
    svc.startCommand(0, 1);
    assertTrue((AppHost.posted(8).flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals("dh-med2-a11", AppHost.posted(8).getChannelId());
    assertFalse(AlarmService.isRinging(8));
    assertFalse(vibrating());
  }

  @Test
  public void takenFromTheNotificationIsStoredAndSent() throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    idle(Duration.ofMinutes(1));
    fire(alarm);
    // Taken pressed on the notification itself; the idle runs the receiver's work.
    button(7, 1).send();
    shadowOf(Looper.getMainLooper()).idle();

    JSONArray stored = TakenStore.list(app);
    assertEquals(KEY, stored.getJSONObject(0).getString("key"));
    // doseAt is the alarm's trigger time, not the moment of the tap.
    assertEquals(alarm.triggerAtTime, stored.getJSONObject(0).getLong("doseAt"));
    assertTrue(MedAlarm.handled(app, KEY));
    assertFalse(AlarmService.isRinging(7));
    Notification recorded = AppHost.posted(7);
    // The notification is posted again on the done channel.
    assertEquals(MedAlarm.DONE_CHANNEL, recorded.getChannelId());
    // Its collapsed view shows the done picture.
    View small = recorded.contentView.apply(app, new android.widget.FrameLayout(app));
    assertNotNull(((android.widget.ImageView) small.findViewById(R.id.n_ill)).getDrawable());
    // A sync of the taken record is enqueued as unique work.
    assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dh-taken-sync").get().isEmpty());
  }

  @Test
  public void takenOnThePageIsStoredButATestKeyIsNot() throws Exception {
    // A key beginning with "test|" runs the whole answer but is not stored.
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", "test|x|08:00");
    idle(Duration.ofMinutes(1));
    fire(alarm);
    ActivityController<ReminderAlarmActivity> shown = alarmPage();
    shown.get().findViewById(R.id.alarm_taken).performClick();
    // The done view shows, and the page finishes only once DONE_MS has passed.
    assertEquals(View.VISIBLE, shown.get().findViewById(R.id.alarm_done).getVisibility());
    assertEquals(0, TakenStore.list(app).length());
    assertFalse(AlarmService.isRinging(7));
    idle(Duration.ofMillis(AlarmPanel.DONE_MS));
    assertTrue(shown.get().isFinishing());
  }

  @Test
  public void snoozeStopsTheRingAndComesBackInTenMinutes() throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    idle(Duration.ofMinutes(1));
    fire(alarm);
    // Consumes the reminder's own alarm so the next call returns the snooze.
    alarms.getNextScheduledAlarm();
    long snoozedAt = ShadowSystem.currentTimeMillis();
    button(7, 2).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AlarmService.isRinging(7));
    assertNull(AppHost.posted(7));
    ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
    // The snooze is ten minutes after the tap, within 100 ms.
    assertEquals(snoozedAt + 10 * 60_000L, again.getTriggerAtMs(), 100);
    Intent next = shadowOf(again.operation).getSavedIntent();
    // The snooze fire carries the dose key, so it rings again as the same dose.
    assertEquals(SnoozeReceiver.ACTION_SNOOZE_FIRE, next.getAction());
    assertEquals(KEY, next.getStringExtra(MedAlarm.EXTRA_KEY));

    idle(Duration.ofMinutes(10));
    fire(again);
    assertNotNull(AppHost.posted(7));
    assertTrue(AlarmService.isRinging(7));
  }

  @Test
  public void swipeAwayAndPageDismissEndTheReminder() throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    idle(Duration.ofMinutes(1));
    fire(alarm);
    ActivityController<ReminderAlarmActivity> shown = alarmPage();
    // Slot 3 is the swipe-away intent, sent while the page is shown.
    button(7, 3).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(MedAlarm.handled(app, KEY));
    assertFalse(AlarmService.isRinging(7));
    assertTrue(shown.get().isFinishing());
    // The service, started before the swipe, runs only now: it still enters the foreground once,
    // as a foreground start must, and takes its notification away again.
    ServiceController<AlarmService> late = service(null);
    assertNotEquals(0, shadowOf(late.get()).getLastForegroundNotificationId());
    assertTrue(shadowOf(late.get()).getNotificationShouldRemoved());
    assertTrue(shadowOf(late.get()).isStoppedBySelf());
    nm.cancelAll();
    // Firing the original alarm again after the swipe posts nothing.
    fire(alarm);
    assertNull(AppHost.posted(7));

    ShadowAlarmManager.ScheduledAlarm other = schedule(8, "dh-med2-a11", "dev1|2026-12-15|09:00");
    idle(Duration.ofMinutes(1));
    fire(other);
    shown = alarmPage();
    // Dismiss on the page also marks the dose handled and removes the notification.
    shown.get().findViewById(R.id.alarm_dismiss).performClick();
    assertTrue(MedAlarm.handled(app, "dev1|2026-12-15|09:00"));
    assertFalse(AlarmService.isRinging(8));
    assertNull(AppHost.posted(8));
    assertTrue(shown.get().isFinishing());
  }

  /** Reminders 7 and 8 go off together; the service runs for both. */
  private ServiceController<AlarmService> twoRinging() throws Exception {
    ShadowAlarmManager.ScheduledAlarm first = schedule(7, "dh-med2-a11", KEY);
    // A key differing by suffix, so the two reminders are separate doses.
    ShadowAlarmManager.ScheduledAlarm second = schedule(8, "dh-med2-a11", "dev1|2026-12-15|08:00b");
    idle(Duration.ofMinutes(1));
    fire(first);
    // The first run creates the service; the second start goes to the same instance.
    ServiceController<AlarmService> svc = service(null);
    fire(second);
    return service(svc);
  }

  @Test
  public void twoAtOnceShowOneAfterTheOtherAndHandOverTheService() throws Exception {
    ServiceController<AlarmService> svc = twoRinging();
    // The page opened for 7; the start for 8 reaches it as a new intent.
    Intent second = phone.getNextStartedActivity();
    ActivityController<ReminderAlarmActivity> shown = alarmPage();
    shown.newIntent(second);
    // While both ring, the service stays in the foreground with 7's notification.
    assertEquals(7, shadowOf(svc.get()).getLastForegroundNotificationId());

    // Dismissing 7 keeps the page open for 8 and moves the service's foreground to 8.
    shown.get().findViewById(R.id.alarm_dismiss).performClick();
    assertFalse(shown.get().isFinishing());
    assertTrue(AlarmService.isRinging(8));
    assertEquals(8, shadowOf(svc.get()).getLastForegroundNotificationId());
    // Snoozing the last ringing reminder finishes the page.
    shown.get().findViewById(R.id.alarm_snooze).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shown.get().isFinishing());
    assertFalse(AlarmService.isRinging(8));
  }

  @Test
  public void dismissDuringTheTakenCheckKeepsTheNextReminderOnThePage() throws Exception {
    twoRinging();
    Intent second = phone.getNextStartedActivity();
    ActivityController<ReminderAlarmActivity> shown = alarmPage();
    shown.newIntent(second);
    // Dismiss pressed during 7's done check, before DONE_MS runs out; the page must stay for 8,
    // which keeps ringing.
    shown.get().findViewById(R.id.alarm_taken).performClick();
    shown.get().findViewById(R.id.alarm_dismiss).performClick();
    idle(Duration.ofMillis(AlarmPanel.DONE_MS));
    assertFalse(shown.get().isFinishing());
    assertTrue(AlarmService.isRinging(8));
  }

  @Test
  public void threeMinuteStopEndsEveryRingingReminder() throws Exception {
    twoRinging();
    // One MAX_MS span stops both reminders at once.
    idle(Duration.ofMillis(AlarmService.MAX_MS));
    assertFalse(AlarmService.isRinging(7));
    assertFalse(AlarmService.isRinging(8));
    assertFalse(vibrating());
  }

  /** The windows over the phone's screen, the newest last. */
  private java.util.List<View> windows() {
    // Robolectric's window manager shadow lists the views added over the screen.
    return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
        .extract(app.getSystemService(android.view.WindowManager.class))).getViews();
  }

  @Test
  public void overlayWhenTheAppIsNotOnScreen() throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = schedule(7, "dh-med2-a11", KEY);
    // The app is stopped and overlays are allowed, so the ring adds a window instead of starting
    // an activity.
    main.pause().stop();
    ShadowSettings.setCanDrawOverlays(true);
    idle(Duration.ofMinutes(1));
    fire(alarm);
    assertNull(phone.getNextStartedActivity());
    View overlay = windows().get(windows().size() - 1);
    assertEquals(AlarmView.NAMED_TITLE,
        ((TextView) overlay.findViewById(R.id.alarm_title)).getText().toString());
    assertTrue(AlarmService.isRinging(7));
    // Dismiss in the overlay removes its window.
    overlay.findViewById(R.id.alarm_dismiss).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(windows().contains(overlay));
  }

  @Test
  public void secondReminderDuringTheOverlaysCheckKeepsItsWindow() throws Exception {
    ShadowAlarmManager.ScheduledAlarm first = schedule(7, "dh-med2-a11", KEY);
    ShadowAlarmManager.ScheduledAlarm second = schedule(8, "dh-med2-a11", "dev1|2026-12-15|09:00");
    ShadowAlarmManager.ScheduledAlarm third = schedule(9, "dh-med2-a11", "dev1|2026-12-15|10:00");
    main.pause().stop();
    ShadowSettings.setCanDrawOverlays(true);
    idle(Duration.ofMinutes(1));
    fire(first);
    // Taken in the first overlay starts its done check; the second and third reminders fire 500 ms
    // later, during it.
    windows().get(windows().size() - 1).findViewById(R.id.alarm_taken).performClick();
    idle(Duration.ofMillis(500));
    fire(second);
    fire(third);
    // The first reminder's check ends: the second one's window stays while it rings, and the third
    // still waits behind it.
    idle(Duration.ofMillis(AlarmPanel.DONE_MS));
    assertTrue(AlarmService.isRinging(8));
    View overlay = windows().get(windows().size() - 1);
    assertNotNull(overlay.findViewById(R.id.alarm_title));
    // The first dismiss answers the second reminder but keeps the window for the third; the next
    // dismiss answers the third.
    overlay.findViewById(R.id.alarm_dismiss).performClick();
    assertTrue(windows().contains(overlay));
    overlay.findViewById(R.id.alarm_dismiss).performClick();
    assertTrue(MedAlarm.handled(app, "dev1|2026-12-15|10:00"));
  }
}
