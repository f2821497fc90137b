/*
 * Robolectric tests of opening the trading gate in MainActivity and of what each opening or
 * refusal writes. Before each test the stored options enable the Support and FVG zones and the MSS
 * confirmation, and a required "Trend" checklist item is added. Each test then launches the
 * activity, picks chips, ticks or skips Trend and clicks "Buka gate". It checks GateStore's access
 * and SL counts, session state, history and the journal.
 */
package com.solredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private View root;

    @Before
    public void entryOptionsAndChecklist() {
        GateStore.setEnabledZones(ctx, Arrays.asList("Support", "FVG"));
        GateStore.setEnabledConfirms(ctx, Arrays.asList("MSS"));
        // The item appears as "Trend (wajib)", and the gate refuses to open while it is unticked.
        GateStore.addCustomItem(ctx, "Trend", true);
    }

    private void start() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
    }

    private void click(String text) {
        Screen.click(root, text);
    }

    private void chooseAll() {
        // Picks one chip for each gate choice by its visible text, in the order the labels are
        // listed.
        for (String chip : new String[]{"SELL", "FVG", "MSS", "M15", "1:3"}) click(chip);
    }

    /**
     * loadPage answers through a callback, so this polls the current month up to 100 times. The
     * month key is the year-month prefix of today's date in GateStore's zone. Each call waits up
     * to 5 seconds, with 50 ms between empty answers, and an empty list comes back if every
     * attempt is empty.
     */
    private static List<JournalStore.Item> journalOfThisMonth(Context ctx) throws Exception {
        // A one-element array lets the callback lambda replace the result, since a lambda can only
        // capture effectively final locals.
        JournalStore.Item[][] found = {new JournalStore.Item[0]};
        for (int i = 0; i < 100 && found[0].length == 0; i++) {
            CountDownLatch done = new CountDownLatch(1);
            JournalStore.loadPage(ctx, LocalDate.now(GateStore.zone()).toString().substring(0, 7), null,
                    (page, e) -> { found[0] = page.items.toArray(new JournalStore.Item[0]); done.countDown(); });
            done.await(5, TimeUnit.SECONDS);
            if (found[0].length == 0) Thread.sleep(50);
        }
        return Arrays.asList(found[0]);
    }

    @Test
    public void openingStartsSessionWithHistoryAndJournal() throws Exception {
        start();
        chooseAll();
        ((CheckBox) Screen.find(root, "Trend (wajib)")).setChecked(true);
        click("Buka gate");

        assertEquals(1, GateStore.accessCount(ctx));
        assertTrue(GateStore.sessionValid(ctx));
        assertTrue(Screen.shows(root, "Sisa sesi: "));
        assertNull(Screen.find(root, "Buka gate"));
        // In a history row, index 1 holds the direction, 4 the RR and 6 the result, which reads
        // "OPEN" until marked.
        List<String[]> history = GateStore.getHistory(ctx);
        assertEquals(1, history.size());
        assertEquals("SELL", history.get(0)[1]);
        assertEquals("1:3", history.get(0)[4]);
        assertEquals("OPEN", history.get(0)[6]);

        List<JournalStore.Item> journal = journalOfThisMonth(ctx);
        assertEquals(1, journal.size());
        assertEquals("SELL", journal.get(0).direction);
        assertEquals("1:3", journal.get(0).rr);
        assertTrue(journal.get(0).checklist.get(0).checked);
    }

    @Test
    public void refusalsWriteNothing() {
        start();
        chooseAll();
        click("Buka gate");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Item wajib belum dicentang"));
        assertEquals(0, GateStore.accessCount(ctx));

        // Writing MAX_ACCESS straight into "access_count" uses up the day's openings, so the
        // second refusal comes from the quota even with Trend ticked.
        GateStore.prefs(ctx).edit().putInt("access_count", GateStore.MAX_ACCESS).apply();
        ((CheckBox) Screen.find(root, "Trend (wajib)")).setChecked(true);
        click("Buka gate");
        assertEquals("Jatah buka gate hari ini habis.", ShadowToast.getTextOfLatestToast());
        assertEquals(GateStore.MAX_ACCESS, GateStore.accessCount(ctx));
        assertFalse(GateStore.sessionValid(ctx));
        assertTrue(GateStore.getHistory(ctx).isEmpty());
    }

    @Test
    public void slMarkCountsOnce() {
        start();
        chooseAll();
        ((CheckBox) Screen.find(root, "Trend (wajib)")).setChecked(true);
        click("Buka gate");
        click("SL");
        assertEquals(1, GateStore.slCount(ctx));
        assertEquals("SL", GateStore.getHistory(ctx).get(0)[6]);

        // Marking the same row, found by the long parsed from index 0, as SL a second time must
        // leave the count at one.
        GateStore.markResult(ctx, Long.parseLong(GateStore.getHistory(ctx).get(0)[0]), "SL");
        assertEquals(1, GateStore.slCount(ctx));
    }
}
