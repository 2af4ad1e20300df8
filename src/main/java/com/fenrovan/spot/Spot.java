/*
 * Application subclass that builds the app's shared state when the process starts and exposes it
 * through static fields: preferences, the SQLite database and its record factories, the REST
 * client and its resource factories, the saved place, and a bound background service. onCreate
 * compares the installed version with the one saved on the last run. It then either wipes local
 * data through reinitialize or runs initialize, and finally binds SpotService. initialize must run
 * in a fixed order: open the database and record factories, look up the registered reporter, build
 * the REST client with that reporter's credentials, then register for push messages off the main
 * thread. reinitialize also runs when the host preference changes, and handleGCMNotification turns
 * incoming push payloads into system notifications.
 */
package com.fenrovan.spot;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.fenrovan.models.records.RecordFactory;
import com.fenrovan.models.resources.RESTClient;
import com.fenrovan.models.resources.ResourceFactory;
import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.AlertRecordFactory;
import com.fenrovan.spot.models.Place;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.ReportRecordFactory;
import com.fenrovan.spot.models.ReportResourceFactory;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.spot.models.ReporterResourceFactory;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.models.ServiceCategory;
import com.fenrovan.spot.models.ServiceCategoryRecordFactory;
import com.fenrovan.spot.models.ServiceRecordFactory;
import com.fenrovan.spot.ui.ShowReportActivity;
import com.fenrovan.spot.ui.WebActivity;
import com.fenrovan.util.Version;
import com.fenrovan.util.imageloader.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class Spot extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

public static final String TAG = "Spot";

/* Static Shared Instances */
public static Spot instance;

/**
 * Registered reporter, loaded from the local database by initialize; it stays null when settings
 * show no registration, and reinitialize deletes it and resets it to null.
 */
public static Reporter reporter;
public static RecordFactory<Reporter> reporterRecord;

/**
 * Placeholder thumbnail decoded once in onCreate and shared by every caller.
 */
public static Bitmap iconPlaceholder;

/**
 * Client for the /reporters/v3 API on the configured host; initializeResources builds it and
 * reinitialize resets its host and credentials.
 */
public static RESTClient restClient;

public static SpotSettings settings;
/**
 * Helper and writable handle are both replaced each time initializeDatabase runs, and reinitialize
 * closes the old helper, so a reference kept from before points at a closed database.
 */
public static SpotDatabase databaseManager;
public static SQLiteDatabase db;
/**
 * Set when the binding from doBindService connects and back to null on disconnect, so it is still
 * null while onCreate runs.
 */
public static SpotService service;

/**
 * Resource factories talk to the server through restClient, while record factories read and write
 * the same model types in db.
 */
public static ResourceFactory<ServiceCategory> serviceCategoryResource;
public static ServiceCategoryRecordFactory serviceCategoryRecord;
public static ResourceFactory<Service> serviceResource;
public static ServiceRecordFactory serviceRecord;
public static ResourceFactory<Alert> alertResource;
public static AlertRecordFactory alertRecord;

public static ReporterResourceFactory reporterResource;

public static ReportResourceFactory reportResource;
public static ReportRecordFactory reportRecord;

/**
 * Saved place, read from and written to a file in the app's files directory whose name comes from
 * settings.
 */
public static Place place;

/* Properties*/
protected static final int DEBUG_SIGNATURE_HASH = 99690628;

private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


/**
 * Saved installs are compared with these versions; coming from a version lower than any entry
 * wipes local data on the first launch after the upgrade.
 */
private static final String[] MIGRATING_VERSIONS = {
    "3.17.11",
};

