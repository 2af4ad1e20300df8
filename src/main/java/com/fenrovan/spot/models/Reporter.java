package com.fenrovan.spot.models;

import com.fenrovan.models.Model;
import com.fenrovan.spot.Spot;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * The person (device) reporting, registered with the server.
 */
public class Reporter implements Model {

    public static boolean save(Reporter reporter) {
        return Spot.reporterRecord.save(reporter);
    }

    private String id;
    private String username;
    private String password;
    private Contact contact;
    private Device device;
    private String appVersion;
    private JSONArray favorites;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    //region Favorites

    /**
     * Ids of the reports marked as favorites (as the server sends them).
     */
    public JSONArray getFavorites() {
        return favorites;
    }

    public void setFavorites(JSONArray favorites) {
        this.favorites = favorites;
    }

    public Set<String> getFavoriteIds() {
        Set<String> ids = new LinkedHashSet<String>();
        if (favorites != null) {
            for (int i = 0; i < favorites.length(); i++) {
                if (!favorites.isNull(i)) {
                    ids.add(favorites.optString(i));
                }
            }
        }
        return ids;
    }

    public void addFavorite(String reportId) {
        if (reportId == null || getFavoriteIds().contains(reportId)) {
            return;
        }
        if (favorites == null) {
            favorites = new JSONArray();
        }
        favorites.put(reportId);
    }

    public void removeFavorite(String reportId) {
        Set<String> ids = getFavoriteIds();
        if (!ids.remove(reportId)) {
            return;
        }
        favorites = new JSONArray(ids);
    }

    //endregion

    //region Registration

    /**
     * What the server knows of this reporter: when it changes, the registration is updated.
     */
    public String getSignatureString() {
        // A missing contact or device signs like an empty one (as read back from the database)
        Contact c = (contact != null) ? contact : new Contact();
        Device d = (device != null) ? device : new Device();
        return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                id, appVersion,
                c.getFirstName(), c.getLastName(), c.getEmail(), c.getPhone(),
                d.getRememberToken(), d.getSystemName(), d.getSystemVersion(), d.getModel());
    }

    /**
     * True when the signature differs from the one stored after the last registration or
     * update. The running app's version is taken first, so an upgrade is sent to the server.
     */
    public boolean shouldUpdateReporterRegistration() {
        if (Spot.instance != null && Spot.instance.getAppVersion() != null) {
            appVersion = Spot.instance.getAppVersion();
        }
        return getSignatureString().hashCode() != Spot.settings.getReporterHashCode();
    }

    //endregion

}
