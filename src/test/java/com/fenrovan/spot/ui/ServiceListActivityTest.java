/*
 * Walks the service picker from the dashboard. open asks Presenter for the select-service Intent,
 * clears what the dashboard started and showed, and builds ServiceListActivity from that Intent.
 * tapRow, click and assertStartsForm act on the list and its dialogs, checking that
 * NewReportActivity starts for a result with the chosen service id and request code 1003. The
 * tests cover row order by category, confirmation dialogs, preselection by name, the 311 call menu
 * and a background update of ServicesAdapter, each starting from synced data through the @Before
 * method.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.models.Service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing the service of a new report (ServiceListActivity), with the server's services. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListActivityTest {

    @Before
    public void sync() {
        // Runs before every test so services and categories are loaded before any list is built.
        HostedSpot.idleUntilSynced();
    }

    /** Opens the list with the intent the app builds (Presenter), as the dashboard does. */
    private ActivityController<ServiceListActivity> open(String serviceName) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Presenter starts the activity on the dashboard; the shadow keeps the Intent, which is
        // taken and then cleared so the dashboard's start queue is empty.
        Presenter.presentSelectServiceActivity(dashboard, serviceName);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        shadowOf(dashboard).clearNextStartedActivities();
        // After this reset, getLatestAlertDialog returns only dialogs the list shows, which the
        // null check after tapping Illegal Dumping relies on.
        ShadowAlertDialog.reset(); // the dashboard's server alert
        return Robolectric.buildActivity(ServiceListActivity.class, intent).setup();
    }

    /** Taps the row showing the text (scrolled to, as the user does). */
    private static void tapRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh row view for each position instead of reading the ListView's
            // children, so rows outside the visible area are found too; every row must be a
            // TextView.
            View row = adapter.getView(i, null, list);
            // contentEquals compares the characters of any CharSequence, so styled row text still
            // matches the plain string.
            if (text.contentEquals(((TextView) row).getText())) {
                // Passes the adapter's own item id, as a real tap would.
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // Only the first row with the text is tapped; if no row matches, the test fails.
        throw new AssertionError("no row " + text);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button listeners may post work, so the main looper is idled before the caller checks
        // what started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent assertStartsForm(Activity list, String serviceId) {
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        // Clearing after reading means the next assertStartsForm or null check sees only starts
        // that happen later.
        shadowOf(list).clearNextStartedActivities();
        assertEquals(NewReportActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(serviceId, next.intent.getStringExtra("service_id"));
        // The form must be started for a result with request code 1003; the returned Intent lets
        // the caller deliver that result back.
        assertEquals(1003, next.requestCode);
        return next.intent;
    }

    @Test
    public void listsActiveServicesUnderTheirCategoriesAndOpensTheForm() {
        ServiceListActivity activity = open(null).get();
        ListView list = activity.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The rows include a header and a footer built from string resources, so row positions
            // are not service indexes.
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        // header text, categories in order, each with its active services (not the inactive bulk pickup), footer text
        assertEquals(Arrays.asList(activity.getString(R.string.account_service_list_header_text),
                "Streets & Traffic", "Pothole", "Traffic Signal Problem", "Streetlight Out",
                "Trash & Recycling", "Missed Trash Pickup", "Illegal Dumping",
                "Code Compliance", "High Grass & Weeds", "Graffiti",
                "City Facilities", "Building Maintenance",
                activity.getString(R.string.account_service_list_footer_text)), rows);

        // a category row opens nothing; a service without confirmation opens its form at once
        tapRow(list, "Trash & Recycling");
        // A category row starts nothing, while a service row does.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapRow(list, "Illegal Dumping");
        // No dialog here means Illegal Dumping, id 202, opens its form without confirmation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent form = assertStartsForm(activity, "202");

        // the report submitted: the list closes too, back to the dashboard
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, null);
        // Delivering RESULT_OK for the form's request closes the list and passes RESULT_OK on to
        // its caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmationDialogOpensTheFormOnOkOnly() {
        ServiceListActivity activity = open(null).get();
        ListView list = activity.findViewById(R.id.list_view);

        // ok_cancel: cancel stays on the list, ok opens the form
        tapRow(list, "Traffic Signal Problem");
        // The dialog uses the service name as its title and the service's confirmation text as its
        // message; nothing starts until a button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Traffic Signal Problem", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("If a signal is completely dark"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Cancel dismisses the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Tapping again shows a new dialog, so the latest one is fetched again before pressing OK;
        // the form then opens for id 102.
        tapRow(list, "Traffic Signal Problem");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertStartsForm(activity, "102");

        // ok only: no cancel button
        tapRow(list, "Building Maintenance");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This service is for problems inside City buildings. Continue?", shadowOf(dialog).getMessage().toString());
        // For a service with only an OK choice, the negative button exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertStartsForm(activity, "401");
    }

    @Test
    public void preselectsTheServiceNamedInTheIntent() {
        ActivityController<ServiceListActivity> controller = open("Graffiti");
        ServiceListActivity activity = controller.get();
        // Preselection happens after a delay that fits within 500 ms of start, so the looper is
        // advanced by that much; "Graffiti" opens the form for id 302.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertStartsForm(activity, "302");
        // only once: coming back to the list does not open it again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A name that matches no service opens the list without starting the form.
        ServiceListActivity unknown = open("No Such Service").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void call311MenuDialsTheCityNumber() {
        // Granting CALL_PHONE up front keeps the menu from requesting permission, so the test
        // reaches the telephony check directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ServiceListActivity activity = open(null).get();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals("Call 311", toolbar.getMenu().findItem(R.id.menu_item_call_311).getTitle().toString());

        // no telephone: says so
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // With the telephony feature off, the menu shows only a toast with the no-telephone
        // message.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_call_311, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.message_no_telephone_available), ShadowToast.getTextOfLatestToast());

        // a phone: asks, then dials 311
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_call_311, 0);
        // With telephony on, a confirmation dialog showing the number comes first; OK then starts
        // ACTION_CALL with a tel: URI for the same number.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call 817-392-1234?", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:817-392-1234", call.getData().toString());
    }

    /** A shorter list set off the UI thread: until its refresh runs, the adapter reads the rows it counts. */
    @Test
    public void servicesAdapterTakesAShorterListFromTheBackground() throws Exception {
        ServicesAdapter adapter = new ServicesAdapter(open(null).get());
        adapter.setServices(Service.all());
        // subList holds only the first service; the get(3) below needs at least four services in
        // Service.all().
        List<Service> one = Service.all().subList(0, 1);
        Thread update = new Thread(() -> adapter.setServices(one));
        update.start();
        update.join();
        // After join the background call has returned, yet position 3 still gives the fourth
        // service, so the old list stays in place.
        assertEquals(Service.all().get(3).getName(), adapter.getItem(3).getName());
        // Idling the main looper applies the pending one-service list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertEquals(one.get(0).getName(), adapter.getItem(0).getName());
    }
}