/* Methods */
@Override
public void onCreate() {
  super.onCreate();
  SpotLogger.i(TAG, String.format("Initializing: %s...", getResources().getString(R.string.account_app_name)));

  instance = this;
  // Settings must exist before anything below, because the place file name, the saved version and
  // database setup all read from them; the listener lets a host change rebuild everything.
  settings = new SpotSettings(this);
  settings.getPrefs().registerOnSharedPreferenceChangeListener(this);
  place = new Place();

  // The filename is set before initializeDatabase calls Place.load, which reads from this path.
  String placeFilePath = getFilesDir() + "/" + settings.getPlaceDatabaseName();
  place.setFilename(placeFilePath);

  ImageLoader.initialize(this);

  iconPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_placeholder);

  //Reinitialize if we have upgrade from a lower version
  Version version = null;
  Boolean versionChanged;
  Boolean needsMigration = false;
  String versionName = getAppVersion();
  String savedVersion = settings.getSavedVersionNumber();

  // Plain string comparison, so any difference in the saved version text counts as a change.
  versionChanged = (versionName.compareTo(savedVersion) != 0);

  // A saved value such as "3.17.10 (1680)" is split at the space and only "3.17.10" is parsed; if
  // Version orders it below "3.17.11", needsMigration becomes true. A null, blank or "EMPTY" saved
  // value, or one Version cannot parse, leaves it false.
  if (savedVersion != null && !savedVersion.equalsIgnoreCase("EMPTY") && !savedVersion.isEmpty()) {
    if (versionChanged) {
      String[] savedVersionComponents = savedVersion.split(" ");
      if (savedVersionComponents.length > 0) {
        try {
          version = new Version(savedVersionComponents[0]);
          for (int i = 0; i < MIGRATING_VERSIONS.length; i++) {
            if (version.compareTo(new Version(MIGRATING_VERSIONS[i])) < 0) {
              needsMigration = true;
            }
          }
        } catch(NumberFormatException e) {}
      }
    }
  }

  // Debug builds never migrate and always take the plain initialize path; false is passed because
  // the service is not bound yet, and a sync would go through it.
  if (needsMigration && !BuildConfig.DEBUG) {
    SpotLogger.i(TAG, String.format("VERSION CHANGE (%s/%s) Re-Initializing: %s...", savedVersion, versionName, getResources().getString(R.string.account_app_name)));
    reinitialize(false);
  } else {
    SpotLogger.i(TAG, String.format("APP VERSION %s: Initializing: %s...", versionName, getResources().getString(R.string.account_app_name)));
    initialize();
  }

  // Stored only after setup, so the next launch compares against this version.
  settings.setSavedVersionNumber(versionName);

  // Binding comes last, after initialize or reinitialize has finished.
  doBindService();
}

@Override
public void onLowMemory() {
  super.onLowMemory();
  SpotLogger.w(TAG, "Low memory");
}

/* Application override to bind service */
private boolean isBound = false;

public boolean isServiceBound() {
  return isBound;
}

/**
 * BIND_AUTO_CREATE starts SpotService if it is not running; isBound becomes true as soon as the
 * request is made, not when onServiceConnected fires.
 */
void doBindService() {
  bindService(new Intent(this, SpotService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  isBound = true;
}

void doUnbindService() {
  if (isBound) {
    unbindService(serviceConnection);
    isBound = false;
  }
}

/**
 * Takes the service instance from its local binder so other code can call it through Spot.service.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
  public void onServiceConnected(ComponentName className, IBinder binder) {
    service = ((SpotService.LocalBinder) binder).getService();
  }

  public void onServiceDisconnected(ComponentName className) {
    service = null;
  }
};

/**
 * Destroy resources for graceful shutdown of the application
 */
@Override
public void onTerminate() {
  SpotLogger.d(TAG, "Application teminating");
  super.onTerminate();
  // Stops listening to preferences, drops the service binding, closes the database and writes
  // place back to its file.
  settings.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
  doUnbindService();
  databaseManager.close();
  Place.save(place);
}

/**
 * Overrides the platform method, so every caller of getCacheDir on this application gets the
 * external cache directory instead of the internal one.
 */
public File getCacheDir() {
  return getExternalCacheDir();
}

private void initialize() {
  initializeDatabase();

  // Runs after initializeDatabase because reporterRecord is created there, and before
  // initializeResources because the client needs the reporter's credentials.
  if (settings.isRegistered()) {
    reporter = reporterRecord.findById(settings.getReporterId());
  }

  initializeResources();
  if (checkPlayServices()) {
    // GCM registration blocks, so it runs off the main thread
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        registerWithGCS();
      }
    });
  }
}

private void initializeDatabase() {
  // Name and schema version come from resources; when the version is higher than the one stored in
  // the file, opening the writable handle runs SpotDatabase.onUpgrade.
  databaseManager = new SpotDatabase(this, getString(R.string.account_database_name), null, getResources().getInteger(R.integer.account_database_version));
  db = databaseManager.getWritableDatabase();

  serviceCategoryRecord = new ServiceCategoryRecordFactory(db);
  serviceRecord = new ServiceRecordFactory(db);
  alertRecord = new AlertRecordFactory(db);
  reporterRecord = new RecordFactory<Reporter>(db, Reporter.class);
  reportRecord = new ReportRecordFactory(db);

  // Loading here means place is read again, from a fresh file, after reinitialize deletes the old
  // one.
  Place.load(place);
}

