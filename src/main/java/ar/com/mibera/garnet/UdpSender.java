package ar.com.mibera.garnet;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports events and keep-alives to the monitoring station over UDP, with the connection and account
 * saved by BluetoothDeviceManager. A reply from the station means the message was delivered.
 * Events that are not delivered wait in FailedEventQueue and are sent again, with their own time,
 * after the next delivery.
 */
public class UdpSender {

    private static final String TAG = "UdpSender";
    private static final String PREFERENCES_NAME = "GarnetPreferences";
    private static final int REPLY_TIMEOUT_MS = 4000;
    /**
     * One thread sends everything, in the order asked, off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static BluetoothDeviceDBHelper queue;

    /**
     * @param event     event code; null sends the saved default event.
     * @param qualifier Contact ID qualifier; null sends "1".
     * @param promise   settled with the outcome when not null.
     */
    public static void sendUdpPacket(Context context, boolean isKeepAlive, String event, String qualifier, Promise promise) {
        final Context appContext = context.getApplicationContext();
        final long time = System.currentTimeMillis();
        executor.execute(() -> {
            Map<String, String> data = BluetoothDeviceManager.getDeviceMonitoringData(appContext);
            String code = event != null ? event : data != null ? data.get("event") : null;
            String eventQualifier = qualifier != null ? qualifier : "1";

            if (send(data, isKeepAlive, code, eventQualifier, time)) {
                BluetoothDeviceManager.setDeviceFailStatus(appContext, false);
                if (promise != null) promise.resolve("success");
                resendFailedEvents(appContext, data);
            } else {
                if (!isKeepAlive) getQueue(appContext).addFailedEventToQueue(code, eventQualifier, time);
                BluetoothDeviceManager.setDeviceFailStatus(appContext, true);
                appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean("hasResidentialFailure", true)
                        .putLong("residentialFailureTimestamp", time)
                        .apply();
                if (promise != null) promise.reject("UDP_SEND_ERROR", "No se recibió respuesta de la central de monitoreo");
            }
        });
    }

    private static synchronized BluetoothDeviceDBHelper getQueue(Context appContext) {
        if (queue == null) {
            queue = new BluetoothDeviceDBHelper(appContext);
        }
        return queue;
    }

    /**
     * Sends the queued events oldest first, each with its own time, and removes each one delivered.
     * Stops at the first one that is not, which stays queued.
     */
    private static void resendFailedEvents(Context appContext, Map<String, String> data) {
        List<Map<String, String>> failedEvents = getQueue(appContext).getFailedEventsFromQueue();
        for (Map<String, String> failed : failedEvents) {
            long time = Long.parseLong(failed.get("timestamp"));
            if (!send(data, false, failed.get("event"), failed.get("qualifier"), time)) {
                return;
            }
            getQueue(appContext).removeEventFromQueue(failed.get("event"), failed.get("qualifier"), time);
        }
    }

    /**
     * Builds the message in the saved protocol (SDC2, else DC1), sends it as one datagram to the
     * saved domain and port, and waits for the station's reply. False when anything fails.
     */
    private static boolean send(Map<String, String> data, boolean isKeepAlive, String event, String qualifier, long time) {
        try {
            if (data == null || data.get("domain") == null) {
                throw new IllegalStateException("sin datos de monitoreo guardados");
            }
            String account = data.get("client");
            String user = data.get("userNumber");
            byte[] message = "SDC2".equals(data.get("protocol"))
                    ? MonitoringHelper.getFullSDC2Message(account, event, user, isKeepAlive, qualifier, time)
                    : MonitoringHelper.getFullDC1Message(account, event, user, data.get("address"), isKeepAlive, qualifier, time)
                            .getBytes(StandardCharsets.US_ASCII);

            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(REPLY_TIMEOUT_MS);
                InetAddress station = InetAddress.getByName(data.get("domain"));
                socket.send(new DatagramPacket(message, message.length, station, Integer.parseInt(data.get("port"))));
                DatagramPacket reply = new DatagramPacket(new byte[512], 512);
                socket.receive(reply);
                Log.d(TAG, "Respuesta de la central: " + new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Evento " + event + " no entregado: " + e);
            return false;
        }
    }
}
