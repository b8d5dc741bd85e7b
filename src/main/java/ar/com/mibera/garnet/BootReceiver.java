package ar.com.mibera.garnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts the monitoring service after the phone boots. The source extra tells the service that it
 * was started by a reboot, so it stops itself when no device is saved.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Log.d("BootReceiver", "Dispositivo reiniciado, iniciando el servicio");
        Intent serviceIntent = new Intent(context, MyForegroundService.class);
        serviceIntent.putExtra("source", "BOOT_REBOOT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
