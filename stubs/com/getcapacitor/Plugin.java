// Stand-in for the Capacitor runtime's Plugin: its bridge, its activity and its event listeners.
package com.getcapacitor;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each addListener call under its eventName, and notifyListeners passes data to every call
 * kept for that event.
 */
public class Plugin {
  Bridge bridge;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.activity;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
      call.success(data);
    }
  }

  @PluginMethod()
  public void addListener(PluginCall call) {
    listeners.computeIfAbsent(call.getString("eventName"), k -> new CopyOnWriteArrayList<>()).add(call);
  }
}