private void initializeResources() {
  try {
    // Requests go to the host from settings, under the /reporters/v3 base path, with a user agent
    // built from the app version.
    restClient = new RESTClient(settings.getHost(), "/reporters/v3", getUserAgent());
    if (settings.isRegistered()) {
      //If registered then use the reporter's credentials
      restClient.setBasicAuthCredentials(reporter.getUsername(), reporter.getPassword());
    }
  } catch (Exception e) {
    // If construction fails, the factories below are still built with whatever restClient held
    // before, which is null on a first start.
    SpotLogger.e(TAG, "Error initializing resources: " + e.getMessage());
  }

  serviceCategoryResource = new ResourceFactory<ServiceCategory>(restClient, ServiceCategory.class);
  serviceResource = new ResourceFactory<Service>(restClient, Service.class);
  alertResource = new ResourceFactory<Alert>(restClient, Alert.class);
  reporterResource = new ReporterResourceFactory(restClient);
  reportResource = new ReportResourceFactory(restClient);
}

private void registerWithGCS() {
  // When offline, registration is skipped; it is only tried again the next time initialize runs.
  if (!isOnline()) {
    return;
  }
  String registrationId;
  GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
  try {
    // The returned id is kept in settings; a failed call is logged and leaves the stored id
    // unchanged.
    registrationId = gcm.register(getString(R.string.account_gcs_sender_id));
    settings.setGCSRegistrationId(registrationId);
    Log.d(TAG, "This device is registered with GCS: id = " + registrationId);
  } catch (IOException e) {
    e.printStackTrace();
    Log.d(TAG, "Error registering with GCS: " + e.getMessage());
  }
}

/**
 * True only for a SUCCESS status; any other status skips push registration.
 */
boolean checkPlayServices() {
  int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
  return (status == ConnectionResult.SUCCESS);
}

/**
 * Clears the reporter, sync timestamp, credentials, push id, database and place file, then
 * rebuilds everything through initialize; with sync true, the bound service then fetches data.
 */
public void reinitialize(boolean sync) {
  if (reporter != null) {
    reporterRecord.delete(reporter);
    reporter = null;
  }
  settings.setReporterId(null);
  settings.setReportsUpdatedAt(null);

  if (restClient != null) {
    // Reset rest client
    restClient.setHost(settings.getHost());
    restClient.setBasicAuthCredentials(null, null);
  }

  // Reset database
  if (databaseManager != null) {
    // The helper is closed before its file is deleted below.
    databaseManager.close();
  }

  // Reset GCS registration
  settings.setGCSRegistrationId(null);

  // Both files are removed by names taken from settings, so the next open runs
  // SpotDatabase.onCreate and the five tables start empty.
  getApplicationContext().deleteDatabase(settings.getDatabaseName());
  getApplicationContext().deleteFile(settings.getPlaceDatabaseName());

  // Same sequence as a normal start, including a new REST client and a new push registration.
  initialize();

  if (sync) {
    service.sync();
  }
}

public boolean isOnline() {
  ConnectivityManager connManager =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
  // No active network counts as offline; otherwise the active network must report that it is
  // connected.
  if (connManager.getActiveNetworkInfo() != null) {
    return connManager.getActiveNetworkInfo().isConnected();
  } else {
    return false;
  }
}

public String getSystemName() {
  return "Android";
}

public String getSystemVersion() {
  return Build.VERSION.RELEASE;
}

public String getSystemModel() {
  return Build.MODEL;
}

public String getUserAgent() {
  // With a versionName of "3.25.0 (1686)" the header reads "spot-android/3.25.0 (1686)".
  return String.format("spot-android/%s", getAppVersion()).toString();
}

/**
 * Reads versionName from the package manager and returns null if the package lookup fails.
 */
public String getAppVersion() {
  PackageManager manager = this.getPackageManager();
  PackageInfo info;
  try {
    info = manager.getPackageInfo(this.getPackageName(), 0);
  } catch (PackageManager.NameNotFoundException e) {
    e.printStackTrace();
    return null;
  }

  return info.versionName;
}

