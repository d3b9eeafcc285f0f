/*
 * Starts the Capacitor bridge activity and registers the discovery plugin and the keep-awake
 * plugin, so the web layer can call both.
 */
package com.elsara.wremote;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.community.keepawake.KeepAwake;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
      add(WndrDiscover.class);
      add(KeepAwake.class);
    }});
  }
}
