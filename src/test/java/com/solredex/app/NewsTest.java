/*
 * Drives the news tab of MainActivity to check its pair and impact filters on the sample data. It
 * also checks HIGH news alerts built from a cached event: one notification per event, and none
 * until a chosen pair shares the event's currency. Notifications are counted on Robolectric's
 * shadow NotificationManager.
 */
package com.solredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each call sets up a new MainActivity; the alert tests rely on that setup to post alerts that
     * are due.
     */
    private View open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    private int posted() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).size();
    }

    /** A HIGH USD event 30 minutes ahead in the cache. */
    private void cacheHighUsdSoon() {
        // Thirty minutes ahead falls inside the 60-minute lead named on the alert switch.
        NewsStore.saveCache(ctx, Collections.singletonList(new NewsStore.Event("nfp-1",
                System.currentTimeMillis() + 30 * 60_000L, "United States", "USD",
                "Non-Farm Payrolls", NewsStore.HIGH, "", "165K", "142K")),
                System.currentTimeMillis(), false);
    }

    @Test
    public void onlyEurusdAndHighLeavesHighEurAndUsdEvents() {
        View root = open();
        Screen.click(root, "Berita");
        assertTrue(Screen.shows(root, "Data contoh"));
        for (String pair : NewsStore.DEFAULT_PAIRS) if (!pair.equals("EURUSD")) Screen.click(root, pair);
        Screen.click(root, "HIGH");
        Set<String> titles = new TreeSet<>();
        for (String line : Screen.texts(root)) {
            // Event rows read "HH:MM  CCC  title", so the currency sits at 7–10 and the title
            // starts at 12: "08:30  USD  CPI m/m" gives "USD" and "CPI m/m".
            if (!line.matches("\\d\\d:\\d\\d  [A-Z]{3}  .*")) continue;
            assertTrue(line, line.substring(7, 10).equals("EUR") || line.substring(7, 10).equals("USD"));
            titles.add(line.substring(12));
        }
        assertEquals(new TreeSet<>(Arrays.asList("ADP Non-Farm Employment Change", "Non-Farm Payrolls",
                "Unemployment Rate", "CPI m/m", "Core CPI m/m")), titles);
    }

    @Test
    public void alertIsPostedOncePerEvent() {
        cacheHighUsdSoon();
        NewsStore.setAlertOn(ctx, true);
        open();
        assertEquals(1, posted());
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()
                .get(0).extras.getString("android.text").endsWith("USD  Non-Farm Payrolls"));
        // A second, new activity posts nothing more, so the alert is remembered per event across
        // activities.
        open();
        assertEquals(1, posted());
    }

    @Test
    public void switchingAlertsOnPostsOnlyForChosenPairs() {
        cacheHighUsdSoon();
        // GBPJPY has no USD side, so switching alerts on posts nothing for the USD event.
        NewsStore.setPairs(ctx, Collections.singleton("GBPJPY"));
        View root = open();
        Screen.click(root, "Berita");
        Screen.click(root, "Peringatan berita HIGH (60 menit sebelumnya)");
        assertEquals(0, posted());
        // XAUUSD counts through its USD side.
        Screen.click(root, "XAUUSD");
        open();
        assertEquals(1, posted());
    }
}
