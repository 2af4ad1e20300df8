/*
 * Robolectric tests of the map screen reached from the reports list: one marker per report, the
 * report tile shown as the info window, opening a report from it, camera placement, marker hues
 * and the my-location layer. openFromReports builds ReportsActivity for a report view id, taps its
 * map item and builds MapReportsActivity from the intent that was started. mapOf then waits for
 * the GoogleMap, which the fragment only hands out through a callback. Expected markers come from
 * Report queries run after the sync, so they match the data the map was built from.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Report;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports of a report view on a map, opened from the reports screen's map item.
 */
@RunWith(RobolectricTestRunner.class)
public class MapReportsActivityTest {

    private static MapReportsActivity openFromReports(int reportViewId) {
        // Both the reports screen and the map read the synced reports, so the sync must finish
        // before either screen is built.
        HostedSpot.idleUntilSynced();
        // The report view id extra selects which list of reports is shown, and so which reports
        // the map gets.
        Intent reports = new Intent(Spot.instance, ReportsActivity.class).putExtra("com.fenrovan.spot.REPORT_VIEW_ID", reportViewId);
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class, reports).setup().get();
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_map, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MapReportsActivity map = Robolectric.buildActivity(MapReportsActivity.class, intent).setup().get();
        HostedSpot.idleUntil(() -> true);
        return map;
    }

    private static GoogleMap mapOf(MapReportsActivity activity) {
        // A one-element array lets the callback store the map; getMapAsync delivers it later,
        // hence the wait until the slot is filled.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        HostedSpot.idleUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void markerPerReportWithItsTileOpensTheReport() {
        MapReportsActivity activity = openFromReports(R.id.reports_recents);
        assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());
        GoogleMap map = mapOf(activity);

        List<Report> reports = Report.recents();
        assertEquals(reports.size(), map.getMarkers().size());
        Map<String, Marker> markers = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            // Markers are keyed by their title, the report's name; the size check above makes sure
            // no marker is missing or extra.
            markers.put(marker.getTitle(), marker);
        }
        for (Report report : reports) {
            Marker marker = markers.get(report.getName());
            // Positions must match the report's location to within 1e-9 degrees.
            assertEquals(report.getLocation().getLatitude(), marker.getPosition().latitude, 1e-9);
            assertEquals(report.getLocation().getLongitude(), marker.getPosition().longitude, 1e-9);
        }

        // The info window is the report's tile, its status coloured
        Report pothole = Report.find("41001");
        Marker marker = markers.get(pothole.getName());
        View tile = map.showInfoWindow(marker);
        assertEquals(pothole.getName(), ((TextView) tile.findViewById(R.id.report_title)).getText().toString());
        assertEquals(pothole.getDescription(), ((TextView) tile.findViewById(R.id.report_description)).getText().toString());
        CharSequence status = ((TextView) tile.findViewById(R.id.report_status)).getText();
        assertTrue(status.toString(), status.toString().startsWith("  OPENED  Crew scheduled "));
        // Only a span covering the first character is read; its background must be the open-status
        // colour resource.
        BackgroundColorSpan[] spans = ((Spanned) status).getSpans(0, 1, BackgroundColorSpan.class);
        assertEquals(activity.getResources().getColor(R.color.status_open), spans[0].getBackgroundColor());

        // Tapping the info window opens the report
        map.clickInfoWindow(marker);
        Intent show = shadowOf(activity).getNextStartedActivity();
        // The info-window click starts ShowReportActivity, and the report id goes in the REPORT_ID
        // extra.
        assertEquals(ShowReportActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("41001", show.getStringExtra("com.fenrovan.spot.REPORT_ID"));

        // The camera starts on the city, and "my city" brings it back there
        LatLng city = Spot.instance.getDefaultLocation();
        assertEquals(city.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(MapReportsActivity.DEFAULT_ZOOM, map.getCameraPosition().zoom, 0);
        // The camera is moved away first, so the city menu item has to bring it back to the
        // default location and zoom.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(32.7893, -97.3478)));
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_city, 0);
        assertEquals(city.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(city.longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(MapReportsActivity.DEFAULT_ZOOM, map.getCameraPosition().zoom, 0);
        // This test grants no location permission, so the my-location layer stays off; the
        // favorites test grants it and expects the layer on.
        assertFalse("no location permission granted", map.isMyLocationEnabled());
    }

    @Test
    public void favoritesMapShowsOnlyFavoritesAndMyLocationOnceAllowed() {
        // The permissions are granted before the map opens, so the map can enable the my-location
        // layer when it is set up.
        shadowOf(Spot.instance).grantPermissions(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        HostedSpot.idleUntilSynced();
        // One report marked as a favorite, so the favorites view must yield exactly one marker,
        // titled with that report's name.
        ReportsActivityTest.favorite("41002");
        MapReportsActivity activity = openFromReports(R.id.reports_favorites);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle().toString());
        GoogleMap map = mapOf(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals(Report.find("41002").getName(), map.getMarkers().get(0).getTitle());
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void markerHueFollowsTheStatus() {
        HostedSpot.idleUntilSynced();
        // Each of the three synced reports maps to a different hue; the delta is 0 because the
        // hues are exact constants.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, Presenter.getMarkerColor(Report.find("41001")), 0);
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, Presenter.getMarkerColor(Report.find("41002")), 0);
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, Presenter.getMarkerColor(Report.find("41003")), 0);
    }
}
