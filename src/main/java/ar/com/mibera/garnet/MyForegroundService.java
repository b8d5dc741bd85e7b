/*
 * Runs as a foreground Android service that keeps a GATT link to a saved BLE button device,
 * reports its messages over UDP and reschedules itself so it keeps running. onStartCommand posts
 * the ongoing notification, schedules the periodic worker and the restart alarm, and connects
 * through connectAndMonitorFullDevice when Bluetooth is on; bluetoothStateReceiver connects again
 * each time the adapter reaches STATE_ON. Both connect paths share bluetoothGatt, selectedDevice
 * and characteristicToWriteACK: service discovery finds the button characteristic, enables its
 * notifications, and each notification is answered by sendACKToBLE on the same connection. For
 * React Native, startBleScanService must run first so that selectedDevice is set before
 * connectAndMonitorFromReactNative, which forwards one message to JS and then closes.
 */
package ar.com.mibera.garnet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyForegroundService extends Service {
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours), which still fits in int arithmetic;
     * reiniciarServicio uses it as the delay of the one-shot restart alarm.
     */
    private static final long INTERVALO_REINICIO = 12 * 60 * 60 * 1000;
    /**
     * Lets onStartCommand skip a second registration after onCreate has already registered the
     * receiver; onDestroy unregisters without checking it.
     */
    private boolean isReceiverRegistered = false;
    public static final String ACTION_DATA_RECEIVED = "ar.com.mibera.garnet.DATA_RECEIVED";
    /**
     * Taken once when the service object is built; it is null on hardware without Bluetooth, and
     * onStartCommand checks for that before connecting.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Request code passed to ActivityCompat.requestPermissions from the scan callback, so the
     * activity can match the permission result.
     */
    private static final int REQUEST_PERMISSION_BLUETOOTH = 1;
    /**
     * Written by every scan result and by connectAndMonitorFullDevice, and read by
     * connectAndMonitorFromReactNative; the full-device callback compares against it to ignore
     * notifications from a connection whose device is no longer the selected one.
     */
    BluetoothDevice selectedDevice;
    private BluetoothGatt bluetoothGatt;
    String contenido;
    /**
     * Set to the matching button characteristic during service discovery; sendACKToBLE puts the
     * ACK bytes into it.
     */
    private BluetoothGattCharacteristic characteristicToWriteACK;
    private Context appContext;
    /**
     * Used as the scan filter, so only devices advertising this service UUID reach onScanResult.
     */
    private final String serviceUUID = "55e405d2-af9f-a98f-e54a-7dfe43535349";
    /**
     * Bound to the main looper and runs the reconnect watchdog; onDestroy clears every callback
     * queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest watchdog; a notification cancels it through this reference.
     */
    private Runnable disconnectRunnable;
    /**
     * Counts watchdog reconnects made without any data arriving; it is reset to 0 by any
     * notification or by a failed connectGatt, and the watchdog stops once it reaches MAX_RETRIES.
     */
    private int retryCount = 0;
    /**
     * Time allowed after notifications are enabled for a first message before the watchdog closes
     * the connection and reconnects.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_RETRIES = 3;
    /**
     * Rebuilt on each scan, so it holds at most the one device that scan reports.
     */
    private JSONArray jsonArray;

    @Override
    public void onCreate() {
        // Registering here, before any start command arrives, lets adapter on/off changes be seen
        // as soon as the service exists.
        super.onCreate();
        appContext = getApplicationContext();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
        isReceiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service; source is then null,
        // the boot branch is skipped, and the normal connect below still runs.
        Log.d("MyForegroundService", "Servicio iniciado");

        BluetoothDevice device = BluetoothDeviceManager.getSelectedDevice(appContext);

        String source = intent != null ? intent.getStringExtra("source") : null;
        // After a reboot with no saved device there is nothing to monitor, so the service stops
        // itself and returns START_NOT_STICKY so that the system does not recreate it.
        if ("BOOT_REBOOT".equals(source)) {
            if (device == null) {
                Log.d("MyForegroundService", "No hay un dispositivo Bluetooth seleccionado después del reinicio. No se iniciará el servicio.");
                stopSelf();
                return START_NOT_STICKY;
            } else {
                Log.d("MyForegroundService", "Hay un dispositivo guardado así que intento conectarme");
                connectAndMonitorFullDevice(appContext);
            }
        }

        // Puts the service in the foreground before the connection and scheduling work below.
        iniciarNotificacionForeground();

        Log.d("MyForegroundService", "Listener de bluetooth state iniciado");

        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        // Normally false only if onStartCommand runs on an instance whose onCreate registration
        // was skipped, so the receiver is registered once per instance.
        if (!isReceiverRegistered) {
            registerReceiver(bluetoothStateReceiver, filter);
            isReceiverRegistered = true;
        }
        MyLocationModule.initLocationModule(appContext);

        // Runs on every start command; the REPLACE policy and the matching alarm intent mean each
        // call resets the previous schedule rather than adding another.
        reiniciarServicio();

        // When the adapter is off, no connection is attempted here; bluetoothStateReceiver
        // connects once STATE_ON arrives.
        if (bluetoothAdapter != null) {

            Log.d("MyForegroundService", "El adaptador bluetooth no está iniciado");
            if (!bluetoothAdapter.isEnabled()) {
                Log.e("MyForegroundService", "Error al iniciar servicio, Bluetooth apagado.");
            } else {
                Log.d("MyForegroundService", "Voy a intentar conectarme.");
                connectAndMonitorFullDevice(appContext);
            }
        }

        configurarEventScheduler();

        // START_STICKY makes the system recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    private void iniciarNotificacionForeground() {
        // Below API 26 nothing is posted and startForeground is never called, so the service stays
        // in the background there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // IMPORTANCE_MIN keeps the channel quiet in the status bar; creating a channel
                // whose id already exists does not replace it, so repeating this on each start is
                // harmless.
                NotificationChannel channel = new NotificationChannel("ym_default", "Default", NotificationManager.IMPORTANCE_MIN);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);

                // The delete intent broadcasts to NotificationDismissedReceiver when the
                // notification is dismissed; a mutability flag is required on API 31+, and
                // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with the new extras.
                Intent deleteIntent = new Intent(this, NotificationDismissedReceiver.class);
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String appName = getApplicationContext().getApplicationInfo().loadLabel(getPackageManager()).toString();

                Notification notification = new NotificationCompat.Builder(this, "ym_default")
                        .setContentTitle(appName)
                        .setContentText("Corriendo servicio para dispositivos Bluetooth")
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setDeleteIntent(deletePendingIntent)
                        .build();

                // From API 29 the service passes the health, connected-device and location types,
                // which have to match the types the manifest declares for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(1, notification);
                }
            } catch (Exception e) {
                Log.e("MyForegroundService", "Error al crear la notificación: " + e.getMessage(), e);
            }
        }
    }

    private void configurarEventScheduler() {
        // Nothing happens when no monitoring data is stored; otherwise the scheduler runs only
        // when monitoringByCompany is the string "1".
        Map<String, String> deviceData = BluetoothDeviceManager.getDeviceMonitoringData(appContext);
        if (deviceData != null) {
            boolean monitoringEnabled = "1".equals(deviceData.get("monitoringByCompany"));
            boolean isFailedState = BluetoothDeviceManager.getDeviceFailStatus(appContext);

            EventScheduler scheduler = EventScheduler.getInstance(appContext);
            if (monitoringEnabled) {
                // A device in failed state gets interval 10 and any other gets 60, e.g.
                // getDeviceFailStatus true leads to setInterval(10, false) followed by
                // startSendingEventPeriodically(0).
                int interval = isFailedState ? 10 : 60;
                scheduler.setInterval(interval, false);
                scheduler.startSendingEventPeriodically(0);
            } else {
                System.out.println("onStartCommand - Monitoring no habilitado, EventScheduler detenido");
            }
        }
    }


        /**
         * Scans for advertisers of serviceUUID and resolves the promise with a JSON array string
         * of the first device found, e.g. address AA:BB:CC:DD:EE:FF gives
         * [{"name":"AABBCCDDEEFF","address":"AA:BB:CC:DD:EE:FF"}]. Up to three scan windows of 5,
         * 10 and 20 seconds run before it rejects with NO_DEVICE_FOUND.
         */
        public void startBleScanService(final ReactApplicationContext reactContext, final Promise promise) {
            BluetoothLeScanner scannerBle = bluetoothAdapter.getBluetoothLeScanner();
            if (scannerBle != null) {

                jsonArray = new JSONArray();

                final JSONObject deviceInfo = new JSONObject();
                // One-element arrays let the anonymous callback and runnables change the flag,
                // which the effectively-final rule for captured locals would otherwise forbid.
                final boolean[] deviceFound = {false};

                ScanCallback scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        selectedDevice = result.getDevice();
                        // Results that arrive before stopScan takes effect are ignored, so the
                        // promise is settled at most once by this callback.
                        if (selectedDevice != null && !deviceFound[0]) {
                            deviceFound[0] = true;
                            scannerBle.stopScan(this);
                            try {
                                // Check permissions
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // On API 31+ both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
                                    // needed, and on API 27 and below fine location; API 28 to 30
                                    // go straight to building the result.
                                    if (ActivityCompat.checkSelfPermission(reactContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                                            ActivityCompat.checkSelfPermission(reactContext, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                        // The request goes to the current activity and the promise
                                        // is rejected at once, so the caller has to scan again
                                        // after granting; with no current activity, requireNonNull
                                        // throws and the catch rejects with ERROR.
                                        ActivityCompat.requestPermissions(Objects.requireNonNull(reactContext.getCurrentActivity()), new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}, REQUEST_PERMISSION_BLUETOOTH);
                                        promise.reject("BLE_PERMISSION_ERROR", "startBleScan - Bluetooth permissions not granted.");
                                        return;
                                    }
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                                    if (ActivityCompat.checkSelfPermission(reactContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(Objects.requireNonNull(reactContext.getCurrentActivity()), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_BLUETOOTH);
                                        promise.reject("BLE_PERMISSION_ERROR", "startBleScan - Location permission not granted.");
                                        return;
                                    }
                                }

                                // Extract device information
                                String name = selectedDevice.getAddress();
                                // The name is the MAC address with its colons removed, e.g.
                                // 12:34:56:78:9A:BC becomes 123456789ABC.
                                name = name.replaceAll(":", "");
                                deviceInfo.put("name", name);
                                deviceInfo.put("address", selectedDevice.getAddress());
                                jsonArray.put(deviceInfo);

                                // Resolve the promise with the JSON string of the device info array
                                promise.resolve(jsonArray.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                promise.reject("ERROR", "startBleScan - Error processing device information.");
                            }
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        promise.reject("BLE_SCAN_ERROR", "startBleScan - BLE scan failed with error code: " + errorCode);
                    }
                };

                // Attempt to find the device with increasing timeouts
                final int[] attempt = {0};
                // Kept in an array so the delayed lambda can call this same runnable again for the
                // next attempt.
                final Runnable[] scanWithTimeout = {null};

                scanWithTimeout[0] = new Runnable() {
                    @Override
                    public void run() {
                        if (!deviceFound[0]) {
                            attempt[0]++;

                            List<ScanFilter> filters = new ArrayList<>();
                            ScanFilter filter = new ScanFilter.Builder()
                                    .setServiceUuid(new ParcelUuid(UUID.fromString(serviceUUID)))
                                    .build();
                            filters.add(filter);

                            ScanSettings settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .build();

                            // Each attempt starts a fresh low-latency scan with the same service
                            // filter and callback.
                            scannerBle.startScan(filters, settings, scanCallback);

                            int timeout;
                            // Attempt 1 waits 5000 ms, attempt 2 10000 ms and attempt 3 20000 ms,
                            // so a search that finds nothing ends after about 35 seconds.
                            switch (attempt[0]) {
                                case 1:
                                    timeout = 5000; // 5 seconds
                                    break;
                                case 2:
                                    timeout = 10000; // 10 seconds
                                    break;
                                default:
                                    timeout = 20000; // 20 seconds
                                    break;
                            }

                            // A Handler built without a looper binds to the looper of the thread
                            // calling startBleScanService, so that thread must have one.
                            new android.os.Handler().postDelayed(() -> {
                                if (!deviceFound[0]) {
                                    scannerBle.stopScan(scanCallback);
                                    // attempt is 1 or 2 here while retries remain; once the third
                                    // window expires the promise is rejected instead.
                                    if (attempt[0] < 3) {
                                        scanWithTimeout[0].run();
                                    } else {
                                        promise.reject("NO_DEVICE_FOUND", "startBleScan - No devices found after 3 attempts.");
                                    }
                                }
                            }, timeout);
                        }
                    }
                };

                scanWithTimeout[0].run();
            } else {
                promise.reject("BLUETOOTH_LE_SCANNER_ERROR", "startBleScan - Bluetooth LE Scanner is not available on this device");
            }
        }

    /**
     * Requires a device chosen by startBleScanService and returns quietly without one; the device
     * is saved through BluetoothDeviceManager so that later full-device connects use it.
     */
    public void connectAndMonitorFromReactNative(final ReactApplicationContext reactContext) {


        final BluetoothDevice deviceToConnect = selectedDevice;

        if (deviceToConnect == null) {
            return;
        }

        contenido = selectedDevice.getAddress();

        System.out.println("connectAndMonitorFromReactNative - por guardar un device -> " +selectedDevice );

        BluetoothDeviceManager.saveSelectedDevice(reactContext, selectedDevice);

        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Discovery runs only after the link is up; its result arrives in
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    System.out.println("onServicesDiscovered - Estoy conectado voy a descubrir los servicios ");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    System.out.println("onServicesDiscovered - Estoy desconectado");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // setCharacteristicNotification only enables local delivery; writing
                // ENABLE_NOTIFICATION_VALUE to the 0x2902 client configuration descriptor is what
                // makes the peripheral send notifications.
                UUID buttonCharacteristic = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(buttonCharacteristic)) {
                                characteristicToWriteACK = characteristic;
                                if (gatt.setCharacteristicNotification(characteristic, true)) {
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("onServicesDiscovered - ERROR AL DESCUBRIR EL SERVICIO DEL BOTON: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                try {
                    // The payload is decoded as UTF-8 and prefixed with the local time as
                    // "yyyy-MM-dd HH:mm:ss: ". Button messages also store the battery level;
                    // button and supervision messages are both ACKed, the connection is closed,
                    // and the text is emitted to JS as onDataReceived. Any other text is only
                    // logged, and the connection stays open.
                    byte[] data = characteristic.getValue();
                    String receivedData = new String(data, StandardCharsets.UTF_8);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String currentDateandTime = sdf.format(new Date());
                    receivedData = currentDateandTime + ": " + receivedData;
                    if (receivedData.contains("Button pressed")) {
                        Integer batteryLevel = getBatteryLevel(receivedData);
                        BluetoothDeviceManager.saveBatteryLevel(appContext, batteryLevel);
                        WritableMap params = new WritableNativeMap();
                        params.putString("receivedData", receivedData);
                        sendACKToBLE();
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onDataReceived", params);
                    } else if (receivedData.contains("Superv")) {
                        WritableMap params = new WritableNativeMap();
                        params.putString("receivedData", receivedData);
                        sendACKToBLE();
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onDataReceived", params);
                    }
                    else {
                        System.out.println("ERROR AL RECIBIR LA DATA DE UN DISPOSITIVO BT");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("ERROR AL RECIBIR LA DATA");
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }
        };

        // With autoConnect false this is a single direct connection. It is closed after the first
        // button or supervision message. The field holds one connection at a time, so the previous
        // one is closed first.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = deviceToConnect.connectGatt(reactContext, false, gattCallback);
    }

    public void connectAndMonitorFullDevice(Context appContext) {
        // Reads the saved device on each call rather than trusting selectedDevice, then makes it
        // the selected one. It is called from onStartCommand, from the STATE_ON broadcast and by
        // the watchdog itself.
        final BluetoothDevice deviceToConnect = BluetoothDeviceManager.getSelectedDevice(appContext);
        Log.d("MyForegroundService","Voy a intentar conectarme a la siguiente mac -> "+ deviceToConnect);

        selectedDevice = deviceToConnect;

        if (deviceToConnect == null) {
            return;
        }

        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                System.out.println("onConnectionStateChange - CAMBIO LA CONEXIÓN - "+newState  );
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                UUID buttonCharacteristic = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(buttonCharacteristic)) {
                                characteristicToWriteACK = characteristic;
                                if (gatt.setCharacteristicNotification(characteristic, true)) {
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    boolean success = gatt.writeDescriptor(descriptor);
                                    // Only an accepted descriptor write arms the watchdog. Traced
                                    // with no data arriving: each 5 s timeout raises retryCount
                                    // 0→1, 1→2, 2→3 and reconnects, and the fourth timeout sees 3
                                    // and stops, so three reconnects are made in all.
                                    if (success) {
                                        // Reconnect if no data arrives before the timeout
                                        disconnectRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (retryCount >= MAX_RETRIES) {
                                                    System.out.println("VERSION FINAL - Se alcanzó el número máximo de reintentos. Cancelando la operación.");
                                                    return;
                                                }
                                                retryCount++;
                                                if (gatt == null) {
                                                    System.out.println("El gatt es NULL" + retryCount);
                                                } else {
                                                    System.out.println("El gatt NO ES NULL" + retryCount);
                                                }
                                                gatt.disconnect();
                                                gatt.close();
                                                connectAndMonitorFullDevice(appContext);
                                            }
                                        };
                                        handler.postDelayed(disconnectRunnable, TIMEOUT_MS);
                                    }
                                } else {
                                    System.out.println("onServicesDiscovered - FALLÓ NOTIFICATION ENABLING");
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("onServicesDiscovered - ERROR AL DESCUBRIR EL SERVICIO DEL BOTON: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Any notification cancels the pending watchdog and resets the retry budget before
                // the message is examined.
                if (disconnectRunnable != null) {
                    handler.removeCallbacks(disconnectRunnable);
                }

                retryCount = 0;

                try {
                    // Skips notifications from a connection whose device address no longer matches
                    // the currently selected device.
                    if (deviceToConnect != null && deviceToConnect.getAddress().equals(selectedDevice.getAddress())) {
                        byte[] data = characteristic.getValue();
                        String receivedData = new String(data, StandardCharsets.UTF_8);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String currentDateandTime = sdf.format(new Date());
                        receivedData = currentDateandTime + ": " + receivedData;
                        // A button message stores its battery level, sets isNotificationShown,
                        // ACKs and sends a UDP packet with a null code; any other message,
                        // supervision included, does the same without the battery and with code
                        // "602". Unlike the React Native path, the connection is kept open.
                        if (receivedData.contains("Button pressed")) {
                            Integer batteryLevel = getBatteryLevel(receivedData);
                            BluetoothDeviceManager.saveBatteryLevel(appContext, batteryLevel);
                            setBooleanPreference("isNotificationShown", true);
                            sendACKToBLE();
                                UdpSender.sendUdpPacket(appContext, false, null, null, null);
                        } else {
                            setBooleanPreference("isNotificationShown", true);
                            sendACKToBLE();
                                UdpSender.sendUdpPacket(appContext, false, "602", null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("ERROR AL RECIBIR LA DATA " + e);
                }
            }



        };
        try {
            // With autoConnect true the system keeps trying in the background while the device is
            // out of range, instead of giving up after one direct attempt. The previous connection
            // is closed first, so that each start or reconnect leaves only one.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            bluetoothGatt = deviceToConnect.connectGatt(appContext, true, gattCallback);

        } catch (Exception e) {
            // A failed connect resets the retry budget, so a later watchdog cycle starts again
            // from zero.
            retryCount = 0;
            e.printStackTrace();
            System.out.println("ERROR AL CONECTARSE " + e);
        }
    }

    private void reiniciarServicio() {
        // Uses 15 minutes, the shortest period WorkManager accepts for periodic work; the unique
        // name with REPLACE keeps a single scheduled worker however often the service starts.
        PeriodicWorkRequest checkServiceRequest = new PeriodicWorkRequest.Builder(CheckServiceWorker.class, 15, TimeUnit.MINUTES)
                .addTag("CheckServiceWorker")
                .build();

        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork(
                "CheckServiceWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                checkServiceRequest);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, ReiniciarServicioReceiver.class);
        // Request code 0 with the same receiver intent yields the same PendingIntent each time, so
        // setting it again replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // ELAPSED_REALTIME does not wake the device, so the alarm fires at the first wake after
        // the 12 hours; on API 19+ set() is inexact and the system may delay it.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVALO_REINICIO, pendingIntent);
    }

    private void setBooleanPreference(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the caller never waits on storage.
        SharedPreferences sharedPreferences = getSharedPreferences("GarnetPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void sendACKToBLE() {
        try {
            UUID buttonService = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
            UUID buttonCharacteristic = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
            // The service and characteristic are looked up again on the current connection; a
            // missing service or a null connection throws, and the catch below logs it.
            BluetoothGattService service = bluetoothGatt.getService(buttonService);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(buttonCharacteristic);
            String message = "%ACK%\r\n";
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            // The ACK bytes are placed on the characteristic stored during discovery, while the
            // write is issued for the one looked up under the button service.
            characteristicToWriteACK.setValue(messageBytes);
            boolean success = bluetoothGatt.writeCharacteristic(characteristic);
            // writeCharacteristic returns false when the write cannot be queued, for example while
            // another GATT operation is pending; it is retried once and the second result is not
            // checked.
            if (!success) {
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        } catch (Exception e) {
            System.out.println("sendACKToBLE - EL ERROR EN EL ENVIO DE ACK " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothStateReceiver);
        // A pending watchdog reconnect would open a new connection after the service is gone.
        handler.removeCallbacksAndMessages(null);
        // Disconnect followed by close ends the link and releases the GATT client, so no callbacks
        // arrive after the service is gone.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

    }

    /**
     * Reads the hex millivolt value that ends the message, e.g. "Bat: 0x0C1CmV" gives 0x0C1C =
     * 3100. With no match it returns null. A value above 0x7FFFFFFF fails Integer.parseInt and
     * also yields null. Because $ also matches before one final line terminator, a trailing "\r\n"
     * still matches.
     */
    public static Integer getBatteryLevel(String input) {
        Pattern pattern = Pattern.compile("Bat:\\s*0x([0-9a-fA-F]+)mV$");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String batteryLevelHex = matcher.group(1);

            try {
                return Integer.parseInt(batteryLevelHex, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // STATE_ON sends a UDP packet with "210" and "0", then reconnects to the saved
                // device; STATE_OFF sends "210" and "1". The turning-on and turning-off states and
                // the ERROR default are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        UdpSender.sendUdpPacket(context, false, "210", "0", null);
                        connectAndMonitorFullDevice(context);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        UdpSender.sendUdpPacket(context, false, "210", "1", null);
                        break;
                }
            }
        }
    };
}
