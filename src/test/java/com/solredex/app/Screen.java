/*
 * Walks a view tree depth-first in child order and drops any view that is not VISIBLE, together
 * with its whole subtree. From what remains it lists TextView texts, tests whether a text is
 * shown, and finds or clicks the first TextView whose text or hint matches.
 */
package com.solredex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Test helpers: the texts of a view tree, and the view that shows a text. */
final class Screen {
    private Screen() {}

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons, EditTexts and Switches are TextViews, so their labels and typed text are listed
        // and can be matched.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first visible view that shows exactly the given text. */
    static View find(View v, String text) {
        return first(v, t -> t.getText().toString().equals(text));
    }

    static void click(View root, String text) {
        View v = find(root, text);
        // A missing view fails the test, with the visible texts in the message.
        if (v == null) throw new AssertionError("no view " + text + " in " + texts(root));
        v.performClick();
    }

    /** The first visible view whose hint is the given text. */
    static View hinted(View v, String hint) {
        // String.valueOf turns a missing hint into "null", so views without a hint never match a
        // real hint.
        return first(v, t -> hint.equals(String.valueOf(t.getHint())));
    }

    private static View first(View v, Predicate<TextView> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && match.test((TextView) v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = first(g.getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    static boolean shows(View v, String text) {
        // This is a substring match, unlike the exact match in find.
        for (String s : texts(v)) if (s.contains(text)) return true;
        return false;
    }
}
