/*
 * Builds the MT5 block screen in code: a centred vertical column with a title, a sentence
 * explaining the block, and a button back to MainActivity. The sentence comes from reasonText. It
 * maps the intent's reason code to a bilingual text through GateStore.tr and, for the quota and
 * schedule blocks, appends when MT5 opens again, formatted by MainActivity.when.
 */
package com.solredex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.ZonedDateTime;

/**
 * Layar blokir MT5, dibuka oleh {@link SolreDexAccessibilityService} dengan extra "reason":
 * kenapa MT5 dikunci dan kapan terbuka lagi, plus tombol kembali ke gate.
 */
public class Mt5BlockedActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // One 24 dp value, converted to pixels by MainActivity.dp, pads the whole column and also
        // spaces the reason text above and below.
        int pad = MainActivity.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(MainActivity.themeBackground(this));

        TextView title = new TextView(this);
        title.setText(GateStore.tr(this, "MT5 diblokir", "MT5 is blocked"));
        title.setTextSize(24);
        title.setTextColor(MainActivity.TEXT);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView why = new TextView(this);
        // With no "reason" extra the intent yields null, which reasonText turns into the message
        // for an unreadable state.
        why.setText(reasonText(this, getIntent().getStringExtra("reason")));
        why.setTextSize(16);
        why.setTextColor(MainActivity.TEXT);
        why.setGravity(Gravity.CENTER);
        why.setPadding(0, pad, 0, pad);
        root.addView(why);

        Button gate = new Button(this);
        gate.setText(GateStore.tr(this, "Buka Trading Gate", "Open Trading Gate"));
        gate.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so pressing Back from the gate
            // does not land on the block screen again.
            finish();
        });
        root.addView(gate);
        setContentView(root);
    }

    /** Kalimat alasan blokir (kode dari GateStore.mt5BlockReason) dan kapan MT5 terbuka lagi. */
    static String reasonText(Context c, String reason) {
        // A switch on a null String throws NullPointerException, so null is replaced first;
        // "unknown" matches no case and falls to the default message.
        if (reason == null) reason = "unknown";
        switch (reason) {
            // An empty code means no block is in force, so the text reports MT5 as usable.
            case "":
                return GateStore.tr(c, "MT5 boleh dipakai: sesi aktif.", "MT5 may be used: a session is open.");
            case "sl":
                return GateStore.tr(c, "Batas " + GateStore.MAX_SL + " SL hari ini tercapai. MT5 terbuka lagi ",
                        "Today's limit of " + GateStore.MAX_SL + " SL is reached. MT5 opens again ")
                        + MainActivity.when(c, GateStore.nextReset(c)) + ".";
            case "access":
                return GateStore.tr(c, GateStore.MAX_ACCESS + " kali buka gate hari ini sudah terpakai. MT5 terbuka lagi ",
                        "All " + GateStore.MAX_ACCESS + " gate openings of today are used. MT5 opens again ")
                        + MainActivity.when(c, GateStore.nextReset(c)) + ".";
            case "session":
                return GateStore.tr(c, "Tidak ada sesi aktif. Buka gate dulu untuk memulai sesi.",
                        "No session is open. Open the gate to start one.");
            case "schedule":
                // The next opening may be null, in which case the sentence ends with "-" instead
                // of a time.
                ZonedDateTime open = GateStore.scheduleNextOpen(c);
                return GateStore.tr(c, "Sekarang di dalam jendela kunci jadwal. MT5 terbuka lagi ",
                        "This is inside a lock window of the schedule. MT5 opens again ")
                        + (open == null ? "-" : MainActivity.when(c, open)) + ".";
            default:
                return GateStore.tr(c, "Status tidak terbaca; MT5 diblokir demi keamanan.",
                        "The gate state could not be read; MT5 is blocked to be safe.");
        }
    }
}
