/*
 * Launches MainActivity under Robolectric with fresh app state and checks its first screen. It
 * must show zero counts against limits of five and three, no active session, the next reset, and
 * the lock schedule and MT5 guard both off.
 */
package com.solredex.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnGateStatus() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(Screen.shows(root, "Buka gate hari ini: 0/5"));
        assertTrue(Screen.shows(root, "SL hari ini: 0/3"));
        assertTrue(Screen.shows(root, "Tidak ada sesi aktif"));
        assertTrue(Screen.shows(root, "Reset berikutnya:"));
        assertTrue(Screen.shows(root, "Jadwal kunci: tidak aktif"));
        assertTrue(Screen.shows(root, "Penjaga MT5: mati"));
    }
}
