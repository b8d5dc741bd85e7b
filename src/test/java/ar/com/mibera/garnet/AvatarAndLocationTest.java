/*
 * Tests the avatar upload call against a local HTTP server and the current-location lookup against
 * Robolectric's LocationManager. Each test starts from Host.startProcess, so statics such as the
 * location client start cleared and location permissions start granted; the last test denies them
 * again.
 */
package ar.com.mibera.garnet;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaScriptSide.JsPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvatarAndLocationTest {
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        app = Host.app();
    }

    @Test
    public void getEndPointPostsTheJsonWithTheTokenAndResolvesTheBody() throws Exception {
        AvatarImageAndroid avatar = Host.module("AvatarImageAndroid");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"avatar\":\"ok\"}"));
            JsPromise promise = new JsPromise();

            // The JSON body and token go in as plain strings, and takeRequest then waits for the
            // request this call made so its method, header and body can be checked.
            avatar.getEndPoint(server.url("/users/avatar").toString(), "{\"image\":\"abc\"}", "token-1", promise);

            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("token-1", request.getHeader("x-access-token"));
            assertEquals("{\"image\":\"abc\"}", request.getBody().readUtf8());
            // The promise value is the response body exactly as the server sent it.
            assertEquals("{\"avatar\":\"ok\"}", promise.value);
        }
    }

    @Test
    public void getEndPointRejectsHttpErrorOnNon2xxAndNetworkErrorWhenUnreachable() throws Exception {
        AvatarImageAndroid avatar = Host.module("AvatarImageAndroid");
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        JsPromise failed = new JsPromise();
        avatar.getEndPoint(server.url("/users/avatar").toString(), "{}", "token-1", failed);
        // Shutting the server down after the first call leaves the same URL with nothing
        // listening, which the second call then runs into.
        server.shutdown();
        JsPromise unreachable = new JsPromise();
        avatar.getEndPoint(server.url("/users/avatar").toString(), "{}", "token-1", unreachable);

        assertEquals("HTTP_ERROR", failed.code);
        assertEquals("NETWORK_ERROR", unreachable.code);
    }

    @Test
    public void currentLocationIsTheFreshFixOfLocationManager() throws Exception {
        MyLocationModule.initLocationModule(app);
        // getCurrentLocation runs on another thread because it does not return until a fix
        // arrives, and that arrival needs this thread to keep running the main looper.
        CompletableFuture<Location> current = CompletableFuture.supplyAsync(() -> MyLocationModule.getCurrentLocation(app));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-31.4201);
        fix.setLongitude(-64.1888);
        fix.setTime(System.currentTimeMillis());
        // The fix is pushed only after a listener is registered, since simulateLocation reaches
        // registered listeners only; the loop ends when the lookup returns.
        while (!current.isDone()) {
            shadowOf(getMainLooper()).idle();
            if (!shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
                shadowOf(locationManager).simulateLocation(fix);
            }
            Thread.sleep(20);
        }

        // The 1e-9 tolerance means the coordinates must come back unchanged from the simulated
        // fix.
        assertEquals(-31.4201, current.get().getLatitude(), 1e-9);
        assertEquals(-64.1888, current.get().getLongitude(), 1e-9);
    }

    @Test
    public void currentLocationIsNullWithoutLocationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MyLocationModule.initLocationModule(app);

        // With both location permissions denied, the lookup returns null at once on the test
        // thread, so no looper loop is needed.
        assertNull(MyLocationModule.getCurrentLocation(app));
    }
}
