/*
 * Capacitor plugin that finds devices on the local network by exchanging JSON over UDP port 9400.
 * Starting discovery stops any running session, then binds a broadcast-enabled socket and starts a
 * receiver thread. It also schedules a timer that broadcasts a search command. The receiver
 * forwards each datagram whose command is notify to web listeners as a wndr-discover event.
 * Stopping sets the shared flag, cancels the timer, closes the socket and joins the thread.
 */
package com.elsara.wremote;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@NativePlugin
public class WndrDiscover extends Plugin {

  /**
   * Longer datagrams are truncated to this buffer, so their JSON fails to parse and is skipped.
   */
  static final int MAX_UDP_DATAGRAM_LEN = 1500;
  static final int WNDR_DISCOVER_PORT = 9400;

  Thread mServerThread = null;
  /**
   * The receiver reads this only after a receive returns, so closing the socket is what ends a
   * blocked wait.
   */
  boolean isStopServer = false;

  DatagramSocket mSocket;

  // Schedule the discovery task
  DiscoverTask mTask = null;
  Timer        mTimer = null;

  int echoCount = 0;
  @PluginMethod()
  public void echo(PluginCall call) {
    String value = call.getString("value");
    JSObject ret = new JSObject();
    ret.put("value", value);
    // Post-increment returns the old count: the first call answers 0, the second 1.
    ret.put("code", echoCount++);
    call.success(ret);
  }

  private void __stopDiscover() {
    // Stop the broadcast receiver first
    isStopServer = true;

    // Stop discovery task
    if (mTimer != null) {
      mTimer.cancel();
      // Nulling lets a later stop skip the cancel.
      mTimer = null;
      mTask  = null;
    }
    try {
      if (mSocket != null) {
        // Closing makes the pending receive throw, ending the loop; without it the join below
        // would wait for another datagram.
        mSocket.close();
      }
      // Wait for the receiver thread to exit
      if (mServerThread != null) {
        mServerThread.join();
      }
    } catch (Exception e) {
      Log.i("WDiscovery", e.getMessage());
    }
  }

  private void __startDiscover() {
    Log.i("WDiscovery", "Start Discover");
    // Create the UDP socket
    try {
      // If the port is taken, discovery does not start, yet startDiscover still resolves.
      mSocket = new DatagramSocket(WNDR_DISCOVER_PORT, InetAddress.getByName("0.0.0.0"));
      mSocket.setBroadcast(true);
    } catch (Exception e) {
      Log.i("WDiscovery", "Cannot create udp socket " + e.getMessage());
      return;
    }

    // Create a thread for receiving.
    // Receiver implementation
    mServerThread = new Thread(new Runnable() {
      public void run() {
        byte[] message = new byte[MAX_UDP_DATAGRAM_LEN];
        DatagramPacket p = new DatagramPacket(message, message.length);

        Log.i("WDiscovery", "Broadcast receiver is started");

        try {
          while (!isStopServer) {
            mSocket.receive(p);

            String text = new String(message, 0, p.getLength());
            JSObject result;
            try {
              result = new JSObject(text);
            } catch (Exception e) {
              // Non-JSON payloads are ignored without ending the loop.
              continue;
            }
            String command = result.optString("command");
            // Any other command, such as a search request, is dropped.
            if (command.equals("notify")) {
              notifyListeners("wndr-discover", result);
            }
          }
        } catch (Exception e) {
          // The socket descriptor has been closed
          Log.i("WDiscovery", "No longer listening for UDP broadcasts cause of error " + e.getMessage());
        }
      }
    });
    isStopServer = false;
    mServerThread.start();

    // Process the timer to send discovery task
    mTask = new DiscoverTask();
    mTimer = new Timer(true);
    // The first broadcast goes out immediately, then every 2000 ms; the daemon timer does not keep
    // the process alive.
    mTimer.scheduleAtFixedRate(mTask, 0, 2000);
  }

  class DiscoverTask extends TimerTask {
    @Override
    public void run() {
      if (mSocket == null)
        return;

      // The command
      JSONObject command = new JSONObject();
      try {
        // The target can be overridden through the wndr.broadcast system property.
        InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("wndr.broadcast", "255.255.255.255"));
        command.accumulate("command", "search");
        command.accumulate("target", "all");
        command.accumulate("protocol", "wremote-bcast:v0.1");
        command.accumulate("version", "0.1");

        String contentToSend = command.toString();
        DatagramPacket pkt = new DatagramPacket(contentToSend.getBytes(), contentToSend.getBytes().length, broadcastAddr, WNDR_DISCOVER_PORT);

        // Send a request
        mSocket.send(pkt);
      } catch (Exception e) {
        Log.i("WDiscovery",  "Exception " + e.getMessage());
      }
    }
  }

  @PluginMethod()
  public void startDiscover(PluginCall call) {
    Log.i("WndrDiscover", "Start");
    // Stopping first avoids binding port 9400 twice and leaving the old thread and timer running.
    __stopDiscover();
    __startDiscover();

    call.resolve();
  }

  @PluginMethod()
  public void stopDiscover(PluginCall call) {
    Log.i("WndrDiscover" , "Stop");
    __stopDiscover();

    call.resolve();
  }
}
