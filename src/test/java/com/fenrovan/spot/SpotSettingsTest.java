/*
 * Checks, against the app the Robolectric runner starts, how SpotSettings turns the pref_host
 * preference and the account_host_* string resources into a server URL, which hosts count as
 * production, how Version compares, and what the start does with data left by an older version.
 * Most tests read the shared Spot.settings and change its preferences through setHost, which
 * commits pref_host synchronously so the next getHost call sees it. The upgrade tests swap in
 * UpgradedSpot subclasses as the application. Each writes prefs and a database row before calling
 * the normal start, and the tests then assert on the statics the start leaves behind.
 */
package com.fenrovan.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.fenrovan.models.records.RecordFactory;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.util.Version;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server host resolution from the account_host_* resources and the user's pref_host, the
 * production banner rule, version ordering and the upgrade migration at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotSettingsTest {

    /**
     * Expected result of each production lookup below, both by key and as the fallback when
     * pref_host is null.
     */
    private static final String PRODUCTION = "https://spot.fortworth.example.gov";

    @After
    public void noSyncLeftRunning() {
        // Calls HostedSpot.idleUntilSynced after every test in this class, in addition to the
        // calls at the start of the tests that read Spot state.
        HostedSpot.idleUntilSynced();
    }

    @Test
    public void hostResolution() {
        HostedSpot.idleUntilSynced();
        // Uses the app's own settings object, so each pref change below is read back by the same
        // instance whose getHost is asserted; Spot.instance is the listener registered on those
        // prefs.
        SpotSettings settings = Spot.settings;
        // Changing pref_host here must not re-initialise the running app
        settings.getPrefs().unregisterOnSharedPreferenceChangeListener(Spot.instance);

        // The test host is an IP host, not production: the banner shows
        assertEquals(SpotServerProcess.url(), settings.getHost());
        assertFalse(settings.isProductionServer());
        assertFalse(settings.hideServerUrlBanner());

        // account_host_production -> account_host_fort_worth -> bare host + account_protocol
        assertEquals(PRODUCTION, settings.getHostFromString("production"));
        assertEquals(PRODUCTION, settings.getDefaultHost());
        assertEquals(PRODUCTION, settings.getHostFromString("fort-worth"));
        // A key with no account_host_ resource gives null rather than falling back to the default
        // host.
        assertNull(settings.getHostFromString("staging"));

        // A null pref_host is not an error: getHost falls back to the default host and reports
        // production.
        setHost(null);
        assertEquals(PRODUCTION, settings.getHost());
        assertTrue(settings.isProductionServer());
        // Case and surrounding spaces are ignored when matching a key, so ' Fort-Worth ' resolves
        // the same as 'fort-worth'.
        setHost(" Fort-Worth ");
        assertEquals(PRODUCTION, settings.getHost());
        assertTrue(settings.isProductionServer());
        setHost("Spot.Example.ORG");
        assertEquals("https://spot.example.org", settings.getHost());
        assertFalse(settings.isProductionServer());
        // A value that already has a scheme, port and trailing slash is returned unchanged, http
        // included.
        setHost("http://spot.example.com:3000/");
        assertEquals("http://spot.example.com:3000/", settings.getHost());
        // An IP address with a port and no scheme gets https in front and keeps its port.
        setHost("127.0.0.1:3000");
        assertEquals("https://127.0.0.1:3000", settings.getHost());
        // Both a schemed single-label host and a plain word give null, and a null host is not
        // production.
        setHost("http://intranet");
        assertNull(settings.getHost());
        setHost("nonsense");
        assertNull(settings.getHost());
        assertFalse(settings.isProductionServer());

        // isIP accepts a dotted quad but rejects a dotted name and localhost.
        assertTrue(settings.isIP("127.0.0.20"));
        assertFalse(settings.isIP("spot.example.org"));
        assertFalse(settings.isIP("localhost"));
    }

    /** account_host_production may hold the production URL itself. */
    @Test
    public void defaultHostFromAProductionUrl() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Wraps the app's resources so only account_host_production is replaced by the full
        // production URL; every other id reads the real strings.
        Resources urlRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.account_host_production ? PRODUCTION : super.getString(id);
            }
        };
        // The ContextWrapper delegates everything else to the app, so this second SpotSettings
        // differs only in reading its strings from urlRes.
        SpotSettings settings = new SpotSettings(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return urlRes;
            }
        });
        // Assigns the app's own settings to the static SpotSettings.instance after the second
        // SpotSettings has been built, so code reading that field sees the app's settings and not
        // one backed by the overridden resources.
        SpotSettings.instance = Spot.settings;
        // A full URL held in the key is returned as it stands, with no account_protocol added in
        // front.
        assertEquals(PRODUCTION, settings.getDefaultHost());
    }

    /** The remember token is random even where a device id can be read, and kept once made. */
    @Test
    public void rememberTokenIsRandom() {
        HostedSpot.idleUntilSynced();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // A readable device id is set so the test can show the token is not taken from it.
        shadowOf(telephony).setDeviceId("356938035643809");
        SpotSettings settings = Spot.settings;
        // Removing the pref makes getRememberToken create a token; commit applies the removal
        // before the read.
        settings.getPrefs().edit().remove("pref_remember_token").commit();
        String token = settings.getRememberToken();
        // A second read returns the stored token rather than making another.
        assertEquals(token, settings.getRememberToken());
        settings.getPrefs().edit().remove("pref_remember_token").commit();
        // After the pref is cleared again the new token differs from the first, so it is not
        // derived from the fixed device id.
        assertNotEquals(token, settings.getRememberToken());
    }

    /**
     * Commits pref_host on the shared settings so it can be read at once; a null host removes the
     * key, as SharedPreferences.Editor.putString does with null.
     */
    private static void setHost(String host) {
        Spot.settings.getPrefs().edit().putString("pref_host", host).commit();
    }

    @Test
    public void versionOrdering() {
        // Components compare as numbers: 3.9.0 sorts before 3.17.11 although '3.9' would sort
        // after '3.17' as text, and a missing third part still ranks 3.18 above 3.17.11.
        assertTrue(new Version("3.17.10").compareTo(new Version("3.17.11")) < 0);
        assertTrue(new Version("3.9.0").compareTo(new Version("3.17.11")) < 0);
        assertTrue(new Version("3.18").compareTo(new Version("3.17.11")) > 0);
        assertTrue(new Version("4").compareTo(new Version("3.99.99")) > 0);
        // A trailing .0 and a -beta2 suffix do not change the order; both compare equal to
        // 3.17.11.
        assertEquals(0, new Version("3.17.11").compareTo(new Version("3.17.11.0")));
        assertEquals(0, new Version("3.17.11-beta2").compareTo(new Version("3.17.11")));
    }

    /**
     * A device upgraded from an older version: prefs and a database with reporter 7001
     * (seeded on the stand-in server) are on disk when Spot starts.
     */
    public abstract static class UpgradedSpot extends HostedSpot {

        /**
         * Version text the subclass stores as saved_version_number, in the form 'version (build)'.
         */
        abstract String savedVersion();

        /**
         * Puts an older install's state on disk before the real start runs, so super.onCreate
         * finds a saved version, reporter 7001 and that reporter's database row.
         */
        @Override
        public void onCreate() {
            // A new process: nothing from an earlier start in memory
            Spot.reporter = null;
            Spot.reporterRecord = null;
            Spot.databaseManager = null;
            Spot.restClient = null;

            // Writes through a new SpotSettings on this application; commit makes the values
            // durable before the start reads them.
            new SpotSettings(this).getPrefs().edit()
                    .putString("saved_version_number", savedVersion())
                    .putString("reporter_id", "7001")
                    .putString("gcs_registration_id", "old-registration")
                    .commit();
            // Opens the database named by account_database_name at version
            // account_database_version and saves the reporter row through RecordFactory.
            SpotDatabase database = new SpotDatabase(this, getString(R.string.account_database_name), null,
                    getResources().getInteger(R.integer.account_database_version));
            SQLiteDatabase db = database.getWritableDatabase();
            Reporter reporter = new Reporter();
            reporter.setId("7001");
            reporter.setUsername("reporter7001");
            reporter.setPassword("b299d25c9033a41b");
            new RecordFactory<Reporter>(db, Reporter.class).save(reporter);
            // The handle is closed before super.onCreate, so the start opens a file that already
            // holds the row.
            database.close();
            super.onCreate();
        }
    }

    /**
     * Saved version one patch below 3.17.11, the version the two tests treat as the migration
     * boundary.
     */
    public static class OlderThanMigration extends UpgradedSpot {
        String savedVersion() {
            return "3.17.10 (1500)";
        }
    }

    /**
     * Saved version exactly 3.17.11, the lowest one the start must leave untouched.
     */
    public static class AtMigration extends UpgradedSpot {
        String savedVersion() {
            return "3.17.11 (1600)";
        }
    }

    @Test
    @Config(application = OlderThanMigration.class)
    public void upgradeFromBeforeMigrationReinitialises() {
        HostedSpot.idleUntilSynced();
        // Expects a re-initialised install: a reporter id other than 7001 that matches the
        // in-memory reporter, no row for 7001, the registration id cleared and the saved version
        // moved to the running one.
        assertNotEquals("7001", Spot.settings.getReporterId());
        assertEquals(Spot.settings.getReporterId(), Spot.reporter.getId());
        // The test relies on findById returning a non-null object with a null id when no row
        // matches, so the id is checked rather than the object.
        assertNull(Spot.reporterRecord.findById("7001").getId());
        assertNull(Spot.settings.getGCSRegistrationId());
        assertEquals(Spot.instance.getAppVersion(), Spot.settings.getSavedVersionNumber());
    }

    @Test
    @Config(application = AtMigration.class)
    public void upgradeFromMigrationVersionKeepsTheReporter() {
        HostedSpot.idleUntilSynced();
        // From 3.17.11 everything written in onCreate survives, and only the saved version
        // changes.
        assertEquals("7001", Spot.settings.getReporterId());
        assertEquals("reporter7001", Spot.reporter.getUsername());
        assertEquals("reporter7001", Spot.reporterRecord.findById("7001").getUsername());
        assertEquals("old-registration", Spot.settings.getGCSRegistrationId());
        assertEquals(Spot.instance.getAppVersion(), Spot.settings.getSavedVersionNumber());
    }
}
