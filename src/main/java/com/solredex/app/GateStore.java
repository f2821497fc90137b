package com.solredex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Status gate lokal: hitungan harian (akses/SL), sesi, history, custom item,
 * jadwal, tema, bahasa, dan pengaturan MT5/relay (SharedPreferences).
 */
public class GateStore {

    // Durasi sesi (di layar gate) default 20 menit, bisa diubah sampai 60.
    public static final int DEFAULT_SESSION_MIN = 20;
    public static final int MIN_SESSION_MIN = 20;
    public static final int MAX_SESSION_MIN = 60;
    public static final int MAX_ACCESS = 5;
    public static final int MAX_SL = 3;
    public static final int MAX_CUSTOM = 8;
    public static final int MAX_HISTORY = 500;
    // Jadwal maksimal 3 hari yang bisa aktif.
    public static final int DEMO_SCHED_DAYS = 3;
    public static final String PREF = "trading_gate_v3";

    // Daftar opsi zona dan konfirmasi.
    public static final String[] ZONE_OPTIONS = {
            "Support", "Resistance", "IFVG", "FVG", "POI Buy", "POI Sell",
            "BB Bullish", "BB Bearish", "Low", "High", "Premium", "Discount", "Equilibrium"};
    public static final String[] CONFIRM_OPTIONS = {
            "Liquidity Sweep", "MSS", "BOS", "ChoCH", "CISD",
            "Crossing", "Inducement", "Rejection", "Engulfing"};
    public static final String[] TF_OPTIONS = {"M5", "M15", "M30", "H1", "H2", "H4", "DAILY"};
    public static final String[] RR_OPTIONS = {"1:1", "1:2", "1:3", "1:4", "1:5", "1:6"};

    // Tema warna yang dikenali.
    public static final String[] THEME_IDS =
            {"pink", "blue", "mono", "silver", "purple", "green", "red", "gold", "orange"};

    // Zona waktu tampilan/jadwal = zona waktu perangkat.
    public static ZoneId zone() { return ZoneId.systemDefault(); }
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static final java.time.format.DateTimeFormatter DATE_KEY =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd", java.util.Locale.US);

    /** Kunci tanggal (UTC) dari sebuah instant. */
    public static String gateDayKey(long epochMillis) {
        return java.time.Instant.ofEpochMilli(epochMillis)
                .atZone(java.time.ZoneOffset.UTC).toLocalDate().format(DATE_KEY);
    }

    public static String gateDayKey() {
        return gateDayKey(System.currentTimeMillis());
    }

    /** Waktu terpercaya dari AccountGate. */
    public static long trustedNow(Context c) { return AccountGate.trustedNow(c); }

    /** Waktu reset berikutnya berdasar waktu terpercaya. */
    public static ZonedDateTime nextReset(Context c) {
        long ms = AccountGate.nextResetMs(trustedNow(c));
        return java.time.Instant.ofEpochMilli(ms).atZone(zone());
    }

    /**
     * The day key comes from the trusted time in UTC, not the device zone, so the reset follows
     * the UTC date. One editor writes the day and both counters to zero, so they change together.
     */
    public static void checkDailyReset(Context c) {
        SharedPreferences p = prefs(c);
        String key = gateDayKey(trustedNow(c));
        if (!key.equals(p.getString("gate_day", ""))) {
            p.edit()
                    .putString("gate_day", key)
                    .putInt("access_count", 0)
                    .putInt("sl_count", 0)
                    .apply();
        }
    }

    /** Akun aktif → angka dari AccountGate; selain itu hitungan lokal. */
    public static int accessCount(Context c) {
        if (AccountGate.active(c)) return AccountGate.access(c);
        checkDailyReset(c); return prefs(c).getInt("access_count", 0);
    }
    public static int slCount(Context c) {
        if (AccountGate.active(c)) return AccountGate.sl(c);
        checkDailyReset(c); return prefs(c).getInt("sl_count", 0);
    }

