/*
 * Foreground service that polls an HTTP relay on a background thread and records the results in
 * GateStore for the UI. Each poll sends the stored token as a query parameter, reads the body only
 * on HTTP 200, and treats it as a comma-separated list in which SL, TP and BE entries stamp a
 * signal time and mark the latest open entry. onCreate shows the notification and starts the loop.
 * onDestroy clears the running flag and interrupts the sleeping thread to end it.
 */
package com.solredex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SolreDexRelayPollService extends Service {

  public static final String CHANNEL_ID = "trading_gate_relay";

  /** Delay between relay polls. */
  public static final long POLL_INTERVAL_MS = 25 * 1000;

  private Thread loopThread;
  /**
   * volatile so the worker sees onDestroy's false at its next loop check.
   */
  private volatile boolean running = false;

  @Override
  public void onCreate() {
    super.onCreate();
    startForegroundWithNotification();
    startLoop();
  }

  private void startForegroundWithNotification() {
    Notification.Builder b;
    // From Android O a channel must exist before the builder can use its id; low importance keeps
    // it quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm =
          getSystemService(NotificationManager.class);
      NotificationChannel ch = new NotificationChannel(
          CHANNEL_ID,
          "Trading Gate Online Bridge",
          NotificationManager.IMPORTANCE_LOW);
      if (nm != null) nm.createNotificationChannel(ch);
      b = new Notification.Builder(this, CHANNEL_ID);
    } else {
      b = new Notification.Builder(this);
    }
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
    PendingIntent pi = PendingIntent.getActivity(
        this, 0, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    b.setContentTitle("Trading Gate")
        .setContentText(GateStore.tr(this,
            "Memantau MT5 secara online...",
            "Watching MT5 online..."))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentIntent(pi)
        .setOngoing(true);
    Notification n = b.build();
    // From Q the foreground type is passed explicitly; notification id 2 identifies this service's
    // notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(2, n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(2, n);
    }
  }

  private void startLoop() {
    // Guards against starting a second polling thread.
    if (running) return;
    running = true;
    loopThread = new Thread(() -> {
      while (running) {
        pollOnce();
        // The interval counts from the end of each poll, so one cycle can reach 25 s plus 8 s
        // connect plus 8 s read.
        try { Thread.sleep(POLL_INTERVAL_MS); }
        catch (InterruptedException e) { break; }
      }
    });
    loopThread.start();
  }

  /** Single GET to the relay. Records last-poll timestamp and last event for the UI. */
  private void pollOnce() {
    String url = GateStore.relayUrl(this);
    String token = GateStore.token(this);
    // Missing configuration skips the network call, but the loop keeps running and rechecks on the
    // next cycle.
    if (url.isEmpty() || token.isEmpty()) {
      GateStore.setRelayLastEvent(this, GateStore.tr(this, "belum dikonfigurasi", "not configured"));
      return;
    }
    HttpURLConnection c = null;
    try {
      // The token is URL-encoded so characters such as & or + cannot break the query string.
      String qs = url + "/poll?token="
          + URLEncoder.encode(token, "UTF-8");
      c = (HttpURLConnection) new URL(qs).openConnection();
      c.setRequestMethod("GET");
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      int code = c.getResponseCode();
      StringBuilder body = new StringBuilder();
      // A non-200 reply leaves the body empty, so it is recorded as "-" while the check time is
      // still updated.
      if (code == 200) {
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(c.getInputStream()))) {
          String ln;
          while ((ln = r.readLine()) != null) body.append(ln);
        }
      }
      String resp = body.toString().trim();
      // Always record "last poll", even when the response is empty.
      GateStore.setRelayLastCheck(this, System.currentTimeMillis());
      if (!resp.isEmpty()) {
        // For "sl, tp,foo", SL and TP each stamp a signal and mark an entry, foo is ignored, and
        // the raw response is stored as the last event.
        for (String part : resp.split(",")) {
          String s = part.trim().toUpperCase();
          if (s.equals("SL") || s.equals("TP") || s.equals("BE")) {
            // SL/TP/BE event: record the signal time and mark the latest open entry with it.
            GateStore.setMt5LastSignal(this, System.currentTimeMillis());
            GateStore.markLatestOpen(this, s);
          }
        }
        GateStore.setRelayLastEvent(this, resp);
      } else {
        GateStore.setRelayLastEvent(this, "-");
      }
    } catch (Exception e) {
      // Failures before the check-time write leave the last check time unchanged.
      GateStore.setRelayLastEvent(this,
          "error: " + e.getClass().getSimpleName());
    } finally {
      if (c != null) c.disconnect();   // juga saat error
    }
  }

  @Override
  public void onDestroy() {
    running = false;
    if (loopThread != null) loopThread.interrupt();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
