/*
 * Builds a new-request screen for a chosen service, gathers the user's entries, checks them and
 * sends them. onCreate either builds the form from scratch or reattaches the fragments that
 * survived a recreation, using their tags. onActivityResult passes the results of the photo,
 * location and contact sub-screens to the matching fragments. It also tracks whether the user
 * picked the location by hand. The Submit menu item reads every fragment back into a Report and
 * validates it, and may ask the user to confirm the address before handing it to Spot.service. The
 * outcome comes back as a broadcast, and the receiver only listens for it between onResume and
 * onPause.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.fragments.ServiceNoticeFragment;
import com.fenrovan.spot.fragments.details.BooleanDetailFragment;
import com.fenrovan.spot.fragments.details.ContactDetailFragment;
import com.fenrovan.spot.fragments.details.DateTimeDetailFragment;
import com.fenrovan.spot.fragments.details.DetailFragment;
import com.fenrovan.spot.fragments.details.LocationDetailFragment;
import com.fenrovan.spot.fragments.details.MultiValueListDetailFragment;
import com.fenrovan.spot.fragments.details.NumberDetailFragment;
import com.fenrovan.spot.fragments.details.PhotoDetailFragment;
import com.fenrovan.spot.fragments.details.SingleValueListDetailFragment;
import com.fenrovan.spot.fragments.details.StringDetailFragment;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.spot.models.Details;
import com.fenrovan.spot.models.HashedJSONList;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Service;
import com.fenrovan.util.DateUtils;
import com.fenrovan.util.MenuUtil;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the detail fragments as their change listener, though value changes are only
 * logged; the real values are read back from the fragments when the user submits.
 */
public class NewReportActivity extends AppCompatActivity implements DetailFragment.OnDetailValueChangeListener {
    public static final String TAG = "NewReportActivity";
    /**
     * Built in the constructor, registered in onResume and unregistered in onPause, so submit
     * results are handled only while this screen is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept so submitReport can find each dynamic detail fragment by the tag it was added under,
     * which is the detail's name.
     */
    FragmentManager fragmentManager;
    /**
     * Shown by performSubmit and dismissed either by the result broadcast or by onPause.
     */
    ProgressDialog submittingDialog;
    /**
     * Set only when the service is shareable and not forced public; submitReport reads it only
     * under that same condition.
     */
    BooleanDetailFragment sharedFragment;
    Report report;
    ActionBar ab;

    /**
     * These references are assigned in initializeForm on a fresh start, or looked up by tag after
     * a recreation, so both paths must use the same tags.
     */
    PhotoDetailFragment photoFragment;
    ServiceNoticeFragment noticeFragment;
    LocationDetailFragment locationFragment;
    StringDetailFragment descriptionFragment;
    ContactDetailFragment contactFragment;

    /**
     * Becomes true only after an EDIT_LOCATION result and goes back to false after a photo result
     * that sets the location; while it is false, a service that verifies addresses makes the user
     * confirm before sending.
     */
    boolean handPickedLocation = false;
    Service service;

