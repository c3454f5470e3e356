/*
 * Stand-in for the label printer: no printer is attached to these machines. It answers the frames
 * of the printer protocol (0x66 frames and P70 frames) as a ready printer would, prints each frame
 * in hex, and at each label's end writes what it received to the output folder: label_N.png for
 * the dots placed by AA/AB, label_N.txt for the texts placed by D1/D2/AB, label_N.xml for a P70
 * label. One serve() handles any pair of streams (a TCP connection, a Bluetooth socket's streams).
 *
 * Start: mvn -B -q compile exec:java -Pprinter -Dexec.args="port=9100 name=P50 out=target/printer"
 * Settings: port, name (B5 reply), model (A0 label model name; none when left out), left (labels
 * left), store (AE byte 4), fault (A1 byte 3; for P70 the status bit fault-1 from the top is 0),
 * out (output folder).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class StandInPrinter {

    public volatile String printerName = "P50";
    public volatile String labelModelName = null;
    public volatile int labelsLeft = 100;
    public volatile int storeType = 0x01;
    public volatile int faultCode = 0;
    public volatile File outputDir = new File("target/printer");

    /** Every frame received, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    private final List<int[]> dotBlocks = new ArrayList<int[]>();
    private final List<byte[]> dotData = new ArrayList<byte[]>();
    private final List<String> texts = new ArrayList<String>();
    private int[] position = null;
    private int[] textPosition = null;
    private int[] textStyle = null;
    private int labelNumber = 0;

    public static void main(String[] args) throws Exception {
        StandInPrinter printer = new StandInPrinter();
        int port = 9100;
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            switch (pair[0]) {
                case "port": port = Integer.parseInt(pair[1]); break;
                case "name": printer.printerName = pair[1]; break;
                case "model": printer.labelModelName = pair[1]; break;
                case "left": printer.labelsLeft = Integer.parseInt(pair[1]); break;
                case "store": printer.storeType = Integer.parseInt(pair[1]); break;
                case "fault": printer.faultCode = Integer.parseInt(pair[1]); break;
                case "out": printer.outputDir = new File(pair[1]); break;
                default: throw new IllegalArgumentException("unknown setting " + pair[0]);
            }
        }
        System.out.println("stand-in printer " + printer.printerName + " on port " + printer.start(port)
                + ", output in " + printer.outputDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Serves TCP connections on the loopback address, one after another, on a daemon thread.
     *
     * @return the port (a free one when port is 0)
     */
    public int start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = server.accept()) {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException ex) {
                        System.out.println("stand-in printer: " + ex.getMessage());
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Reads frames until the stream ends, answering each.
     */
    public void serve(InputStream in, OutputStream out) {
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                int first = data.read();
                if (first < 0) {
                    return;
                }
                byte[] frame;
                if (first == 0x66) {
                    int second = data.readUnsignedByte();
                    int length = second;
                    if (second == 0xAB) {
                        int low = data.readUnsignedByte();
                        length = low | data.readUnsignedByte() << 8;
                        frame = new byte[length];
                        frame[2] = (byte) low;
                        frame[3] = (byte) (length >> 8);
                        data.readFully(frame, 4, length - 4);
                    } else {
                        frame = new byte[length];
                        data.readFully(frame, 2, length - 2);
                    }
                    frame[0] = 0x66;
                    frame[1] = (byte) second;
                } else if (first == 0x06) {
                    byte[] header = new byte[9];
                    header[0] = 0x06;
                    data.readFully(header, 1, 8);
                    int length = (header[4] & 0xFF) << 24 | (header[5] & 0xFF) << 16 | (header[6] & 0xFF) << 8 | (header[7] & 0xFF);
                    // The AB label frame has 16 more header bytes before its XML.
                    int rest = header[8] == (byte) 0xAB ? 16 + length : length;
                    frame = new byte[9 + rest];
                    System.arraycopy(header, 0, frame, 0, 9);
                    data.readFully(frame, 9, rest);
                } else {
                    continue;
                }
                received.add(frame);
                System.out.println("printer <- " + hex(frame));
                byte[] reply = first == 0x66 ? answer(frame) : answerP70(frame);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            System.out.println("stand-in printer: connection ended, " + ex.getMessage());
        }
    }

    private byte[] answer(byte[] frame) throws IOException {
        int command = frame[1] == (byte) 0xAB ? 0xAB : frame[2] & 0xFF;
        switch (command) {
            case 0xA0:
                byte[] handshake = new byte[26];
                handshake[0] = 0x66;
                handshake[1] = 26;
                handshake[2] = (byte) 0xA0;
                if (labelModelName == null) {
                    handshake[5] = (byte) 0xFF;
                } else {
                    byte[] model = labelModelName.getBytes(Charset.forName("US-ASCII"));
                    handshake[5] = (byte) Math.min(model.length, 14);
                    System.arraycopy(model, 0, handshake, 6, handshake[5]);
                }
                handshake[20] = (byte) labelsLeft;
                handshake[21] = (byte) (labelsLeft >> 8);
                handshake[25] = checksum(handshake);
                return handshake;
            case 0xA1:
                return reply(command, faultCode);
            case 0xAA:
                position = new int[]{frame[3] & 0xFF, (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8,
                        frame[6] & 0xFF, (frame[7] & 0xFF) | (frame[8] & 0xFF) << 8};
                textPosition = null;
                return reply(command, 0);
            case 0xAB:
                byte[] payload = new byte[frame.length - 4];
                System.arraycopy(frame, 4, payload, 0, payload.length);
                if (textPosition != null) {
                    texts.add("x=" + textPosition[0] + " y=" + textPosition[1] + " size=" + textStyle[0]
                            + " font=" + textStyle[1] + " rotation=" + textStyle[2]
                            + " text=" + new String(payload, Charset.forName("GB18030")).trim().replace("\n", "\\n"));
                } else if (position != null) {
                    dotBlocks.add(position);
                    dotData.add(payload);
                }
                return reply(command, 0);
            case 0xAD:
                finishLabel();
                labelsLeft = Math.max(0, labelsLeft - 1);
                return reply(command, 0);
            case 0xAE:
                return reply(command, 0, storeType);
            case 0xB5:
                byte[] name = printerName.getBytes(Charset.forName("US-ASCII"));
                int[] values = new int[name.length + 1];
                for (int i = 0; i < name.length; i++) {
                    values[i + 1] = name[i];
                }
                return reply(command, values);
            case 0xD1:
                textPosition = new int[]{(frame[3] & 0xFF) << 8 | (frame[4] & 0xFF), (frame[5] & 0xFF) << 8 | (frame[6] & 0xFF)};
                position = null;
                return reply(command, 0);
            case 0xD2:
                textStyle = new int[]{frame[3], frame[4], frame[5]};
                return reply(command, 0);
            case 0xE5:
                return null;
            default:
                return reply(command, 0);
        }
    }

    private byte[] answerP70(byte[] frame) throws IOException {
        if (frame[8] == (byte) 0xAB) {
            labelNumber++;
            outputDir.mkdirs();
            Files.write(new File(outputDir, "label_" + labelNumber + ".xml").toPath(),
                    java.util.Arrays.copyOfRange(frame, 25, frame.length));
            labelsLeft = Math.max(0, labelsLeft - 1);
            return new byte[]{0x06, 0x0A, 0x16, 0x0F, 0, 0, 0, 1, (byte) 0xAB, 0x01};
        }
        // Status bits from the highest: 1 is fine; fault code n clears bit n-1 from the top.
        int status = faultCode == 0 ? 0xFF : 0xFF & ~(0x80 >> (faultCode - 1));
        return new byte[]{0x06, 0x0A, 0x16, 0x0F, 0, 0, 0, 4, frame[8], (byte) status, 0, 0, 0};
    }

    private void finishLabel() throws IOException {
        labelNumber++;
        outputDir.mkdirs();
        if (!dotBlocks.isEmpty()) {
            int width = 1;
            int height = 1;
            for (int[] block : dotBlocks) {
                width = Math.max(width, (block[0] + block[2]) * 8);
                height = Math.max(height, block[1] + block[3]);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, 0xFFFFFF);
                }
            }
            for (int i = 0; i < dotBlocks.size(); i++) {
                int[] block = dotBlocks.get(i);
                byte[] dots = dotData.get(i);
                for (int bit = 0; bit < dots.length * 8 && bit / 8 / block[2] < block[3]; bit++) {
                    if ((dots[bit / 8] & 0x80 >> bit % 8) != 0) {
                        image.setRGB(block[0] * 8 + bit % (block[2] * 8), block[1] + bit / 8 / block[2], 0);
                    }
                }
            }
            ImageIO.write(image, "png", new File(outputDir, "label_" + labelNumber + ".png"));
        }
        if (!texts.isEmpty()) {
            Files.write(new File(outputDir, "label_" + labelNumber + ".txt").toPath(), texts, Charset.forName("UTF-8"));
        }
        dotBlocks.clear();
        dotData.clear();
        texts.clear();
        position = null;
        textPosition = null;
    }

    /** 66 LEN CMD values... CHK */
    private static byte[] reply(int command, int... values) {
        byte[] reply = new byte[values.length + 4];
        reply[0] = 0x66;
        reply[1] = (byte) reply.length;
        reply[2] = (byte) command;
        for (int i = 0; i < values.length; i++) {
            reply[3 + i] = (byte) values[i];
        }
        reply[reply.length - 1] = checksum(reply);
        return reply;
    }

    /** The byte that makes all bytes of the frame sum to 0 mod 256. */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) (256 - (sum & 0xFF));
    }

    private static String hex(byte[] frame) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(frame.length, 32); i++) {
            text.append(String.format("%02X ", frame[i] & 0xFF));
        }
        return frame.length > 32 ? text + "... (" + frame.length + " bytes)" : text.toString().trim();
    }
}
