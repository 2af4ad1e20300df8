/*
 * Robolectric tests of the map screen that sets a report's location, with addresses looked up from
 * the local server. The first test goes from a new-report form with location permissions and a
 * simulated GPS fix: the form shows the fix's address, tapping it opens the map there, panning
 * changes the title, and OK returns coordinates and address that the form then shows. The second
 * test starts the map with starting and current coordinates, then checks a marker drag, the
 * my-city and current-location menu items, and a spot with no known address that falls back to a
 * title built from its coordinates. The helpers get the map, wait for the title, tap menu items by
 * title and check the camera.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting the report's location on the map (EditLocationActivity), addresses from the server. */
@RunWith(RobolectricTestRunner.class)
public class EditLocationActivityTest {

    @Before
    public void sync() {
        // Every test needs the server's synced data before any screen is built.
        HostedSpot.idleUntilSynced();
    }

    /**
     * The map arrives through a callback posted to the main looper; the array lets the lambda hand
     * it out, and idle makes the callback run, leaving null if it never did.
     */
    private static GoogleMap mapOf(EditLocationActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Polls through HostedSpot.idleUntil because the address lookup behind the title completes
     * after the map moves.
     */
    private static void waitForTitle(EditLocationActivity activity, String title) {
        TextView titleView = activity.findViewById(R.id.autoCompleteTextView);
        HostedSpot.idleUntil(() -> title.contentEquals(titleView.getText()));
    }

    /**
     * Finds the item by its visible title rather than its id, taps it, then idles so posted camera
     * moves and lookups start; an unknown title fails by name.
     */
    private static void menu(EditLocationActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Coordinates are allowed 1e-6 degrees of error, and the zoom must equal DEFAULT_ZOOM exactly.
     */
    private static void assertCamera(GoogleMap map, double latitude, double longitude) {
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(EditLocationActivity.DEFAULT_ZOOM, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void theMapSetsTheLocationOfTheForm() {
        // With these granted, the form uses the simulated fix and the map turns on its my-location
        // layer, which is checked further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        Intent formIntent = new Intent(RuntimeEnvironment.getApplication(), NewReportActivity.class).putExtra("service_id", "103");
        NewReportActivity form = Robolectric.buildActivity(NewReportActivity.class, formIntent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.7555);
        fix.setLongitude(-97.3308);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed to the form's LocationManager shadow as if the GPS had reported it.
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The location row is the view of the form's fragment tagged "location".
        TextView location = form.getSupportFragmentManager().findFragmentByTag("location").requireView().findViewById(R.id.value);
        HostedSpot.idleUntil(() -> "400 Main St, Fort Worth, TX 76102".contentEquals(location.getText()));

        // tapping the location opens the map where the device is
        location.performClick();
        // This intent is kept so the result can be delivered to the form against the same request.
        Intent intent = shadowOf(form).getNextStartedActivity();
        EditLocationActivity activity = Robolectric.buildActivity(EditLocationActivity.class, intent).setup().get();
        GoogleMap map = mapOf(activity);
        // The map opens centred on the device's fix.
        assertCamera(map, 32.7555, -97.3308);
        assertTrue(map.isMyLocationEnabled());
        waitForTitle(activity, "400 Main St, Fort Worth, TX 76102");

        // the user pans the map to Houston St, then taps OK
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(32.7486, -97.3296)));
        waitForTitle(activity, "1201 Houston St, Fort Worth, TX 76102");
        menu(activity, "OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The coordinates come back as a latitude and longitude pair.
        assertArrayEquals(new double[]{32.7486, -97.3296}, result.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 1e-6);
        assertEquals("1201 Houston St, Fort Worth, TX 76102", result.getStringExtra(EditLocationActivity.RESULT_ADDRESS));

        // Delivering the result by hand makes the form show the chosen address.
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("1201 Houston St, Fort Worth, TX 76102", location.getText().toString());
    }

    @Test
    public void markerDragsMenusAndTheDevicesGeocoder() {
        // STARTING_COORDINATES places the camera, and CURRENT_COORDINATES is where the
        // current-location item moves it later.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLocationActivity.class)
                .putExtra(EditLocationActivity.STARTING_COORDINATES, new double[]{32.7478, -97.3660})
                .putExtra(EditLocationActivity.CURRENT_COORDINATES, new double[]{32.7893, -97.3478});
        EditLocationActivity activity = Robolectric.buildActivity(EditLocationActivity.class, intent).setup().get();
        GoogleMap map = mapOf(activity);
        assertCamera(map, 32.7478, -97.3660);
        waitForTitle(activity, "3401 W Lancaster Ave, Fort Worth, TX 76107");

        // Calls the drag callback directly with a marker built from options, as if a drag had
        // ended at that point.
        activity.onMarkerDragEnd(new Marker(new MarkerOptions().position(new LatLng(32.7402, -97.3629))));
        waitForTitle(activity, "3220 Botanic Garden Blvd, Fort Worth, TX 76107");

        // After the my-city item only the target is checked, not the zoom.
        menu(activity, activity.getString(R.string.label_my_city));
        assertEquals(32.7555, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-97.3308, map.getCameraPosition().target.longitude, 1e-6);
        waitForTitle(activity, "400 Main St, Fort Worth, TX 76102");

        menu(activity, activity.getString(R.string.label_current_location));
        // The current-location item goes to CURRENT_COORDINATES at the default zoom.
        assertCamera(map, 32.7893, -97.3478);
        waitForTitle(activity, "131 E Exchange Ave, Fort Worth, TX 76164");

        // nowhere the server knows ("INVALID"): the device's Geocoder, which finds nothing either
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(32.70, -97.45)));
        // With no address found, the title falls back to the coordinates written as text.
        waitForTitle(activity, "N32.70 W97.45");
        menu(activity, "OK");
        Intent result = shadowOf(activity).getResultIntent();
        // OK still returns the panned coordinates, with the coordinate text as the address.
        assertArrayEquals(new double[]{32.70, -97.45}, result.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 1e-6);
        assertEquals("N32.70 W97.45", result.getStringExtra(EditLocationActivity.RESULT_ADDRESS));
    }
}
