/*
 * Shows the alert and confirm boxes and the toasts on a Robolectric activity and inspects them
 * through its shadows. A dialog's texts are gathered by walking its view tree depth first, which
 * yields the title, the message and the button labels in layout order. Each click or cancel is
 * followed by idling the main looper, so its handlers run before the counters in runs are checked.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The alert and confirm boxes and the toasts of ixvodorPrinterMessageBox.
 */
public class MessageBoxTest extends StandInTestBase {

    /**
     * Call counts: index 0 for the first callback passed to a box, index 1 for the second.
     */
    private final int[] runs = new int[2];

    /**
     * Depth-first walk; Buttons extend TextView, so they are collected as well.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The dialog's texts in order: title, message, then the buttons. */
    private static List<TextView> texts(Dialog dialog) {
        List<TextView> found = new ArrayList<TextView>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static List<String> words(Dialog dialog) {
        List<String> words = new ArrayList<String>();
        for (TextView view : texts(dialog)) {
            words.add(view.getText().toString());
        }
        return words;
    }

    @Test
    public void alertBoxShowsItsTextAndRunsItsCallbacks() {
        ixvodorPrinterMessageBox.showAlertBox(activity, "Title", "Text", () -> runs[0]++, () -> runs[1]++, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Title", "Text", "OK"), words(dialog));
        // The third text is the OK button.
        texts(dialog).get(2).performClick();
        // Idling lets the posted click and dismiss run before isShowing is read.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ixvodorPrinterMessageBox.showAlertBox(activity, "Title", "Text", () -> runs[0]++, () -> runs[1]++, true);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        // Across the OK click on the first box and the cancel of the second, each callback ran
        // exactly once.
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
    }

    @Test
    public void confirmBoxHasBothButtonsAndDefaultsInChinese() {
        Locale locale = Locale.getDefault();
        // The locale only needs to be Chinese while the box is built; finally restores it so later
        // tests keep the default.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            // An empty title makes the box fall back to its default Chinese title.
            ixvodorPrinterMessageBox.showConfirmBox(activity, "", "Print?", () -> runs[0]++, () -> runs[1]++);
        } finally {
            Locale.setDefault(locale);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("提示", "Print?", "确定", "取消"), words(dialog));
        // The fourth text is the second button, cancel, which runs only the second callback and
        // closes the box.
        assertTrue(texts(dialog).get(3) instanceof Button);
        texts(dialog).get(3).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastsShowTheirTextWhereAndHowLongAsked() throws Exception {
        // shortTime maps to LENGTH_SHORT and bottom maps to Gravity.BOTTOM.
        ixvodorPrinterMessageBox.ToastMessage("short", activity, ixvodorPrinterMessageBox.timeType.shortTime,
                ixvodorPrinterMessageBox.positionType.bottom);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());

        // The timed toast ends once its time has passed.
        ixvodorPrinterMessageBox.ToastMessage("timed", activity, 200, ixvodorPrinterMessageBox.positionType.left);
        Toast timed = ShadowToast.getLatestToast();
        assertEquals(Gravity.LEFT, timed.getGravity());
        assertFalse(shadowOf(timed).isCancelled());
        runUntil(() -> shadowOf(timed).isCancelled());
    }
}
