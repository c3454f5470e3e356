/*
 * Prints labels as dot images, then checks the frames received and the PNG saved for each printed
 * label. Dots are counted as pure black pixels inside a rectangle of that image. The tests cover
 * the progress dialog and copy counts, strips for tall blocks, and a failed job that leaves no
 * queued labels. They also cover a background sent ahead of each label and block placement in the
 * four directions.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Point-mode printing with the progress dialog, with a background, and without a dialog.
 */
public class PointPrintTest extends StandInTestBase {

    private BufferedImage printed(int label) throws Exception {
        // Labels are numbered from 1 in print order.
        return ImageIO.read(new File(printer.outputDir, "label_" + label + ".png"));
    }

    /** Counts the black dots of the printed label inside the rectangle. */
    private static int dots(BufferedImage image, int left, int top, int right, int bottom) {
        // Only pixels with RGB 0 count, and the loops clip the rectangle to the image, so bounds
        // past the edge are allowed.
        int count = 0;
        for (int y = top; y < Math.min(bottom, image.getHeight()); y++) {
            for (int x = left; x < Math.min(right, image.getWidth()); x++) {
                count += (image.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void printsEachLabelsDotsWithTheProgressDialog() throws Exception {
        connectWifi();
        api.setLabelWidth(320);
        api.setLabelHeight(240);
        // Two copies of two labels make four steps, so the dialog counts to [n/4].
        api.setPrintCounts(2);
        api.setLabelName("Test");
        setLabels(label(textBlock(16, 16, 200, 40, 30, "HELLO")), label(imageBlock(40, 80, 64)));

        api.doOperatePrinter(activity);
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        final Set<String> messages = new HashSet<String>();
        // The message is sampled on each poll, so some steps can be missed. The wait ends only
        // once both the progress dialog and the latest dialog are closed.
        runUntil(() -> {
            messages.add(String.valueOf(Shadows.shadowOf(dialog).getMessage()));
            Dialog latest = ShadowDialog.getLatestDialog();
            return !dialog.isShowing() && !latest.isShowing();
        });

        assertTrue(messages.toString(), messages.contains("Operation of the printer[2/4]...")
                || messages.contains("Operation of the printer[4/4]..."));
        assertEquals(2, frames(0xAD).size());
        // AD: two labels, two copies, the last flag on the second.
        assertEquals(2, frames(0xAD).get(1)[3]);
        assertEquals(2, frames(0xAD).get(1)[5]);
        // Byte 7 is 0 on the first label and 1 on the last.
        assertEquals(0, frames(0xAD).get(0)[7]);
        assertEquals(1, frames(0xAD).get(1)[7]);

        BufferedImage first = printed(1);
        assertTrue(dots(first, 16, 16, 216, 56) > 50);
        // The text block ends at y 16 + 40 = 56, so nothing is drawn from row 60 down.
        assertEquals(0, dots(first, 0, 60, 320, 240));
        BufferedImage second = printed(2);
        // The image is a fully black 64 x 64 square at (40, 80), and nothing lies left of it.
        assertEquals(64 * 64, dots(second, 40, 80, 104, 144));
        assertEquals(0, dots(second, 0, 0, 40, 240));
        assertFalse(api.isPrinting());
    }

    @Test
    public void printsWithoutADialogInStripsAfterTheGap() throws Exception {
        connectWifi();
        // A 200-dot image on a 160-dot label is clipped to the label width.
        api.setLabelWidth(160);
        api.setLabelHeight(240);
        api.setDdfGap(2);
        setLabels(label(imageBlock(0, 20, 200)));

        api.doOperatePrinterThread();
        runUntil(() -> frames(0xAD).size() == 1 && !api.isPrinting());

        // doOperatePrinterThread shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // A7: label length 240 and gap 2 x 8 dots, low byte first.
        byte[] gap = frames(0xA7).get(0);
        assertEquals(240, gap[3] & 0xFF);
        assertEquals(16, gap[5]);
        // A block taller than 8 x 240 / 20 = 96 rows goes out in strips of 96 rows, placed one under another.
        List<byte[]> strips = frames(0xAA);
        assertEquals(3, strips.size());
        // Strip tops are 20, 20 + 96 = 116 and 116 + 96 = 212; the last strip holds the remaining
        // 200 - 192 = 8 rows.
        int[] tops = {20, 116, 212};
        int[] heights = {96, 96, 8};
        for (int i = 0; i < 3; i++) {
            // The top is two bytes, low first, and the strip height is byte 7.
            assertEquals(tops[i], (strips.get(i)[4] & 0xFF) | strips.get(i)[5] << 8);
            assertEquals(heights[i], strips.get(i)[7]);
        }
        // The clipped width of 160 times 200 rows, all black, gives 32000 dots.
        assertEquals(160 * 200, dots(printed(1), 0, 0, 160, 240));
    }

    @Test
    public void aJobThatEndsOnAnErrorLeavesNothingForTheNextJob() throws Exception {
        // No link is connected yet, so the job ends with the connection toast.
        printer.storeType = 0x04;
        api.setLabelWidth(320);
        api.setLabelHeight(240);
        setLabels(label(textBlock(16, 16, 200, 40, 50.7888f, "no link")));
        api.doOperatePrinterThread();
        runUntil(() -> "Please check the current print mode of connection!".equals(ShadowToast.getTextOfLatestToast()));

        connectWifi();
        setLabels(label(textBlock(16, 16, 200, 40, 50.7888f, "after connecting")),
                label(textBlock(16, 16, 200, 40, 50.7888f, "second new label")));
        api.doOperatePrinterThread();
        // Both new labels must print with their own texts, which shows that nothing from the
        // failed job was left queued.
        runUntil(() -> frames(0xAD).size() == 2 && !api.isPrinting());

        String[] texts = {"after connecting", "second new label"};
        for (int label = 1; label <= 2; label++) {
            String printed = printedFile("label_" + label + ".txt");
            assertTrue(printed, printed.contains("text=" + texts[label - 1]));
        }
    }

    @Test
    public void sendsTheBackgroundBeforeEachLabelsContent() throws Exception {
        connectWifi();
        api.setLabelWidth(160);
        api.setLabelHeight(80);
        // A white background with an 8-row black band at the top, sized 160 x 80 like the label.
        Bitmap background = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 160, 8, black);
        api.setBackgroundArray(background);
        setLabels(label(imageBlock(80, 40, 16)), label(imageBlock(0, 40, 16)));

        api.doOperatePrinterThread();
        runUntil(() -> frames(0xAD).size() == 2 && !api.isPrinting());

        // Each label: the background's block (0, 0, 160 x 80) first, then the content.
        List<byte[]> blocks = frames(0xAA);
        assertEquals(4, blocks.size());
        for (int i : new int[]{0, 2}) {
            // Bytes 3 to 8 of a block frame hold x in bytes, y low byte first, width in bytes, and
            // height low byte first; 160 dots wide is 20 bytes.
            assertArrayEquals(new byte[]{0, 0, 0, 20, 80, 0}, Arrays.copyOfRange(blocks.get(i), 3, 9));
        }
        // A content x of 80 dots is byte 10; the second label's block starts at 0.
        assertEquals(80 / 8, blocks.get(1)[3]);
        assertEquals(0, blocks.get(3)[3]);
        for (int label = 1; label <= 2; label++) {
            // Each label shows the band, 160 x 8 = 1280 dots, and below it only the 16 x 16 image.
            assertEquals(160 * 8, dots(printed(label), 0, 0, 160, 8));
            assertEquals(16 * 16, dots(printed(label), 0, 8, 160, 80));
        }
    }

    @Test
    public void placesBlocksByDirection() {
        // A 64-dot square at (40, 80) on a 320 x 240 label, turned a quarter turn at a time.
        int[][] expected = {{40, 80}, {96, 40}, {216, 96}, {80, 216}};
        for (int direct = 0; direct < 4; direct++) {
            List<ixvodorPrinterByteArrayHelper> blocks = new ixvodorPrinterDotArrayHelper()
                    .getDotArrayFromByteByBlock(activity, label(imageBlock(40, 80, 64)), 320, 240, direct, 1f, 1f);
            assertEquals(1, blocks.size());
            assertEquals("direction " + direct, expected[direct][0], blocks.get(0).getLeft());
            assertEquals("direction " + direct, expected[direct][1], blocks.get(0).getTop());
        }
    }
}
