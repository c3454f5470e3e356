package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInPrinter;

/**
 * An app's side of the jobs: an Activity, the public API and the stand-in printer in this process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StandInPrinter printer;
    protected Activity activity;
    protected ixvodorPrinterOperateAPI api;

    @Before
    public void setUpPrinter() throws Exception {
        printer = new StandInPrinter();
        // Set before any connection, so label files land in the per-test folder, which the
        // TemporaryFolder rule deletes after the test.
        printer.outputDir = folder.newFolder("printer");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = new ixvodorPrinterOperateAPI(activity);
        api.setChinese(false);
    }

    protected void connectWifi() throws Exception {
        int port = printer.start(0);
        assertTrue(api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi,
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + port));
    }

    /** The frames the printer received with this command byte (at [2] for 0x66 frames, [8] for P70). */
    protected List<byte[]> frames(int command) {
        List<byte[]> found = new ArrayList<byte[]>();
        // The printer thread may add frames during this loop, and iterating a synchronized list
        // needs its lock held by hand.
        synchronized (printer.received) {
            for (byte[] frame : printer.received) {
                // A frame starting 0x06 is a P70 frame with its command at [8]. A 0x66 frame whose
                // second byte is 0xAB is the long AB frame, whose command is that byte, so [1].
                // Other 0x66 frames have the command at [2]. For example, 66 05 A1 ... gives at =
                // 2, so frames(0xA1) matches it.
                int at = frame[0] == 0x06 ? 8 : frame[1] == (byte) 0xAB ? 1 : 2;
                // Masking makes bytes of 0x80 and up, such as 0xAB, compare as positive ints equal
                // to command.
                if ((frame[at] & 0xFF) == command) {
                    found.add(frame);
                }
            }
        }
        return found;
    }

    /** A text file that the printer wrote into its output folder. */
    protected String printedFile(String name) throws Exception {
        // Decoded as UTF-8, the charset the printer writes its .txt files in. This throws if that
        // label file was never written.
        return new String(Files.readAllBytes(new File(printer.outputDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Lets the main looper and the clock run until the condition holds (30 s at most). */
    protected void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, not the looper's clock, which only advances through
        // idleFor.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the looper's clock by 100 ms and runs the tasks that fall due.
            // The sleep then gives the printer's thread and other threads real time to make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static ixvodorPrinterBlockParamHelper block(ixvodorPrinterBlockParamHelper.ViewTypeEnum type,
                                                        float left, float top, float width, float height) {
        ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
        block.setViewType(type);
        block.setLeft(left);
        block.setTop(top);
        block.setWidth(width);
        block.setHeight(height);
        return block;
    }

    protected static ixvodorPrinterBlockParamHelper textBlock(float left, float top, float width, float height,
                                                            float size, String... lines) {
        ixvodorPrinterBlockParamHelper block = block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.text, left, top, width, height);
        block.setPaintTextSize(size);
        block.setBlockTextParamList(lines);
        return block;
    }

    /** An image block holding a black square of the block's size. */
    protected static ixvodorPrinterBlockParamHelper imageBlock(float left, float top, int size) {
        // The block is square, and the bitmap has the same size in pixels, so size 16 gives a
        // 16x16 black square at (left, top).
        ixvodorPrinterBlockParamHelper block = block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.imgae, left, top, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLACK);
        block.setBitmap(bitmap);
        return block;
    }

    protected static ixvodorPrinterLabelParamHelper label(ixvodorPrinterBlockParamHelper... blocks) {
        ixvodorPrinterLabelParamHelper label = new ixvodorPrinterLabelParamHelper();
        for (ixvodorPrinterBlockParamHelper block : blocks) {
            // Blocks are added in argument order.
            label.setBlockParam(block);
        }
        return label;
    }

    /** Hands these labels to the API the way an app does: a thread that fills the list. */
    protected void setLabels(final ixvodorPrinterLabelParamHelper... labels) {
        // The API gives the callback its own list and gets a thread back. Labels reach that list
        // only when the returned thread runs, and each call appends the same label objects again.
        api.setISetLabelParamListThread(new ixvodorPrinterOperateAPI.ISetLabelParamListThread() {
            @Override
            public Thread setLabelParamListThread(final List<ixvodorPrinterLabelParamHelper> labelParamList) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        labelParamList.addAll(Arrays.asList(labels));
                    }
                });
            }
        });
    }
}
