package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Authenticated installation presence. This device/install reports in to
 *  users/{uid}/installations/{installId} (server-timestamped lastSeenAt) and
 *  files notable events to users/{uid}/installationLog. This is NOT a hard
 *  device cap: a second install may always appear, and nothing in this file
 *  blocks, signs out, or logs out another installation. Runs in the
 *  background, best-effort. */
public final class InstallationRegistry {

    /** App version reported with each installation row and log entry. */
    private static final String VERSION_NAME = "3.6-DEMO";
    /** Rewrite lastSeenAt at most once per this window; a version bump
     *  always writes. */
    private static final long TOUCH_AFTER_MS = 6L * 60L * 60L * 1000L;
    /** A gap this long since lastSeenAt files INSTALLATION_RECONNECTED. */
    private static final long RECONNECT_AFTER_MS = 24L * 60L * 60L * 1000L;
    /** Minimum interval between registration attempts in this process. */
    private static final long THROTTLE_MS = 5L * 60L * 1000L;
    /**
     * Elapsed-realtime of the last attempt; -1 means no attempt yet, or the last one failed, so
     * the throttle is skipped.
     */
    private static long lastRun = -1L;
    /**
     * Guarded by the class lock; keeps at most one registration thread alive at a time.
     */
    private static boolean running;

    private InstallationRegistry() {}

    private static SharedPreferences prefs(Context ctx) { return GateStore.prefs(ctx); }

    /** Stable per-install id: 16 random bytes as hex, generated once and kept
     *  in the app's private prefs. */
    public static String installationId(Context ctx) {
        String id = prefs(ctx).getString("install_id", "");
        // Anything other than exactly 32 lowercase hex characters, including the empty default, is
        // replaced with a fresh id.
        if (!id.matches("[0-9a-f]{32}")) {
            byte[] raw = new byte[16];
            new java.security.SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            // Each byte gives two hex digits, so 16 bytes make the 32 characters checked above.
            for (int i = 0; i < raw.length; i++) sb.append(String.format("%02x", raw[i]));
            id = sb.toString();
            prefs(ctx).edit().putString("install_id", id).apply();
        }
        return id;
    }

    /** The last installation event recorded on this device. */
    public static String lastEvent(Context ctx) {
        return prefs(ctx).getString("install_last_event", "");
    }

