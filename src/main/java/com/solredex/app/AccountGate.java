/*
 * AccountGate enforces per-user daily limits on protected opens and SL reports, keeping a
 * Firestore document as the authority and mirroring its last known values in SharedPreferences
 * under the ag_* keys. requestOpen runs a read-check-increment transaction on the access count.
 * reportSl only queues a pending count, and flushPendingSl commits those reports one transaction
 * at a time. refresh and the snapshot listener pull server state into the cache through
 * storeSnapshot and then start a flush. The cache getters treat data from another user or another
 * UTC day as zero. The static fields lastAttempt, registration and flushing are shared across
 * calls, and the pending count and flushing flag are updated under the class lock.
 */
package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Source;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Server-owned daily risk state for the Android app.
//
// users/{uid}/security/gateState is the source of truth. requestOpen()
// atomically checks the server quota and increments daily access in a
// Firestore transaction; the local cache mirrors the last known server state.
public final class AccountGate {
  /**
   * Daily ceilings enforced inside both transactions; the server counters never pass them through
   * this code.
   */
  private static final int MAX_ACCESS = 5;
  private static final int MAX_SL = 3;

  public interface Cb { void done(String error); }
  private AccountGate() {}

  public static boolean active(Context ctx) {
    return ScheduleSecurity.available(ctx);
  }

  private static SharedPreferences prefs(Context ctx) { return GateStore.prefs(ctx); }

  /**
   * The path depends on the current uid, so each call after a sign-in change addresses the new
   * user's document.
   */
  private static DocumentReference ref(Context ctx) {
    return ScheduleSecurity.firestore(ctx).collection("users").document(AuthManager.uid(ctx))
        .collection("security").document("gateState");
  }

  /** UTC day identifier shared by the server transaction and client cache. */
  public static long dayKey(long epochMs) {
    // Packs year, month and day as decimal digits, so keys of later days compare greater and any
    // two instants on the same UTC day share a key.
    ZonedDateTime utc = Instant.ofEpochMilli(epochMs).atZone(ZoneOffset.UTC);
    return utc.getYear() * 10000L + utc.getMonthValue() * 100L + utc.getDayOfMonth();
  }

  static long trustedNow(Context ctx) {
    long server = ScheduleSecurity.serverNow(ctx);
    // A negative serverNow means no server time is known, and the device clock is used instead.
    return server >= 0 ? server : System.currentTimeMillis();
  }

  public static long nextResetMs(long nowMs) {
    // Floors to the current UTC day boundary and adds one day, e.g. nowMs 90,000,000 gives day 1,
    // so 172,800,000.
    return ((nowMs / 86400000L) + 1L) * 86400000L;
  }

  private static boolean cacheIsMine(Context ctx) {
    // Either stored state counts ("ok" or "none"), but an empty state means nothing has been
    // cached yet.
    return AuthManager.uid(ctx).equals(prefs(ctx).getString("ag_uid", ""))
        && !prefs(ctx).getString("ag_state", "").isEmpty();
  }

  /** A cached server state exists for the signed-in user. */
  public static boolean known(Context ctx) {
    return active(ctx) && cacheIsMine(ctx);
  }

  private static boolean cacheIsToday(Context ctx) {
    if (!cacheIsMine(ctx)) return false;
    long now = ScheduleSecurity.serverNow(ctx);
    // With no server time known, the cached day is accepted rather than zeroing the counts.
    return now < 0 || prefs(ctx).getLong("ag_day", 0) == dayKey(now);
  }

  /** Today's cached access count, or 0 when the cache is stale or not this user's. */
  public static int access(Context ctx) {
    return cacheIsToday(ctx) ? prefs(ctx).getInt("ag_access", 0) : 0;
  }

  public static int sl(Context ctx) {
    int committed = cacheIsToday(ctx) ? prefs(ctx).getInt("ag_sl", 0) : 0;
    // Adds queued unflushed reports and caps at MAX_SL, e.g. committed 2 plus pending 2 reports 3.
    return Math.min(MAX_SL, committed + prefs(ctx).getInt("ag_pending_sl", 0));
  }

