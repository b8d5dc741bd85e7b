/*
 * Drives the native module's scan, connect and notification handling against a simulated
 * PanicButton, with the Bluetooth adapter switched on. Every test that connects scans first.
 * Results reach JS as promise values and as onDataReceived events, which are read back through
 * JavaScriptSide.
 */
package ar.com.mibera.garnet;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.JavaScriptSide.JsPromise;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlePairingTest {
    private MyAndroidNativeModule module;

    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module = Host.module("MyAndroidNativeModule");
    }

    @Test
    public void scanFindsTheButtonAndConnectAndMonitorSavesItAndReportsItsPressToJs() {
        PanicButton button = new PanicButton();
        button.advertise();

        JsPromise scan = new JsPromise();
        module.startBleScan(scan);
        // connectAndMonitorDevice is given no address, yet afterwards the selected device has the
        // button's MAC, as asserted below.
        module.connectAndMonitorDevice();
        button.acceptConnection();
        button.notify("Button pressed Bat: 0x0BB8mV");

        // The scan resolves a JSON array of name and address; here the name is the MAC without its
        // colons.
        assertEquals("[{\"name\":\"AABBCC112233\",\"address\":\"AA:BB:CC:11:22:33\"}]", scan.value);
        assertEquals(Host.MAC, BluetoothDeviceManager.getSelectedDevice(Host.app()).getAddress());
        // The battery level comes from the hex in the message: 0x0BB8 is 3000, the millivolt value
        // asserted.
        assertEquals(3000, (int) BluetoothDeviceManager.getBatteryInfo(Host.app()).get("batteryLevel"));
        assertEquals("%ACK%\r\n", button.lastWritten());
        List<Object> events = JavaScriptSide.events("onDataReceived");
        // The event text ends with a colon and the raw message, so only that suffix is compared.
        assertTrue(((WritableNativeMap) events.get(events.size() - 1)).toHashMap().get("receivedData").toString().endsWith(": Button pressed Bat: 0x0BB8mV"));
    }

    @Test
    public void supervisionIsAckedAndSentToJsWhileOtherMessagesAreDropped() {
        PanicButton button = new PanicButton();
        button.advertise();
        module.startBleScan(new JsPromise());
        module.connectAndMonitorDevice();
        button.acceptConnection();
        // The list can already hold events from earlier steps, so only the events added by the two
        // messages below are counted.
        int before = JavaScriptSide.events("onDataReceived").size();

        button.notify("Superv");
        button.notify("Hola");

        assertEquals("%ACK%\r\n", button.lastWritten());
        List<Object> events = JavaScriptSide.events("onDataReceived");
        // There is one new event for two messages: Superv is forwarded and Hola is not.
        assertEquals(before + 1, events.size());
        assertTrue(((WritableNativeMap) events.get(before)).toHashMap().get("receivedData").toString().endsWith(": Superv"));
    }

    @Test
    public void connectingAgainClosesTheEarlierConnection() {
        PanicButton button = new PanicButton();
        button.advertise();
        module.startBleScan(new JsPromise());

        module.connectAndMonitorDevice();
        module.connectAndMonitorDevice();

        // There is one entry per connection: the first connection is closed and the second is left
        // open.
        assertEquals(List.of(true, false), button.closedConnections());
    }

    @Test
    public void scanRejectsNoDeviceFoundAfterItsThreeTimedAttempts() {
        JsPromise scan = new JsPromise();
        module.startBleScan(scan);

        // After 34 seconds of looper time the promise is still pending, and the rejection lands
        // within the following second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertFalse(scan.isSettled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("NO_DEVICE_FOUND", scan.code);
    }
}
