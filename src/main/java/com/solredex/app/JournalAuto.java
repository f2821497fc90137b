package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.solredex.app.JournalStore.Item;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Journal auto-entry: each gate session writes ONE journal item
 *  automatically — direction, an automatic checklist snapshot, and RR/result.
 *  Idempotent by construction: the item id is "g" + the gate session's key,
 *  so repeated syncs converge on the same single document. Best-effort and
 *  silent; a journal write is not guaranteed. */
final class JournalAuto {

    /**
     * Called on the sync worker thread, not the main thread.
     */
    interface Done { void changed(); }
    static final String NO_PAIR = "UNSET";
    private static boolean running;

    private JournalAuto() {}

    /** Deterministic journal id for a gate session — idempotence rests on it. */
    static String journalId(String gateSessionId) { return "g" + gateSessionId; }

    /** Maps a gate session result to the journal's: TP → WIN, SL → LOSS,
     *  BE → BE, anything else OPEN. */
    static String mapResult(String sessionResult) {
        // A null result throws NullPointerException here; inside sync() that ends the run
        // silently.
        switch (sessionResult) {
            case "TP": return "WIN";
            case "SL": return "LOSS";
            case "BE": return "BE";
            default: return "OPEN";
        }
    }

    /** Sync gate sessions → journal auto-entries. Background thread;
     *  {@link Done#changed()} fires once iff anything was created or updated.
     *  Only sessions since the first run (minus a minute) are considered, at
     *  most 30 per run. */
    static void sync(Context ctx, Done done) {
        Context app = ctx.getApplicationContext();
        if (!JournalStore.available(app)) return;
        synchronized (JournalAuto.class) {
            if (running) return;
            running = true;
        }
        new Thread(() -> {
            boolean changed = false;
            try {
                changed = run(app);
            } catch (Exception ignored) {
                // Best-effort like the rest of the sync path.
            } finally {
                synchronized (JournalAuto.class) { running = false; }
            }
            if (changed && done != null) done.changed();
        }).start();
    }

    private static boolean run(Context app) {
        SharedPreferences p = GateStore.prefs(app);
        long since = p.getLong("journal_auto_since", 0);
        if (since == 0) {
            // The first run only covers sessions from a minute before now, so older history never
            // gets auto-entries.
            since = System.currentTimeMillis() - 60_000L;   // one minute grace
            p.edit().putLong("journal_auto_since", since).apply();
        }
        int budget = 30;
        boolean changed = false;
        for (String[] h : GateStore.getHistory(app)) {   // newest first
            long key;
            try {
                key = Long.parseLong(h[0]);
            } catch (NumberFormatException e) {
                continue;                                 // row without a numeric key
            }
            // Relies on newest-first order: the first row older than since ends the scan.
            if (key < since) break;                       // history only gets older
            String status = mapResult(h[6]);
            String sessionKey = "session_journal_" + h[0];
            String resKey = "session_journal_res_" + h[0];
            String existing = p.getString(sessionKey, "");
            boolean settled = !existing.isEmpty()
                    && (status.equals(p.getString(resKey, "OPEN")) || "OPEN".equals(status));
            // At most 30 sessions with work left are handled per run; later ones wait for the
            // next sync. Settled rows cost nothing.
            if (!settled && budget-- <= 0) break;
            // A failed create leaves no mapping, so the next sync tries again with the same id.
            if (existing.isEmpty()) {
                if (create(app, h, status)) {
                    p.edit().putString(sessionKey, journalId(h[0])).putString(resKey, status).apply();
                    changed = true;
                }
            } else if (!settled) {
                // Resolved after the first sync that saw it still open.
                Item item = loadOne(app, existing);
                if (item == null) continue;   // remote read failed — retry next sync
                if ("OPEN".equals(item.result)) {   // never overwrite a user's manual edit
                    item.result = status;
                    if (!save(app, item)) continue;
                    changed = true;
                }
                // Recorded even when a manual edit was kept, so the same result is not checked
                // again.
                p.edit().putString(resKey, status).apply();
            }
        }
        return changed;
    }

    private static boolean create(Context app, String[] h, String status) {
        Item it = new Item();
        it.id = journalId(h[0]);
        try {
            ZonedDateTime z = Instant.ofEpochMilli(Long.parseLong(h[0]))
                    .atZone(GateStore.zone());
            it.date = z.toLocalDate().toString();
            it.time = String.format(Locale.US, "%02d:%02d", z.getHour(), z.getMinute());
        } catch (Exception e) {
            return false;
        }
        it.pair = NO_PAIR;   // no pair known yet
        // Anything other than "SELL", including an empty value, becomes BUY.
        it.direction = "SELL".equals(h[1]) ? "SELL" : "BUY";
        it.rr = h[4];
        it.result = status;
        it.gateSessionId = h[0];
        List<String> checked = new ArrayList<>();
        for (String[] item : GateStore.getCustomItems(app)) {
            // A substring test: a checklist name that appears inside another name in h[5] also
            // counts as checked.
            if (h[5].contains(item[1])) checked.add(item[1]);
        }
        it.checklistVersion = JournalStore.checklistVersion(app);
        it.checklist = JournalStore.checklistSnapshot(app, checked);
        return save(app, it);
    }

    private static boolean save(Context app, Item it) {
        boolean[] ok = {false};
        CountDownLatch lock = new CountDownLatch(1);
        JournalStore.save(app, it, false, null, null, (item, e) -> {
            ok[0] = (e == null);
            lock.countDown();
        });
        try {
            // If the wait times out or is interrupted, ok stays false and the save counts as
            // failed.
            lock.await(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        return ok[0];
    }

    private static Item loadOne(Context app, String id) {
        Item[] out = {null};
        CountDownLatch lock = new CountDownLatch(1);
        JournalStore.loadOne(app, id, (item, e) -> {
            out[0] = item;
            lock.countDown();
        });
        try {
            lock.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        // Null after a timeout or a failed read; the caller skips and retries later.
        return out[0];
    }
}
