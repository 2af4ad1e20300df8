/*
 * Robolectric tests of the settings screen against a running server: changing the host preference,
 * and leaving the screen with and without the soft-reset box checked. Each test starts only after
 * the app's first sync has finished. The tests then read back the shared Spot.settings,
 * Spot.restClient and Spot.reporter state that the screen changes, and wait for a further sync
 * before checking its results.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotServerProcess;
import com.fenrovan.spot.SpotServiceTest;
import com.fenrovan.spot.models.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditSettingsActivityTest {

    @Before
    public void setUp() {
        // Both tests compare against state the first sync writes (the reporter id and the host),
        // so they begin only once that sync has completed.
        HostedSpot.idleUntilSynced();
    }

    /** A new server host re-initialises the app, which registers and syncs with that host. */
    @Test
    public void changingHostReinitializesAndSyncs() throws Exception {
        // The second server differs only in string_max_length, 300 instead of 255, so the later
        // getStringMaxLength check shows which server the app last synced with.
        String other = SpotServiceTest.startServer("\"string_max_length\": 255", "\"string_max_length\": 300");
        EditSettingsActivity settings = Robolectric.buildActivity(EditSettingsActivity.class).setup().get();
        EditTextPreference host = (EditTextPreference) settings.findPreference("pref_host");
        assertEquals(SpotServerProcess.url(), host.getSummary());

        // Setting the preference's text is enough to trigger the change: the summary and the REST
        // client's host are checked at once, before any sync.
        host.setText(other);
        assertEquals(other, host.getSummary());
        assertEquals(other, Spot.restClient.getHost());
        HostedSpot.idleUntilSynced();
        assertEquals(300, Spot.settings.getStringMaxLength());
        // The stored reporter id must equal the id the new server holds for the same username and
        // password, which shows the app registered there.
        assertEquals(Spot.settings.getReporterId(), SpotServiceTest.serverReporter(Spot.reporter.getUsername(), Spot.reporter.getPassword()).getString("id"));
    }

    /** Leaving with soft reset checked re-registers against the same server; unchecked, nothing is reset. */
    @Test
    public void softResetOnLeaving() {
        String reporterId = Spot.settings.getReporterId();
        EditSettingsActivity settings = Robolectric.buildActivity(EditSettingsActivity.class).setup().get();
        // First pass, box unchecked: the home item finishes the screen, and after the sync the
        // reporter id is unchanged.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        HostedSpot.idleUntilSynced();
        assertEquals(reporterId, Spot.settings.getReporterId());

        settings = Robolectric.buildActivity(EditSettingsActivity.class).setup().get();
        CheckBoxPreference softReset = (CheckBoxPreference) settings.findPreference("soft_reset");
        assertFalse(softReset.isChecked());
        softReset.setChecked(true);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // The box is already cleared as the screen finishes, while the reset completes in the
        // background: a new reporter id, the same host, and services fetched again.
        assertFalse(softReset.isChecked());
        HostedSpot.idleUntilSynced();
        assertNotEquals(reporterId, Spot.settings.getReporterId());
        assertEquals(SpotServerProcess.url(), Spot.restClient.getHost());
        assertFalse(Service.all().isEmpty());
    }
}
