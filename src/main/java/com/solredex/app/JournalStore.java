/*
 * Keeps a signed-in user's trading journal entries, per-month result tallies, entry images and an
 * unfinished-entry draft. The public load, save and delete methods start a new thread, hand the
 * work to the local demo store and report through a Cb callback on that thread. The Firestore
 * routines store each entry at users/{uid}/journals/{id}, its images in an images subcollection
 * and the month tallies in monthlyReports/{yyyy-MM}. They change an entry and its tallies in one
 * transaction, so counts follow creates, edits, month moves and deletes. Images are downscaled and
 * JPEG-compressed under a byte cap, and the draft is kept as JSON in shared preferences under a
 * per-user key.
 */
package com.solredex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/** Trading journal store (Firestore paths plus a local demo store). */
public final class JournalStore {
    private JournalStore() {}

    /**
     * Uppercases with the US locale, then strips everything but A–Z and 0–9, so "eur/usd" and
     * "EUR-USD" both become "EURUSD". Null gives an empty key. This is the form written to the
     * pair field and used as a Summary.pairs key.
     */
    public static String pairKey(String value) {
        return value == null ? "" : value.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Result codes. Summary.add counts the first four under their own counters and anything else,
     * OPEN included, under open.
     */
    public static final String[] RESULTS = {
            "WIN", "LOSS", "BE", "CANCELLED", "OPEN"};
    /**
     * Page size of the month query. A full page sets Page.more.
     */
    public static final int PAGE = 25;
    /**
     * Cap on the JPEG bytes prepareImage may return. It returns null if six quality steps cannot
     * get under it.
     */
    static final int MAX_IMAGE_BYTES = 700_000;
    /**
     * Target longest side in pixels after sampling and scaling.
     */
    static final int MAX_IMAGE_SIDE = 1280;
    /** Sentinel passed as image bytes to delete the stored image. */
    public static final byte[] REMOVE = new byte[0];

    /**
     * One checklist row captured with an entry: its name, whether the checklist marks it required,
     * and whether the user ticked it.
     */
    public static final class Check {
        public String name;
        public boolean required;
        public boolean checked;

        public Check(String name, boolean required, boolean checked) {
            this.name = name;
            this.required = required;
            this.checked = checked;
        }
    }

    /**
     * A fresh entry defaults to BUY and OPEN. date must be yyyy-MM-dd and time an ISO local time,
     * because toMap parses both and a save fails on anything else. Null prices mean the value was
     * not given.
     */
    public static final class Item {
        public String id = "";
        public String date = "";
        public String time = "";
        public String pair = "";
        public String direction = "BUY";
        public String rr = "";
        public String result = "OPEN";
        public String checklistVersion = "";
        public List<Check> checklist = new ArrayList<>();
        public Double sl;
        public Double tp;
        public Double entryPrice;
        public Double exitPrice;
        public String entryImageUrl;
        public String resultImageUrl;
        public String gateSessionId;
        public String timezone = "";
        public long createdAt;

        /**
         * First seven characters of a yyyy-MM-dd date give yyyy-MM, the id of the month's summary
         * document. A shorter date gives "".
         */
        public String monthKey() {
            return date.length() >= 7 ? date.substring(0, 7) : "";
        }
    }

    /**
     * last is the final document of the page and is passed back as the after cursor for the next
     * page. more is set when the page came back full, so it can be true even when nothing follows.
     */
    public static final class Page {
        public final List<Item> items = new ArrayList<>();
        public DocumentSnapshot last;
        public boolean more;
    }

    /**
     * Tallies for one month. pairs is a TreeMap, so its keys iterate in sorted order.
     */
    public static final class Summary {
        public long total;
        public long win;
        public long loss;
        public long be;
        public long cancelled;
        public long open;
        public final Map<String, Long> pairs = new TreeMap<>();

        /**
         * delta is +1 when an entry is counted and -1 when it is uncounted. Every counter is
         * clamped to zero afterwards, and a pair whose count reaches zero or less is removed.
         * Example: with {EURUSD=1}, removing an EURUSD LOSS gives total 1→0, loss 0→-1→0 after
         * clamping, and EURUSD is dropped from the map.
         */
        void add(Item item, int delta) {
            total += delta;
            switch (item.result) {
                case "WIN": win += delta; break;
                case "LOSS": loss += delta; break;
                case "BE": be += delta; break;
                case "CANCELLED": cancelled += delta; break;
                default: open += delta; break;
            }
            // Normalised so stored pair names and raw user input count under the same key.
            String pair = pairKey(item.pair);
            long next = (pairs.containsKey(pair) ? pairs.get(pair) : 0L) + delta;
            if (next <= 0) pairs.remove(pair); else pairs.put(pair, next);
            total = Math.max(0, total);
            win = Math.max(0, win);
            loss = Math.max(0, loss);
            be = Math.max(0, be);
            cancelled = Math.max(0, cancelled);
            open = Math.max(0, open);
        }

        /**
         * Percentage of wins among wins plus losses; BE, cancelled and open entries are left out.
         * Example: 3 wins and 1 loss give 75.0. The value -1 means there were no decisive trades.
         */
        public double winRate() {
            long decisive = win + loss;
            return decisive == 0 ? -1.0 : 100.0 * win / decisive;
        }
    }

    /**
     * One-shot result callback. On failure the value is null and error holds the code from err.
     */
    public interface Cb<T> { void done(T value, String error); }

    public static boolean available(Context ctx) {
        return JournalDemo.available(ctx);
    }

    private static FirebaseFirestore db(Context ctx) {
        return ScheduleSecurity.firestore(ctx);
    }

    /**
     * All per-user data hangs under users/{uid}, using whatever AuthManager.uid reports for the
     * current user.
     */
    private static DocumentReference userDoc(Context ctx) {
        return db(ctx).collection("users").document(AuthManager.uid(ctx));
    }

    private static DocumentReference journalRef(Context ctx, String id) {
        return userDoc(ctx).collection("journals").document(id);
    }

    private static DocumentReference summaryRef(Context ctx, String month) {
        return userDoc(ctx).collection("monthlyReports").document(month);
    }

    /**
     * Turns an exception into the error-code string passed to callbacks.
     */
    private static String err(Throwable t) {
        return ScheduleSecurity.errorCode(t);
    }

    /**
     * "d" followed by the first 16 hex digits of a random UUID with its dashes removed, 17
     * characters in all.
     */
    public static String newId(Context ctx) {
        return "d" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * Fingerprint of the current custom checklist. Fields 1 and 2 of each row are joined by '|',
     * one line per row. CRC32 runs over the UTF-8 bytes, and the result is "c" plus eight
     * zero-padded lowercase hex digits. Renaming, reordering or flipping a required flag almost
     * always changes the result. An empty checklist hashes the empty string.
     */
    public static String checklistVersion(Context ctx) {
        StringBuilder builder = new StringBuilder();
        for (String[] row : GateStore.getCustomItems(ctx)) {
            builder.append(row[1]).append('|').append(row[2]).append('\n');
        }
        CRC32 crc = new CRC32();
        crc.update(builder.toString().getBytes(StandardCharsets.UTF_8));
        return "c" + String.format(Locale.US, "%08x", crc.getValue());
    }

    /**
     * row[1] is the name and row[2] equal to "1" marks it required. A row is ticked when its name
     * is in checkedNames, and null counts as nothing ticked. Rows with duplicate names all share
     * one ticked state.
     */
    public static List<Check> checklistSnapshot(Context ctx, Collection<String> checkedNames) {
        List<Check> checks = new ArrayList<>();
        for (String[] row : GateStore.getCustomItems(ctx)) {
            checks.add(new Check(row[1], "1".equals(row[2]),
                    checkedNames != null && checkedNames.contains(row[1])));
        }
        return checks;
    }

    /**
     * Firestore returns numbers as Long or Double, and both become Double. A missing or
     * non-numeric value becomes null.
     */
    private static Double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /**
     * Missing string fields become "" through str, except the image paths and gateSessionId, which
     * stay null. createdAt is 0 when the stored timestamp is absent. Non-map entries in
     * checklistSnapshot are skipped. required and checked are true only when stored as Boolean
     * true.
     */
    static Item parse(DocumentSnapshot s) {
        Item item = new Item();
        item.id = s.getId();
        item.date = str(s.getString("date"));
        item.time = str(s.getString("time"));
        item.pair = str(s.getString("pair"));
        item.direction = str(s.getString("direction"));
        item.rr = str(s.getString("rr"));
        item.sl = num(s.get("sl"));
        item.tp = num(s.get("tp"));
        item.entryPrice = num(s.get("entryPrice"));
        item.exitPrice = num(s.get("exitPrice"));
        item.result = str(s.getString("result"));
        item.checklistVersion = str(s.getString("checklistVersion"));
        item.entryImageUrl = s.getString("entryImageUrl");
        item.resultImageUrl = s.getString("resultImageUrl");
        item.gateSessionId = s.getString("gateSessionId");
        item.timezone = str(s.getString("timezone"));
        Timestamp ct = s.getTimestamp("createdAt");
        item.createdAt = ct != null ? ct.toDate().getTime() : 0L;
        Object snap = s.get("checklistSnapshot");
        if (snap instanceof List) {
            for (Object raw : (List<?>) snap) {
                if (!(raw instanceof Map)) continue;
                Map<?, ?> map = (Map<?, ?>) raw;
                item.checklist.add(new Check(str((String) map.get("name")),
                        Boolean.TRUE.equals(map.get("required")),
                        Boolean.TRUE.equals(map.get("checked"))));
            }
        }
        return item;
    }

    private static String str(String value) { return value == null ? "" : value; }

    /**
     * Builds the full entry document. Parsing date and time throws on malformed input, which
     * aborts the save transaction. entryAt is that wall-clock moment in GateStore's zone. The
     * timezone written is the current zone id, not item.timezone.
     */
    private static Map<String, Object> toMap(Context ctx, Item item, Object createdAt) {
        ZoneId zone = GateStore.zone();
        LocalDate date = LocalDate.parse(item.date);
        LocalTime time = LocalTime.parse(item.time);
        Instant entryAt = ZonedDateTime.of(date, time, zone).toInstant();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("journalId", item.id);
        map.put("userId", AuthManager.uid(ctx));
        map.put("date", item.date);
        map.put("year", (long) date.getYear());
        map.put("month", (long) date.getMonthValue());
        map.put("monthKey", item.date.substring(0, 7));
        // Zero-padded date, "T", then time, e.g. yyyy-MM-ddTHH:mm. Because every part is
        // fixed-width, string order equals time order, which the month range query in
        // loadPageRemote relies on.
        map.put("sortKey", item.date + "T" + item.time);
        map.put("time", item.time);
        map.put("entryAt", new Timestamp(Date.from(entryAt)));
        // Stored normalised, so summaries built from parsed documents use the same keys.
        map.put("pair", pairKey(item.pair));
        map.put("direction", item.direction);
        map.put("rr", item.rr == null ? "" : item.rr);
        map.put("sl", item.sl);
        map.put("tp", item.tp);
        map.put("entryPrice", item.entryPrice);
        map.put("exitPrice", item.exitPrice);
        map.put("result", item.result);
        map.put("checklistVersion", item.checklistVersion);
        List<Map<String, Object>> checklist = new ArrayList<>();
        for (Check check : item.checklist) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", check.name);
            row.put("required", check.required);
            row.put("checked", check.checked);
            checklist.add(row);
        }
        map.put("checklistSnapshot", checklist);
        map.put("entryImageUrl", item.entryImageUrl);
        map.put("resultImageUrl", item.resultImageUrl);
        map.put("gateSessionId", item.gateSessionId);
        map.put("timezone", zone.getId());
        // Either the value already stored or a server-timestamp placeholder, so edits keep the
        // original creation time.
        map.put("createdAt", createdAt);
        map.put("updatedAt", FieldValue.serverTimestamp());
        return map;
    }

    /**
     * A null or missing document yields an all-zero summary. pairs entries with non-numeric values
     * are skipped.
     */
    private static Summary parseSummary(DocumentSnapshot snapshot) {
        Summary summary = new Summary();
        if (snapshot == null || !snapshot.exists()) return summary;
        summary.total = lng(snapshot.getLong("total"));
        summary.win = lng(snapshot.getLong("win"));
        summary.loss = lng(snapshot.getLong("loss"));
        summary.be = lng(snapshot.getLong("be"));
        summary.cancelled = lng(snapshot.getLong("cancelled"));
        summary.open = lng(snapshot.getLong("open"));
        Object raw = snapshot.get("pairs");
        if (raw instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
                if (entry.getValue() instanceof Number) {
                    summary.pairs.put((String) entry.getKey(), ((Number) entry.getValue()).longValue());
                }
            }
        }
        return summary;
    }

