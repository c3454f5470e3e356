/*
 * Drives whole print jobs through the API over WiFi, then checks the frames the printer received
 * and the files it saved. The reported store type and printer name decide how a label goes out: as
 * text lines in the font area, as dots, or, on a name starting with P70, as one XML document
 * inside an AB frame. The helper print sets a 320 x 240 label, queues the labels and starts the
 * job thread. It then waits until one label-end frame per label has arrived and the job has
 * stopped printing. writeFont builds a minimal font file so that a block can carry a font family
 * name.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printing text in the printer's font area, and one XML document per label on a P70.
 */
public class FontAreaAndP70Test extends StandInTestBase {

    /** A TrueType file holding only a name table whose family name (ID 1) is the given one. */
    private File writeFont(String fileName, String familyName) throws Exception {
        File file = new File(folder.getRoot(), fileName);
        // Windows-platform name strings are big-endian UTF-16, so "Song" takes 8 bytes and the
        // table length written below becomes 18 + 8 = 26.
        byte[] name = familyName.getBytes(StandardCharsets.UTF_16BE);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Offset table: version 1.0 (TrueType outlines), one table, and searchRange 16, which
            // is 16 x the largest power of two not above one table.
            out.writeInt(0x00010000);
            out.writeShort(1);
            out.writeShort(16);
            // entrySelector and rangeShift are both 0 for a single table and are written together
            // as one int.
            out.writeInt(0);
            // Table record for name: checksum 0, offset 28 (the 12-byte header plus this one
            // 16-byte record), length 6-byte name header + 12-byte name record + the string.
            out.writeBytes("name");
            out.writeInt(0);
            out.writeInt(28);
            out.writeInt(18 + name.length);
            // Name table: format 0, one record, and string storage starting 18 bytes in, right
            // after the header and the record.
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(18);
            // Record: platform 3 (Windows), encoding 1 (Unicode BMP), language 0x409 (US English),
            // name ID 1 (family), then the string's byte length and its offset 0 in the storage.
            out.writeShort(3);
            out.writeShort(1);
            out.writeShort(0x409);
            out.writeShort(1);
            out.writeShort(name.length);
            out.writeShort(0);
            out.write(name);
        }
        return file;
    }


    private void print(ixvodorPrinterLabelParamHelper... labels) throws Exception {
        // The size is set here, so every label printed through this helper is 320 x 240.
        api.setLabelWidth(320);
        api.setLabelHeight(240);
        setLabels(labels);
        api.doOperatePrinterThread();
        // A label ends with AD, or on a P70 with its AB label frame.
        int labelEnd = api.getPrinterName().startsWith("P70") ? 0xAB : 0xAD;
        // The wait counts label-end frames received so far, so it ends once each queued label has
        // been closed and the job thread has finished.
        runUntil(() -> frames(labelEnd).size() == labels.length && !api.isPrinting());
    }

    @Test
    public void printsTableSizedTextInTheFontAreaAndTheRestAsDots() throws Exception {
        // Store type 0x04 is the status that doCheckPrinterStore classifies as the 200-dot font
        // area.
        printer.storeType = 0x04;
        connectWifi();
        // This block is given a font file with family "Song" and comes out as font=0 size=0, while
        // the default-font block at 50.7888 comes out as font=1 size=6.
        ixvodorPrinterBlockParamHelper songti = textBlock(16, 100, 100, 40, 21.1260f, "AB", "CD");
        songti.setPaintFontPath(writeFont("songti.ttf", "Song").getPath());
        // Three labels: all text at table sizes; text plus an image; and text at 30, a size the
        // table does not hold.
        print(label(textBlock(16, 16, 200, 60, 50.7888f, "HELLO"), songti),
                label(textBlock(16, 16, 200, 40, 50.7888f, "IMAGE"), imageBlock(200, 100, 32)),
                label(textBlock(16, 16, 200, 40, 30f, "UNLISTED")));

        // Only the first label goes through the font area: AF, then D1, D2 and AB for each block.
        assertEquals(1, frames(0xAF).size());
        assertEquals(2, frames(0xD1).size());
        // Each block is one line of the printed file, and a block's text lines are joined by a
        // literal backslash-n.
        assertEquals("x=16 y=16 size=6 font=1 rotation=0 text=HELLO\n"
                + "x=16 y=100 size=0 font=0 rotation=0 text=AB\\nCD\n", printedFile("label_1.txt"));
        // An image block or a size outside the table sends the label as dots.
        assertTrue(new File(printer.outputDir, "label_2.png").exists());
        assertTrue(new File(printer.outputDir, "label_3.png").exists());
        // The label sent as dots leaves only a PNG, with no text file beside it.
        assertFalse(new File(printer.outputDir, "label_2.txt").exists());
    }

    @Test
    public void widensTheHorizontalScaleForThe300DotFontArea() throws Exception {
        // Store type 0x03 selects the 300-dot font area, where x is widened but y stays at 60.
        printer.storeType = 0x03;
        connectWifi();
        // Size 33.8592 maps to table size 3.
        print(label(textBlock(100, 60, 100, 40, 33.8592f, "WIDE")));

        // 100 x 1.4778326 = 148.
        assertEquals("x=148 y=60 size=3 font=1 rotation=0 text=WIDE\n", printedFile("label_1.txt"));
    }

    @Test
    public void leavesANullLineOutOfTheFontAreaAndTheDots() throws Exception {
        printer.storeType = 0x04;
        connectWifi();
        // A null line is dropped rather than printed empty, so AB, null, CD becomes AB\nCD. The
        // second label still goes out as dots at size 30 despite its trailing null.
        print(label(textBlock(16, 16, 200, 60, 50.7888f, "AB", null, "CD")),
                label(textBlock(16, 16, 200, 60, 30f, "EF", null)));

        assertEquals("x=16 y=16 size=6 font=1 rotation=0 text=AB\\nCD\n", printedFile("label_1.txt"));
        assertTrue(new File(printer.outputDir, "label_2.png").exists());
    }

    /**
     * Returns the text of the index-th element with this name, counted from 0 across the whole
     * document. Because [^<]* matches only leaf elements, a missing occurrence fails with the name
     * and index.
     */
    private static String tag(String xml, String name, int index) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        for (int i = 0; i <= index; i++) {
            assertTrue(name + " " + index, matcher.find());
        }
        return matcher.group(1);
    }

    @Test
    public void sendsOneXmlDocumentPerLabelToAP70() throws Exception {
        // A name starting with P70 switches the job to XML documents and makes print wait for AB
        // frames instead of AD.
        printer.printerName = "P70-T";
        connectWifi();
        assertEquals("P70-T", api.getPrinterName());
        // Gap 2 reappears as 16 dots (2 x 8) in header byte 14 and in the gap element, and the 3
        // copies appear at header byte 11.
        api.setDdfGap(2);
        api.setPrintCounts(3);
        // The empty middle line disappears from the message, leaving HELLO and WORLD joined by CR
        // LF.
        ixvodorPrinterBlockParamHelper text = textBlock(16, 20, 120, 40, 30f, "HELLO", "", "WORLD");
        text.setPaintFontPath(writeFont("probe.ttf", "Probe Sans").getPath());
        text.setPaintTextBold(true);
        text.setPaintTextAlign(android.graphics.Paint.Align.CENTER);
        // A background, as an app decodes it (immutable), comes first in every label's document.
        Bitmap background = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(background).drawColor(Color.GRAY);
        api.setBackgroundArray(background.copy(Bitmap.Config.ARGB_8888, false));
        // The first label holds text plus a 32-dot image at (200, 100); the second holds only
        // text, without a font file.
        print(label(text, imageBlock(200, 100, 32)), label(textBlock(0, 0, 80, 40, 30f, "SECOND")));

        // A status query, then the label frame, for each label.
        List<byte[]> labels = frames(0xAB);
        assertEquals(2, labels.size());
        assertEquals(2, frames(0xA1).size());
        byte[] header = labels.get(0);
        assertEquals(3, header[11]);
        assertEquals(1, header[12]);
        assertEquals(16, header[14]);
        // The label height 240 is above 127, so it is read unsigned.
        assertEquals(240, header[18] & 0xFF);
        assertEquals(2, header[20]);

        String xml = printedFile("label_1.xml");
        // The document fills the frame from byte 25 to its end, byte for byte what the printer
        // saved.
        assertEquals(xml, new String(Arrays.copyOfRange(header, 25, header.length), StandardCharsets.UTF_8));
        assertEquals("320", tag(xml, "width", 0));
        assertEquals("240", tag(xml, "height", 0));
        assertEquals("16", tag(xml, "gap", 0));
        // Element 0 is the background: type 6, at x 0, spanning the full 320 width.
        assertEquals("6", tag(xml, "type", 0));
        assertEquals("0", tag(xml, "x", 0));
        assertEquals("320", tag(xml, "w", 0));
        // Text blocks are type 1, with their coordinates written as floats.
        assertEquals("1", tag(xml, "type", 1));
        assertEquals("16.0", tag(xml, "x", 1));
        assertEquals("20.0", tag(xml, "y", 1));
        // Centre alignment is written as 2 and bold as style 1, and the font name is the family
        // read from the font file.
        assertEquals("2", tag(xml, "center", 0));
        assertEquals("Probe Sans", tag(xml, "fontName", 0));
        assertEquals("1", tag(xml, "style", 0));
        assertEquals("30.0", tag(xml, "size", 0));
        // The XML escapes CR as &#13;, so it is turned back before comparing.
        assertEquals("HELLO\r\nWORLD", tag(xml, "msg", 1).replace("&#13;", "\r"));
        assertEquals("6", tag(xml, "type", 2));
        assertEquals("200", tag(xml, "x", 2));
        // An image's msg is a Base64 PNG of the block's bitmap, here 32 dots wide.
        byte[] png = Base64.decode(tag(xml, "msg", 2), Base64.DEFAULT);
        assertEquals(32, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // Without a font file the font name is "3".
        String second = printedFile("label_2.xml");
        // The second document again starts with the background image.
        assertEquals("6", tag(second, "type", 0));
        assertEquals("3", tag(second, "fontName", 0));
    }

    @Test
    public void aP70SkipsALabelWhoseDocumentFailsAndPrintsTheNext() throws Exception {
        printer.printerName = "P70-T";
        connectWifi();
        api.setLabelWidth(320);
        api.setLabelHeight(240);
        ixvodorPrinterBlockParamHelper noWidth = imageBlock(0, 0, 8);
        // A width of 0 makes this label's document fail.
        noWidth.setWidth(0);
        setLabels(label(noWidth), label(textBlock(0, 0, 80, 40, 30f, "NEXT", null)));
        api.doOperatePrinterThread();
        // The wait counts A1 status queries, one per label, because only one AB frame will come.
        runUntil(() -> frames(0xA1).size() == 2 && !api.isPrinting());

        // The failed label sends no AB frame, and the next label is saved as label_1, so the
        // output numbering counts only labels actually sent.
        assertEquals(1, frames(0xAB).size());
        // The null second line is dropped, leaving NEXT alone in the message.
        assertEquals("NEXT", tag(printedFile("label_1.xml"), "msg", 0));
    }

    @Test
    public void aP70ThatIsBusyIsWaitedForAndOneWithAFaultStopsTheJob() throws Exception {
        printer.printerName = "P70-T";
        // While the fault code is 5, the printer is polled with A1 again and again and no label
        // goes out; clearing it lets the waiting label print.
        printer.faultCode = 5;
        connectWifi();
        api.setLabelWidth(320);
        api.setLabelHeight(240);
        setLabels(label(textBlock(0, 0, 80, 40, 30f, "WAIT")));
        api.doOperatePrinterThread();
        runUntil(() -> frames(0xA1).size() >= 3);
        assertEquals(0, frames(0xAB).size());
        printer.faultCode = 0;
        runUntil(() -> frames(0xAB).size() == 1 && !api.isPrinting());

        // Status bit 1 (label) at 0: the job stops with its message.
        printer.faultCode = 2;
        setLabels(label(textBlock(0, 0, 80, 40, 30f, "FAULT")));
        api.doOperatePrinterThread();
        // Code 2 ends the job with a toast instead of waiting.
        runUntil(() -> "Do not put the label, place the label retry!".equals(ShadowToast.getTextOfLatestToast()));
        // The pause gives the ended job time to send a frame if it wrongly went on; the count
        // staying at 1 shows that nothing was sent.
        Thread.sleep(300);
        assertEquals(1, frames(0xAB).size());
    }
}
