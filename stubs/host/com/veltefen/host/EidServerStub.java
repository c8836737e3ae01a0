/*
 * Stand-in for the eID server: TCP on a loopback port. It answers the electronic-certificate
 * exchange and drives the card through the native relay (0x05 start, 0x01 APDU out, 0x02 card
 * reply in), keeps each read's card data and each usage report it decrypts, and answers as the
 * SDK expects. It checks no identity and signs nothing.
 */
package com.veltefen.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EidServerStub implements AutoCloseable {
    private static final byte[] REPORT = {(byte) 0xDB, (byte) 0xDB, (byte) 0xDD, (byte) 0xBB};
    private static final byte[] ACCEPTED = {0, 0, 0};
    private static final byte[] CARD_FAILED = {(byte) 0xF1, 0x30, 0x12};
    private static final String CERT_DONE = "ffffff000c8600900021fefe";
    private static final int REPORT_KEY = 0x5A ^ 1;

    private final ServerSocket serverSocket;
    private final List<byte[]> reads = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public EidServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "eid-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The card data of each finished read, in order. */
    public List<byte[]> reads() {
        return reads;
    }

    /** Each usage report, decrypted. */
    public List<String> reports() {
        return reports;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "eid-server-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        byte[] buffer = new byte[65536];
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] reply = session.answer(Arrays.copyOf(buffer, read));
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the reader closed its end
        }
    }

    /** One connection: the state of its certificate exchange or relay. */
    private final class Session {
        private int certStep;
        private String firstHalf;
        private int relayStep;
        private int fileEnd;
        private final ByteArrayOutputStream relayData = new ByteArrayOutputStream();

        byte[] answer(byte[] message) {
            String report = report(message);
            if (report != null) {
                reports.add(report);
                return ACCEPTED;
            }
            if (message[0] == 0x05) {
                relayStep = 1;
                relayData.reset();
                return select(0x04, CardStub.AID);
            }
            if (message[0] == 0x02 && relayStep > 0) {
                return relay(Arrays.copyOfRange(message, 1, message.length));
            }
            if (message[0] == 0x04 && certStep == 0) {
                certStep = 1;
                return ACCEPTED;
            }
            String text = new String(message, StandardCharsets.US_ASCII);
            switch (certStep) {
                case 1: {
                    String[] parts = text.split(";");
                    byte[] idcc = Base64.getDecoder().decode(parts[0]);
                    String internal = "0088000008" + hex(idcc);
                    String external = "0082000010" + parts[1];
                    certStep = 2;
                    return ascii(base64(internal) + ";" + base64(external));
                }
                case 2:
                    firstHalf = text;
                    certStep = 3;
                    return ascii("000000");
                case 3: {
                    String whole = firstHalf + text;
                    reads.add(Base64.getDecoder().decode(whole.substring(whole.indexOf(';') + 1)));
                    certStep = 0;
                    return ascii(CERT_DONE);
                }
                default:
                    return CARD_FAILED;
            }
        }

        private byte[] relay(byte[] card) {
            int length = card.length;
            if (length < 2 || card[length - 2] != (byte) 0x90 || card[length - 1] != 0) {
                relayStep = 0;
                return CARD_FAILED;
            }
            byte[] data = Arrays.copyOf(card, length - 2);
            switch (relayStep++) {
                case 1:
                    return select(0x00, new byte[] {0x40, 0x01});
                case 2:
                    return readBinary(0, 2);
                case 3:
                    fileEnd = 2 + ((data[0] & 0xFF) << 8 | data[1] & 0xFF);
                    break;
                default:
                    relayData.write(data, 0, data.length);
                    break;
            }
            int offset = 2 + relayData.size();
            if (offset >= fileEnd || data.length == 0) {
                relayStep = 0;
                reads.add(relayData.toByteArray());
                return ACCEPTED;
            }
            return readBinary(offset, Math.min(128, fileEnd - offset));
        }
    }

    /** A relay frame (0x01) carrying SELECT with the given P1 and name. */
    private static byte[] select(int p1, byte[] name) {
        return CardStub.join(new byte[] {0x01, 0x00, (byte) 0xA4, (byte) p1, 0x00, (byte) name.length}, name);
    }

    /** A relay frame (0x01) carrying READ BINARY at offset for le bytes. */
    private static byte[] readBinary(int offset, int le) {
        return new byte[] {0x01, 0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) le};
    }

    /** The report text when the message is a usage report, else null. */
    private static String report(byte[] message) {
        byte[] plain = message.clone();
        boolean clearMarker = startsWith(message, REPORT);
        for (int i = clearMarker ? REPORT.length : 0; i < plain.length; i++) {
            plain[i] ^= REPORT_KEY;
        }
        if (!startsWith(plain, REPORT)) {
            return null;
        }
        return new String(plain, REPORT.length, plain.length - REPORT.length, StandardCharsets.UTF_8);
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
