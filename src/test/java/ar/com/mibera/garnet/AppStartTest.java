/*
 * Checks what launching the app sets up. The launcher activity must name the JS root component,
 * and exactly nine notification channels must exist, each with its importance and a raw sound that
 * is really packaged. The React host must resolve each native module by its JS name.
 */
package ar.com.mibera.garnet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchingTheAppCreatesTheNineChannelsWithTheirSoundsAndHostsGarnetControl() {
        MainApplication app = Host.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume before any channel is looked
        // up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("GarnetControl", activity.getMainComponentName());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each pair is a channel ID and the raw resource name its sound URI must end in; three
        // channels share default_sound.
        String[][] expected = {{"ym_alarma", "alarma_largo"}, {"ym_armar", "armar"}, {"ym_desarmar", "desarmar"},
                {"ym_llegada", "llegada"}, {"ym_coaccion", "default_sound"}, {"ym_medical", "medical"},
                {"ym_fire", "fire"}, {"ym_otros_silenciosos", "default_sound"}, {"ym_default", "default_sound"}};
        assertEquals(9, manager.getNotificationChannels().size());
        for (String[] channelAndSound : expected) {
            NotificationChannel channel = manager.getNotificationChannel(channelAndSound[0]);
            // ym_coaccion is the one channel expected at low importance; the other eight must be
            // high.
            int importance = channelAndSound[0].equals("ym_coaccion") ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
            assertEquals(channelAndSound[0], importance, channel.getImportance());
            assertEquals(Uri.parse("android.resource://ar.com.mibera.garnet/raw/" + channelAndSound[1]), channel.getSound());
            // getIdentifier returns 0 when no such resource exists, so this proves the sound file
            // ships with the app rather than only being named in the URI.
            assertNotEquals(0, app.getResources().getIdentifier(channelAndSound[1], "raw", app.getPackageName()));
        }
    }

    @Test
    public void mainApplicationsPackageGivesTheThreeModulesUnderTheirJsNames() {
        // Host.module looks each name up in the current React context, so these checks confirm
        // that MyAppPackage registers each class under that name.
        assertTrue(Host.module("CustomModule") instanceof CustomModule);
        assertTrue(Host.module("AvatarImageAndroid") instanceof AvatarImageAndroid);
        assertTrue(Host.module("MyAndroidNativeModule") instanceof MyAndroidNativeModule);
    }
}