    private static long lng(Long value) { return value == null ? 0 : value; }

    /**
     * txn.set replaces the whole document, so pairs removed by Summary.add also disappear from the
     * stored map.
     */
    private static Map<String, Object> summaryMap(String month, Summary summary) {
        Map<String, Object> map = new HashMap<>();
        map.put("monthKey", month);
        map.put("total", summary.total);
        map.put("win", summary.win);
        map.put("loss", summary.loss);
        map.put("be", summary.be);
        map.put("cancelled", summary.cancelled);
        map.put("open", summary.open);
        map.put("pairs", new HashMap<>(summary.pairs));
        map.put("updatedAt", FieldValue.serverTimestamp());
        return map;
    }

    /**
     * The application context avoids holding an Activity on the worker thread. The callback runs
     * on that new thread, so UI work must be posted back.
     */
    public static void loadSummary(Context ctx, String month, Cb<Summary> cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> cb.done(JournalDemo.summary(app, month), null)).start();
    }

    /**
     * Tasks.await blocks for up to 20 seconds and throws if called on the main thread. A timeout
     * or failure is reported as a null value with an error code.
     */
    private static void loadSummaryRemote(Context ctx, String month, Cb<Summary> cb) {
        try {
            cb.done(parseSummary(Tasks.await(summaryRef(ctx, month).get(),
                    20, TimeUnit.SECONDS)), null);
        } catch (Exception e) {
            cb.done(null, err(e));
        }
    }

    public static void loadPage(Context ctx, String month, DocumentSnapshot after, Cb<Page> cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> cb.done(JournalDemo.page(app, month), null)).start();
    }

    /**
     * month is yyyy-MM, so lower is the first day of that month and upper is the first day of the
     * next. plusMonths rolls December into the next year. Any sortKey in the month starts with a
     * date string at least lower and below upper. Results come newest first, and the order field
     * matches the range field.
     */
    private static void loadPageRemote(String month, Context ctx, DocumentSnapshot after, Cb<Page> cb) {
        try {
            LocalDate start = LocalDate.parse(month + "-01");
            String lower = start.toString();
            String upper = start.plusMonths(1).toString();
            Query query = userDoc(ctx).collection("journals")
                    .whereGreaterThanOrEqualTo("sortKey", lower)
                    .whereLessThan("sortKey", upper)
                    .orderBy("sortKey", Query.Direction.DESCENDING)
                    .limit(PAGE);
            // The previous page's last snapshot continues the same descending order.
            if (after != null) query = query.startAfter(after);
            QuerySnapshot qs = Tasks.await(query.get(), 25, TimeUnit.SECONDS);
            Page page = new Page();
            for (DocumentSnapshot doc : qs.getDocuments()) {
                page.items.add(parse(doc));
                // Ends as the final document, or stays null for an empty page.
                page.last = doc;
            }
            page.more = qs.size() >= PAGE;
            cb.done(page, null);
        } catch (Exception e) {
            cb.done(null, err(e));
        }
    }

    public static void loadOne(Context ctx, String id, Cb<Item> cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> cb.done(JournalDemo.find(app, id), null)).start();
    }

    /**
     * A missing document gives a null value with a null error, which tells "not found" apart from
     * a failure.
     */
    private static void loadOneRemote(Context ctx, String id, Cb<Item> cb) {
        try {
            DocumentSnapshot snapshot = Tasks.await(journalRef(ctx, id).get(),
                    25, TimeUnit.SECONDS);
            cb.done(snapshot.exists() ? parse(snapshot) : null, null);
        } catch (Exception e) {
            cb.done(null, err(e));
        }
    }

    public static void loadImage(Context ctx, String journalId, String which, Cb<byte[]> cb) {
        new Thread(() -> cb.done(null, null)).start();
    }

    /**
     * which is "entry" or "result", matching the documents applyImage writes. An absent document
     * or data field gives null bytes without an error.
     */
    private static void loadImageRemote(Context ctx, String journalId, String which, Cb<byte[]> cb) {
        try {
            DocumentSnapshot doc = Tasks.await(journalRef(ctx, journalId)
                            .collection("images").document(which).get(),
                    25, TimeUnit.SECONDS);
            Blob blob = doc.exists() ? doc.getBlob("data") : null;
            cb.done(blob != null ? blob.toBytes() : null, null);
        } catch (Exception e) {
            cb.done(null, err(e));
        }
    }

    /**
     * Fills in the id and timezone before the demo save, changing the caller's Item on the worker
     * thread. On success the callback receives that same Item.
     */
    public static void save(Context ctx, Item item, boolean newRecord,
                            byte[] entryImage, byte[] resultImage, Cb<Item> cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            if (item.id.isEmpty()) item.id = newId(app);
            if (item.timezone.isEmpty()) item.timezone = GateStore.zone().getId();
            String error = JournalDemo.save(app, item);
            cb.done(error == null ? item : null, error);
        }).start();
    }

    /**
     * The images are written first and outside the transaction, because applyImage sets the image
     * paths on item that toMap then stores. Those image writes are not undone if the transaction
     * fails.
     */
    private static void saveRemote(Item item, Context ctx, byte[] entryImage, byte[] resultImage,
                            boolean newRecord, Cb<Item> cb) {
        try {
            if (item.id.isEmpty()) item.id = newId(ctx);
            if (item.timezone.isEmpty()) item.timezone = GateStore.zone().getId();
            DocumentReference ref = journalRef(ctx, item.id);
            applyImage(ref, "entry", entryImage, item, true);
            applyImage(ref, "result", resultImage, item, false);

            // All reads (old entry, new month summary, old month summary) happen before any write,
            // as Firestore transactions require. On contention the function may rerun, and it
            // rebuilds its summaries from fresh reads each time.
            Tasks.await(db(ctx).runTransaction(txn -> {
                // A new record skips reading the old entry, so nothing is subtracted from any
                // tally.
                DocumentSnapshot oldSnap = newRecord ? null : txn.get(ref);
                Item old = (oldSnap != null && oldSnap.exists()) ? parse(oldSnap) : null;
                Object createdAt = (old != null && oldSnap.get("createdAt") != null)
                        ? oldSnap.get("createdAt") : FieldValue.serverTimestamp();
                String newMonth = item.monthKey();
                String oldMonth = old == null ? null : old.monthKey();
                DocumentReference newSummaryRef = summaryRef(ctx, newMonth);
                Summary summary = parseSummary(txn.get(newSummaryRef));
                DocumentReference oldSummaryRef = null;
                Summary oldSummary = null;
                // If an edit moves the entry to another month, the old month's summary is a
                // separate document that is read and rewritten.
                if (old != null && !oldMonth.equals(newMonth)) {
                    oldSummaryRef = summaryRef(ctx, oldMonth);
                    oldSummary = parseSummary(txn.get(oldSummaryRef));
                }
                if (old != null) {
                    // Within one month, removal and addition hit the same summary. Example:
                    // editing a LOSS into a WIN gives loss -1 and win +1, with total unchanged.
                    if (oldSummary != null) oldSummary.add(old, -1); else summary.add(old, -1);
                }
                summary.add(item, 1);
                txn.set(ref, toMap(ctx, item, createdAt));
                txn.set(newSummaryRef, summaryMap(newMonth, summary));
                if (oldSummaryRef != null) txn.set(oldSummaryRef, summaryMap(oldMonth, oldSummary));
                return null;
            }), 40, TimeUnit.SECONDS);
            cb.done(item, null);
        } catch (Exception e) {
            cb.done(null, err(e));
        }
    }

    /**
     * Null image bytes leave the stored image untouched, and REMOVE deletes it and clears the
     * path. Other bytes are stored as a Blob marked image/jpeg. The path kept on item is the
     * document path, e.g. users/{uid}/journals/{id}/images/entry. Any failure propagates and stops
     * the save before its transaction.
     */
    private static void applyImage(DocumentReference ref, String which, byte[] image,
                                   Item item, boolean entry) throws Exception {
        if (image == null) return;
        DocumentReference imageRef = ref.collection("images").document(which);
        String relative = ref.getPath() + "/images/" + which;
        if (image == REMOVE) {
            Tasks.await(imageRef.delete(), 30, TimeUnit.SECONDS);
            if (entry) item.entryImageUrl = null; else item.resultImageUrl = null;
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", Blob.fromBytes(image));
        data.put("mime", "image/jpeg");
        data.put("updatedAt", FieldValue.serverTimestamp());
        Tasks.await(imageRef.set(data), 60, TimeUnit.SECONDS);
        if (entry) item.entryImageUrl = relative; else item.resultImageUrl = relative;
    }

    /**
     * The callback always receives true.
     */
    public static void delete(Context ctx, Item item, Cb<Boolean> cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JournalDemo.delete(app, item.id);
            cb.done(true, null);
        }).start();
    }

    /**
     * The summary month comes from the passed item, but the decrement uses the stored snapshot. If
     * the entry is already gone, nothing is written and success is still reported. Image deletion
     * afterwards is best effort, and its failures are ignored.
     */
    private static void deleteRemote(Context ctx, Item item, Cb<Boolean> cb) {
        try {
            DocumentReference ref = journalRef(ctx, item.id);
            Tasks.await(db(ctx).runTransaction(txn -> {
                DocumentSnapshot snapshot = txn.get(ref);
                String month = item.monthKey();
                DocumentReference summaryReference = summaryRef(ctx, month);
                Summary summary = parseSummary(txn.get(summaryReference));
                if (snapshot.exists()) {
                    summary.add(parse(snapshot), -1);
                    txn.set(summaryReference, summaryMap(month, summary));
                    txn.delete(ref);
                }
                return null;
            }), 40, TimeUnit.SECONDS);
            try {
                WriteBatch batch = db(ctx).batch();
                batch.delete(ref.collection("images").document("entry"));
                batch.delete(ref.collection("images").document("result"));
                Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
            } catch (Exception ignored) {}
            cb.done(true, null);
        } catch (Exception e) {
            cb.done(false, err(e));
        }
    }

    /**
     * The stream is opened three times (bounds only, sampled decode, EXIF read) because each
     * decode consumes it. Null means the image was unreadable or could not fit under the size cap.
     */
    public static byte[] prepareImage(Context ctx, Uri uri) {
        try {
            ContentResolver resolver = ctx.getContentResolver();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            if (bounds.outWidth <= 0) return null;
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream stream = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            if (bitmap == null) return null;
            int rotation = 0;
            try (InputStream stream = resolver.openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(stream);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            } catch (Exception ignored) {}
            // Never above 1, so small images are not enlarged. Example: 2000 px gives 1280/2000 =
            // 0.64.
            float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f || rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                if (rotation != 0) matrix.postRotate(rotation);
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // createBitmap can return the same instance, and recycling it would destroy the
                // bitmap still in use.
                if (transformed != bitmap) bitmap.recycle();
                bitmap = transformed;
            }
            // Tries qualities 82, 72, 62, 52, 42 and 32, stopping at the first result within the
            // cap. That makes at most six compressions.
            int quality = 82;
            byte[] out;
            do {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                out = output.toByteArray();
                quality -= 10;
            } while (out.length > MAX_IMAGE_BYTES && quality >= 30);
            bitmap.recycle();
            return out.length <= MAX_IMAGE_BYTES ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers are stored as strings, with "" for null. The entry id, image paths, timezone and
     * createdAt are not part of the draft. Any JSON or preference failure is silently ignored.
     */
    public static void saveDraft(Context ctx, Item item) {
        try {
            JSONObject root = new JSONObject();
            root.put("date", item.date).put("time", item.time).put("pair", item.pair)
                    .put("direction", item.direction).put("rr", item.rr)
                    .put("result", item.result)
                    .put("session", item.gateSessionId == null ? "" : item.gateSessionId)
                    .put("sl", item.sl == null ? "" : String.valueOf(item.sl))
                    .put("tp", item.tp == null ? "" : String.valueOf(item.tp))
                    .put("ep", item.entryPrice == null ? "" : String.valueOf(item.entryPrice))
                    .put("xp", item.exitPrice == null ? "" : String.valueOf(item.exitPrice))
                    .put("ver", item.checklistVersion);
            JSONArray checks = new JSONArray();
            for (Check check : item.checklist) {
                checks.put(new JSONObject()
                        .put("n", check.name).put("r", check.required).put("c", check.checked));
            }
            root.put("ck", checks);
            GateStore.prefs(ctx).edit()
                    .putString("journal_draft_" + AuthManager.uid(ctx), root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Missing direction or result defaults to BUY or OPEN, and an empty session becomes null.
     * Unparsable JSON returns null, the same as no draft.
     */
    public static Item loadDraft(Context ctx) {
        String raw = GateStore.prefs(ctx).getString("journal_draft_" + AuthManager.uid(ctx), "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(raw);
            Item item = new Item();
            item.date = root.optString("date");
            item.time = root.optString("time");
            item.pair = root.optString("pair");
            item.direction = root.optString("direction", "BUY");
            item.rr = root.optString("rr");
            item.result = root.optString("result", "OPEN");
            item.gateSessionId = root.optString("session").isEmpty() ? null : root.optString("session");
            item.sl = dbl(root.optString("sl"));
            item.tp = dbl(root.optString("tp"));
            item.entryPrice = dbl(root.optString("ep"));
            item.exitPrice = dbl(root.optString("xp"));
            item.checklistVersion = root.optString("ver");
            JSONArray checks = root.optJSONArray("ck");
            for (int i = 0; checks != null && i < checks.length(); i++) {
                JSONObject object = checks.getJSONObject(i);
                item.checklist.add(new Check(object.optString("n"), object.optBoolean("r"),
                        object.optBoolean("c")));
            }
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only checks for a non-empty stored string, so a corrupt draft counts as present while
     * loadDraft returns null.
     */
    public static boolean hasDraft(Context ctx) {
        return !GateStore.prefs(ctx).getString("journal_draft_" + AuthManager.uid(ctx), "").isEmpty();
    }

    public static void clearDraft(Context ctx) {
        GateStore.prefs(ctx).edit().remove("journal_draft_" + AuthManager.uid(ctx)).apply();
    }

    /**
     * Trims the text and accepts a comma as the decimal separator: " 1,25 " gives 1.25. Blank or
     * unparsable text gives null, e.g. "1,234.5" becomes "1.234.5" and fails.
     */
    static Double dbl(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
