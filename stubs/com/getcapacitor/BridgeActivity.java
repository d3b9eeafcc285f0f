// Stand-in for the Capacitor runtime's BridgeActivity: init makes the bridge that holds the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;

  protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
    bridge = new Bridge(this, plugins);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
