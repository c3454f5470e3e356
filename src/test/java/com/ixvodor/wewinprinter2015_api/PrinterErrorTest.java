package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * A printer fault, a wrong label, no labels left, no content or no link ends the job with
 * its message, in English or Chinese.
 */
public class PrinterErrorTest extends StandInTestBase {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Prints one label through the dialog, which clears the job, and returns the toast shown. */
    private String printAndGetToast(ixvodorPrinterLabelParamHelper... labels) throws Exception {
        ShadowToast.reset();
        api.setLabelWidth(160);
        api.setLabelHeight(80);
        api.setLabelName("50x30-A");
        setLabels(labels);
        int labelEnds = frames(0xAD).size();
        api.doOperatePrinter(activity);
        runUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return ShadowToast.getTextOfLatestToast() != null && !latest.isShowing();
        });
        assertEquals(labelEnds, frames(0xAD).size());
        return ShadowToast.getTextOfLatestToast();
    }

    private String printOneAndGetToast() throws Exception {
        return printAndGetToast(label(textBlock(0, 0, 80, 30, 24f, "X")));
    }

    @Test
    public void printerFaultsEndTheJobWithTheirMessage() throws Exception {
        connectWifi();
        printer.faultCode = 3;
        assertEquals("No insert with carbon, with carbon insert retry!", printOneAndGetToast());
        printer.faultCode = 9;
        assertEquals("Communication error, please try again!", printOneAndGetToast());

        // Names starting with p30 read the fault codes from their own table.
        printer.printerName = "P30-B";
        connectWifi();
        printer.faultCode = 3;
        assertEquals("Label has been exhausted, please replace after unlock!", printOneAndGetToast());
        api.setChinese(true);
        printer.faultCode = 6;
        assertEquals("请合上锁紧杆！", printOneAndGetToast());
    }

    @Test
    public void theLabelsInThePrinterMustMatchAndRemain() throws Exception {
        String template = "Label does not match with the template, please replace the template!";
        connectWifi();
        // The whole label name must be within the model name the printer reports, spaces removed.
        printer.labelModelName = "40x30";
        assertEquals(template, printOneAndGetToast());
        printer.labelModelName = "VD 50x30";
        assertEquals(template, printOneAndGetToast());
        printer.labelModelName = "VD 50x30-A";
        printer.labelsLeft = 0;
        assertEquals("Label has been exhausted, please replace after unlock!", printOneAndGetToast());

        // A p30 printer reporting a "vd" model needs only the part before the first '-'.
        printer.printerName = "P30-B";
        printer.labelModelName = "VD 50x30";
        printer.labelsLeft = 5;
        connectWifi();
        setLabels(label(textBlock(0, 0, 80, 30, 24f, "X")));
        api.doOperatePrinterThread();
        runUntil(() -> frames(0xAD).size() == 1 && !api.isPrinting());
        assertEquals(4, printer.labelsLeft);
    }

    @Test
    public void noContentAndNoLinkAreReportedInTheSystemLanguage() throws Exception {
        connectWifi();
        assertEquals("No print content!", printAndGetToast());

        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        api = new ixvodorPrinterOperateAPI(activity);
        assertEquals("请检查当前打印连接模式！", printOneAndGetToast());
    }
}
