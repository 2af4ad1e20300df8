/*
 * Lets the user pick a location on a map and hands it back to the calling activity as a result.
 * The caller may pass starting and current coordinates as two-element {latitude, longitude} double
 * arrays, and the map opens at the starting point. Camera moves, marker drags, the two location
 * menu items and a chosen search suggestion each update adjustedCoords and start a reverse-geocode
 * task, whose text fills the title field and adjustedAddress. Search suggestions come from a
 * Places autocomplete request run on the adapter's filter thread, and a chosen suggestion is
 * turned into coordinates by a Place Details request in an AsyncTask. Pressing OK finishes with
 * the adjusted coordinates and any address found.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenrovan.models.resources.RESTException;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.GeoUtils;
import com.fenrovan.util.MenuUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map listener and suggestion-click listener, so the map callbacks, menu handlers
 * and async tasks all read and write the same coordinate and address fields on the main thread.
 */
public class EditLocationActivity extends AppCompatActivity
        implements GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, AdapterView.OnItemClickListener {

    public static final String TAG = "EditLocationActivity";

    /**
     * Intent extra holding the device's current position as a {latitude, longitude} double array;
     * when it is absent, the app's default location is used instead.
     */
    public static final String CURRENT_COORDINATES = "com.fenrovan.spot.CURRENT_COORDINATES";
    /**
     * Intent extra for the point the map opens on, in the same two-element format; it also seeds
     * adjustedCoords, so pressing OK without moving returns this point.
     */
    public static final String STARTING_COORDINATES = "com.fenrovan.spot.STARTING_COORDINATES";
    /**
     * Result extra carrying adjustedCoords as a two-element array, built by doubleArrayFromLatLng.
     */
    public static final String RESULT_COORDINATES = "com.fenrovan.spot.RESULT_COORDINATES";
    /**
     * Result extra with the address text; it is only added when a reverse geocode has produced one
     * for the current coordinates.
     */
    public static final String RESULT_ADDRESS = "com.fenrovan.spot.RESULT_ADDRESS";

    private static final String MARKER_TITLE = "Set Location";
    /**
     * Shown as the initial text of the title field until a reverse-geocoded address replaces it.
     */
    private static final String MARKER_SNIPPET = "Drag map to adjust location";

    /**
     * Zoom level for every camera move that also sets zoom: opening the map, jumping to the
     * current location and jumping to a chosen place.
     */
    public static final int DEFAULT_ZOOM = 18;

    ActionBar actionBar;
    GoogleMap map;
    /**
     * Every use checks for null first, so code that moves the pin still works when no marker is
     * present.
     */
    Marker marker;
    LatLng startingCoords;
    LatLng currentCoords;
    /**
     * The location that OK returns. Camera changes, marker drags, both menu jumps and loaded place
     * details all overwrite it, and the autocomplete filter reads it to bias its search.
     */
    LatLng adjustedCoords = null;
    /**
     * Set by either geocode task and cleared by the menu jumps, so an address from a previous spot
     * is not returned with new coordinates.
     */
    String adjustedAddress = null;

    /**
     * The same view as autoCompView in onCreate: it shows status messages and addresses and also
     * takes the search text.
     */
    private AutoCompleteTextView titleText;

    // Auto complete Google Places
    private static final String AUTOCOMPLETE_TAG = "EditLocationAutocmplt";
    /**
     * The request path is this base, then the request type, then the output format, e.g. base +
     * "/autocomplete" + "/json".
     */
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_PLACE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";
    private static final String MAP_COUNTRY = "us";

    /**
     * Holds the latest suggestion titles and their JSON; onItemClick looks up the chosen
     * prediction here by list position.
     */
    private GooglePlacesAutocompleteAdapter autocompleteAdapter;
    /**
     * Created in LoadSinglePlaceDetails.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog pDialog = null;
    String place_id = null;
    /**
     * Written on the background thread by LoadSinglePlaceDetails.doInBackground and read in its
     * onPostExecute; AsyncTask runs these two in that order. It stays null when the request fails.
     */
    JSONObject place_details = null;

    /**
     * Coordinates are read from the intent before setUpMapIfNeeded, because the map-ready callback
     * centres the camera on startingCoords.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.drawable.branding_logo);
        toolbar.setLogoDescription(R.string.app_name);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setTitle("Set Location");

        // Setup title edit text.
        titleText = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        // Passing the placeholder through setTitleText keeps it from starting an autocomplete
        // request on newer platform versions.
        setTitleText(MARKER_SNIPPET);
        titleText.setTextColor(Color.WHITE);
        titleText.setLines(1);
        // Tapping the field clears the placeholder or address so the user can type a search
        // straight away.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitleText("");
            }
        });

        // Setup map.
        Bundle extras = getIntent().getExtras();
        double[] coordinates = extras.getDoubleArray(STARTING_COORDINATES);
        if (coordinates == null) {
            startingCoords = Spot.instance.getDefaultLocation();
        } else {
            startingCoords = new LatLng(coordinates[0], coordinates[1]);
        }
        // Starting with adjustedCoords equal to the start point means the first reverse geocode
        // and a plain OK both use it.
        adjustedCoords = startingCoords;

        coordinates = extras.getDoubleArray(CURRENT_COORDINATES);
        if (coordinates == null) {
            currentCoords = Spot.instance.getDefaultLocation();
        } else {
            currentCoords = new LatLng(coordinates[0], coordinates[1]);
        }

        // The map arrives asynchronously, so map stays null until onMapReady runs; every use
        // elsewhere checks for null.
        setUpMapIfNeeded();

        AutoCompleteTextView autoCompView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        autocompleteAdapter = new GooglePlacesAutocompleteAdapter(this, R.layout.list_item);
        autoCompView.setAdapter(autocompleteAdapter);
        autoCompView.setOnItemClickListener(this);
        autoCompView.setLines(1);

        // Spot.service decides which geocoder runs first. The app's own service falls back to the
        // device Geocoder when it returns nothing usable.
        if (Spot.service.useSpotGeocoder()) {
           new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    }

    /**
     * Asks for the map again only if none has been delivered yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * The position indexes both the adapter's titles and its JSON predictions, which the filter
     * keeps at the same index, so the JSON holds the place_id of the tapped row.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        String str = (String) adapterView.getItemAtPosition(position);
        JSONObject place = autocompleteAdapter.getItemJson(position);
        try {
            place_id = place.getString("place_id");
            // The details task moves the map and starts a reverse geocode once the place's
            // coordinates arrive.
            new LoadSinglePlaceDetails().execute(place_id);
        }
        catch (JSONException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Error parsing Place Details", ex);
        }
        // Hides the keyboard so the map is visible while the place loads.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } /* onItemClick() */

    /**
     * Produces the {latitude, longitude} layout that onCreate reads back from STARTING_COORDINATES
     * and CURRENT_COORDINATES.
     */
    private double[] doubleArrayFromLatLng(LatLng coordinates) {
        double[] arr = new double[2];
        arr[0] = coordinates.latitude;
        arr[1] = coordinates.longitude;
        return arr;
    }

    /**
     * On API 17 and later, setText with filter set to false changes the text without running the
     * autocomplete filter, so status messages and addresses do not trigger Places requests; older
     * versions use plain setText.
     */
    private void setTitleText(String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleText.setText(title, false);
        } else {
            titleText.setText(title);
        }
    }

    //
    // Inflates the menu and adds the OK action that returns the adjusted location.
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu provides the city and current-location items that
        // onOptionsItemSelected handles; OK is added in code.
        getMenuInflater().inflate(R.menu.activity_map_reports, menu);

        MenuItem item = menu.add("OK");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A non-null adjustedCoords gives RESULT_OK with coordinates and an optional
                // address; otherwise the caller gets RESULT_CANCELED with no data.
                Intent result = new Intent();
                if (adjustedCoords != null) {
                    result.putExtra(RESULT_COORDINATES, doubleArrayFromLatLng(adjustedCoords));
                    if (adjustedAddress != null) {
                        result.putExtra(RESULT_ADDRESS, adjustedAddress);
                    }
                    setResult(Activity.RESULT_OK, result);
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
                finish();
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Set the menu text color from the resources.
        final int color = EditLocationActivity.this.getResources().getColor(R.color.spot_options_menu_text_color);
        MenuUtil.setMenuTextColor(menu, color);

        return true;
    }

    /**
     * Up/home finishes without calling setResult, so the caller receives the platform default of
     * RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_item_city) {
            // Jumps to the app's default location, keeping the current zoom because only the
            // camera target changes.
            adjustedCoords = Spot.instance.getDefaultLocation();
            if (marker != null) {
                marker.setPosition(adjustedCoords);
            }
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(adjustedCoords));
            }
            // Cleared before the lookup so that OK returns no address until the new one arrives.
            adjustedAddress = null;

            if (Spot.service.useSpotGeocoder()) {
               new SpotReverseGeocodeTask().execute(adjustedCoords);
            } else {
                new ReverseGeocodeTask().execute(adjustedCoords);
            }

        } else if (item.getItemId() == R.id.menu_item_current_location) {
            // Uses the current coordinates passed in by the caller when present; otherwise it
            // falls back to the last known fix.
            if (currentCoords != null) {
                adjustedCoords = new LatLng(currentCoords.latitude, currentCoords.longitude);
            } else {
                // Falls back to the last fix of the best enabled provider. Example: with no
                // enabled provider, getBestProvider returns null and coords keeps the adjusted
                // point, or the starting point if adjustedCoords is null.
                Location location = null;
                LocationManager loc_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Criteria crit = new Criteria();
                List<String> providers = loc_manager.getAllProviders();
                List<String> enabled_providers = loc_manager.getProviders(true);
                LatLng coords = (adjustedCoords != null) ? new LatLng(adjustedCoords.latitude, adjustedCoords.longitude)
                            : new LatLng(startingCoords.latitude, startingCoords.longitude);
                String provider = loc_manager.getBestProvider(crit, true);
                if (provider != null) {
                    if ((location = loc_manager.getLastKnownLocation(provider)) != null) {
                        coords = new LatLng(location.getLatitude(), location.getLongitude());
                        Log.v(TAG, "Setting default coordinates to last fix.");
                    }
                }
                adjustedCoords = new LatLng(coords.latitude, coords.longitude);
            }
            if (marker != null) {
                marker.setPosition(startingCoords);
            }

            if (map != null) {
                // Moving the camera also fires onCameraChange, which sets adjustedCoords to the
                // camera target and starts a second lookup.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustedCoords, DEFAULT_ZOOM));
            }
            adjustedAddress = null;

            if (Spot.service.useSpotGeocoder()) {
                new SpotReverseGeocodeTask().execute(adjustedCoords);
            } else {
                new ReverseGeocodeTask().execute(adjustedCoords);
            }
        }
        // Reports every item as handled, including ones not matched above.
        return true;
    }

    /**
     * Guards against asking the fragment for a map again once one has been delivered.
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            // Obtain a MapFragment with a callback when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The map-ready callback runs on the main thread, so it can assign shared
                    // fields and move the camera directly.
                    map = googleMap;
                    if (map != null) {
                        setUpMap();
                    }
                }
            });
        }
    }

    /**
     * Centres on startingCoords at DEFAULT_ZOOM, then attaches the drag and camera listeners that
     * keep adjustedCoords in step with the map.
     */
    private void setUpMap() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingCoords, DEFAULT_ZOOM));

        // The my-location layer needs the fine location permission, so it is enabled only when
        // that permission has already been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.setOnMarkerDragListener(this);
        map.setOnCameraChangeListener(this);
    }

    /**
     * Drag start, drag and drag end only change the title text; adjustedCoords is updated just
     * once, when the pin is dropped.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        setTitleText("Drag the pin to the desired location.");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        SpotLogger.i(TAG, "Location set: " + marker.getPosition());
        setTitleText("Location updated.");
        // The dropped pin position becomes the returned location and is sent off for an address.
        adjustedCoords = marker.getPosition();
        if (Spot.service.useSpotGeocoder()) {
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        setTitleText("Drop the pin at the desired location.");
    }

    /**
     * Runs after each camera change, so panning the map moves the selected point to the screen
     * centre and starts a new address lookup.
     */
    @Override
    public void onCameraChange(CameraPosition camera) {
        SpotLogger.i(TAG, "Location set: " + camera.target.toString());
        adjustedCoords = camera.target;
        double lat = adjustedCoords.latitude;
        double lng = adjustedCoords.longitude;

        if (Spot.service.useSpotGeocoder()) {
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    } /* onCameraChange() */

    // Google search dropdown support
    class GooglePlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {

        /**
         * Entry i here is the "description" of predsJsonArray entry i.
         */
        private ArrayList<String> resultList; // Titles only
        private JSONArray predsJsonArray; // Full results

        public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Shows zero rows until the first filter result has been published.
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            // Returns null for any index past the end instead of throwing.
            return resultList == null ? null : ((resultList.size() > index) ?  resultList.get(index) : null);
        }

        /**
         * Returns null when no results have arrived yet or when the JSON lookup throws.
         */
        public JSONObject getItemJson(int index) {
            try {
                return (predsJsonArray == null) ? null : ((predsJsonArray.length() >= index) ? predsJsonArray.getJSONObject(index) : null);
            }
            catch (JSONException ex) {
                Log.e(AUTOCOMPLETE_TAG, "Cannot retrieve JSON results", ex);
            }
            return null;
        }

        @Override
        public Filter getFilter() {
            // performFiltering runs on a worker thread, so the blocking autocomplete request is
            // done there; publishResults then runs on the main thread to swap in the new lists.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint sends back empty results, which invalidates the list.
                    if (constraint != null) {
                        ArrayList<String> resultList = null; // the adapter's lists change on the UI thread, in publishResults

                        // Retrieve autocomplete results
                        JSONArray preds = autocomplete(constraint.toString(),
                                EditLocationActivity.this.getString(R.string.account_map_country),
                                Double.toString(adjustedCoords.latitude),
                                Double.toString(adjustedCoords.longitude),
                                EditLocationActivity.this.getString(R.string.account_map_key));

                        // Parse Results
                        if (preds != null) {
                            // On a JSON error, the titles parsed so far are kept. Example: if the
                            // first prediction lacks "description", the list is empty, preds
                            // becomes null, and publishing Pair(empty, null) with count 0 clears
                            // the dropdown.
                            try {
                                resultList = new ArrayList<>(preds.length());
                                for (int i = 0; i < preds.length(); i++) {
                                    System.out.println(preds.getJSONObject(i).getString("description"));
                                    System.out.println("============================================================");
                                    resultList.add(preds.getJSONObject(i).getString("description"));
                                }
                            }
                            catch (JSONException ex) {
                                Log.e(AUTOCOMPLETE_TAG, "Cannot process JSON results for description", ex);
                                if (resultList == null || resultList.size() == 0) {
                                    preds = null;
                                }
                            }
                        }
                        // A null list means the request failed; values stays null, so
                        // publishResults keeps the previous lists but still invalidates because
                        // the count is 0.
                        if (resultList != null) {
                            filterResults.values = Pair.create(resultList, preds);
                            filterResults.count = resultList.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Both lists are replaced together from the Pair, so the titles and JSON stay
                    // at matching indices.
                    if (results != null && results.values != null) {
                        Pair<ArrayList<String>, JSONArray> lists = (Pair<ArrayList<String>, JSONArray>) results.values;
                        resultList = lists.first;
                        predsJsonArray = lists.second;
                    }
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        } /* getFilter() */

    } /* GooglePlacesAutocompleteAdapter */

    /**
     * Autocomplete search.
     */
    public static JSONArray autocomplete(String input, String country, String currentLat, String currentLng, String key) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + key);
            sb.append("&components=country:" + country);
            sb.append("&types=geocode");
            sb.append("&location=" + currentLat + "," + currentLng);
            sb.append("&radius=" + "10000");
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the response in chunks of up to 1024 chars until the stream ends.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        }
        catch (MalformedURLException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Error processing Places API URL", ex);
            return null;
        } catch (IOException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Error connecting to Places API", ex);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results and parse
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A response without a "predictions" array throws JSONException here and the method
            // returns null.
            return jsonObj.getJSONArray("predictions");
        }
        catch (JSONException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Cannot process JSON results", ex);
        }
        return null;
    }

    /**
     * Single Place Details
     * */
    class LoadSinglePlaceDetails extends AsyncTask<String, Void, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks the screen while the details load.
            pDialog = new ProgressDialog(EditLocationActivity.this);
            pDialog.setMessage("Loading details...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Fetches the place details JSON
         * */
        @Override
        protected String doInBackground(String... args) {
            String placeId = args[0];
            try {
                // The parsed response goes into the shared place_details field rather than the
                // return value; a failed request leaves it null, and onPostExecute then does
                // nothing.
                place_details = EditLocationActivity.placeDetails(EditLocationActivity.this.getString(R.string.account_places_key), placeId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog and show
         * the data in UI Always use runOnUiThread(new Runnable()) to update UI
         * from background thread, otherwise you will get error
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting the place details
            pDialog.dismiss();
            // updating UI from Background Thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                      if (place_details != null) {
                          // Only "OK" is applied; any other status shows a toast instead. A
                          // missing key throws JSONException, which is logged below and leaves the
                          // location unchanged.
                          String status = place_details.getString("status");
                          if (status.equals("OK")) {
                              JSONObject result = place_details.getJSONObject("result");
                              if (result != null) {
                                  String location_name = result.getString("formatted_address");

                                  JSONObject geoObj = result.getJSONObject("geometry");
                                  if (geoObj != null) {
                                      JSONObject locationObj = geoObj.getJSONObject("location");
                                      if (locationObj != null) {
                                          // getString also returns numeric values as text, which
                                          // are then parsed back into doubles.
                                          String lat = locationObj.getString("lat");
                                          String lng = locationObj.getString("lng");

                                          double lat_d = Double.parseDouble(lat);
                                          double lng_d = Double.parseDouble(lng);

                                          // Replacing startingCoords makes the chosen place the
                                          // new fallback for the current-location menu item.
                                          startingCoords = new LatLng(lat_d, lng_d);
                                          adjustedCoords = new LatLng(lat_d, lng_d);
                                          if (marker != null) {
                                              marker.setPosition(startingCoords);
                                          }

                                          if (map != null) {
                                              map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingCoords, DEFAULT_ZOOM));
                                          }

                                          // Looks up the address of the chosen place's
                                          // coordinates, which then replaces the suggestion text
                                          // in the title field.
                                          if (Spot.service.useSpotGeocoder()) {
                                              new SpotReverseGeocodeTask().execute(adjustedCoords);
                                          } else {
                                              new ReverseGeocodeTask().execute(adjustedCoords);
                                          }
                                      }
                                  }
                              }
                          } else {
                              if (status.equals("ZERO_RESULTS")) {

                              } else if (status.equals("UNKNOWN_ERROR")) {

                              } else if (status.equals("OVER_QUERY_LIMIT")) {

                              } else if (status.equals("REQUEST_DENIED")) {

                              } else if (status.equals("INVALID_REQUEST")) {

                              }
                              // Every non-OK status ends here, showing the status text to the
                              // user.
                              Toast.makeText(EditLocationActivity.this, "Could not load the place's details (" + status + ")", Toast.LENGTH_LONG).show();
                          }
                      }
                    }
                    catch (JSONException ex) {
                        Log.e(AUTOCOMPLETE_TAG, "Cannot process place detail JSON", ex);
                    }
                }
            });
        }
    } /* LoadSinglePlaceDetails() */

    /**
     * Single Place Details
     */
    public static JSONObject placeDetails(String key, String placeId) {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_PLACE_DETAILS + OUT_JSON);
            sb.append("?key=" + key);
            // The place ID is URL-encoded before being added to the query.
            sb.append("&placeid=" + URLEncoder.encode(placeId, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Error processing Place Details API URL", ex);
            return null;
        } catch (IOException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Error connecting to Place Details API", ex);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results and parse
            return new JSONObject(jsonResults.toString());
        } catch (JSONException ex) {
            Log.e(AUTOCOMPLETE_TAG, "Cannot process Place Details JSON results", ex);
        }
        return null;
    }

    /**
     * Device reverse geocoding, run on a background thread because Geocoder blocks. Several tasks
     * can be running while the map moves, and each result is applied when its task finishes.
     */
    class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

        @Override
        protected String doInBackground(LatLng ... coordinates) {
            String addressString = null;
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(EditLocationActivity.this);

            double latitude = coordinates[0].latitude;
            double longitude = coordinates[0].longitude;
            try {
                // Asks for one address at most.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                // When no address is found, the coordinates themselves are formatted as the text.
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    addressString = GeoUtils.addressToString(address);
                } else {
                    addressString = GeoUtils.coordsToString(latitude, longitude);
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Reverse geo failed (IllegalArgumentException): "+ex.getMessage());
            } catch (IOException ex) {
                Log.e(TAG, "Reverse geo failed (IOException): "+ex.getMessage());
            }
            return(addressString);
        } /* doInBackground() */

        @Override
        protected void onPostExecute(String addressString) {
            Log.d("ReverseGeoTsk/EditLoc", "Got reverse geo code address "+addressString);
            if (addressString != null && addressString.length() > 0) {
                // The address is stored only while there are coordinates to return it with; the
                // title is updated in either case.
                if (adjustedCoords != null) {
                    adjustedAddress = addressString;
                }
                setTitleText(addressString);
            }

        } /* onPostExecute() */

    } /* ReverseGeocodeTask */

    /**
     * Reverse geocoding through the app's own report service; each instance fills in its own model
     * Location, and a new task is created for every lookup.
     */
    class SpotReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

        private final com.fenrovan.spot.models.Location locationToReverseGeocode;

        public SpotReverseGeocodeTask() {
            this.locationToReverseGeocode = new com.fenrovan.spot.models.Location();
        }

        @Override
        protected String doInBackground(LatLng ... coordinates) {
            double latitude = coordinates[0].latitude;
            double longitude = coordinates[0].longitude;
            String address = null;

            SpotLogger.i(TAG, String.format("Looking up address for lat=%f / lng=%f", latitude, longitude));
            try {
                locationToReverseGeocode.setCoordinatesByLatLon(latitude, longitude);
                // Blocking service call whose failures are all caught below, leaving address null.
                address = Spot.reportResource.getAddressForLocation(locationToReverseGeocode);
                SpotLogger.i(TAG, String.format("Location (lat=%f / lng=%f) reverse geocoded in edit location to [%s]", latitude, longitude, ((address == null) ? "EMPTY" : address)));
            } catch (SocketTimeoutException ex) {
                // We'll catch the timeout exception and silently let the app proceed.
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Socket Timeout)", ex);
            } catch (HttpHostConnectException ex) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Host Connect Exception)", ex);
            } catch (RESTException ex) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (REST Exception)", ex);
            } catch (Exception ex) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Exception)", ex);
            }
            // A null result here makes onPostExecute fall back to the device Geocoder.
            return(address);
        } /* doInBackground() */

        /**
         * Result of the background task
         * */
        @Override
        protected void onPostExecute(String addressString) {
            Log.d("SpotRvrsGeoTsk/EditLoc", "Got reverse geo code address "+addressString);
            // Null, empty or "INVALID" (in any case) falls back to the device Geocoder, using
            // adjustedCoords as it is now, which may differ from the point that was looked up.
            if (addressString == null || addressString.length() <= 0 || addressString.compareToIgnoreCase("INVALID") == 0) {
                // Fall back to the Android device geocoder
                new ReverseGeocodeTask().execute(adjustedCoords);
            } else {
                // We have an address
                if (adjustedCoords != null) {
                    // Same rule as the device task: the address is stored only when there are
                    // coordinates to return it with.
                    adjustedAddress = addressString;
                }
                setTitleText(addressString);
            } /* if */

        } /* onPostExecute() */

    } /* SpotReverseGeocodeTask */

}
