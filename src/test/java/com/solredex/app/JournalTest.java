/*
 * Robolectric tests of MainActivity's journal tab. They cover saving, editing and deleting entries
 * with their summary, gate sessions showing up in the list, the demo quota that ends the journal,
 * and drafts of an unsaved form. Results reach the screen asynchronously, so waitFor polls by
 * sleeping and running the main looper until the expected text shows.
 */
package com.solredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private View root;

    @Before
    public void openJournal() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        click("Jurnal");
        waitFor("Belum ada entri.");
    }

    private void click(String text) {
        Screen.click(root, text);
    }

    private void waitFor(String text) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds of sleep, before the assertion reports
        // the screen texts.
        for (int i = 0; i < 250 && !Screen.shows(root, text); i++) {
            Thread.sleep(20);
            // Idling the main looper runs callbacks posted to the UI thread, which is how loaded
            // pages reach the views in the test.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text + " not in " + Screen.texts(root), Screen.shows(root, text));
    }

    private void save(String pair, String result) throws InterruptedException {
        click("Entri baru");
        ((EditText) Screen.hinted(root, "Pair")).setText(pair);
        click(result);
        click("Simpan");
        // No direction is picked, so the row is expected to read "PAIR  BUY" with two spaces.
        waitFor(pair + "  BUY");
    }

    @Test
    public void savedEntriesCountInSummaryEditAndDelete() throws Exception {
        save("EURUSD", "WIN");
        save("XAUUSD", "LOSS");
        // One WIN and one LOSS give 1 of 2, shown as 50%.
        waitFor("Win rate: 50%");
        waitFor("Pair: EURUSD 1, XAUUSD 1");

        for (String s : Screen.texts(root)) if (s.contains("EURUSD  BUY")) click(s);
        // Re-marking the EURUSD entry as LOSS moves the summary from 1 WIN and 1 LOSS to 0 WIN and
        // 2 LOSS.
        click("LOSS");
        click("Simpan");
        waitFor("Total 2 · WIN 0 · LOSS 2");

        for (String s : Screen.texts(root)) if (s.contains("XAUUSD  BUY")) click(s);
        click("Hapus");
        waitFor("Total 1 · WIN 0 · LOSS 1");
        assertFalse(Screen.shows(root, "XAUUSD  BUY"));
    }

    @Test
    public void gateSessionShowsUpByItself() throws Exception {
        GateStore.addHistoryEntry(ctx, System.currentTimeMillis(), "SELL", "FVG", "MSS", "1:3", "M15");
        // The history entry is written outside the screen, so the tab is clicked again up to 50
        // times, 100 ms apart, until the session row appears.
        for (int i = 0; i < 50 && !Screen.shows(root, "UNSET  SELL  RR 1:3  → OPEN"); i++) {
            click("Jurnal");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("UNSET  SELL  RR 1:3  → OPEN");
    }

    @Test
    public void sixthNewSaveEndsTheDemoEvenAfterDelete() throws Exception {
        for (int i = 1; i <= 5; i++) save("PAIR" + i, "WIN");
        waitFor("Kuota demo: 5/5");
        // Deleting lowers the total to 4 but not the quota: the sixth new save still ends the
        // demo, after which the list shows no entries.
        for (String s : Screen.texts(root)) if (s.contains("PAIR1  BUY")) click(s);
        click("Hapus");
        waitFor("Total 4");

        click("Entri baru");
        click("Simpan");
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Kuota jurnal demo habis: jurnal demo berakhir.", ShadowToast.getTextOfLatestToast());
        assertTrue(JournalDemo.over(ctx));
        click("Jurnal");
        waitFor("Jurnal demo sudah berakhir.");
        waitFor("Total 0");
    }

    @Test
    public void leftNewFormComesBackAsDraft() throws Exception {
        click("Entri baru");
        ((EditText) Screen.hinted(root, "Pair")).setText("GBPJPY");
        click("SELL");
        // Switching to the Gate tab leaves the new form unsaved, and its fields are expected back
        // as a draft.
        click("Gate");
        click("Jurnal");
        click("Entri baru");
        assertEquals("GBPJPY", ((EditText) Screen.hinted(root, "Pair")).getText().toString());
        click("Simpan");
        waitFor("GBPJPY  SELL");
        assertFalse(JournalStore.hasDraft(ctx));
    }
}
