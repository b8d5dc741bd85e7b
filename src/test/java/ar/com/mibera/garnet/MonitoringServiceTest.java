/*
 * Exercises MyForegroundService end to end against a simulated button over Bluetooth and a local
 * MonitoringStation receiving UDP datagrams. It also covers the broadcasts that start the service
 * after boot, from the restart alarm or after a dismissed notification. pair saves the button and
 * the station's connection data, and startFromJs turns the module's recorded start into a created,
 * started service. Datagrams leave on UdpSender's executor, off the test thread, so tests wait on
 * the station instead of reading it at once.
 */
package ar.com.mibera.garnet;

import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.JavaScriptSide.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import monitoringstation.MonitoringStation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private MainApplication app;
    private MonitoringStation station;
    private MyAndroidNativeModule module;
    private PanicButton button;

    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        app = Host.app();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        station = new MonitoringStation(0);
        module = Host.module("MyAndroidNativeModule");
        button = new PanicButton();
    }

    @After
    public void tearDown() {
        station.close();
    }

    private void pair(boolean monitoringByCompany) {
        BluetoothDeviceManager.saveSelectedDevice(app, button.device);
        UdpReportingTest.saveMonitoringData(module, station, "DC1", monitoringByCompany);
    }

    /** JS asks for the service; Android creates and starts it. */
    private MyForegroundService startFromJs() {
        module.startForegroundService();
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService pops the recorded intent, which then drives create and
        // onStartCommand with flags 0 and start ID 1.
        return Robolectric.buildService(MyForegroundService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void startShowsTheNotificationSchedulesItsChecksConnectsAndSendsAKeepAlive() throws Exception {
        pair(true);

        MyForegroundService service = startFromJs();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Garnet Control", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Corriendo servicio para dispositivos Bluetooth", notification.extras.getString(Notification.EXTRA_TEXT));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckServiceWorker").get();
        assertTrue(work.get(0).getTags().contains("CheckServiceWorker"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The restart alarm must be 12 hours ahead: 12 × 60 × 60 × 1000 = 43,200,000 ms past the
        // current elapsed-realtime clock.
        assertEquals(12 * 60 * 60 * 1000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // The alarm's PendingIntent targets ReiniciarServicioReceiver, the same receiver the
        // restart test below broadcasts to directly.
        assertEquals(ReiniciarServicioReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, button.connections().size());
        // A keep-alive goes out at start without any button press, and its fragment is matched in
        // the first datagram.
        assertTrue(station.awaitReceived(1, 5000).get(0).contains(",0000000000000000,32,60,BT-650,"));
    }

    @Test
    public void buttonPressSendsTheSavedEventAndAnyOtherMessage602() throws Exception {
        pair(false);
        startFromJs();
        button.acceptConnection();

        button.notify("Button pressed Bat: 0x0BB8mV");
        // The press sends the saved event, whose fragment must be in the first datagram, and the
        // button is acked with %ACK% plus CRLF.
        assertTrue(station.awaitReceived(1, 5000).get(0).contains(",1234181130010019,"));
        assertEquals("%ACK%\r\n", button.lastWritten());
        assertEquals(3000, (int) BluetoothDeviceManager.getBatteryInfo(app).get("batteryLevel"));
        button.notify("Superv");
        // Superv yields a second datagram, with a different fragment from the press.
        assertTrue(station.awaitReceived(2, 5000).get(1).contains(",1234181602010015,"));
    }

    @Test
    public void bluetoothOffSends210Qualifier1AndOnSends210Qualifier0AndReconnectsOnce() throws Exception {
        pair(false);
        startFromJs();

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idle();
        JsPromise last = new JsPromise();
        module.sendUdpEvent("130", "1", last);
        last.await(10); // one sender thread: what the receiver sent is in before this

        List<String> received = station.getReceived();
        // Three datagrams arrive in order: the one for STATE_OFF, the one for STATE_ON, then the
        // event sent from JS.
        assertEquals(3, received.size());
        assertTrue(received.get(0).contains(",123418121001001A,"));
        assertTrue(received.get(1).contains(",1234180210010011,"));
        // Turning Bluetooth back on reconnects once, so the first connection is closed and the
        // second is left open.
        assertEquals(List.of(true, false), button.closedConnections());
    }

    @Test
    public void silentButtonIsReconnectedAfter5SecondsAtMostThreeTimes() throws Exception {
        pair(false);
        startFromJs();

        // Trace: pass 1 has 1 connection and reaches 2 at 5000 ms; pass 3 goes from 3 to 4; pass 4
        // stays at 4 because min(5, 4) caps it. So a silent button is reconnected three times and
        // no more.
        for (int reconnections = 1; reconnections <= 4; reconnections++) {
            button.acceptConnection();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
            assertEquals(reconnections, button.connections().size());
            // The reconnect falls exactly at 5000 ms: the old count still holds at 4999 ms and
            // grows by one a millisecond later.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(Math.min(reconnections + 1, 4), button.connections().size());
        }
    }

    @Test
    public void bootCompletedStartsTheServiceFromRebootWhichStopsItselfWithNoSavedDevice() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // BootReceiver only starts the service and marks it BOOT_REBOOT; the service itself is
        // then built from that intent.
        assertEquals("BOOT_REBOOT", started.getStringExtra("source"));

        MyForegroundService service = Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service stopped before it ever posted its foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startAfterRebootWithASavedDeviceLeavesOneConnectionOpen() {
        BluetoothDeviceManager.saveSelectedDevice(app, button.device);

        Intent started = new Intent(app, MyForegroundService.class).putExtra("source", "BOOT_REBOOT");
        Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1);

        // Two connections are made and the first is closed, which leaves one open.
        assertEquals(List.of(true, false), button.closedConnections());
    }

    @Test
    public void restartAlarmDoesNothingWithoutADeviceAndStartsTheServiceWhenItIsNotRunning() {
        Intent alarm = new Intent(app, ReiniciarServicioReceiver.class);
        app.sendBroadcast(alarm);
        shadowOf(getMainLooper()).idle();
        // Without a saved device nothing is started; the second broadcast starts the service
        // because it is not listed as running.
        assertNull(shadowOf(app).getNextStartedService());

        BluetoothDeviceManager.saveSelectedDevice(app, button.device);
        app.sendBroadcast(alarm);
        shadowOf(getMainLooper()).idle();
        assertEquals(MyForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dismissingTheOngoingNotificationStartsTheServiceAgain() throws Exception {
        BluetoothDeviceManager.saveSelectedDevice(app, button.device);
        Host.listServiceAsRunning();
        MyForegroundService service = startFromJs();
        shadowOf(getMainLooper()).idle();
        // Clearing the starts made so far leaves only what the dismissal triggers to be counted.
        shadowOf(app).clearStartedServices();

        // Sending the delete intent acts as the user dismissing the notification.
        shadowOf(service).getLastForegroundNotification().deleteIntent.send();
        shadowOf(getMainLooper()).idle();

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Exactly one start: the dismissal starts the service once.
        assertEquals(1, started.size());
        assertEquals(MyForegroundService.class.getName(), started.get(0).getComponent().getClassName());
    }
}
