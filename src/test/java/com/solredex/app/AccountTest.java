/*
 * Robolectric tests of the account screen in MainActivity. Each sign-in, sign-up, reset and social
 * button answers with the demo's not-available message. A blank email is refused with a prompt
 * before that message can appear. The signed-out gate greets in English once the language is set
 * to "en".
 */
package com.solredex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String NOT_AVAILABLE = "Login tidak tersedia di build demo ini.";
    private final Context ctx = RuntimeEnvironment.getApplication();

    private View open() {
        // Builds MainActivity through its start-up lifecycle and returns the window's decor view,
        // the root that every Screen lookup searches.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /** Opens the account screen afresh, so each answer comes from its own call. */
    private View account(View root, String email, String password) {
        Screen.click(root, "Akun");
        ((EditText) Screen.hinted(root, "Email")).setText(email);
        ((EditText) Screen.hinted(root, "Kata sandi")).setText(password);
        return root;
    }

    @Test
    public void everySignInSaysItIsNotAvailableInTheDemo() {
        View root = open();
        for (String button : new String[]{"Masuk", "Daftar", "Reset kata sandi",
                "Masuk dengan Google", "Masuk dengan X", "Masuk dengan LinkedIn"}) {
            // One activity serves all six buttons; account re-opens the screen and refills both
            // fields before each click.
            Screen.click(account(root, "a@b.id", "rahasia"), button);
            assertTrue(button, Screen.find(root, NOT_AVAILABLE) != null);
        }
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyCall() {
        View root = open();
        // An email made of a single space is expected to count as empty.
        Screen.click(account(root, " ", "rahasia"), "Masuk");
        assertTrue(Screen.texts(root).toString(), Screen.find(root, "Isi dulu: Email") != null);
        assertFalse(Screen.shows(root, NOT_AVAILABLE));
    }

    @Test
    public void gateGreetsUserInEnglishWhenSignedOut() {
        GateStore.setLang(ctx, "en");
        assertTrue(Screen.find(open(), "Hello, User") != null);
    }
}