    public NewReportActivity() {
        // Uses NewReportActivity.this for the toast, the result and finish, because inside the
        // anonymous receiver "this" is the receiver.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only this action, but the check keeps other intents from
                // being treated as submit results.
                if (intent.getAction().equals(SpotConstants.SUBMIT_REPORT_RESULT)) {
                    // The progress dialog is closed before either outcome is shown, so a failure
                    // leaves the form open for another attempt.
                    if (submittingDialog != null && submittingDialog.isShowing())
                        submittingDialog.dismiss();
                    // A missing SUCCESS extra defaults to false, so it is treated as a failure and
                    // shows the error toast.
                    if (intent.getBooleanExtra(SpotConstants.SUCCESS, false)) {
                        Toast.makeText(NewReportActivity.this, getString(R.string.message_report_submitted), Toast.LENGTH_LONG).show();
                        // After success, one sync starts now and a second is scheduled through
                        // syncDelayed.
                        Spot.service.sync();
                        Spot.service.syncDelayed(35000);
                        // RESULT_OK tells the caller a report was sent; the up button finishes
                        // without setting a result.
                        NewReportActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        String errorMessage = intent.getStringExtra(SpotConstants.ERROR_MESSAGE);
                        Toast.makeText(NewReportActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Only the exact, case-sensitive text "true" forces public; for example "True" or "yes" gives
     * false, because compareTo returns 0 only for identical strings.
     */
    public boolean forceServiceRequestAlwaysPublic() {
        String alwaysPublic = this.getString(R.string.account_service_request_always_public);
        return (alwaysPublic != null && alwaysPublic.compareTo("true") == 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; it is only used if the form is built fresh.
        String footer = this.getString(R.string.account_new_report_footer_text);
        setContentView(R.layout.activity_new_report);

        // The first service is used only when the intent has no extras at all; extras without a
        // "service_id" key give a null id from Bundle.getString.
        Bundle args = (getIntent() != null) ? getIntent().getExtras() : null;
        String serviceId;
        if (args != null)
            serviceId = args.getString("service_id");
        else if (!Service.all().isEmpty())
            serviceId = Service.all().get(0).getId();
        else
            serviceId = null;

        // The service found here drives the toolbar text, the notice, the detail definitions and
        // the sharing rules for the rest of the screen.
        service = Service.find(serviceId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.drawable.branding_logo);
        toolbar.setLogoDescription(service.getName());
        setSupportActionBar(toolbar);

        ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setTitle("New Request");
        ab.setSubtitle(service.getName());

        // Presets on Spot.place are cleared only when the map-hide setting reads "false", compared
        // ignoring case.
        if (this.getString(R.string.account_map_hide).equalsIgnoreCase("false")) {
            Spot.place.clearPresets();
        }

        fragmentManager = getSupportFragmentManager();
        // A "photo" fragment that already exists means the fragments survived a recreation such as
        // a rotation; building the form again would add a duplicate of every field.
        if (fragmentManager.findFragmentByTag("photo") == null) {
            initializeForm(fragmentManager);
            // An empty or null footer adds no view; otherwise the index equals the child count, so
            // the footer goes after everything already in the area.
            if (footer != null && footer.length() > 0) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.activity_new_report_footer, null);
                LinearLayout layout = (LinearLayout) this.findViewById(R.id.report_activity_footer_area);
                int index = layout.getChildCount();
                layout.addView(textView, index);
                textView.setText(footer);
            }
        } else {
            photoFragment = (PhotoDetailFragment) fragmentManager.findFragmentByTag("photo");
            locationFragment = (LocationDetailFragment) fragmentManager.findFragmentByTag("location");
            descriptionFragment = (StringDetailFragment) fragmentManager.findFragmentByTag("description");
            // Uses the same condition initializeForm uses to create the "shared" fragment, so the
            // lookup matches what was added.
            if (service != null && service.getShareable() && !forceServiceRequestAlwaysPublic())
                sharedFragment = (BooleanDetailFragment) fragmentManager.findFragmentByTag("shared");

            contactFragment = (ContactDetailFragment) fragmentManager.findFragmentByTag("contact");
        }
        // Tapping the server banner hides it only until the next onResume, when
        // handleServerUrlView runs again.
        final TextView serverUrlView = (TextView) findViewById(R.id.server_url_view);
        serverUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverUrlView.setVisibility(View.GONE);
            }
        });
        // Runs on every creation, including recreations, so the permission request may appear
        // again.
        checkForPermissions();
    }


    /**
     * On a non-production server, shows the unexpanded host with underscores replaced by hyphens,
     * for example "dev_api" becomes "dev-api"; on production the banner is hidden.
     */
    void handleServerUrlView() {
        if (!Spot.settings.isProductionServer()) {
            TextView serverUrlView = (TextView) NewReportActivity.this.findViewById(R.id.server_url_view);
            serverUrlView.setVisibility(View.VISIBLE);
            if (serverUrlView != null) {
                String unExpandedUrl = Spot.settings.getUnexpandedHost();
                if (unExpandedUrl != null)
                    unExpandedUrl = unExpandedUrl.replace('_', '-');
                serverUrlView.setText(unExpandedUrl);
            }
        } else {
            TextView serverUrlView = (TextView) NewReportActivity.this.findViewById(R.id.server_url_view);
            if (serverUrlView != null)
                serverUrlView.setVisibility(View.GONE);
        }
    }


