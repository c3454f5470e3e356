/*
 * Example: an app's part in printing two labels over WiFi, run under Robolectric (the host).
 * Start the stand-in printer first (README), then: mvn -B test -Pexample [-Dprinter.address=host:port]
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter2015_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The Robolectric runner supplies the Android classes and a paused main looper that the loop below
 * drives by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    /**
     * Each block is 300 points wide and 40 per line tall, so two lines give 80; from left 20 it
     * ends at 320, inside the 400-wide label.
     */
    private static ixvodorPrinterBlockParamHelper text(float left, float top, String... lines) {
        ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
        block.setLeft(left);
        block.setTop(top);
        block.setWidth(300);
        block.setHeight(40 * lines.length);
        block.setPaintTextSize(33.8592f);
        block.setBlockTextParamList(lines);
        return block;
    }

    @Test
    public void printTwoLabels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ixvodorPrinterOperateAPI api = new ixvodorPrinterOperateAPI(activity);
        // The printer.address system property picks the printer; without it the local default is
        // used.
        String address = System.getProperty("printer.address", "localhost:9100");
        // Fails at once when no connection opens, before any dialog exists for the loop below to
        // wait on.
        if (!api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, address)) {
            throw new IllegalStateException("No printer at " + address + ": start the stand-in printer first.");
        }

        final ixvodorPrinterLabelParamHelper first = new ixvodorPrinterLabelParamHelper();
        first.setBlockParam(text(20, 20, "Label printer"));
        first.setBlockParam(text(20, 100, "Example", "two lines"));

        final ixvodorPrinterLabelParamHelper second = new ixvodorPrinterLabelParamHelper();
        second.setBlockParam(text(20, 20, "With an image"));
        Bitmap circle = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // A radius of 56 centred at 60 leaves a 4-pixel margin inside the 120-pixel bitmap.
        new Canvas(circle).drawCircle(60, 60, 56, black);
        ixvodorPrinterBlockParamHelper image = new ixvodorPrinterBlockParamHelper();
        image.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.imgae);
        image.setLeft(240);
        image.setTop(90);
        image.setWidth(120);
        image.setHeight(120);
        image.setBitmap(circle);
        second.setBlockParam(image);

        // The 400 by 240 size fits the blocks: the image ends at 240 + 120 = 360 across and 90 +
        // 120 = 210 down.
        api.setLabelWidth(400);
        api.setLabelHeight(240);
        api.setPrintDirect(0);
        api.setPrintCounts(1);
        api.setLabelName("Example");
        // The callback returns an unstarted thread whose run adds the two labels in order, first
        // before second.
        api.setISetLabelParamListThread(labelParamList -> new Thread(() -> {
            labelParamList.add(first);
            labelParamList.add(second);
        }));
        api.doOperatePrinter(activity);

        // Let the main looper run until the progress dialog, then the closing one, have gone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling the main looper by 100 ms runs the posted message updates and dismiss; the short
        // real sleep gives the worker thread time, and a second dialog shown later keeps the loop
        // going until it closes too.
        while (dialog.isShowing() || ShadowDialog.getLatestDialog().isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Null means no toast was shown, which is taken as success; otherwise the latest toast
        // text is reported as the reason.
        String error = ShadowToast.getTextOfLatestToast();
        System.out.println(error == null
                ? "Printed two labels on " + api.getPrinterName() + "; see the stand-in printer's output folder."
                : "Printing stopped: " + error);
    }
}