    // ===== Batas durasi sesi gate (editable, 20..60 menit) =====
    public static int sessionMinutes(Context c) {
        SharedPreferences p = prefs(c);
        int m = p.getInt("session_minutes", DEFAULT_SESSION_MIN);
        if (m < MIN_SESSION_MIN) m = MIN_SESSION_MIN;
        return m > MAX_SESSION_MIN ? MAX_SESSION_MIN : m;
    }
    public static void setSessionMinutes(Context c, int menit) {
        int m = menit;
        if (m < MIN_SESSION_MIN) m = MIN_SESSION_MIN;
        if (m > MAX_SESSION_MIN) m = MAX_SESSION_MIN;
        prefs(c).edit().putInt("session_minutes", m).apply();
    }
    /**
     * 60L forces long arithmetic; 60 min gives 3,600,000 ms.
     */
    public static long sessionMs(Context c) {
        return sessionMinutes(c) * 60L * 1000L;
    }

    // ===== Batas sesi =====
    // Countdown dihitung dari SystemClock.elapsedRealtime() yang tidak terpengaruh
    // perubahan jam HP. System.currentTimeMillis() dipakai sebagai batas atas (cap).
    static int bootCount(Context c) {
        return android.provider.Settings.Global.getInt(
                c.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
    }

    /** Catat jam mulai sesi pakai JAM MONOTONIK (bukan currentTimeMillis). */
    public static SharedPreferences.Editor withSessionClock(SharedPreferences.Editor ed, Context c) {
        return ed.putLong("session_start_elapsed", android.os.SystemClock.elapsedRealtime())
                .putInt("session_boot", bootCount(c))
                .putLong("session_seen_wall", System.currentTimeMillis());
    }

    /** Sisa sesi (ms). >0 = sesi aktif. */
    public static long sessionRemainingMs(Context c) {
        SharedPreferences p = prefs(c);
        long until = p.getLong("session_until", 0);
        long total = p.getLong("session_total_ms", sessionMs(c));
        long wall = System.currentTimeMillis();
        if (until <= 0 || wall >= until) return 0;     // cap mutlak: jam dinding
        long start = p.getLong("session_start_elapsed", 0);
        // elapsedRealtime only means something within the same boot, so the stored start is used
        // only when the boot count matches. A -1 boot count on both sides still matches, and the
        // -2 default keeps a missing value from matching.
        if (start > 0 && p.getInt("session_boot", -2) == bootCount(c)) {
            long tick = android.os.SystemClock.elapsedRealtime() - start;
            // Catat jam dinding terakhir yang terlihat sebagai pembanding.
            if (wall > p.getLong("session_seen_wall", 0) + 30_000) {
                p.edit().putLong("session_seen_wall", wall).apply();
            }
            // Takes the smaller of the monotonic and the wall-clock remainder, so moving the phone
            // clock forward or backward cannot lengthen the session. Example: total 20 min, 5 min
            // ticked, 12 min to until → 12 min left.
            return Math.max(0, Math.min(total - tick, until - wall));
        }
        // Tanpa jam monotonik yang cocok (mis. setelah reboot): pakai jam dinding sebagai pagar.
        if (wall < until - total - 60_000) return 0;            // jam HP sebelum awal sesi
        long seenWall = p.getLong("session_seen_wall", 0);
        // A clock more than 2 minutes behind the last value seen during this session counts as
        // rolled back, and the session ends.
        if (seenWall > 0 && wall < seenWall - 120_000) return 0; // jam HP mundur > 2 mnt
        return Math.min(until - wall, total);
    }
    public static boolean sessionValid(Context c) {
        return sessionRemainingMs(c) > 0;
    }

    // ===== Keputusan kunci MT5 (live, bukan snapshot) =====
    // Selalu panggil checkDailyReset dulu.
    /** "" = boleh trading; "sl" / "access" / "session" / "schedule" = jenis kunci. */
    public static String mt5BlockReason(Context c) {
        checkDailyReset(c);
        if (slCount(c) >= MAX_SL) return "sl";              // limit loss HARI INI habis
        if (sessionValid(c)) return "";                     // sesi aktif = boleh, walau akses lewat batas
        if (accessCount(c) >= MAX_ACCESS) return "access";  // akses HARI INI habis
        if (scheduleLockedNow(c)) return "schedule";        // hari/jam non-trading
        return "session";                                   // sesi habis
    }

    // ===== Opsi kebutuhan SELEKSI yang DIPAKAI (per kategori) =====
    static final String KEY_EP_ZONES = "ep_zones";
    static final String KEY_EP_CONFIRMS = "ep_confirms";

    /**
     * A null pref means the user never saved, so every option is on. A saved empty string splits
     * into [""], which matches nothing, so all options end up off. Names missing from `all` are
     * dropped, and the output keeps the order of `all`, not the saved order.
     */
    private static List<String> enabledOptions(Context c, String key, String[] all) {
        String s = prefs(c).getString(key, null);
        List<String> out = new ArrayList<>();
        if (s == null) { out.addAll(Arrays.asList(all)); return out; }  // default: semua aktif
        List<String> sel = Arrays.asList(s.split("\\|"));
        for (String x : all) if (sel.contains(x)) out.add(x);           // pertahankan urutan
        return out;
    }
    public static List<String> enabledZones(Context c)   { return enabledOptions(c, KEY_EP_ZONES, ZONE_OPTIONS); }
    public static List<String> enabledConfirms(Context c){ return enabledOptions(c, KEY_EP_CONFIRMS, CONFIRM_OPTIONS); }
    /**
     * Options containing "|" would be split apart on read; they then match nothing in the known
     * list.
     */
    public static void setEnabledZones(Context c, java.util.Collection<String> opts) {
        prefs(c).edit().putString(KEY_EP_ZONES, String.join("|", opts)).apply();
    }
    public static void setEnabledConfirms(Context c, java.util.Collection<String> opts) {
        prefs(c).edit().putString(KEY_EP_CONFIRMS, String.join("|", opts)).apply();
    }

    /** Sudah pernah menyimpan seleksi zona atau konfirmasi? */
    public static boolean epConfigured(Context c) {
        return prefs(c).contains(KEY_EP_ZONES) || prefs(c).contains(KEY_EP_CONFIRMS);
    }
    /** Seleksi SUDAH TERSIMPAN — kosong bila belum pernah save (jangan pakai reservoir default!). */
    public static List<String> savedZones(Context c) {
        return epConfigured(c) ? enabledZones(c) : new ArrayList<String>();
    }
    public static List<String> savedConfirms(Context c) {
        return epConfigured(c) ? enabledConfirms(c) : new ArrayList<String>();
    }

    /** Penanda "sudah disimpan" per kunci. */
    public static boolean savedFlag(Context c, String key) {
        return prefs(c).getBoolean("saved_" + key, false);
    }
    public static void setSavedFlag(Context c, String key) {
        prefs(c).edit().putBoolean("saved_" + key, true).apply();
    }

    // ===== Bahasa tampilan (lang): "id" (default) atau "en" =====
    /** Bahasa tampilan saat ini: "id" atau "en". Default "id". */
    public static String lang(Context c) {
        return prefs(c).getString("lang", "id");
    }
    /** Pilih string sesuai bahasa tampilan saat ini. */
    public static String tr(Context c, String id, String en) {
        return "en".equals(lang(c)) ? en : id;
    }
    public static void setLang(Context c, String v) {
        prefs(c).edit().putString("lang", v).apply();
    }

    // ===== History & Custom Notes =====

    /**
     * Catat 1 entry history (terbaru di depan). Format "|"-separated, 7 kolom:
     * ticket|direction|zone|confirmation|rr|tf|status
     * Kolom terakhir adalah status hasil ("OPEN" sampai ditandai markResult).
     * Disimpan di SharedPreferences key "history_log" (newline=entry berikut).
     */
    public static void addHistoryEntry(Context c, long ticket, String direction,
                                       String zone, String confirmation, String rr, String tf) {
        String entry = ticket + "|" + direction + "|" + zone + "|" + confirmation + "|"
                + rr + "|" + tf + "|OPEN";
        SharedPreferences p = prefs(c);
        String old = p.getString("history_log", "");
        List<String> list = new ArrayList<>();
        list.add(entry);
        if (!old.isEmpty()) list.addAll(Arrays.asList(old.split("\n")));
        // Jaga ukuran: simpan max 500 entry terbaru
        // The newest entry is at index 0, so trimming keeps the 500 most recent.
        if (list.size() > MAX_HISTORY) list = list.subList(0, MAX_HISTORY);
        p.edit().putString("history_log", String.join("\n", list)).apply();
    }

    /** Baca semua history -> List<String[]> berisi 7 kolom per entry. */
    public static List<String[]> getHistory(Context c) {
        String old = prefs(c).getString("history_log", "");
        List<String[]> list = new ArrayList<>();
        if (old.isEmpty()) return list;
        for (String line : old.split("\n")) {
            // The -1 limit keeps trailing empty fields, so an entry with an empty last column
            // still has 7 parts.
            String[] parts = line.split("\\|", -1);
            if (parts.length == 7) list.add(parts);
        }
        return list;
    }

    /**
     * Set hasil 1 ticket yang masih OPEN (write-once: hasil final tidak diubah lagi).
     * Hasil "SL" menambah hitungan SL.
     */
    public static void markResult(Context c, long ticket, String result) {
        SharedPreferences p = prefs(c);
        String old = p.getString("history_log", "");
        if (old.isEmpty()) return;
        String[] lines = old.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("\\|", -1);
            if (parts.length == 7 && parts[0].equals(String.valueOf(ticket))) {
                if (!"OPEN".equals(parts[6])) return;       // sudah final → no-op (write-once)
                parts[6] = result;
                lines[i] = String.join("|", parts);
                p.edit().putString("history_log", String.join("\n", lines)).apply();
                // Hasil berubah → sinkron jurnal.
                JournalAuto.sync(c, null);
                // SL: lapor ke AccountGate bila akun aktif, selain itu tambah hitungan lokal.
                if ("SL".equals(result)) {
                    if (AccountGate.active(c)) AccountGate.reportSl(c, "manual");
                    else {
                        // Resets first so that an SL reported on a new day starts from 0 rather
                        // than adding to yesterday's count.
                        checkDailyReset(c);
                        int sl = p.getInt("sl_count", 0) + 1;
                        p.edit().putInt("sl_count", sl).apply();
                    }
                }
                return;
            }
        }
    }

