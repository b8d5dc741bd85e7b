/*
 * Keeps one process-wide scheduler that repeatedly calls UdpSender.sendUdpPacket with the
 * keep-alive flag set and null ip, port and promise. getInstance builds the single instance,
 * startSendingEventPeriodically replaces any running schedule with a fresh one-thread executor,
 * stopSendingEvent cancels it, and setInterval stores a new period in minutes and restarts.
 */
package ar.com.mibera.garnet;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventScheduler {
    private static EventScheduler instance;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;
    private final Context context;
    /**
     * Minutes between the end of one send and the start of the next; 60 until setInterval changes
     * it.
     */
    private long interval = 60;

    private EventScheduler(Context context) {
        // The static instance holds the application context, so it does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized EventScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new EventScheduler(context);
        }
        return instance;
    }

    public synchronized void startSendingEventPeriodically(long delay) {
        // Detener la tarea anterior antes de iniciar una nueva
        if (scheduler != null && !scheduler.isShutdown()) {
            // Shuts down the old executor first, so it does not keep sending beside the new
            // schedule.
            stopSendingEvent();
        }
        scheduler = Executors.newScheduledThreadPool(1);

        Runnable eventTask = () -> UdpSender.sendUdpPacket(context, true, null, null, null);
        scheduledFuture = scheduler.scheduleWithFixedDelay(eventTask, delay, interval, TimeUnit.MINUTES);
    }

    public synchronized void stopSendingEvent() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    public void setInterval(long newInterval, boolean  fire) {
        if (newInterval <= 0) {
            throw new IllegalArgumentException("El intervalo debe ser mayor a 0.");
        }
        this.interval = newInterval;

        // Reiniciar el proceso con el nuevo intervalo
        if(fire){
            // With fire true the first send happens at once; otherwise, for example with 30, the
            // first send comes after 30 minutes and then every 30 minutes.
            this.startSendingEventPeriodically(0L);

        }else{
            this.startSendingEventPeriodically(newInterval);

        }
    }

}
