/*
 * Checks the DhNative and DhBackground plugins through the bridge. A Page wraps the launched
 * MainActivity: post sends a call and answer later reads its reply, while call returns the reply
 * directly. Replies are JSON with success, data and error fields. The tests play the phone's side
 * through Robolectric shadows, answering started activities, sending broadcasts, installing
 * packages and switching Build.MANUFACTURER, then check the started intents and the replies.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The page calls the app's plugins through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class DhNativeTest {
  private final Context app = AppHost.app();
  private MainActivity main;
  /**
   * Records activities started for a result and lets the test deliver their results.
   */
  private ShadowActivity screen;
  /**
   * Records plain startActivity calls and holds the granted permissions and the checkActivities
   * switch.
   */
  private ShadowApplication phone;
  private Page page;

  @Before
  public void launch() {
    AppHost.prepare();
    main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    screen = shadowOf(main);
    phone = shadowOf(main.getApplication());
    page = new Page(main);
  }

  private void idle(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String error(JSONObject answer) {
    // Reads error.message from a rejected reply; a reply with no error object fails here with a
    // NullPointerException.
    return answer.optJSONObject("error").optString("message");
  }

  /** The chooser that the plugin starts from its own thread. */
  private Intent chooser() throws InterruptedException {
    // The chooser is started off the main thread, so this polls up to 1000 times with 5 ms sleeps,
    // about five seconds, idling the main looper between tries. If nothing has started, the final
    // get returns null and .intent throws.
    for (int i = 0; i < 1_000 && screen.peekNextStartedActivityForResult() == null; i++) {
      idle(0);
      Thread.sleep(5);
    }
    return screen.getNextStartedActivityForResult().intent;
  }

  @Test
  public void shareResolvesWhenATargetIsPicked() throws Exception {
    String id = page.post("DhNative", "share", "{\"title\":\"T\",\"text\":\"Hi\",\"url\":\"https://x.example/\"}");
    Intent chooser = chooser();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Hi\nhttps://x.example/", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The SHARE_CHOSEN broadcast marks that a target was picked; with it, the later RESULT_OK
    // resolves the share as a success.
    app.sendBroadcast(new Intent("com.ixlevia.app.SHARE_CHOSEN").setPackage(app.getPackageName()));
    screen.receiveResult(chooser, Activity.RESULT_OK, null);
    // The answer comes exactly 400 ms after the result: there is nothing at 399 ms and the success
    // appears at 400 ms.
    idle(399);
    assertNull(page.answer(id));
    idle(1);
    assertTrue(page.answer(id).getBoolean("success"));
  }

  @Test
  public void closedChooserRejectsWithAbortErrorAndEmptyShareRejects() throws Exception {
    String id = page.post("DhNative", "share", "{\"url\":\"https://x.example/\"}");
    Intent chooser = chooser();
    // Cancelled without a SHARE_CHOSEN broadcast, the share rejects after the same 400 ms with the
    // code AbortError.
    screen.receiveResult(chooser, Activity.RESULT_CANCELED, null);
    idle(400);
    JSONObject closed = page.answer(id);
    assertFalse(closed.getBoolean("success"));
    assertEquals("AbortError", closed.getJSONObject("error").getString("code"));

    assertEquals("Nothing to share", error(page.call("DhNative", "share", "{}")));
  }

  @Test
  public void otpConsentHandsTheCodeToThePage() throws Exception {
    assertTrue(page.call("DhNative", "otp", "{}").getBoolean("success"));
    Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
    // A successful SMS Retriever broadcast carrying a consent intent, which the plugin has to
    // start for the user.
    Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
    phone.grantPermissions(SmsRetriever.SEND_PERMISSION);
    app.sendBroadcast(sms);
    idle(0);
    ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
    assertEquals(consent.getAction(), started.intent.getAction());

    // A declined consent must not reach the page: no dh-otp event is evaluated. String.valueOf
    // turns a null last script into the text null, so contains still works.
    screen.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    idle(0);
    assertFalse(String.valueOf(shadowOf(page.web()).getLastEvaluatedJavascript()).contains("dh-otp"));

    app.sendBroadcast(sms);
    idle(0);
    started = screen.getNextStartedActivityForResult();
    // The second broadcast asks for consent again. This time the message comes back, and only its
    // code, as the ASCII digits 12345, reaches the page in the dh-otp event.
    screen.receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "کد ورود: ۱۲۳۴۵"));
    idle(0);
    assertEquals("window.dispatchEvent(new CustomEvent('dh-otp',{detail:'12345'}))",
        shadowOf(page.web()).getLastEvaluatedJavascript());
  }

  /** What the manifest lets the app see of other apps on Android 11 and later. */
  private static String queries() throws Exception {
    // The path is relative to the working directory, so these tests must run from the module
    // directory. The slice runs from the opening queries tag up to the closing one, and throws if
    // either tag is missing.
    String manifest = new String(Files.readAllBytes(Path.of("src/main/AndroidManifest.xml")),
        StandardCharsets.UTF_8);
    return manifest.substring(manifest.indexOf("<queries>"), manifest.indexOf("</queries>"));
  }

  @Test
  public void settingsPagesOpen() throws Exception {
    assertTrue(page.call("DhNative", "openAppSettings", "{}").getBoolean("success"));
    Intent details = phone.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.ixlevia.app", details.getDataString());

    assertTrue(page.call("DhNative", "openFullScreenSetting", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, phone.getNextStartedActivity().getAction());

    assertTrue(page.call("DhNative", "openOverlaySetting", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, phone.getNextStartedActivity().getAction());
  }

  @Test
  public void appSettingsUseMiuiEditorOnXiaomiAndRejectWithoutSettings() throws Exception {
    // The editor action has to be declared under queries, or the app could not resolve the editor
    // on Android 11 and later.
    assertTrue(queries().contains("\"miui.intent.action.APP_PERM_EDITOR\""));
    // With checkActivities(true), startActivity throws when no activity resolves the intent, so
    // the plugin ends in the No settings page rejection.
    phone.checkActivities(true);
    assertEquals("No settings page", error(page.call("DhNative", "openAppSettings", "{}")));

    // Only after the manufacturer is switched and an activity with the editor action's DEFAULT
    // filter is registered does openAppSettings start the editor, naming the app in extra_pkgname.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
    try {
      ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.Editor");
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
      IntentFilter f = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, f);
      assertTrue(page.call("DhNative", "openAppSettings", "{}").getBoolean("success"));
      Intent miui = phone.getNextStartedActivity();
      assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
      assertEquals("com.ixlevia.app", miui.getStringExtra("extra_pkgname"));
    } finally {
      // Build.MANUFACTURER is a static field, so it is reset here to keep later tests in this JVM
      // on the default value.
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }
  }

  @Test
  public void reminderStatusReadsThePhone() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
    try {
      JSONObject data = page.call("DhNative", "reminderStatus", "{}").getJSONObject("data");
      assertEquals("granted", data.getString("overlay"));
      // The maker is reported in lower case, and sdk is the runner's API level.
      assertEquals("samsung", data.getString("maker"));
      assertEquals(35, data.getInt("sdk"));
      // fullScreen is compared with MedAlarm.fullScreenState rather than a fixed word, so the test
      // follows whatever that method reports on this SDK.
      assertEquals(MedAlarm.fullScreenState(app), data.getString("fullScreen"));
      ShadowSettings.setCanDrawOverlays(false);
      assertEquals("denied", page.call("DhNative", "reminderStatus", "{}")
          .getJSONObject("data").getString("overlay"));
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }
  }

  @Test
  public void mapAppsAndOpenMap() throws Exception {
    // Each map app's package has to be listed under queries, or the installed check could not see
    // it on Android 11 and later.
    for (String app : new String[] {DhNativePlugin.NESHAN, DhNativePlugin.BALAD, DhNativePlugin.GMAPS}) {
      assertTrue(queries().contains("\"" + app + "\""));
    }
    PackageInfo balad = new PackageInfo();
    balad.packageName = DhNativePlugin.BALAD;
    // Only the BALAD package is installed, so only balad reads true.
    shadowOf(app.getPackageManager()).installPackage(balad);
    JSONObject apps = page.call("DhNative", "mapApps", "{}").getJSONObject("data");
    assertTrue(apps.getBoolean("balad"));
    assertFalse(apps.getBoolean("neshan"));
    assertFalse(apps.getBoolean("google"));

    assertTrue(page.call("DhNative", "openMap",
        "{\"app\":\"balad\",\"lat\":35.7,\"lng\":51.4,\"label\":\"Clinic\"}").getBoolean("success"));
    Intent geo = phone.getNextStartedActivity();
    // With coordinates and a label, the same lat,lng pair appears as the geo point and in the
    // query, with the label in parentheses, and the intent is pinned to the chosen app's package.
    assertEquals("geo:35.7,51.4?q=35.7,51.4(Clinic)", geo.getDataString());
    assertEquals(DhNativePlugin.BALAD, geo.getPackage());

    assertTrue(page.call("DhNative", "openMap", "{\"q\":\"Tehran\"}").getBoolean("success"));
    Intent search = phone.getNextStartedActivity();
    // With only a query, the point is 0,0 and no package is set, so any map app may answer.
    assertEquals("geo:0,0?q=Tehran", search.getDataString());
    assertNull(search.getPackage());

    phone.checkActivities(true);
    // With activity checking on and no map app resolving, openMap rejects instead of throwing.
    assertEquals("No map app", error(page.call("DhNative", "openMap", "{\"q\":\"Tehran\"}")));
  }

  @Test
  public void takenQueueListsTakenDosesUntilAcknowledged() throws Exception {
    // The broadcast carries the reminder bundle through TakenReceiver, and the idle lets the
    // receiver run before the queue is read.
    Intent taken = MedAlarm.takenIntent(app, reminder(3, "dev1|2026-12-15|08:00"));
    app.sendBroadcast(taken);
    idle(0);
    JSONArray entries = page.call("DhNative", "takenQueue", "{}").getJSONObject("data")
        .getJSONArray("entries");
    assertEquals(1, entries.length());
    assertEquals("dev1|2026-12-15|08:00", entries.getJSONObject(0).getString("key"));
    // doseAt is the bundle's EXTRA_AT of 1000, while takenAt only has to be positive.
    assertEquals(1_000L, entries.getJSONObject(0).getLong("doseAt"));
    assertTrue(entries.getJSONObject(0).getLong("takenAt") > 0);

    // An ack with no keys succeeds but removes nothing, so the entry is still listed afterwards.
    assertTrue(page.call("DhNative", "takenAck", "{}").getBoolean("success"));
    assertEquals(1, page.call("DhNative", "takenQueue", "{}").getJSONObject("data")
        .getJSONArray("entries").length());
    // The null in keys is skipped and the matching key removes the entry, leaving the queue empty.
    page.call("DhNative", "takenAck", "{\"keys\":[null,\"dev1|2026-12-15|08:00\"]}");
    assertEquals(0, page.call("DhNative", "takenQueue", "{}").getJSONObject("data")
        .getJSONArray("entries").length());
  }

  /**
   * Package-private so other tests can build the same reminder; its EXTRA_AT of 1000 is what
   * takenQueue reports as doseAt.
   */
  static android.os.Bundle reminder(int id, String key) {
    android.os.Bundle b = new android.os.Bundle();
    b.putInt(MedAlarm.EXTRA_ID, id);
    b.putString(MedAlarm.EXTRA_TITLE, AlarmView.NAMED_TITLE);
    b.putString(MedAlarm.EXTRA_BODY, "A (5 mg)\nبرای مادر");
    b.putString(MedAlarm.EXTRA_KEY, key);
    b.putString(MedAlarm.EXTRA_CHANNEL, MedAlarm.DEFAULT_CHANNEL);
    b.putLong(MedAlarm.EXTRA_AT, 1_000L);
    return b;
  }

  @Test
  public void backgroundInfoAndNames() throws Exception {
    assertTrue(page.call("DhBackground", "info", "{}").getJSONObject("data").getBoolean("lateCheck"));
    page.call("DhBackground", "setNames", "{\"on\":true}");
    assertTrue(app.getSharedPreferences(LateDoseWorker.PREFS, Context.MODE_PRIVATE)
        .getBoolean(LateDoseWorker.NAMES, false));
    // A payload without on stores false. Reading it back with a default of true proves that false
    // was written, not that the key was removed.
    page.call("DhBackground", "setNames", "{}");
    assertFalse(app.getSharedPreferences(LateDoseWorker.PREFS, Context.MODE_PRIVATE)
        .getBoolean(LateDoseWorker.NAMES, true));
  }
}