    /**
     * Asks for three location permissions through the RuntimePermission library. Granted results
     * are only logged, and denied ones are logged one by one. Only a permanently denied
     * fine-location permission leads to a dialog offering to open Settings.
     */
    void checkForPermissions() {
        RuntimePermission.askPermission(this,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
                .ask(new PermissionListener() {
                    @Override
                    public void onAccepted(RuntimePermission permission, List<String> acceptedPermissions) {
                        Log.i(TAG, "NewReport all permissions granted");
                    }

                    @Override
                    public void onDenied(RuntimePermission permission, List<String> deniedPermissions, List<String> foreverDeniedPermissions) {
                        // These are permissions denied this time that can still be asked for
                        // again, so they are only logged.
                        for (String permissionName : deniedPermissions) {
                            Log.w(TAG, "NewReport permission denied: " + permissionName);
                        }
                        //you want to interact the user, as they've enabled the never ask again flag
                        for (String permissionName : foreverDeniedPermissions) {
                            Log.w(TAG, "NewReport permission FOREVER denied: " + permissionName);
                            // The other permanently denied permissions get no dialog; the message
                            // tells the user they can set the location by hand instead.
                            if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                new AlertDialog.Builder(NewReportActivity.this)
                                        .setTitle("Location Permission Denied")
                                        .setMessage("You must manually set the location or enable the Location permission in Settings. Do you wish to go to Settings?")
                                        .setPositiveButton("yes", (dialog, which) -> {
                                            // goToSettings comes from the RuntimePermission
                                            // library and sends the user to the settings screen
                                            // for the permission.
                                            permission.goToSettings();
                                        })
                                        .setNegativeButton("no", (dialog, which) -> {
                                            dialog.dismiss();
                                        })
                                        .show();
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume called");
        super.onResume();
        handleServerUrlView();

        // Registering here pairs with unregistering in onPause; a result broadcast that arrives
        // while paused does not reach this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SpotConstants.SUBMIT_REPORT_RESULT);

        registerReceiver(broadcastReceiver, new IntentFilter(intentFilter));
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
        // Closes the progress dialog when leaving, so it is not left attached to a paused screen.
        if (submittingDialog != null)
            submittingDialog.dismiss();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Submit item is added in code without an id, so its own click listener handles it;
        // onOptionsItemSelected only handles the home button.
        menu.add("Submit")
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    submitReport();
                    // Returning true marks the click as handled.
                    return true;
                }
            })
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Applies the options-menu text colour from resources to the menu items.
        MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            // Up/home finishes without setResult, so the caller gets the default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        // Returning false leaves any other item for the default handling.
        return false;
    }

    /**
     * The order of add calls sets the order on screen: photo, optional notice, location,
     * description, the service's visible details, optional sharing switch, contact. Every add goes
     * into one transaction that is committed at the end.
     */
    private void initializeForm(FragmentManager manager) {
        FragmentTransaction transaction = manager.beginTransaction();

        // Photos

        photoFragment = PhotoDetailFragment.newInstance(new DetailDefinition("photo", "Photo", null, "Photo", true, null, null));
        // The "photo" tag is also the marker onCreate uses to tell whether the form already
        // exists.
        transaction.add(R.id.report_activity_fields_area, photoFragment, "photo");

        // The notice fragment is added only for a non-empty notice, and after a recreation no
        // field refers back to it.
        String notice = service.getNotice();
        if (notice != null && notice.length() > 0) {
            noticeFragment = ServiceNoticeFragment.newInstance(service.getNotice());
            transaction.add(R.id.report_activity_fields_area, noticeFragment, "notice");
        }

        // Location

        DetailDefinition locationDef = new DetailDefinition("location", "Location", null, "Location", true, null, null);
        // Seeded with the app's default coordinates and the service's place.
        locationFragment = LocationDetailFragment.newInstance(locationDef, Spot.settings.getDefaultCoordinates(), service.getPlace());
        transaction.add(R.id.report_activity_fields_area, locationFragment, "location");

        // String
        // Name the fragment based on the field name, so we can restore it when we return from rotation

        DetailDefinition descriptionDef = new DetailDefinition("description", "String", "text", "Description", null, null, null);
        descriptionFragment = StringDetailFragment.newInstance(descriptionDef, null);

        // The "description" tag must match the lookup in onCreate for the field to be found again
        // after a rotation.
        transaction.add(R.id.report_activity_fields_area, descriptionFragment, "description");

		// Build up additional detail fields

        List<DetailDefinition> details = service.getDefinitions();
        // Each visible definition becomes a fragment tagged with its name; submitReport later
        // finds the same fragments by those names.
        for (DetailDefinition definition : details) {
            String name = definition.getName();
            String kind = definition.getKind();
            DetailFragment fragment = null;

            // Hidden definitions get no fragment, so findFragmentByTag returns null for them in
            // submitReport and they are skipped there.
            if ( definition.getHidden() ) {
                Log.d(TAG, String.format("Skipped hidden detail %s", name));
                continue;
            }

            // Errors are caught per definition, so a bad default or a failed fragment creation
            // drops just that field and the rest of the form is still built.
            try {
                // Kinds are compared case-sensitively here, except SingleValueList, which is
                // compared ignoring case; an unrecognised kind leaves fragment null and adds
                // nothing.
                if (kind.equals("Boolean")) {

                    // Without a stored default the checkbox starts unchecked.
                    boolean defaultValue = false;
                    if (definition.hasDefault())
                        defaultValue = definition.getDefaultBoolean();

                    fragment = BooleanDetailFragment.newInstance(definition, defaultValue);

                } else if (kind.equals("DateTime")) {

                    // Without a default the field starts at the moment the form is built; with
                    // one, the default string is parsed as ISO 8601 through DateUtils.
                    Date defaultDate = new Date(); // now
                    if (definition.hasDefault()) {
                        defaultDate = DateUtils.ISO8601toDate(definition.getDefaultString());
                    }

                    fragment = DateTimeDetailFragment.newInstance(definition, defaultDate);

                } else if (kind.equals("Number")) {

                    // A null default lets the number field start empty instead of at zero.
                    Integer defaultValue = null;
                    if (definition.hasDefault())
                        defaultValue = new Integer(definition.getDefaultInt());

                    fragment = NumberDetailFragment.newInstance(definition, defaultValue);

                } else if (kind.equalsIgnoreCase("SingleValueList")) {

                    String defaultValue = null;
                    if (definition.hasDefault())
                        defaultValue = definition.getDefaultString();

                    fragment = SingleValueListDetailFragment.newInstance(definition, defaultValue);

                } else if (kind.equals("MultiValueList")) {

                    // The default for a multi-select list is an array, so more than one option can
                    // start selected.
                    String[] defaultValues = null;
                    if (definition.hasDefault()) {
                        defaultValues = definition.getDefaultStringArray();
                    }

                    fragment = MultiValueListDetailFragment.newInstance(definition, defaultValues);

                } else if (kind.equals("String")) {

                    String defaultValue = null;
                    if (definition.hasDefault())
                        defaultValue = definition.getDefaultString();

                    fragment = StringDetailFragment.newInstance(definition, defaultValue);
                }

                // Skips adding when no known kind matched.
                if (fragment != null) {
                    transaction.add(R.id.report_activity_fields_area, fragment, name);
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Failed to add %s fragment %s: %s", kind, name, e));
            }
        }

		// The sharing switch starts on (true), so a shareable report is public unless the user
		// turns it off.
		if(service.getShareable() && !forceServiceRequestAlwaysPublic()) {
			DetailDefinition sharedDef = new DetailDefinition("shared", "Boolean", null, getString(R.string.label_share_with_public), true, null, null);
			sharedFragment = BooleanDetailFragment.newInstance(sharedDef, true);
			transaction.add(R.id.report_activity_fields_area, sharedFragment, "shared");
		}

        DetailDefinition contactDef = new DetailDefinition("contact", "Contact", null, getString(R.string.label_contact), true, null, null);
        // The contact field starts from the contact info stored in Spot.service, which
        // onActivityResult updates after a contact edit.
        contactFragment = ContactDetailFragment.newInstance(contactDef, Spot.service.getContactInfo());
        transaction.add(R.id.report_activity_fields_area, contactFragment, "contact");

        // Until this commit runs, none of the fields are attached, so findFragmentByTag cannot see
        // them.
        transaction.commit();

    }

    /**
     * Builds a multi-line text of selected EXIF tags for a file path, optionally showing it as a
     * toast. ExifInterface.getAttribute returns null for a missing tag, which is appended as
     * "null". If the file cannot be read, an IOException leaves only the header line, and the
     * error is toasted when showToast is true.
     */
    String ReadExif(String fileName, boolean showToast) {
        String Exif = "Exif: " + fileName;
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            Exif += "\nIMAGE_LENGTH: " +
                    exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            Exif += "\nIMAGE_WIDTH: " +
                    exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            Exif += "\n   DATETIME: " +
                    exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            Exif += "\n   TAG_MAKE: " +
                    exifInterface.getAttribute(ExifInterface.TAG_MAKE);
            Exif += "\n   TAG_MODEL: " +
                    exifInterface.getAttribute(ExifInterface.TAG_MODEL);
            Exif += "\n   TAG_ORIENTATION: " +
                    exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            Exif += "\n   TAG_WHITE_BALANCE: " +
                    exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
            Exif += "\n   TAG_FOCAL_LENGTH: " +
                    exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            Exif += "\n   TAG_FLASH: " +
                    exifInterface.getAttribute(ExifInterface.TAG_FLASH);
            Exif += "\nGPS related:";
            Exif += "\n   TAG_GPS_DATESTAMP: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            Exif += "\n   TAG_GPS_TIMESTAMP: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            Exif += "\n   TAG_GPS_LATITUDE: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            Exif += "\n   TAG_GPS_LATITUDE_REF: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            Exif += "\n   TAG_GPS_LONGITUDE: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            Exif += "\n   TAG_GPS_LONGITUDE_REF: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            Exif += "\n   TAG_GPS_PROCESSING_METHOD: " +
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);

            // The toast appears only after all tags were read; on failure the catch block shows
            // the error instead.
            if (showToast)
                Toast.makeText(this, Exif, Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
            if (showToast)
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        return Exif;
    }

    /**
     * Turns a content Uri into a file system path through the aFileChooser FileUtils helper.
     */
    private String getRealPathFromURI(Uri contentUri) {
        return FileUtils.getPath(getApplicationContext(), contentUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, String.format("onActivity result called, requestCode = %d, resultCode = %d", requestCode, resultCode));

        // A cancelled or failed sub-screen returns here, leaving the photo, location and contact
        // fields as they were.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity canceled");
            return;
        }

        // fileUri is null when the result carries no intent or no data.
        Uri fileUri = (data != null) ? data.getData() : null;

        switch (requestCode) {
            // A new camera photo resets the location to the current position and clears the
            // hand-picked flag, so address verification applies again.
            case PhotoDetailFragment.TAKE_PHOTO:
                photoFragment.photoTaken(fileUri);
                locationFragment.resetToCurrentLocation();
                handPickedLocation = false;
                break;
            // For a chosen photo, the GPS position stored in its EXIF data, if any, replaces the
            // location, with no address. Any failure, including a null Uri or unreadable EXIF, is
            // only printed, and the photo still counts as selected.
            case PhotoDetailFragment.SELECT_PHOTO:
                photoFragment.photoSelected(fileUri);
                try (InputStream photoStream = getContentResolver().openInputStream(fileUri)) {
                    ExifInterface exif = new ExifInterface(photoStream);
                    // getLatLong returns {latitude, longitude}, or null when the image has no
                    // usable GPS tags.
                    double[] latLong = exif.getLatLong();
                    if (latLong != null) {
                        // A photo without GPS data leaves both the location and handPickedLocation
                        // unchanged.
                        locationFragment.setAdjustedlocation(latLong, null);
                        handPickedLocation = false;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;

            // Coordinates come from EditLocationActivity; the address is optional and stays null
            // when the key is absent.
            case LocationDetailFragment.EDIT_LOCATION:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    double[] latlng = extras.getDoubleArray(EditLocationActivity.RESULT_COORDINATES);
                    String addr = null;
                    if (extras.containsKey(EditLocationActivity.RESULT_ADDRESS))
                        addr = extras.getString(EditLocationActivity.RESULT_ADDRESS);
                    locationFragment.setAdjustedlocation(latlng, addr);
                    // Marks the location as chosen by the user, which skips the verification
                    // dialog in submitReport.
                    handPickedLocation = true;
                }
                break;


            // The edited contact goes to the contact field and is also saved through
            // Spot.service.setContactInfo, the source initializeForm uses to seed the next form.
            case Presenter.EDIT_CONTACT_INFO:
                contactFragment.contactUpdated(
                        data.getExtras().getString(SpotConstants.CONTACT_FIRST_NAME),
                        data.getExtras().getString(SpotConstants.CONTACT_LAST_NAME),
                        data.getExtras().getString(SpotConstants.CONTACT_EMAIL),
                        data.getExtras().getString(SpotConstants.CONTACT_PHONE));

                Spot.service.setContactInfo(data.getExtras().getString(SpotConstants.CONTACT_FIRST_NAME),
                        data.getExtras().getString(SpotConstants.CONTACT_LAST_NAME),
                        data.getExtras().getString(SpotConstants.CONTACT_EMAIL),
                        data.getExtras().getString(SpotConstants.CONTACT_PHONE));
                break;

            default:
                // Unknown request codes are only logged, with no effect on the form.
                Log.v(TAG, "Unhandled request code");
        }
    }

    @Override
    public void onValueChange(String name, Object value) {
        // Only logs the change; the values are read from the fragments at submit time.
        Log.d(getClass().getName(), String.format("Value %s changed to %s", name, (value != null) ? value.toString() : "null"));
    }

    /**
     * Copies every field into a new Report, including only the details that have values, and
     * validates it. It then shows the first error, asks the user to confirm the address, or sends
     * the report directly.
     */
    private void submitReport() {
        Report r = new Report();
        r.setServiceId(service.getId());

        r.setPhotoFile(photoFragment.getValue());
        r.setLocation(locationFragment.getValue());

        // Surrounding whitespace is trimmed and a blank result becomes null; for example "  "
        // trims to "" and is stored as null, so the report has no description.
        String descriptionValue = descriptionFragment.getValue();
        if (descriptionValue != null)
            descriptionValue = descriptionValue.trim();

        if (descriptionValue != null && descriptionValue.compareTo("") == 0)
            descriptionValue = null;

        r.setDescription(descriptionValue);

        r.setContact(contactFragment.getValue());

        // A shareable service that is not forced public uses the user's switch; otherwise shared
        // takes the forced flag, so it is true when forced and false for a service that cannot be
        // shared.
        if (r.getService().isShareable() && !forceServiceRequestAlwaysPublic()) {
            r.setShared(sharedFragment.getValue());
        } else {
            r.setShared(forceServiceRequestAlwaysPublic());
        }

        // Details JSON is attached only if at least one detail fragment has a non-null value.
        boolean anyDetail = false;
        List<DetailDefinition> details = service.getDefinitions();
        Details detailsJSON = new Details();

        for (DetailDefinition definition : details) {

            // Hidden definitions and kinds that got no fragment return null here and are skipped.
            DetailFragment fragment = (DetailFragment) fragmentManager.findFragmentByTag(definition.getName());
            if (fragment == null || fragment.getValue() == null)
                continue;

            anyDetail = true;
            String name = definition.getName();
            String kind = definition.getKind();

            // The cast for each kind must match the value type the fragment of that kind returns;
            // a mismatch throws ClassCastException here.
            if (kind.equals("Boolean")) {
                // Boolean type value
                detailsJSON.setBooleanValue(name, (Boolean) fragment.getValue());

            } else if (kind.equals("DateTime")) {
                detailsJSON.setDateValue(name, (Date) fragment.getValue());

            } else if (kind.equals("SingleValueList") || kind.equals("String")) {
                // Single value option
                detailsJSON.setStringValue(name, (String) fragment.getValue());

            } else if (kind.equals("MultiValueList")) {
                // Multiple options selected
                HashMap<String, Object> values = (HashMap<String, Object>) fragment.getValue();
                // An empty selection adds no entry for the list, although anyDetail has already
                // been set to true for it.
                if (values.size() > 0) {
                    String key;
                    Object value;
                    HashedJSONList multiValues = new HashedJSONList();
                    // Each selected option becomes a key/value pair in a HashedJSONList, and its
                    // JSON is stored under the detail's name.
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        key = entry.getKey();
                        value = entry.getValue();
                        multiValues.setStringValue(key, (String) value);
                    }
                    detailsJSON.setJSONObject(name, multiValues.getJSON());
                }
            } else if (kind.equals("Number")) {
                // Number
                detailsJSON.setIntegerValue(name, (Integer) fragment.getValue());
            }
        }


        // Without any detail values the report is sent with no details JSON.
        if (anyDetail) {
            r.setDetails(detailsJSON.getJSON());
            Log.v(TAG, String.format("Report details json %s", r.getDetails().toString()));
        }


        // Validate the report
        List<String> errors = new ArrayList<String>();
        // isValid fills errors as it checks; only the first error is shown, and a failure with an
        // empty list shows nothing.
        if (r.isValid(errors) == true) {
            // The confirmation dialog is shown only when the service asks for address checks and
            // the location was not picked by hand.
            if (r.getService().getVerifyAddressOnSubmit() && (handPickedLocation == false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String body = this.getString(R.string.message_verify_address_body_format);
                // The format has one %s, which the report's address fills.
                if (body == null)
                    body = "Please confirm that the issue is located at \\“%s\\”.";

                // A null address is formatted as the text "null", because String.format renders a
                // null argument that way.
                String verifyMsg = String.format(body, r.getLocation().getAddress());

                String confirm = this.getString(R.string.message_verify_address_confirm);
                if (confirm == null)
                    confirm = "Confirm";

                String adjust = this.getString(R.string.message_verify_address_adjust);
                if (adjust == null)
                    adjust = "Adjust";

                // Closing the dialog without pressing a button neither sends the report nor opens
                // the location editor.
                builder.setCancelable(true)
                       .setMessage(verifyMsg)
                       .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               performSubmit(r);
                           }
                       })
                       .setNegativeButton(adjust, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // Choosing Adjust only opens the location editor; nothing here
                               // submits again, so the user must press Submit once more.
                               locationFragment.startLocationEdit();
                           }
                       });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                performSubmit(r);
            }
        } else {
            if (errors.size() > 0)
                Toast.makeText(this, errors.get(0), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel, then hands the report to
     * Spot.service. The outcome comes back later as the SUBMIT_REPORT_RESULT broadcast, which
     * closes the dialog.
     */
    private void performSubmit(Report request) {
        // String message, boolean indeterminate, boolean cancelable)
        submittingDialog = ProgressDialog.show(this, "Submitting...", getString(R.string.message_submitting_report), true, false);
        Spot.service.submitReport(request);
    }
}