  private static void store(Context ctx, boolean exists, long day, int access, int sl,
                            long version) {
    // A single apply, so readers see all fields of one snapshot together; it also stamps the check
    // time and clears any earlier error.
    prefs(ctx).edit()
        .putString("ag_uid", AuthManager.uid(ctx))
        // "none" records that the server document does not exist yet.
        .putString("ag_state", exists ? "ok" : "none")
        .putLong("ag_day", day).putInt("ag_access", access).putInt("ag_sl", sl)
        .putLong("ag_ver", version)
        .putLong("ag_checked_elapsed", SystemClock.elapsedRealtime())
        .remove("ag_error")
        .apply();
  }

  private static void storeSnapshot(Context ctx, DocumentSnapshot doc) {
    // A missing document is cached as state "none" with all counters zero.
    if (doc == null || !doc.exists()) { store(ctx, false, 0, 0, 0, 0); return; }
    Long day = doc.getLong("dayKey");
    Long access = doc.getLong("accessCount");
    Long sl = doc.getLong("slCount");
    Long version = doc.getLong("version");
    // Fields that are absent default to 0, and the counts are narrowed to int.
    store(ctx, true, day == null ? 0 : day,
        access == null ? 0 : access.intValue(), sl == null ? 0 : sl.intValue(),
        version == null ? 0 : version);
  }

  public static void clear(Context ctx) {
    prefs(ctx).edit().remove("ag_uid").remove("ag_state").remove("ag_day")
        .remove("ag_access").remove("ag_sl").remove("ag_ver")
        .remove("ag_error").remove("ag_pending_sl").remove("ag_checked_elapsed")
        .apply();
  }

  public static String lastError(Context ctx) {
    return prefs(ctx).getString("ag_error", "");
  }

  /**
   * Elapsed-realtime milliseconds of the last refresh() start, or -1 if refresh() has not run.
   */
  private static long lastAttempt = -1;

  /** True within 8 seconds of the last refresh() attempt. */
  public static boolean attemptedRecently() {
    return lastAttempt >= 0 && SystemClock.elapsedRealtime() - lastAttempt < 8000;
  }

  /** Reads the server snapshot into the local cache, then flushes pending SL reports. */
  public static void refresh(Context ctx, Cb cb) {
    Context app = ctx.getApplicationContext();
    if (!active(app)) { if (cb != null) cb.done("signed-out"); return; }
    // Set before the worker starts, so attemptedRecently() is already true while the fetch is in
    // flight.
    lastAttempt = SystemClock.elapsedRealtime();
    new Thread(() -> {
      String error = null;
      try {
        // Clock sync is attempted only when no server time is known, and its result is ignored.
        // The fetch proceeds either way.
        if (ScheduleSecurity.serverNow(app) < 0) ScheduleSecurity.syncClock(app);
        // Source.SERVER bypasses Firestore's local cache; after 15 seconds Tasks.await throws and
        // the error path runs.
        DocumentSnapshot doc = Tasks.await(ref(app).get(Source.SERVER), 15, TimeUnit.SECONDS);
        storeSnapshot(app, doc);
        flushPendingSl(app);
      } catch (Exception e) {
        // On failure the cached counters stay as they were and only ag_error changes. The callback
        // runs on this worker thread, with null meaning success.
        error = ScheduleSecurity.errorCode(e);
        prefs(app).edit().putString("ag_error", error).apply();
      }
      if (cb != null) cb.done(error);
    }).start();
  }

  private static ListenerRegistration registration;
  private static String registeredUid = "";

  /** Keeps the local cache in sync with server snapshots of the gate state. */
  public static synchronized void listen(Context ctx, Runnable onUpdate) {
    Context app = ctx.getApplicationContext();
    if (!active(app)) return;
    String uid = AuthManager.uid(app);
    // A second call for the same uid keeps the existing listener, and a uid change replaces it.
    if (registration != null && uid.equals(registeredUid)) return;
    unlisten();
    registeredUid = uid;
    // INCLUDE delivers metadata-only changes, so a snapshot that becomes server-confirmed still
    // reaches the callback.
    registration = ref(app).addSnapshotListener(MetadataChanges.INCLUDE, (doc, error) -> {
      if (error != null || doc == null) return;
      // Only server-confirmed snapshots update the cache.
      if (doc.getMetadata().isFromCache()) return;
      storeSnapshot(app, doc);
      // The flush blocks on Tasks.await, so it runs on its own thread instead of inside the
      // listener callback.
      new Thread(() -> flushPendingSl(app)).start();
      if (onUpdate != null) onUpdate.run();
    });
  }

