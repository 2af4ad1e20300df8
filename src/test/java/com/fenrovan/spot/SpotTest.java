/*
 * Drives the whole app under Robolectric: what the first start sets up, what a restart keeps or
 * wipes depending on the saved version, and which notification and target screen a push broadcast
 * produces. restartFrom reproduces a fresh process start on the existing app. It stores the saved
 * version, tears down the service, the network and the database manager, then calls
 * Spot.instance.onCreate and runs the main looper's queued work. push sends a receive broadcast
 * built from key/value extras and returns the single notification it expects.
 */
package com.fenrovan.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.ui.ShowReportActivity;
import com.fenrovan.spot.ui.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostedSpot.idleUntilSynced();
    }

    /**
     * Starts the app again, as Android does in a new process after an update, with the version
     * saved by the previous run and the network off (so nothing syncs while the test looks).
     */
    private void restartFrom(String savedVersion) {
        Spot.settings.setSavedVersionNumber(savedVersion);
        // Destroys the running SpotService through its controller before the restart, as the end
        // of a process would.
        HostedSpot.serviceController.destroy();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Closes the current database manager so onCreate reopens from the files on disk rather
        // than reusing an open handle.
        Spot.databaseManager.close();
        Spot.instance.onCreate();
        // Runs work queued on the main thread by onCreate before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start creates the tables, saves the place file, builds the REST client for the host set and binds SpotService. */
    @Test
    public void startInitializesApp() {
        List<String> tables = new ArrayList<>();
        // Lists every table name from sqlite_master; try-with-resources closes the cursor even if
        // a read fails.
        try (Cursor cursor = Spot.db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // tables.toString() is the failure message, so a missing table shows the names that do
        // exist; extra tables are allowed.
        assertTrue(tables.toString(), tables.containsAll(List.of("alerts", "service_categories", "services", "reporters", "reports")));
        // The REST client's host must equal the server URL the test app runs against.
        assertEquals(SpotServerProcess.url(), Spot.restClient.getHost());
        assertTrue(Spot.instance.isServiceBound());
        assertNotNull(Spot.service);
        // The place file must exist under getFilesDir with the name held in the settings.
        assertTrue(new File(app.getFilesDir(), Spot.settings.getPlaceDatabaseName()).exists());

        // The next start, from the same version, keeps the reporter and data and loads the place file
        String reporterId = Spot.settings.getReporterId();
        // Restarting from the running version is the no-upgrade case.
        restartFrom(Spot.instance.getAppVersion());
        assertEquals(reporterId, Spot.reporter.getId());
        assertNotNull(Report.find("41001"));
        // The place data is loaded from that file, giving 2 buildings with City Hall first.
        assertEquals(2, Spot.place.buildingsCount());
        assertEquals("City Hall", Spot.place.buildingArray()[0]);
    }

    /** An upgrade from a version before 3.17.11 re-initialises; from 3.17.11 on it keeps what it has. */
    @Test
    public void upgradeFromOldVersionReinitializes() {
        String reporterId = Spot.settings.getReporterId();
        // 3.17.11 is the first version kept: the reporter id and the synced services survive.
        restartFrom("3.17.11 (1600)");
        assertEquals(reporterId, Spot.settings.getReporterId());
        assertFalse(Service.all().isEmpty());

        // 3.17.10 falls below it, so the restart wipes registration, services, reports and places.
        restartFrom("3.17.10 (1590)");
        assertFalse(Spot.settings.isRegistered());
        assertTrue(Service.all().isEmpty());
        assertNull(Report.find("41001"));
        assertEquals(0, Spot.place.buildingsCount());
        // The saved version is moved to the running one, so a later start compares against that.
        assertEquals(Spot.instance.getAppVersion(), Spot.settings.getSavedVersionNumber());
    }

    /**
     * Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
     * extras[i + 1].
     */
    private Notification push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        // Category and package both name the app, and setPackage limits delivery to its receivers.
        intent.setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idles the main looper so the receiver runs and posts before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must exist in all; the second push in
        // pushMessagesPostNotifications also expects one.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** A pushed alert opens its page; a pushed report status opens the report. */
    @Test
    public void pushMessagesPostNotifications() {
        Notification alert = push("notification_kind", "spot_alert_notification", "content_title", "Water main break",
                "content_text", "Expect low pressure downtown.", "url", "https://www.fortworth.example.gov/water");
        assertEquals("Water main break", alert.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent wrapped in the PendingIntent, so the target activity and
        // extras can be checked.
        Intent web = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.fortworth.example.gov/water", web.getStringExtra("WEB_URL"));

        Notification status = push("notification_kind", "spot_report_notification", "content_title", "Pothole fixed",
                "content_text", "Your report was closed.", "report_id", "41001");
        assertEquals("Your report was closed.", status.extras.getString(Notification.EXTRA_TEXT));
        Intent show = shadowOf(status.contentIntent).getSavedIntent();
        assertEquals(ShowReportActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("41001", show.getStringExtra(SpotConstants.REPORT_ID));
        HostedSpot.idleUntilSynced();
    }
}
