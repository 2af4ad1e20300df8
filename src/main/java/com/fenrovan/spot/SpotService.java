/*
 * A bound Android service that keeps the app's reporter registration and locally stored data in
 * step with a REST backend, running each network operation in its own AsyncTask kept in a field.
 * sync() is the entry point: after checking connectivity and in-flight work it registers a new
 * reporter, pushes an updated registration, or fetches and stores service categories, services,
 * alerts, reports, places and limits. A successful registration calls sync() again, and a
 * registration update does so when asked, so one sync() call can chain into register and then a
 * data sync. Results reach the UI through broadcast intents and toasts, and all methods read and
 * write shared static state on Spot (reporter, settings, resources, records). Most task fields
 * double as in-progress flags: a field is non-null from creation until its onPostExecute clears
 * it, and a second request of that kind is dropped meanwhile.
 */
package com.fenrovan.spot;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.fenrovan.models.resources.RESTClient;
import com.fenrovan.models.resources.RESTException;
import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.Contact;
import com.fenrovan.spot.models.Device;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.ReportResourceFactory;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.spot.models.ServiceCategory;
import com.fenrovan.spot.ui.DashboardActivity;
import com.fenrovan.util.DateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;

public class SpotService extends Service {

    /**
     * Tag passed to every SpotLogger and Log call in this service.
     */
    public static final String TAG = "SpotService";

    /**
     * Same-process clients bind, get this binder, and call getService() to reach the public
     * methods directly.
     */
    private final Binder binder = new LocalBinder();

    /**
     * Copied from each successful data sync result; stays false until the first sync completes.
     * Written on the sync background thread and read through useSpotGeocoder().
     */
    boolean spotGeocoder = false;

    // Async Tasks
    AsyncTask<Void, Void, Boolean> registerTask;
    AsyncTask<Void, Void, Boolean> updateRegistrationTask;
    AsyncTask<Report, Void, Boolean> submitReportTask;
    AsyncTask<Void, Void, Boolean> flagReportTask;
    /**
     * Returns null on any failure, which onPostExecute turns into an error toast.
     */
    AsyncTask<Void, Void, ReportResourceFactory.SyncResult> syncTask;
    /**
     * Waits in the background and then calls sync(); the field blocks a second delayed sync while
     * one is pending.
     */
    AsyncTask<Void, Void, Void> syncDelayedTask;
    /**
     * Not counted by isSyncing() and not checked before a new save, so each saveReporter() call
     * replaces this reference.
     */
    AsyncTask<Void, Void, Boolean> saveReporterTask;

