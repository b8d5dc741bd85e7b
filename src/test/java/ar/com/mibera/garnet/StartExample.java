/*
 * Prints the app's start instead of asserting it. After Host starts the process, the activity is
 * launched through the manifest's launch intent, and the test prints the app class, the JS
 * component name, the notification channels and the classes of three registered native modules. It
 * then saves monitoring data aimed at a local MonitoringStation, sends event 130, and prints how
 * the promise settled and what the station received.
 */
package ar.com.mibera.garnet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.JavaScriptSide.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import monitoringstation.MonitoringStation;

/**
 * The app's start (README): Robolectric does Android's part, creating MainApplication from the
 * manifest and launching MainActivity; the lines marked JS do the JavaScript side's part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.startProcess();
        MainApplication app = Host.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("JS component: " + activity.getMainComponentName());
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel " + channel.getId() + " importance " + channel.getImportance() + " sound " + channel.getSound());
        }
        for (String name : new String[]{"CustomModule", "AvatarImageAndroid", "MyAndroidNativeModule"}) {
            System.out.println("Native module " + name + ": " + Host.module(name).getClass().getName());
        }

        // The try closes the station at the end, and the saved port is whatever getPort reports.
        try (MonitoringStation station = new MonitoringStation(0)) {
            MyAndroidNativeModule module = Host.module("MyAndroidNativeModule");
            // JS: save the monitoring data pointing at the station stand-in, then report event 130.
            module.saveMonitoringDataFromRN("127.0.0.1", String.valueOf(station.getPort()), "SDC2", "130", "1234", "001",
                    Host.MAC, "token", false, false, "77", "refresh", "user@example.com", "device-1", new JsPromise());
            JsPromise promise = new JsPromise();
            module.sendUdpEvent("130", "1", promise);
            // await gives up after ten seconds, and a promise still unsettled then prints as
            // resolved null.
            System.out.println("sendUdpEvent promise " + promise.await(10));
            System.out.println("Station received: " + station.getReceived());
        }
    }
}
