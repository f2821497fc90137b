/*
 * Keeps a user's weekly lock schedule in a Firestore document under the signed-in user and mirrors
 * the last server copy as JSON in shared preferences, tagged with the owning uid. It estimates
 * server time from a token-derived anchor plus elapsed realtime. sync runs on a worker thread: it
 * calibrates the clock, reads the document from the server only, and stores state "ok" or "none".
 * Readers such as cached, effectiveWeek and remainingMs look only at that cache and anchor. save
 * writes a new schedule in a transaction that queues it as pending from the next UTC midnight,
 * then calls sync to refresh the cache.
 */
package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keamanan jadwal kunci: jadwal disimpan di Firestore, waktu server di-anchor dari token
 * {@link AuthManager#serverTimeFromToken}, dan salinan per-user di-cache di SharedPreferences.
 */
public final class ScheduleSecurity {

  /**
   * Fourteen days in milliseconds (14 × 24 × 60 × 60 × 1000 = 1,209,600,000), added to the stored
   * update time to get the earliest next edit.
   */
  public static final long COOLDOWN_MS = 14L * 24 * 60 * 60 * 1000;
  private static final long DAY_MS = 86400000L;
  /**
   * Created lazily by firestore() under the class lock and reused by every later sync and save.
   */
  private static FirebaseFirestore db;
  /**
   * Incremented before each sync thread starts and decremented when that thread finishes, so a
   * value above zero means at least one sync is in flight.
   */
  private static final AtomicInteger syncing = new AtomicInteger();   // sync yang sedang jalan
  /**
   * Elapsed-realtime stamp of the latest sync start, -1 until the first; attemptedRecently treats
   * the following 20 seconds as recent.
   */
  private static long lastAttemptElapsed = -1L;
  /**
   * Elapsed-realtime stamp of the latest successful server read, -1 until then; syncedRecently
   * uses a 30-second window after it.
   */
  private static long lastSyncElapsed = -1L;

  private ScheduleSecurity() {}

  /**
   * sync, save and state all stop early when this is false.
   */
  public static boolean available(Context context) {
    return AuthManager.isConfigured(context) && AuthManager.isSignedIn(context);
  }

  private static SharedPreferences prefs(Context c) {
    return GateStore.prefs(c);
  }

  /**
   * synchronized because sync and save each call this from their own worker thread, and they must
   * share one instance.
   */
  static synchronized FirebaseFirestore firestore(Context c) {
    if (db == null) {
      db = FirebaseFirestore.getInstance();
      // Dev-only hook for local Firestore emulator.
      if (emulatorOn(c)) {
        try { db.useEmulator("10.0.2.2", 8080); } catch (Exception ignored) {}
      }
    }
    return db;
  }

  private static boolean emulatorOn(Context c) {
    // Emulator selalu nonaktif.
    return false;
  }

  private static String baseUrl(Context c) {
    return emulatorOn(c) ? "http://10.0.2.2:8080/" : "https://firestore.googleapis.com/";
  }

  /**
   * Returns -1 when the setting is absent; serverNow compares this with the value saved at
   * anchoring, so an anchor from an earlier boot, whose elapsed-realtime base has restarted, is
   * rejected.
   */
  private static int bootCount(Context c) {
    return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  }

  /** "Server now" = (jam server dari token + waktu berjalan sejak di-anchor), anti bebas-lepas via
   * ganti jam. Butuh clock sudah pernah di-anchor sejak boot ini; kalau belum, kembali -1. */
  public static long serverNow(Context c) {
    SharedPreferences p = prefs(c);
    long serverAt = p.getLong("sec_anchor_server", 0L);
    long elapsedAt = p.getLong("sec_anchor_elapsed", 0L);
    int boot = p.getInt("sec_anchor_boot", -2);
    long now = SystemClock.elapsedRealtime();
    // Returns -1 if never anchored, anchored in another boot (the -2 default never equals a real
    // count or the -1 fallback), or if elapsed time is behind the anchor. Example: anchor
    // 1,000,000 at elapsed 5,000, now elapsed 8,000, gives 1,003,000.
    if (serverAt <= 0 || boot != bootCount(c) || now < elapsedAt) return -1;
    return serverAt + (now - elapsedAt);
  }

  /** Kalibrasi jam server dari token AuthManager. */
  static boolean syncClock(Context c) {
    // Elapsed time is sampled on both sides of the token call so the round trip can be measured.
    long elapsedBefore = SystemClock.elapsedRealtime();
    long serverTime = AuthManager.serverTimeFromToken(c);
    long elapsedAfter = SystemClock.elapsedRealtime();
    // On failure the previous anchor is kept; sync then reports "offline" and save stops.
    if (serverTime <= 0) return false;
    long rtt = elapsedAfter - elapsedBefore;
    // Adds half the round trip, treating the server reading as taken midway: token time 1,000,000
    // with a 400 ms call anchors 1,000,200 at elapsedAfter.
    prefs(c).edit().putLong("sec_anchor_server", serverTime + rtt / 2)
        .putLong("sec_anchor_elapsed", elapsedAfter)
        .putInt("sec_anchor_boot", bootCount(c)).apply();
    return true;
  }

  private static String uid(Context c) {
    return AuthManager.uid(c);
  }

  /** "ok" | "none" | "" (belum login, cache milik akun lain, atau belum pernah sinkron). */
  public static String state(Context c) {
    if (!available(c)) return "";
    // Scope ke uid aktif: cache milik akun lain tidak boleh kebaca sebagai jadwal milik user ini.
    if (!uid(c).equals(prefs(c).getString("sec_uid", ""))) return "";
    // Failed syncs never write this key, so it keeps the last successful outcome.
    return prefs(c).getString("sec_state", "");
  }

  /**
   * Per-day flag plus from/to hours for seven indexes; both parsers reduce hours with floorMod 24,
   * so 25 becomes 1 and -1 becomes 23.
   */
  public static final class Week {
    public final boolean[] on = new boolean[7];
    public final int[] from = new int[7];
    public final int[] to = new int[7];
    public Week copy() {
      Week c = new Week();
      System.arraycopy(on, 0, c.on, 0, 7);
      System.arraycopy(from, 0, c.from, 0, 7);
      System.arraycopy(to, 0, c.to, 0, 7);
      return c;
    }
    /**
     * Hours of days that are off are ignored, so weeks that differ only there compare equal.
     */
    public boolean sameAs(Week o) {
      if (o == null) return false;
      for (int i = 0; i < 7; i++) {
        if (on[i] != o.on[i]) return false;
        if (on[i] && (from[i] != o.from[i] || to[i] != o.to[i])) return false;
      }
      return true;
    }
    public boolean anyOn() {
      for (boolean b : on) if (b) return true;
      return false;
    }

    JSONObject toJson() throws Exception {
      JSONObject o = new JSONObject();
      JSONArray a = new JSONArray();
      JSONArray f = new JSONArray();
      JSONArray t = new JSONArray();
      for (int i = 0; i < 7; i++) { a.put(on[i]); f.put(from[i]); t.put(to[i]); }
      return o.put("on", a).put("from", f).put("to", t);
    }
    /**
     * Throws when an array is missing or shorter than seven; cached() catches that and returns
     * null.
     */
    static Week fromJson(JSONObject o) throws Exception {
      Week w = new Week();
      JSONArray a = o.getJSONArray("on");
      JSONArray f = o.getJSONArray("from");
      JSONArray t = o.getJSONArray("to");
      for (int i = 0; i < 7; i++) {
        w.on[i] = a.getBoolean(i);
        w.from[i] = Math.floorMod(f.getInt(i), 24);
        w.to[i] = Math.floorMod(t.getInt(i), 24);
      }
      return w;
    }

    /**
     * Hours are widened to long because Firestore stores integers as 64-bit; fromMap accepts any
     * Number back.
     */
    Map<String, Object> toMap() {
      Map<String, Object> m = new HashMap<>();
      List<Boolean> a = new ArrayList<>();
      List<Long> f = new ArrayList<>();
      List<Long> t = new ArrayList<>();
      for (int i = 0; i < 7; i++) { a.add(on[i]); f.add((long) from[i]); t.add((long) to[i]); }
      m.put("on", a); m.put("from", f); m.put("to", t);
      return m;
    }
    @SuppressWarnings("unchecked")
    static Week fromMap(Object v) {
      Map<String, Object> m = (Map<String, Object>) v;
      List<Object> a = (List<Object>) m.get("on");
      List<Object> f = (List<Object>) m.get("from");
      List<Object> t = (List<Object>) m.get("to");
      Week w = new Week();
      for (int i = 0; i < 7; i++) {
        w.on[i] = Boolean.TRUE.equals(a.get(i));
        w.from[i] = Math.floorMod(((Number) f.get(i)).intValue(), 24);
        w.to[i] = Math.floorMod(((Number) t.get(i)).intValue(), 24);
      }
      return w;
    }
  }

  /**
   * pending is null when no change is queued, and pendingEffectiveAt then stays 0; both time
   * fields are epoch milliseconds.
   */
  public static final class Doc {
    public Week active;
    public Week pending;
    public long pendingEffectiveAt;
    public long version;
    public long updatedAt;
    public String timezone = "";
  }

  /**
   * Yields a Doc only while state() is "ok" for the current uid; any parse failure, including an
   * empty stored string, gives null, which the readers below treat as no schedule.
   */
  public static Doc cached(Context c) {
    if (!"ok".equals(state(c))) return null;
    try {
      JSONObject o = new JSONObject(prefs(c).getString("sec_json", ""));
      Doc d = new Doc();
      d.active = Week.fromJson(o.getJSONObject("active"));
      // store writes JSON null when nothing is queued; isNull is also true for an absent key.
      if (!o.isNull("pending")) {
        JSONObject p = o.getJSONObject("pending");
        d.pending = Week.fromJson(p.getJSONObject("schedule"));
        d.pendingEffectiveAt = p.getLong("effectiveAt");
      }
      d.version = o.getLong("version");
      d.updatedAt = o.getLong("updatedAt");
      d.timezone = o.optString("tz", "");
      return d;
    } catch (Exception e) { return null; }
  }

  /**
   * Always records the current uid and state, so state() accepts the cache only for this account;
   * with d null (state "none") the old JSON stays but cached() ignores it.
   */
  private static void store(Context c, String state, Doc d) {
    SharedPreferences.Editor ed = prefs(c).edit().putString("sec_uid", uid(c)).putString("sec_state", state);
    if (d != null) {
      try {
        JSONObject o = new JSONObject().put("active", d.active.toJson())
            .put("version", d.version).put("updatedAt", d.updatedAt).put("tz", d.timezone);
        if (d.pending != null) {
          o.put("pending", new JSONObject().put("schedule", d.pending.toJson())
              .put("effectiveAt", d.pendingEffectiveAt));
        } else {
          o.put("pending", JSONObject.NULL);
        }
        ed.putString("sec_json", o.toString());
      } catch (Exception ignored) {}
    }
    ed.apply();
  }

  public static void clear(Context c) {
    prefs(c).edit().remove("sec_uid").remove("sec_state").remove("sec_json").remove("sec_error").apply();
  }

  /** Jadwal yang sedang berlaku: pending bila waktu server sudah mencapai effectiveAt-nya,
   * selain itu active. */
  public static Week effectiveWeek(Context c) {
    Doc d = cached(c);
    if (d == null) return null;
    long now = serverNow(c);
    // A negative now means no valid anchor, so the pending week is held back until the clock is
    // calibrated in this boot; at exactly effectiveAt it already applies.
    if (d.pending != null && now >= 0 && now >= d.pendingEffectiveAt) return d.pending;
    return d.active;
  }

  /** Jadwal paling baru: pending bila ada, selain itu active. */
  public static Week latestWeek(Context c) {
    Doc d = cached(c);
    if (d == null) return null;
    return d.pending != null ? d.pending : d.active;
  }

  /** Waktu paling awal edit berikutnya diizinkan. */
  public static long changeAllowedAt(Context c) {
    Doc d = cached(c);
    // 0 when nothing is cached; updatedAt 1,000,000,000,000 gives 1,001,209,600,000.
    return d == null ? 0 : d.updatedAt + COOLDOWN_MS;
  }

  public static long remainingMs(Context c) {
    Doc d = cached(c);
    // Long.MAX_VALUE marks unknown (no cache or no anchor); zero or below means the cooldown has
    // passed, and save retries a denial in both cases.
    if (d == null) return Long.MAX_VALUE;
    long now = serverNow(c);
    if (now < 0) return Long.MAX_VALUE; // jam server belum di-anchor
    return d.updatedAt + COOLDOWN_MS - now;
  }

  public static boolean attemptedRecently() {
    return syncing.get() > 0 || (lastAttemptElapsed >= 0 && SystemClock.elapsedRealtime() - lastAttemptElapsed < 20_000L);
  }

  public static boolean syncing() { return syncing.get() > 0; }

  public static boolean syncedRecently(Context c) {
    // Also requires a currently valid anchor, not just a recent successful read.
    return lastSyncElapsed >= 0 && SystemClock.elapsedRealtime() - lastSyncElapsed < 30_000L
        && serverNow(c) >= 0;
  }

  /**
   * Hasil sync/save: null = berhasil, selain itu kode status. Dipanggil dari thread latar.
   */
  public interface Callback { void done(String state); }

  /** Tarik jadwal dari server, kalibrasi-waktu dulu. */
  public static void sync(Context context, Callback callback) {
    // Application context so the worker thread does not hold on to an activity.
    Context c = context.getApplicationContext();
    // The signed-out answer comes synchronously on the caller's thread, with no worker started.
    if (!available(c)) { if (callback != null) callback.done("signed-out"); return; }
    // syncing counts overlapping syncs; the elapsed stamps are plain statics shared with the
    // worker thread.
    syncing.incrementAndGet();
    lastAttemptElapsed = SystemClock.elapsedRealtime();
    new Thread(() -> {
      // A failed calibration does not stop the read; a successful read then reports "offline"
      // instead of null.
      boolean clockOk = syncClock(c);
      String result;
      try {
        DocumentReference ref = firestore(c).collection("users").document(uid(c))
            .collection("security").document("lockSchedule");
        // Server-only: cache lokal Firestore tidak dipakai.
        DocumentSnapshot snap = Tasks.await(ref.get(Source.SERVER), 15, TimeUnit.SECONDS);
        if (!snap.exists()) {
          // No document means no schedule; state "none" makes cached() return null.
          store(c, "none", null);
        } else {
          store(c, "ok", parse(snap));
        }
        result = null;
        prefs(c).edit().remove("sec_error").apply();
        lastSyncElapsed = SystemClock.elapsedRealtime();
        if (!clockOk) result = "offline";
      } catch (Exception e) {
        String code = errorCode(e);
        result = "denied".equals(code) ? "setup" : code; // permission-denied dilaporkan sebagai "setup".
        // Only sec_error changes on failure, so readers keep the last good cache.
        prefs(c).edit().putString("sec_error", result).apply();
      }
      // Decremented before the callback, so syncing() inside it no longer counts this sync.
      syncing.decrementAndGet();
      if (callback != null) callback.done(result);
    }).start();
  }

  /**
   * Throws if active is missing or malformed or effectiveAt is not a Timestamp. Defaults: version
   * 1, update time 0 (which puts the cooldown already in the past), timezone "".
   */
  private static Doc parse(DocumentSnapshot snap) {
    Doc d = new Doc();
    d.active = Week.fromMap(snap.get("active"));
    Object p = snap.get("pending");
    // A null or absent pending field is not a Map, so d.pending stays null.
    if (p instanceof Map) {
      @SuppressWarnings("unchecked") Map<String, Object> pm = (Map<String, Object>) p;
      d.pending = Week.fromMap(pm.get("schedule"));
      d.pendingEffectiveAt = ((Timestamp) pm.get("effectiveAt")).toDate().getTime();
    }
    Long v = snap.getLong("scheduleVersion");
    d.version = v == null ? 1 : v;
    Timestamp t = snap.getTimestamp("scheduleUpdatedAt");
    d.updatedAt = t == null ? 0 : t.toDate().getTime();
    String tz = snap.getString("timezone");
    d.timezone = tz == null ? "" : tz;
    return d;
  }

  /**
   * Walks the cause chain because Tasks.await wraps task failures in ExecutionException; an
   * ExecutionException around PERMISSION_DENIED gives "denied", and any unrecognised chain gives
   * "offline".
   */
  static String errorCode(Throwable throwable) {
    Throwable current = throwable;
    while (current != null) {
      if (current instanceof FirebaseFirestoreException) {
        FirebaseFirestoreException.Code code = ((FirebaseFirestoreException) current).getCode();
        switch (code) {
          case PERMISSION_DENIED: return "denied";
          case NOT_FOUND:
          case FAILED_PRECONDITION:
          case UNIMPLEMENTED: return "setup";
          default: return "offline";
        }
      }
      if (current instanceof TimeoutException) return "offline";
      current = current.getCause();
    }
    return "offline";
  }

  /** Awal hari (UTC) berikutnya setelah serverNowMs. */
  static long nextEffectiveAt(long serverNowMs) {
    // Integer division floors to the UTC day start: 90,000,000 gives 86,400,000 and then
    // 172,800,000; an input exactly at midnight still moves to the following midnight.
    long todayStart = (serverNowMs / DAY_MS) * DAY_MS;
    return todayStart + DAY_MS;
  }

  /**
   * Simpan edit jadwal lewat transaksi Firestore (dokumen jadwal + log) di background.
   * Callback: null = berhasil | "signed-out" | "denied" | "offline" | "setup".
   */
  public static void save(Context context, Week newWeek, Callback callback) {
    Context c = context.getApplicationContext();
    // Unlike sync, callback is dereferenced unconditionally here, so it must be non-null.
    if (!available(c)) { callback.done("signed-out"); return; }
    new Thread(() -> {
      String result = null;
      // At most two attempts; the second runs only after a denial while the local cooldown reads
      // as passed or unknown, and it re-anchors the clock first.
      for (int attempt = 0; attempt < 2; attempt++) {
        // effectiveAt is derived from the anchor, so a failed calibration ends the save with
        // "offline".
        if (!syncClock(c)) { result = "offline"; break; }
        long serverNow = serverNow(c);
        try {
          DocumentReference ref = firestore(c).collection("users").document(uid(c))
              .collection("security").document("lockSchedule");
          DocumentReference logRef = firestore(c).collection("users").document(uid(c))
              .collection("scheduleLog").document();
          String tz = ZoneId.systemDefault().getId();
          long effectiveAt = nextEffectiveAt(serverNow);
          // Firestore may rerun this function on contention, so it reads only through tx and
          // builds its writes from captured values.
          Tasks.await(firestore(c).runTransaction(tx -> {
            DocumentSnapshot snap = tx.get(ref);
            Map<String, Object> update = new HashMap<>();
            Map<String, Object> log = new HashMap<>();
            log.put("at", FieldValue.serverTimestamp());
            log.put("timezone", tz);
            log.put("uid", uid(c));
            log.put("newSchedule", newWeek.toMap());
            // A first schedule becomes active at once with version 1 and nothing pending.
            if (!snap.exists()) {
              update.put("active", newWeek.toMap());
              update.put("pending", null);
              update.put("scheduleVersion", 1L);
              log.put("version", 1L); log.put("oldSchedule", null);
            } else {
              Doc doc = parse(snap);
              // The latest week becomes active, so a queued week that had not reached its
              // effectiveAt takes effect now, while the new week waits for the next UTC midnight.
              Week oldActive = doc.pending != null ? doc.pending : doc.active;
              Map<String, Object> pending = new HashMap<>();
              pending.put("schedule", newWeek.toMap());
              pending.put("effectiveAt", new Timestamp(new Date(effectiveAt)));
              update.put("active", oldActive.toMap());
              update.put("pending", pending);
              update.put("scheduleVersion", doc.version + 1);
              log.put("version", doc.version + 1);
              log.put("oldSchedule", oldActive.toMap());
            }
            // Server timestamp, so the cooldown is measured from server time and not the device
            // clock.
            update.put("scheduleUpdatedAt", FieldValue.serverTimestamp());
            update.put("timezone", tz);
            // set replaces the whole document, so fields absent from update are dropped.
            tx.set(ref, update);
            tx.set(logRef, log);
            return "ok";
          }), 20, TimeUnit.SECONDS);
          result = null;
          break;
        } catch (Exception e) {
          result = errorCode(e);
          // Ulangi bila permission-denied saat cooldown lokal sudah lewat atau belum diketahui.
          if ("denied".equals(result) && (remainingMs(c) <= 0 || remainingMs(c) == Long.MAX_VALUE)) continue;
          break;
        }
      }
      if (result == null) {
        // Sukses -> sync balik di latar biar prefs & UI sinkron dgn server.
        sync(c, status -> callback.done(null));
      } else {
        callback.done(result);
      }
    }).start();
  }
}
