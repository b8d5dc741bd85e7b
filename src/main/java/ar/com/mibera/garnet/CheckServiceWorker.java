/*
 * Periodic WorkManager job that checks whether MyForegroundService is running and starts it when
 * it is not; when it is running, it sends a keep-alive event to the backend at most once per hour.
 * isServiceRunning scans the ActivityManager's service list, reads credentials through
 * BluetoothDeviceManager.getDeviceMonitoringData and records the last send time in shared
 * preferences. sendHttpEvent builds a JSON event, optionally with a position from
 * MyLocationModule, and posts it in up to three attempts, calling refreshToken once on a 401 or
 * 403. refreshToken stores the new access token through BluetoothDeviceManager before returning
 * it.
 */
package ar.com.mibera.garnet;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckServiceWorker extends Worker {

    /**
     * Preference file and key holding the epoch milliseconds of the last keep-alive; the default
     * of 0 means the first check found with a running service passes the hour test.
     */
    private static final String PREFERENCES_NAME = "GarnetPreferences";
    private static final String LAST_EXECUTION_KEY = "LastExecutionTime";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the minimum gap between keep-alive sends.
     */
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;

    public CheckServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Only a failure to start the service yields Result.failure; errors in the keep-alive request
     * are caught inside sendHttpEvent, so doWork still reports success.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Verificar si el servicio está en ejecución
        ReiniciarServicioReceiver.updateLastActivityTime();

        if (!isServiceRunning(MyForegroundService.class, getApplicationContext())) {
            try {
                Intent serviceIntent = new Intent(getApplicationContext(), MyForegroundService.class);
                // From Android O onward a background start must use startForegroundService, and
                // the service then has to call startForeground shortly afterwards or the system
                // stops it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    getApplicationContext().startService(serviceIntent);
                }
            } catch (Exception e) {
                // Manejar cualquier excepción al intentar iniciar el servicio
                e.printStackTrace();
                return Result.failure();
            }
        }

        return Result.success();
    }

    /**
     * Besides answering the question, this sends the keep-alive when the service is found. The
     * hour check and preference write happen before the request, so a failed send also waits an
     * hour; with a last send at 10:00, a check at 10:59 skips and one at 11:00 sends.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long lastExecutionTime = sharedPreferences.getLong(LAST_EXECUTION_KEY, 0); // Obtener el último tiempo de ejecución
        long currentTime = Calendar.getInstance().getTimeInMillis();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Registra el nombre del servicio que debería estar en ejecución
            Log.d("Worker", "El servicio que debería estar en ejecución es: -->  " + serviceClass.getName());

            // Itera sobre cada servicio en ejecución
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Registra el nombre completo de la clase del servicio, su PID, UID y tiempo activo
                Log.d("Worker", "Clase: " + service.service.getClassName() + ", PID: " + service.pid + ", UID: " + service.uid + ", Tiempo Activo: " + service.activeSince);

                // Compara el nombre del servicio con el que se está verificando
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    // Obtener los datos del dispositivo desde BluetoothDeviceManager
                    Map<String, String> deviceMonitoringData = BluetoothDeviceManager.getDeviceMonitoringData(context);
                    // The keys are the column names BluetoothDeviceManager uses; values for
                    // columns never written come back null.
                    String token = deviceMonitoringData.get("token");
                    String systemNumber = deviceMonitoringData.get("systemNumber");
                    String refreshToken = deviceMonitoringData.get("refreshToken");
                    String deviceId = deviceMonitoringData.get("deviceId");
                    String userEmail = deviceMonitoringData.get("userEmail");

                    // Verificar si ha pasado al menos una hora desde la última ejecución
                    if (currentTime - lastExecutionTime >= ONE_HOUR_MILLIS) {
                        // Guardar el tiempo actual en SharedPreferences
                        sharedPreferences.edit().putLong(LAST_EXECUTION_KEY, currentTime).apply();
                        // Without an access token nothing is sent, yet the time was already
                        // recorded above, so the next try also waits an hour.
                        if (token != null) {
                            System.out.println("HTTP Worker - Envio Keep Alive del servicio al servidor.");
                            // Sends event code 206 with qualifier 0 and no failure timestamp; the
                            // call blocks this worker thread until all attempts finish.
                            sendHttpEvent(systemNumber, token, "206", "0", context,null,refreshToken,userEmail,deviceId);
                        }
                    }

                    // Servicio encontrado
                    return true;
                }
            }
        } else {
            // Si el ActivityManager es null lo registramos
            Log.w("Worker", "No se pudo obtener el ActivityManager.");
        }
        // Servicio no encontrado
        return false;
    }

    /**
     * Posts one event to BASE_URL + bt/{systemNumber}/event/send with the access token in the
     * x-access-token header. It runs synchronously and returns nothing, and every outcome is only
     * printed.
     */
    public void sendHttpEvent(String systemNumber, String accessToken, String event, String qualifier, Context context,Double residentialFailureTimestamp, String refreshToken,String userEmail,String deviceId) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();

        // systemNumber is concatenated as is, so a null becomes the text null in the path.
        String url = BuildConfig.BASE_URL + "bt/" + systemNumber + "/event/send";

        // Construcción del JSON body
        JSONObject jsonBody;
        try {
            jsonBody = new JSONObject();
            jsonBody.put("eventCode", event);
            jsonBody.put("qualifier", qualifier);

            // Solo añade si no es null
            if (residentialFailureTimestamp != null) {
                jsonBody.put("residentialFailureTimestamp", residentialFailureTimestamp);
            }

            // Obtiene la ubicación
            Location location = MyLocationModule.getCurrentLocation(context);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                JSONObject positionObject = new JSONObject();
                positionObject.put("latitude", latitude);
                positionObject.put("longitude", longitude);

                jsonBody.put("position", positionObject);
            } else {
                System.out.println("Worker - LOCATION - no se pudo obtener la ubicación");
            }

            // The body is built once and reused by every attempt, so each retry sends identical
            // JSON.
            RequestBody body = RequestBody.create(jsonBody.toString(), MediaType.get("application/json; charset=utf-8"));

            boolean isPosted = false;
            int retries = 0;
            final int maxRetries = 3;
            String tokenToUse = accessToken;
            boolean tokenRefreshed = false;

            // A 401 or 403 triggers at most one token refresh per call. When the refresh succeeds,
            // retries is decremented so the retried request does not use up a slot, which allows
            // at most 4 requests in total. When the refresh fails, nothing more is posted.
            while (!isPosted && retries < maxRetries) {
                retries++;
                System.out.println("HTTP - Intento #" + retries);

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("x-access-token", tokenToUse)
                        .addHeader("Accept", "*/*")
                        .addHeader("Content-Type", "application/json")
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        String responseData = response.body() != null ? response.body().string() : "Respuesta vacía";
                        System.out.println("HTTP Worker - Evento enviado correctamente: " + responseData);
                        isPosted = true;
                    } else if ((response.code() == 401 || response.code() == 403) && !tokenRefreshed) {
                        System.out.println("HTTP Worker - Token expirado, intentando refrescar...");
                        String newToken = refreshToken(client, userEmail, deviceId, refreshToken ,context);

                        if (newToken != null) {
                            tokenToUse = newToken;
                            tokenRefreshed = true;
                            retries--;
                        } else {
                            System.out.println("HTTP Worker - Falló el refresco del token");
                            break;
                        }
                    } else {
                        // Other error codes, and a 401 or 403 after the token was already
                        // refreshed, are printed, and the loop tries again at once with no delay.
                        String errorResponse = response.body() != null ? response.body().string() : "Sin respuesta del servidor";
                        System.out.println("HTTP Worker - Error en el envío del evento: " + errorResponse);
                    }
                } catch (IOException e) {
                    // Network failures also count as attempts; after the third, the loop condition
                    // ends the call.
                    System.out.println("HTTP Worker - Fallo en intento #" + retries + ": " + e.getMessage());
                    if (retries >= maxRetries) {
                        System.out.println("HTTP Worker - Se alcanzó el máximo de reintentos.");
                    }
                }
            }

        } catch (Exception e) {
            // Also catches a JSONException raised while building the body, in which case nothing
            // is posted.
            System.out.println("Error preparando el cuerpo del request: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts email, deviceId and the refresh token to devices/refresh_processed and reads
     * message.accessToken from the JSON reply. Returns the new token after saving it, or null on a
     * non-2xx code, an empty body, a missing field, or an I/O or JSON error.
     */
    private String refreshToken(OkHttpClient client, String email,String deviceId, String refreshToken,Context context) {
        // Construcción del cuerpo del request para el refresh token
        JSONObject jsonBody = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a missing email or deviceId is
            // simply absent from the body.
            jsonBody.put("email", email);
            jsonBody.put("deviceId", deviceId);
            jsonBody.put("refreshToken", refreshToken);
        } catch (JSONException e) {
            System.out.println("Worker - Error construyendo el cuerpo del request de refresh: " + e.getMessage());
        }

        RequestBody body = RequestBody.create(jsonBody.toString(), MediaType.get("application/json; charset=utf-8"));

        // Crear el request POST para el refresh token
        Request request = new Request.Builder()
                .url(BuildConfig.BASE_URL + "devices/refresh_processed")
                .post(body)
                .addHeader("Accept", "*/*")
                .addHeader("Content-Type", "application/json")
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseData = response.body() != null ? response.body().string() : null;

                if (responseData != null) {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    // La respuesta contiene tokens, no se registra su contenido
                    System.out.println("Worker - Respuesta recibida del refresh");

                    // Extraer el nuevo token del campo "accessToken"
                    String newToken = jsonResponse.getJSONObject("message").getString("accessToken");
                    System.out.println("Refresh exitoso, nuevo token recibido.");
                    // Saving before returning means later runs, which read the token from the
                    // database, also use the refreshed one.
                    BluetoothDeviceManager.setTokenAfterRefresh(context,newToken);
                    return newToken;
                }
            } else {
                System.out.println("Worker - Error al refrescar el token, código de respuesta: " + response.code());
            }
        } catch (IOException | JSONException e) {
            System.out.println("Worker - Error al intentar refrescar el token: " + e.getMessage());
        }

        return null;  // Retorna null si el refresh no fue exitoso
    }
}
