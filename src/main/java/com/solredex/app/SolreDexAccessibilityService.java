package com.solredex.app;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Saat MetaTrader 5 mengirim event aksesibilitas, minta alasan blokir dari
 * [GateStore.mt5BlockReason]; bila ada, buka [Mt5BlockedActivity]. Bila sesi
 * masih aktif, jadwalkan evaluasi ulang setelah sesi habis.
 */
public class SolreDexAccessibilityService extends AccessibilityService {

  static final String MT5 = "net.metaquotes.metatrader5";
  static final String SELF = "com.solredex.app";

  private static final long BLOCK_COOLDOWN_MS = 1500L;
  /** Jeda minimal antar evaluasi yang dipicu event MT5. */
  private static final long CHECK_EVERY_MS = 600L;
  /** Evaluasi kedaluwarsa sesi hanya dijalankan bila event MT5 terakhir masih dalam jendela ini. */
  private static final long ACTIVE_WINDOW_MS = 6000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private long lastCheck = -1L;
  private long lastBlock = -1L;
  private long lastMt5Event = -1L;
  // Alasan blokir terakhir.
  private String lastReason = "";

  /** true kalau akses-service SolreDex aktif di Settings. */
  public static boolean isEnabled(Context context) {
    try {
      if (Settings.Secure.getInt(context.getContentResolver(),
          Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false;
      String enabled = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (TextUtils.isEmpty(enabled)) return false;
      ComponentName mine = new ComponentName(context, SolreDexAccessibilityService.class);
      TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(':');
      sp.setString(enabled);
      while (sp.hasNext()) {
        ComponentName c = ComponentName.unflattenFromString(sp.next());
        if (c != null && c.equals(mine)) return true;
      }
    } catch (Throwable ignored) {}
    return false;
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    try {
      if (event == null || event.getPackageName() == null) return;
      String pkg = event.getPackageName().toString();
      // Only events from the MT5 package trigger evaluation; this app's own windows never match.
      if (MT5.equals(pkg) && !SELF.equals(pkg)) {
        // Event MT5 ter-detect: evaluasi langsung dari status GateStore.
        long now = SystemClock.elapsedRealtime();
        lastMt5Event = now;
        // Events within 600 ms of the last check are dropped, apart from updating lastMt5Event.
        if (lastCheck >= 0 && now - lastCheck < CHECK_EVERY_MS) return;
        lastCheck = now;
        evaluate();
      }
    } catch (Throwable ignored) {
      // Error apa pun: blokir, jangan dibiarkan lolos.
      failClosed();
    }
  }

  private void evaluate() {
    // A reason that cannot be read stays "unknown", so a failed lookup blocks instead of allowing.
    String reason = "unknown";
    try { reason = GateStore.mt5BlockReason(this); } catch (Throwable ignored) {}
    if (reason.isEmpty()) {
      scheduleExpiryCheck();
      return; // session aktif & ga ke-block -> MT5 dibiarin jalan biasa.
    }
    block(reason);
  }

  /** Gagal tertutup: blokir dengan alasan "unknown". */
  private void failClosed() {
    try { block("unknown"); } catch (Throwable ignored) {}
  }

  /** Jadwalkan evaluasi ulang tepat setelah sisa sesi habis. */
  private void scheduleExpiryCheck() {
    // Only one expiry check is pending at a time; each allowed evaluation reschedules it.
    handler.removeCallbacks(expiryCheck);
    long left = 0L;
    try { left = GateStore.sessionRemainingMs(this); } catch (Throwable ignored) { return; }
    if (left <= 0L) return;
    // The extra 300 ms makes sure the session has actually expired when evaluate runs.
    handler.postDelayed(expiryCheck, left + 300L);
  }

  private final Runnable expiryCheck = new Runnable() {
    @Override public void run() {
      try {
        if (lastMt5Event < 0) return;
        // The recheck runs only if MT5 produced an event within the last 6 s, so a session that
        // expires while MT5 is idle blocks only on the next event.
        if (SystemClock.elapsedRealtime() - lastMt5Event < ACTIVE_WINDOW_MS) evaluate();
      } catch (Throwable ignored) { failClosed(); }
    }
  };

  private void block(String reason) {
    long now = SystemClock.elapsedRealtime();
    // Repeated blocks within 1.5 s are suppressed so bursts of events do not relaunch the
    // activity.
    if (lastBlock >= 0 && now - lastBlock < BLOCK_COOLDOWN_MS) return;
    lastBlock = now;
    lastReason = reason;
    Intent i = new Intent(this, Mt5BlockedActivity.class);
    i.putExtra("reason", reason);
    // NEW_TASK is required to start an activity from a service context; SINGLE_TOP and CLEAR_TOP
    // reuse an existing blocked screen.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(i);
  }

  @Override
  public void onInterrupt() {
    handler.removeCallbacks(expiryCheck);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    handler.removeCallbacks(expiryCheck);
    return super.onUnbind(intent);
  }
}
