/*
 * Runs the app's background work against FamilyServer on port 8787. serve writes a plan file,
 * starts the server and sets the cookie it accepts. Each test then enqueues or triggers work, runs
 * it with AppHost.runWork, and checks TakenStore, the posted notifications and what the server
 * reports through late. The day string today ties the plan, the dose keys and the notification ids
 * together, and stop shuts the server unless a test already did.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.FamilyServer;

/** The app against the stand-in server: taken doses sent, the late check and its quick log. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
  private static final String NEUTRAL = "یکی از اعضای خانواده";
  private final Context app = AppHost.app();
  private String today;
  private FamilyServer server;
  private NotificationManager nm;
  private ShadowApplication phone;

  @Before
  public void serve() throws Exception {
    AppHost.prepare();
    // The day is read from LateDoseWorker itself, so keys and ids built here use the same day as
    // the worker.
    today = LateDoseWorker.today();
    // Mother: one dose late; father: two late; one of the user's own. 00:00 is always past.
    Path plan = Files.createTempFile("plan", ".txt");
    // One dose per line in pipe-separated fields; the last field is yes only on the user's own
    // dose.
    Files.write(plan, ("p1|مادر|m1|A (5 mg)|00:00|no\n"
        + "p2|پدر|m2|B|00:00|no\np2|پدر|m3|C|00:00|no\nme|شما|m4|D|00:00|yes\n")
        .getBytes(StandardCharsets.UTF_8));
    // The server accepts the session visit_patient=t1, and login sets that cookie for
    // localhost:8787 so the app's requests carry it.
    server = new FamilyServer("visit_patient=t1", plan).start(8787);
    login("t1");
    phone = shadowOf((android.app.Application) app);
    // Without POST_NOTIFICATIONS granted on this SDK, the late check could not post anything.
    phone.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    nm = app.getSystemService(NotificationManager.class);
  }

  /** The server's login cookie, as the WebView keeps it. */
  private static void login(String session) {
    CookieManager.getInstance().setCookie("https://localhost:8787",
        "visit_patient=" + session + "; Expires=Fri, 31 Dec 2099 23:59:59 GMT; Path=/");
  }

  /**
   * Records whether the server is still running, so stop does not stop it a second time after
   * serverDown.
   */
  private boolean up = true;

  private void serverDown() {
    server.stop();
    up = false;
  }

  @After
  public void stop() {
    if (up) server.stop();
  }

  /** The app started with names on, after its first late check; returns mother's notification id. */
  private int namedLateCheck() throws Exception {
    MainActivity main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    new Page(main).call("DhBackground", "setNames", "{\"on\":true}");
    AppHost.runWork("dh-late-check");
    return LateDoseWorker.groupId("p1", "مادر", today);
  }

  private PendingIntent quickLog(int id) {
    // FLAG_NO_CREATE returns the PendingIntent the notification already holds under request code
    // id, or null if none exists, in which case send fails.
    return PendingIntent.getBroadcast(app, id,
        new Intent(app, FamilyLogReceiver.class).setAction(FamilyLogReceiver.ACTION),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
  }


  private static String title(Notification n) {
    return n.extras.getString(Notification.EXTRA_TITLE);
  }

  private String late(boolean names) {
    return server.late(names, ZonedDateTime.now(FamilyServer.TEHRAN));
  }

  @Test
  public void takenDosesAreSentAndFinalAnswersAcknowledged() throws Exception {
    TakenStore.add(app, "m4|" + today + "|00:00", 1L, 2L);
    // Besides the own dose m4, the store holds an unknown medicine, a key with no date and a key
    // with no separators.
    TakenStore.add(app, "zz|" + today + "|08:00", 1L, 2L);
    TakenStore.add(app, "m1||08:00", 1L, 2L);
    TakenStore.add(app, "no-shape", 1L, 2L);
    TakenSyncWorker.enqueue(app);
    assertEquals(WorkInfo.State.SUCCEEDED, AppHost.runWork("dh-taken-sync").getState());
    // All four entries are gone after one successful run, yet only m4's key shows up in the
    // server's mine list.
    assertEquals(0, TakenStore.list(app).length());
    assertTrue(late(true).contains("\"mine\":[{\"key\":\"m4|" + today + "|00:00\""));
  }

  @Test
  public void takenDosesWaitWithoutCookieAndRetryWhenTheServerIsDown() throws Exception {
    TakenStore.add(app, "m4|" + today + "|00:00", 1L, 2L);
    // Without the cookie the work still succeeds but sends nothing, so the entry stays queued.
    CookieManager.getInstance().removeAllCookies(null);
    TakenSyncWorker.enqueue(app);
    assertEquals(WorkInfo.State.SUCCEEDED, AppHost.runWork("dh-taken-sync").getState());
    assertEquals(1, TakenStore.list(app).length());

    login("t1");
    serverDown();
    TakenSyncWorker.enqueue(app);
    WorkInfo retried = AppHost.runWork("dh-taken-sync");
    // With the server down the work asks for a retry: it is enqueued again after one attempt, and
    // the entry is kept.
    assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
    assertEquals(1, retried.getRunAttemptCount());
    assertEquals(1, TakenStore.list(app).length());
  }

  @Test
  public void lateCheckNotifiesEachPersonOnceThenConfirmsWhatIsLogged() throws Exception {
    int mother = namedLateCheck();
    int father = LateDoseWorker.groupId("p2", "پدر", today);
    assertEquals("داروی مادر دیر شده", title(AppHost.posted(mother)));
    assertEquals(FamilyNotif.manyTitle(app, "پدر", 2), title(AppHost.posted(father)));
    // Only the two relatives get a late notification and the user's own dose gets none; father's
    // two late doses share one notification with a count title.
    assertEquals(2, nm.getActiveNotifications().length);

    // Nothing new: no notification again.
    nm.cancelAll();
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    AppHost.runWork("dh-late-check");
    assertEquals(0, nm.getActiveNotifications().length);

    // Mother's dose and the user's own are logged: one confirmation each, once.
    assertTrue(LateDoseWorker.logDose(app, "m1", today, "00:00"));
    assertTrue(LateDoseWorker.logDose(app, "m4", today, "00:00"));
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    AppHost.runWork("dh-late-check");
    assertEquals("داروی مادر ثبت شد", title(AppHost.posted(mother)));
    // The confirmation replaces the late notification under the same id, but on DONE_CHANNEL.
    assertEquals(LateDoseWorker.DONE_CHANNEL, AppHost.posted(mother).getChannelId());
    // The own dose's confirmation id is the hash of its mine key with the sign bit cleared, which
    // keeps it non-negative; for example, a hash of -1 becomes 2147483647.
    assertTrue(AppHost.posted(("mine|m4|" + today + "|00:00").hashCode() & 0x7fffffff) != null);
    nm.cancelAll();
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    AppHost.runWork("dh-late-check");
    // Once a confirmation has been shown, a later run posts nothing for the same doses.
    assertEquals(0, nm.getActiveNotifications().length);
  }

  @Test
  public void lateCheckWithoutNamesAndItsQuietEnds() throws Exception {
    AppHost.start(AppHost.launcher());
    login("other");
    WorkInfo loggedOut = AppHost.runWork("dh-late-check");
    // An unknown session counts as logged out: the run ends without a retry and posts nothing.
    assertEquals(0, loggedOut.getRunAttemptCount());
    assertEquals(0, nm.getActiveNotifications().length);

    login("t1");
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    AppHost.runWork("dh-late-check");
    // With names off, both the title and the group id use NEUTRAL in place of the person's name.
    assertEquals("داروی " + NEUTRAL + " دیر شده",
        title(AppHost.posted(LateDoseWorker.groupId("p1", NEUTRAL, today))));

    serverDown();
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    // With the server down, the failed check is retried, just like the taken sync.
    assertEquals(1, AppHost.runWork("dh-late-check").getRunAttemptCount());
  }

  @Test
  public void quickLogFromTheLateNotification() throws Exception {
    int mother = namedLateCheck();
    quickLog(mother).send();
    waitFor(mother, "داروی مادر ثبت شد");
    // The quick log reaches the server as a logged dose, and its key is kept in the worker's DONE
    // set.
    assertTrue(late(true).contains("\"logged\":[{\"key\":\"m1|" + today + "|00:00\""));
    assertTrue(app.getSharedPreferences(LateDoseWorker.PREFS, Context.MODE_PRIVATE)
        .getStringSet(LateDoseWorker.DONE, null).contains("m1|" + today + "|00:00"));
  }

  @Test
  public void failedQuickLogBringsTheNotificationBackQuietly() throws Exception {
    int mother = namedLateCheck();
    serverDown();
    quickLog(mother).send();
    Notification failed = null;
    // The failure arrives asynchronously, so this polls up to 1000 times, about five seconds, for
    // the failure text.
    for (int tries = 0; tries < 1_000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      failed = AppHost.posted(mother);
      if (app.getString(R.string.fam_log_failed).equals(
          failed.extras.getString(Notification.EXTRA_TEXT))) break;
      Thread.sleep(5);
    }
    assertEquals(app.getString(R.string.fam_log_failed), failed.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("داروی مادر دیر شده", title(failed));
    // FLAG_ONLY_ALERT_ONCE makes the reposted notification update without alerting again.
    assertTrue((failed.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
  }

  private void waitFor(int id, String title) throws InterruptedException {
    // Polls for about five seconds, then asserts once more, so a timeout fails with both the
    // expected and the actual title.
    for (int tries = 0; tries < 1_000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (AppHost.posted(id) != null && title.equals(title(AppHost.posted(id)))) return;
      Thread.sleep(5);
    }
    assertEquals(title, title(AppHost.posted(id)));
  }
}