    /** Report this install in, on a background thread. Throttled (5 min
     *  in-process + 6h lastSeen freshness) and fully best-effort: a failure
     *  clears the throttle so a later call retries. */
    public static void register(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!ScheduleSecurity.available(app)) return;
        synchronized (InstallationRegistry.class) {
            if (running) return;
            // The check and the claim share one lock, so two callers can't both pass the throttle.
            if (lastRun >= 0L
                    && android.os.SystemClock.elapsedRealtime() - lastRun < THROTTLE_MS) return;
            running = true;
            // Stamped before the thread starts, so calls during the run and for 5 minutes after a
            // success return early.
            lastRun = android.os.SystemClock.elapsedRealtime();
        }
        new Thread(() -> {
            try {
                run(app);
            } catch (Exception e) {
                // Best-effort only; clearing lastRun lets the next call retry
                // without waiting out the throttle.
                lastRun = -1L;
                Log.i("InstTest", "register failed: " + ScheduleSecurity.errorCode(e));
            } finally {
                synchronized (InstallationRegistry.class) { running = false; }
            }
        }).start();
    }

    private static void run(Context ctx) throws Exception {
        String uid = AuthManager.uid(ctx);
        String installId = installationId(ctx);
        FirebaseFirestore db = ScheduleSecurity.firestore(ctx);
        DocumentReference account = db.collection("users").document(uid);
        DocumentReference inst = account.collection("installations").document(installId);

        // Read from the server, not the cache, so a cached row can't hide a missing one or give a
        // stale lastSeenAt.
        DocumentSnapshot snap = Tasks.await(
                inst.get(Source.SERVER), 15, TimeUnit.SECONDS);
        WriteBatch batch = db.batch();
        // A missing row means a first report: the row and its log entry go in one batch and commit
        // together.
        if (!snap.exists()) {
            // New installation row. If the account already has security state
            // (gate state and/or lock schedule) — or any other installation
            // rows — this is a new installation for an EXISTING account: log
            // that fact, but create the row either way.
            boolean existingAccount = !Tasks.await(
                    account.collection("installations").limit(1).get(Source.SERVER),
                    15, TimeUnit.SECONDS).isEmpty()
                    || Tasks.await(account.collection("security")
                            .document("gateState").get(Source.SERVER),
                            15, TimeUnit.SECONDS).exists()
                    || Tasks.await(account.collection("security")
                            .document("lockSchedule").get(Source.SERVER),
                            15, TimeUnit.SECONDS).exists();
            Map<String, Object> row = new HashMap<>();
            row.put("installationId", installId);
            row.put("createdAt", FieldValue.serverTimestamp());
            row.put("lastSeenAt", FieldValue.serverTimestamp());
            row.put("appVersion", VERSION_NAME);
            row.put("platform", "android");
            row.put("status", "active");
            batch.set(inst, row);
            String event = existingAccount ? "NEW_INSTALLATION_FOR_EXISTING_ACCOUNT"
                    : "INSTALLATION_CREATED";
            batch.set(account.collection("installationLog").document(),
                    logEntry(event, installId, VERSION_NAME, null, existingAccount));
            Tasks.await(batch.commit(), 20, TimeUnit.SECONDS);
            // Written only after the commit succeeds; a timeout or failure throws first and leaves
            // the stored event unchanged.
            prefs(ctx).edit().putString("install_last_event", event).apply();
            Log.i("InstTest", event + " id=" + installId + " uid=" + uid);
            return;
        }

        String storedVersion = snap.getString("appVersion");
        Timestamp lastSeenAt = snap.getTimestamp("lastSeenAt");
        // A row with no lastSeenAt counts as an endless gap, so it files RECONNECTED unless the
        // version changed. A lastSeenAt ahead of the trusted clock clamps to 0 and counts as
        // fresh.
        long gapMs = lastSeenAt == null ? Long.MAX_VALUE
                : Math.max(0L, AccountGate.trustedNow(ctx) - lastSeenAt.toDate().getTime());
        Map<String, Object> row = new HashMap<>();
        row.put("installationId", installId);
        // Rewritten as a whole with set(), so createdAt and status are copied from the snapshot or
        // they would be lost.
        row.put("createdAt", snap.getTimestamp("createdAt"));
        row.put("platform", "android");
        String status = snap.getString("status");
        // A row with no status is written back as "active".
        row.put("status", status == null ? "active" : status);
        row.put("appVersion", VERSION_NAME);
        row.put("lastSeenAt", FieldValue.serverTimestamp());

        String event = null;
        // A null stored version is not treated as a version change.
        if (storedVersion != null && !storedVersion.equals(VERSION_NAME)) {
            // Version bump wins over reconnect as the filed reason.
            event = "APP_VERSION_CHANGED";
            batch.set(account.collection("installationLog").document(),
                    logEntry(event, installId, VERSION_NAME, storedVersion, true));
        } else if (gapMs >= RECONNECT_AFTER_MS) {
            event = "INSTALLATION_RECONNECTED";
            batch.set(account.collection("installationLog").document(),
                    logEntry(event, installId, VERSION_NAME, null, true));
        } else if (gapMs < TOUCH_AFTER_MS) {
            // Fresh and same version — presence doesn't need rewriting.
            prefs(ctx).edit().putString("install_last_event", "SEEN").apply();
            return;
        } else {
            event = "SEEN";
        }
        batch.set(inst, row);
        Tasks.await(batch.commit(), 20, TimeUnit.SECONDS);
        prefs(ctx).edit().putString("install_last_event", event).apply();
        Log.i("InstTest", event + " id=" + installId
                + (storedVersion != null && !storedVersion.equals(VERSION_NAME)
                ? " " + storedVersion + "->" + VERSION_NAME : ""));
    }

    /** One installationLog entry: server timestamp, event, installationId,
     *  appVersion, previousVersion (only when known) and existingAccount. */
    private static Map<String, Object> logEntry(String event, String installId,
            String appVersion, String previousVersion, boolean existingAccount) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("at", FieldValue.serverTimestamp());
        entry.put("event", event);
        entry.put("installationId", installId);
        entry.put("appVersion", appVersion);
        if (previousVersion != null) entry.put("previousVersion", previousVersion);
        entry.put("existingAccount", existingAccount);
        return entry;
    }
}
