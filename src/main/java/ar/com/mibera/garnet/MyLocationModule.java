package ar.com.mibera.garnet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyLocationModule {

    /**
     * Static, so one client and one cached fix are shared by every caller in the process.
     */
    private static FusedLocationProviderClient fusedLocationProviderClient;
    private static Location lastKnownLocation;

    // Método para inicializar el proveedor de ubicación
    public static void initLocationModule(Context context) {
        // Created only once; the context passed on later calls is ignored.
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            Log.d("MyLocationModule", "FusedLocationProviderClient inicializado.");
        }
    }

    // Método para obtener la ubicación actual de forma síncrona
    public static synchronized Location getCurrentLocation(Context context) {
        if (fusedLocationProviderClient == null) {
            Log.e("MyLocationModule", "FusedLocationProviderClient no inicializado. Llama a initLocationModule primero.");
            return null;
        }

        // Either fine or coarse permission is enough; the method returns null only if both are
        // missing.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("MyLocationModule", "Permisos de ubicación no concedidos.");
            return null;
        }

        // Usar un array para almacenar la ubicación y que sea modificable en el ámbito interno
        final Location[] currentLocation = {null};

        // Bloquear temporalmente usando un CountDownLatch
        CountDownLatch latch = new CountDownLatch(1);

        // Primero intentamos obtener la última ubicación conocida
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            // This listener only refreshes lastKnownLocation and never counts down the latch, so
            // the wait below depends only on the new request.
            if (location != null && isLocationRecent(location)) {
                lastKnownLocation = location;
                Log.d("MyLocationModule", "Última ubicación conocida: " + location.getLatitude() + ", " + location.getLongitude());
            } else {
                Log.d("MyLocationModule", "Última ubicación conocida es demasiado antigua o no está disponible.");
            }
        });

        // Solicitar una nueva ubicación
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setInterval(2000)
                .setFastestInterval(1000);

        // Counts down the latch on every delivery, including empty or stale results, so the wait
        // ends as soon as any answer arrives.
        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null && !locationResult.getLocations().isEmpty()) {
                    currentLocation[0] = locationResult.getLastLocation();
                    // Verificar si la nueva ubicación es reciente antes de guardarla
                    if (isLocationRecent(currentLocation[0])) {
                        lastKnownLocation = currentLocation[0];
                        Log.d("MyLocationModule", "Nueva ubicación obtenida: " + currentLocation[0].getLatitude() + ", " + currentLocation[0].getLongitude());
                    } else {
                        Log.d("MyLocationModule", "Nueva ubicación obtenida es demasiado antigua.");
                        // Cleared so a stale fix from the request is never returned.
                        currentLocation[0] = null;
                    }
                } else {
                    Log.e("MyLocationModule", "No se pudo obtener una nueva ubicación.");
                }

                latch.countDown(); // Desbloquear la espera
            }
        };

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

        try {
            // The await result is ignored; on timeout currentLocation[0] stays null and the
            // fallback checks below decide the result.
            latch.await(12, TimeUnit.SECONDS); // Esperar hasta 12 segundos para obtener una ubicación
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            Log.e("MyLocationModule", "Espera interrumpida: " + e.getMessage());
        } finally {
            // In finally so the request is removed after success, timeout or interrupt.
            fusedLocationProviderClient.removeLocationUpdates(locationCallback); // Eliminar la actualización de ubicación
        }

        // Verificamos que sea la nueva ubicación para no usar valores anteriores.
        if(currentLocation[0] != null && isLocationRecent(currentLocation[0])){
            return currentLocation[0];
        }

        // Si no se pudo obtener una ubicación nueva, verificamos si tenemos una última ubicación conocida reciente.
        if (lastKnownLocation != null && isLocationRecent(lastKnownLocation)) {
            // Callers get null here too, so the return value alone does not tell this case apart
            // from the one below.
            return null; //Si ya tenemos una ubicación conocida reciente, no retornamos nada para que se use la anterior.
        }

        // Si no hay una ubicación reciente disponible, retornar null
        Log.d("MyLocationModule", "No hay una ubicación reciente disponible.");
        return null;
    }

    // Método auxiliar para verificar si la ubicación es reciente (dentro de los últimos minutos)
    private static boolean isLocationRecent(Location location) {
        if (location == null) return false;

        // A fix stamped in the future gives a negative difference and still counts as recent;
        // 900000 ms = 15 × 60 × 1000.
        long locationTime = location.getTime();
        long currentTime = System.currentTimeMillis();

        // Verificar si la ubicación ha sido capturada en los últimos 15 minutos (900000 ms)
        return (currentTime - locationTime) <= 900000L;
    }
}
