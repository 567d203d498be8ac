/*
 * Robolectric tests of the WebView policies that MainActivity installs. Its WebViewClient keeps
 * pages of the app's own server inside the WebView and sends other schemes out to the system, and
 * main-frame HTTP errors decide whether the connection-waiting view shows. Its chrome client
 * answers geolocation prompts by origin, back presses go through the WebView's history first, and
 * a script is evaluated after pages finish loading. launch() starts the activity through AppHost
 * and captures the bridge's WebView, client and configured server URL for every test. open() hands
 * a URL to shouldOverrideUrlLoading the way the WebView would for a navigation.
 */
package com.ixlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** What MainActivity's WebView clients do with links, prompts and errors. */
@RunWith(RobolectricTestRunner.class)
public class LinkPolicyTest {
  /**
   * Set afresh in launch() before each test; screen records the activities the client starts,
   * consumed one at a time by getNextStartedActivity.
   */
  private MainActivity main;
  private WebView web;
  private WebViewClient client;
  private ShadowActivity screen;
  /** The app's server, as configured: its pages are the app's own. */
  private String server;

  @Before
  public void launch() {
    AppHost.prepare();
    main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    web = main.getBridge().getWebView();
    client = shadowOf(web).getWebViewClient();
    screen = shadowOf(main);
    server = main.getBridge().getConfig().getServerUrl();
    // Starting an activity that no app takes fails, as on a phone.
    shadowOf(main.getApplication()).checkActivities(true);
  }

  /**
   * By the WebViewClient contract, true means the client handled the link and the WebView does not
   * load it; false lets the WebView load it itself.
   */
  private boolean open(String url) {
    return client.shouldOverrideUrlLoading(web, AppHost.request(url, true));
  }

  /** A browser that takes https links. */
  private void installBrowser() {
    // Registered only so that the package manager can resolve https VIEW intents; with activity
    // checks on, a fallback start with no such handler would throw.
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addCategory(Intent.CATEGORY_BROWSABLE);
    f.addDataScheme("https");
    shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, f);
  }

  @Test
  public void webLinksStayAndAppLinksGoOut() throws Exception {
    // A page under the server URL returns false and starts nothing: it stays in the WebView.
    assertFalse(open(server + "medications/"));
    assertNull(screen.getNextStartedActivity());

    // Checks are off here so the tel and mailto starts are recorded even though no dialer or mail
    // app is installed.
    shadowOf(main.getApplication()).checkActivities(false);
    assertTrue(open("tel:+982100000000"));
    Intent call = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, call.getAction());
    assertEquals("tel:+982100000000", call.getDataString());
    assertTrue(open("mailto:care@example.com"));
    assertEquals("mailto:care@example.com", screen.getNextStartedActivity().getDataString());

    // An intent: URI that names a package and a component. The started intent must carry
    // CATEGORY_BROWSABLE and have both component and selector cleared, so only resolution among
    // browsable activities picks its target.
    assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
        + "component=com.example.scan/.Evil;end"));
    Intent out = screen.getNextStartedActivity();
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(out.getComponent());
    assertNull(out.getSelector());
  }

  @Test
  public void noAppForTheLinkOpensOnlyAnHttpsFallback() {
    installBrowser();
    // Scheme "nope" has no handler, so the client falls back to browser_fallback_url, URL-decoded,
    // and opens it because it is https.
    assertTrue(open("intent://x/#Intent;scheme=nope;"
        + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end"));
    assertEquals("https://example.com/get", screen.getNextStartedActivity().getDataString());
    // The same fallback with http: the link is still consumed (true) but nothing is started.
    assertTrue(open("intent://x/#Intent;scheme=nope;"
        + "S.browser_fallback_url=http%3A%2F%2Fexample.com%2Fget;end"));
    assertNull(screen.getNextStartedActivity());

    // A geo URI with no maps app becomes an https search built from the q text before the
    // parenthesised label: "Main+St(Home)" gives query=Main+St.
    assertTrue(open("geo:0,0?q=Main+St(Home)"));
    assertEquals("https://www.google.com/maps/search/?api=1&query=Main+St",
        screen.getNextStartedActivity().getDataString());
    // A geo URI with no q parameter gives nothing to search, so nothing starts.
    assertTrue(open("geo:0,0"));
    assertNull(screen.getNextStartedActivity());
  }

  @Test
  public void geolocationOnlyForTheAppsOrigin() throws Exception {
    // The phone grants the location that the manifest asks for.
    String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    // Confirms the manifest itself requests both permissions, so the grant below matches what a
    // device could give.
    assertTrue(Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(location)));
    shadowOf(main.getApplication()).grantPermissions(location);
    // Each callback writes its own slot; slot 1 starts as true, so the later assertFalse passes
    // only if the second prompt really answered false.
    boolean[] allowed = {false, true};
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
        server.replace("app/", ""), (origin, allow, retain) -> allowed[0] = allow);
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
        "https://maps.example.com", (origin, allow, retain) -> allowed[1] = allow);
    assertTrue(allowed[0]);
    assertFalse(allowed[1]);
  }

  @Test
  public void mainFrameErrorsOnTheAppsOriginGoToTheGuard() {
    // A 404 on the app's main frame does not show conn_waiting; the view may not be inflated yet,
    // hence the null check.
    client.onReceivedHttpError(web, AppHost.request(server, true), response(404));
    assertFalse(main.findViewById(R.id.conn_waiting) != null
        && main.findViewById(R.id.conn_waiting).isShown());
    // A 503 from another origin is ignored as well.
    client.onReceivedHttpError(web, AppHost.request("https://example.com/", true), response(503));
    assertFalse(main.findViewById(R.id.conn_waiting) != null
        && main.findViewById(R.id.conn_waiting).isShown());
    // A 503 from the app's origin brings up the waiting view.
    client.onReceivedHttpError(web, AppHost.request(server, true), response(503));
    assertTrue(main.findViewById(R.id.conn_waiting).isShown());
  }

  /**
   * An empty body carrying only the status code that onReceivedHttpError looks at.
   */
  private static WebResourceResponse response(int code) {
    return new WebResourceResponse("text/html", "utf-8", code, "status", Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  @Test
  public void backGoesBackInTheWebViewFirst() {
    // With history, back calls goBack once and the activity stays open.
    shadowOf(web).setCanGoBack(true);
    main.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(main.isFinishing());
    shadowOf(web).setCanGoBack(false);
    // Without history, back finishes the activity.
    main.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(main.isFinishing());
    // Android 12+ only moves the app to the background: back on, it goes back in the pages again.
    shadowOf(web).setCanGoBack(true);
    // Even after finishing, back with history restored calls goBack a second time, so the callback
    // still asks the WebView first.
    main.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, shadowOf(web).getGoBackInvocations());
  }

  @Test
  public void shimIsInjectedAfterLoadOnTheAppsOriginOnly() {
    // A page of another origin gets no script evaluated.
    client.onPageFinished(web, "https://example.com/");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    // The first load on the app's origin also logs its paint with a script of its own.
    client.onPageFinished(web, server);
    // A second load on the app's origin, so the last evaluated script is the shim that defines
    // window.dhNative rather than the first load's other script.
    client.onPageFinished(web, server + "medications/");
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.dhNative={"));
  }
}