  public static synchronized void unlisten() {
    if (registration != null) registration.remove();
    registration = null;
    registeredUid = "";
  }

  /**
   * Thrown inside the transaction function to abort it without writing. Because Firestore may wrap
   * it, findLocked walks the cause chain.
   */
  static final class LockedException extends RuntimeException {
    final String reason;
    LockedException(String reason) { super("locked:" + reason); this.reason = reason; }
  }

  /** Atomically enforces 5 accesses/day and 3 SL/day before protected UI opens. */
  public static void requestOpen(Context ctx, Cb cb) {
    Context app = ctx.getApplicationContext();
    if (!active(app)) { cb.done("signed-out"); return; }
    new Thread(() -> {
      String error = null;
      // At most two tries, and only a "denied" error on the first try leads to the second.
      for (int attempt = 0; attempt < 2; attempt++) {
        try {
          // A fresh server clock is required here. If the sync fails, the result is "offline" with
          // no retry.
          if (!ScheduleSecurity.syncClock(app)) { error = "offline"; break; }
          // The day is fixed before the transaction, so Firestore's reruns of the function all
          // compare against the same day.
          long day = dayKey(ScheduleSecurity.serverNow(app));
          DocumentReference doc = ref(app);
          // The lambda cannot assign locals, so the array carries the values written by the run
          // that committed.
          int[] committed = new int[3];
          Tasks.await(ScheduleSecurity.firestore(app).runTransaction(tx -> {
            DocumentSnapshot s = tx.get(doc);
            long storedDay = s.exists() && s.getLong("dayKey") != null ? s.getLong("dayKey") : 0;
            // A document from an earlier day counts as zero accesses and SLs, which is the daily
            // reset; the version keeps increasing across days.
            int access = s.exists() && storedDay == day && s.getLong("accessCount") != null
                ? s.getLong("accessCount").intValue() : 0;
            int sl = s.exists() && storedDay == day && s.getLong("slCount") != null
                ? s.getLong("slCount").intValue() : 0;
            long version = s.exists() && s.getLong("version") != null
                ? s.getLong("version") : 0;
            // SL is checked first, so with sl 3 and access 5 the error is "locked:sl".
            if (sl >= MAX_SL) throw new LockedException("sl");
            if (access >= MAX_ACCESS) throw new LockedException("access");
            Map<String, Object> next = new HashMap<>();
            next.put("dayKey", day);
            next.put("accessCount", access + 1L);
            next.put("slCount", (long) sl);
            next.put("version", version + 1L);
            next.put("updatedAt", FieldValue.serverTimestamp());
            // set without merge replaces the whole document, so fields missing from the map, such
            // as lastSlSource, are dropped.
            tx.set(doc, next);
            committed[0] = access + 1; committed[1] = sl; committed[2] = (int) (version + 1);
            return null;
          }), 40, TimeUnit.SECONDS);
          // The cache changes only after Tasks.await returns, meaning the transaction committed.
          store(app, true, day, committed[0], committed[1], committed[2]);
          error = null;
          break;
        } catch (Exception e) {
          LockedException locked = findLocked(e);
          // A quiet re-read after a lockout lets the cache show the counts that caused it.
          if (locked != null) { error = "locked:" + locked.reason; refreshQuiet(app); break; }
          error = ScheduleSecurity.errorCode(e);
          if ("denied".equals(error) && attempt == 0) continue;
          break;
        }
      }
      // Unlike refresh, cb is called without a null check, so callers must pass one.
      cb.done(error);
    }).start();
  }

  private static LockedException findLocked(Throwable error) {
    Throwable cursor = error;
    while (cursor != null) {
      if (cursor instanceof LockedException) return (LockedException) cursor;
      cursor = cursor.getCause();
    }
    return null;
  }