    /**
     * Services are created by the platform through a public no-argument constructor; setup happens
     * in onCreate.
     */
    public SpotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned whatever intent the client binds with.
        return binder;
    }

    @Override
    public void onCreate() {
        // The first sync starts as soon as the service is created; when offline it only shows a
        // toast and does nothing else.
        super.onCreate();
        // Prime basic data
        this.sync();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread; a cancelled task does not run
        // onPostExecute, so its field is not reset to null here.
        super.onDestroy();
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        if (updateRegistrationTask != null) {
            updateRegistrationTask.cancel(true);
        }
        if (flagReportTask != null) {
            flagReportTask.cancel(true);
        }
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        if (submitReportTask != null) {
            submitReportTask.cancel(true);
        }
        if (syncDelayedTask != null) {
            syncDelayedTask.cancel(true);
        }
    }

    // ================
    // Public Interface
    // ================

    public boolean useSpotGeocoder() {
        // Reflects the latest successful sync; false before any sync has finished.
        return spotGeocoder;
    }

    /**
     * @return true if there is an active async task syncing data.
     */
    public boolean isSyncing() {
        // Only registration, registration update and data sync count as syncing; submit, flag,
        // delayed-sync and save tasks do not. sync() checks this to avoid starting while any of
        // the three runs.
        return registerTask != null || updateRegistrationTask != null || syncTask != null;
    }

    /**
     * Returns null while no reporter has been registered or loaded into Spot.reporter.
     */
    public Contact getContactInfo() {
        if (Spot.reporter != null) {
            return Spot.reporter.getContact();
        }
        return null;
    }

    /**
     * Does nothing without a reporter. The contact is saved locally on the calling thread, then
     * pushed to the server with no data sync afterwards; the result of the local save is not
     * checked.
     */
    public void setContactInfo(String firstName, String lastName, String email, String phone) {
        if (Spot.reporter == null) {
            return;
        }
        Spot.reporter.setContact(Contact.createContact(firstName, lastName, email, phone));
        Reporter.save(Spot.reporter);
        updateRegistrationWithoutSyncAtEnd();
    }

    /**
     * Returns false when there is no reporter, when the report has no server id yet, or when the
     * reporter holds no favorite id set.
     */
    public boolean getIsFavorite(Report report) {
        if (Spot.reporter == null) { return false; }
        if (report.getId() == null) { return false; }

        Set<String> ids = Spot.reporter.getFavoriteIds();
        if (ids != null) {
            return ids.contains(report.getId());
        } else {
            return false;
        }
    }

    /**
     * Order matters: the cached report's flag is set first, then the reporter's favorite set
     * changes, then the reporter is saved in the background, which on success also pushes the
     * registration. The two broadcasts let the favorites list and any view of this report refresh.
     */
    public void setFavorite(Report report, boolean favorite) {
        if (Spot.reporter == null) {
            return;
        }
        // Store favorite marker with report in cache
        Spot.reportRecord.setFavoritesFlagInReport(report.getId(), favorite);

        if (favorite) {
            Spot.reporter.addFavorite(report.getId());
        } else {
            Spot.reporter.removeFavorite(report.getId());
        }
        saveReporter();

        broadcastReportViewUpdated(R.id.reports_favorites);
        broadcastReportUpdated(report);
    }

    public void broadcastSyncState() {
        if (isSyncing()) {
            // Logged state and broadcast extra both come from isSyncing() at the time of the call.
            SpotLogger.i(TAG, "Syncing...");
        } else {
            SpotLogger.i(TAG, "Sync complete");
        }
        Intent intent = new Intent();
        // Receivers get SYNC_STATE true or false; called from the sync task before and after it
        // runs and after each registration update.
        intent.setAction(SpotConstants.SYNC_STATE_CHANGED);
        intent.putExtra(SpotConstants.SYNC_STATE, isSyncing());
        sendBroadcast(intent);
    }

    /**
     * view is a resource id such as R.id.reports_favorites that names which report list should
     * reload.
     */
    public void broadcastReportViewUpdated(int view) {
        Intent intent = new Intent();
        intent.setAction(SpotConstants.REPORT_VIEW_UPDATED);
        intent.putExtra(SpotConstants.REPORT_VIEW_ID, view);
        sendBroadcast(intent);
    }

    /**
     * Only the report id is sent; receivers look the report up themselves.
     */
    public void broadcastReportUpdated(Report report) {
        Intent intent = new Intent();
        intent.setAction(SpotConstants.REPORT_UPDATED);
        intent.putExtra(SpotConstants.REPORT_ID, report.getId());
        sendBroadcast(intent);
    }

    public void broadcastLocationAddressUpdate(double lat, double lng, String address) {
        Intent intent = new Intent();
        intent.setAction(SpotConstants.LOCATION_REVERSE_GEOCODED);
        intent.putExtra(SpotConstants.REVERSE_GEOCODED_ADDRESS, address);
        intent.putExtra(SpotConstants.REVERSE_GEOCODED_LOCATION_LAT, lat);
        intent.putExtra(SpotConstants.REVERSE_GEOCODED_LOCATION_LNG, lng);
        // SUCCESS is true only for a non-null, non-empty address; for example "" gives false while
        // lat and lng are still sent.
        intent.putExtra(SpotConstants.SUCCESS, address != null && address.length() != 0);
        sendBroadcast(intent);
    }

    // ================
    // Private API
    // ================

    /**
     * Save reporter to local storage, and if saved (new) update remote registration...
     */
    protected void saveReporter() {
        // Persists Spot.reporter in the background; there is no in-progress guard, so overlapping
        // calls each start a task.
        saveReporterTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    // Only a true return from Reporter.save counts as success; any exception is
                    // logged and treated as failure.
                    if (Reporter.save(Spot.reporter)) {
                        result = true;
                        SpotLogger.d(TAG, "Reporter updated");
                    }
                } catch (Exception e) {
                    result = false;
                    SpotLogger.d(TAG, String.format("Failed to save reporter: %s", e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared before the follow-up call so the field is null once the task has
                // finished.
                saveReporterTask = null;
                if (result) {
                    // Update server
                    updateRegistrationWithoutSyncAtEnd();
                }
            }
        };
        saveReporterTask.execute((Void[]) null);
    }

    /**
     * Register device with REST API.
     */
    protected void register() {
        // Exit if currently registering.
        if (registerTask != null) {
            // A register request made while one is running is dropped.
            return;
        }
        // Execute
        registerTask = new AsyncTask<Void, Void, Boolean>() {
            // Store error messages
            private String errorMessage;

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work starts, so the toast can be
                // shown from here.
                Toast.makeText(SpotService.this, getString(R.string.message_creating_reporter), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                SpotLogger.i(TAG, "Registering reporter...");
                // Spot.reporter is replaced at once, so while the request runs it holds a new
                // reporter with device details but no id unless a cached one is set below.
                Spot.reporter = new Reporter();
                Device device = new Device();
                device.setRememberToken(Spot.settings.getRememberToken());
                device.setSystemName(Spot.instance.getSystemName());
                device.setSystemVersion(Spot.instance.getSystemVersion());
                device.setModel(Spot.instance.getSystemModel());
                Spot.reporter.setDevice(device);
                Spot.reporter.setAppVersion(Spot.instance.getAppVersion());

                try {
                    // Get cached reporter id, if present. Update existing, or create new if unset.
                    String id = Spot.settings.getReporterId();
                    // A cached reporter id means the server already knows this device, so the
                    // existing record is updated instead of a new one being created.
                    if (id != null) {
                        Spot.reporter.setId(id);
                        // The server's returned reporter replaces the local one, carrying the id
                        // and credentials used below.
                        Spot.reporter = Spot.reporterResource.update(Spot.reporter);
                    } else {
                        Spot.reporter = Spot.reporterResource.create(Spot.reporter);
                    }
                    // Stored reporter locally with id and credentials...
                    if (Spot.reporter != null) {
                        // Id, signature hash and credentials are stored only after the local save
                        // succeeds; if it fails the task reports failure.
                        if (Reporter.save(Spot.reporter)) {
                            Spot.settings.setReporterId(Spot.reporter.getId());
                            // Stores the hashCode of the signature string, the same value a
                            // successful registration update stores.
                            Spot.settings.setReporterHashCode(Spot.reporter.getSignatureString().hashCode());
                            // Later REST calls authenticate with the username and password
                            // returned by the server.
                            Spot.restClient.setBasicAuthCredentials(Spot.reporter.getUsername(), Spot.reporter.getPassword());
                            // The password is printed as a fixed placeholder, not its value.
                            SpotLogger.i(TAG, String.format("Reporter %s registered with credentials %s:%s", Spot.reporter.getId(), Spot.reporter.getUsername(), "FILTERED"));
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        errorMessage = getString(R.string.message_error_creating_reporter);
                    }
                } catch (SocketTimeoutException e) {
                    SpotLogger.e(TAG, "Failed to create reporter: request timed out");
                    errorMessage = String.format("%s %s", getString(R.string.message_creating_reporter), getString(R.string.message_error_request_timed_out));
                } catch (HttpHostConnectException e) {
                    SpotLogger.e(TAG, String.format("Failed to create reporter: %s", e.getMessage()));
                    errorMessage = String.format("%s %s", getString(R.string.message_creating_reporter), getString(R.string.message_error_host_connection_refused));
                } catch (RESTException e) {
                    SpotLogger.e(TAG, String.format("Failed to create reporter: %s", e.getMessage()));
                    // A 403 with a message shows the server's text, for example "<creating
                    // reporter> <server message>"; any other status such as 500 shows RESTClient's
                    // text for that code.
                    if (e.statusCode == HttpStatus.SC_FORBIDDEN && e.getMessage() != null) {
                        errorMessage = String.format("%s %s", getString(R.string.message_creating_reporter), e.getMessage());
                    } else {
                        errorMessage = String.format("%s %s", getString(R.string.message_creating_reporter), RESTClient.getRESTErrorMessage(e.statusCode));
                    }
                } catch (Exception e) {
                    SpotLogger.e(TAG, String.format("Failed to create reporter: %s", e.getMessage()));
                    errorMessage = getString(R.string.message_error_creating_reporter);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared before sync() is called, because isSyncing() checks this field and would
                // otherwise make the follow-up sync return at once.
                registerTask = null;
                if (result) {
                    Toast.makeText(SpotService.this, getString(R.string.message_reporter_created), Toast.LENGTH_LONG).show();
                    // Now trigger a sync
                    sync();
                } else {
                    Toast.makeText(SpotService.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
        registerTask.execute((Void[]) null);
    }

    /**
     * Update reporter info with the REST API.
     */
    protected void updateRegistrationPrivate(final boolean sync) {
        // A second update while one runs is dropped along with its sync flag, so a follow-up sync
        // requested by that call never happens.
        if (updateRegistrationTask != null) {
            return;
        }
        updateRegistrationTask = new AsyncTask<Void, Void, Boolean>() {
            // Store error messages
            private String errorMessage;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                SpotLogger.i(TAG, "Updating reporter...");

                try {
                    // The server's reply is not used; the local reporter object is kept as it is.
                    Spot.reporterResource.update(Spot.reporter);
                    // The signature hash is recorded only after the server accepts the update.
                    Spot.settings.setReporterHashCode(Spot.reporter.getSignatureString().hashCode());
                    SpotLogger.i(TAG, "Reporter updated");
                    result = true;
                } catch (SocketTimeoutException e) {
                    SpotLogger.e(TAG, "Failed to update reporter", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_updating_reporter), getString(R.string.message_error_request_timed_out));
                } catch (HttpHostConnectException e) {
                    SpotLogger.e(TAG, "Failed to update reporter", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_updating_reporter), getString(R.string.message_error_host_connection_refused));
                } catch (RESTException e) {
                    SpotLogger.e(TAG, "Failed to update reporter", e);
                    if (e.statusCode == HttpStatus.SC_FORBIDDEN && e.getMessage() != null) {
                        errorMessage = String.format("%s %s", getString(R.string.message_updating_reporter), e.getMessage());
                    } else {
                        errorMessage = String.format("%s %s", getString(R.string.message_updating_reporter), RESTClient.getRESTErrorMessage(e.statusCode));
                    }
                } catch (Exception e) {
                    SpotLogger.e(TAG, "Failed to update reporte", e);
                    errorMessage = getString(R.string.message_updating_reporter);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared before sync() for the same reason as in register: isSyncing() would
                // otherwise block it.
                updateRegistrationTask = null;
                if (result) {
                    if (sync) {
                        sync();
                    }
                } else {
                    Toast.makeText(SpotService.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                // Sent on success and failure alike so listeners see the updated state.
                broadcastSyncState();
            }
        };
        updateRegistrationTask.execute((Void[]) null);
    }

    /**
     * Update reporter info with the REST API, without starting a sync afterwards.
     */
    protected void updateRegistrationWithoutSyncAtEnd() {
        // Used after local edits such as contact changes and favorites, where a full data sync is
        // not wanted.
        updateRegistrationPrivate(false);
    }

    protected void updateRegistration() {
        // Used by sync() when the reporter needs updating; on success sync() runs again and can
        // then fetch data.
        updateRegistrationPrivate(true);
    }


    /**
     * Sync with REST API. This will sync service categories,
     * services, alerts and reports registered with the system.
     */
    public void sync() {
        // If we're not online, then don't sync!
        if (!Spot.instance.isOnline()) {
            // Offline calls end here with a toast; nothing retries them later.
            Toast.makeText(this, getString(R.string.message_connection_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Exit if currently syncing data.
        if (isSyncing()) {
            // Any running register, update or data sync makes this call a no-op.
            return;
        }

        // Determine if we should register, update the remote reporter
        // configuration, or use the REST API to gather updated records.
        if (Spot.reporter == null || Spot.reporter.getId() == null) {
            // Reporter not yet registered...
            register();
        } else if (Spot.reporter.shouldUpdateReporterRegistration()) {
            // Reporter needs to be updated...
            updateRegistration();
        } else {
            // Try to execute data sync...
            if (syncTask != null) {
                return;
            }
            syncTask = new AsyncTask<Void, Void, ReportResourceFactory.SyncResult>() {
                String errorMessage;

                @Override
                protected void onPreExecute() {
                    // onPreExecute runs inside execute(), after syncTask has been assigned, so the
                    // broadcast reports syncing as true.
                    broadcastSyncState();
                }

                @Override
                protected ReportResourceFactory.SyncResult doInBackground(Void... params) {
                    ReportResourceFactory.SyncResult result = null;
                    String id = Spot.settings.getReporterId();
                    // The stored timestamp of the newest synced report becomes an ISO 8601 string;
                    // with none stored, updatedAt stays null.
                    Date reportsUpdatedAt = Spot.settings.getReportsUpdatedAt();
                    String updatedAt;
                    if (reportsUpdatedAt != null) {
                        updatedAt = DateUtils.dateToISO8601(reportsUpdatedAt);
                    } else {
                        updatedAt = null;
                    }
                    try {
                        // If settings do not show a registration, nothing is fetched and null is
                        // returned, which onPostExecute handles as a failure.
                        if (Spot.settings.isRegistered()) {
                            // The report count limit comes from the integer resource
                            // setting_max_reports.
                            result = Spot.reportResource.sync(id, updatedAt, SpotService.this.getResources().getInteger(R.integer.setting_max_reports));
                            // Process result...
                            if (result.clearCache) {
                                SpotLogger.i(TAG, "Clearing Cache as per flag from server");
                                ServiceCategory.deleteAll();
                                com.fenrovan.spot.models.Service.deleteAll();
                                Alert.deleteAll();
                                Report.deleteAll();
                            }
                            // Each list is saved only when non-null and non-empty; otherwise
                            // stored records of that kind are kept.
                            if (result.serviceCategories != null && result.serviceCategories.size() > 0) {
                                if(ServiceCategory.save(result.serviceCategories)) {
                                    SpotLogger.i(TAG, String.format("Updated %d service categories", result.serviceCategories.size()));
                                }
                            }
                            // A non-null places payload replaces the stored presets as a whole:
                            // clear, load from JSON, save.
                            if (result.places != null) {
                                Spot.place.clearPresets();
                                Spot.place.fromJson(result.places);
                                Spot.place.save();
                            }
                            spotGeocoder = result.spotGeocoder;
                            if (result.services != null && result.services.size() > 0) {
                                if (com.fenrovan.spot.models.Service.save(result.services)) {
                                    SpotLogger.i(TAG, String.format("Updated %d services", result.services.size()));
                                }
                            }
                            if (result.alerts != null && result.alerts.size() > 0) {
                                if (Alert.save(result.alerts)) {
                                    SpotLogger.i(TAG, String.format("Updated %d alerts", result.alerts.size()));
                                }
                            }
                            if (result.reports != null && result.reports.size() > 0) {
                                // Save reports, next save most recently updated timestamp (for future)
                                // sync and then flag reported favorites.
                                if (Report.save(result.reports)) {
                                    // The first report's updatedAt is stored as the next sync's
                                    // timestamp, so the order of the returned list decides where
                                    // the next sync starts.
                                    Spot.settings.setReportsUpdatedAt(result.reports.get(0).getUpdatedAt());
                                    // The reporter is read back from the local record by the
                                    // stored id, and its favorite ids are applied as flags to the
                                    // reports just saved.
                                    Reporter reporter = Spot.reporterRecord.findById(Spot.settings.getReporterId());
                                    Spot.reportRecord.setFavoritesFlags(reporter.getFavoriteIds());
                                    // After sync, do a cleanup for old reports...
                                    Spot.reportRecord.cullOldReports(Spot.settings.getReporterId());
                                    SpotLogger.i(TAG, String.format("Updated %d reports", result.reports.size()));
                                }
                            } else {
                                SpotLogger.i(TAG, "No reports updated");
                            }
                            // Each length limit is overwritten only when the server sends it;
                            // missing values keep the stored setting.
                            if (result.stringMaxLength != null) {
                                Spot.settings.setStringMaxLength(result.stringMaxLength);
                            }
                            if (result.textMaxLength != null) {
                                Spot.settings.setTextMaxLength(result.textMaxLength);
                            }
                            if (result.emailMaxLength != null) {
                                Spot.settings.setEmailMaxLength(result.emailMaxLength);
                            }
                            if (result.phoneMaxLength != null) {
                                Spot.settings.setPhoneMaxLength(result.phoneMaxLength);
                            }
                            if (result.lastUpdated != null) {
                                Spot.settings.setSyncLastUpdated(result.lastUpdated);
                            }
                            // Runs on every successful fetch, even when nothing was updated.
                            Spot.settings.bumpSyncTimestamp();
                        }
                        // Returned from inside the try so that any caught failure falls through to
                        // the null return below.
                        return result;
                    } catch (SocketTimeoutException e) {
                        SpotLogger.e(TAG, "Failed to sync: request timed out");
                        errorMessage = String.format("%s %s", getString(R.string.message_error_syncing), getString(R.string.message_error_request_timed_out));
                    } catch (HttpHostConnectException e) {
                        SpotLogger.e(TAG, String.format("Failed to sync: %s", e.getMessage()));
                        errorMessage = String.format("%s %s", getString(R.string.message_error_syncing), getString(R.string.message_error_host_connection_refused));
                    } catch (RESTException e) {
                        SpotLogger.e(TAG, String.format("Failed to sync: %s", e.getMessage()));
                        // Same message rule as elsewhere: a 403 with a message shows the server
                        // text; other statuses use RESTClient's text for the code.
                        if (e.statusCode == HttpStatus.SC_FORBIDDEN && e.getMessage() != null) {
                            errorMessage = String.format("%s %s", getString(R.string.message_error_syncing), e.getMessage());
                        } else {
                            errorMessage = String.format("%s %s", getString(R.string.message_error_syncing), RESTClient.getRESTErrorMessage(e.statusCode));
                        }
                    } catch (Exception e) {
                        SpotLogger.e(TAG, String.format("Failed to sync: %s", e.getMessage()));
                        errorMessage = getString(R.string.message_error_syncing);
                        // Send exception to Crashlytics

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final ReportResourceFactory.SyncResult result) {
                    // Cleared before the broadcast below so isSyncing() reports false unless a
                    // registration task is still running.
                    syncTask = null;
                    if (result == null) {
                        Toast.makeText(SpotService.this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // If an alert title was set, then display a dialog using configuration...
                        if (result.alertTitle != null) {
                            // A null alert message is shown as an empty string; the alert is shown
                            // only when the server sends a title.
                            DashboardActivity.dashboardAlert(result.alertTitle, result.alertMessage != null?result.alertMessage:"", result.alertUrl);
                        }
                        // With new reports, the recents, authored and favorites lists are told to
                        // reload.
                        if (result.reports != null && result.reports.size() > 0) {
                            broadcastReportViewUpdated(R.id.reports_recents);
                            broadcastReportViewUpdated(R.id.reports_authored);
                            broadcastReportViewUpdated(R.id.reports_favorites);
                            // The count chooses the plural form and fills it in; for example 3
                            // reports gives the "other" form with 3.
                            String message = getResources().getQuantityString(R.plurals.message_number_of_reports_updated, result.reports.size(), result.reports.size());
                            Toast.makeText(SpotService.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Sent after both success and failure so listeners always see the end of a
                    // sync.
                    broadcastSyncState();
                }
            };
            syncTask.execute((Void[]) null);
        }
    }

    /**
     * Delayed sync method.
     */
    public void syncDelayed(final int delay) {
        // Calls made while a delay is pending are dropped, not rescheduled.
        if (syncDelayedTask != null) {
            return;
        }
        syncDelayedTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SpotLogger.d(TAG, String.format("Begin sync delay for %d...", delay));
                try {
                    // delay is in milliseconds; an interrupt ends the wait early and the exception
                    // is ignored.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                SpotLogger.d(TAG, "End sync delay");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                syncDelayedTask = null;
                // The sync still passes the online and in-progress checks, so it may not run.
                sync();
            }
        }.execute((Void) null, null, null);
    }

    // ==================
    // Attempt Report Submit
    // ==================
    public void submitReport(Report report) {
        // A submit while another runs is dropped without any result broadcast.
        if (submitReportTask != null) {
            return;
        }
        submitReportTask = new AsyncTask<Report, Void, Boolean>() {
            Report newReport = null;
            String errorMessage = null;

            @Override
            protected Boolean doInBackground(Report... params) {
                // The report handed to execute() is the only parameter.
                Report report = params[0];
                SpotLogger.i(TAG, "Submitting report...");
                try {
                    // The report is created on the server under its service, and the returned copy
                    // with its new id is saved locally.
                    newReport = Spot.reportResource.create(report.getService(), report);
                    if (Report.save(newReport)) {
                        Log.i(TAG, String.format("Report %s created", newReport.getId()));
                        // Success requires both the server create and the local save; a failed
                        // local save falls through to false with no error message set.
                        return true;
                    }
                } catch (SocketTimeoutException e) {
                    // Failures build errorMessage for the result broadcast instead of showing a
                    // toast.
                    SpotLogger.e(TAG, "Failed to create report: request timed out", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_error_creating_report), getString(R.string.message_error_request_timed_out));
                } catch (HttpHostConnectException e) {
                    SpotLogger.e(TAG, "Failed to create report", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_error_creating_report), getString(R.string.message_error_host_connection_refused));
                } catch (RESTException e) {
                    SpotLogger.e(TAG, "Failed to create report", e);
                    if (e.statusCode == HttpStatus.SC_FORBIDDEN && e.getMessage() != null) {
                        errorMessage = String.format("%s %s", getString(R.string.message_error_creating_report), e.getMessage());
                    } else {
                        errorMessage = String.format("%s %s", getString(R.string.message_error_creating_report), RESTClient.getRESTErrorMessage(e.statusCode));
                    }
                } catch (Exception e) {
                    SpotLogger.e(TAG, String.format("Failed to create report: %s", e.getMessage()));
                    errorMessage = getString(R.string.message_error_creating_report);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                submitReportTask = null;
                // Listeners receive SUBMIT_REPORT_RESULT with SUCCESS, plus REPORT_ID on success
                // or ERROR_MESSAGE on failure.
                Intent intent = new Intent();
                intent.setAction(SpotConstants.SUBMIT_REPORT_RESULT);
                intent.putExtra(SpotConstants.SUCCESS, result);
                if (result) {
                    // On success newReport holds the server's copy, so its id is set.
                    intent.putExtra(SpotConstants.REPORT_ID, newReport.getId());
                    // Update succeeded, so broadcast that authored reports need
                    // to get updated (so the latest report is shown in the feed)
                    broadcastReportViewUpdated(R.id.reports_authored);
                } else {
                    intent.putExtra(SpotConstants.ERROR_MESSAGE, errorMessage);
                }
                sendBroadcast(intent);
            }
        }.execute(report);
    }


    /**
     * Flag Report Task
     */
    public void flagReport(final Report report) {
        // Unlike the other guards, a repeat flag request is refused with a toast instead of
        // silently.
        if (flagReportTask != null) {
            Toast.makeText(this, getString(R.string.message_flagging_report_in_progress), Toast.LENGTH_LONG).show();
            return;
        }
        flagReportTask = new AsyncTask<Void, Void, Boolean>() {
            // Store error messages
            private String errorMessage;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Boolean doInBackground(Void... params) {
                SpotLogger.i(TAG, String.format("Flagging report (id=%s)", report.getId()));
                try {
                    // Only the server is told; no local report data changes here.
                    Spot.reportResource.flagReport(report.getId());
                    SpotLogger.i(TAG, "Report flagged with server");
                    return true;
                } catch (SocketTimeoutException e) {
                    SpotLogger.e(TAG, "Failed to flag report", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_flagging_report), getString(R.string.message_error_request_timed_out));
                } catch (HttpHostConnectException e) {
                    SpotLogger.e(TAG, "Failed to flag report", e);
                    errorMessage = String.format("%s %s", getString(R.string.message_flagging_report), getString(R.string.message_error_host_connection_refused));
                } catch (RESTException e) {
                    SpotLogger.e(TAG, "Failed to flag report", e);
                    if (e.statusCode == HttpStatus.SC_FORBIDDEN && e.getMessage() != null) {
                        errorMessage = String.format("%s %s", getString(R.string.message_flagging_report), e.getMessage());
                    } else {
                        errorMessage = String.format("%s %s", getString(R.string.message_flagging_report), RESTClient.getRESTErrorMessage(e.statusCode));
                    }
                } catch (Exception e) {
                    SpotLogger.e(TAG, "Failed to flag report", e);
                    errorMessage = getString(R.string.message_flagging_report);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                flagReportTask = null;
                if (result) {
                    // The success toast puts the report's name before the success text.
                    String message = String.format("%s %s", report.getName(), getString(R.string.message_flagging_report_success));
                    Toast.makeText(SpotService.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SpotService.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
        flagReportTask.execute((Void[]) null);
    }

    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the running service instance so they can call its public methods.
         */
        public SpotService getService() {
            return SpotService.this;
        }
    }
}
