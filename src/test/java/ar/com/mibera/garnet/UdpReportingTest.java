package ar.com.mibera.garnet;

import com.facebook.react.bridge.JavaScriptSide.JsPromise;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import monitoringstation.MonitoringStation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UdpReportingTest {
    private MonitoringStation station;
    private MyAndroidNativeModule module;

    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        station = new MonitoringStation(0);
        module = Host.module("MyAndroidNativeModule");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** The JS side saves the station, account 1234, user 001 and the device, in the order saveMonitoringDataFromRN takes them. */
    static void saveMonitoringData(MyAndroidNativeModule module, MonitoringStation station, String protocol, boolean monitoringByCompany) {
        module.saveMonitoringDataFromRN("127.0.0.1", String.valueOf(station.getPort()), protocol, "130", "1234", "001",
                Host.MAC, "token-1", false, monitoringByCompany, "77", "refresh-1", "user@example.com", "device-1", new JsPromise());
    }

    private JsPromise sendUdpEvent(String event, String qualifier) throws InterruptedException {
        JsPromise promise = new JsPromise();
        module.sendUdpEvent(event, qualifier, promise);
        // After a timeout the promise comes back unsettled, with value and code both null, so the
        // assertions fail instead of hanging.
        return promise.await(10);
    }

    @Test
    public void dc1EventReachesTheStationWithItsContactIdBody() throws Exception {
        saveMonitoringData(module, station, "DC1", false);

        assertEquals("success", sendUdpEvent("130", "1").value);

        String message = station.awaitReceived(1, 2000).get(0);
        // Account 1234 opens the message. The body 1234181130010019 carries qualifier 1, event 130
        // and user 001, and ends with the checksum 9 that the checksum test derives from its first
        // fifteen digits.
        assertTrue(message, message.matches("\\$D,1234,\\d\\d,[0-9/:-]+,1234181130010019,32,60,BT-650,1:22:33,\\$C"));
    }

    @Test
    public void sdc2EventReachesTheStationWithItsEventData() throws Exception {
        saveMonitoringData(module, station, "SDC2", false);

        assertEquals("success", sendUdpEvent("602", null).value);

        String message = station.awaitReceived(1, 2000).get(0);
        // A null qualifier is expected to give 1602, the same as qualifier 1 gives in the queue
        // test.
        assertTrue(message, message.matches("\"ADM-CID\"\\d{4}R01L01#1234\\[#1234\\|1602 01 001]\\[S15]_.*"));
    }

    @Test
    public void undeliveredEventIsQueuedWithFailureDataAndSentAgainWithItsOwnTimeOnceTheStationAnswers() throws Exception {
        saveMonitoringData(module, station, "SDC2", false);
        station.setAnswering(false);

        // With the station silent the send rejects and the event lands in the queue. Its queued
        // time must equal the residential failure timestamp, which is read back as a double.
        JsPromise failed = sendUdpEvent("130", "1");

        assertEquals("UDP_SEND_ERROR", failed.code);
        List<Map<String, String>> queue = new BluetoothDeviceDBHelper(Host.app()).getFailedEventsFromQueue();
        assertEquals(1, queue.size());
        long failedAt = Long.parseLong(queue.get(0).get("timestamp"));
        JsPromise state = new JsPromise();
        module.getMonitoringFailureState(state);
        assertEquals(true, state.value);
        JsPromise residential = new JsPromise();
        module.getResidentialFailureData(residential);
        Map<String, Object> failure = ((WritableNativeMap) residential.value).toHashMap();
        assertEquals(true, failure.get("hasResidentialFailure"));
        assertEquals((double) failedAt, failure.get("residentialFailureTimestamp"));

        station.setAnswering(true);
        assertEquals("success", sendUdpEvent("602", "1").value);

        // The new 602 arrives before the queued 130, which is resent with its original time as
        // formatted by dateParserSDC2.
        List<String> received = station.awaitReceived(2, 5000);
        assertTrue(received.get(0).contains("|1602 01 001]"));
        assertTrue(received.get(1).endsWith("|1130 01 001][S15]" + MonitoringHelper.dateParserSDC2(failedAt)));
        BluetoothDeviceDBHelper queued = new BluetoothDeviceDBHelper(Host.app());
        // Polls up to 100 times at 20 ms, about two seconds, for the queue to empty.
        for (int wait = 0; wait < 100 && !queued.getFailedEventsFromQueue().isEmpty(); wait++) {
            Thread.sleep(20); // the sender removes the event once the station's reply is in
        }
        assertTrue(queued.getFailedEventsFromQueue().isEmpty());
        JsPromise cleared = new JsPromise();
        module.getMonitoringFailureState(cleared);
        assertEquals(false, cleared.value);
    }

    @Test
    public void keepAliveFromJsWithNoSavedStationIsRejectedAndNotQueued() throws Exception {
        // With nothing saved there is no station to send to, so the promise rejects and nothing is
        // queued.
        assertEquals("UDP_SEND_ERROR", sendUdpEvent(null, null).code);
        assertTrue(new BluetoothDeviceDBHelper(Host.app()).getFailedEventsFromQueue().isEmpty());
    }

    @Test
    public void contactIdChecksumMakesTheDigitSumAMultipleOf15() {
        // The digit sum plus the checksum must be a multiple of 15, with a 0 counting as 10. So
        // 1+2 = 3 needs 12, C; 7+8 = 15 needs F; 0+5 counts as 15, also F; and 123418113001001
        // sums to 66, needing 9 to reach 75. A digit that is not hex throws.
        assertEquals("9", MonitoringHelper.calculateChecksum("123418113001001"));
        assertEquals("C", MonitoringHelper.calculateChecksum("12"));
        assertEquals("F", MonitoringHelper.calculateChecksum("78"));
        assertEquals("F", MonitoringHelper.calculateChecksum("05"));
        assertThrows(IllegalArgumentException.class, () -> MonitoringHelper.calculateChecksum("12G"));
    }

    @Test
    public void sdc2CrcIsCrc16Arc() {
        // 123456789 is the standard CRC check input; CRC-16/ARC gives 0xBB3D, returned high byte
        // first.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x3D}, MonitoringHelper.calculateCRC("123456789"));
    }
}
