package ar.com.mibera.garnet;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;

import androidx.startup.InitializationProvider;

import com.facebook.react.bridge.NativeModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the tests (a fresh process, the declared provider, granted permissions)
 * and the JS side's (the modules as MainApplication's package registers them).
 */
final class Host {
    static final String MAC = "AA:BB:CC:11:22:33";

    private Host() {}

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps the app's statics between tests; Android starts each process without them. */
    static void startProcess() throws Exception {
        EventScheduler.getInstance(app()).stopSendingEvent();
        for (String[] field : new String[][]{{"ar.com.mibera.garnet.BluetoothDeviceManager", "dbHelper"},
                {"ar.com.mibera.garnet.UdpSender", "queue"}, {"ar.com.mibera.garnet.EventScheduler", "instance"},
                {"ar.com.mibera.garnet.MyLocationModule", "fusedLocationProviderClient"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                {"androidx.startup.AppInitializer", "sInstance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "ar.com.mibera.garnet.androidx-startup");
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** ActivityManager lists MyForegroundService among the running services, as Android does once it runs. */
    static void listServiceAsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), MyForegroundService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    @SuppressWarnings("unchecked")
    static <T extends NativeModule> T module(String name) {
        return (T) app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule(name);
    }
}
