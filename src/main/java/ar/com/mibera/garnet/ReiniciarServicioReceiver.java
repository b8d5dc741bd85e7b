package ar.com.mibera.garnet;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

public class ReiniciarServicioReceiver extends BroadcastReceiver {

    private static final String TAG = "ReiniciarServicio";
    /**
     * Held only in memory and set when the class loads, so a new process starts the idle clock
     * from zero.
     */
    private static long lastActivityTime = System.currentTimeMillis(); // Tiempo de la última actividad
    /**
     * Compared against PSS in whole MB; only values above 200 trigger a restart.
     */
    private static final long MAX_MEMORY_USAGE_MB = 200; // Uso máximo de memoria permitido en MB
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which fits in int before widening to long.
     */
    private static final long MAX_IDLE_TIME_MS = 3 * 60 * 60 * 1000; // 3 horas para considerar que el servicio está inactivo

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Intent recibido. Verificando el estado del servicio...");

        // Verificar si hay un dispositivo Bluetooth seleccionado
        if (BluetoothDeviceManager.getSelectedDevice(context) == null) {
            // Without a selected device the service is neither started nor restarted.
            Log.d(TAG, "No hay un dispositivo Bluetooth seleccionado. No se iniciará el servicio.");
            return; // Salir si no hay dispositivo seleccionado
        }

        if (isServiceRunning(MyForegroundService.class, context)) {
            Log.d(TAG, "El servicio está corriendo. Evaluando si es necesario reiniciarlo...");

            if (shouldRestartService(context, MyForegroundService.class)) {
                Log.d(TAG, "El servicio requiere ser reiniciado. Deteniéndolo...");

                // Detener el servicio y verificar el resultado
                boolean isStopped = context.stopService(new Intent(context, MyForegroundService.class));
                Log.d(TAG, "Resultado de detener el servicio: " + isStopped);

                // Añadir un pequeño delay para asegurar que el servicio se detuvo
                try {
                    // onReceive runs on the main thread, so this pause blocks it for one second.
                    Thread.sleep(1000);  // Esperar 1 segundo
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error durante el delay de detención", e);
                }

                // Verificar si el servicio realmente se detuvo
                if (!isServiceRunning(MyForegroundService.class, context)) {
                    Log.d(TAG, "El servicio se detuvo correctamente. Iniciándolo nuevamente...");
                    startService(context, MyForegroundService.class);
                } else {
                    // Starting again while an instance is still running is skipped.
                    Log.w(TAG, "El servicio sigue corriendo después de intentar detenerlo. No se reiniciará para evitar conflictos.");
                }
            } else {
                Log.d(TAG, "El servicio está corriendo correctamente. No se reiniciará.");
            }
        } else {
            Log.d(TAG, "El servicio no está corriendo. Iniciándolo...");
            startService(context, MyForegroundService.class);
        }
    }

    // Verifica si el servicio necesita reiniciarse en base a criterios como memoria o inactividad
    private boolean shouldRestartService(Context context, Class<?> serviceClass) {
        // Verificar el uso de memoria del servicio
        long memoryUsage = getMemoryUsage(context, serviceClass);
        if (memoryUsage > MAX_MEMORY_USAGE_MB) {
            Log.w(TAG, "Uso de memoria del servicio (" + memoryUsage + " MB) excede el límite permitido.");
            return true;
        }

        // Verificar si el servicio ha estado inactivo por mucho tiempo
        if (System.currentTimeMillis() - lastActivityTime > MAX_IDLE_TIME_MS) {
            Log.w(TAG, "El servicio ha estado inactivo por más de 180 minutos.");
            return true;
        }

        return false; // Si ninguna condición se cumple, no se reinicia
    }

    // Obtiene el uso de memoria del servicio
    private long getMemoryUsage(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // From Android 8.0 this list holds only the app's own services, which is enough to
            // find MyForegroundService.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(new int[]{service.pid});
                    if (memInfoArray.length > 0) {
                        // PSS is in KB and integer division truncates: 204,800 KB gives 200 MB (no
                        // restart), 205,824 KB gives 201 MB.
                        return memInfoArray[0].getTotalPss() / 1024; // Convertir a MB
                    }
                }
            }
        }
        // Returning 0 means a service that cannot be found never triggers a memory restart.
        return 0; // Si no se encuentra, se considera uso 0
    }

    // Método reutilizable para iniciar servicio
    private void startService(Context context, Class<?> serviceClass) {

        // Detener el servicio actual
        context.stopService(new Intent(context, MyForegroundService.class));

        // The stop above always targets MyForegroundService, whatever serviceClass is.
        Intent serviceIntent = new Intent(context, serviceClass);
        // From Android 8.0 a background start must use startForegroundService, and the service
        // must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    // Verificar si el servicio está corriendo
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.d(TAG, "El servicio " + serviceClass.getName() + " está corriendo.");
                    return true;
                }
            }
        } else {
            Log.w(TAG, "No se pudo obtener el ActivityManager.");
        }
        Log.d(TAG, "El servicio " + serviceClass.getName() + " no está corriendo.");
        return false;
    }

    // Método para actualizar el tiempo de última actividad, desde el servicio
    public static void updateLastActivityTime() {
        // The service must call this regularly, or the idle check restarts it every 3 hours.
        lastActivityTime = System.currentTimeMillis();
    }
}
