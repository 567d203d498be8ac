/*
 * Launches the app through AppHost just as the tests do and prints three lines: the activity's
 * class name, the URL the WebView last loaded and whether the connecting cover is showing. It
 * asserts nothing, so it passes whenever the launch itself does not throw.
 */
package com.ixlevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a phone's launcher does and prints what the screen shows. Not a
 * test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchHarness {
  @Test
  public void launch() {
    AppHost.prepare();
    MainActivity main = AppHost.<MainActivity>start(AppHost.launcher()).get();
    WebView web = main.getBridge().getWebView();
    View cover = main.findViewById(R.id.conn_waiting);
    System.out.println("screen: " + main.getClass().getSimpleName());
    System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("connecting cover: "
        + (cover != null && cover.isShown() ? "showing" : "not showing"));
  }
}
