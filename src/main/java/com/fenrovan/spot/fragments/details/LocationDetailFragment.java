/*
 * Shows and edits one location detail on a report form, in one of two modes set by the "is_place"
 * argument: a building, floor and space picker that reads and writes the shared Spot.place
 * selection, or a single address field filled from device location. In address mode, fixes come
 * from the Google Play fused location client, which is connected in onStart and onResume and
 * disconnected in onPause, or from the platform LocationManager after a failed connection. Each
 * fix goes through setValue, which starts reverse geocoding when the fix is accurate enough.
 * Lookups run on background tasks that try the Spot service first when it is configured and fall
 * back to the platform Geocoder. A result is applied only if the value has not moved more than
 * locationMaxJitter in the meantime. Once the user picks a point, setAdjustedlocation stops
 * updates so later fixes cannot overwrite it.
 */
package com.fenrovan.spot.fragments.details;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovan.models.resources.RESTException;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.spot.models.Location;
import com.fenrovan.spot.ui.EditLocationActivity;
import com.fenrovan.spot.ui.NewReportActivity;
import com.fenrovan.util.GeoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Implements both the platform and the Play services LocationListener; both declare
 * onLocationChanged(android.location.Location), so one method handles fixes from either source.
 */
public class LocationDetailFragment extends DetailFragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    private static final String TAG = "LocationDetailFragment";

    /**
     * Request code for EditLocationActivity; because startActivityForResult is called on the host
     * activity, the result goes to the activity's onActivityResult, not to this fragment's.
     */
    public static final int EDIT_LOCATION = 3001;

    /**
     * Platform location manager; reset to null in every onCreateView and set only by
     * createLocationManager, so the calls that use it check for null first.
     */
    LocationManager locationManager;

    /**
     * Fallback start point for the edit screen as {latitude, longitude}; taken from the arguments
     * or replaced by the last known platform fix in createLocationManager.
     */
    double[] defaultCoordinates;
    /**
     * Current value in address mode; null until a fix, a restore or a user pick. setValue replaces
     * it with a new object rather than moving it, and pending lookups compare their coordinates
     * against it.
     */
    Location value;
    /**
     * Set in onCreateView from the provider check; onConnected requests fused updates only while
     * this is true. If the check throws, the previous value is kept.
     */
    boolean locationEnabled = false;
    /**
     * Once true, onLocationChanged and startLocationUpdating ignore device fixes; it is saved and
     * restored through the "location_adjusted" key.
     */
    boolean locationAdjusted = false; // has the location been re-adjusted from initial value?
    /**
     * Largest reported accuracy radius for which a fix is reverse geocoded; createLocationManager
     * overwrites it from a string resource, so 40 applies only while the fused client supplies
     * fixes.
     */
    double locationAccuracy = 40;   // in meters
    AsyncTask<double[], Void, String> reverseGeocodeTask;
    AsyncTask<double[], Void, String> spotReverseGeocodeTask;
    /**
     * Tolerance for isLocationUnchanged on each axis: latitude 47.600000 against 47.600008 differs
     * by 0.000008, which is at most 0.00001, so the two count as the same point.
     */
    double locationMaxJitter = 0.00001; // in degrees (about 1m at equator)
    private GoogleApiClient mGoogleApiClient;
    /**
     * Chooses the picker layout over the address field; restored from "is_place" by getValueArgs.
     */
    private boolean isPlace = false;
    /**
     * Pending choices from the single-choice dialog; written when an item is tapped, committed to
     * Spot.place on OK, and cleared on OK or on cancel.
     */
    private String selectedBuilding = null;
    private String selectedFloor = null;
    private String selectedSpace = null;
    /**
     * Stays null in place mode, so updateLabel and both geocode tasks check it before writing
     * text.
     */
    TextView valueView = null;
    TextView buildingLabel = null;
    TextView buildingView = null;
    TextView floorLabel = null;
    TextView floorView = null;
    TextView spaceLabel = null;
    TextView spaceView = null;

    /**
     * Stores the definition, default coordinates and mode in the arguments bundle; getArguments is
     * used right after putDefinitionArgs, which has to leave a bundle in place.
     */
    public static LocationDetailFragment newInstance(DetailDefinition definition,
                                                     double[] defaultCoordinates,
                                                     boolean isPlace) {
        LocationDetailFragment fragment = new LocationDetailFragment();
        fragment.putDefinitionArgs(definition);
        fragment.getArguments().putDoubleArray("default_coordinates", defaultCoordinates);
        fragment.getArguments().putBoolean("is_place", isPlace);
        return fragment;
    }

    /**
     * In place mode the answer is the shared Spot.place selection, not the value field.
     */
    @Override
    public Location getValue() {
        if ( isPlace ) {
            return Spot.place.getSelectedLocation();
        }
        return value;
    }

    /**
     * Handles reverse-geocode broadcasts. A non-empty address is stored only if its coordinates
     * still match the value; isLocationUnchanged is false when value is null, so setAddress runs
     * only on a present value.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(SpotConstants.LOCATION_REVERSE_GEOCODED) ) {
                boolean success = intent.getBooleanExtra(SpotConstants.SUCCESS, false);
                boolean needsGeoCode = true;
                String reversedGeo = null;
                double lat = 0.0, lng = 0.0;
                if ( success ) {
                    reversedGeo = intent.getStringExtra(SpotConstants.REVERSE_GEOCODED_ADDRESS);
                    lat = intent.getDoubleExtra(SpotConstants.REVERSE_GEOCODED_LOCATION_LAT, 0.0);
                    lng = intent.getDoubleExtra(SpotConstants.REVERSE_GEOCODED_LOCATION_LNG, 0.0);
                    if ( reversedGeo != null && reversedGeo.length() > 0 ) {
                        needsGeoCode = false;
                        if ( isLocationUnchanged(lat, lng) ) {
                            value.setAddress(reversedGeo);
                        }
                    }
                }
                // The platform geocoder is tried only for a successful broadcast with an empty
                // address. A failed broadcast leaves lat and lng at 0.0, and a coordinate of
                // exactly 0.0 is treated as absent, so no lookup starts.
                if ( needsGeoCode && lat != 0.0 && lng != 0.0 ) {
                    new ReverseGeocodeTask().execute(new double[]{lat, lng});
                }
            }
        }
    };

    /**
     * Saves coordinates as a two-element array plus any address. The default coordinates and mode
     * are written only when value is non-null, while locationAdjusted is always written.
     */
    protected void putValueArgs(Bundle args, Location value) {
        Log.v(TAG, "Putting value args");
        if ( value != null ) {
            args.putDoubleArray("value_coordinates",
                    new double[]{value.getLatitude(), value.getLongitude()});
            if ( value.getAddress() != null ) {
                args.putString("value_address", value.getAddress());
            }
            args.putDoubleArray("default_coordinates", defaultCoordinates);
            args.putBoolean("is_place", isPlace);
        }
        args.putBoolean("location_adjusted", locationAdjusted);
    }

    /**
     * Rebuilds the value from a bundle written by putValueArgs, reading the same keys, and
     * restores the default coordinates, the adjusted flag and the mode when present.
     */
    @Override
    protected void getValueArgs(Bundle args) {
        Log.v(TAG, "Getting value args");
        boolean hasLocation = false;
        boolean hasAddress = false;
        double[] valueCoordinates = null;
        if ( args.containsKey("value_coordinates") ) {
            hasLocation = true;
            value = new Location();
            valueCoordinates = args.getDoubleArray("value_coordinates");
            value.setCoordinatesByLatLon(valueCoordinates[0], valueCoordinates[1]);
            if ( args.containsKey("value_address") ) {
                value.setAddress(args.getString("value_address"));
                hasAddress = value.getAddress() != null && value.getAddress().length() > 0;
            }
        }
        if (args.containsKey("default_coordinates")) {
            defaultCoordinates = args.getDoubleArray("default_coordinates");
        }
        if (args.containsKey("location_adjusted")) {
            locationAdjusted = args.getBoolean("location_adjusted");
        }
        if ( args.containsKey("is_place") ) {
            isPlace = args.getBoolean("is_place");
        }
        // A restored point with a missing or empty address gets a fresh lookup, through the Spot
        // service when the service asks for it, otherwise through the platform Geocoder.
        if ( hasLocation && !hasAddress ) {
            if (Spot.service.useSpotGeocoder()){
                new SpotReverseGeocodeTask().execute(valueCoordinates);
            } else {
                new ReverseGeocodeTask().execute(valueCoordinates);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes under the same keys getValueArgs reads, so a recreated fragment gets its point,
        // address and adjusted flag back.
        putValueArgs(outState, value);
    }

    /**
     * Does nothing in place mode. A known address is shown as text; otherwise a hint shows the
     * coordinates while a lookup is pending, and with no value both text and hint are cleared.
     */
    protected void updateLabel() {
        if ( !isPlace && valueView != null ) {
            if ( value == null ) {
                valueView.setText(null);
                valueView.setHint(null);
            } else if ( value.getAddress() != null ) {
                valueView.setText(value.getAddress());
            } else {
                valueView.setHint(String.format("Getting address for %s",
                        GeoUtils.coordsToString(value.getLatitude(), value.getLongitude())));
            }
        }
    }

    /**
     * Sets 12dp side margins and a 6dp bottom margin on the label, only on platform versions older
     * than Honeycomb.
     */
    private void setupPlaceLabel(final TextView label) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(getDIPs(12), 0, getDIPs(12), getDIPs(6));
            label.setLayoutParams(params);
        }
    }

    /**
     * The view's tag ("building", "floor" or "space") selects which list and current name the
     * dialog uses. All three lists are read when the dialog opens, so the item listener indexes
     * the same array that is shown.
     */
    private void setupPlaceValue(final TextView placeField) {
        placeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String tag = (String) view.getTag();
                final String[] buildingSelectionStrings = Spot.place.buildingArray();
                final String[] floorSelectionStrings = Spot.place.floorArrayForSelectedBuilding();
                final String[] spaceSelectionStrings = Spot.place.spaceArrayForSelectedBuildingAndFloor();
                String[] selectionStrings;
                String currentValue = null;
                int selectedValue = -1;
                int i;
                if ( tag.equalsIgnoreCase("building") ) {
                    currentValue = Spot.place.getBuildingName();
                    selectionStrings = buildingSelectionStrings;
                } else if ( tag.equalsIgnoreCase("floor") ) {
                    currentValue = Spot.place.getFloorName();
                    selectionStrings = floorSelectionStrings;
                } else if ( tag.equalsIgnoreCase("space") ) {
                    currentValue = Spot.place.getSpaceName();
                    selectionStrings = spaceSelectionStrings;
                } else {
                    return;
                }
                // A null list for the tapped field means no dialog opens.
                if ( selectionStrings == null ) {
                    return;
                }

                // Preselects the entry that matches the current name ignoring case; -1 leaves no
                // item checked.
                if ( currentValue != null ) {
                    for (i = 0; i < selectionStrings.length; i++) {
                        if (currentValue.equalsIgnoreCase(selectionStrings[i])) {
                            selectedValue = i;
                            break;
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Tapping an item only records the pending choice; Spot.place changes only when OK
                // is pressed.
                builder.setSingleChoiceItems(selectionStrings, selectedValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        Log.v("LocationDetailFrag:SVL", "onClick");
                        if ( tag.equalsIgnoreCase("building") ) {
                            selectedBuilding = buildingSelectionStrings[selection];
                        } else if ( tag.equalsIgnoreCase("floor") ) {
                            selectedFloor = floorSelectionStrings[selection];
                        } else if ( tag.equalsIgnoreCase("space") ) {
                            selectedSpace = spaceSelectionStrings[selection];
                        }
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.v("LocationDetailFrag:SVL", "onDialogClick");
                        // A choice is committed only if it differs, ignoring case, from the stored
                        // name. A new building blanks the floor and space fields on screen, and a
                        // new floor blanks the space field.
                        if ( tag.equalsIgnoreCase("building") && selectedBuilding != null ) {
                            if ( Spot.place.getBuildingName() == null || !Spot.place.getBuildingName().equalsIgnoreCase(selectedBuilding) ) {
                                Spot.place.setBuildingName(selectedBuilding);
                                buildingView.setText(selectedBuilding);
                                floorView.setText(null);
                                spaceView.setText(null);
                            }
                            selectedBuilding = null;
                        } else if ( tag.equalsIgnoreCase("floor") && selectedFloor != null) {
                            if ( Spot.place.getFloorName() == null || !Spot.place.getFloorName().equalsIgnoreCase(selectedFloor) ) {
                                Spot.place.setFloorName(selectedFloor);
                                floorView.setText(selectedFloor);
                                spaceView.setText(null);
                            }
                            selectedFloor = null;
                        } else if ( tag.equalsIgnoreCase("space") && selectedSpace != null) {
                            if ( Spot.place.getSpaceName() == null || !Spot.place.getSpaceName().equalsIgnoreCase(selectedSpace) ) {
                                Spot.place.setSpaceName(selectedSpace);
                                spaceView.setText(selectedSpace);
                            }
                            selectedSpace = null;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.v("LocationDetailFrag:SVL", "onDialogCancel");
                        // Cancelling drops all three pending choices, so a later OK on another
                        // field cannot commit a stale pick.
                        selectedBuilding = selectedFloor = selectedSpace = null;
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * False when there is no value; otherwise true only if both latitude and longitude are within
     * locationMaxJitter of the value.
     */
    private boolean isLocationUnchanged(double lat, double lng) {
        return value != null && (
                Math.abs(value.getLatitude() - lat) <= locationMaxJitter &&
                Math.abs(value.getLongitude() - lng) <= locationMaxJitter);
    }

    /**
     * Keeps the current value when the point is within jitter, it already has a non-empty address,
     * and the new address is empty or equal ignoring case. Example: value (10.0, 20.0) with
     * address "A" and a fix at (10.000005, 20.0) with no address returns here and keeps "A". In
     * every other case the value is replaced.
     */
    protected void setValue(double[] coordinates, String address, Boolean startReversegeocoding) {
        if ( isLocationUnchanged(coordinates[0], coordinates[1])) {
            if ( value != null && value.getAddress() != null && value.getAddress().length() > 0 ) {
                if ( address == null || address.length() == 0 || address.compareToIgnoreCase(value.getAddress()) == 0 ) {
                    return;
                }
            }
        }
        value = new Location();
        value.setCoordinatesByLatLon(coordinates[0], coordinates[1]);
        if ( address != null ) {
            value.setAddress(address);
        } else if ( startReversegeocoding ) {
            if (Spot.service.useSpotGeocoder()) {
                new SpotReverseGeocodeTask().execute(coordinates);
            } else {
                new ReverseGeocodeTask().execute(coordinates);
            }
            // Returns before updateLabel; the lookup task writes the label text when it finishes.
            return;
        }
        updateLabel();
    }

    /**
     * Acts only after the user has adjusted the location, and removes fused updates only while the
     * client is connected and has this fragment registered.
     */
    private void stopLocationUpdatesIfStarted(){
        if (locationAdjusted && mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (locationAdjusted && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // After choosing the layout by mode, this checks whether location providers are on and
        // builds the Play services client; the client is connected later, in onStart and onResume.
        super.onCreateView(inflater, container, savedInstanceState);
 
        View view;

        if ( isPlace ) {
            // Place
            view = inflater.inflate(R.layout.fragment_detail_location_place, container, false);

            String placeValue = Spot.place.getBuildingName();
            buildingLabel = (TextView) view.findViewById(R.id.building_label);
            buildingLabel.setText(getString(R.string.label_place_building));
            setupPlaceLabel(buildingLabel);
            buildingView = (TextView) view.findViewById(R.id.building_value);
            buildingView.setText(placeValue);
            buildingView.setTag("building");
            setupPlaceValue(buildingView);

            placeValue = Spot.place.getFloorName();
            floorLabel = (TextView) view.findViewById(R.id.floor_label);
            floorLabel.setText(getString(R.string.label_place_floor));
            setupPlaceLabel(floorLabel);
            floorView = (TextView) view.findViewById(R.id.floor_value);
            floorView.setText(placeValue);
            floorView.setTag("floor");
            setupPlaceValue(floorView);

            placeValue = Spot.place.getSpaceName();
            spaceLabel = (TextView) view.findViewById(R.id.space_label);
            spaceLabel.setText(getString(R.string.label_place_space));
            setupPlaceLabel(spaceLabel);
            spaceView = (TextView) view.findViewById(R.id.space_value);
            spaceView.setText(placeValue);
            spaceView.setTag("space");
            setupPlaceValue(spaceView);

        } else {
            view = inflater.inflate(R.layout.fragment_detail_spinner, container, false);

            initLabel(view);

            valueView = (TextView) view.findViewById(R.id.value);
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLocationEdit();
                }
            });
            updateLabel();
        }

	    // Cleared so a recreated view never reuses a client or manager from an earlier view.
	    mGoogleApiClient = null;
	    locationManager = null;
        try {
            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Location counts as off only when both the GPS and network providers are disabled; a
            // null manager counts as on.
            if ( lm != null && (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) &&
                    (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ){
                locationEnabled = false;
                Toast.makeText(getActivity(), "Enable location services for easier setting of location", Toast.LENGTH_SHORT)
                        .show();
            } else {
                locationEnabled = true;
            }
        } catch ( Exception ex ) {
            Log.e(TAG, String.format("Failed to figure out if location is enabled: %s", ex));
        }

        // The host has to be a NewReportActivity, or this cast throws ClassCastException.
        NewReportActivity activity = (NewReportActivity) getActivity();


        mGoogleApiClient = new GoogleApiClient.Builder(activity)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        if ( mGoogleApiClient == null){
            //Create the LocationManager if Google Play is not supported
            this.createLocationManager();
        }
        return view;
    }

    /**
     * The start point is the current value if there is one, otherwise a copy of
     * defaultCoordinates. The clone keeps the writes to indices 0 and 1 from changing the stored
     * default. The last fused fix, when one exists, is attached as the current position.
     */
    public void startLocationEdit() {
        Intent intent = new Intent(getActivity(), EditLocationActivity.class);
        double[] startingCoordinates = defaultCoordinates == null ? null : defaultCoordinates.clone();
        if ( value != null ) {
            if ( startingCoordinates == null ) {
                startingCoordinates = new double[]{value.getLatitude(), value.getLongitude()};
            } else {
                startingCoordinates[0] = value.getLatitude();
                startingCoordinates[1] = value.getLongitude();
            }
        }
        intent.putExtra(EditLocationActivity.STARTING_COORDINATES,
                startingCoordinates);
        android.location.Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null){
            intent.putExtra(EditLocationActivity.CURRENT_COORDINATES,
                    new double[]{location.getLatitude(), location.getLongitude()});
        }
        getActivity().startActivityForResult(intent, EDIT_LOCATION);
    }

    /**
     * Reads the accuracy threshold from a string resource, which has to parse as a double, and
     * gets the platform manager. When there is no value yet, it seeds defaultCoordinates from the
     * last known fix of the best enabled provider.
     */
    private void createLocationManager(){

        Log.v(TAG, "createLocationManager called");

        locationAccuracy = Double.parseDouble(getString(R.string.setting_location_accuracy));

        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        locationManager.getAllProviders();
        locationManager.getProviders(true);
        Criteria crit = new Criteria();
        String bestAvailable = locationManager.getBestProvider(crit, true);
        if ( value == null && bestAvailable != null ) {
            android.location.Location loc = locationManager.getLastKnownLocation(bestAvailable);
            if (loc != null) {
                defaultCoordinates = new double[]{loc.getLatitude(), loc.getLongitude()};
                Log.v(TAG, "Setting default coordinates to last fix.");
            }
        }
    }

    /**
     * Requests platform updates from the best enabled provider, using a minimum time from an
     * integer resource and a 1 meter minimum distance, and only while value is null. A restored or
     * already set value means no platform updates are requested.
     */
    private void startLocationManager(){

        Log.v(TAG, "startLocationManager called");
        if ( locationManager != null) {

            Log.v(TAG, "startLocationManager - locationManager NOT NULL");

            Criteria crit = new Criteria();
            String bestAvailable = locationManager.getBestProvider(crit, true);
            if (value == null && bestAvailable != null) {

                Log.v(TAG, "startLocationManager - locationManager calling requestLocationUpdates");
                locationManager.requestLocationUpdates(bestAvailable,
                        getResources().getInteger(R.integer.setting_min_location_updates), 1, this);
            }
        }
    }

    /**
     * Does nothing once the user has adjusted the location. Otherwise it connects an idle fused
     * client and starts the platform manager, which is a no-op while the manager is null.
     */
    private void startLocationUpdating() {
        if (!locationAdjusted) {
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            this.startLocationManager();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "-- Requesting location updates.");
        // Together with onPause, this limits location updates to the time the fragment is in the
        // foreground.
        startLocationUpdating();
    }

    @Override
    public void onStart() {
        Log.v(TAG, "-- onStart called");
        super.onStart();

        // Guarded so a client that is already connecting or connected is not asked to connect
        // again.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop called");
        super.onStop();
    }

    /**
     * Disconnecting the client ends fused updates. Platform updates are removed even when the user
     * has not adjusted the location, and onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "Removing location updates.");
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())) {
            mGoogleApiClient.disconnect();
        }
        if ( locationManager != null ) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Drops the client reference; the next onCreateView builds a new one.
     */
    @Override
    public void onDestroyView() {
        if (mGoogleApiClient != null){
            mGoogleApiClient = null;
        }
        super.onDestroyView();

    }

    /**
     * Asks for high-accuracy fused updates every 5000 ms, only if fine-location permission is
     * granted and the provider check in onCreateView found location on.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "-- Location Updates Connected");
        if(mGoogleApiClient != null && getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationEnabled){
            LocationRequest mLocationRequest =  LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Removes fused updates only when the location was adjusted and the client is still connected
     * with this fragment registered.
     */
    public void onDisconnected(){
        Log.v(TAG, "Location Updates Disconnected. Please re-connect");
        if (locationAdjusted && mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // If Google Play is not installed and the like, fall back
        // to using LocationManager
        Log.v(TAG, "Connection Failure : " + connectionResult.getErrorCode());
        Log.v(TAG, "Falling back to LocationManager...");
        // The platform manager is created and started only if fine-location permission is granted;
        // otherwise no updates arrive.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.createLocationManager();
            this.startLocationManager();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(TAG, "GoogleApiClient connection has been suspended");
    }



	/**
	 * Handles fixes from both sources. A fix with accuracy 65 m against a 40 m threshold still
	 * moves the value through setValue, but no address lookup is started.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {

        Log.v(TAG, "onLocationChanged called");

		if ( !locationAdjusted && location != null) {
            Boolean startReverseGeocoding = true;
            if ( location.hasAccuracy() && location.getAccuracy() > locationAccuracy) {
                Log.v(TAG, String.format("Ignoring location change, not accurate enough: %f", location.getAccuracy()));
                startReverseGeocoding = false;
            }
			double coordinates[] = new double[]{location.getLatitude(), location.getLongitude()};
            setValue(coordinates, null, startReverseGeocoding);
		}
	}

    /**
     * Clears the user's choice so the next device fix replaces the value again.
     */
    public void resetToCurrentLocation() {
        locationAdjusted = false;
        startLocationUpdating();
    }

	/**
	 * Null coordinates are ignored. The flag is set before stopLocationUpdatesIfStarted, which
	 * acts only when it is true, and setValue is told to look up the address when none is given.
	 */
	public void setAdjustedlocation(double[] coordinates, String address) {
        if ( coordinates != null) {
            locationAdjusted = true;
            stopLocationUpdatesIfStarted();
            setValue(coordinates, address, true);
        }
	}

    /**
     * Provider callbacks required by the platform listener; this fragment does not react to them.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

	/**
	 * Looks up an address through the Spot service. The coordinates are kept in
	 * locationToReverseGeocode so onPostExecute can compare them with the value and reuse them for
	 * the fallback. Any exception is logged and the result is null.
	 */
	class SpotReverseGeocodeTask extends AsyncTask<double[], Void, String> {

        final Location locationToReverseGeocode = new Location();

		@Override
		protected String doInBackground(double[]... locations) {
            SpotLogger.i(TAG, String.format("Looking up address for lat=%f / lng=%f", locations[0][0], locations[0][1]));

            String address = null;
            try {
                locationToReverseGeocode.setCoordinatesByLatLon(locations[0][0], locations[0][1]);
                address = Spot.reportResource.getAddressForLocation(locationToReverseGeocode);
                // The coordinates are formatted to eight decimals for the log, for example 47.6
                // becomes "47.60000000". The builder is emptied between uses because the Formatter
                // appends to it.
                StringBuilder sb = new StringBuilder();
                Formatter formatter = new Formatter(sb);
                String lat = formatter.format("%.8f", locations[0][0]).toString();
                sb.setLength(0);
                String lng = formatter.format("%.8f", locations[0][1]).toString();
                SpotLogger.i(TAG, String.format("Location (lat=%s / lng=%s) reverse geocoded to [%s]",
                        lat, lng, address == null ? "EMPTY" : address));

            } catch (SocketTimeoutException e) {
                SpotLogger.e(TAG, "Failed to reverse geocode", e);
            } catch (HttpHostConnectException e) {
                SpotLogger.e(TAG, "Failed to reverse geocode", e);
            } catch (RESTException e) {
                SpotLogger.e(TAG, "Failed to reverse geocode", e);
            } catch (Exception e) {
                SpotLogger.e(TAG, "Failed to reverse geocode", e);
            }
			return address;
		}

		@Override
		protected void onPostExecute(String address) {

			// A null, empty or "INVALID" (any case) answer hands the same coordinates to the
			// platform Geocoder. Otherwise the address is applied only if the value has not moved.
			if ( address == null || address.length() == 0 || address.compareToIgnoreCase("INVALID") == 0) {
                // fall back
                double[] coordinates = {locationToReverseGeocode.getLatitude(), locationToReverseGeocode.getLongitude()};
                new ReverseGeocodeTask().execute(coordinates);
            } else if ( isLocationUnchanged(locationToReverseGeocode.getLatitude(), locationToReverseGeocode.getLongitude()) ) {
                if ( value != null ) {
                    value.setAddress(address);
                }
                if ( valueView != null ) {
                    valueView.setText(address);
                }
            }
		}
	}

    /**
     * Async task to reverse-geocode the location into a usable address.
     */
    class ReverseGeocodeTask extends AsyncTask<double[], Void, String> {

        /**
         * The looked-up point, kept for the comparison in onPostExecute.
         */
        double[] coordinates;

        @Override
        protected String doInBackground(double[]... locations) {

            String result = null;
            coordinates = locations[0];

            try {
                Geocoder geocoder = new Geocoder(getActivity());
                List<Address> addressList = geocoder.getFromLocation(locations[0][0], locations[0][1], 1);
                if (addressList.size() > 0) {
                    result = GeoUtils.addressToString(addressList.get(0));
                } else {
                    result = GeoUtils.coordsToString(locations[0][0], locations[0][1]);
                }
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Reverse geo failed (IllegalArgumentException): " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Reverse geo failed (IOException): "  + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(TAG, "Reverse geo failed (NullPointerException): "  + e.getMessage());
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Reverse geo failed (IndexOutOfBoundsException): "  + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("ReverseGeocodeTask", "Got reverse geo code address " + result);

            // Only a non-empty result for a point that still matches the value is applied; a
            // result for a point the user has since moved away from is dropped.
            if ( result != null && result.length() > 0 && isLocationUnchanged(coordinates[0], coordinates[1]) ) {
                if ( value != null ) {
                    value.setAddress(result);
                }
                if ( valueView != null ) {
                    valueView.setText(result);
                }
            }
        }
    }
}
