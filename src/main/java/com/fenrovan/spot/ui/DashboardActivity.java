/*
 * Runs the home dashboard: it switches on analytics and crash reporting, sets up the toolbar and
 * GCM push registration, then routes launch URIs, dashboard buttons and menu items to other
 * screens through Presenter. Account destinations (recents, authored, favorites, tweets, reporter)
 * are driven by string resources holding a URL, a title and an in-app flag. processButtonPress
 * chooses between a service shortcut, the in-app web view, an external browser or the caller's
 * native fallback screen. A SyncStateObserver is registered in onResume and unregistered in
 * onPause to drive the refresh spinner. Static alertContext and alertView let dashboardAlert show
 * a snackbar from anywhere while a dashboard instance is alive.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.ConfigurationCompat;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.observers.SyncStateObserver;
import com.fenrovan.util.AlertSnack;
import com.fenrovan.util.MenuUtil;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.List;

public class DashboardActivity extends AppCompatActivity {

    //region Properties

    public static final String TAG = "DashboardActivity";
    /**
     * Cached GoogleCloudMessaging instance, created on the first background registration and
     * reused afterwards.
     */
    GoogleCloudMessaging gcm;
    /**
     * Last registration id returned by GCM; it is also persisted in Spot.settings.
     */
    String gcm_regid;
    Dialog exceptionSubmitDialog;

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    SyncStateObserver syncStateObserver;
    ImageView refreshView;
    MenuItem refreshItem;
    Animation rotationAnimation;
    /**
     * Static so dashboardAlert can be called without an activity reference; set in onCreate and
     * cleared in onDestroy by the instance that set it.
     */
    private static View alertView = null;
    private static Context alertContext = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    //endregion

    //region Methods

    public static void dashboardAlert(String title, String message, String url) {
        // Drops the alert silently when no dashboard is alive to host it.
        if (alertContext != null && alertView != null) {
            AlertSnack.display(alertContext, alertView, title, message, url);
        }
    }

    protected void handleURILaunch() {

        try {

            // Deal with URI launch data
            Uri launchURI = getIntent().getData();
            // Only called for ACTION_VIEW intents; a view intent without data does nothing.
            if (launchURI == null) {
                return;
            }
            String scheme = launchURI.getScheme();
            String host = launchURI.getHost();
            String query = launchURI.getQuery();

            SpotLogger.i(TAG, String.format("URI Launch's URI: %s", launchURI.toString()));
            SpotLogger.w(TAG, String.format("URI Launch: scheme=%s / action=%s / query=%s", scheme, host, (query != null ? query : "null")));

            // The URI host names the destination; for example a URI with host new and query
            // service_name=Potholes opens service selection with Potholes. Unknown hosts fall
            // through with no effect, and a null host throws NullPointerException, which the outer
            // catch prints.
            Boolean openInApp = false;
            if (host.equalsIgnoreCase("home")) {
                // Nothing to do here

            } else if (host.equalsIgnoreCase("new")) {
                // New Service
                String service_name = null;
                if (query != null) {
                    try {
                        // getQueryParameter is only consulted when the raw query mentions
                        // service_name.
                        if (query.contains("service_name")) {
                            service_name = launchURI.getQueryParameter("service_name");
                        }
                    } catch (Exception exception) {
                        SpotLogger.e(TAG, String.format("Error getting service_name from query string (%s): %s", (query != null ? query : "null"), exception.getMessage()));
                    }
                }
                // Called with null when the query lacks the name or reading it fails.
                Presenter.presentSelectServiceActivity(this, service_name);

            } else if (host.equalsIgnoreCase("recent")) {
                // Recent Reports
                String reportsUrl = getString(R.string.account_recents_url);
                String reportsTitle = getString(R.string.account_recents_title);
                // Each account destination follows one rule: the in-app web view opens only when
                // its in-app resource reads true, ignoring case, and its URL is non-empty;
                // otherwise the matching native screen opens with the same URL and title.
                openInApp = getString(R.string.account_recents_in_app).equalsIgnoreCase("true");
                if (reportsUrl != null && reportsUrl.length() > 0 && openInApp == true) {
                    Presenter.presentWebActivity(this, reportsUrl, reportsTitle);
                } else {

                    // R.id.reports_recents is the same id the recents button carries, so this
                    // matches what onReportViewClicked passes for that button.
                    Presenter.presentReportsActivity(this, R.id.reports_recents, reportsUrl, reportsTitle);
                }

            } else if (host.equalsIgnoreCase("my_requests")) {
                // My Requests
                String reportsUrl = getString(R.string.account_authored_url);
                String reportsTitle = getString(R.string.account_authored_title);
                openInApp = getString(R.string.account_authored_in_app).equalsIgnoreCase("true");
                if (reportsUrl != null && reportsUrl.length() > 0 && openInApp == true) {
                    Presenter.presentWebActivity(this, reportsUrl, reportsTitle);
                } else {
                    Presenter.presentReportsActivity(this, R.id.reports_authored, reportsUrl, reportsTitle);
                }

            } else if (host.equalsIgnoreCase("favorites")) {
                // My Favorites
                String reportsUrl = getString(R.string.account_favorites_url);
                String reportsTitle = getString(R.string.account_favorites_title);
                openInApp = getString(R.string.account_favorites_in_app).equalsIgnoreCase("true");
                if (reportsUrl != null && reportsUrl.length() > 0 && openInApp == true) {
                    Presenter.presentWebActivity(this, reportsUrl, reportsTitle);
                } else {
                    Presenter.presentReportsActivity(this, R.id.reports_favorites, reportsUrl, reportsTitle);
                }

            } else if (host.equalsIgnoreCase("tweet")) {
                // My Tweets
                String reportsUrl = getString(R.string.account_twitter_url);
                String reportsTitle = getString(R.string.account_twitter_title);
                openInApp = getString(R.string.account_twitter_in_app).equalsIgnoreCase("true");
                if (reportsUrl != null && reportsUrl.length() > 0 && openInApp == true) {
                    Presenter.presentWebActivity(this, reportsUrl, reportsTitle);
                } else {
                    // The tweets fallback goes through the button handler, which requires a
                    // network connection and may open an external browser instead.
                    onTweetsClicked(findViewById(android.R.id.content));
                }

            } else if (host.equalsIgnoreCase("reporter")) {
                // My Info
                String reportsUrl = getString(R.string.account_reporter_url);
                String reportsTitle = getString(R.string.account_reporter_title);
                openInApp = getString(R.string.account_reporter_in_app).equalsIgnoreCase("true");
                if (reportsUrl != null && reportsUrl.length() > 0 && openInApp == true) {
                    Presenter.presentWebActivity(this, reportsUrl, reportsTitle);
                } else {
                    Presenter.presentEditContactActivity(this, reportsUrl, reportsTitle);
                }

            } else if (host.equalsIgnoreCase("alert")) {
                // Alert Top Level Destination
                Presenter.presentAlertListActivity(this);
            }

        } catch (Exception exception) {
            // Any failure while routing the URI is printed and the dashboard stays open.
            exception.printStackTrace();
        }
    }

    /**
     * Called from onResume, so the label is refreshed each time the dashboard returns to the
     * front.
     */
    void handleServerUrlView() {

        // On a non-production server the unexpanded host is shown with underscores turned into
        // hyphens, so qa_east becomes qa-east; on production the label is hidden.
        if (Spot.settings.isProductionServer() == false) {
            TextView serverUrlText = (TextView) findViewById(R.id.server_url_view);
            if (serverUrlText != null) {
                serverUrlText.setVisibility(View.VISIBLE);
                String host = Spot.settings.getUnexpandedHost();
                host = (host != null ? host.replace('_', '-') : host);
                serverUrlText.setText(host);
            }

        } else {
            TextView serverUrlText = (TextView) findViewById(R.id.server_url_view);
            if (serverUrlText != null) {
                serverUrlText.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Activity Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics and Crashlytics collection are switched on at each dashboard creation, and the
        // device's locale tags, such as en-US,fr-FR, are recorded as a user property.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        String locales = ConfigurationCompat.getLocales(getApplicationContext().getResources().getConfiguration()).toLanguageTags();
        mFirebaseAnalytics.setUserProperty("locales", locales);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        setContentView(R.layout.activity_dashboard);
        // Published for dashboardAlert; this must follow setContentView so home_root can be found.
        alertContext = this;
        alertView = findViewById(R.id.home_root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.drawable.branding_logo);
        toolbar.setLogoDescription(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.spot_options_menu_text_color));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);

        // Created here but not registered; registration waits for onResume.
        syncStateObserver = new SyncStateObserver(this);

        // May finish the activity when Play services are missing and not resolvable; the steps
        // below still run in this call.
        handleSettingUpGoogleCloudMessaging();

        // Assess any launch URI
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            handleURILaunch();
        }

        TextView serverUrlText = (TextView) findViewById(R.id.server_url_view);
        // Tapping the server label hides it until the next onResume calls handleServerUrlView
        // again.
        serverUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance that last published itself clears the statics, so destroying an older
        // dashboard does not cut off a newer one's alerts.
        if (alertContext == this) {
            alertContext = null;
            alertView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Display the server host URL
        handleServerUrlView();
        // Registers before checking state so a sync already running is shown and later changes are
        // received.
        syncStateObserver.startListening();
        syncStateObserver.updateAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the startListening in onResume; a stop with no matching start only records a
        // non-fatal report.
        syncStateObserver.stopListening();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        super.onCreateOptionsMenu(menu);

        // Set menu item colors from the resource
        MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));

        refreshItem = menu.findItem(R.id.menu_refresh);
        // Hands the refresh item to the observer, which starts the spinner at once if a sync is in
        // progress.
        syncStateObserver.setRefreshItem(refreshItem);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        boolean hasActiveAlerts = Alert.hasActiveAlerts();

        MenuItem alertMenuItem = menu.findItem(R.id.menu_item_alerts);
        // Evaluated each time the menu is prepared, so the alerts entry appears only while
        // Alert.hasActiveAlerts() is true.
        alertMenuItem.setVisible(hasActiveAlerts);

        return res;
    }
    //endregion

    //region ButtonHandlers

    public void onNewReportClicked(View view) {
        Presenter.presentSelectServiceActivity(this, null);
    }

    /**
     * Shared by the dashboard buttons: returns true when the URL was handled here and false when
     * the caller should open its own screen, which happens for a null or empty URL.
     */
    private boolean processButtonPress(String url, String title, Boolean inApp) {
        if (url != null && url.length() > 0) {

            if (url.startsWith("service:")) {
                // Drops the 8-character service: prefix, so service:Potholes yields Potholes; the
                // first service whose name matches ignoring case starts NewReportActivity for
                // result SUBMIT_REPORT.
                String service_name = url.substring(8);
                List<Service> services = Service.all();
                for (Service service : services) {
                    if (service.getName().compareToIgnoreCase(service_name) == 0) {
                        // Found a matching service
                        Intent intent = new Intent(this, NewReportActivity.class);
                        intent.putExtra("service_id", service.getId());
                        startActivityForResult(intent, Presenter.SUBMIT_REPORT);
                        break;
                    }
                }
                // Returns true even when no service matches, so the caller's fallback is skipped
                // and nothing opens.
                return true;
            }

            // Other URLs open in the in-app web view when inApp is true and otherwise in whatever
            // app handles ACTION_VIEW.
            if (inApp == true) {
                Presenter.presentWebActivity(this, url, title);
            } else {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    public void onReporterClicked(View view) {

        String url = getString(R.string.account_reporter_url);
        String title = getString(R.string.account_reporter_title);
        Boolean inApp = getString(R.string.account_reporter_in_app).equalsIgnoreCase("true");
        if (this.processButtonPress(url, title, inApp) == true) {
            return;
        }
        // Only reached when the reporter URL resource is empty.
        Presenter.presentEditContactActivity(this, url, title);
    }

    public void onTweetsClicked(View view) {
        if (!Presenter.ensureOnline(this)) {
            return;
        }

        String url = getString(R.string.account_twitter_url);
        String title = getString(R.string.account_twitter_title);
        Boolean inApp = getString(R.string.account_twitter_in_app).equalsIgnoreCase("true");
        // The tweets destination has no native fallback, so an empty URL leaves the tap without
        // effect.
        if (this.processButtonPress(url, title, inApp) == true) {
            return;
        }
    }

    public void onReportViewClicked(View view) {

        // Indirect handling of configuration driven destination buttons
        String url = null;
        String title = null;
        Boolean inApp = false;

        // The tapped view's id picks one of three resource sets; any other id leaves url null, so
        // the reports screen opens with a null URL and title.
        if (view.getId() == R.id.reports_recents) {
            url = getString(R.string.account_recents_url);
            title = getString(R.string.account_recents_title);
            inApp = getString(R.string.account_recents_in_app).equalsIgnoreCase("true");
        }

        if (view.getId() == R.id.reports_authored) {
            url = getString(R.string.account_authored_url);
            title = getString(R.string.account_authored_title);
            inApp = getString(R.string.account_authored_in_app).equalsIgnoreCase("true");
        }

        if (view.getId() == R.id.reports_favorites) {
            url = getString(R.string.account_favorites_url);
            title = getString(R.string.account_favorites_title);
            inApp = getString(R.string.account_favorites_in_app).equalsIgnoreCase("true");
        }

        if (this.processButtonPress(url, title, inApp) == true) {
            return;
        }

        Presenter.presentReportsActivity(this, view.getId(), url, title);
    }

    //endregion

    //region OptionMenuHandlers

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back button pressed
        if (item.getItemId() == android.R.id.home) {
            // Returning false leaves the home item unconsumed; settings, legal, privacy, product,
            // developer and alerts return true directly, while refresh, new and feedback reach the
            // final return true.
            return false;

            // Refresh button pressed
        } else if (item.getItemId() == R.id.menu_refresh) {

            // A manual refresh starts a service sync only when online.
            if (Presenter.ensureOnline(this)) {
                Spot.service.sync();
            }

            // New button pressed
        } else if (item.getItemId() == R.id.menu_new) {
            Presenter.presentSelectServiceActivity(this, null);

            // Feedback button pressed
        } else if (item.getItemId() == R.id.menu_item_feedback) {
            Presenter.sendFeedbackActivity(this);

            //region Active Options Menu Items
            // Settings button pressed
        } else if (item.getItemId() == R.id.menu_item_settings) {
            Presenter.presentEditSettingsActivity(this);
            return true;

            // Legal button pressed
        } else if (item.getItemId() == R.id.menu_item_legal) {
            Presenter.presentWebActivity(this, getString(R.string.account_tos_url), getString(R.string.account_tos_label));
            return true;

            // Privacy Policy button pressed
        } else if (item.getItemId() == R.id.menu_item_privacy_policy) {
            Presenter.presentWebActivity(this, getString(R.string.account_privacy_policy_url), getString(R.string.account_privacy_policy_label));
            return true;

            // Link to product site
        } else if (item.getItemId() == R.id.menu_item_product) {
            Presenter.presentWebActivity(this, getString(R.string.account_product_url), getString(R.string.account_product_label));
            return true;

            // Link to developer site
        } else if (item.getItemId() == R.id.menu_item_developer) {
            Presenter.presentWebActivity(this, getString(R.string.setting_developer_url), getString(R.string.setting_developer_label));
            return true;

            // Link to Alerts view
        } else if (item.getItemId() == R.id.menu_item_alerts) {
            Presenter.presentAlertListActivity(this);
            return true;
        }
        //endregion

        return true;
    }

    //endregion

    //region ActivityResultHandler

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle a result carrying the user's contact info
        if (requestCode == Presenter.EDIT_CONTACT_INFO && resultCode == RESULT_OK) {
            // Only an OK result from the edit-contact screen is applied; its extras carry first
            // name, last name, email and phone, handed to the service in that order.
            Bundle extras = data.getExtras();

            Spot.service.setContactInfo(extras.getString(SpotConstants.CONTACT_FIRST_NAME), extras.getString(SpotConstants.CONTACT_LAST_NAME), extras.getString(SpotConstants.CONTACT_EMAIL), extras.getString(SpotConstants.CONTACT_PHONE));
        }
    }

    //endregion

    //region GCM

    boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any non-success result returns false; a user-resolvable one shows Google's fix dialog,
        // otherwise the device is unsupported and the dashboard finishes.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void handleSettingUpGoogleCloudMessaging() {
        // Register with GCM if we have a valid APK
        if (checkPlayServices()) {
            registerInBackground();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void registerInBackground() {
        // GCM registration waits for the internet, network-state and wake-lock permissions; when
        // they are denied nothing is registered.
        RuntimePermission.askPermission(this, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK).ask(new PermissionListener() {
            @Override
            public void onAccepted(RuntimePermission results, List<String> accepted) {
                // gcm.register blocks on network I/O, so it runs on AsyncTask's background
                // executor rather than the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        String msg = "";

                        try {
                            // The instance is cached in the field so repeated registrations reuse
                            // it.
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }

                            // The sender id comes from resources; on IOException the id is not
                            // stored and only the error is logged.
                            gcm_regid = gcm.register(getString(R.string.account_gcs_sender_id));
                            msg = "Device registered";
                            // Persist the regID - no need to register again.
                            Spot.settings.setGCSRegistrationId(gcm_regid);

                        } catch (IOException ex) {
                            msg = "Error :" + ex.getMessage();
                        }
                        Log.i(TAG, "GCM Registering In Background: " + msg);
                    }
                });
            }

            @Override
            public void onDenied(RuntimePermission results, List<String> deniedPermissions, List<String> alwaysDeniedPermissions) {
                for (String permission : deniedPermissions) {

                }
                for (String permission : alwaysDeniedPermissions) {
                }
            }
        });
    }

    //endregion
}
