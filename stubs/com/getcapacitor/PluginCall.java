// Stand-in for the Capacitor runtime's PluginCall: the call's data, and the results it hands back.
package com.getcapacitor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PluginCall {
  private final JSObject data;
  public final BlockingQueue<JSObject> results = new LinkedBlockingQueue<>();

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return data.optString(name, null);
  }

  public void success(JSObject result) {
    results.add(result);
  }

  public void resolve() {
    success(new JSObject());
  }
}
