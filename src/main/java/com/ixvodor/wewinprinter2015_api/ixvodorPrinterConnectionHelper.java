/*
 * Holds one printer link at a time, over Bluetooth RFCOMM, TCP, WiFi Direct or a device file, and
 * exchanges command frames on it. openSocket closes any earlier link, opens the new one and stores
 * its streams. For WiFi Direct it only asks for the group, and continueOpenWifiDirectSocket must
 * be called afterwards to open the TCP socket to the group owner. Every send method goes through
 * the synchronized exchange, which writes a frame and polls for a reply until it is as long as its
 * header says or the timeout passes. The volatile flags are shared with other threads, and
 * closeSocket resets them.
 */
package com.ixvodor.wewinprinter2015_api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 类描述 打印机连接：蓝牙、WiFi、WiFi直连与串口，收发指令帧
 */
class ixvodorPrinterConnectionHelper {

    /**
     * 连接类型
     */
    public enum ixvodorPrinterOperateType {
        bluetooth, wifi, wifi_direct, serialport
    }

    /**
     * 蓝牙串口服务（SPP）的UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 打印机的TCP端口
     */
    private static final int PRINTER_PORT = 9100;
    /**
     * 连接与等待应答的超时（毫秒）
     */
    private static final int TIME_OUT = 3000;

    private final Context context;
    private ixvodorPrinterOperateType operateType = null;
    /**
     * Kept as a Closeable so Bluetooth and TCP sockets close the same way; it stays null for a
     * device-file link, which has only streams.
     */
    private Closeable socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Volatile because the connecting and sending threads set these flags while other threads read
     * them.
     */
    private volatile boolean connected = false;
    /**
     * True from the start of openSocket until the attempt ends; for WiFi Direct it stays true
     * until the TCP socket to the group owner opens or fails.
     */
    private volatile boolean connecting = false;
    private volatile boolean working = false;
    private String printerName = "";
    private WifiP2pManager p2pManager = null;
    private WifiP2pManager.Channel p2pChannel = null;

    public ixvodorPrinterConnectionHelper(Context context) {
        this.context = context;
    }

    /**
     * 打开连接
     *
     * @param type         连接类型
     * @param deviceObject 蓝牙：BluetoothDevice；WiFi："地址" 或 "地址:端口"；WiFi直连：WifiP2pDevice；串口：设备文件路径
     * @return 是否连接成功；WiFi直连为是否已发出连接请求
     */
    public boolean openSocket(ixvodorPrinterOperateType type, Object deviceObject) {
        // Releases any earlier link and clears connected, so a failure below returns false instead
        // of the state of the previous link.
        closeSocket();
        operateType = type;
        connecting = true;
        try {
            switch (type) {
                case bluetooth:
                    BluetoothDevice device = (BluetoothDevice) deviceObject;
                    BluetoothSocket bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket = bluetoothSocket;
                    bluetoothSocket.connect();
                    setStreams(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());
                    printerName = device.getName();
                    break;
                case wifi:
                    String[] address = deviceObject.toString().split(":");
                    openTcpSocket(InetAddress.getByName(address[0]),
                            address.length > 1 ? Integer.parseInt(address[1]) : PRINTER_PORT);
                    // The name query runs on the freshly set streams, and an empty reply still
                    // leaves the link open.
                    printerName = askPrinterName();
                    break;
                case wifi_direct:
                    // The group forms later: continueOpenWifiDirectSocket opens the socket.
                    WifiP2pDevice p2pDevice = (WifiP2pDevice) deviceObject;
                    p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
                    p2pChannel = p2pManager.initialize(context, context.getMainLooper(), null);
                    WifiP2pConfig config = new WifiP2pConfig();
                    config.deviceAddress = p2pDevice.deviceAddress;
                    config.wps.setup = WpsInfo.PBC;
                    p2pManager.connect(p2pChannel, config, null);
                    printerName = p2pDevice.deviceName;
                    // Returning here skips the reset of connecting below, which
                    // continueOpenWifiDirectSocket requires; true means only that the request was
                    // sent, because connected is still false.
                    return true;
                default:
                    // The serialport type lands here: the same device path is opened once for
                    // reading and once for writing.
                    String path = deviceObject.toString();
                    setStreams(new FileInputStream(path), new FileOutputStream(path));
                    printerName = askPrinterName();
                    break;
            }
        } catch (Exception ex) {
            System.out.println("打开打印机连接异常，原因：" + ex.getMessage());
            // Closes whatever part of the link was opened and clears connected, so the method
            // returns false.
            closeSocket();
        }
        connecting = false;
        return connected;
    }

