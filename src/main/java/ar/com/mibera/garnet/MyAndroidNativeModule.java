/*
 * Bridges React Native calls to Android for a Bluetooth monitoring app: starting and stopping
 * MyForegroundService, BLE scanning and device connection, saving monitoring settings, reading
 * battery and failure state, battery optimization checks and UDP events. Many methods hand the
 * work to MyForegroundService, BluetoothDeviceManager or UdpSender, then resolve or reject the
 * JavaScript promise. Simple flags and residential failure data live in the private
 * GarnetPreferences shared preferences file, which JavaScript reads and clears through this
 * module. Methods that take no promise cannot report an outcome, so their failures are at most
 * printed.
 */
package ar.com.mibera.garnet;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.work.WorkManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Map;

public class MyAndroidNativeModule extends ReactContextBaseJavaModule {

    /**
     * Every preference method here opens this same file in private mode, so values written by one
     * method are the ones the others read.
     */
    private static final String PREFERENCES_NAME = "GarnetPreferences";
    /**
     * Stays null when the device has no Bluetooth adapter.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    private final ReactApplicationContext reactContext;
    private MyForegroundService myService;

    MyAndroidNativeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Inicializa el escáner de Bluetooth LE
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        // A plain object built with new rather than through an Intent; startBleScan and
        // connectAndMonitorDevice call methods on this instance, which is a separate object from
        // the service Android starts in startForegroundService.
        myService = new MyForegroundService();
    }

    @Override
    public String getName() {
        return "MyAndroidNativeModule";
    }

    @ReactMethod
    public void startForegroundService() {
        Intent serviceIntent = new Intent(reactContext, MyForegroundService.class);
        System.err.println("startForegroundService - Llamando a startService o startForegroundService");
        try {
            // From Android 8.0 a service must be started with startForegroundService; older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(serviceIntent);
            } else {
                reactContext.startService(serviceIntent);
            }
        } catch (Exception e) {
            System.err.println("Error al iniciar el servicio en primer plano: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void startBleScan(Promise promise) {
        try {
            // The promise is handed to the service; this catch only covers exceptions thrown
            // before the call returns.
            myService.startBleScanService(getReactApplicationContext(), promise);
        } catch (Exception e) {
            promise.reject("BLE_SCAN_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isBluetoothEnabled(Promise promise) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Resolves false both when the device has no adapter and when Bluetooth is turned off.
            boolean isEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            promise.resolve(isEnabled);
        } catch (Exception e) {
            promise.reject("BLUETOOTH_CHECK_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void connectAndMonitorDevice() {
        try {
            myService.connectAndMonitorFromReactNative(reactContext);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void disconnectAndUnpairDevice() {
        try {
            Intent serviceIntent = new Intent(reactContext, MyForegroundService.class);
            // Both steps share one try, so if stopService throws, the saved device is not removed.
            reactContext.stopService(serviceIntent);
            BluetoothDeviceManager.removeSelectedDevice(reactContext);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopService() {
        try {
            Intent serviceIntent = new Intent(reactContext, MyForegroundService.class);
            reactContext.stopService(serviceIntent);
            // Also cancels work tagged CheckServiceWorker; this is skipped if stopService throws,
            // since both share one try.
            WorkManager.getInstance(reactContext).cancelAllWorkByTag("CheckServiceWorker");
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @ReactMethod
    public void saveMonitoringDataFromRN(
            String domain,
            String port,
            String protocol,
            String event,
            String client,
            String userNumber,
            String address,
            String token,
            boolean selfMonitoring,
            boolean monitoringByCompany,
            String systemNumber,
            String refreshToken,
            String userEmail,
            String deviceId,
            Promise promise) {
        try {
            // Passes all fourteen values through unchanged; the promise resolves with "success"
            // only if the save returns without throwing.
            BluetoothDeviceManager.saveMonitoringData(
                reactContext,
                domain,
                port,
                protocol,
                event,
                client,
                userNumber,
                address,
                token,
                selfMonitoring,
                monitoringByCompany,
                systemNumber,
                refreshToken,
                userEmail,
                deviceId
            );
            promise.resolve("success");
        } catch (Exception e) {
            promise.reject("SAVE_MONITORING_DATA_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getMonitoringDataToRN(Promise promise) {
        try {
            // A null map or a port stored as a non-String value throws here and rejects the
            // promise.
            Map<String, ?> data = BluetoothDeviceManager.getDeviceMonitoringData(reactContext);
            String port = (String) data.get("port");
            promise.resolve("success");
        } catch (Exception e) {
            promise.reject("SAVE_MONITORING_DATA_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setBooleanPreference(String key, boolean value) {
        SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @ReactMethod
    public void getBooleanPreference(String key, Promise promise) {
        SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A key that was never set reads as false.
        boolean value = sharedPref.getBoolean(key, false); // El valor por defecto es 'false'
        promise.resolve(value);
    }

    @ReactMethod
    public void getResidentialFailureData(Promise promise) {
        SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean hasFailure = sharedPref.getBoolean("hasResidentialFailure", false);
        // Missing keys read as false and 0, the same values clearResidentialFailureData writes, so
        // JavaScript sees no difference between never set and cleared.
        long timestamp = sharedPref.getLong("residentialFailureTimestamp", 0);

        WritableMap params = new WritableNativeMap();
        params.putBoolean("hasResidentialFailure", hasFailure);
        // The bridge map has no long type, so the timestamp goes out as a double, which holds
        // integers up to 2^53 exactly.
        params.putDouble("residentialFailureTimestamp", timestamp);

        promise.resolve(params);
    }

    @ReactMethod
    public void clearResidentialFailureData(Promise promise) {
        try {
            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("hasResidentialFailure", false);
            editor.putLong("residentialFailureTimestamp", 0);
            // apply writes to disk in the background, so the promise resolves before the write
            // finishes; later reads through the same preferences already see the new values.
            editor.apply();
            promise.resolve("Datos limpiados correctamente");
        } catch (Exception e) {
            promise.reject("Error", "No se pudieron limpiar los datos: " + e.getMessage());
        }
    }

    private boolean isServiceRunningHelper(String serviceClassName) {
        ActivityManager manager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // From Android 8.0 this call lists only the caller's own services, which is enough
            // here because only this app's service class is looked for.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @ReactMethod
    public void isServiceRunning (Promise promise) {
        try {
            // Compares the fully qualified class name, so a running service of any other class
            // never matches.
            boolean isRunning = isServiceRunningHelper(MyForegroundService.class.getName());
            promise.resolve(isRunning);
        } catch (Exception e) {
            promise.reject("ERROR_CHECKING_SERVICE", e);
        }
    }

    @ReactMethod
    public void getBatteryInfo(Promise promise) {
        try {
            // Obtenemos la información del dispositivo
            Map<String, Integer> batteryInfo = BluetoothDeviceManager.getBatteryInfo(reactContext);

            // Verificamos si se encontró información
            if (!batteryInfo.isEmpty()) {

                // Creamos un WritableMap para enviar los datos
                WritableMap params = new WritableNativeMap();

                // Recorremos cada entrada de batteryInfo y agregamos los datos al WritableMap
                for (Map.Entry<String, Integer> entry : batteryInfo.entrySet()) {
                    // Each key from BluetoothDeviceManager becomes an int field; a null value
                    // would throw on unboxing and reject with ERROR_GET_STATUS.
                    params.putInt(entry.getKey(), entry.getValue());
                }

                // Devolvemos los datos al front-end
                promise.resolve(params);

            } else {
                // An empty map rejects instead of resolving an empty object, so JavaScript can
                // tell there is no data from data that was found.
                promise.reject("ERROR_NO_BATTERY_INFO", "No se encontraron datos de batería.");
            }
        } catch (Exception e) {
            promise.reject("ERROR_GET_STATUS", e);
        }
    }

    @ReactMethod
    public void getMonitoringFailureState(Promise promise) {
        try {
            promise.resolve(BluetoothDeviceManager.getDeviceFailStatus(reactContext));
        } catch (Exception e) {
            promise.reject("ERROR_GET_STATUS", e);
        }
    }

    @ReactMethod
    public void checkForBatteryOptimizationSettings(String packageName, Promise promise) {
        PowerManager powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The check needs Android 6.0 (API 23); the packageName from JavaScript is checked, not
        // necessarily this app's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Verificamos si la app ya está ignorando las optimizaciones de batería
            if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)) {
                promise.resolve(true); // La app está en whitelist (ignoring optimizations)
            } else {
                promise.resolve(false); // La app NO está en whitelist (optimizing battery)
            }
        } else {
            // Para versiones anteriores a Android 6.0, la optimización de batería no está disponible
            promise.resolve(true); // Asumimos que está ignorando la optimización (ya que no está disponible)
        }
    }


    @ReactMethod
    public void openBatteryOptimizationSettings(String packageName) {
        // Verifica si la app ya está en la lista blanca (ignorando las optimizaciones de batería)

        PowerManager powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The version test comes first so isIgnoringBatteryOptimizations, added in API 23, is
        // never called on older Android; there the settings intent is launched anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)) {
            // No es necesario abrir la configuración
            Log.d("BatteryOptimization", "El permiso ya está otorgado. No es necesario abrir las configuraciones.");
            return;
        }

        // Si no está en la lista blanca, abrimos las configuraciones
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Necesario para lanzar desde el contexto de la aplicación
        intent.setData(Uri.parse("package:" + packageName)); // Especificar el paquete para ir directamente a la app

        try {
            // A failure to start the settings screen, such as no activity handling the action, is
            // only logged and never reported to JavaScript.
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("BatteryOptimization", "Error al abrir configuración de batería", e);
        }
    }

    // --- Chequea si la app ya está en la whitelist de batería ---
    @ReactMethod
    public void isBatteryOptimizationDisabled(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            // Uses this app's own package, unlike checkForBatteryOptimizationSettings, which takes
            // the name from JavaScript.
            String packageName = getReactApplicationContext().getPackageName();

            if (powerManager != null) {
                boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
                promise.resolve(isIgnoring);
                return;
            }
        }
        promise.resolve(true); // Sin PowerManager o antes de Android 6.0 se asume que no hay optimización.
    }

    // --- Lanza la solicitud directa para ignorar batería ---
    @ReactMethod
    public void requestDisableBatteryOptimization(Promise promise) {
        String packageName = getReactApplicationContext().getPackageName();
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getReactApplicationContext().startActivity(intent);
            // Resolves true once the settings screen is launched, not when the user grants the
            // exemption.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", "No se pudo abrir la configuración de batería");
        }
    }

    @ReactMethod
    public void sendUdpEvent(String ip, String port, Promise promise) {
        try {
            // An empty string counts the same as null for both ip and port.
            boolean isIpValid = ip != null && !ip.isEmpty();
            boolean isPortValid = port != null && !port.isEmpty();

            // A valid port alone does not matter: with no ip the keep-alive path ignores it.
            if (!isIpValid) {
                // A null or empty ip takes the keep-alive path, and the promise gets its outcome.
                UdpSender.sendUdpPacket(getReactApplicationContext(), true, null, null, promise);
            } else {
                // With an ip but port "" or null, the call becomes sendUdpPacket(context, false,
                // ip, null, promise).
                UdpSender.sendUdpPacket(getReactApplicationContext(), false, ip, isPortValid ? port : null, promise);
            }
        } catch (Exception e) {
            // Only exceptions thrown while sendUdpPacket is running reach this catch.
            promise.reject("UDP_SEND_ERROR", "Error sending UDP event: " + e.getMessage());
        }
    }

}
