/*
 * Central access to app configuration, combining string resources with values kept in the default
 * SharedPreferences. Host resolution is the involved part. getHost reads the user's pref_host and
 * passes it to normalizedHost. normalizedHost accepts a URL or bare host that has a known domain
 * suffix or a numeric IP; any other text goes to getHostFromString, which treats it as an
 * environment name and follows account_host_ resources until one yields a usable URL. The
 * remaining accessors are getters and setters over preference keys, each setter committing
 * synchronously, while the sync throttle lives only in memory.
 */
package com.fenrovan.spot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenrovan.util.DateUtils;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;

public class SpotSettings {

    public static final String TAG = "SpotSettings";

    /**
     * Set by every constructor call, so it refers to the most recently constructed object, and
     * stays null until one is constructed.
     */
    public static SpotSettings instance;
    private Context context;
    /**
     * Source of the random bits for the remember token.
     */
    private SecureRandom random = new SecureRandom();

    // Domain suffixes used in normalizing URLs
    public final String[] endings = {".com", ".org", ".net", ".gov", ".ca"};

    public SpotSettings(Context context) {
        this.context = context;
        SpotSettings.instance = this;
    }

    public String getDatabaseName() {
        return context.getString(R.string.account_database_name);
    }

    public String getPlaceDatabaseName() {
        return context.getString(R.string.account_place_database_name);
    }

