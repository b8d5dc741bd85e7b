/*
 * Drives MyAndroidNativeModule and CustomModule the way the JavaScript side calls them, with
 * Robolectric supplying Android, and checks BluetoothDeviceDBHelper's failed-event queue directly.
 * Before each test, setUp starts the process through Host and takes the module registered as
 * MyAndroidNativeModule. Each call gets its own JsPromise, and the test then reads how that
 * promise was settled, or reads stored state back through BluetoothDeviceManager, the
 * GarnetPreferences shared preferences, Robolectric shadows or WorkManager. Within a test the
 * order of calls is the point: reads come before and after a save, a second save overwrites the
 * first, and the service is started before it is stopped.
 */
package ar.com.mibera.garnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.JavaScriptSide.JsPromise;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeModuleTest {
    private MainApplication app;
    private MyAndroidNativeModule module;

    /**
     * Runs before every test, so each test takes its app and module from the process Host starts
     * here, the module being fetched by the name MyAndroidNativeModule.
     */
    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        app = Host.app();
        module = Host.module("MyAndroidNativeModule");
    }

    /**
     * Saves monitoring data in which only domain, port and protocol vary: event 130, client 1234,
     * user 001, the device at Host.MAC, selfMonitoring false and monitoringByCompany true. The
     * promise is dropped, and the tests that call this read the data right afterwards, relying on
     * the save having finished by then.
     */
    private void save(String domain, String port, String protocol) {
        module.saveMonitoringDataFromRN(domain, port, protocol, "130", "1234", "001", Host.MAC, "token-1", false, true,
                "77", "refresh-1", "user@example.com", "device-1", new JsPromise());
    }

    @Test
    public void monitoringDataIsReadBackOnlyOnceSaved() {
        // Nothing has been saved yet, so the read is expected to reject, with the code
        // SAVE_MONITORING_DATA_ERROR.
        JsPromise before = new JsPromise();
        module.getMonitoringDataToRN(before);
        assertEquals("SAVE_MONITORING_DATA_ERROR", before.code);

        JsPromise saved = new JsPromise();
        module.saveMonitoringDataFromRN("station.example", "5001", "DC1", "130", "1234", "001", Host.MAC, "token-1",
                true, true, "77", "refresh-1", "user@example.com", "device-1", saved);
        JsPromise after = new JsPromise();
        module.getMonitoringDataToRN(after);

        assertEquals("success", saved.value);
        assertEquals("success", after.value);
        Map<String, String> data = BluetoothDeviceManager.getDeviceMonitoringData(app);
        Map<String, String> expected = new HashMap<>();
        // Key, value pairs of the stored row, matched in order to the arguments above: 130 is
        // event, 1234 client, 001 userNumber and 77 systemNumber, and the two true flags are
        // stored as "1". The loop steps by two, so i = 0 puts domain, i = 2 puts port, and the
        // last step, i = 26, puts deviceId, giving 14 entries.
        String[] pairs = {"domain", "station.example", "port", "5001", "protocol", "DC1", "event", "130", "client", "1234",
                "userNumber", "001", "address", Host.MAC, "token", "token-1", "selfMonitoring", "1", "monitoringByCompany", "1",
                "systemNumber", "77", "refreshToken", "refresh-1", "userEmail", "user@example.com", "deviceId", "device-1"};
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(expected, data);
    }

    @Test
    public void secondSaveForTheSameAddressUpdatesThatRowAndKeepsFieldsPassedAsNull() {
        save("station.example", "5001", "DC1");
        // The address is the same, so the existing row is expected to be updated rather than a
        // second one added. The non-null domain and protocol replace the old ones, the null port
        // and token leave 5001 and token-1 in place, and monitoringByCompany, passed as false,
        // becomes "0".
        module.saveMonitoringDataFromRN("backup.example", null, "SDC2", null, null, null, Host.MAC, null, false, false,
                null, null, null, null, new JsPromise());

        Map<String, String> data = BluetoothDeviceManager.getDeviceMonitoringData(app);
        assertEquals("backup.example", data.get("domain"));
        assertEquals("SDC2", data.get("protocol"));
        assertEquals("5001", data.get("port"));
        assertEquals("token-1", data.get("token"));
        assertEquals("0", data.get("monitoringByCompany"));
        // Forgetting the selected device is expected to take its monitoring data with it, so the
        // read then gives null.
        BluetoothDeviceManager.removeSelectedDevice(app);
        assertNull(BluetoothDeviceManager.getDeviceMonitoringData(app));
    }

    @Test
    public void booleanPreferencesAndResidentialFailureData() {
        JsPromise missing = new JsPromise();
        // A preference that was never set is expected to resolve false rather than reject.
        module.getBooleanPreference("isNotificationShown", missing);
        module.setBooleanPreference("isNotificationShown", true);
        JsPromise set = new JsPromise();
        module.getBooleanPreference("isNotificationShown", set);
        assertEquals(false, missing.value);
        assertEquals(true, set.value);

        // Written straight into GarnetPreferences under the keys getResidentialFailureData reads,
        // so no failed send is needed to create them.
        app.getSharedPreferences("GarnetPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("hasResidentialFailure", true).putLong("residentialFailureTimestamp", 1700000000000L).apply();
        JsPromise failure = new JsPromise();
        module.getResidentialFailureData(failure);
        JsPromise clear = new JsPromise();
        module.clearResidentialFailureData(clear);
        JsPromise cleared = new JsPromise();
        module.getResidentialFailureData(cleared);

        // The timestamp comes back as a double (1700000000000d, not a long). After clearing, the
        // flag is false and the timestamp 0d, and clearing itself resolves with its Spanish
        // confirmation text.
        Map<String, Object> before = ((WritableNativeMap) failure.value).toHashMap();
        assertEquals(true, before.get("hasResidentialFailure"));
        assertEquals(1700000000000d, before.get("residentialFailureTimestamp"));
        assertEquals("Datos limpiados correctamente", clear.value);
        Map<String, Object> after = ((WritableNativeMap) cleared.value).toHashMap();
        assertEquals(false, after.get("hasResidentialFailure"));
        assertEquals(0d, after.get("residentialFailureTimestamp"));
    }

    @Test
    public void batteryInfoAndMonitoringFailureState() {
        JsPromise none = new JsPromise();
        // No battery level has been saved, so the read is expected to reject with
        // ERROR_NO_BATTERY_INFO.
        module.getBatteryInfo(none);
        assertEquals("ERROR_NO_BATTERY_INFO", none.code);

        // A saved level of 3000 is expected back as batteryLevel 3000 with batteryStatus 1, and
        // the fail status set here is what getMonitoringFailureState resolves with.
        BluetoothDeviceManager.saveBatteryLevel(app, 3000);
        BluetoothDeviceManager.setDeviceFailStatus(app, true);
        JsPromise battery = new JsPromise();
        module.getBatteryInfo(battery);
        JsPromise failed = new JsPromise();
        module.getMonitoringFailureState(failed);

        Map<String, Object> levels = ((WritableNativeMap) battery.value).toHashMap();
        assertEquals(3000, levels.get("batteryLevel"));
        assertEquals(1, levels.get("batteryStatus"));
        assertEquals(true, failed.value);
    }

    @Test
    public void serviceIsStartedCheckedStoppedWithItsWorkAndForgottenWithTheDevice() throws Exception {
        JsPromise enabled = new JsPromise();
        // The shadow adapter is switched off first, so isBluetoothEnabled must resolve false.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.isBluetoothEnabled(enabled);
        assertEquals(false, enabled.value);

        module.startForegroundService();
        // Robolectric only records the start request, so the test takes the recorded intent and
        // creates and starts the service with it before asking whether it runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForegroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1);
        Host.listServiceAsRunning();
        JsPromise isRunning = new JsPromise();
        module.isServiceRunning(isRunning);
        assertEquals(true, isRunning.value);

        // Stopping is expected both to stop the service and to cancel the work tagged
        // CheckServiceWorker. Exactly one such work entry exists by now, and it must end
        // CANCELLED.
        module.stopService();
        assertEquals(MyForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("CheckServiceWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());

        // Data is saved first so that disconnectAndUnpairDevice has something to clear. It is
        // expected to stop the service again and to leave neither a selected device nor monitoring
        // data.
        save("station.example", "5001", "DC1");
        module.disconnectAndUnpairDevice();
        assertEquals(MyForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(BluetoothDeviceManager.getSelectedDevice(app));
        assertNull(BluetoothDeviceManager.getDeviceMonitoringData(app));
    }

    @Test
    public void batteryOptimizationIsCheckedAndItsScreensOpenedOnlyWhenNeeded() {
        String pkg = app.getPackageName();
        ShadowApplication shadowApp = shadowOf(app);
        JsPromise optimized = new JsPromise();
        // The package starts out not exempt, so the check resolves false, and opening the settings
        // starts the request screen for this package with the data URI package: followed by the
        // package name.
        module.checkForBatteryOptimizationSettings(pkg, optimized);
        assertEquals(false, optimized.value);
        module.openBatteryOptimizationSettings(pkg);
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + pkg, settings.getDataString());

        JsPromise request = new JsPromise();
        // requestDisableBatteryOptimization resolves true once it has started the same request
        // screen.
        module.requestDisableBatteryOptimization(request);
        Intent requested = shadowApp.getNextStartedActivity();
        assertEquals(true, request.value);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, requested.getAction());
        assertEquals("package:" + pkg, requested.getDataString());

        // Once the package is exempt in PowerManager, both checks resolve true and opening the
        // settings starts nothing, as the null next activity shows.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        JsPromise exempt = new JsPromise();
        module.checkForBatteryOptimizationSettings(pkg, exempt);
        JsPromise disabled = new JsPromise();
        module.isBatteryOptimizationDisabled(disabled);
        module.openBatteryOptimizationSettings(pkg);
        assertEquals(true, exempt.value);
        assertEquals(true, disabled.value);
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void customModuleRemovesOnlyTheTaggedNotificationAndSendsCallbacksToJs() {
        CustomModule customModule = Host.module("CustomModule");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Both notifications share id 7 and differ only by tag, so the single one left, arm, shows
        // that the removal matched the tag as well as the id.
        Notification notification = new Notification.Builder(app, "ym_default").setSmallIcon(android.R.drawable.stat_sys_warning).build();
        manager.notify("alarm", 7, notification);
        manager.notify("arm", 7, notification);

        customModule.removeNotification("alarm", 7);
        customModule.sendCallbackToRN("onAlarm", "Alarma recibida", 3);

        StatusBarNotification[] left = manager.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("arm", left[0].getTag());
        // The callback reaches JS as an event named onAlarm whose map carries the message and the
        // numeric code.
        Map<String, Object> event = ((WritableNativeMap) JavaScriptSide.events("onAlarm").get(0)).toHashMap();
        assertEquals("Alarma recibida", event.get("message"));
        assertEquals(3, event.get("code"));
    }

    @Test
    public void failedEventQueueHoldsFiftyBut350And354AlwaysAndGivesThemBackOldestFirst() {
        BluetoothDeviceDBHelper queue = new BluetoothDeviceDBHelper(app);
        // Fifty ordinary 130 events are added with times 1050 down to 1001, then 602 at 1, 350 at
        // 2 and 354 at 3, making 53 in all. The expected 52, with time 1001 in third place, means
        // the oldest ordinary event, 602 at 1, was dropped to keep fifty ordinary ones. 350 and
        // 354 stay and, being the oldest left, come first.
        for (int i = 50; i > 0; i--) {
            queue.addFailedEventToQueue("130", "1", 1000L + i);
        }
        queue.addFailedEventToQueue("602", "1", 1L);
        queue.addFailedEventToQueue("350", "1", 2L);
        queue.addFailedEventToQueue("354", "1", 3L);

        List<Map<String, String>> events = queue.getFailedEventsFromQueue();
        assertEquals(52, events.size());
        assertEquals("350", events.get(0).get("event"));
        assertEquals("354", events.get(1).get("event"));
        assertEquals("1001", events.get(2).get("timestamp"));
        // Removal matches event, qualifier and timestamp together; afterwards 354 leads and 51
        // remain.
        queue.removeEventFromQueue("350", "1", 2L);
        assertEquals("354", queue.getFailedEventsFromQueue().get(0).get("event"));
        assertEquals(51, queue.getFailedEventsFromQueue().size());
    }

    @Test
    public void eventQueuedWithoutATimeIsRemovedWithTheTimeTheQueueGivesBack() {
        BluetoothDeviceDBHelper queue = new BluetoothDeviceDBHelper(app);
        // With no time given, the queue stores one of its own, and removing with the timestamp
        // read back from the queue must then empty it.
        queue.addFailedEventToQueue("130", "1", null);

        Map<String, String> event = queue.getFailedEventsFromQueue().get(0);
        queue.removeEventFromQueue("130", "1", Long.parseLong(event.get("timestamp")));

        assertTrue(queue.getFailedEventsFromQueue().isEmpty());
    }
}
