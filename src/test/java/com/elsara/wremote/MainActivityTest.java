/*
 * Drives MainActivity's plugins through the bridge the activity holds, checking the replies queued
 * on each call. One helper wraps JSON into a call and invokes a plugin method by name. Another
 * waits up to five seconds for the next queued result, so a missing reply gives null instead of
 * hanging. The discovery test sends UDP datagrams from two loopback sockets to port 9400 and reads
 * the relayed events from the call that registered the listener.
 */
package com.elsara.wremote;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own activity.
   */
  MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  PluginCall call(String plugin, String method, String data) throws Exception {
    PluginCall call = new PluginCall(new JSObject(data));
    activity.getBridge().callPluginMethod(plugin, method, call);
    return call;
  }

  static JSObject next(PluginCall call) throws InterruptedException {
    return call.results.poll(5, TimeUnit.SECONDS);
  }

  static void send(DatagramSocket device, String json) throws Exception {
    byte[] bytes = json.getBytes();
    device.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 9400));
  }

  @Test
  public void startRegistersBothPluginsByName() throws Exception {
    assertNotNull(next(call("WndrDiscover", "echo", "{}")));
    assertNotNull(next(call("KeepAwake", "allowSleep", "{}")));
    // The bridge rejects an unknown plugin id before it looks up any method.
    assertThrows(IllegalArgumentException.class, () -> call("Unregistered", "echo", "{}"));
  }

  @Test
  public void echoReturnsValueAndCountsCallsFromZero() throws Exception {
    JSObject first = next(call("WndrDiscover", "echo", "{\"value\":\"hi\"}"));
    assertEquals("hi", first.getString("value"));
    assertEquals(0, first.getInt("code"));
    // With no value the reply omits that key, and the code rises from 0 to 1, so the count
    // persists across calls.
    JSObject second = next(call("WndrDiscover", "echo", "{}"));
    assertFalse(second.has("value"));
    assertEquals(1, second.getInt("code"));
  }

  @Test
  public void keepAwakeSetsAndAllowSleepClearsKeepScreenOn() throws Exception {
    assertNotNull(next(call("KeepAwake", "keepAwake", "{}")));
    // The mask tests only the keep-screen-on bit and ignores other window flags.
    assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    assertNotNull(next(call("KeepAwake", "allowSleep", "{}")));
    assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void discoverRelaysNotifyRepliesUntilStoppedAndRestarts() throws Exception {
    PluginCall events = call("WndrDiscover", "addListener", "{\"eventName\":\"wndr-discover\"}");
    assertNotNull(next(call("WndrDiscover", "startDiscover", "{}")));
    assertNotNull(next(call("WndrDiscover", "startDiscover", "{}")));
    try (DatagramSocket tv = new DatagramSocket(); DatagramSocket lamp = new DatagramSocket()) {
      // Only the two notify datagrams should become events; the search, the non-JSON text and the
      // empty object must yield none, or the reads below would not see tv then lamp.
      send(tv, "{\"command\":\"search\",\"name\":\"search\"}");
      send(tv, "not json");
      send(tv, "{}");
      send(tv, "{\"command\":\"notify\",\"name\":\"tv\"}");
      send(lamp, "{\"command\":\"notify\",\"name\":\"lamp\"}");
      assertEquals("tv", next(events).getString("name"));
      assertEquals("lamp", next(events).getString("name"));

      assertNotNull(next(call("WndrDiscover", "stopDiscover", "{}")));
      // This bind throws unless stopDiscover released port 9400.
      new DatagramSocket(9400).close();
      assertNotNull(next(call("WndrDiscover", "startDiscover", "{}")));
      send(tv, "{\"command\":\"notify\",\"name\":\"tv\"}");
      // After a restart, relaying works again and the event carries the whole message, command
      // included.
      assertEquals("notify", next(events).getString("command"));
      call("WndrDiscover", "stopDiscover", "{}");
    }
  }
}
