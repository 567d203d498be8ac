/*
 * Host helpers shared by the app's Robolectric tests. prepare resets process-wide static state and
 * installs WorkManager. launcher and start bring up the manifest's launch activity. runWork plays
 * the job scheduler for one unique work, and posted and request read notifications and build
 * WebView requests. prepare has to run before start or runWork in each test, because both rely on
 * the WorkManager instance it installs.
 */
package com.ixlevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start, as a phone does it: Robolectric has created DhApp from the manifest;
 * this supplies what Robolectric lacks (a WebView package, androidx.startup's WorkManager start)
 * and creates the launcher activity from the manifest's launcher intent.
 */
final class AppHost {
  private AppHost() {}

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static void prepare() {
    // A fresh process: no screen of an earlier start is counted as visible.
    ReflectionHelpers.setStaticField(DhApp.class, "started", 0);
    // The phone's clock shows today: the app's reminder days and the server's agree.
    ShadowSystemClock.advanceBy(Duration.ofMillis(
        Math.max(0, Instant.now().toEpochMilli() - ShadowSystem.currentTimeMillis())));
    // ShadowWebView then reports this package as the installed WebView, so code that asks for the
    // current WebView package gets an answer instead of null.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // androidx.startup's provider does not run here; a start before this one may have left an
    // instance, which this app's start replaces.
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    // Clearing both the static instance and the delegate lets WorkManager.initialize run again in
    // the same JVM instead of throwing because an instance already exists.
    WorkManagerImpl.setDelegate(null);
    // Runnable::run makes the executor run each task inline on the calling thread. The clock reads
    // ShadowSystem, so the time advances that tests make are what WorkManager sees.
    WorkManager.initialize(app(), new Configuration.Builder().setExecutor(Runnable::run)
        .setClock(ShadowSystem::currentTimeMillis).build());
  }

  /** The launcher intent, as the phone's launcher sends it. */
  static Intent launcher() {
    Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    if (i == null) throw new IllegalStateException("no launcher activity in the manifest");
    return i;
  }

  /** Creates, starts and resumes the activity that the intent names. */
  @SuppressWarnings("unchecked")
  static <T extends android.app.Activity> ActivityController<T> start(Intent intent) {
    try {
      // The activity class is loaded from the component's class name, so an intent without a
      // component fails here with a NullPointerException; setup() then drives create, start,
      // resume and visible.
      Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(type, intent).setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The system's part of a job: runs the work enqueued under this name now, as the job scheduler
   * does once its constraints are met, and returns its state afterwards.
   */
  static WorkInfo runWork(String name) throws Exception {
    WorkManagerImpl wm = WorkManagerImpl.getInstance(app());
    // Only the first WorkInfo under the name is used; get(0) throws if nothing was enqueued under
    // it.
    WorkInfo info = wm.getWorkInfosForUniqueWork(name).get().get(0);
    String id = info.getId().toString();
    CountDownLatch started = new CountDownLatch(1);
    // The start is handed to WorkManager's task thread, and the latch holds this thread for up to
    // ten seconds until the Processor has been told to start; the await's timeout result is not
    // checked.
    wm.getWorkTaskExecutor().executeOnTaskThread(() -> {
      wm.getProcessor().startWork(new StartStopToken(new WorkGenerationalId(id, info.getGeneration())));
      started.countDown();
    });
    started.await(10, TimeUnit.SECONDS);
    // Polls up to 2000 times with 5 ms sleeps, about ten seconds, while the Processor still holds
    // the id. Each round idles the main looper so the worker's main-thread posts can run.
    for (int tries = 0; tries < 2_000 && wm.getProcessor().isEnqueued(id); tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    // A last idle drains what the finished work posted, and the info is read again so the caller
    // sees the state left by this run.
    shadowOf(Looper.getMainLooper()).idle();
    return wm.getWorkInfosForUniqueWork(name).get().get(0);
  }

  /** The notification showing under this id, or null. */
  static Notification posted(int id) {
    for (StatusBarNotification s : app().getSystemService(NotificationManager.class)
        .getActiveNotifications()) {
      if (s.getId() == id) return s.getNotification();
    }
    return null;
  }

  /** A WebView request, as the WebView hands it to the app's clients. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Fixed answers: a GET with a user gesture, no redirect and no headers; only the URL and the
    // main-frame flag come from the arguments.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
