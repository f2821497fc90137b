package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.solredex.app.JournalStore.Check;
import com.solredex.app.JournalStore.Item;
import com.solredex.app.JournalStore.Page;
import com.solredex.app.JournalStore.Summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Journal demo mode: a device-local mock of JournalStore's CRUD, kept in
 *  prefs, so the Journal can be explored without Firebase. Images never exist
 *  (entryImageUrl/resultImageUrl stay null); a month is one newest-first page.
 *
 *  The 5-item demo QUOTA is sticky: every new save is counted, deletions do
 *  not give it back, and once it is spent a permanent over marker is set.
 *  wipe() removes the demo items and sets the same marker. */
final class JournalDemo {

    private JournalDemo() {}

    static final int QUOTA = 5;

    /**
     * Checklists and optional prices are stored in this single JSON string.
     */
    private static final String K_ITEMS = "demo_journal_items";   // JSON array
    private static final String K_USED = "demo_journal_used";     // int — quota count
    private static final String K_OVER = "demo_journal_over";     // boolean marker

    private static SharedPreferences p(Context ctx) { return GateStore.prefs(ctx); }

    static boolean available(Context ctx) { return !over(ctx); }

    static boolean over(Context ctx) { return p(ctx).getBoolean(K_OVER, false); }

    /** Saves counted against the quota, capped at QUOTA. */
    static int used(Context ctx) {
        // The stored count is capped here, so callers never see more than QUOTA.
        return Math.min(QUOTA, p(ctx).getInt(K_USED, 0));
    }

    static synchronized List<Item> all(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(p(ctx).getString(K_ITEMS, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    private static void store(Context ctx, List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items) arr.put(toJson(it));
        } catch (Exception ignored) {}
        p(ctx).edit().putString(K_ITEMS, arr.toString()).apply();
    }

    /** Delete the demo data and mark the demo over. The quota counter is
     *  kept (sticky). */
    static synchronized void wipe(Context ctx) {
        p(ctx).edit().remove(K_ITEMS).putBoolean(K_OVER, true).apply();
    }

    static synchronized Item find(Context ctx, String id) {
        for (Item it : all(ctx)) if (it.id.equals(id)) return it;
        return null;
    }

    /** Null on success, "quota" when the demo is over or the 5-save quota is
     *  spent. Updates keep their id and createdAt and don't count. */
    static synchronized String save(Context ctx, Item it) {
        // Once over, even updates to existing items are refused.
        if (over(ctx)) return "quota";
        List<Item> items = all(ctx);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(it.id)) {
                it.createdAt = items.get(i).createdAt;
                items.set(i, it);
                store(ctx, items);
                return null;
            }
        }
        // The sixth new save wipes everything and ends the demo, while updates still work until
        // then.
        if (p(ctx).getInt(K_USED, 0) >= QUOTA) {
            wipe(ctx);   // quota spent: the demo is over
            return "quota";
        }
        it.createdAt = System.currentTimeMillis();
        it.entryImageUrl = null;
        it.resultImageUrl = null;
        items.add(it);
        store(ctx, items);
        // Counted only after the item is stored; delete never lowers the count.
        p(ctx).edit().putInt(K_USED, p(ctx).getInt(K_USED, 0) + 1).apply();
        return null;
    }

    static synchronized void delete(Context ctx, String id) {
        List<Item> items = all(ctx);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) { items.remove(i); break; }
        }
        store(ctx, items);   // quota counter untouched (sticky)
    }

    static Summary summary(Context ctx, String yyyyMm) {
        Summary s = new Summary();
        // Each item is added with weight 1 to the monthly summary.
        for (Item it : all(ctx)) if (it.monthKey().equals(yyyyMm)) s.add(it, 1);
        return s;
    }

    static Page page(Context ctx, String yyyyMm) {
        List<Item> m = new ArrayList<>();
        for (Item it : all(ctx)) if (it.monthKey().equals(yyyyMm)) m.add(it);
        // Sorted as a "dateTtime" string, newest first. This only orders correctly for zero-padded
        // ISO date and HH:mm time.
        Collections.sort(m, (x, y) ->
                (y.date + "T" + y.time).compareTo(x.date + "T" + x.time));
        Page pg = new Page();
        pg.items.addAll(m);   // the whole month fits on one page
        pg.more = false;
        return pg;
    }

    // ---- JSON round trip (prefs persist demo entries across restarts) -------

    private static JSONObject toJson(Item it) throws Exception {
        // A null rr is stored as "", so after reloading it comes back as an empty string, not
        // null.
        JSONObject o = new JSONObject()
                .put("id", it.id).put("date", it.date).put("time", it.time)
                .put("pair", it.pair).put("direction", it.direction)
                .put("rr", it.rr == null ? "" : it.rr)
                .put("result", it.result)
                .put("checklistVersion", it.checklistVersion)
                .put("timezone", it.timezone)
                .put("createdAt", it.createdAt);
        if (it.sl != null) o.put("sl", it.sl);
        if (it.tp != null) o.put("tp", it.tp);
        if (it.entryPrice != null) o.put("entryPrice", it.entryPrice);
        if (it.exitPrice != null) o.put("exitPrice", it.exitPrice);
        if (it.gateSessionId != null) o.put("gateSessionId", it.gateSessionId);
        JSONArray arr = new JSONArray();
        for (Check c : it.checklist) {
            arr.put(new JSONObject().put("name", c.name)
                    .put("required", c.required).put("checked", c.checked));
        }
        o.put("checklist", arr);
        return o;
    }

    private static Item fromJson(JSONObject o) throws Exception {
        Item it = new Item();
        it.id = o.optString("id");
        it.date = o.optString("date");
        it.time = o.optString("time");
        it.pair = o.optString("pair");
        // Missing fields fall back to BUY and OPEN, the same defaults used elsewhere in the
        // journal.
        it.direction = o.optString("direction", "BUY");
        it.rr = o.optString("rr");
        it.result = o.optString("result", "OPEN");
        it.checklistVersion = o.optString("checklistVersion");
        it.timezone = o.optString("timezone");
        it.createdAt = o.optLong("createdAt");
        it.sl = o.has("sl") ? o.getDouble("sl") : null;
        it.tp = o.has("tp") ? o.getDouble("tp") : null;
        it.entryPrice = o.has("entryPrice") ? o.getDouble("entryPrice") : null;
        it.exitPrice = o.has("exitPrice") ? o.getDouble("exitPrice") : null;
        it.gateSessionId = o.has("gateSessionId") ? o.getString("gateSessionId") : null;
        JSONArray arr = o.optJSONArray("checklist");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            it.checklist.add(new Check(c.optString("name"),
                    c.optBoolean("required"), c.optBoolean("checked")));
        }
        return it;
    }
}
