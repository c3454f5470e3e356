/*
 * Round-trips a label holding a bold, centred text block and a 32-dot black image through
 * ObjectOutputStream and ObjectInputStream. It checks that the text, the paint settings and the
 * bitmap come back. It then turns the restored label into one dot block per label block and checks
 * their positions and bits.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A label and its blocks, kept through Java serialization and turned into dots.
 */
public class LabelModelTest extends StandInTestBase {

    @Test
    public void aSerializedLabelComesBackWithItsBlocksAndPrintsWhereTheyAre() throws Exception {
        ixvodorPrinterBlockParamHelper text = textBlock(16, 8, 120, 40, 30f, "AB");
        // Bold and centre are set so the restored Paint can show that both survive serialization.
        text.setPaintTextBold(true);
        text.setPaintTextAlign(Paint.Align.CENTER);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(label(text, imageBlock(160, 40, 32)));
        }
        ixvodorPrinterLabelParamHelper label;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            label = (ixvodorPrinterLabelParamHelper) in.readObject();
        }

        ixvodorPrinterBlockParamHelper restoredText = label.getBlockParamList().get(0);
        assertEquals("AB", restoredText.getBlockTextParamList()[0]);
        Paint paint = restoredText.getPaint();
        assertEquals(30f, paint.getTextSize(), 0f);
        assertEquals(Paint.Align.CENTER, paint.getTextAlign());
        // Bold may come back either as a bold typeface or as fake bold, so either one passes.
        assertTrue(paint.getTypeface().isBold() || paint.isFakeBoldText());
        ixvodorPrinterBlockParamHelper restoredImage = label.getBlockParamList().get(1);
        assertEquals(ixvodorPrinterBlockParamHelper.ViewTypeEnum.imgae, restoredImage.getViewType());
        assertEquals(Color.BLACK, restoredImage.getBitmap().getPixel(31, 31));

        List<ixvodorPrinterByteArrayHelper> blocks = new ixvodorPrinterDotArrayHelper()
                .getDotArrayFromByteByBlock(activity, label, 320, 120, 0, 1f, 1f);
        assertEquals(2, blocks.size());
        ixvodorPrinterByteArrayHelper textDots = blocks.get(0);
        assertEquals(16, textDots.getLeft());
        assertEquals(8, textDots.getTop());
        int set = 0;
        for (byte b : textDots.getByteArray()) {
            set += Integer.bitCount(b & 0xFF);
        }
        // Only checks that the text was drawn, not its exact shape.
        assertTrue(set > 50);
        ixvodorPrinterByteArrayHelper imageDots = blocks.get(1);
        assertEquals(160, imageDots.getLeft());
        assertEquals(40, imageDots.getTop());
        // One bit per dot: 32 x 32 dots pack into 128 bytes, and the all-black image sets every
        // bit.
        assertEquals(32 * 32 / 8, imageDots.getByteArray().length);
        for (byte b : imageDots.getByteArray()) {
            assertEquals((byte) 0xFF, b);
        }
    }
}
