/*
 * Robolectric tests that fill in the new-report form through its detail fragments, as a user
 * would, and check the report the server stores. start() sends the app's AsyncTasks to a
 * single-thread executor owned by the test. bringTheDelayedSyncForward drains that executor,
 * interrupting the worker while it sleeps, so the delayed sync after a submission runs before the
 * next test. Helpers find each field by its fragment tag, answer the activities the form starts
 * (camera, gallery, contact editor, map) with receiveResult, and press the toolbar's first item to
 * submit, returning its toast. submitted() waits for the form to finish and reads back the single
 * authored report.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.fragments.details.DetailFragment;
import com.fenrovan.spot.fragments.details.LocationDetailFragment;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Service;
import com.fenrovan.util.DateUtils;
import com.google.android.gms.common.ConnectionResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The new report form (NewReportActivity and its detail fragments) filled in the
 * way a user does, and its submission to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewReportActivityTest {

    private ExecutorService tasks;
    private volatile Thread worker;

    @Before
    public void start() {
        HostedSpot.idleUntilSynced();
        // The app's AsyncTasks run one at a time, as on a device, on a thread of this test, so that
        // the sync SpotService delays by 35 s after a submission can be brought forward at the end.
        tasks = Executors.newSingleThreadExecutor(r -> worker = new Thread(r));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Location and camera permissions are granted for every test; the last test denies fine
        // location again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.CAMERA);
    }

    @After
    public void bringTheDelayedSyncForward() throws InterruptedException {
        // shutdown lets queued tasks finish but takes no new ones; awaitTermination then waits for
        // the worker to finish them.
        tasks.shutdown();
        // A 20 s cap: if the worker never ends, the assertion fails the test instead of letting it
        // hang.
        long deadline = System.currentTimeMillis() + 20000;
        while (!tasks.awaitTermination(50, TimeUnit.MILLISECONDS)) {
            assertTrue(System.currentTimeMillis() < deadline);
            // Polled every 50 ms, the worker is interrupted only while it is in a timed wait; a
            // worker that is running or blocked without a timeout is left alone.
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                worker.interrupt(); // the delay's sleep
            }
        }
        // The default executor is restored before the final sync, so no later task is sent to the
        // shut-down executor, which would refuse it.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each test leaves the app synced, and the next test's start() waits on the same
        // condition.
        HostedSpot.idleUntilSynced();
    }

    //region Helpers

    /** Opens the form with the intent ServiceListActivity builds. */
    private static NewReportActivity open(String serviceId) {
        // The service id extra chooses the service, and that service's definition decides which
        // fields the form shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewReportActivity.class).putExtra("service_id", serviceId);
        return Robolectric.buildActivity(NewReportActivity.class, intent).setup().get();
    }

    /** A fix from the LocationManager, which the form falls back on (no Play services here). */
    private static Location locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix carries an accuracy and the current time, as a provider's fix would.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix reaches every listener registered with the shadow LocationManager, so the form
        // must already be open when this is called.
        shadowOf(manager).simulateLocation(fix);
        return fix;
    }

    private static View view(NewReportActivity activity, String field, int id) {
        // Each field is a fragment tagged with its detail name; a missing tag gives a
        // NullPointerException, and requireView throws if the fragment has no view yet.
        return activity.getSupportFragmentManager().findFragmentByTag(field).requireView().findViewById(id);
    }

    private static TextView field(NewReportActivity activity, String field) {
        return (TextView) view(activity, field, R.id.value);
    }

    private static Object value(NewReportActivity activity, String field) {
        // The fragment's value can differ from its shown text: a File for the photo, a Date for a
        // date-time, a location model for the location.
        return ((DetailFragment) activity.getSupportFragmentManager().findFragmentByTag(field)).getValue();
    }

    private static void waitForAddress(NewReportActivity activity, String address) {
        // The address is looked up asynchronously, so this polls until the location field shows
        // the expected text.
        HostedSpot.idleUntil(() -> address.contentEquals(field(activity, "location").getText()));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the callbacks the button posted, such as closing the dialog
        // or starting the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks items of the single or multiple choice dialog the field opens, then its OK button if it has one. */
    private static void choose(View field, int... items) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // shown and laid out
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            shadowOf(dialog).clickOnItem(item);
        }
        // Some choice dialogs are already closed once an item is clicked; OK is pressed only if
        // the dialog is still showing, as in the multiple-choice lists.
        if (dialog.isShowing()) {
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    /** The toolbar's Submit item; returns the toast it gives, if any. */
    private static String submit(NewReportActivity activity) {
        // Earlier toasts are cleared, so a null return means this submission showed no toast, for
        // example when it opened a dialog instead.
        ShadowToast.reset();
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // The Submit item must be the first menu item; it is invoked through its id, as a tap
        // would.
        assertEquals("Submit", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The contact the user enters in EditContactActivity, opened from the contact field. */
    private static void enterContact(NewReportActivity activity, String first, String last, String email, String phone) {
        field(activity, "contact").performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        // Stands for EditContactActivity returning RESULT_OK with the four contact extras; a null
        // argument leaves that extra null.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent()
                .putExtra("com.fenrovan.spot.FIRST_NAME", first).putExtra("com.fenrovan.spot.LAST_NAME", last)
                .putExtra("com.fenrovan.spot.EMAIL", email).putExtra("com.fenrovan.spot.PHONE", phone));
    }

    /** Waits for the submission to succeed; returns the report as the server created it. */
    private static Report submitted(NewReportActivity activity) {
        // The submission runs in the background, and the form finishes once the server has
        // accepted it.
        HostedSpot.idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.message_report_submitted), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Report> mine = Report.authored();
        // Report.authored must hold this submission alone, since each test submits at most one
        // report.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    /** Writes a small JPEG, with a GPS position in its EXIF data if given one; returns its bytes. */
    private static byte[] writeJpeg(File file, double... latLong) throws Exception {
        file.getParentFile().mkdirs();
        // A 64×48 RGB image with a filled rectangle; the file's bytes are read only after the EXIF
        // write, so the later comparison includes the GPS tags.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 32, 24);
        ImageIO.write(image, "jpg", file);
        // Any count of coordinates other than two writes no position.
        if (latLong.length == 2) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setLatLong(latLong[0], latLong[1]);
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] download(String url) throws Exception {
        // Downloads the image from the URL the server reported, for a byte-for-byte comparison
        // with the file that was written.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    //endregion

    @Test
    public void submitsTheReportWithItsCameraPhotoDetailsAndLocation() throws Exception {
        NewReportActivity activity = open("101");
        // The fix is simulated after the form has opened, so its location fragment is already
        // listening.
        locate(32.7555, -97.3308);
        waitForAddress(activity, "400 Main St, Fort Worth, TX 76102");

        // the camera saves the photo into the file the app gives it
        view(activity, "photo", R.id.take_photo_button).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app chooses the camera's output file through EXTRA_OUTPUT; the test writes the JPEG
        // at the matching path under files/photos, then returns RESULT_OK with no data intent.
        File photo = new File(activity.getFilesDir(), "photos/" + output.getLastPathSegment());
        byte[] jpeg = writeJpeg(photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo, value(activity, "photo"));
        assertEquals(View.VISIBLE, view(activity, "photo", R.id.photo_thumbnail).getVisibility());

        field(activity, "description").setText("Deep pothole by the crosswalk");
        // Typed as the text "4", it reaches the server as the integer 4.
        field(activity, "depth_inches").setText("4");
        ((CheckBox) field(activity, "shared")).setChecked(false);

        // Pothole asks to verify the address the device found
        assertNull(submit(activity));
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please confirm that the issue is located at “400 Main St, Fort Worth, TX 76102”.",
                shadowOf(verify).getMessage().toString());
        // Confirming starts the upload, shown by a progress dialog.
        click(verify, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        Report report = submitted(activity);
        assertEquals("101", report.getServiceId());
        assertEquals("Deep pothole by the crosswalk", report.getDescription());
        assertEquals("400 Main St, Fort Worth, TX 76102", report.getLocation().getAddress());
        assertEquals(32.7555, report.getLocation().getLatitude(), 1e-6);
        assertEquals(-97.3308, report.getLocation().getLongitude(), 1e-6);
        JSONObject details = report.getDetails();
        // The size and traffic-lane details were never touched, so these are the values the form
        // started with.
        assertEquals("medium", details.getString("size"));
        assertTrue(details.getBoolean("in_traffic_lane"));
        assertEquals(4, details.getInt("depth_inches"));
        assertFalse(report.getShared());
        // The stored photo must be exactly the file the camera wrote.
        assertArrayEquals(jpeg, download(report.getPhotoList().get(0).getImageUrl()));
    }

    @Test
    public void galleryPhotoPlacesTheReportAndTheAddressCanBeAdjusted() throws Exception {
        NewReportActivity activity = open("201");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("shared")); // not shareable

        // a photo from the gallery, taken at the library: its EXIF position becomes the location
        view(activity, "photo", R.id.choose_photo_button).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A gallery photo in the cache directory, returned to the form as the result's data Uri;
        // its EXIF position is used to place the report.
        File photo = new File(activity.getCacheDir(), "DCIM/IMG_0042.jpg");
        byte[] jpeg = writeJpeg(photo, 32.7548, -97.3338);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(photo, value(activity, "photo"));
        waitForAddress(activity, "500 W 3rd St, Fort Worth, TX 76102");

        // the service requires the reporter's contact
        assertEquals("This service requires your contact information.  Please complete the Reporter section.", submit(activity));
        enterContact(activity, "Dana", "Reyes", "dana.reyes@example.com", "817-555-0100");
        assertEquals("Dana Reyes\ndana.reyes@example.com\n817-555-0100", field(activity, "contact").getText().toString());

        // Adjust opens the map at the photo's position; the place set there is not asked about again
        assertNull(submit(activity));
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(verify).getMessage().toString().contains("“500 W 3rd St, Fort Worth, TX 76102”"));
        // The negative button is the adjust path: it starts EditLocationActivity at the photo's
        // EXIF coordinates.
        click(verify, AlertDialog.BUTTON_NEGATIVE);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditLocationActivity.class.getName(), map.getComponent().getClassName());
        assertArrayEquals(new double[]{32.7548, -97.3338}, map.getDoubleArrayExtra(EditLocationActivity.STARTING_COORDINATES), 1e-6);
        // The map screen returns new coordinates and an address, and the location field takes
        // both.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent()
                .putExtra(EditLocationActivity.RESULT_COORDINATES, new double[]{32.7486, -97.3296})
                .putExtra(EditLocationActivity.RESULT_ADDRESS, "1201 Houston St, Fort Worth, TX 76102"));
        assertEquals("1201 Houston St, Fort Worth, TX 76102", field(activity, "location").getText().toString());
        // The address was set on the map, so no confirmation dialog appears and the upload starts
        // at once.
        submit(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        Report report = submitted(activity);
        assertEquals("201", report.getServiceId());
        // No description was entered; the photo alone satisfies the photo-or-description rule.
        assertNull(report.getDescription());
        assertEquals("1201 Houston St, Fort Worth, TX 76102", report.getLocation().getAddress());
        assertEquals(32.7486, report.getLocation().getLatitude(), 1e-6);
        assertEquals("Dana", report.getContact().getFirstName());
        assertEquals("Reyes", report.getContact().getLastName());
        assertEquals("dana.reyes@example.com", report.getContact().getEmail());
        assertEquals("817-555-0100", report.getContact().getPhone());
        assertFalse(report.getShared());
        // The cart type and collection day were never set in the form, yet both reach the server.
        assertEquals("garbage", report.getDetails().getString("cart_type"));
        assertTrue(report.getDetails().has("collection_day"));
        assertArrayEquals(jpeg, download(report.getPhotoList().get(0).getImageUrl()));
    }

    @Test
    public void validationMessagesUntilTheFormIsComplete() throws Exception {
        NewReportActivity activity = open("102");
        // The checks run in this order: photo or description, then location, then required
        // details, then the contact's e-mail address.
        assertEquals("Photo or description required.", submit(activity));
        field(activity, "description").setText("Signal stuck on red");
        assertEquals("Location required.", submit(activity));
        locate(32.7893, -97.3478);
        waitForAddress(activity, "131 E Exchange Ave, Fort Worth, TX 76164");

        // the required list loses its default value, then gets two
        TextView problem = field(activity, "problem");
        // The required list starts on a default; in this multiple-choice dialog, clicking item 1
        // unticks it and leaves the field empty.
        assertEquals("Flashing red", problem.getText().toString());
        choose(problem, 1);
        assertEquals("", problem.getText().toString());
        assertEquals("Problem is required.", submit(activity));
        // Ticking items 0 and 2 shows their labels joined by ", ".
        choose(problem, 0, 2);
        assertEquals("Dark, Stuck on one color", problem.getText().toString());

        // a contact is optional, but its e-mail address must be one
        enterContact(activity, "Lee", null, "lee@", null);
        assertEquals("Please enter a valid e-mail address in the Reporter section.", submit(activity));
        enterContact(activity, "Lee", null, "lee@example.com", null);
        submit(activity);

        Report report = submitted(activity);
        JSONObject details = report.getDetails();
        // The multiple-choice detail arrives as a JSON object whose values are the chosen values;
        // its keys are not checked, and the values are sorted before comparing.
        JSONObject problems = details.getJSONObject("problem");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < problems.names().length(); i++) {
            values.add(problems.getString(problems.names().getString(i)));
        }
        values.sort(null);
        assertEquals(Arrays.asList("dark", "stuck"), values);
        // The noticed_at detail was never set in the form, yet it is sent.
        assertTrue(details.has("noticed_at"));
        // The shared box was left as it was, and the stored report is shared.
        assertTrue(report.getShared());
        assertEquals("lee@example.com", report.getContact().getEmail());
    }

    @Test
    public void everyDetailKindWithItsDefaultAndTheServersRefusal() throws Exception {
        // a service the server no longer offers, still in the app's cache, with a field of every kind
        JSONObject json = new JSONObject("{'id': '990', 'service_category_id': '1', 'name': 'Every Field', 'position': 9,"
                + " 'active': true, 'place': false, 'shareable': false, 'notice': 'Mind the traffic.',"
                + " 'contact_required_on_submit': false, 'verify_address_on_submit': false, 'detail_definitions': ["
                + " {'name': 'open', 'kind': 'Boolean', 'label': 'Still open', 'default': true},"
                + " {'name': 'seen_at', 'kind': 'DateTime', 'label': 'Seen at', 'default': '2026-12-01T13:00:00Z'},"
                + " {'name': 'count', 'kind': 'Number', 'as': 'integer', 'label': 'Count', 'default': 3},"
                + " {'name': 'size', 'kind': 'SingleValueList', 'label': 'Size', 'values': ['s', 'l'], 'labels': ['Small', 'Large'], 'default': 'l'},"
                + " {'name': 'colors', 'kind': 'MultiValueList', 'label': 'Colors', 'values': ['r', 'g', 'b'], 'labels': ['Red', 'Green', 'Blue'], 'default': ['r', 'b']},"
                + " {'name': 'note', 'kind': 'String', 'label': 'Note', 'default': 'none'},"
                + " {'name': 'source', 'kind': 'String', 'label': 'Source', 'hidden': true, 'default': 'app'}]}");
        // Service.save must report success before the form can open this service.
        assertTrue(Service.save(Spot.serviceResource.fromJSON(new JSONArray().put(json))));

        NewReportActivity activity = open("990");
        List<String> tags = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            tags.add(fragment.getTag());
        }
        // Fixed fields come first (photo, notice, location, description), then the visible details
        // in definition order, then contact. The hidden "source" has no fragment, and there is no
        // "shared" field for this service.
        assertEquals(Arrays.asList("photo", "notice", "location", "description", "open", "seen_at", "count", "size",
                "colors", "note", "contact"), tags);
        assertEquals("Mind the traffic.", ((TextView) activity.getSupportFragmentManager().findFragmentByTag("notice").requireView()).getText().toString());
        assertEquals("Still open", ((TextView) view(activity, "open", R.id.label)).getText().toString());
        assertTrue(((CheckBox) field(activity, "open")).isChecked());
        // The DateTime default is parsed into the fragment's value and shown in the locale's date
        // and time formats.
        Date seen = DateUtils.ISO8601toDate("2026-12-01T13:00:00Z");
        assertEquals(seen, value(activity, "seen_at"));
        assertEquals(DateFormat.getDateFormat(activity).format(seen), ((TextView) view(activity, "seen_at", R.id.date_value)).getText().toString());
        assertEquals(DateFormat.getTimeFormat(activity).format(seen), ((TextView) view(activity, "seen_at", R.id.time_value)).getText().toString());
        assertEquals("3", field(activity, "count").getText().toString());
        assertEquals("Large", field(activity, "size").getText().toString());
        // The multiple-choice default shows the labels of its default values, joined by ", ".
        assertEquals("Red, Blue", field(activity, "colors").getText().toString());
        assertEquals("none", field(activity, "note").getText().toString());
        LinearLayout footer = activity.findViewById(R.id.report_activity_footer_area);
        // The footer's first child carries the new-report footer text resource.
        assertEquals(activity.getString(R.string.account_new_report_footer_text), ((TextView) footer.getChildAt(0)).getText().toString());

        // submitted: the server refuses it, the form stays with the message
        // a place the server has no address for ("INVALID"): the device's Geocoder, which finds none either
        field(activity, "description").setText("Everything at once");
        locate(32.70, -97.45);
        // With no address found, the field shows the coordinates: latitude 32.70 becomes N32.70
        // and longitude -97.45 becomes W97.45.
        waitForAddress(activity, "N32.70 W97.45");
        submit(activity);
        // The refusal comes from the background upload, so this waits for its toast; the message
        // ends with the HTTP reason phrase for status 422.
        HostedSpot.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not submit the report. Unprocessable Entity", ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed, the form stays open, and no authored report is stored.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(Report.authored().isEmpty());
    }

    @Test
    public void placeServiceTakesBuildingFloorAndSpace() throws Exception {
        NewReportActivity activity = open("401");
        // For this service the location fragment shows building, floor and space pickers.
        TextView building = (TextView) view(activity, "location", R.id.building_value);
        TextView floor = (TextView) view(activity, "location", R.id.floor_value);
        TextView space = (TextView) view(activity, "location", R.id.space_value);
        assertEquals("Building", ((TextView) view(activity, "location", R.id.building_label)).getText().toString());
        field(activity, "description").setText("Leaking faucet");
        choose(field(activity, "issue"), 0);
        assertEquals("Water leak", field(activity, "issue").getText().toString());
        // Without a place chosen, the location message also asks for building, floor and space.
        assertEquals("Location required.  Please select a building, floor and space.", submit(activity));

        // Items are picked by index in each picker's list: building 1, floor 1, space 0.
        choose(building, 1);
        choose(floor, 1);
        choose(space, 0);
        assertEquals(Arrays.asList("Central Library", "Main Level", "Reading Room"),
                Arrays.asList(building.getText().toString(), floor.getText().toString(), space.getText().toString()));
        // another building clears the floor and space
        choose(building, 0);
        assertEquals("City Hall", building.getText().toString());
        assertEquals("", floor.getText().toString() + space.getText());
        choose(floor, 1);
        choose(space, 0);
        assertEquals("Council Chamber", space.getText().toString());
        submit(activity);

        // The address, position and the four codes (property, building, floor, space) come from
        // the chosen place, since no device fix was given in this test.
        com.fenrovan.spot.models.Location location = submitted(activity).getLocation();
        assertEquals("100 Fort Worth Trail, Fort Worth, TX 76102", location.getAddress());
        assertEquals(32.7617, location.getLatitude(), 1e-6);
        assertEquals(Arrays.asList("FWDT", "CH", "02", "201"), Arrays.asList(location.getPropertyCode(),
                location.getBuildingCode(), location.getFloorCode(), location.getSpaceCode()));
    }

    @Test
    public void aCancelledChoiceAndTheSameFixAgainChangeNothing() {
        NewReportActivity activity = open("102");
        TextView problem = field(activity, "problem");
        problem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is clicked and then the dialog is cancelled, so the choice is dropped;
        // choose(problem) with no items only reopens the dialog and presses OK, leaving the
        // default.
        shadowOf(dialog).clickOnItem(2);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        choose(problem);
        assertEquals("Flashing red", problem.getText().toString());

        Location fix = locate(32.7893, -97.3478);
        waitForAddress(activity, "131 E Exchange Ave, Fort Worth, TX 76164");
        ((LocationDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("location")).onLocationChanged(fix);
        assertEquals("131 E Exchange Ave, Fort Worth, TX 76164",
                ((com.fenrovan.spot.models.Location) value(activity, "location")).getAddress());
    }

    @Test
    public void withoutTheLocationPermissionNoUpdatesAreAskedUntilItIsGranted() {
        // Only fine location is denied; coarse location stays granted from start().
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<NewReportActivity> form = Robolectric.buildActivity(NewReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewReportActivity.class).putExtra("service_id", "102")).setup();
        LocationManager manager = (LocationManager) form.get().getSystemService(Context.LOCATION_SERVICE);
        ((LocationDetailFragment) form.get().getSupportFragmentManager().findFragmentByTag("location"))
                .onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_INVALID));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty()); // on a device: a SecurityException
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the permission is granted, pause and resume make the fragment ask again, and it
        // registers exactly one listener.
        form.pause().resume();
        HostedSpot.idleUntil(() -> shadowOf(manager).getLocationUpdateListeners().size() == 1);
    }
}
