/*
 * Drives print jobs over a wifi link to the base class's printer and checks pause, stop and dialog
 * cancel, then the day's log workbook. Each test counts frames with code 0xAD, one per label sent
 * as these tests use them, to see how far a job got. The callback counters show how often the
 * cancel and dismiss runnables ran.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Pausing and cancelling a print job, and the print log it leaves.
 */
public class CancelAndLogTest extends StandInTestBase {

    /**
     * One-element arrays, so that the lambdas below can increment them.
     */
    private final int[] cancelled = new int[1];
    private final int[] dismissed = new int[1];

    @Before
    public void mountStorage() throws Exception {
        // Marked mounted before any job starts, because the log file lives under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connectWifi();
        api.setLabelWidth(160);
        api.setLabelHeight(80);
        api.setCancalRunnable(() -> cancelled[0]++);
        api.setDismissRunnable(() -> dismissed[0]++);
    }

    private String logPath() {
        // Today's file: log_ followed by an eight-digit year-month-day stamp, so all jobs of one
        // test land in the same file.
        return Environment.getExternalStorageDirectory() + "/wewinprinter2015/logs/log_"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xls";
    }

    private ixvodorPrinterLabelParamHelper[] labels(int count) {
        ixvodorPrinterLabelParamHelper[] labels = new ixvodorPrinterLabelParamHelper[count];
        for (int i = 0; i < count; i++) {
            // Three blocks per label: the text "Li", an image, and text with the lines "M" and
            // "i", which the log joins as "Mi"; for label 3 that gives "L3" and "M3".
            labels[i] = label(textBlock(0, 0, 80, 30, 24f, "L" + i), imageBlock(100, 0, 16), textBlock(0, 40, 80, 30, 24f, "M", "" + i));
        }
        return labels;
    }

    private boolean noDialogShowing() {
        // Covers every dialog shown during the test, so the print dialog and the cancel dialog
        // must both be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aStopWhilePrintingClosesEveryDialogAndTheCancelDialogKeepsItsText() throws Exception {
        setLabels(labels(30));
        api.doOperatePrinter(activity);
        Dialog printDialog = ShadowDialog.getLatestDialog();
        // The stop comes while the printer holds back its answer to the third label's status query.
        long end = System.currentTimeMillis() + 30000;
        for (boolean stopped = false; !stopped; Thread.sleep(1)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            synchronized (printer.received) {
                // The count is read while holding printer.received's lock, and the assignment
                // inside the if ends the loop once the stop has been sent.
                if (stopped = frames(0xAD).size() >= 2) {
                    Thread.sleep(500);
                    api.doStopOperatePrinter(activity);
                }
            }
        }
        ProgressDialog stopDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<String>();
        // The print dialog's close starts the second clean-up; both then end while the main thread waits.
        runUntil(() -> texts.add(Shadows.shadowOf(stopDialog).getMessage().toString()) && !printDialog.isShowing());
        Thread.sleep(3000);
        runUntil(() -> texts.add(Shadows.shadowOf(stopDialog).getMessage().toString()) && noDialogShowing());
        // Every recorded text is the same, so the cancel dialog's message never changed during
        // clean-up.
        assertEquals(Collections.singleton("Canceling Printing..."), new HashSet<String>(texts));
        // Fewer than all 30 labels were sent, so the stop cut the job short.
        assertTrue(frames(0xAD).size() < 30);
    }

    @Test
    public void pauseHoldsTheJobAndStopEndsItThroughTheCancelDialog() throws Exception {
        api.setLabelName("Stop");
        setLabels(labels(8));
        api.doOperatePrinter(activity);
        runUntil(() -> frames(0xAD).size() >= 1);
        api.doPauseOperatePrinter();
        // Half a second for any label already in flight, then a further second in which the count
        // must not grow.
        Thread.sleep(500);
        int held = frames(0xAD).size();
        Thread.sleep(1000);
        assertEquals(held, frames(0xAD).size());

        api.doStopOperatePrinter(activity);
        ProgressDialog stopDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Canceling Printing...", Shadows.shadowOf(stopDialog).getMessage().toString());
        runUntil(this::noDialogShowing);
        Thread.sleep(500);
        // Stopping a paused job sends nothing more.
        assertEquals(held, frames(0xAD).size());
        assertEquals(1, dismissed[0]);
        // The log holds the labels printed before the stop.
        assertEquals(held, ixvodorPrinterJXLExcelHelper.getTotalRows(logPath(), 0));
    }

    @Test
    public void cancellingTheDialogRunsEachCallbackOnce() throws Exception {
        api.setCanCancelProgress(true);
        setLabels(labels(8));
        api.doOperatePrinter(activity);
        Dialog printDialog = ShadowDialog.getLatestDialog();
        runUntil(() -> frames(0xAD).size() >= 1);
        // Paused first, so the eight labels cannot finish before the cancel arrives.
        api.doPauseOperatePrinter();
        printDialog.cancel();
        runUntil(() -> dismissed[0] == 1 && noDialogShowing());
        // The second wait, half a second later, catches any dialog that the clean-up shows late.
        Thread.sleep(500);
        runUntil(this::noDialogShowing);

        assertTrue(frames(0xAD).size() < 8);
        assertEquals(1, cancelled[0]);
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void eachPrintedLabelIsARowInTheSheetOfItsLabelName() throws Exception {
        String[] names = {"A", "B", "A"};
        int[] counts = {2, 1, 1};
        for (int job = 0; job < 3; job++) {
            api.setLabelName(names[job]);
            setLabels(labels(counts[job]));
            // Counts add up across jobs, so the target is this job's labels on top of all frames
            // so far; the third job waits for 3 + 1 = 4.
            int printed = frames(0xAD).size() + counts[job];
            api.doOperatePrinterThread();
            runUntil(() -> frames(0xAD).size() == printed && !api.isPrinting());
        }

        // A repeated name reuses its sheet, so three jobs give two sheets, in order of first use.
        assertArrayEquals(new String[]{"A", "B"}, ixvodorPrinterJXLExcelHelper.readExcelSheetName(logPath()));
        // A column per block: the text blocks' lines joined, the image block's column empty.
        List<ArrayList<String>> sheetA = ixvodorPrinterJXLExcelHelper.readExcelContent(logPath(), 0);
        // Each list is one column across rows: the first A job's L0 and L1, then the second A
        // job's L0.
        assertEquals(Arrays.asList("L0", "L1", "L0"), sheetA.get(0));
        assertEquals(Arrays.asList("", "", ""), sheetA.get(1));
        assertEquals(Arrays.asList("M0", "M1", "M0"), sheetA.get(2));
        // Sheet B holds the single label of the second job.
        assertEquals(1, ixvodorPrinterJXLExcelHelper.getTotalRows(logPath(), 1));
    }
}