/**
 * Same lookup as getAppVersion, returning versionCode, or -1 when the lookup fails.
 */
public int getAppCode() {
  PackageManager manager = this.getPackageManager();
  PackageInfo info;
  try {
    info = manager.getPackageInfo(this.getPackageName(), 0);
  } catch (PackageManager.NameNotFoundException e) {
    e.printStackTrace();
    return -1;
  }

  return info.versionCode;
}

public LatLng getDefaultLocation() {
  // Coordinates are decimal strings in resources; a non-numeric value makes parseDouble throw
  // NumberFormatException.
  double lat = Double.parseDouble(getString(R.string.account_map_center_latitude));
  double lng = Double.parseDouble(getString(R.string.account_map_center_longitude));
  return new LatLng(lat, lng);
}

/* SharedPreference handling */
@Override
public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  // Only host changes act: a null or blank host, or a valid URL, triggers a full reinitialize with
  // sync, while any other value is ignored.
  if (key.equals("pref_host")) {
    String host = settings.getHost();
    if (host == null || host.equals("") || URLUtil.isValidUrl(host)) {
      reinitialize(true);
    }
  }
}

/* Report GCM handling */
@SuppressLint("NewApi")
public void handleGCMNotification(Bundle extras) {
  try {
    // Payload fields are read by key, and any absent key comes back null.
    String type = extras.getString("notification_kind");
    String title = extras.getString("content_title");
    String text = extras.getString("content_text");
    String info = extras.getString("content_info");
    String bigText = extras.getString("content_details");
    String reportId = extras.getString("report_id");
    String url = extras.getString("url");
    PendingIntent intent = null;

    // Without both a title and text, nothing is shown and only the kind is logged.
    if (title != null && text != null) {
      Notification n;
      Report report;
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

      // Handle Alert
      if (type.equals("spot_alert_notification")) {
        // The alert kind opens WebActivity on the payload url, titled with the notification title.
        builder.setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(text);

        Intent webAlertIntent = new Intent(this, WebActivity.class);
        webAlertIntent.putExtra(WebActivity.WEB_URL, url);
        webAlertIntent.putExtra(WebActivity.WEB_TITLE, title);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap opens the latest payload's target.
        intent = PendingIntent.getActivity(this, 0, webAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(intent);

        // Handle Report status change
      } else {
        // Any other kind is treated as a report update, with optional expanded text, the report's
        // thumbnail and a link to the report.
        Bitmap bmp = null;
        builder.setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentInfo(info);

        if (bigText != null) {
          NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
          notificationStyle.bigText(bigText);
          builder.setStyle(notificationStyle);
        }

        if (reportId != null) {
          // The report is looked up locally; if it is unknown, no tap action is set and no sync
          // starts.
          report = Report.find(reportId);
          if (report != null) {
            // Get a report image if there is one
            if (report.hasPhoto()) {
              String photoUrl = report.getPhotoVariantUrl(0, "thumb");
              // Only an image already in the cache is used, and nothing is downloaded here; a
              // cache miss falls back to the branding icon.
              bmp = ImageLoader.getImageCache().get(photoUrl);
            }
            Intent showReportIntent = new Intent(this, ShowReportActivity.class);
            showReportIntent.putExtra(SpotConstants.REPORT_ID, reportId);
            intent = PendingIntent.getActivity(this, 0, showReportIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(intent);

            // Sync data
            service.sync();
          }
        }

        // Set large icon
        if (bmp == null) {
          bmp = BitmapFactory.decodeResource(getResources(), R.drawable.branding_icon);
        }
        if (bmp != null) {
          builder.setLargeIcon(bmp);
        }
      }

      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      n = builder.build();
      // Auto-cancel dismisses the notification on tap; the fixed id 0 makes each new notification
      // replace the previous one.
      n.flags |= Notification.FLAG_AUTO_CANCEL;
      notificationManager.notify(0, n);
    } else {
      Log.i(TAG, String.format("Received %s notification", type));
    }
  } catch (Exception e) {
    // Any exception while building the notification is logged and not rethrown.
    Log.e(TAG, "Failed to handle GCM message", e);
  }
}

/* Interfaces */
public interface AppListener {
/**
 * Callback that receives whether the service binding is up.
 */
void onServiceBindingChanged(boolean bound);
}


}
