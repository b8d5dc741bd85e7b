/*
 * Exposes a React Native bridge method that POSTs a caller-supplied JSON string to a
 * caller-supplied URL with an access-token header. It settles the JavaScript promise with the raw
 * response text, and exceptions or non-success statuses become promise rejections instead of
 * thrown errors.
 */
package ar.com.mibera.garnet;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AvatarImageAndroid extends ReactContextBaseJavaModule {
    AvatarImageAndroid(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript code finds this module under this exact name.
        return "AvatarImageAndroid";
    }

    @ReactMethod
    public void getEndPoint(String url, String jsonBody, String authToken, final Promise promise) {
        Log.d("AvatarImageAndroid", "URL: " + url);
        Log.d("AvatarImageAndroid", "JSON Body: " + jsonBody);

        try {
            // execute() below is synchronous, so this method blocks its calling thread until a
            // response or exception arrives.
            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("x-access-token", authToken)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();

            // The body is read before the status check, so it is consumed either way, but only a
            // successful response passes it on.
            String responseBody = response.body().string();

            if (response.isSuccessful()) {
                promise.resolve(responseBody);
            } else {
                Log.d("CalendarModule7", "HTTP Error: " + response.code());
                // Only the status code reaches JavaScript; the response body read above is
                // dropped.
                promise.reject("HTTP_ERROR", "HTTP request failed with response code: " + response.code());
            }
        } catch (Exception e) {
            // Exceptions such as an invalid URL or an I/O failure all reject with the
            // NETWORK_ERROR code.
            Log.e("CalendarModule8", "Exception occurred: " + e.getMessage(), e);
            promise.reject("NETWORK_ERROR", e.getMessage());
        }
    }
}
