/*
 * Keeps the app's news-calendar state in the shared preferences returned by GateStore.prefs: the
 * pairs the user follows, the impact and currency filters, a cached event list, alert settings and
 * the ids of alerts already sent. saveCache writes events as pipe-separated lines, and loadCache
 * reads them back sorted by time. filter and needsAlert narrow events to the currencies of the
 * chosen pairs. loadOrSample picks the event source and can fall back to a generated sample
 * calendar anchored at the current UTC day. nextHighImpact joins the cache, the pair selection and
 * needsAlert to find the next event to alert on, while alertSent and markAlertSent track which ids
 * were already handled.
 */
package com.solredex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class NewsStore {
    /**
     * Order matters: currenciesOf walks this array, so its output follows this order, and pairs()
     * drops any stored symbol not listed here.
     */
    public static final String[] ALL_PAIRS = {
        "XAUUSD", "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "NZDUSD", "USDCAD", "USDCHF",
        "EURJPY", "GBPJPY", "EURGBP", "AUDJPY", "NZDJPY", "CADJPY", "CHFJPY",
        "EURAUD", "EURCAD", "EURCHF", "EURNZD", "GBPAUD", "GBPCAD", "GBPCHF", "GBPNZD",
        "AUDCAD", "AUDNZD", "XAGUSD"
    };

    /**
     * The first eight entries of ALL_PAIRS, used by pairs() when the user has never saved a
     * selection.
     */
    static final String[] DEFAULT_PAIRS = ALL_PAIRS.length >= 8
        ? Arrays.copyOfRange(ALL_PAIRS, 0, 8)
        : ALL_PAIRS;

    private NewsStore() {}

    /**
     * One calendar entry; impact is one of LOW, MEDIUM or HIGH, and utcMillis is epoch
     * milliseconds.
     */
    public static final class Event {
        public final String id;
        public final long utcMillis;
        public final String country;
        public final String currency;
        public final String title;
        public final int impact;
        public final String actual;
        public final String forecast;
        public final String previous;

        public Event(String id, long utcMillis, String country, String currency, String title, int impact, String actual, String forecast, String previous) {
            this.id = id;
            this.utcMillis = utcMillis;
            this.country = country;
            this.currency = currency;
            this.title = title;
            this.impact = impact;
            // Null actual, forecast and previous values become empty strings, so the cache writer
            // and the sample logic can call isEmpty or concatenate them without a null check.
            this.actual = actual != null ? actual : "";
            this.forecast = forecast != null ? forecast : "";
            this.previous = previous != null ? previous : "";
        }
    }

    /**
     * Impact levels are stored as these numbers in the cache, and filter and needsAlert compare
     * against them.
     */
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;

    // ---- pair selection ----
    public static List<String> currenciesOfPair(String sym) {
        List<String> out = new ArrayList<>();
        // Anything other than a six-character symbol yields an empty list rather than an
        // exception.
        if (sym == null || sym.length() != 6) return out;
        out.add(sym.substring(0, 3));
        out.add(sym.substring(3, 6));
        return out;
    }

    // Currencies of the chosen pairs; the metals (XAU/XAG) do not count
    // as calendar currencies.
    public static List<String> currenciesOf(Set<String> pairs) {
        // A LinkedHashSet drops the shared sides, so {XAUUSD, EURUSD} gives XAU, USD, EUR, and
        // after the metals are removed the result is [USD, EUR].
        Set<String> set = new LinkedHashSet<>();
        for (String s : ALL_PAIRS) {
            if (pairs.contains(s)) set.addAll(currenciesOfPair(s));
        }
        set.remove("XAU");
        set.remove("XAG");
        return new ArrayList<>(set);
    }

    public static Set<String> pairs(Context context) {
        String raw = GateStore.prefs(context).getString("news_pairs", null);
        Set<String> s = new LinkedHashSet<>();
        // A missing key means the user never saved a selection, so the defaults apply; an empty
        // string means the user cleared every pair and yields an empty set.
        if (raw == null) {
            s.addAll(Arrays.asList(DEFAULT_PAIRS));
        } else if (!raw.isEmpty()) {
            for (String p : raw.split(",")) {
                // Unknown symbols are skipped, so stored pairs that are no longer in ALL_PAIRS
                // disappear silently.
                if (Arrays.asList(ALL_PAIRS).contains(p)) s.add(p);
            }
        }
        return s;
    }

    public static void setPairs(Context context, Set<String> pairs) {
        // An empty set is stored as "", which pairs() reads back as an empty set rather than the
        // defaults.
        GateStore.prefs(context).edit().putString("news_pairs", String.join(",", pairs)).apply();
    }

    public static String impactFilter(Context context) {
        // "ALL" or any value other than HIGH, MEDIUM or LOW makes filter keep every impact level.
        return GateStore.prefs(context).getString("news_impact", "ALL");
    }

    public static void setImpactFilter(Context context, String v) {
        GateStore.prefs(context).edit().putString("news_impact", v).apply();
    }

    public static String currencyFilter(Context context) {
        return GateStore.prefs(context).getString("news_currency", "ALL");
    }

    public static void setCurrencyFilter(Context context, String v) {
        GateStore.prefs(context).edit().putString("news_currency", v).apply();
    }

    // ---- event cache ----
    public static void saveCache(Context context, List<Event> events, long fetchedAt, boolean demo) {
        List<String> lines = new ArrayList<>();
        for (Event e : events) {
            // Nine fields in a fixed order; loadCache depends on exactly this count and order.
            lines.add(e.id + "|" + e.utcMillis + "|" + clean(e.country) + "|" + clean(e.currency)
                + "|" + clean(e.title) + "|" + e.impact + "|" + clean(e.actual)
                + "|" + clean(e.forecast) + "|" + clean(e.previous));
        }
        // The events, fetch time and demo flag go in one edit, so updatedAt and isDemo always
        // describe the cache saved with them.
        GateStore.prefs(context).edit()
            .putString("news_cache", String.join("\n", lines))
            .putLong("news_updated", fetchedAt)
            .putBoolean("news_demo", demo)
            .apply();
    }

    public static List<Event> loadCache(Context context) {
        List<Event> out = new ArrayList<>();
        String raw = GateStore.prefs(context).getString("news_cache", "");
        if (raw.isEmpty()) return out;
        for (String line : raw.split("\n")) {
            // The -1 limit keeps trailing empty fields, so an event with empty actual, forecast
            // and previous still splits into nine parts.
            String[] f = line.split("\\|", -1);
            // Lines with the wrong field count or unparsable numbers are skipped, so one bad line
            // does not discard the rest of the cache.
            if (f.length != 9) continue;
            try {
                out.add(new Event(f[0], Long.parseLong(f[1]), f[2], f[3], f[4],
                    Integer.parseInt(f[5]), f[6], f[7], f[8]));
            } catch (NumberFormatException ignored) {
            }
        }
        sort(out);
        return out;
    }

    public static long updatedAt(Context context) {
        return GateStore.prefs(context).getLong("news_updated", 0);
    }

    public static boolean isDemo(Context context) {
        return GateStore.prefs(context).getBoolean("news_demo", false);
    }

    private static String clean(String s) {
        // Replacing pipes and newlines keeps a text field from adding fields or lines to the cache
        // format.
        return s == null ? "" : s.replace("|", "/").replace("\n", " ").trim();
    }

    public static void sort(List<Event> events) {
        // Collections.sort is stable, so events with the same time, such as the three 12:30 rows
        // on sample day 3, keep their input order.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.utcMillis, b.utcMillis);
            }
        });
    }

    // Filters by the currencies of the chosen pairs, currency and impact
    public static List<Event> filter(List<Event> source, Set<String> pairs, String impact, String currency) {
        List<String> currencies = currenciesOf(pairs);
        List<Event> out = new ArrayList<>();
        for (Event e : source) {
            if (!currencies.contains(e.currency)) continue;
            // A currency value of "ALL" passes every event that already matched a chosen pair's
            // currency.
            if (!"ALL".equals(currency) && !currency.equals(e.currency)) continue;
            if ("HIGH".equals(impact) && e.impact != HIGH) continue;
            if ("MEDIUM".equals(impact) && e.impact != MEDIUM) continue;
            if ("LOW".equals(impact) && e.impact != LOW) continue;
            out.add(e);
        }
        return out;
    }

    // ---- sample calendar (no server) ----
    // Each row: day, hour, minute (UTC), country, currency, title, impact,
    // actual, forecast, previous.
    public static List<Event> sample(long now) {
        // Rounds now down to UTC midnight; for now = 129,600,000 (day 1, 12:00), midnight is
        // 86,400,000 and the day-1 12:15 row lands at 86,400,000 + 86,400,000 + 43,200,000 +
        // 900,000.
        long midnight = now - (now % 86400000L);
        List<Event> out = new ArrayList<>();
        Object[][] rows = {
            {0, 1, 30, "Australia", "AUD", "RBA Interest Rate Decision", HIGH, "", "4.10%", "4.10%"},
            {0, 6, 0, "Germany", "EUR", "German Factory Orders m/m", LOW, "", "0.4%", "-0.2%"},
            {0, 8, 30, "United Kingdom", "GBP", "Services PMI", MEDIUM, "", "52.1", "51.8"},
            {0, 12, 30, "Canada", "CAD", "Trade Balance", LOW, "", "-0.6B", "-0.9B"},
            {0, 13, 45, "United States", "USD", "ISM Services PMI", MEDIUM, "", "51.4", "50.8"},
            {0, 14, 0, "United States", "USD", "JOLTS Job Openings", MEDIUM, "", "7.45M", "7.38M"},
            {1, 7, 0, "Japan", "JPY", "Average Cash Earnings y/y", LOW, "", "2.6%", "2.8%"},
            {1, 9, 0, "Eurozone", "EUR", "Retail Sales m/m", MEDIUM, "", "0.3%", "-0.1%"},
            {1, 12, 15, "United States", "USD", "ADP Non-Farm Employment Change", HIGH, "", "148K", "122K"},
            {1, 14, 30, "United States", "USD", "Crude Oil Inventories", LOW, "", "-1.2M", "-2.4M"},
            {2, 1, 45, "New Zealand", "NZD", "Inflation Expectations q/q", MEDIUM, "", "2.1%", "2.3%"},
            {2, 11, 0, "United Kingdom", "GBP", "BoE Monetary Policy Report", HIGH, "", "", ""},
            {2, 12, 30, "United States", "USD", "Unemployment Claims", MEDIUM, "", "224K", "219K"},
            {2, 13, 0, "Switzerland", "CHF", "Foreign Currency Reserves", LOW, "", "", "712B"},
            {3, 6, 0, "Japan", "JPY", "Household Spending y/y", LOW, "", "-0.8%", "-1.1%"},
            {3, 12, 30, "United States", "USD", "Non-Farm Payrolls", HIGH, "", "165K", "142K"},
            {3, 12, 30, "United States", "USD", "Unemployment Rate", HIGH, "", "4.2%", "4.2%"},
            {3, 12, 30, "Canada", "CAD", "Employment Change", HIGH, "", "21.5K", "-6.5K"},
            {3, 14, 0, "Canada", "CAD", "Ivey PMI", MEDIUM, "", "55.2", "53.9"},
            {4, 9, 0, "Eurozone", "EUR", "ECB President Speaks", MEDIUM, "", "", ""},
            {4, 12, 30, "United States", "USD", "CPI m/m", HIGH, "", "0.3%", "0.2%"},
            {4, 12, 30, "United States", "USD", "Core CPI m/m", HIGH, "", "0.3%", "0.3%"},
            {4, 22, 45, "New Zealand", "NZD", "Visitor Arrivals m/m", LOW, "", "", "1.4%"},
        };
        int idx = 0;
        for (Object[] r : rows) {
            int day = (Integer) r[0];
            long t = midnight + day * 86400000L
                + ((Integer) r[1]) * 3600000L
                + ((Integer) r[2]) * 60000L;
            // Events already past show the forecast as the actual value
            String actual = t < now && !String.valueOf(r[8]).isEmpty()
                ? (String) r[8] : "";
            // The id carries the UTC day number, so a sample rebuilt on a new day gets fresh ids
            // and alerts marked sent earlier do not suppress it.
            out.add(new Event("demo-" + (idx++) + "-" + (midnight / 86400000L),
                t, (String) r[3], (String) r[4], (String) r[5],
                (Integer) r[6], actual, (String) r[8], (String) r[9]));
        }
        sort(out);
        return out;
    }

    // ---- own server ----
    public static String serverUrl(Context context) {
        return "";
    }

    public static String serverToken(Context context) {
        return "";
    }

    public static void setServer(Context context, String url, String token) {
        // Values are trimmed and null becomes "", so stored strings are never null.
        GateStore.prefs(context).edit()
            .putString("news_server", url == null ? "" : url.trim())
            .putString("news_token", token == null ? "" : token.trim())
            .apply();
    }

    public static boolean serverConfigured(Context context) {
        return !serverUrl(context).isEmpty() && !serverToken(context).isEmpty();
    }

    // ---- alerts for high-impact events of the chosen pairs ----
    public static boolean alertOn(Context c) {
        return GateStore.prefs(c).getBoolean("news_alert_on", false);
    }

    public static void setAlertOn(Context c, boolean on) {
        GateStore.prefs(c).edit().putBoolean("news_alert_on", on).apply();
    }

    // ---- last data load error ----
    public static String lastError(Context c) {
        return GateStore.prefs(c).getString("news_error", "");
    }

    public static void setLastError(Context c, String msg) {
        GateStore.prefs(c).edit().putString("news_error", msg == null ? "" : msg).apply();
    }

    public static boolean alertSent(Context c, String id) {
        // Matching with a newline on both sides finds whole ids only, so "demo-1" does not match a
        // stored "demo-10".
        return GateStore.prefs(c).getString("news_sent", "").contains("\n" + id + "\n");
    }

    // Stores the id as sent; past 220 ids the last 200 are kept
    public static void markAlertSent(Context c, String id) {
        String sent = GateStore.prefs(c).getString("news_sent", "\n");
        // Ensures a leading separator, so the first stored id can also be matched as "\n" + id +
        // "\n" by alertSent.
        if (!sent.startsWith("\n")) sent = "\n" + sent;
        sent = sent + id + "\n";
        // Because of the leading newline, the split has an empty first element, so n ids give n +
        // 1 elements; trimming starts at 220 ids, and with 221 ids the loop runs from index 22 to
        // 221, keeping the newest 200.
        String[] lines = sent.split("\n");
        if (lines.length > 220) {
            StringBuilder b = new StringBuilder("\n");
            for (int i = lines.length - 200; i < lines.length; i++) {
                if (!lines[i].isEmpty()) b.append(lines[i]).append("\n");
            }
            sent = b.toString();
        }
        GateStore.prefs(c).edit().putString("news_sent", sent).apply();
    }

    // First high-impact event of the chosen pairs within the next
    // `minutesWindow` minutes.
    public static Event nextHighImpact(Context c, int minutesWindow) {
        long now = System.currentTimeMillis();
        Set<String> pairs = pairs(c);
        // loadCache returns events sorted by time, so the first match is the earliest qualifying
        // future event.
        for (Event e : loadCache(c)) {
            if (!needsAlert(e, pairs)) continue;
            if (e.utcMillis < now) continue;
            // The window is converted to milliseconds as a long; a window of 0 only matches an
            // event at exactly now.
            if (e.utcMillis - now <= minutesWindow * 60_000L) return e;
        }
        return null;
    }

    // Event source by priority:
    //   1. Server configured  → the cache; an earlier demo is cleared.
    //   2. Sample allowed     → sample calendar.
    //   3. Otherwise          → the cache.
    public static List<Event> loadOrSample(Context context) {
        if (serverConfigured(context)) {
            // Clears sample data, with fetch time 0 and the demo flag off, so sample events never
            // mix with the real cache.
            if (isDemo(context)) saveCache(context, new ArrayList<>(), 0, false);
            return loadCache(context);
        }
        if (sampleAllowed()) return loadOrSampleOffline(context);
        return loadCache(context);
    }

    // Rebuilds the sample when the cache is empty or the demo is older than 12 h
    private static List<Event> loadOrSampleOffline(Context context) {
        List<Event> events = loadCache(context);
        long now = System.currentTimeMillis();
        // Twelve hours is 43,200,000 ms; a non-empty cache that is not a demo is never replaced
        // here.
        if (events.isEmpty() || (isDemo(context) && now - updatedAt(context) > 12 * 3_600_000L)) {
            events = sample(now);
            saveCache(context, events, now, true);
        }
        return events;
    }

    /**
     * Goes through currenciesOf, so a pair set with only metals against USD still alerts on
     * high-impact USD events.
     */
    public static boolean needsAlert(Event e, Set<String> pairs) {
        // Only HIGH events for a currency of a chosen pair qualify. A metal pair counts through
        // its USD side (XAUUSD gives USD).
        return e.impact == HIGH && currenciesOf(pairs).contains(e.currency);
    }

    public static boolean sampleAllowed() {
        return true;
    }
}
