/*
 * Opens each of the four link types against the printer served by the base class and checks
 * isConnected, isConnecting and the printer name. Each link is confirmed by sending the check
 * command and comparing the exact reply bytes. Other tests cover a printer that never answers, an
 * open that fails, a printer lost mid-link, and switching the Bluetooth and Wi-Fi radios on and
 * off. The Bluetooth and wifi-direct tests read private fields by reflection to get the socket or
 * P2P channel the helper uses, so renaming those fields breaks them.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.OperatePrinterType;
import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The four links, their states and ending, and switching the radios.
 */
public class ConnectionTest extends StandInTestBase {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the name must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Object connection() throws Exception {
        // Walks the API's private operateHelper field to the helper's connection object.
        return field(field(api, "operateHelper"), "connection");
    }

    private void assertCheckAnswered() {
        // The reply must match these five bytes exactly; a null or shorter answer fails.
        assertArrayEquals(new byte[]{0x66, 0x05, (byte) 0xA1, 0x00, (byte) 0xF4},
                api.doOperatePrinter(OperatePrinterType.operateCheck, 0));
    }

    @Test
    public void connectsOverBluetooth() throws Exception {
        // Granted so that the shadow lets the helper use the Bluetooth connect APIs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The address-only path is tried first; it succeeds with nothing serving the socket.
        assertTrue(api.doOpenConnectionByBluetooth("00:11:22:33:44:66"));
        assertTrue(api.isConnected());
        // The shadow hands every device the same socket: a new one for the next link.
        ShadowBluetoothDevice.reset();

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("P50-BT");
        assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.bluetooth, device));
        assertTrue(api.isConnected());
        // The name comes from the BluetoothDevice set on the shadow.
        assertEquals("P50-BT", api.getPrinterName());

        // The stand-in printer answers on the RFCOMM socket's streams.
        final ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) field(connection(), "socket"));
        // The printer reads what the API writes to the socket's output sink and answers through
        // its input feeder; it runs on a daemon thread so it never holds the test JVM open.
        Thread thread = new Thread(() -> printer.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
        thread.setDaemon(true);
        thread.start();
        assertCheckAnswered();
    }

    @Test
    public void connectsOverWifiAndCloseFreesTheLink() throws Exception {
        connectWifi();
        assertTrue(api.isConnected());
        assertEquals("P50", api.getPrinterName());
        // Exactly one 0xB5 frame is sent while connecting.
        assertEquals(1, frames(0xB5).size());
        assertCheckAnswered();

        api.doCloseConnection();
        assertFalse(api.isConnected());
        assertEquals("", api.getPrinterName());
        assertNull(api.doOperatePrinter(OperatePrinterType.operateCheck, 0));
        // Polled, because the toast may arrive after doCloseConnection returns.
        runUntil(() -> "Printer is disconnected!".equals(ShadowToast.getTextOfLatestToast()));
        // The printer is free for the next link.
        connectWifi();
        assertCheckAnswered();
    }

    @Test
    public void connectsOverWifiDirectOnceTheGroupIsFormed() throws Exception {
        // Port 9100 on loopback is where the wifi-direct link lands, since the group owner address
        // below is loopback.
        printer.start(9100);
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "P50-P2P";
        device.deviceAddress = "02:00:00:00:00:01";
        WifiP2pManager manager = activity.getSystemService(WifiP2pManager.class);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();

        // A stopped attempt opens nothing.
        assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi_direct, device));
        assertTrue(api.isConnecting());
        api.doStopConnection();
        assertFalse(api.isConnecting());
        // Idling the main looper runs any posted work, so the check below sees that nothing was
        // opened.
        api.doContinueOpenWifiDirectSocket();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(api.isConnected());

        assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi_direct, device));
        // The name comes from the WifiP2pDevice before any socket exists.
        assertEquals("P50-P2P", api.getPrinterName());
        assertFalse(api.isConnected());
        // Sets the group info on the very channel the helper holds, read from its private
        // p2pChannel field.
        shadowOf(manager).setConnectionInfo((WifiP2pManager.Channel) field(connection(), "p2pChannel"), info);
        api.doContinueOpenWifiDirectSocket();
        // Polled, as the link may come up after the call returns.
        runUntil(() -> api.isConnected());
        assertFalse(api.isConnecting());
        assertCheckAnswered();
    }

    @Test
    public void connectsOverASerialPort() throws Exception {
        // Port 0 lets the OS choose a free port, which start returns.
        int port = printer.start(0);
        File tty = new File(folder.getRoot(), "tty");
        // socat must be installed: it makes a raw pseudo-terminal linked at tty and relays its
        // bytes to the printer's TCP port.
        Process socat = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
                "TCP:" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port).inheritIO().start();
        try {
            // Waits for socat to create the link before the device file is opened.
            runUntil(tty::exists);
            assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.serialport, tty.getPath()));
            assertEquals("P50", api.getPrinterName());
            assertCheckAnswered();
        } finally {
            // The link is closed before socat ends, and socat ends even if an assertion fails.
            api.doCloseConnection();
            socat.destroy();
        }
    }

    @Test
    public void aPrinterThatNeverAnswersGivesNull() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection and holds it for twenty seconds without reading or answering.
            Thread accept = new Thread(() -> {
                try {
                    Socket socket = silent.accept();
                    Thread.sleep(20000);
                    socket.close();
                } catch (Exception ex) {
                    // the test has ended
                }
            });
            accept.setDaemon(true);
            accept.start();
            assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "localhost:" + silent.getLocalPort()));
            // No reply ever comes, so there is no name, yet the open still succeeds.
            assertEquals("", api.getPrinterName());

            // Starts non-null, so assertNull shows that the call really returned null.
            final byte[][] reply = {{0}};
            // Run on another thread so the test can watch isSerialWorking while the command waits.
            Thread command = new Thread(() -> reply[0] = api.doOperatePrinter(OperatePrinterType.operateCheck, 0));
            command.start();
            runUntil(() -> api.isSerialWorking());
            // join waits until the command gives up.
            command.join();
            assertNull(reply[0]);
            assertFalse(api.isSerialWorking());
            // A late reply does not end the link.
            assertTrue(api.isConnected());
        }
    }

    @Test
    public void aFailedOpenOrALostPrinterEndsTheLinkAndItsName() throws Exception {
        // An open that fails leaves neither the link nor the earlier printer's name.
        connectWifi();
        int nobody;
        // Binding and then closing a socket yields a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            nobody = closed.getLocalPort();
        }
        // The failed open also drops the link that connectWifi made.
        assertFalse(api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "localhost:" + nobody));
        assertFalse(api.isConnected());
        assertEquals("", api.getPrinterName());

        // A malformed Bluetooth address fails the same way.
        connectWifi();
        assertFalse(api.doOpenConnectionByBluetooth("00:11:22:33:44"));
        assertFalse(api.isConnected());

        // A printer that goes away: the first send after it still leaves, the next one fails and ends the link.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Socket[] printerEnd = new Socket[1];
            Thread serve = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Kept so the test can close the printer's end while the link is up.
                    printerEnd[0] = socket;
                    printer.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception ex) {
                    // the printer's end is closed
                }
            });
            serve.setDaemon(true);
            serve.start();
            assertTrue(api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "localhost:" + server.getLocalPort()));
            assertEquals("P50", api.getPrinterName());
            printerEnd[0].close();
            assertNull(api.doOperatePrinter(OperatePrinterType.operateCheck, 0));
            assertNull(api.doOperatePrinter(OperatePrinterType.operateCheck, 0));
            // The second failed send has ended the link and cleared the name.
            assertFalse(api.isConnected());
            assertEquals("", api.getPrinterName());
        }
    }

    @Test
    public void switchesTheRadios() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        // Each call switches the shadowed adapter or Wi-Fi state, which is read back right after.
        api.doOpenBluetooth();
        assertTrue(adapter.isEnabled());
        api.doCloseBluetooth();
        assertFalse(adapter.isEnabled());
        api.doOpenWifi();
        assertTrue(wifi.isWifiEnabled());
        api.doCloseWifi();
        assertFalse(wifi.isWifiEnabled());
    }
}
