// Stand-in for the Capacitor runtime's bridge: plugins registered by class name, called by name.
package com.getcapacitor;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  final Activity activity;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    for (Class<? extends Plugin> c : classes) {
      try {
        Plugin plugin = c.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        // This stub keys plugins by simple class name; Capacitor keys them by the name in their
        // plugin annotation.
        plugins.put(c.getSimpleName(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void executeOnMainThread(Runnable runnable) {
    activity.runOnUiThread(runnable);
  }

  public void callPluginMethod(String pluginId, String methodName, PluginCall call) throws Exception {
    Plugin plugin = plugins.get(pluginId);
    if (plugin == null) {
      throw new IllegalArgumentException("Plugin not registered: " + pluginId);
    }
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) {
      throw new NoSuchMethodException(methodName);
    }
    method.invoke(plugin, call);
  }
}