    public boolean isDebugBuild() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is treated as a non-debuggable build.
            return false;
        }
        // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute, so a nonzero masked value
        // means the build is debuggable.
        return 0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }


    public boolean isProductionServer() {
        // With no pref_host stored, getHost returns this same production host, so the comparison
        // succeeds unless resolution returned null; the comparison ignores case.
        String host = this.getHost();
        String hostFromString = this.getHostFromString("production");

        // If hideBanner is true, force isProductionServer to be true
        boolean hideBanner = hideServerUrlBanner();
        return (hideBanner || (host != null && host.equalsIgnoreCase(hostFromString)));
    }

    // True if the account_hide_server_url_banner string resource is set to "true"
    public boolean hideServerUrlBanner() {
        // Look in strings.xml to see if we have anything for account_hide_server_url_banner
        int resourceId = context.getResources().getIdentifier(
                "account_hide_server_url_banner", "string",
                context.getPackageName());
        // getIdentifier returns 0 when no resource of that name exists, so an app without this
        // resource never hides the banner.
        if (resourceId == 0) {
            return false;
        }
        // See if there's a value associated with resourceId
        String value = context.getResources().getString(resourceId);
        if (value == null) {
            return false;
        }

        return value.equalsIgnoreCase("true");
    }

    /*
     * Resolve the host URL from the account_host_<environment> string resource,
     * following values that name another environment. Returns null if no
     * usable string resource exists.
     */
    public String getHostFromString(String environment) {
        String resourceString = "account_host_";
        String resource = String.format("%s%s", resourceString, environment);

        // Each pass looks up one resource name. A value that does not normalize into an acceptable
        // URL is taken as the name of another environment and looked up next:
        // account_host_production holding "staging" leads to account_host_staging. normalizedHost
        // itself falls back to this method, so an alias may already be resolved inside that call.
        while (true) {
            // Look in strings.xml to see if we have anything for this host
            int resourceId = context.getResources().getIdentifier(resource,
                    "string", context.getPackageName());
            if (resourceId == 0) {
                // If we fail to find it, then we replace - with _ in the resource name
                resource = resource.replace('-', '_');
                resourceId = context.getResources().getIdentifier(resource,
                        "string", context.getPackageName());
                if (resourceId == 0) {
                    return null;
                }
            }
            // See if there's a value associated with resourceId
            String value = context.getResources().getString(resourceId);
            // Values shorter than three characters end the search with null instead of being
            // followed as aliases.
            if (value == null || value.length() < 3) {
                return null;
            }
            // See if the value is a properly formed URL. Otherwise, assume it points to something else
            String host = normalizedHost(value);
            // A normalized result of ten characters or fewer is not accepted, and the raw value
            // becomes the next environment suffix instead.
            if (host != null && host.length() > 10) {
                return host;
            }
            resource = String.format("%s%s", resourceString, value);
        }
    }

    public String getDefaultHost() {
        return getHostFromString("production");
    }

    /**
     * Unlike getHost, returns the stored preference or the production resource exactly as written,
     * with no normalization or alias following.
     */
    public String getUnexpandedHost() {
        if (getPrefs().contains("pref_host")) {
            String currentHost = getPrefs().getString("pref_host", null);
            if (currentHost != null && currentHost.length() > 0) {
                return currentHost;
            }
        }
        return context
                .getString(R.string.account_host_production);
    }

    public boolean isIP(String host) {
        if (!host.contains(".") || host.length() <= 1) {
            return false;
        }
        String test = host.replace(".", "").trim();
        return TextUtils.isDigitsOnly(test);
    }

    /**
     * @return True if a URL contains a normal domain ".com, .net, .gov, .org,
     * .ca"
     */
    public boolean isDotSomething(String url) {
        boolean isDotSomething = false;
        // Matches a suffix anywhere in the text, not only at its end, so "a.company.io" counts
        // because it contains ".com".
        for (int j = 0; j < endings.length; j++) {
            String ending = endings[j];
            int index = url.indexOf(ending);
            isDotSomething = index != -1;
            if (isDotSomething) {
                break;
            }
        }
        return isDotSomething;
    }

    /**
     * Turns user or resource text into a full URL string. Input is trimmed and lowercased. Text
     * that parses as a URL is kept if its host has a known suffix or is numeric. Unparseable text
     * without "http" is prefixed with the account_protocol resource and checked the same way.
     * Everything else, including a parsed URL whose host fails both tests, is resolved as an
     * environment name through getHostFromString. Null or blank input returns null.
     */
    public String normalizedHost(String host) {
        String result = null;
        if (host != null && host.trim().length() > 0) {
            String value = host.trim().toLowerCase();

            // If it loads properly, then it contains a protocol ("https://http://"), else guess!
            try {
                URL url = new URL(value);

                if (isDotSomething(url.getHost())) {
                    return url.toString();
                } else if (isIP(url.getHost())) {
                    return url.toString();
                }
            } catch (MalformedURLException ignore) {
                // Only bare hosts get a protocol; text that mentions http but still failed to
                // parse goes straight to the environment lookup.
                if (value.indexOf("http") < 0) {
                    String protocol = context.getString(R.string.account_protocol);

                    // Bare host case: foo.com ==> <protocol>://foo.com
                    String tempUrlString = String.format("%s://%s", protocol, value);
                    try {
                        URL url = new URL(tempUrlString);
                        if (isDotSomething(url.getHost())) {
                            return url.toString();
                        } else if (isIP(url.getHost())) {
                            return url.toString();
                        }
                    } catch (MalformedURLException ignore2) {
                    }
                }
            }

            // Reached whenever no URL was returned above.
            result = getHostFromString(value);
        }
        return result;
    }

    // Gets the host set by the user, interpreted to be a base URL
    public String getHost() {
        // A missing or whitespace-only preference falls back to the production host. A non-blank
        // one that normalizes to null or empty yields null rather than the default.
        if (getPrefs().contains("pref_host")) {
            String currentHost = getPrefs().getString("pref_host", null);
            if (currentHost != null && currentHost.trim().length() > 0) {
                currentHost = normalizedHost(currentHost.trim().toLowerCase());
                return (currentHost != null && currentHost.length() > 0) ? currentHost
                        : null;
            }
        }
        return getDefaultHost();
    }

    public double getLocationAccuracy() {
        String value = context.getString(R.string.setting_location_accuracy);
        // Throws NumberFormatException if the resource text is not numeric.
        return Double.parseDouble(value);
    }

    public boolean isRegistered() {
        // Registration is inferred solely from a stored reporter id.
        return getReporterId() != null;
    }

    public String getReporterId() {
        return getPrefs().getString("reporter_id", null);
    }

    public void setReporterId(String reporterId) {
        // commit writes synchronously, blocking the caller until the preference file is saved.
        getPrefs().edit().putString("reporter_id", reporterId).commit();
    }

    public String getRememberToken() {
        String token = getPrefs().getString("pref_remember_token", null);
        try {
            if (token == null) {
                // Generated from 130 random bits on first use and stored, so later calls return
                // the same token. If generation or storing throws, the exception is discarded and
                // whatever value was reached is returned.
                token = (new BigInteger(130, random)).toString(40);
                getPrefs().edit().putString("pref_remember_token", token)
                        .commit();
            }
        } catch (Exception e) {
        }
        return token;
    }

    public int getReporterHashCode() {
        // Returns 0 when no hash code has been stored.
        return getPrefs().getInt("reporter_hashcode", 0);
    }

    public void setReporterHashCode(int reporterHashCode) {
        getPrefs().edit().putInt("reporter_hashcode", reporterHashCode).commit();
    }

    public String getGCSRegistrationId() {
        return getPrefs().getString("gcs_registration_id", null);
    }

    public void setGCSRegistrationId(String registrationId) {
        getPrefs().edit().putString("gcs_registration_id", registrationId).commit();
    }

    public String getSyncLastUpdated() {
        return getPrefs().getString("sync_last_updated", null);
    }

    public void setSyncLastUpdated(String lastUpdatedAt) {
        getPrefs().edit().putString("sync_last_updated", lastUpdatedAt).commit();
    }

    public Date getReportsUpdatedAt() {
        try {
            String iso8601 = getPrefs().getString("reports_updated_at", null);
            // Stored as an ISO 8601 string; an unparseable value is reported as null, the same as
            // an absent one.
            return (iso8601 != null) ? DateUtils.ISO8601toDate(iso8601) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    public void setReportsUpdatedAt(Date updatedAt) {
        // Passing null stores null, which SharedPreferences treats as removing the key, so the
        // getter then returns null.
        String iso8601 = (updatedAt != null) ? DateUtils.dateToISO8601(updatedAt) : null;
        getPrefs().edit().putString("reports_updated_at", iso8601).commit();
    }

    /**
     * Held only in memory, so a new instance or process starts at 0 and may sync immediately.
     */
    private long lastRefreshTimestamp = 0;
    private static long MIN_REFRESH_WAIT = 30000; // Half a minute

    public boolean getCanSync() {
        if (lastRefreshTimestamp == 0) {
            return true;
        } else {
            Date now = new Date();
            // Example: after a bump at time T, calls before T+30000 ms return false and calls from
            // T+30000 on return true.
            long delta = now.getTime() - lastRefreshTimestamp;
            return delta >= MIN_REFRESH_WAIT;
        }
    }

    /**
     * getCanSync throttles only after this has been called at least once.
     */
    public void bumpSyncTimestamp() {
        Date now = new Date();
        lastRefreshTimestamp = now.getTime();
    }

    public String getTwitterUsername() {
        return getPrefs().getString("twitter_username", null);
    }

    public void setTwitterUsername(String username) {
        getPrefs().edit().putString("twitter_username", username).commit();
    }

    public String getTwitterAccessToken() {
        return getPrefs().getString("twitter_access_token", null);
    }

    public void setTwitterAccessToken(String accessToken) {
        getPrefs().edit().putString("twitter_access_token", accessToken)
                .commit();
    }

    public String getTwitterAccessTokenSecret() {
        return getPrefs().getString("twitter_access_token_secret", null);
    }

    public void setTwitterAccessTokenSecret(String accessTokenSecret) {
        getPrefs().edit()
                .putString("twitter_access_token_secret", accessTokenSecret)
                .commit();
    }

    public int getStringMaxLength() {
        // Each length limit has a default until a setter stores a value: 500 for string and text,
        // 100 for email, 20 for phone.
        return getPrefs().getInt("string_max_length", 500);
    }

    public void setStringMaxLength(int maxLength) {
        getPrefs().edit().putInt("string_max_length", maxLength).commit();
    }

    public int getTextMaxLength() {
        return getPrefs().getInt("text_max_length", 500);
    }

    public void setTextMaxLength(int maxLength) {
        getPrefs().edit().putInt("text_max_length", maxLength).commit();
    }

    public int getEmailMaxLength() {
        return getPrefs().getInt("email_max_length", 100);
    }

    public void setEmailMaxLength(int maxLength) {
        getPrefs().edit().putInt("email_max_length", maxLength).commit();
    }

    public int getPhoneMaxLength() {
        return getPrefs().getInt("phone_max_length", 20);
    }

    public void setPhoneMaxLength(int maxLength) {
        getPrefs().edit().putInt("phone_max_length", maxLength).commit();
    }

    public SharedPreferences getPrefs() {
        // Every accessor goes through this one default preferences file, so these keys share a
        // namespace with the app's other default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public double[] getDefaultCoordinates() {
        String latitude = context.getString(R.string.account_map_center_latitude);
        String longitude = context.getString(R.string.account_map_center_longitude);
        // Returned as {latitude, longitude}; a non-numeric resource throws NumberFormatException.
        double[] result = {Double.parseDouble(latitude), Double.parseDouble(longitude)};
        return result;
    }

    public String getSavedVersionNumber() {
        // Returns the literal "EMPTY" rather than null when nothing has been saved.
        return getPrefs().getString("saved_version_number", "EMPTY");
    }

    public void setSavedVersionNumber(String savedVersion) {
        getPrefs().edit().putString("saved_version_number", savedVersion).commit();
    }

    public String getAppId() {
        return "spot-android";
    }
}
