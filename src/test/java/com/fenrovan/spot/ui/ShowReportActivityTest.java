/*
 * Opens ShowReportActivity with the Intent Presenter builds from a ReportsActivity, then checks
 * what the screen renders from Report data: title, service and address, status text with a colored
 * label, description, details and the photo pager. The helpers read a TextView's text, the toolbar
 * menu and the background color of the status label's first character. Some tests change a report
 * and save it before opening the screen, because the screen reads the stored report. Others drive
 * the favorite toggle, sharing, the 311 call through its permission and telephony branches, and
 * pager swipes built from synthetic touch events.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Report;

import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Showing a report, marking it a favorite, sharing it and calling 311.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowReportActivityTest {

    /** Opens a report with the Intent the app builds for it from the report lists. */
    private static ShowReportActivity open(String reportId) {
        // The wait comes first so that Report.find returns the synced report.
        HostedSpot.idleUntilSynced();
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        Presenter.presentShowReportActivity(reports, Report.find(reportId));
        Intent intent = shadowOf(reports).getNextStartedActivity();
        return Robolectric.buildActivity(ShowReportActivity.class, intent).setup().get();
    }

    private static String text(ShowReportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Menu menu(ShowReportActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    private static int statusColor(ShowReportActivity activity) {
        Spanned status = (Spanned) ((TextView) activity.findViewById(R.id.report_status)).getText();
        // Takes the first BackgroundColorSpan over the first character, where the status label
        // starts; a status text without such a span would throw here.
        return status.getSpans(0, 1, BackgroundColorSpan.class)[0].getBackgroundColor();
    }

    @Test
    public void showsTheReportWithItsPhoto() {
        ShowReportActivity activity = open("41001");
        // The title has a space before the report number.
        assertEquals(" #FW-41001", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Pothole at 1201 Houston St, Fort Worth, TX 76102", text(activity, R.id.report_service_and_address));
        // The actual text is passed as the message so that a failure shows it; the label is padded
        // with two spaces on each side.
        assertTrue(text(activity, R.id.report_status), text(activity, R.id.report_status).startsWith("  OPENED  Crew scheduled "));
        assertEquals(activity.getResources().getColor(R.color.status_open), statusColor(activity));
        assertEquals("Deep pothole in the right lane, cars swerving around it.", text(activity, R.id.description_text));
        assertEquals("Size: Larger than a tire | In a traffic lane: Yes | Depth (inches): 5", text(activity, R.id.details_text));

        // One photo: the pager shows it, without an indicator
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        // With one photo the pager is shown but the indicator is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager_indicator).getVisibility());
        // Page views are created asynchronously; the wait ends once the single page exists and its
        // caption is filled in.
        HostedSpot.idleUntil(() -> pager.getChildCount() == 1
                && ((TextView) pager.getChildAt(0).findViewById(R.id.photo_text)).getText().length() > 0);
        assertEquals("Submitted Photo", ((TextView) pager.getChildAt(0).findViewById(R.id.photo_text)).getText().toString());

        // Tapping the photo opens the full image
        pager.getChildAt(0).findViewById(R.id.photo_view).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
        // The image Intent carries the photo's URL and title as extras; the URL is checked by its
        // ending.
        assertTrue(image.getStringExtra("com.fenrovan.spot.IMAGE_URL").endsWith("/photos/41001/image.jpg"));
        assertEquals("Submitted Photo", image.getStringExtra("com.fenrovan.spot.IMAGE_TITLE"));
    }

    @Test
    public void showsPlaceNamesListLabelsAndUpdatedStatus() {
        ShowReportActivity library = open("41006");
        // Details from two groups are joined with a blank line between them.
        assertEquals("Issue: Water leak | Urgent: Yes\n\nBuilding: Central Library | Floor: Main Level | Space: Reading Room",
                text(library, R.id.details_text));
        // A report without photos hides the pager completely.
        assertEquals(View.GONE, library.findViewById(R.id.view_pager).getVisibility());
        assertFalse("status set when opened: no \"Updated\"", text(library, R.id.report_status).contains("Updated"));

        ShowReportActivity dumping = open("41003");
        assertEquals("Debris: Tires, Furniture | Saw a vehicle dumping: No", text(dumping, R.id.details_text));
        assertTrue(text(dumping, R.id.report_status).startsWith("  SUBMITTED  "));
        // A SUBMITTED status uses the default color, unlike OPENED.
        assertEquals(dumping.getResources().getColor(R.color.status_default), statusColor(dumping));

        // A status changed days after opening, without a message, reads "Updated"
        Report graffiti = Report.find("41004");
        // 2 * 24 * 3600 * 1000 ms is 172,800,000 ms, two days after opening; the change is saved
        // so the reopened screen reads it.
        graffiti.setStatusUpdatedAt(new Date(graffiti.getOpenedAt().getTime() + 2 * 24 * 3600 * 1000L));
        Report.save(graffiti);
        assertTrue(text(open("41004"), R.id.report_status).startsWith("  OPENED  Updated "));
    }

    @Test
    public void photosAdvanceOnTheirOwnAndOnSwipes() throws Exception {
        HostedSpot.idleUntilSynced();
        // A report with three photos, as a server keeping more photos per report sends it
        Report report = Report.find("41001");
        // Each photo is a copy of the first one's JSON with a new title and URL, the file name
        // taken from the title's first letter: S.jpg, C.jpg and R.jpg.
        JSONArray photos = new JSONArray();
        for (String title : new String[] {"Submitted Photo", "Crew on site", "Repaired"}) {
            photos.put(new JSONObject(report.getPhotos().getJSONObject(0).toString()).put("title", title)
                    .put("image_url", report.getPhotoUrl(0).replace("image.jpg", title.charAt(0) + ".jpg")));
        }
        report.setPhotos(photos);
        // Saved before opening because the screen loads the stored report.
        Report.save(report);

        ShowReportActivity activity = open("41001");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager_indicator).getVisibility());
        // Three photos make the indicator visible, and the pager starts at the first photo.
        assertEquals(0, pager.getCurrentItem());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of idle time advance the pager by one photo.
        assertEquals(1, pager.getCurrentItem());
        swipe(activity, 900, 100);
        assertEquals(2, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the switch after a swipe is skipped", 2, pager.getCurrentItem());
        // getChildAt(0) is not necessarily the current page, yet the tap opens the photo on
        // screen, the third one.
        pager.getChildAt(0).findViewById(R.id.photo_view).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals("the tap opens the photo shown", "Repaired", image.getStringExtra("com.fenrovan.spot.IMAGE_TITLE"));
        assertTrue(image.getStringExtra("com.fenrovan.spot.IMAGE_URL").endsWith("/photos/41001/R.jpg"));
        swipe(activity, 100, 900);
        // A rightward swipe goes back one photo; the ten seconds that follow give a single
        // advance, because the first tick after a swipe is skipped.
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // From the last photo, the timed advance wraps to the first.
        assertEquals("auto-advance wraps to the first photo", 0, pager.getCurrentItem());
        swipe(activity, 100, 900);
        assertEquals("a swipe back stops at the first photo", 0, pager.getCurrentItem());

        // Dragged to another photo without a swipe the filter sees: the tap opens that photo
        pager.setCurrentItem(1);
        // setCurrentItem moves the pager without any touch events for the swipe handling to see;
        // the page tagged 1 must then open its own photo.
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewWithTag(1).performClick();
        assertEquals("Crew on site", shadowOf(activity).getNextStartedActivity().getStringExtra("com.fenrovan.spot.IMAGE_TITLE"));
    }

    private static void toggleFavorite(Menu menu, String title, String serverFavorites) {
        menu.performIdentifierAction(R.id.menu_toggle_favorite, 0);
        // The condensed title flips at once, before the server confirms, so it is checked before
        // the waits.
        assertEquals(title, menu.findItem(R.id.menu_toggle_favorite).getTitleCondensed().toString());
        // The server's favorites are compared as exact JSON array text, and the wait for syncing
        // to end lets the local lists settle.
        HostedSpot.idleUntil(() -> EditContactActivityTest.serverReporter().optString("favorites").equals(serverFavorites));
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
    }

    @Test
    public void favoriteMenuStoresTheFlagAndUpdatesTheServer() {
        Menu menu = menu(open("41004"));
        assertEquals("Add to Favorites", menu.findItem(R.id.menu_toggle_favorite).getTitle().toString());
        toggleFavorite(menu, "Remove from Favorites", "[\"41004\"]");
        // The favorite is stored locally and returned by Report.favorites, which holds exactly one
        // entry.
        assertEquals("41004", Spot.reportRecord.findFavorites(100).get(0).getId());
        assertEquals("41004", Report.favorites().get(0).getId());
        assertEquals(1, Report.favorites().size());

        toggleFavorite(menu, "Add to Favorites", "[]");
        // Toggling again empties both the stored favorites and the model list.
        assertTrue(Spot.reportRecord.findFavorites(100).isEmpty());
        assertTrue(Report.favorites().isEmpty());
    }

    @Test
    public void sharesWithTheShortUrlAndCalls311OncePermittedAndConfirmed() {
        ShowReportActivity activity = open("41001");
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shortUrl = Report.find("41001").getShortUrl();
        assertTrue(shortUrl, shortUrl.endsWith("/reporters/v3/reports/41001.json"));
        // For a report that is not the reporter's own, the share text starts with "Check out" and
        // is followed by service, address and short URL.
        assertEquals("Check out Pothole at 1201 Houston St, Fort Worth, TX 76102 " + shortUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        // Call 311: refused permission, nothing happens
        ShadowToast.reset();
        // Clearing toasts first means the null check below refers only to this step.
        assertTrue(menu.findItem(R.id.menu_item_call_311).isVisible());
        menu.performIdentifierAction(R.id.menu_item_call_311, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Consuming the start recorded for the permission request means the check at the end sees
        // the call Intent.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        // The denial is delivered by hand with the recorded request code; afterwards neither a
        // dialog nor a toast appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // Permitted on a device without telephony: a message
        shadowOf(Spot.instance).grantPermissions(Manifest.permission.CALL_PHONE);
        // Telephony has not been enabled in this test, so with permission granted the menu shows
        // the no-telephone toast and no dialog.
        menu.performIdentifierAction(R.id.menu_item_call_311, 0);
        assertEquals(activity.getString(R.string.message_no_telephone_available), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Permitted on a phone: asked, then called
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        menu.performIdentifierAction(R.id.menu_item_call_311, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call 817-392-1234?", shadowOf(dialog).getMessage().toString());
        // Pressing OK on the confirmation dialog and then idling starts ACTION_CALL with the
        // number shown in the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:817-392-1234", call.getData().toString());
    }

    @Test
    public void ownReportIsSharedAsSubmitted() {
        HostedSpot.idleUntilSynced();
        ReportsActivityTest.submitOwnReport();
        // submitOwnReport returns before the server round trip, so the test waits for exactly one
        // authored report.
        HostedSpot.idleUntil(() -> Report.authored().size() == 1);
        Report mine = Report.authored().get(0);

        ShowReportActivity activity = open(mine.getId());
        menu(activity).performIdentifierAction(R.id.menu_item_share, 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // An own report is shared with "Submitted" instead of "Check out", and its service id 302
        // gives the name Graffiti.
        assertEquals("Submitted Graffiti at 500 W 3rd St, Fort Worth, TX 76102 " + mine.getShortUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void swipe(ShowReportActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 2000, 0));
        // The two MOVE events sit a third and two thirds of the way along: for 900 to 100 they
        // fall at about 633 and 367, then UP at 100. y stays at 2000, so the drag is purely
        // horizontal.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 2000, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 2000, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 2000, 0));
        // Idling lets the pager settle on its new page before the caller checks the current item.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
