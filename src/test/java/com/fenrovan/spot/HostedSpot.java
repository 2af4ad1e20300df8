package com.fenrovan.spot;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of starting Spot under Robolectric, as Android does on a device: the server
 * host is the one the user set in the settings (pref_host, pointing at the stand-in server), and
 * binding SpotService creates it and hands its binder to the application.
 */
public class HostedSpot extends Spot {

    public static ServiceController<SpotService> serviceController;

    @Override
    public void onCreate() {
        // A new process: nothing left from the previous test's run
        Spot.reporter = null;
        Spot.service = null;
        // commit writes synchronously, so the host is stored before super.onCreate runs.
        new SpotSettings(this).getPrefs().edit().putString("pref_host", SpotServerProcess.url()).commit();
        serviceController = Robolectric.buildService(SpotService.class);
        // The binder is registered before the app starts, so a bind made during start-up gets this
        // service.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SpotService.class),
                serviceController.get().onBind(null));
        super.onCreate();
        serviceController.create();
    }

    /** The process ends: what its AsyncTasks still do finishes here, not in the next test's process. */
    @Override
    public void onTerminate() {
        // Up to 10 rounds: wait up to 40 s for every task queued before the marker, then idle the
        // main looper to deliver their results, which may queue more tasks. The loop stops early
        // when the looper is idle or the wait fails.
        for (int i = 0; i < 10; i++) {
            FutureTask<Void> drained = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(drained);
            try {
                drained.get(40, TimeUnit.SECONDS);
            } catch (Exception e) {
                break;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        super.onTerminate();
    }

    /** Runs the main looper, as Android does between events, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up after 20 s, checking every 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        // Runs work that is already posted before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for SpotService to have registered the reporter and finished syncing. */
    public static void idleUntilSynced() {
        idleUntil(() -> Spot.service != null && Spot.settings.isRegistered() && !Spot.service.isSyncing());
    }
}
