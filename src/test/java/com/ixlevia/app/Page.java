/*
 * Test helper that plays the page's side of the Capacitor bridge. post() sends a plugin call
 * through the "androidBridge" JavaScript interface with a fresh callback id. answer() idles the
 * main looper and polls the WebView's last evaluated script until it is the fromNative call for
 * that id. call() joins the two and returns null when no answer arrives in time.
 */
package com.ixlevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's side of the bridge: posts a plugin call as the page's JavaScript does, and reads the
 * answer that the bridge sends back to the page.
 */
final class Page {
  private final WebView web;
  /**
   * Counter behind the callback ids; each Page numbers its own calls from 1.
   */
  private int callbacks;

  Page(MainActivity main) {
    web = main.getBridge().getWebView();
  }

  WebView web() {
    return web;
  }

  /** Posts the call and returns its callback id. */
  String post(String plugin, String method, String options) {
    // Pre-increment, so the first call gets "cb1", the next "cb2".
    String id = "cb" + ++callbacks;
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** The call's answer, as window.Capacitor.fromNative receives it. */
  JSONObject answer(String id) {
    // The bridge answers from its own thread: up to 5 s of real time.
    for (int tries = 0; tries < 1_000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // Matching on the callbackId skips answers and scripts meant for other calls.
      if (js != null && js.startsWith("window.Capacitor.fromNative(")
          && js.contains("\"callbackId\":\"" + id + "\"")) {
        try {
          // The JSON argument lies between the first '(' and the last ')':
          // window.Capacitor.fromNative({...}) yields {...}.
          return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
          // A malformed answer fails the test and shows the script text.
          throw new AssertionError(js, e);
        }
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and keeps polling.
        Thread.currentThread().interrupt();
      }
    }
    // Reached after 1000 tries without a matching answer.
    return null;
  }

  JSONObject call(String plugin, String method, String options) {
    return answer(post(plugin, method, options));
  }
}
