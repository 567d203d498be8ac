/*
 * Capacitor plugin exposed to JavaScript as "DhBackground": info() always resolves with lateCheck
 * true, and setNames() saves a boolean flag into LateDoseWorker's preferences.
 */
package com.ixlevia.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Background bridge: reports late-check support and stores whether names
 * are shown.
 */
@CapacitorPlugin(name = "DhBackground")
public class DhBackgroundPlugin extends Plugin {

  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    r.put("lateCheck", true);
    call.resolve(r);
  }

  @PluginMethod
  public void setNames(PluginCall call) {
    // A missing "on" argument is stored as false; the TRUE comparison also covers a null return.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    getContext()
        .getSharedPreferences(LateDoseWorker.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(LateDoseWorker.NAMES, on)
        .apply();
    call.resolve();
  }
}
