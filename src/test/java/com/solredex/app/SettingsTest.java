/*
 * Drives the settings screen of a fresh MainActivity and checks the results in GateStore,
 * PackageManager, toasts and started services. It covers theme launchers and language, the weekly
 * lock schedule, entry options shown on the gate, the custom checklist, and relay polling. The
 * relay test runs a separate relay server process on a free local port, pushes an SL to it, and
 * expects the poll service to mark the newest open history entry.
 */
package com.solredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private View root;

    @Before
    public void openSettings() {
        // Runs before every test, so each test starts on the settings tab of a new activity; root
        // serves click and type.
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        click("Pengaturan");
    }

    private void click(String text) {
        Screen.click(root, text);
    }

    /**
     * Finds the field by its hint; a missing field throws NullPointerException, and a view that is
     * not an EditText throws ClassCastException.
     */
    private void type(String hint, String text) {
        ((EditText) Screen.hinted(root, hint)).setText(text);
    }

    @Test
    public void themeEnablesOnlyItsLauncherAndLanguageRedraws() {
        click("blue");
        assertEquals("blue", GateStore.theme(ctx));
        PackageManager pm = ctx.getPackageManager();
        for (String id : GateStore.THEME_IDS) {
            // The theme id maps to a component name: "blue" gives com.solredex.app.LauncherBlue.
            String cls = "com.solredex.app.Launcher" + Character.toUpperCase(id.charAt(0)) + id.substring(1);
            assertEquals(cls, id.equals("blue") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(ctx, cls)));
        }
        click("en");
        assertNotNull(Screen.find(root, "Settings"));
        assertNotNull(Screen.find(root, "Journal"));
        assertNull(Screen.find(root, "Pengaturan"));
    }

    @Test
    public void scheduleLocksItsWindowAndUnchangedWeekSavesNothing() {
        // Saving the untouched week gives a toast and writes no sched_v2 key.
        click("Simpan jadwal");
        assertEquals("Jadwal tidak berubah, tidak disimpan.", ShadowToast.getTextOfLatestToast());
        assertFalse(GateStore.prefs(ctx).contains("sched_v2"));
        assertFalse(Screen.find(root, "Kam").isEnabled());

        Switch monday = (Switch) Screen.find(root, "Sen");
        monday.setChecked(true);
        // The row's children 1 and 3 are taken as the start and end hour fields, so reordering the
        // row breaks this test.
        ViewGroup row = (ViewGroup) monday.getParent();
        ((EditText) row.getChildAt(1)).setText("9");
        ((EditText) row.getChildAt(3)).setText("12");
        click("Simpan jadwal");
        assertEquals("Jadwal tersimpan.", ShadowToast.getTextOfLatestToast());

        // This is next Monday (never today) at 10:00:00 in GateStore's zone, inside the saved 9–12
        // window; 08:00 lies before it.
        ZonedDateTime mon10 = ZonedDateTime.now(GateStore.zone()).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .truncatedTo(ChronoUnit.DAYS).withHour(10);
        assertTrue(GateStore.scheduleLockedAt(ctx, mon10));
        assertFalse(GateStore.scheduleLockedAt(ctx, mon10.minusHours(2)));
        assertEquals(mon10.withHour(12), GateStore.scheduleNextOpen(ctx, mon10));
        assertTrue(((Switch) Screen.find(root, "Sen")).isChecked());
    }

    @Test
    public void savedEntryOptionsAloneShowOnTheGate() {
        // The two clicks take Support and MSS out of the saved options, as the gate checks below
        // show.
        click("Support");
        click("MSS");
        click("Simpan opsi entry");
        assertTrue(Screen.shows(root, "Tersimpan: 12 zona, 8 konfirmasi."));
        click("Gate");
        assertNotNull(Screen.find(root, "Resistance"));
        assertNotNull(Screen.find(root, "BOS"));
        assertNull(Screen.find(root, "Support"));
        assertNull(Screen.find(root, "MSS"));
    }

    @Test
    public void checklistRefusesEmptyAndNinthItemAndMovesKeepingRequired() {
        click("Tambah item");
        assertEquals("Isi nama item dulu.", ShadowToast.getTextOfLatestToast());
        // Nine adds: eight are stored and the ninth is refused with the full-list toast.
        for (int i = 1; i <= 9; i++) {
            type("Item baru", "Item " + i);
            click("Tambah item");
        }
        assertEquals("Checklist penuh: maksimal 8", ShadowToast.getTextOfLatestToast());
        assertEquals(8, GateStore.getCustomItems(ctx).size());

        // After clicks on children 1 and 2 of Item 2's row, Item 2 comes first with its [2] field
        // "1", and Item 1 comes second.
        ViewGroup second = (ViewGroup) Screen.find(root, "Item 2").getParent();
        second.getChildAt(1).performClick();
        second.getChildAt(2).performClick();
        assertEquals("Item 2", GateStore.getCustomItems(ctx).get(0)[1]);
        assertEquals("1", GateStore.getCustomItems(ctx).get(0)[2]);
        assertEquals("Item 1", GateStore.getCustomItems(ctx).get(1)[1]);
    }

    @Test
    public void relayPollMarksNewestOpenLineFromPushedSl() throws Exception {
        int port;
        // Port 0 takes a free port from the system; the socket closes before the relay binds it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Process relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/relay/RelayServer.java", String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String base = "http://127.0.0.1:" + port;
            // Up to 200 tries, 100 ms apart, wait for the relay to start; get returns -1 while
            // connections are refused. The first 200 also queues the SL push for token t1.
            for (int i = 0; i < 200 && get(base + "/push?token=t1&event=SL") != 200; i++) Thread.sleep(100);
            // These entries have times 1000 and 2000; the SELL at 2000 is newest and comes first
            // in getHistory, so it alone must turn SL.
            GateStore.addHistoryEntry(ctx, 1000, "BUY", "FVG", "MSS", "1:2", "M5");
            GateStore.addHistoryEntry(ctx, 2000, "SELL", "FVG", "MSS", "1:2", "M5");

            click("relay");
            type("URL relay", base);
            type("Token", "t1");
            click("Simpan relay");
            click("Pantau relay");
            // Robolectric only records the start, so the service is built from that intent below.
            Intent started = shadowOf(ctx).getNextStartedService();
            assertEquals(SolreDexRelayPollService.class.getName(), started.getComponent().getClassName());

            ServiceController<SolreDexRelayPollService> service =
                    Robolectric.buildService(SolreDexRelayPollService.class, started).create();
            // Waits up to 10 s for the service's poll to record a signal, then destroys the
            // service before the asserts.
            for (int i = 0; i < 200 && GateStore.mt5LastSignal(ctx) == 0; i++) Thread.sleep(50);
            service.destroy();
            assertEquals("SL", GateStore.relayLastEvent(ctx));
            assertEquals("SL", GateStore.getHistory(ctx).get(0)[6]);
            assertEquals("OPEN", GateStore.getHistory(ctx).get(1)[6]);
            assertEquals(1, GateStore.slCount(ctx));
            // With relay watching still on, a new activity starts the poll service again.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(started.getComponent(), shadowOf(ctx).getNextStartedService().getComponent());

            click("Pantau relay");
            assertEquals(started.getComponent(), shadowOf(ctx).getNextStoppedService().getComponent());
        } finally {
            relay.destroy();
        }
    }

    private static int get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return c.getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
