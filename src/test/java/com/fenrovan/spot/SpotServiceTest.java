package com.fenrovan.spot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.Location;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.models.ServiceCategory;
import com.fenrovan.spot.ui.DashboardActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpotServiceTest {

    /**
     * The text the server sends for a banned device or reporter. The tests compare toasts against
     * it word for word.
     */
    private static final String BANNED = "This device has been blocked from reporting. Please call 311 for help.";

    private Application app;

    @Before
    public void setUp() {
        // Waits for the registration and sync run at start, so every test begins registered and
        // synced.
        app = RuntimeEnvironment.getApplication();
        HostedSpot.idleUntilSynced();
    }

    //region Helpers

    /**
     * Starts another stand-in server on 127.0.0.1 whose data.json has the given (text, replacement)
     * pairs applied, so a test that changes the server's state or data keeps it to itself.
     */
    public static String startServer(String... replacements) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8);
        // Replacements come in (text, replacement) pairs. An odd count throws on the last text.
        for (int i = 0; i < replacements.length; i += 2) {
            // Each text must occur in data.json. If it no longer does, this fails here instead of
            // testing an unchanged server.
            assertTrue(replacements[i], data.contains(replacements[i]));
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        File file = File.createTempFile("spot-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(UTF_8));
        // Runs the server's source file on the JVM running the tests. Standard error is discarded,
        // so nothing has to read it.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/SpotServer.java", "0", file.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Only the exit of the test JVM ends the server, so every call leaves a process running
        // for the rest of the run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the server prints its first line. Null means it ended without printing.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertNotNull("server did not start", line);
        return line.substring(line.indexOf("http://")).trim();
    }

    /** Points the app at another server through its setting, as the settings screen does, and waits for the new registration. */
    private static void switchHost(String url) {
        // commit() writes the pref before the wait. The app reacts to the pref_host change and
        // registers again with the new host.
        Spot.settings.getPrefs().edit().putString("pref_host", url).commit();
        HostedSpot.idleUntilSynced();
    }

    /** The reporter as the server holds it: an empty update with the reporter's credentials echoes it. */
    public static JSONObject serverReporter(String username, String password) throws Exception {
        // The update goes to the reporter id held in settings, with an empty body. Wrong
        // credentials fail the 200 check instead of returning data.
        HttpURLConnection conn = (HttpURLConnection) new URL(Spot.settings.getHost()
                + "/reporters/v3/reporters/" + Spot.settings.getReporterId() + ".json").openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF_8)));
        try (OutputStream out = conn.getOutputStream()) {
            out.write("{\"reporter\":{}}".getBytes(UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /**
     * The view ids of every REPORT_VIEW_UPDATED broadcast so far, in order. An intent without the
     * extra counts as 0.
     */
    private List<Integer> reportViewBroadcasts() {
        List<Integer> views = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.fenrovan.spot.REPORT_VIEW_UPDATED".equals(intent.getAction())) {
                views.add(intent.getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
            }
        }
        return views;
    }

    /**
     * Copies report 41001 under a new id and saves it only in the local cache, so it is a record
     * the server never sent.
     */
    private static Report staleReport(String id) {
        Report report = Report.find("41001");
        report.setId(id);
        Report.save(report);
        return report;
    }

    //endregion

    /** The start registers the device, stores reporter, id and credentials, says so, then syncs with them. */
    @Test
    public void registersReporterThenSyncs() throws Exception {
        String id = Spot.settings.getReporterId();
        assertNotNull(id);
        Reporter stored = Spot.reporterRecord.findById(id);
        assertEquals("reporter" + id, stored.getUsername());
        assertNotNull(stored.getPassword());
        assertEquals(Spot.settings.getRememberToken(), stored.getDevice().getRememberToken());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_reporter_created)));
        // The stored credentials are the server's, and the sync that followed used them
        assertEquals(id, serverReporter(stored.getUsername(), stored.getPassword()).getString("id"));
        assertFalse(Service.all().isEmpty());
    }

    /** Error path: the server refuses a banned device's registration (403) and the app shows its message. */
    @Test
    public void bannedDeviceIsNotRegistered() {
        Spot.instance.reinitialize(false);
        // The token is set after reinitialising so that this registration sends it. The server
        // refuses this token with 403.
        Spot.settings.getPrefs().edit().putString("pref_remember_token", "banned-device-token").commit();
        Spot.service.sync();
        // Waits only for the sync to stop, since this sync never completes.
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());

        assertFalse(Spot.settings.isRegistered());
        assertEquals(app.getString(R.string.message_creating_reporter) + " " + BANNED, ShadowToast.getTextOfLatestToast());
        assertTrue(Service.all().isEmpty());
    }

    /** The sync stores what the server sends, applies its settings, shows its alert and announces the reports. */
    @Test
    public void syncStoresServerData() {
        assertEquals(4, ServiceCategory.all().size());
        assertNotNull(Service.find("401"));
        assertEquals(3, Alert.all().size());
        assertEquals("open", Report.find("41001").getStatus());
        // 41007 belongs to another reporter and is private, so the sync must not store it.
        assertNull("another reporter's private report", Report.find("41007"));
        assertEquals(255, Spot.settings.getStringMaxLength());
        assertEquals(2000, Spot.settings.getTextMaxLength());
        assertTrue(Spot.service.useSpotGeocoder());
        assertEquals(2, Spot.place.buildingsCount());
        // The toast counts the recent reports.
        int count = Report.recents().size();
        assertTrue(ShadowToast.showedToast(count + " reports updated"));
        assertTrue(reportViewBroadcasts().containsAll(List.of(R.id.reports_recents, R.id.reports_authored, R.id.reports_favorites)));

        // With the dashboard up, the server's alert shows there as a Snackbar
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The alert shows as a Snackbar only while the dashboard is up, so a second sync is run
        // with it open.
        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        TextView snack = dashboard.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertNotNull(snack);
        assertEquals(View.VISIBLE, snack.getVisibility());
        assertEquals("Bulk trash collection delayed\n\nBulk trash collection in north Fort Worth is running one day behind this week.",
                snack.getText().toString());
    }

    /** The server's clear_cache empties the local cache; without it local records stay. */
    @Test
    public void clearCacheFlagEmptiesLocalCache() throws Exception {
        staleReport("99001");
        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        // The shared server sends clear_cache false, so the local-only record survives a sync.
        assertNotNull(Report.find("99001"));

        // A separate server keeps this change to the server's data away from other tests. The text
        // must match data.json exactly, spacing included.
        switchHost(startServer("\"clear_cache\": false", "\"clear_cache\": true"));
        staleReport("99002");
        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        assertNull(Report.find("99002"));
        // After the clear, the same sync refills the cache from the server.
        assertEquals(9, Service.all().size());
    }

    /** Error paths: revoked credentials (401) and a banned reporter (403, with the server's message) show the error toast. */
    @Test
    public void syncRefusedShowsError() {
        String failed = app.getString(R.string.message_error_syncing);
        // The right username with a wrong password, answered with 401 "Unauthorized".
        Spot.restClient.setBasicAuthCredentials(Spot.reporter.getUsername(), "revoked");
        Spot.service.sync();
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
        assertEquals(failed + " Unauthorized", ShadowToast.getTextOfLatestToast());

        // reporter7003 is banned on the server, which answers 403 with the BANNED text.
        Spot.restClient.setBasicAuthCredentials("reporter7003", "0a0a0a0a0a0a0a0a");
        Spot.service.sync();
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
        assertEquals(failed + " " + BANNED, ShadowToast.getTextOfLatestToast());
    }

    /** A changed contact, then a new app version, are sent to the server (PUT /reporters/{id}.json). */
    @Test
    public void changedSignatureUpdatesRegistration() throws Exception {
        Spot.service.setContactInfo("Ana", "Lopez", "ana.lopez@example.com", "817-555-0100");
        // setContactInfo itself sends the update, so only a wait is needed before checking.
        HostedSpot.idleUntilSynced();
        assertFalse(Spot.reporter.shouldUpdateReporterRegistration());
        JSONObject onServer = serverReporter(Spot.reporter.getUsername(), Spot.reporter.getPassword());
        assertEquals("ana.lopez@example.com", onServer.getJSONObject("contact").getString("email"));
        assertEquals("Lopez", onServer.getJSONObject("contact").getString("last_name"));

        // The app is upgraded: the next sync updates the registration first
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A new versionName alone makes the registration out of date.
        info.versionName = "3.26.0 (1700)";
        assertTrue(Spot.reporter.shouldUpdateReporterRegistration());
        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        assertFalse(Spot.reporter.shouldUpdateReporterRegistration());
        assertEquals("3.26.0 (1700)", serverReporter(Spot.reporter.getUsername(), Spot.reporter.getPassword()).getString("app_version"));
    }

    /** Flagging another's report succeeds; flagging one's own is refused (403) with the server's message. */
    @Test
    public void flagReport() throws Exception {
        // A server of its own, because flagging and submitting change the server's state.
        switchHost(startServer());
        Report pothole = Report.find("41001");
        Spot.service.flagReport(pothole);
        // The second call, made while the first is still running, gets the in-progress toast.
        Spot.service.flagReport(pothole);
        assertEquals(app.getString(R.string.message_flagging_report_in_progress), ShadowToast.getTextOfLatestToast());
        HostedSpot.idleUntil(() -> ShadowToast.showedToast(pothole.getName() + " " + app.getString(R.string.message_flagging_report_success)));

        // A report of this reporter's own, submitted through the app
        Report mine = new Report();
        mine.setServiceId("302");
        Location location = new Location();
        location.setCoordinatesByLatLon(32.7555, -97.3308);
        mine.setLocation(location);
        mine.setDescription("Tagged mailbox");
        mine.setShared(false);
        Spot.service.submitReport(mine);
        // The report counts as authored only after the server has answered the submission.
        HostedSpot.idleUntil(() -> !Report.authored().isEmpty());
        Spot.service.flagReport(Report.authored().get(0));
        // The app's prefix followed by the server's own message.
        String refused = app.getString(R.string.message_flagging_report) + " You can't flag your own report.";
        HostedSpot.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }
}
