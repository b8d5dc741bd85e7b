// Stand-in for the alarm monitoring station (a server that can't be had here): a small UDP receiver
// on a port of this machine. It checks each message (SDC2: the CRC-16 and the length field of the
// frame; DC1: the Contact ID checksum of the body), prints it, and acknowledges only a valid one.
// Run it alone with: java monitoringstation.MonitoringStation <port>, or start it in-process.
package monitoringstation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MonitoringStation implements AutoCloseable {
    private final DatagramSocket socket;
    private final List<String> received = new ArrayList<>();
    private volatile boolean answering = true;

    /** Listens on 127.0.0.1 at that port (0: any free port). */
    public MonitoringStation(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "monitoring-station");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        MonitoringStation station = new MonitoringStation(Integer.parseInt(args[0]));
        System.out.println("Central de monitoreo escuchando en 127.0.0.1:" + station.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** While false the station reads nothing, as when it is down. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The text of every valid message received, oldest first (SDC2: without its framing). */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to the given milliseconds for at least that many valid messages. */
    public List<String> awaitReceived(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (getReceived().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return getReceived();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (!answering) {
                    continue;
                }
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, data, 0, data.length);
                String text = check(data);
                if (text == null) {
                    System.out.println("CENTRAL <- mensaje inválido, sin respuesta: " + new String(data, StandardCharsets.ISO_8859_1));
                    continue;
                }
                System.out.println("CENTRAL <- " + text);
                synchronized (received) {
                    received.add(text);
                }
                byte[] ack = "ACK".getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("CENTRAL error: " + e);
                }
            }
        }
    }

    /** The message text when the message is valid, else null. */
    static String check(byte[] data) {
        if (data.length > 8 && data[0] == '\n' && data[data.length - 1] == '\r') {
            String text = new String(data, 7, data.length - 8, StandardCharsets.ISO_8859_1);
            int crc = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            String length = new String(data, 3, 4, StandardCharsets.ISO_8859_1);
            boolean valid = crc == crc16(text) && length.equals(String.format("%04X", text.length()));
            return valid ? text : null;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String[] fields = text.split(",");
        if (fields.length == 10 && fields[0].equals("$D") && fields[9].equals("$C")) {
            String body = fields[4];
            // A keep-alive carries sixteen zeros where an event carries its Contact ID body.
            return body.equals("0000000000000000") || contactIdChecksumValid(body) ? text : null;
        }
        return null;
    }

    /** CRC-16 (polynomial 0xA001 reflected, start 0) of the message text. */
    private static int crc16(String text) {
        int crc = 0;
        for (int i = 0; i < text.length(); i++) {
            crc ^= text.charAt(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Contact ID: 16 hex digits, '0' counting 10, whose sum is a multiple of 15. */
    private static boolean contactIdChecksumValid(String body) {
        if (body.length() != 16) {
            return false;
        }
        int sum = 0;
        for (char c : body.toCharArray()) {
            int value = Character.digit(c, 16);
            if (value < 0) {
                return false;
            }
            sum += value == 0 ? 10 : value;
        }
        return sum % 15 == 0;
    }
}