  /**
   * Best effort: any failure leaves the cache unchanged.
   */
  private static void refreshQuiet(Context app) {
    try {
      storeSnapshot(app, Tasks.await(ref(app).get(Source.SERVER), 10, TimeUnit.SECONDS));
    } catch (Exception ignored) {}
  }

  /** Queues an SL report locally, then commits it to the server counter when online. */
  public static void reportSl(Context ctx, String source) {
    Context app = ctx.getApplicationContext();
    if (!active(app)) return;
    // The source collapses to two values, and only the latest is kept, so one source labels every
    // pending report.
    synchronized (AccountGate.class) {   // same lock as the flush's decrement
      prefs(app).edit()
          .putInt("ag_pending_sl", prefs(app).getInt("ag_pending_sl", 0) + 1)
          .putString("ag_pending_src", "mt5-vps".equals(source) ? "mt5-vps" : "manual")
          .apply();
    }
    new Thread(() -> flushPendingSl(app)).start();
  }

  /**
   * Read and written only under the class lock, so at most one flush loop runs at a time.
   */
  private static boolean flushing;

  static void flushPendingSl(Context ctx) {
    synchronized (AccountGate.class) {
      if (flushing) return;
      flushing = true;
    }
    try {
      // Each pass commits one queued report, and the loop repeats until the pending count reaches
      // zero.
      while (prefs(ctx).getInt("ag_pending_sl", 0) > 0) {
        // Returning while offline leaves the pending reports for a later refresh, listener or
        // report call to flush.
        if (!ScheduleSecurity.syncClock(ctx)) return;
        long day = dayKey(ScheduleSecurity.serverNow(ctx));
        DocumentReference doc = ref(ctx);
        String src = prefs(ctx).getString("ag_pending_src", "manual");
        int[] committed = new int[3];
        try {
          Tasks.await(ScheduleSecurity.firestore(ctx).runTransaction(tx -> {
            DocumentSnapshot s = tx.get(doc);
            long storedDay = s.exists() && s.getLong("dayKey") != null ? s.getLong("dayKey") : 0;
            int access = s.exists() && storedDay == day && s.getLong("accessCount") != null
                ? s.getLong("accessCount").intValue() : 0;
            int sl = s.exists() && storedDay == day && s.getLong("slCount") != null
                ? s.getLong("slCount").intValue() : 0;
            long version = s.exists() && s.getLong("version") != null
                ? s.getLong("version") : 0;
            // Filled before the cap check, so a run that writes nothing still yields the current
            // server values for the cache.
            committed[0] = access; committed[1] = sl; committed[2] = (int) version;
            // At the cap nothing is written, yet the report is still dequeued below. For example,
            // sl 3 with 1 pending ends as cached 3 and pending 0.
            if (sl >= MAX_SL) return null;
            Map<String, Object> next = new HashMap<>();
            next.put("dayKey", day);
            next.put("accessCount", (long) access);
            next.put("slCount", sl + 1L);
            next.put("version", version + 1L);
            next.put("updatedAt", FieldValue.serverTimestamp());
            next.put("lastSlSource", src);
            tx.set(doc, next);
            committed[0] = access; committed[1] = sl + 1; committed[2] = (int) (version + 1);
            return null;
          }), 40, TimeUnit.SECONDS);
          store(ctx, true, day, committed[0], committed[1], committed[2]);
          synchronized (AccountGate.class) {
            // The decrement shares a lock with reportSl's increment, so concurrent reports are not
            // lost. Math.max keeps the count at or above 0 even if clear() removed it.
            prefs(ctx).edit().putInt("ag_pending_sl", Math.max(0,
              prefs(ctx).getInt("ag_pending_sl", 0) - 1)).apply();
          }
        } catch (Exception ignored) {
          // Keep the count pending and retry from the listener/refresh paths.
          return;
        }
      }
    } finally {
      // The flag resets on every exit path, including early returns and failures, so later calls
      // can flush again.
      synchronized (AccountGate.class) { flushing = false; }
    }
  }
}
