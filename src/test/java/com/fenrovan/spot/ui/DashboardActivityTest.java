/*
 * Robolectric tests of the dashboard, each checking that a button, menu item, launch link or
 * feedback action starts the right screen with the right extras. setUp waits for the sync, builds
 * the dashboard and throws away every intent started during creation, so each check sees only the
 * start its own action causes. The click, select and launch helpers each perform one action and
 * return the next intent from the application's queue, and assertOpens checks that intent's target
 * class. Other tests cover the refresh item's spinner while syncing, the Alerts item shown only
 * while alerts exist, the server banner and the contents of the feedback e-mail.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotServerProcess;
import com.fenrovan.spot.models.Alert;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * The application's shadow collects activity starts from every activity, including dashboards
     * built later by launch.
     */
    private Application app;
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostedSpot.idleUntilSynced();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Runs the work the dashboard posted while starting, so any activity it starts is queued
        // before the drain below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one queued intent, so the empty loop ends once the queue is empty.
        while (nextStarted() != null) { }
    }

    /**
     * Reads from the application's shadow rather than one activity's, so starts from any dashboard
     * instance are seen.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns the same intent so callers can chain checks on its extras; a null intent fails with
     * the expected screen's name.
     */
    private static Intent assertOpens(Class<?> screen, Intent intent) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent click(int id) {
        dashboard.findViewById(id).performClick();
        return nextStarted();
    }

    /**
     * Asserts the item was handled, so an unknown id fails here instead of showing up as a
     * confusing null intent.
     */
    private Intent select(int id) {
        Menu menu = ((Toolbar) dashboard.findViewById(R.id.my_toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(id, 0));
        return nextStarted();
    }

    /**
     * Builds a second dashboard with a VIEW intent for the given URI; its start shows up because
     * nextStarted reads the application's queue.
     */
    private Intent launch(String uri) {
        Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        return nextStarted();
    }

    /** The dashboard's buttons open their screens. */
    @Test
    public void buttonsOpenTheirScreens() {
        // A new report started from the button carries no preset service name, unlike the link
        // with a service_name query.
        assertNull(assertOpens(ServiceListActivity.class, click(R.id.new_report_button)).getStringExtra("com.fenrovan.spot.SERVICE_NAME_TO_USE"));
        // Each reports button passes its own view id as REPORT_VIEW_ID; the default of 0 lets a
        // missing extra fail the check.
        assertEquals(R.id.reports_recents, assertOpens(ReportsActivity.class, click(R.id.reports_recents)).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(R.id.reports_authored, assertOpens(ReportsActivity.class, click(R.id.reports_authored)).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(R.id.reports_favorites, assertOpens(ReportsActivity.class, click(R.id.reports_favorites)).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(app.getString(R.string.account_twitter_url), assertOpens(WebActivity.class, click(R.id.tweets_button)).getStringExtra("WEB_URL"));

        dashboard.findViewById(R.id.reporter_button).performClick();
        // This button starts its screen for a result, so the request is read from the dashboard's
        // for-result queue together with its request code.
        ShadowActivity.IntentForResult contact = shadowOf(dashboard).getNextStartedActivityForResult();
        assertOpens(EditContactActivity.class, contact.intent);
        assertEquals(Presenter.EDIT_CONTACT_INFO, contact.requestCode);
    }

    /** The menu's items, the refresh icon spinning while syncing, and alerts listed only while one is active. */
    @Test
    public void menuItems() {
        Menu menu = ((Toolbar) dashboard.findViewById(R.id.my_toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // No action view is set before a refresh, so the plain icon is showing.
        assertNull(refresh.getActionView());
        // Refresh starts no screen, but it leaves a sync running.
        assertNull(select(R.id.menu_refresh));
        assertTrue(Spot.service.isSyncing());
        // Runs one task at a time, at most ten, so the spinner is caught while the sync is still
        // running rather than after idling through it.
        for (int i = 0; i < 10 && refresh.getActionView() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull("spinning while syncing", refresh.getActionView().getAnimation());
        // The spin stops at its next turn once the sync is over (a drawn frame advances it)
        for (int i = 0; i < 20 && refresh.getActionView() != null; i++) {
            HostedSpot.idleUntilSynced();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // The action view can be cleared partway through the loop, so it is checked for null
            // before its animation is read.
            Animation spin = refresh.getActionView() == null ? null : refresh.getActionView().getAnimation();
            if (spin != null) {
                // Asking for the transformation at the current animation time advances the
                // animation, since Robolectric draws no frames.
                spin.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            }
        }
        assertNull(refresh.getActionView());

        assertOpens(ServiceListActivity.class, select(R.id.menu_new));
        assertOpens(EditSettingsActivity.class, select(R.id.menu_item_settings));
        assertEquals(app.getString(R.string.account_tos_url), assertOpens(WebActivity.class, select(R.id.menu_item_legal)).getStringExtra("WEB_URL"));
        assertEquals(app.getString(R.string.account_privacy_policy_url), assertOpens(WebActivity.class, select(R.id.menu_item_privacy_policy)).getStringExtra("WEB_URL"));
        assertEquals(app.getString(R.string.account_product_url), assertOpens(WebActivity.class, select(R.id.menu_item_product)).getStringExtra("WEB_URL"));
        assertEquals(app.getString(R.string.setting_developer_url), assertOpens(WebActivity.class, select(R.id.menu_item_developer)).getStringExtra("WEB_URL"));

        // The Alerts item shows while stored alerts exist; after deleteAll the menu is rebuilt and
        // the looper idled so the item's visibility is worked out again.
        assertTrue(menu.findItem(R.id.menu_item_alerts).isVisible());
        assertOpens(AlertListActivity.class, select(R.id.menu_item_alerts));
        Alert.deleteAll();
        dashboard.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_item_alerts).isVisible());
    }

    /** Off the production server a banner shows the host; a tap hides it. */
    @Test
    public void serverBannerOffProduction() {
        TextView banner = dashboard.findViewById(R.id.server_url_view);
        // Tests run against the local SpotServerProcess, so the banner is showing and holds that
        // server's URL.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(SpotServerProcess.url(), banner.getText().toString());
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Launch links (spot://) open the screen they name. */
    @Test
    public void launchLinksOpenTheirScreens() {
        // The home link keeps the user on the dashboard and starts nothing.
        assertNull(launch("spot://home"));
        // The service_name query value is passed on as the SERVICE_NAME_TO_USE extra.
        assertEquals("Pothole", assertOpens(ServiceListActivity.class, launch("spot://new?service_name=Pothole")).getStringExtra("com.fenrovan.spot.SERVICE_NAME_TO_USE"));
        assertEquals(R.id.reports_recents, assertOpens(ReportsActivity.class, launch("spot://recent")).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(R.id.reports_authored, assertOpens(ReportsActivity.class, launch("spot://my_requests")).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(R.id.reports_favorites, assertOpens(ReportsActivity.class, launch("spot://favorites")).getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
        assertEquals(app.getString(R.string.account_twitter_url), assertOpens(WebActivity.class, launch("spot://tweet")).getStringExtra("WEB_URL"));
        // Unlike the button, this link start is read from the normal queue; only the target class
        // is checked.
        assertOpens(EditContactActivity.class, launch("spot://reporter"));
        assertOpens(AlertListActivity.class, launch("spot://alert"));
    }

    /** The feedback item opens a chooser for an e-mail naming the app, its version, the server and the reporter. */
    @Test
    public void feedbackMail() {
        Intent chooser = select(R.id.menu_item_feedback);
        // select returns the chooser, and the mail itself travels in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.account_feedback_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.account_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Checks one exact run of lines including the server URL, and passes the body as the
        // message so a failure prints it.
        assertTrue(body, body.contains("App Name: MyFW\nVersion: 3.25.0 (1686)\nBuild: 1686\nServer: " + SpotServerProcess.url() + "\n"));
        // The reporter id appears on a line of its own.
        assertTrue(body, body.contains("\n" + Spot.settings.getReporterId() + "\n"));
    }
}
