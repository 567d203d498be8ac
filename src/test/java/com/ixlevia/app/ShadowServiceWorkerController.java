// Stand-in for the phone's WebView provider, which Robolectric lacks: its service worker controller.
package com.ixlevia.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's WebView provider, which Robolectric lacks: a service worker controller. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  /**
   * Client from the latest setServiceWorkerClient call; static, so package tests read it whichever
   * instance got it, and never cleared here, so it outlives each test.
   */
  static ServiceWorkerClient client;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    // Every call builds a new controller, but all share this one static client field.
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient c) {
        client = c;
      }
    };
  }
}
