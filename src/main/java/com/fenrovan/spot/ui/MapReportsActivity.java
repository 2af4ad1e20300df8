/*
 * Plots the reports of one report view on a Google map, one marker per report, and opens a
 * report's detail screen when its info window is tapped. onCreate takes the view id from the
 * intent, defaulting to recents, sets the title, loads the reports and requests the map. setUpMap
 * then adds the markers, recording each in markerReports so the info-window adapter and click
 * handler can find the report behind a marker. After the camera is placed on the app's default
 * location, location permissions are requested, and if they are granted the my-location layer is
 * turned on.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.Report;
import com.fenrovan.util.MenuUtil;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapReportsActivity extends AppCompatActivity implements GoogleMap.OnInfoWindowClickListener {

  public static final String TAG = "MapReportsActivity";
  /**
   * Zoom used for the first camera placement; the city menu item later recenters without changing
   * zoom.
   */
  public static final int DEFAULT_ZOOM = 16;

  private GoogleMap map;
  List<Report> reports;
  /**
   * Filled in setUpMap and only read afterwards; markers are the keys so a tapped marker can be
   * mapped back to its report.
   */
  Map<Marker, Report> markerReports = new HashMap<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map_reports);

    Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
    int viewId = R.id.reports_recents;
    if (extras != null) {
      // A bundle that exists but lacks this key gives 0 from getInt rather than the recents id.
      viewId = extras.getInt(SpotConstants.REPORT_VIEW_ID);
    }
    Toolbar myToolbar = findViewById(R.id.my_toolbar);
    myToolbar.setLogo(R.drawable.branding_logo);
    myToolbar.setLogoDescription(R.string.app_name);
    setSupportActionBar(myToolbar);


    final ActionBar ab = getSupportActionBar();
    ab.setDisplayShowTitleEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayUseLogoEnabled(false);
    ab.setTitle(Presenter.getReportViewName(this, viewId));

    // Loaded before the map is requested, so reports is already set when onMapReady calls
    // setUpMap.
    reports = Report.byViewId(viewId);

    setUpMapIfNeeded();
  }

  @Override
  protected void onResume() {
    super.onResume();
    setUpMapIfNeeded();
  }

  /**
   * Runs from both onCreate and onResume, and while map is still null each call requests the map
   * again; the null check inside onMapReady lets only the first callback store the map and add
   * markers.
   */
  private void setUpMapIfNeeded() {
    if (map == null) {
      SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
          .findFragmentById(R.id.map);
      mapFrag.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
          if (MapReportsActivity.this.map == null) {
            MapReportsActivity.this.map = map;
            MapReportsActivity.this.setUpMap();
          }
        }
      });
      if (map != null) {
        setUpMap();
      }
    }
  }

  private void setUpMap() {
    // Add a marker for each report
    for (Report report : reports) {
      LatLng location =
          new LatLng(report.getLocation().getLatitude(),
                     report.getLocation().getLongitude());
      Marker marker = map.addMarker(new MarkerOptions()
                            .position(location)
                            .title(report.getName())
                            .draggable(false)
                            .snippet(report.getDescription())
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                Presenter.getMarkerColor(report))));
      markerReports.put(marker, report);
    }
    map.setInfoWindowAdapter(new ReportInfoWindowAdapter());
    // The camera starts on the app's default location, not on the markers.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(Spot.instance.getDefaultLocation(), DEFAULT_ZOOM));
    map.setOnInfoWindowClickListener(this);
    // Called here rather than in onCreate because onAccepted uses map, which is set by this point.
    checkForPermissions();
  }

  private void moveToDefaultLocation() {
    if (map != null) {
      // newLatLng keeps whatever zoom the user has chosen.
      map.moveCamera(CameraUpdateFactory.newLatLng(Spot.instance.getDefaultLocation()));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_map_reports, menu);
    // Hackaroni...
    MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == R.id.menu_item_city) {
      moveToDefaultLocation();
    }
    return true;
  }

  /**
   * Asks for all three permissions at once; denial only logs each refused permission, with
   * permanent refusals logged separately, and the map still works without the my-location layer.
   */
  void checkForPermissions() {
    RuntimePermission.askPermission(this,
                                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, // @hack
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
        .ask(new PermissionListener() {
          @Override public void onAccepted(RuntimePermission runtimePermission, List<String> successPermissions) {
            Log.i(TAG, TAG + " all permissions granted");
            map.setMyLocationEnabled(true);
          }
          @Override public void onDenied(RuntimePermission runtimePermission, List<String> deniedPermissions, List<String> foreverDeniedPermissions) {
            for (String perm : deniedPermissions) {
              Log.w(TAG, TAG + " permission denied: " + perm);
            }
            for (String perm : foreverDeniedPermissions) {
              Log.w(TAG, TAG + " permission FOREVER denied: " + perm);
            }
          }
        });
  }

  @Override public void onInfoWindowClick(Marker marker) {
    // Looks up the report behind the tapped marker in markerReports.
    Presenter.presentShowReportActivity(this, markerReports.get(marker));
  }

  class ReportInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View contents;

    ReportInfoWindowAdapter() {
      // One view is inflated per adapter and reused for every marker, being re-rendered on each
      // call.
      contents = getLayoutInflater().inflate(R.layout.fragment_report_tile, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
      // Returning null keeps the default window frame and uses getInfoContents for its inside.
      return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
      render(marker, contents);
      return contents;
    }

    private void render(Marker marker, View view) {
      ReportTileHolder holder = new ReportTileHolder(view, false);
      // A marker with no entry in markerReports gets a logged warning instead of a filled tile.
      Report report = markerReports.get(marker);
      if (report != null) {
        holder.setReport(report);
      } else {
        SpotLogger.w(TAG, "Couldn't find report for marker!");
      }
    }
  }

}
