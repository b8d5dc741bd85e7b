/*
 * Runs the worker the service schedules against a local HTTP backend. It checks the keep-alive
 * POST, the token refresh after a 401, and what happens when the service is not listed as running.
 * The backend is static and shared by every test, so setUp drains queued requests. Counts are
 * compared against a starting value because getRequestCount is cumulative. A GPS fix is fed in
 * while waiting, so the keep-alive can carry a position.
 */
package ar.com.mibera.garnet;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaScriptSide.JsPromise;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CheckServiceWorker run by WorkManager as the service schedules it, against a local backend. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveWorkerTest {
    private static final MockWebServer backend = new MockWebServer();
    /**
     * Holds the body of the refresh reply; null makes the refresh endpoint answer 500. It is
     * volatile because the dispatcher reads it on the server's thread while the tests set it on
     * theirs.
     */
    private static volatile String refreshReply;
    private MainApplication app;
    private MyAndroidNativeModule module;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("devices/refresh_processed")) {
                    return refreshReply == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(refreshReply);
                }
                // Every other request is accepted only with token-2, so a request carrying token-1
                // gets a 401.
                boolean fresh = "token-2".equals(request.getHeader("x-access-token"));
                return new MockResponse().setResponseCode(fresh ? 200 : 401).setBody("{}");
            }
        });
        backend.start();
        // The event path asserted later, /users_api/v1/bt/77/event/send, sits under this base URL.
        System.setProperty("garnet.baseUrl", backend.url("/users_api/v1/").toString());
    }

    @AfterClass
    public static void stopBackend() throws IOException {
        backend.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        Host.startProcess();
        // takeRequest with a zero timeout returns null as soon as nothing is queued.
        while (backend.takeRequest(0, TimeUnit.SECONDS) != null) {
            // Left over from an earlier test.
        }
        app = Host.app();
        module = Host.module("MyAndroidNativeModule");
        // Of these values, 77 appears in the event path, token-1 in the first POST's header, and
        // refresh-1 and device-1 in the refresh body.
        module.saveMonitoringDataFromRN("127.0.0.1", "5001", "DC1", "130", "1234", "001", Host.MAC, "token-1", false, false,
                "77", "refresh-1", "user@example.com", "device-1", new JsPromise());
    }

    /** JS starts the service, Android runs it and then WorkManager runs the work it scheduled. */
    private void startServiceAsRunning(boolean running) {
        if (running) {
            Host.listServiceAsRunning();
        }
        module.startForegroundService();
        // Robolectric records startService instead of running the service, so the recorded intent
        // is popped here and the service is built from it. That means a later
        // getNextStartedService sees only starts made afterwards.
        Robolectric.buildService(MyForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper, where WorkManager starts workers and the location fix arrives, until the
     * backend got that many requests or the time is up.
     */
    private void awaitRequests(int count, long millis) throws InterruptedException {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        long end = System.currentTimeMillis() + millis;
        while (backend.getRequestCount() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (!shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
                // The time is refreshed on each pass so the fix stays current.
                fix.setTime(System.currentTimeMillis());
                shadowOf(locationManager).simulateLocation(fix);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void runningServiceGetsTheHourlyKeepAliveWithThePositionAndARefreshedTokenAfter401() throws Exception {
        refreshReply = "{\"message\":{\"accessToken\":\"token-2\"}}";

        startServiceAsRunning(true);
        // Three requests are expected: the rejected event POST, the refresh, and the retried POST.
        awaitRequests(3, 20000);

        RecordedRequest rejected = backend.takeRequest();
        assertEquals("/users_api/v1/bt/77/event/send", rejected.getPath());
        assertEquals("token-1", rejected.getHeader("x-access-token"));
        JSONObject refresh = new JSONObject(backend.takeRequest().getBody().readUtf8());
        assertEquals("user@example.com", refresh.getString("email"));
        assertEquals("device-1", refresh.getString("deviceId"));
        assertEquals("refresh-1", refresh.getString("refreshToken"));
        RecordedRequest accepted = backend.takeRequest();
        assertEquals("token-2", accepted.getHeader("x-access-token"));
        JSONObject event = new JSONObject(accepted.getBody().readUtf8());
        // The retry body is the keep-alive itself, and its position must match the fix fed in by
        // awaitRequests.
        assertEquals("206", event.getString("eventCode"));
        assertEquals("0", event.getString("qualifier"));
        assertEquals(-34.6037, event.getJSONObject("position").getDouble("latitude"), 1e-9);
        assertEquals(-58.3816, event.getJSONObject("position").getDouble("longitude"), 1e-9);
        // The new token is also written back into the saved monitoring data, not only used for the
        // retry.
        assertEquals("token-2", BluetoothDeviceManager.getDeviceMonitoringData(app).get("token"));
    }

    @Test
    public void failedRefreshSendsNoSecondPost() throws Exception {
        refreshReply = null;
        int before = backend.getRequestCount();
        startServiceAsRunning(true);
        awaitRequests(before + 2, 20000);
        // With the refresh answering 500 there are exactly two requests; the second wait gives a
        // third request two more seconds to appear, and none may.
        awaitRequests(before + 3, 2000);
        assertEquals(before + 2, backend.getRequestCount());
    }

    @Test
    public void serviceThatIsNotRunningIsStartedWithoutAKeepAlive() throws Exception {
        int before = backend.getRequestCount();
        startServiceAsRunning(false);
        long end = System.currentTimeMillis() + 20000;
        // The test's own start was already popped in startServiceAsRunning, so an intent found
        // here came from the scheduled work.
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForegroundService.class.getName(), started.getComponent().getClassName());
        // The request count is unchanged because the work started the service again instead of
        // posting a keep-alive.
        assertEquals(before, backend.getRequestCount());
    }
}