    /**
     * 按蓝牙地址打开连接
     *
     * @param mac 蓝牙地址
     * @return 是否连接成功
     */
    public boolean openBluetoothSocket(String mac) {
        // A malformed address gives no device, and the open fails like any other.
        return openSocket(ixvodorPrinterOperateType.bluetooth,
                BluetoothAdapter.checkBluetoothAddress(mac) ? getBluetoothAdapter().getRemoteDevice(mac) : null);
    }

    /**
     * WiFi直连的组建立后，向组主打开TCP连接（在子线程中进行）
     */
    public void continueOpenWifiDirectSocket() {
        // Acts only while an attempt started by openSocket is still pending; setStopConnection
        // clears connecting and so makes a later call do nothing.
        if (p2pManager == null || !connecting) {
            return;
        }
        p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(final WifiP2pInfo info) {
                // Without a group owner address nothing is opened and connecting stays true, so
                // the caller has to ask again once the group exists.
                if (info == null || info.groupOwnerAddress == null) {
                    return;
                }
                // The connect can block for up to TIME_OUT, so it runs on its own thread rather
                // than on the main looper that delivers this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            openTcpSocket(info.groupOwnerAddress, PRINTER_PORT);
                        } catch (Exception ex) {
                            System.out.println("打开WiFi直连异常，原因：" + ex.getMessage());
                            closeSocket();
                        }
                        connecting = false;
                    }
                }).start();
            }
        });
    }

    private void openTcpSocket(InetAddress host, int port) throws Exception {
        Socket tcpSocket = new Socket();
        // The socket is stored before it connects, so closeSocket from another thread can close it
        // and end a connect that is still waiting.
        socket = tcpSocket;
        tcpSocket.connect(new InetSocketAddress(host, port), TIME_OUT);
        setStreams(tcpSocket.getInputStream(), tcpSocket.getOutputStream());
    }

    private void setStreams(InputStream in, OutputStream out) {
        inputStream = in;
        outputStream = out;
        // connected is a volatile write made after both streams are set, so a thread that sees it
        // as true also sees the streams.
        connected = true;
    }

    /**
     * Asks the printer for its name with the B5 frame; the reply holds it between the status byte
     * and the checksum.
     */
    private String askPrinterName() {
        byte[] reply = SendByteData(new byte[]{0x66, 0x05, (byte) 0xB5, 0x00, (byte) 0xE0});
        // A 7-byte reply with 00 at index 3 gives the 2 bytes at 4 and 5 as the name; no reply, a
        // reply under 5 bytes or a non-zero byte 3 gives "".
        if (reply == null || reply.length < 5 || reply[3] != 0x00) {
            return "";
        }
        return new String(reply, 4, reply.length - 5, Charset.forName("US-ASCII"));
    }

    /**
     * 关闭连接，释放数据流与套接字
     */
    public void closeSocket() {
        // The flags are cleared before the streams close, so exchange calls that start now return
        // null at once.
        connected = false;
        connecting = false;
        printerName = "";
        // Each resource is closed on its own, so a failure on one still lets the others close; a
        // null is skipped.
        for (Closeable closeable : new Closeable[]{inputStream, outputStream, socket}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ex) {
                System.out.println("关闭连接异常，原因：" + ex.getMessage());
            }
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    /**
     * 中止正在进行的连接
     *
     * @param stopConnection true:中止
     */
    public void setStopConnection(boolean stopConnection) {
        // Only a pending attempt is aborted; a link that is already open is kept.
        if (stopConnection && connecting) {
            closeSocket();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * @return 是否正在收发数据
     */
    public boolean isWorking() {
        return working;
    }

    public String getPrinterName() {
        // The guard covers a Bluetooth device whose getName gives null.
        return printerName == null ? "" : printerName;
    }

    public ixvodorPrinterOperateType getOperateType() {
        return operateType;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void openBluetooth() {
        getBluetoothAdapter().enable();
    }

    public void closeBluetooth() {
        getBluetoothAdapter().disable();
    }

    private WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {
        getWifiManager().setWifiEnabled(true);
    }

    public void closeWifi() {
        getWifiManager().setWifiEnabled(false);
    }

    /**
     * 发送数据并读取一个完整的应答
     *
     * @param sendByte 指令帧
     * @return 应答；超时或出错为null
     */
    public byte[] SendByteData(byte[] sendByte) {
        // A recLen of 0 makes exchange take the reply length from the reply's own header.
        return exchange(sendByte, 0, true);
    }

    /**
     * 发送数据并读取应答，直到至少收到 recLen 个字节
     *
     * @param sendByte 指令帧
     * @param recLen   应答的最少字节数
     * @return 应答；超时或出错为null
     */
    public byte[] SendByteData(byte[] sendByte, int recLen) {
        return exchange(sendByte, recLen, true);
    }

    /**
     * 经串口发送数据并读取一个完整的应答
     *
     * @param sendByte 指令帧
     * @return 应答；超时或出错为null
     */
    public byte[] SendSerialData(byte[] sendByte) {
        // Goes through the same streams and exchange as SendByteData(byte[]), so it behaves the
        // same on any link type.
        return exchange(sendByte, 0, true);
    }

    /**
     * 发送数据，不读取应答
     *
     * @param sendByte 指令帧
     */
    public void SendByteDataPro(byte[] sendByte) {
        exchange(sendByte, 0, false);
    }

    /**
     * 经串口发送数据，不读取应答
     *
     * @param sendByte 指令帧
     */
    public void SendSerialDataPro(byte[] sendByte) {
        exchange(sendByte, 0, false);
    }

    /**
     * The length of a whole reply, as its header gives it so far: a 0x66 reply's length byte at 1;
     * for a P70 reply, 9 plus the 4-byte length at 4, which counts the bytes after the command byte.
     */
    private static int wholeLength(byte[] reply) {
        // Bytes 4 to 7 of 00 00 00 10 mean 9 + 16 = 25 bytes; until those 8 header bytes are in, 9
        // is returned so exchange keeps reading.
        if (reply[0] == 0x06) {
            return reply.length < 8 ? 9 : 9 + ((reply[4] & 0xFF) << 24 | (reply[5] & 0xFF) << 16 | (reply[6] & 0xFF) << 8 | (reply[7] & 0xFF));
        }
        // Any first byte other than 0x06 is read this way: a reply starting 66 08 is whole at 8
        // bytes, and with one byte in, 2 keeps the loop reading.
        return reply.length < 2 ? 2 : reply[1] & 0xFF;
    }

    /**
     * Writes the frame, then polls available() until the reply is whole: recLen bytes when given,
     * else the length its own header gives.
     */
    private synchronized byte[] exchange(byte[] sendByte, int recLen, boolean readReply) {
        // With no link, sending and reading are skipped and the result is null, the same as a
        // timeout.
        if (!connected) {
            return null;
        }
        working = true;
        try {
            // The method is synchronized, so frames from different threads never interleave and
            // each reply goes to the caller that sent its frame.
            outputStream.write(sendByte);
            outputStream.flush();
            if (!readReply) {
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // One deadline covers the whole reply, not each read, so a slow trickle of bytes still
            // ends after TIME_OUT.
            long endTime = System.currentTimeMillis() + TIME_OUT;
            while (System.currentTimeMillis() < endTime) {
                int count = inputStream.available();
                if (count <= 0) {
                    // Short sleeps between polls of available() keep the wait from spinning the
                    // CPU.
                    Thread.sleep(5);
                    continue;
                }
                byte[] buffer = new byte[count];
                reply.write(buffer, 0, inputStream.read(buffer));
                byte[] received = reply.toByteArray();
                // With recLen 10, a first read of 6 bytes keeps waiting and a second of 6 returns
                // all 12; more bytes than needed are returned as they are.
                if (received.length >= (recLen > 0 ? recLen : wholeLength(received))) {
                    return received;
                }
            }
            System.out.println("等待打印机应答超时！");
            return null;
        } catch (Exception ex) {
            System.out.println("收发数据异常，原因：" + ex.getMessage());
            if (ex instanceof IOException) {
                // A failed send or read: the link is lost. A reply that is only late keeps it.
                closeSocket();
            }
            return null;
        } finally {
            // Runs on every return, including the early ones, so working never stays set after a
            // send.
            working = false;
        }
    }
}
