/*
 * Drives MainActivity's connection cover through the shadow looper's clock and the WebView
 * client's callbacks. Each test launches the app, then advances time or plays page events and
 * checks which cover views show, what the WebView last loaded and the status bar colour. The
 * timings traced are: cover at 6 s; offline message and retry 30 s into the start with no network;
 * a stalled start reloaded after 15 s; error retries 2 s, then 4 s, apart.
 */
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

/** The connecting cover over the page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectGuardTest {
  private MainActivity main;
  private WebView web;
  /** The page that the app loaded at its start. */
  private String start;

  @Before
  public void launch() {
    AppHost.prepare();
    main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    web = main.getBridge().getWebView();
    // The URL loaded at launch serves as the app's start page, and every later reload and retry is
    // compared against it.
    start = shadowOf(web).getLastLoadedUrl();
  }

  private boolean shows(int id) {
    View v = main.findViewById(id);
    // isShown also requires every ancestor to be visible, so a view inside a hidden container
    // counts as not shown.
    return v != null && v.isShown();
  }

  private static void wait(int seconds) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void offline() {
    ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
    // A null active network is how ConnectivityManager reports that there is no connection.
    shadowOf(cm).setActiveNetworkInfo(null);
  }

  @Test
  public void coverAfterSixSecondsThenOfflineMessageAndRetry() {
    // The bar colour before the cover appears, kept so the test can check that it comes back once
    // the page paints.
    int status = main.getWindow().getStatusBarColor();
    wait(5);
    assertFalse(shows(R.id.conn_waiting));
    wait(1);
    assertTrue(shows(R.id.conn_waiting));
    assertEquals(main.getColor(R.color.dh_scene), main.getWindow().getStatusBarColor());
    assertFalse(shows(R.id.conn_retry));

    offline();
    // Twenty-four more seconds brings the total to 30 s since the start: 5 + 1 + 24.
    wait(24);
    assertTrue(shows(R.id.conn_offline));
    assertTrue(shows(R.id.conn_retry));
    assertFalse(shows(R.id.conn_waiting));

    // Loading something else first means the next assertion can only pass if the retry button
    // itself loaded the start page again.
    web.loadUrl("about:blank");
    main.findViewById(R.id.conn_retry).performClick();
    assertEquals(start, shadowOf(web).getLastLoadedUrl());
    assertFalse(shows(R.id.conn_offline));

    // The retried load paints: the cover goes and the bars get their colours back.
    shadowOf(web).getWebViewClient().onPageStarted(web, start, null);
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, start);
    assertFalse(shows(R.id.conn_waiting));
    assertEquals(status, main.getWindow().getStatusBarColor());
  }

  @Test
  public void stalledLoadIsReloadedAfterFifteenSecondsUntilItPaints() {
    web.loadUrl("about:blank");
    // At 13 s the cover shows but there has been no reload yet; by 16 s the start page has been
    // loaded again.
    wait(13);
    assertTrue(shows(R.id.conn_waiting));
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    wait(3);
    assertEquals(start, shadowOf(web).getLastLoadedUrl());

    // The reloaded page starts and paints: the cover goes, and no reload comes after it.
    shadowOf(web).getWebViewClient().onPageStarted(web, start, null);
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, start);
    assertFalse(shows(R.id.conn_waiting));
    web.loadUrl("about:blank");
    // Thirty quiet seconds after the paint bring no reload, so the stall check ends once a load
    // has painted.
    wait(30);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
  }

  /** The app's page fails to load: the connection is refused. */
  private void refused(WebViewClient client) {
    client.onReceivedError(web, AppHost.request(start, true),
        new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
          @Override public CharSequence getDescription() { return "refused"; }
        });
  }

  @Test
  public void errorOnAppOriginShowsCoverAndRetriesWithBackoff() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, start, null);
    refused(client);
    assertTrue(shows(R.id.conn_waiting));
    // First retry after 2 s, the next 4 s after it.
    web.loadUrl("about:blank");
    wait(2);
    assertEquals(start, shadowOf(web).getLastLoadedUrl());
    client.onPageStarted(web, start, null);
    refused(client);
    web.loadUrl("about:blank");
    wait(3);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    wait(1);
    assertEquals(start, shadowOf(web).getLastLoadedUrl());
    // A paint of the abandoned page does not hide the cover before the new load starts.
    client.onPageCommitVisible(web, start);
    assertTrue(shows(R.id.conn_waiting));
  }
}