    /** Tandai entry OPEN TERBARU -> hasil. */
    public static void markLatestOpen(Context c, String result) {
        String old = prefs(c).getString("history_log", "");
        if (old.isEmpty()) return;
        for (String line : old.split("\n")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length == 7 && "OPEN".equals(parts[6])) {
                markResult(c, Long.parseLong(parts[0]), result);
                return;
            }
        }
    }

    // ----- Custom Notes: max 8 item, format "id|label|required(0/1)" newline -----

    /** Baca semua custom item -> List<String[]> {id,label,required(0/1)} */
    public static List<String[]> getCustomItems(Context c) {
        String old = prefs(c).getString("custom_items", "");
        List<String[]> list = new ArrayList<>();
        if (old.isEmpty()) return list;
        for (String line : old.split("\n")) {
            String[] parts = line.split("\\|", -1);
            // Reads at most 8 entries; anything beyond that is dropped on the next save.
            if (parts.length == 3 && list.size() < MAX_CUSTOM) list.add(parts);
        }
        return list;
    }

    /** Tambah custom item baru. Item di luar 8 pertama tidak terbaca. */
    public static void addCustomItem(Context c, String label, boolean required) {
        List<String[]> list = getCustomItems(c);
        // The id is the time in ms followed by 0..999, so ids are unique only if they differ in
        // time or in the random suffix.
        String id = System.currentTimeMillis() + "" + (int) (Math.random() * 1000);
        list.add(new String[]{id, label, required ? "1" : "0"});
        saveCustomItems(c, list);
    }

    /** Hapus custom item by id. */
    public static void removeCustomItem(Context c, String id) {
        List<String[]> list = getCustomItems(c);
        list.removeIf(x -> x[0].equals(id));
        saveCustomItems(c, list);
    }

    /** Toggle required untuk id tertentu. */
    public static void setCustomItemRequired(Context c, String id, boolean required) {
        List<String[]> list = getCustomItems(c);
        for (String[] parts : list) {
            if (parts[0].equals(id)) parts[2] = required ? "1" : "0";
        }
        saveCustomItems(c, list);
    }

    /** Ganti seluruh daftar custom item sekaligus (format {id,label,required}) — urutan =
     *  urutan tampil. */
    public static void replaceCustomItems(Context c, List<String[]> items) {
        saveCustomItems(c, items);
    }

    /**
     * Each array must have at least 3 elements; labels containing "|" or "\n" will not read back
     * as 3 columns.
     */
    private static void saveCustomItems(Context c, List<String[]> list) {
        List<String> lines = new ArrayList<>();
        for (String[] p : list) lines.add(p[0] + "|" + p[1] + "|" + p[2]);
        prefs(c).edit().putString("custom_items", String.join("\n", lines)).apply();
    }

    // ===== Jadwal aktif (per hari; fallback ke bitmask lama) =====
    /** Jadwal sudah disimpan dalam format per-hari (v2)? */
    private static boolean schedIsV2(Context c) {
        return prefs(c).getBoolean("sched_v2", false);
    }

    /** Hari ke-dow (0..6) ini ON? Cap keras 3 hari. */
    public static boolean schedDayOn(Context c, int dow) {
        if (dow >= DEMO_SCHED_DAYS) return false;
        if (schedIsV2(c)) return prefs(c).getBoolean("sched_d" + dow + "_on", false);
        return ((prefs(c).getInt("sched_days", 0) >> dow) & 1) == 1;
    }
    /** Jam mulai trading (0..23) hari ke-dow. */
    public static int schedDayFrom(Context c, int dow) {
        int legacy = prefs(c).getInt("sched_from", 0);
        int f = schedIsV2(c) ? prefs(c).getInt("sched_d" + dow + "_from", 0) : legacy;
        // floorMod maps stored values such as -1 to 23 and 25 to 1.
        return Math.floorMod(f, 24);   // nilai di luar 0..23 dinormalisasi
    }
    /** Jam selesai trading (0..23) hari ke-dow. */
    public static int schedDayTo(Context c, int dow) {
        int legacy = prefs(c).getInt("sched_to", 0);
        int t = schedIsV2(c) ? prefs(c).getInt("sched_d" + dow + "_to", 0) : legacy;
        return Math.floorMod(t, 24);
    }

    /** Simpan jadwal penuh dalam 1 editor. Cap 3 hari dipaksa di sini. */
    public static void setSchedule(Context c, boolean[] on, int[] from, int[] to) {
        SharedPreferences.Editor ed = prefs(c).edit();
        int bits = 0;
        for (int d = 0; d < 7; d++) {
            boolean v = on[d] && d < DEMO_SCHED_DAYS;
            ed.putBoolean("sched_d" + d + "_on", v);
            ed.putInt("sched_d" + d + "_from", Math.floorMod(from[d], 24));
            ed.putInt("sched_d" + d + "_to", Math.floorMod(to[d], 24));
            if (v) bits |= 1 << d;
        }
        ed.putInt("sched_days", bits);   // selaras bitmask lama
        ed.putBoolean("sched_v2", true);
        ed.apply();
    }

    // ===== Susun array jadwal per hari =====
    private static boolean[] schedOn(Context c) {
        boolean[] o = new boolean[7];
        for (int d = 0; d < 7; d++) o[d] = schedDayOn(c, d);
        return o;
    }
    private static int[] schedHours(Context c, boolean dari) {
        int[] h = new int[7];
        for (int d = 0; d < 7; d++) h[d] = dari ? schedDayFrom(c, d) : schedDayTo(c, d);
        return h;
    }

    // ===== Jadwal lokal dalam bentuk ScheduleSecurity.Week =====
    public static ScheduleSecurity.Week legacyWeek(Context c) {
        ScheduleSecurity.Week w = new ScheduleSecurity.Week();
        for (int d = 0; d < 7; d++) {
            w.on[d]   = schedDayOn(c, d);
            w.from[d] = schedDayFrom(c, d);
            w.to[d]   = schedDayTo(c, d);
        }
        return w;
    }

    /** Bitmask hari aktif (bit d = hari ke-d). */
    public static int schedDays(Context c) {
        int m = 0;
        for (int d = 0; d < 7; d++) if (schedDayOn(c, d)) m |= 1 << d;
        return m;
    }
    /** Ada hari aktif disimpan? */
    public static boolean scheduleActive(Context c) {
        // Jadwal dari ScheduleSecurity diutamakan; fallback jadwal lokal.
        ScheduleSecurity.Week ow = ScheduleSecurity.effectiveWeek(c);
        // A non-null week from ScheduleSecurity fully replaces the local schedule, even if it has
        // no days on.
        return ow != null ? ow.anyOn() : schedDays(c) != 0;
    }

    /** Sekarang di luar jadwal aktif? Pakai waktu server bila tersedia, selain itu jam perangkat. */
    public static boolean scheduleLockedNow(Context c) {
        // A negative serverNow means no server time, and the device clock is used instead.
        long sn = ScheduleSecurity.serverNow(c);
        ZonedDateTime n = sn >= 0
                ? java.time.Instant.ofEpochMilli(sn).atZone(zone())
                : ZonedDateTime.now(zone());

        return scheduleLockedAt(c, n);
    }

    public static boolean scheduleLockedAt(Context c, ZonedDateTime n) {
        // Jadwal dari ScheduleSecurity diutamakan; fallback jadwal lokal.
        ScheduleSecurity.Week ow = ScheduleSecurity.effectiveWeek(c);
        if (ow != null) return LockSchedule.isLocked(ow.on, ow.from, ow.to, n);
        return LockSchedule.isLocked(schedOn(c), schedHours(c, true), schedHours(c, false), n);
    }

    /** Kapan next OPEN dari sekarang (lewat jam-jam allow). Cap 8 hari biar gak loop. */
    public static ZonedDateTime scheduleNextOpen(Context c) {
        return scheduleNextOpen(c, ZonedDateTime.now(zone())
                .truncatedTo(java.time.temporal.ChronoUnit.HOURS).plusHours(1));
    }

    public static ZonedDateTime scheduleNextOpen(Context c, ZonedDateTime cursor) {
        ZonedDateTime t = cursor;
        // 8 × 24 = 192 hourly steps cover more than a full week; null means no open hour was found
        // within that window.
        int maxIter = 8 * 24;
        for (int i = 0; i < maxIter; i++) {
            if (!scheduleLockedAt(c, t)) return t;
            t = t.plusHours(1);
        }
        return null;
    }

    /**
     * An unknown stored id falls back to "pink"; setTheme stores any id without checking it.
     */
    public static String theme(Context c) {
        String t = prefs(c).getString("theme", "pink");
        for (String id : THEME_IDS) if (id.equals(t)) return t;
        return "pink";
    }

    /** Simpan tema (tanpa efek samping lain). */
    public static void setTheme(Context c, String id) {
        prefs(c).edit().putString("theme", id).apply();
    }

    // ===== Kontrol manual =====
    public static boolean slServerOn(Context c) { return prefs(c).getBoolean("mt5_server_on", false); }
    public static void setSlServerOn(Context c, boolean v) {
        prefs(c).edit().putBoolean("mt5_server_on", v).apply();
    }

    /** Token rahasia; dibuat otomatis bila belum ada. */
    public static String token(Context c) {
        SharedPreferences p = prefs(c);
        String t = p.getString("mt5_token", null);
        if (t == null) {
            t = Long.toHexString(System.currentTimeMillis())
                    + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            p.edit().putString("mt5_token", t).apply();
        }
        return t;
    }

    // ===== Token & mode MT5: "local" (default) | "relay" =====
    public static void setToken(Context c, String t) {
        // null is stored as "", not removed, so token() will not generate a new one afterwards.
        prefs(c).edit().putString("mt5_token", t == null ? "" : t.trim()).apply();
    }
    public static String mt5Mode(Context c) {
        return prefs(c).getString("mt5_mode", "local");
    }
    public static void setMt5Mode(Context c, String m) {
        prefs(c).edit().putString("mt5_mode", m).apply();
    }
    /**
     * A trailing slash is stripped on read as well, so values saved before trimming still come
     * back without one.
     */
    public static String relayUrl(Context c) {
        String u = prefs(c).getString("relay_url", "");
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }
    public static void setRelayUrl(Context c, String u) {
        if (u == null) u = "";
        u = u.trim();
        if (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        prefs(c).edit().putString("relay_url", u).apply();
    }
    public static boolean relayServerOn(Context c) { return prefs(c).getBoolean("relay_server_on", false); }
    public static void setRelayServerOn(Context c, boolean v) {
        prefs(c).edit().putBoolean("relay_server_on", v).apply();
    }
    public static long relayLastCheck(Context c) { return prefs(c).getLong("relay_last_check", 0L); }
    public static void setRelayLastCheck(Context c, long ms) {
        prefs(c).edit().putLong("relay_last_check", ms).apply();
    }
    public static long mt5LastSignal(Context c) { return prefs(c).getLong("mt5_last_signal", 0L); }
    public static void setMt5LastSignal(Context c, long ms) {
        prefs(c).edit().putLong("mt5_last_signal", ms).apply();
    }
    public static String relayLastEvent(Context c) { return prefs(c).getString("relay_last_event", "-"); }
    public static void setRelayLastEvent(Context c, String v) {
        prefs(c).edit().putString("relay_last_event", v).apply();
    }
}
