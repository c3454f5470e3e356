/*
 * Sends single commands through doOperatePrinter and doCheckPrinterStore over a WiFi link, then
 * checks each frame the printer received and each reply. A frame starts with 0x66, a length byte
 * and a command byte, and ends with one checksum byte; assertFrame checks the prefix and that
 * checksum.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.CheckPrinterStoreType;
import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.OperatePrinterType;

import org.junit.Test;

import java.util.Arrays;

/**
 * One printer command at a time through the public API over a WiFi link.
 */
public class OperateCommandTest extends StandInTestBase {

    private byte[] lastFrame() {
        // The most recent frame, so each check must come right after the command it is meant for.
        return printer.received.get(printer.received.size() - 1);
    }

    /** The frame starts with these bytes and ends with the checksum that makes all bytes sum to 0. */
    private static void assertFrame(byte[] body, byte[] frame) {
        // Exactly one byte follows the body, and it brings the byte sum to a multiple of 256. For
        // 66 05 A1 00 F4: 102 + 5 + 161 + 0 + 244 = 512.
        assertArrayEquals(body, Arrays.copyOf(frame, body.length));
        assertEquals(body.length + 1, frame.length);
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xFF;
        }
        assertEquals(0, sum % 256);
    }

    @Test
    public void eachCommandSendsItsFrameAndReturnsTheReply() throws Exception {
        printer.labelModelName = "50x30";
        connectWifi();

        byte[] reply = api.doOperatePrinter(OperatePrinterType.operateIntoPaper, 300);
        // Byte 3 is 0 for feeding in and 1 for backing out; the amount 300 shows as 44, its low
        // byte, while 16 shows as itself.
        assertFrame(new byte[]{0x66, 0x07, (byte) 0xA2, 0x00, 0x01, 44}, lastFrame());
        assertEquals((byte) 0xA2, reply[2]);
        api.doOperatePrinter(OperatePrinterType.operateBackPaper, 16);
        assertFrame(new byte[]{0x66, 0x07, (byte) 0xA2, 0x01, 0x01, 16}, lastFrame());
        // Darkness outside 1..20 falls back to 10.
        api.doOperatePrinter(OperatePrinterType.operateDarkness, 25);
        assertFrame(new byte[]{0x66, 0x05, (byte) 0xA5, 10}, lastFrame());

        reply = api.doOperatePrinter(OperatePrinterType.operateShakeHand, 0);
        // The handshake reply carries the label model name: its length at byte 5 and its text from
        // byte 6.
        assertEquals(26, reply.length);
        assertEquals("50x30", new String(reply, 6, reply[5]));
        reply = api.doOperatePrinter(OperatePrinterType.operateCheck, 0);
        assertArrayEquals(new byte[]{0x66, 0x05, (byte) 0xA1, 0x00, (byte) 0xF4}, reply);
        reply = api.doOperatePrinter(OperatePrinterType.operatePrinterName, 0);
        // The name lies between the 4-byte head and the trailing checksum.
        assertEquals("P50", new String(reply, 4, reply.length - 5));

        // The cutters send E5 with their mode and return null.
        int sent = printer.received.size();
        assertNull(api.doOperatePrinter(OperatePrinterType.operateTearPaper, 0));
        assertNull(api.doOperatePrinter(OperatePrinterType.operateManualCuttingPaper, 0));
        assertNull(api.doOperatePrinter(OperatePrinterType.operateAutoCuttingPaper, 0));
        runUntil(() -> printer.received.size() == sent + 3);
        for (int mode = 0; mode < 3; mode++) {
            byte[] frame = printer.received.get(sent + mode);
            assertFrame(new byte[]{0x66, 0x06, (byte) 0xE5, 0x01, (byte) mode}, frame);
        }
    }

    @Test
    public void storeCheckClassifiesTheStatusReply() throws Exception {
        connectWifi();
        // Status bytes 1 to 4 map to an empty point area, 300-dot point, the 300-dot font area and
        // the 200-dot font area; each query is sent as an AE frame.
        printer.storeType = 0x01;
        assertEquals(CheckPrinterStoreType.check_StorePointArea_Empty, api.doCheckPrinterStore());
        printer.storeType = 0x02;
        assertEquals(CheckPrinterStoreType.check_Store300Point, api.doCheckPrinterStore());
        printer.storeType = 0x03;
        assertEquals(CheckPrinterStoreType.check_Store300FontArea, api.doCheckPrinterStore());
        printer.storeType = 0x04;
        assertEquals(CheckPrinterStoreType.check_Store200FontArea, api.doCheckPrinterStore());
        assertFrame(new byte[]{0x66, 0x04, (byte) 0xAE}, lastFrame());
    }
}
