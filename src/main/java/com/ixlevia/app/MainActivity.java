package com.ixlevia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

  /**
   * Taken at construction, so the logged paint time includes splash and bridge start-up.
   */
  private final long createdAt = SystemClock.elapsedRealtime();

  private boolean firstPaintLogged;

  private ConnectGuard guard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run before super.onCreate() to install the system splash screen.
    SplashScreen.installSplashScreen(this);
    // Register the plugins before the bridge is created in super.onCreate().
    registerPlugin(DhBackgroundPlugin.class);
    // Native side of the window.dhNative shim injected below.
    registerPlugin(DhNativePlugin.class);
    // Capacitor reads the startup URL from CapConfig when the bridge initializes,
    // i.e. inside super.onCreate below, so retarget it first.
    startAtTarget(getIntent());

    super.onCreate(savedInstanceState);
    // A cold launch from a reminder tap carries the notification extras on the
    // launch intent itself; silence the ringing reminder here as well.
    silenceFrom(getIntent());

    // Rebuild the on-device alarms once per app version.
    DhApp.rebuildOncePerVersion(this);

    // Background fallback: re-check approaching/late reminders every ~15 min
    // (only while the phone is online).
    Constraints networkConstraint = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    // 15 minutes is WorkManager's minimum periodic interval.
    PeriodicWorkRequest lateCheck =
        new PeriodicWorkRequest.Builder(LateDoseWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(networkConstraint)
        .build();
    // KEEP leaves an existing schedule untouched, so repeated launches do not restart its timer.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
    "dh-late-check", ExistingPeriodicWorkPolicy.KEEP, lateCheck);

    if (getBridge() != null) {
      guard = new ConnectGuard(this, getBridge().getWebView());
      getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
          // Grant GPS only to our own origin; deny every other (third-party) frame.
          if (isOurs(origin)) super.onGeolocationPermissionsShowPrompt(origin, callback);
          else callback.invoke(origin, false, false);
        }
      });
      // window.dhNative — injected as a DOCUMENT-START script so it exists
      // before any page script runs, on our origin only. Each method forwards
      // to the registered native plugin, but callers only ever see a Promise.
      final boolean startScript = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
      if (startScript) {
        // The origin set limits injection to our https origins, so third-party frames never get
        // window.dhNative.
        WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), DH_SHIM, ourOrigins());
      }
      getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          Uri url = request.getUrl();
          String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
          // These schemes stay with Capacitor's own handling. Everything else is treated as an
          // outside app link.
          if (scheme.equals("http") || scheme.equals("https") || scheme.equals("data")
            || scheme.equals("blob") || scheme.equals("about") || scheme.equals("javascript")
            || scheme.equals("file")) {
            return super.shouldOverrideUrlLoading(view, request);
          }
          // tel:/mailto:/geo:/intent: and other app schemes never
          // load as web documents: hand them to the system and keep the page.
          return openOutside(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          if (url != null && isOurs(url)) guard.started(url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
          super.onPageCommitVisible(view, url);
          // Called for every page, including third-party pages, whereas started() only runs for
          // our origin.
          guard.painted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // API<23 never fires commitVisible: "finished" is the best paint signal.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) guard.painted();
          // Third-party pages just load — no shim, no timing log, no side effects.
          if (url == null || !isOurs(url)) return;
          // Without document-start support the shim is injected after each load. Its
          // window.dhNative check makes repeated injection harmless.
          if (!startScript) {
            view.evaluateJavascript(DH_SHIM, null);
          }
          logFirstPaint(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Main-frame failures on our origin go to the guard instead of the default error
          // handling. Subresource and third-party errors keep the default.
          if (request.isForMainFrame() && isOurs(request.getUrl().toString())) guard.failed();
          else super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
          if (request.isForMainFrame() && isOurs(request.getUrl().toString())) {
            // Only 5xx counts as a failure. A 4xx main-frame response on our origin reaches
            // neither the guard nor super.
            if (response.getStatusCode() >= 500) guard.failed();
          } else {
            super.onReceivedHttpError(view, request, response);
          }
        }
      });
      getBridge().getWebView().setBackgroundColor(
        ContextCompat.getColor(this, R.color.dh_ground)
      );
      // Route the initial app URL through the guard.
      guard.started(getBridge().getAppUrl());
    }

    openIntentUrl(getIntent());

    // Back navigates the WebView history first, then falls through to the
    // default behaviour.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          // Disable first so the dispatcher skips this callback and runs the default action.
          // Otherwise it would call back in here endlessly.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          // On again for when the app comes back: Android 12+ only moves it to the background.
          setEnabled(true);
        }
      }
    });
  }

  // Persist login cookies whenever the activity pauses so a cold start
  // keeps the session.
  @Override
  public void onPause() {
    super.onPause();
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    silenceFrom(intent);
    // Later getIntent() calls see this intent, not the launch one.
    setIntent(intent);
    openIntentUrl(intent);
  }

  // Our origins: the server host over https, with and without "www.".
  private Set<String> ourOrigins() {
    Uri server = Uri.parse(getBridge().getConfig().getServerUrl());
    String base = server.getHost() == null ? ""
      : server.getHost().replaceFirst("^www\\.", "");
    Set<String> origins = new HashSet<>();
    origins.add("https://" + base);
    origins.add("https://www." + base);
    return origins;
  }

  // This exact scheme + host is our app origin — the boundary used by the
  // shim injection, the permission gate and the connection guard.
  private boolean isOurs(String url) {
    Uri uri = Uri.parse(url);
    // Only scheme and host are compared. Ports and paths are ignored, and http is never ours.
    return uri.getScheme() != null && uri.getHost() != null
      && ourOrigins().contains(
        uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT));
  }

  private boolean openOutside(Uri url) {
    String fallback = null;
    try {
      Intent action;
      // intent: URIs come from page content. BROWSABLE plus a cleared component and selector leave
      // only apps that accept browsable links.
      if ("intent".equalsIgnoreCase(url.getScheme())) {
        action = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
        action.addCategory(Intent.CATEGORY_BROWSABLE);
        action.setComponent(null);
        action.setSelector(null);
        fallback = action.getStringExtra("browser_fallback_url");
      } else {
        action = new Intent(Intent.ACTION_VIEW, url);
        if ("geo".equalsIgnoreCase(url.getScheme())) fallback = geoFallback(url);
      }
      action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(action);
    } catch (ActivityNotFoundException missing) {
      // No handler installed: fall back to an https web page only.
      if (fallback != null && fallback.startsWith("https://")) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
      }
    } catch (URISyntaxException ignored) {
    }
    // Consumed either way: never let the page try to navigate such a target.
    return true;
  }

  /**
   * Example: "geo:0,0?q=Main+St(Home)" gives query "Main+St". A bare "geo:0,0" has no usable place
   * and returns null.
   */
  private static String geoFallback(Uri url) {
    // Built from the ENCODED scheme-specific part so an encoded '&' cannot
    // become a real Maps parameter.
    String ssp = url.getEncodedSchemeSpecificPart();
    if (ssp == null) return null;
    int query = ssp.indexOf("?q=");
    if (query >= 0) ssp = ssp.substring(query + 3);
    int paren = ssp.indexOf('(');
    // paren > 0 keeps a string that starts with '(', since cutting there would leave it empty.
    if (paren > 0) ssp = ssp.substring(0, paren);
    if (ssp.isEmpty() || ssp.startsWith("0,0")) return null;
    return "https://www.google.com/maps/search/?api=1&query=" + ssp;
  }

  // window.dhNative shim: each method forwards to the DhNative plugin when it
  // is available. share() rejects with an AbortError when the user cancels.
  private static final String DH_SHIM =
    "(function(){if(window.dhNative)return;"
    + "function p(){var c=window.Capacitor;return c&&c.Plugins&&c.Plugins.DhNative;}"
    + "window.dhNative={"
    + "share:function(d){var n=p();if(!n)return Promise.reject(new Error('unavailable'));d=d||{};"
    + "return n.share({title:String(d.title||''),url:String(d.url||''),text:String(d.text||'')})"
    + ".then(function(){},function(e){if(e&&e.code==='AbortError'){var x;try{x=new DOMException('Share canceled','AbortError');}catch(_){x=new Error('Share canceled');x.name='AbortError';}throw x;}throw e;});},"
    + "otp:function(){var n=p();return n?n.otp().then(function(){},function(){}):Promise.resolve();},"
    + "openAppSettings:function(){var n=p();return n&&n.openAppSettings?n.openAppSettings().then(function(){return true;},function(){return false;}):Promise.resolve(false);},"
    + "reminderStatus:function(){var n=p();return n&&n.reminderStatus?n.reminderStatus():Promise.resolve(null);},"
    + "openFullScreenSetting:function(){var n=p();return n&&n.openFullScreenSetting?n.openFullScreenSetting().then(function(){return true;},function(){return false;}):Promise.resolve(false);},"
    + "openOverlaySetting:function(){var n=p();return n&&n.openOverlaySetting?n.openOverlaySetting().then(function(){return true;},function(){return false;}):Promise.resolve(false);},"
    + "mapApps:function(){var n=p();return n&&n.mapApps?n.mapApps():Promise.resolve(null);},"
    + "openMap:function(d){var n=p();return n&&n.openMap?n.openMap(d||{}).then(function(){return true;},function(){return false;}):Promise.resolve(false);}"
    + "};})();";

  private void logFirstPaint(WebView view, String appUrl) {
    if (firstPaintLogged) return; // Only the first app page after launch is relevant.
    firstPaintLogged = true;

    long paintedAt = SystemClock.elapsedRealtime();
    long paintMs = paintedAt - createdAt;

    // Log whether a service worker already controls the first page.
    view.evaluateJavascript(
      "(function(){try{return !!(navigator.serviceWorker&&navigator.serviceWorker.controller)}catch(e){return 'err'}})()",
      swController -> Log.i(
        "DhStart",
        "firstPage=" + appUrl + " ms=" + paintMs + " swController=" + swController
      )
    );
  }

  @Override
  public void onDestroy() {
    // guard is null when no bridge was created.
    if (guard != null) guard.destroy();
    super.onDestroy();
  }

  // Retarget Capacitor's cold-start URL: the path from the launch intent, or
  // the welcome page when no login cookie is present. No WebView exists yet.
  private void startAtTarget(Intent launchIntent) {
    try {
      CapConfig config = CapConfig.loadDefault(this);
      Uri server = Uri.parse(config.getServerUrl());
      String base = server.getPath() == null ? "/" : server.getPath();

      String target = null;
      String dhUrl = launchIntent == null ? null : launchIntent.getStringExtra(MedAlarm.EXTRA_URL);

      // Example: with server path "/app/", a dh_url of "/app/doses/3" gives startPath "doses/3". A
      // leading "//" is refused so the value can never read as a host.
      if (dhUrl != null && dhUrl.startsWith(base) && !dhUrl.startsWith("//")) {
        // Capacitor's startPath is relative to the server URL, so hand over
        // just the part after the base path.
        target = dhUrl.substring(base.length());
      } else if (dhUrl == null) {
        CookieManager cookies = CookieManager.getInstance();
        String loggedIn = cookies.getCookie(server.getScheme() + "://" + server.getAuthority());
        if (loggedIn == null || !loggedIn.contains("visit_patient=")) target = "welcome/";
      }

      // Empty when dh_url equals the base path exactly. The extra is then left on the intent for
      // openIntentUrl.
      if (target == null || target.isEmpty()) return; // keep base: page boot decides
      // CapConfig exposes no setter for startPath, so it is written by reflection. A missing field
      // throws and lands in the catch below.
      Field startPath = CapConfig.class.getDeclaredField("startPath");
      startPath.setAccessible(true);
      startPath.set(config, target);
      // BridgeActivity builds the bridge from this config during super.onCreate().
      this.config = config;

      // A cold launch straight from the notification counts as a tap too.
      if (dhUrl != null) {
        // Consumed so openIntentUrl(getIntent()) after super.onCreate() does not load the same
        // path a second time.
        launchIntent.removeExtra(MedAlarm.EXTRA_URL);
        // MIN_VALUE marks an absent extra, so any real id, including 0 and negatives, still
        // counts.
        int cancelId = launchIntent.getIntExtra("dh_cancel", Integer.MIN_VALUE);
        if (cancelId != Integer.MIN_VALUE) MedAlarm.dismiss(this, cancelId, null, "opened-taken");
      }
    } catch (Exception | LinkageError ignored) {
      // Any hiccup falls back to the framework's default config.
      this.config = null;
    }
  }

  // Any entry to the app carrying a silence extra means the user saw the
  // alarm, so its noise stops here.
  private void silenceFrom(Intent data) {
    int id = data == null ? Integer.MIN_VALUE
      : data.getIntExtra(MedAlarm.EXTRA_SILENCE, Integer.MIN_VALUE);
    if (id == Integer.MIN_VALUE) return;
    // Removed before stopping, so a re-delivered or re-read intent cannot stop the alarm again.
    data.removeExtra(MedAlarm.EXTRA_SILENCE); // hard non-recursion: consume before acting
    AlarmService.stop(this, id, "opened");
  }

  private void openIntentUrl(Intent data) {
    String dhUrl = data == null ? null : data.getStringExtra(MedAlarm.EXTRA_URL);
    if (dhUrl != null && dhUrl.startsWith("/") && !dhUrl.startsWith("//")
        && getBridge() != null && getBridge().getWebView() != null) {
      // Removed only when it is actually loaded. A rejected or early URL stays on the intent.
      data.removeExtra(MedAlarm.EXTRA_URL); // hard non-recursion guard
      int cancelId = data.getIntExtra("dh_cancel", Integer.MIN_VALUE);
      if (cancelId != Integer.MIN_VALUE) MedAlarm.dismiss(this, cancelId, null, "opened-taken");
      Uri appUrl = Uri.parse(getBridge().getConfig().getServerUrl());
      getBridge().getWebView().loadUrl(appUrl.getScheme() + "://" + appUrl.getAuthority() + dhUrl);
    }
  }
}
