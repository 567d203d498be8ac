package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the connecting cover over the page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectGuardTest {
  private static final String START = "http://localhost:8787/app/welcome/";
  private MainActivity main;
  private WebView web;

  @Before
  public void launch() {
    AppHost.prepare();
    main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    web = main.getBridge().getWebView();
  }

  private boolean shows(int id) {
    View v = main.findViewById(id);
    return v != null && v.isShown();
  }

  private static void wait(int seconds) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void offline() {
    ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(null);
  }

  @Test
  public void coverAfterSixSecondsThenOfflineMessageAndRetry() {
    int status = main.getWindow().getStatusBarColor();
    wait(5);
    assertFalse(shows(R.id.conn_waiting));
    wait(1);
    assertTrue(shows(R.id.conn_waiting));
    assertEquals(main.getColor(R.color.dh_scene), main.getWindow().getStatusBarColor());
    assertFalse(shows(R.id.conn_retry));

    offline();
    wait(24);
    assertTrue(shows(R.id.conn_offline));
    assertTrue(shows(R.id.conn_retry));
    assertFalse(shows(R.id.conn_waiting));

    web.loadUrl("about:blank");
    main.findViewById(R.id.conn_retry).performClick();
    assertEquals(START, shadowOf(web).getLastLoadedUrl());
    assertFalse(shows(R.id.conn_offline));

    // The retried load paints: the cover goes and the bars get their colours back.
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://localhost/app/welcome/", null);
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, START);
    assertFalse(shows(R.id.conn_waiting));
    assertEquals(status, main.getWindow().getStatusBarColor());
  }

  @Test
  public void stalledLoadIsReloadedAfterFifteenSeconds() {
    web.loadUrl("about:blank");
    wait(13);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    wait(3);
    assertEquals(START, shadowOf(web).getLastLoadedUrl());
  }

  /** The app's page fails to load: the connection is refused. */
  private void refused(WebViewClient client) {
    client.onReceivedError(web, AppHost.request("https://localhost/app/", true),
        new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
          @Override public CharSequence getDescription() { return "refused"; }
        });
  }

  @Test
  public void errorOnAppOriginShowsCoverAndRetriesWithBackoff() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, "https://localhost/app/", null);
    refused(client);
    assertTrue(shows(R.id.conn_waiting));
    // First retry after 2 s, the next 4 s after it.
    web.loadUrl("about:blank");
    wait(2);
    assertEquals("https://localhost/app/", shadowOf(web).getLastLoadedUrl());
    client.onPageStarted(web, "https://localhost/app/", null);
    refused(client);
    web.loadUrl("about:blank");
    wait(3);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    wait(1);
    assertEquals("https://localhost/app/", shadowOf(web).getLastLoadedUrl());
    // A paint of the abandoned page does not hide the cover before the new load starts.
    client.onPageCommitVisible(web, "https://localhost/app/");
    assertTrue(shows(R.id.conn_waiting));
  }
}
