/*
 * Holds one service report: its status and timestamps, description, contact, location, detail
 * values and photo data, with static helpers that hand list, lookup, save and delete calls to the
 * shared report record store on Spot. Photos come in two forms: a JSON array of per-photo objects
 * carrying a title, a description and variant URL keys, or single legacy fields (a filename or an
 * image path) that are turned into URLs against the configured host. The photo getters read the
 * array when the index falls inside it and otherwise fall back to the legacy fields. isValid
 * appends readable messages to a caller-supplied list and reports success only when that list is
 * empty afterwards.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.Model;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.util.GeoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class Report implements Model {

    private String id;
    private String serviceId;
    private String reporterId;
    private String description;
    private String status;
    private String statusLabel;
    private String statusMessage;
    private String reportedVia;
    private String ticket;
    private String shortUrl;
    private String photoFilename;
    private String photoImageUrl;
    private JSONArray photos;
    private Date createdAt;
    private Date submittedAt;
    private Date openedAt;
    private Date closedAt;
    private Date updatedAt;
    private Date statusUpdatedAt;
    private Contact contact;
    private Location location;
    private JSONObject details;
    private String closedByName;
    private String closedByDescription;
    private boolean isFavorite;
    /**
     * Reports default to shared and visible; findRecent in the record store lists only rows whose
     * shared column is 1.
     */
    private boolean shared = true;
    private boolean hidden = false;
    /**
     * Marked transient, so serialization that honors the modifier skips it; hasPhoto counts this
     * local file, but none of the URL getters read it.
     */
    private transient File file;

    // Maps a reports list view id to its collection of reports.
    public static List<Report> byViewId(int viewId) {
        // Unknown view ids yield null rather than an empty list, so callers must check before
        // iterating.
        if (viewId == R.id.reports_recents) {
            return recents();
        } else if (viewId == R.id.reports_authored) {
            return authored();
        } else if (viewId == R.id.reports_favorites) {
            return favorites();
        } else {
            return null;
        }
    }

    /**
     * Returns a list of reports - ordered newest to oldest.
     */
    public static List<Report> recents() {
        // Capped at 300 rows; the store keeps only shared reports and sorts by status update time,
        // newest first.
        return Spot.reportRecord.findRecent(300);
    }

    /**
     * Returns a list of reports submitted by the reporter.
     */
    public static List<Report> authored() {
        // Without a current reporter there is no id to filter on, so an empty list is returned
        // instead of querying.
        if (Spot.reporter != null) {
            return Spot.reportRecord.findAuthored(Spot.reporter.getId(), 100);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a list of reports that are marked as a Reporter's favorites.
     */
    public static List<Report> favorites() {
        if (Spot.reporter != null) {
            // Matches the reporter's own favorite id set rather than the is_favorite column; a
            // null or empty set gives an empty list without a query.
            return Spot.reportRecord.findFavorites(Spot.reporter.getFavoriteIds(), 100);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a report with specified id.
     *
     * @return a report, or null
     */

    public static Report find(String reportId) {
        return Spot.reportRecord.findById(reportId);
    }

    public static boolean save(List<Report> reports) {
        return Spot.reportRecord.save(reports);
    }

    public static boolean save(Report report) {
        return Spot.reportRecord.save(report);
    }

    public static boolean deleteAll() {
        return Spot.reportRecord.deleteAll();
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return Service.find(this.serviceId);
    }

    public String getReporterId() {
        return reporterId;
    }

    public void setReporterId(String reporterId) {
        this.reporterId = reporterId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public Date getOpenedAt() {
        return openedAt;
    }

    public void setOpenedAt(Date openedAt) {
        this.openedAt = openedAt;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getStatusUpdatedAt() {
        // Falls back to updatedAt when no status-specific timestamp was stored, so getStatusText
        // still has a date to format; both may be null.
        if (this.statusUpdatedAt != null) {
            return this.statusUpdatedAt;
        } else {
            return this.updatedAt;
        }
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusLabel() {
        // A stored label wins; otherwise known status codes map to display words, e.g. "open"
        // becomes "opened", and any other status is returned unchanged.
        if (statusLabel != null) {
            return statusLabel;
        }

        if (status.equals("open")) {
            return "opened";
        }
        else if (status.equals("closed")) {
            return "closed";
        }
        else if (status.equals("submitted")) {
            return "submitted";
        }

        return status;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getReportedVia() {
        return reportedVia;
    }

    public void setReportedVia(String reportedVia) {
        this.reportedVia = reportedVia;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public boolean getShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject getDetails() {
        return details;
    }

    public void setDetails(JSONObject details) {
        this.details = details;
    }

    public String getClosedByName() {
        return this.closedByName;
    }

    public void setClosedByName(String name) {
        this.closedByName = name;
    }

    public String getClosedByDescription() {
        return this.closedByDescription;
    }

    public void setClosedByDescription(String description) {
        this.closedByDescription = description;
    }

    public String getStatusText() {
        // Uses the raw status, not the label, plus a relative time, e.g. status "open" updated two
        // hours ago gives "open 2 hours ago" in an English locale.
        PrettyTime p = new PrettyTime();
        String statusText = p.format(this.getStatusUpdatedAt());
        return String.format("%s %s", this.getStatus(), statusText);
    }

    public boolean getIsFavorite() {
        return this.isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getPhotoFilename() {
        return photoFilename;
    }

    public void setPhotoFilename(String photoFilename) {
        this.photoFilename = photoFilename;
    }

    public boolean hasPhoto() {
        // Either legacy field or an attached local file counts as a photo even when the photos
        // array is absent or empty.
        if ((photoFilename != null) || (photoImageUrl != null) || (file != null)) {
            return true;
        }
        return ((photos != null) && (photos.length() > 0));
    }

    /**
     * Returns the position of the first array entry titled "Submitted Photo", compared
     * case-insensitively, or -1 when there is none; entries without a title are skipped through
     * the caught exception.
     */
    private int submittedPhotoIndex() {
        if ((photos != null) && (photos.length() > 0)) {
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = (JSONObject) photos.opt(i);
                try {
                    String title = photo.getString("title");
                    if (title.compareToIgnoreCase("Submitted Photo") == 0) {
                        return i;
                    }
                } catch(Exception e) {
                }
            }
        }
        return -1;
    }

    public boolean hasSubmittedPhoto() {
        // Unlike hasPhoto, a local file alone does not count here; the legacy fields are checked
        // first and the array is searched only if both are null.
        boolean b =  ((photoFilename != null) || (photoImageUrl != null));
        if (b == false) {
            b = (submittedPhotoIndex() != -1);
        }
        return b;
    }

    public File getPhotoFile() {
        return file;
    }

    public void setPhotoFile(File file) {
        this.file = file;
    }

    public String getPhotoImageUrl() {
        return photoImageUrl;
    }

    public void setPhotoImageUrl(String imageUrl) {
        this.photoImageUrl = imageUrl;
    }

    public JSONArray getPhotos() {
        return this.photos;
    }

    public List<Photo> getPhotoList() {
        // Wraps each array entry, so the list is empty whenever photos is null, even if a legacy
        // photo exists.
        List<Photo> list = new ArrayList<>();
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                JSONObject jphoto = (JSONObject) photos.opt(i);
                list.add(new Photo(jphoto));
            }
        }
        return list;
    }

    public void setPhotos(JSONArray photos) {
        this.photos = photos;
    }

    public int getPhotosCount() {
        if (photos != null) {
            return photos.length();
        }
        // Without an array, a legacy field or local file counts as one photo, matching the index-0
        // fallback in getPhotoName.
        return hasPhoto() ? 1 : 0;
    }

    public String getPhotoName(int index) {
        // An out-of-range index or missing array falls back to the legacy single photo, reachable
        // only at index 0 and named "Submitted Photo".
        if ((this.photos == null) || (index < 0) || (index >= this.photos.length())) {
            if ((index == 0) && hasPhoto()) {
                return "Submitted Photo";
            } else {
                return null;
            }
        }
        JSONObject photo = (JSONObject) photos.opt(index);
        String title = null;
        try {
            // A missing title throws, the exception is swallowed, and null is returned.
            title = photo.getString("title");
        } catch(Exception e) {
        }
        return title;
    }

    public String getPhotoDescription(int index) {
        if ((this.photos == null) || (index < 0) || (index >= this.photos.length())) {
            if ((index == 0) && hasPhoto()) {
                return null;
            } else {
                return null;
            }
        }
        JSONObject photo = (JSONObject) photos.opt(index);
        String description = null;
        try {
            // An entry without a description returns null the same way.
            description = photo.getString("description");
        } catch(Exception e) {
        }
        return description;

    }

    public String getPhotoVariantKey(String variant) {

        String key = null;

        // Maps a variant name, case-insensitively, to the JSON key holding its URL; null, empty
        // and "image" all select the full image, and unknown names yield null.
        if (variant == null || variant.compareToIgnoreCase("") == 0 || variant.compareToIgnoreCase("image") == 0) {
            key = "image_url";

        } else if (variant.compareToIgnoreCase("thumb") == 0) {
            key = "thumb_url";

        } else if (variant.compareToIgnoreCase("thumb_large") == 0) {
            key = "thumb_large_url";

        } else if (variant.compareToIgnoreCase("preview") == 0) {
            key = "preview_url";

        } else if (variant.compareToIgnoreCase("preview_large") == 0) {
            key = "preview_large_url";

        }

        return key;
    }

    public String getPhotoUrl(int index) {
        // Only an index inside a non-empty array reads the array; anything else, including every
        // index when the array is empty, returns the legacy URL, which ignores the index.
        if ((this.photos != null) && (this.photos.length() > 0) && (index >= 0) && (index < this.photos.length())) {
            return getPhotoVariantUrl(index, "image");
        } else {
            return getOldPhotoUrlString();
        }
    }

    public String getPreviewLargePhotoUrl(int index) {
        if ((this.photos != null) && (this.photos.length() > 0) && (index >= 0) && (index < this.photos.length())) {
            // Prefers the large preview and uses the full image when that key is missing or empty.
            String url = getPhotoVariantUrl(index, "preview_large");
            if ((url == null) || (url.length() == 0)) {
                url = getPhotoVariantUrl(index, "image");
            }
            return url;

        } else {
            return getOldPhotoUrlString();
        }
    }

    private String getOldPhotoUrlString() {
        String url = null;
        if (photoImageUrl != null) {
            // The image path is appended to the host with no separator, while a bare filename gets
            // an attachments path from the report id, e.g. host H, id 42, file p.jpg gives
            // "H/attachments/report/42/photo/p.jpg"; null when neither is set.
            url = String.format("%s%s", com.fenrovan.spot.Spot.settings.getHost(), photoImageUrl);
        } else if (photoFilename != null) {
            url = String.format("%s/attachments/report/%s/photo/%s", com.fenrovan.spot.Spot.settings.getHost(), id, photoFilename);
        }
        return url;
    }

    public String getPhotoVariantUrl(int index, String variant) {

        String key = null;
        String url = null;

        if ((this.photos != null) && (this.photos.length() > 0) && (index >= 0) && (index < this.photos.length())) {
            JSONObject photo = (JSONObject) photos.opt(index);
            // A null key from an unknown variant, or a missing entry, ends in a caught exception
            // that leaves url null.
            key = getPhotoVariantKey(variant);
            try {
                url = photo.getString(key);
            } catch(Exception e) {
            }

            return url;

        } else {
            return getOldPhotoUrlString();

        }

    }

    public String getSubmittedPhotoVariantUrl(String variant) {
        // When no entry is titled "Submitted Photo" the first photo is used; with no array the
        // index is ignored and the legacy URL is returned.
        int index = submittedPhotoIndex();
        if (index == -1) {
            index = 0;
        }
        return getPhotoVariantUrl(index, variant);
    }

    public String getName() {
        // Builds e.g. "Pothole at Main St" from the service name plus an address; without an
        // address, non-zero coordinates are formatted by GeoUtils, and a location at exactly 0,0
        // adds nothing. getService must return a service here.
        String name = this.getService().getName();

        if (this.getLocation() != null) {
            String address = null;
            if (this.getLocation().getAddress() != null) {
                address = this.getLocation().getAddress();
            } else if ((this.getLocation().getLatitude() != 0.0) || (this.getLocation().getLongitude() != 0.0)) {
                address = GeoUtils.coordsToString(this.getLocation().getLatitude(), this.getLocation().getLongitude());
            }

            if (address != null) {
                name += " at " + address;
            }
        }

        return name;
    }

    public boolean isValid(List<String> errors) {

        // A description that is null, empty or only whitespace counts as missing; either it or a
        // photo must be present.
        String s = getDescription();
        if (s != null) {
            s = s.trim();
        }

        if ((s != null) && (s.compareTo("") == 0)) {
            s = null;
        }

        boolean hasPhoto = this.hasPhoto();

        if ((hasPhoto == false) && (s == null)) {
            errors.add("Photo or description required.");
        }

        //
        // Validate location
        //

        Service service = this.getService();

        if (this.location == null) {
            errors.add("Location required.");
        } else {
            // Place services use the location's place validation instead of its general check;
            // both append to the same errors list.
            if (service.getPlace()) {
                this.location.isValidPlace(errors);
            } else {
                this.location.isValid(errors);
            }
        }

        //
        // Validate required details
        //

        boolean b = false;

        // The Details wrapper exists only when raw details do, so the typed checks below are
        // skipped for null details and b stays false.
        Details details = null;
        if (this.details != null) {
            details = new Details(this.details);
        }

        for (DetailDefinition detail : this.getService().getDefinitions()) {
            String detailName = detail.getName();
            String detailLabel = detail.getLabel();

            b = false;

            if (this.details != null) {
                b = this.details.has(detailName);
            }

            // b starts as whether the key is present, then typed checks can clear it: an integer
            // Number detail reading as -1, or a String detail blank after trimming, counts as
            // missing.
            if (detail.getKind().compareToIgnoreCase("Number") == 0 && detail.getAs().compareToIgnoreCase("integer") == 0) {
                if (details != null && details.getIntegerValue(detailName) == -1) {
                    b = false;
                }
            }

            if (detail.getKind().compareToIgnoreCase("String") == 0) {
                if (details != null && details.getStringValue(detailName).trim().compareTo("") == 0) {
                    b = false;
                }
            }

            // Only required definitions add a message, e.g. a required detail labelled "Size" with
            // no value adds "Size is required."; optional ones are checked but never reported.
            if (detail.isRequired()) {
                if (this.details == null || b != true) {
                    errors.add(String.format("%s is required.", detailLabel));
                }
            }
        }

        //
        // Validate contact
        //

        if (service.getContactRequiredOnSubmit()) {
            // Contact information is required.
            if (this.contact != null) {
                this.contact.isValidForRequired(errors);
            } else {
                errors.add("This service requires your contact information.  Please complete the Reporter section.");
            }
        } else {
            // Contact information is not required.
            if (this.contact != null) {
                // Contact information must be valid (if provided).
                this.contact.isValid(errors);
            }
        }

        // True only if nothing was added and the list was empty on entry, since messages already
        // in the caller's list also count.
        return (errors.size() < 1);

    }

    public boolean validate() {
        return true;
    }
}
