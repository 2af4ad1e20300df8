/*
 * Talks to the report endpoints of the REST server. sync fetches a reporter's changes and wraps
 * them in a SyncResult. create posts a new report as a multipart form with an optional photo,
 * flagReport marks a report objectionable, and getAddressForLocation turns coordinates into an
 * address. SyncResult parses the sync JSON, hands each list to the resource factory held on Spot,
 * and writes back into this factory's useSpotGeocoder, so getAddressForLocation returns null until
 * a sync response has switched it on. In each method that reads a response body, the inherited
 * rest client's checkHttpStatus runs first.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.resources.RESTClient;
import com.fenrovan.models.resources.ResourceFactory;
import com.fenrovan.spot.Spot;

import java.net.URLEncoder;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResourceFactory extends ResourceFactory {

    /**
     * Built from one sync response, and every field keeps its default (null or false) when its key
     * is absent, so callers must null-check lists and limits. Being an inner class, each instance
     * belongs to a factory and can write that factory's fields.
     */
    public class SyncResult {
        public String lastUpdated = null;

        // To clear cached services
        public Boolean clearCache = false;
        // Use spot geocoder?
        public Boolean spotGeocoder = false;

        public List<ServiceCategory> serviceCategories = null;
        public List<Service> services = null;

        public List<Alert> alerts = null;
        public List<Report> reports = null;

        public JSONObject places = null;

        public Integer stringMaxLength = null;
        public Integer textMaxLength = null;
        public Integer emailMaxLength = null;
        public Integer phoneMaxLength = null;

        public String alertTitle = null;
        public String alertMessage = null;
        public String alertUrl = null;

        /**
         * Keys are read in order inside a single try. A JSONException on any key is printed and
         * swallowed: fields read earlier keep their values, and that field and all later ones stay
         * at their defaults. Example: if "services" is not an array, serviceCategories is set, but
         * services, alerts, reports, places and the length limits stay null.
         */
        public SyncResult(String lastUpdated, JSONObject response) {
            try {
                this.lastUpdated = lastUpdated;

                if (response.has("clear_cache")) {
                    clearCache = response.getBoolean("clear_cache");
                }

                // Also switches the factory's own geocoder setting
                if (response.has("spot_geocoder")) {
                    useSpotGeocoder = spotGeocoder = response.getBoolean("spot_geocoder");
                }

                if (response.has("service_categories")) {
                    // Each list is parsed by the matching resource factory held on Spot, not by
                    // this class.
                    serviceCategories = Spot.serviceCategoryResource.fromJSON(response.getJSONArray("service_categories"));
                }

                if (response.has("services")) {
                    services = Spot.serviceResource.fromJSON(response.getJSONArray("services"));
                }

                if (response.has("alerts")) {
                    alerts = Spot.alertResource.fromJSON(response.getJSONArray("alerts"));
                }

                if (response.has("reports")) {
                    reports = Spot.reportResource.fromJSON(response.getJSONArray("reports"));
                }

                if (response.has("places")) {
                    // places is kept as raw JSON and is not parsed here.
                    places = response.getJSONObject("places");
                }

                // max length of string fields
                if (response.has("string_max_length")) {
                    stringMaxLength = response.getInt("string_max_length");
                }

                if (response.has("text_max_length")) {
                    textMaxLength = response.getInt("text_max_length");
                }

                if (response.has("email_max_length")) {
                    emailMaxLength = response.getInt("email_max_length");
                }

                if (response.has("phone_max_length")) {
                    phoneMaxLength = response.getInt("phone_max_length");
                }

                // Alert fields, if present; a JSON null becomes null
                if (response.has("alert_title")) {
                    // For a present key, get returns JSONObject.NULL rather than Java null, and
                    // its text is "null". The string check below therefore turns a JSON null, and
                    // also a literal "null" string, into null. Numbers and booleans are kept as
                    // their text, so 5 becomes "5".
                    Object alertTitleValue = response.get("alert_title");
                    if (alertTitleValue != null) {
                        alertTitle = String.valueOf(alertTitleValue);
                        if (alertTitle.equals("null")) {
                            alertTitle = null;
                        }
                    } else {
                        alertTitle = null;
                    }
                } else {
                    alertTitle = null;
                }

                // Same conversion as alert_title.
                if (response.has("alert_message")) {
                    Object alertMessageValue = response.get("alert_message");
                    if (alertMessageValue != null) {
                        alertMessage = String.valueOf(alertMessageValue);
                        if (alertMessage.equals("null")) {
                            alertMessage = null;
                        }
                    } else {
                        alertMessage = null;
                    }
                } else {
                    alertMessage = null;
                }

                if (response.has("alert_url")) {
                    Object alertUrlValue = response.get("alert_url");
                    if (alertUrlValue != null) {
                        alertUrl = String.valueOf(alertUrlValue);
                        if (alertUrl.equals("null")) {
                            alertUrl = null;
                        }
                    } else {
                        alertUrl = null;
                    }
                } else {
                    alertUrl = null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read by getAddressForLocation. It starts false, and in this file only a SyncResult built
     * from a response carrying spot_geocoder changes it.
     */
    public Boolean useSpotGeocoder = false;

    public ReportResourceFactory(RESTClient rest) {
        super(rest, Report.class);
    }

    public SyncResult sync(String reporterId, String since, int perPage) throws Exception {

        // limit carries perPage and per_page carries three times perPage. For example, perPage 20
        // and reporter abc give /reporters/abc/reports/sync.json?limit=20&per_page=60.
        String getSyncRequest = String.format("/reporters/%s/reports/sync.json?limit=%d&per_page=%d", reporterId, perPage, perPage * 3);
        if (since != null) {
            // since is URL-encoded as UTF-8 so that characters such as ':' or '+' survive in the
            // query string. A null since leaves the timestamp parameter out.
            getSyncRequest = String.format("%s&timestamp=%s", getSyncRequest, URLEncoder.encode(since, "utf8"));
        }

        HttpResponse getResponse = rest.get(getSyncRequest);

        String lastUpdated = null;
        // The header is read before the status check, and only its first value is used. Without
        // the header, lastUpdated stays null.
        Header lastModifiedHeader[] = getResponse.getHeaders("Sync-Last-Updated");
        if (lastModifiedHeader != null && lastModifiedHeader.length > 0) {
            lastUpdated = lastModifiedHeader[0].getValue();
        }

        rest.checkHttpStatus(getResponse);
        JSONObject json = rest.getJSONObject(getResponse.getEntity());

        return new SyncResult(lastUpdated, json);
    }

    public Report create(Service service, Report report) throws Exception {
        Report result = null;
        // Coordinates are formatted with this fixed locale instead of the device default.
        Locale locale = new Locale("en_US");

        // Build map of attributes and values to post
        Map<String, String> params = new HashMap<String, String>();
        params.put("report[service_id]", report.getServiceId());

        if (report.getLocation() != null) {
            double latitude = report.getLocation().getLatitude();
            double longitude = report.getLocation().getLongitude();
            // Each coordinate gets eight decimal places, so 52.5 and 13.4 become
            // "52.50000000,13.40000000".
            params.put("report[location][coordinates]", String.format(locale,"%.8f,%.8f", latitude, longitude));

            if (report.getLocation().getAddress() != null) {
                params.put("report[location][address]", String.valueOf(report.getLocation().getAddress()));
            }

            // The four place codes are sent only for services flagged as place, and always all
            // four together.
            if (service.getPlace()){
                params.put("report[location][property_code]", String.valueOf(report.getLocation().getPropertyCode()));
                params.put("report[location][building_code]", String.valueOf(report.getLocation().getBuildingCode()));
                params.put("report[location][floor_code]", String.valueOf(report.getLocation().getFloorCode()));
                params.put("report[location][space_code]", String.valueOf(report.getLocation().getSpaceCode()));
            }
        }

        if (report.getDescription() != null) {
            params.put("report[description]", report.getDescription());
        }

        // Only details named by the service's definitions are posted, and any other entries in the
        // report's details are ignored.
        List<DetailDefinition> definitions = service.getDefinitions();
        Details details = report.getDetails() != null ? new Details(report.getDetails()) : null;
        for (DetailDefinition detail : definitions) {
            String label = detail.getName();
            // kind is matched ignoring case. A MultiValueList detail is a JSON object whose keys
            // each become a separate field: label Color with {"a":"red"} gives
            // report[details][Color][a]=red.
            if (detail.getKind().compareToIgnoreCase("MultiValueList") == 0) {
                JSONObject detailValue = details != null ? details.getJSONObject(label) : null;
                if (detailValue != null) {
                    new HashedJSONList(detailValue);
                    Iterator<String> keys = detailValue.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        params.put(String.format("report[details][%s][%s]", label, key), detailValue.getString(key));
                    }
                }
            } else {
                // Every other kind is sent as a single string and skipped when either the label or
                // the value is null.
                String value = null;
                if (details != null) {
                    value = details.getStringValue(label);
                }
                if (label != null && value != null) {
                    params.put(String.format("report[details][%s]", label), value);
                }
            }
        }

        // Contact fields are sent one by one, leaving out any that are null.
        Contact contact = report.getContact();
        if (contact != null) {
            if (contact.getFirstName() != null) {
                params.put("report[contact][first_name]", contact.getFirstName());
            }

            if (contact.getLastName() != null) {
                params.put("report[contact][last_name]", contact.getLastName());
            }

            if (contact.getEmail() != null) {
                params.put("report[contact][email]", contact.getEmail());
            }

            if (contact.getPhone() != null) {
                params.put("report[contact][phone]", contact.getPhone());
            }

        }

        // shared is always sent, as the literal true or false.
        params.put("report[shared]", report.getShared() ? "true" : "false");

        // All fields and the photo travel in one multipart request, with the photo under
        // report[photo].
        HttpResponse postResponse = rest.postMultipart("/reports.json", params, "report[photo]", report.getPhotoFile());

        rest.checkHttpStatus(postResponse);

        // Only 201 Created yields a parsed Report. Any other status that gets past checkHttpStatus
        // makes create return null.
        if (postResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
            result = (Report) fromJSON(rest.getJSONObject(postResponse.getEntity()));
        }

        return result;
    }

    /**
     * Sends a PUT with an empty JSON body and returns nothing, so the status check is the only
     * outcome.
     */
    public void flagReport(String reportId) throws Exception {
        String putRequest = String.format("/reports/%s/mark_objectionable.json", reportId);

        HttpResponse response = rest.put(putRequest, "", "application/json");

        rest.checkHttpStatus(response);
    }

    public String getAddressForLocation(Location location) throws Exception {
        // Without the geocoder switch, no request is made and the caller gets null.
        if (!useSpotGeocoder) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);

        // formatter writes into sb and its toString returns all of sb, so sb is cleared before the
        // second format; otherwise lng would hold both numbers run together. Unlike create, these
        // use the default locale.
        String lat = formatter.format("%.8f", location.getLatitude()).toString();
        sb.setLength(0);
        String lng = formatter.format("%.8f", location.getLongitude()).toString();

        String getRequest = String.format("/address.json?lat=%s&lng=%s", lat, lng);
        HttpResponse getResponse = rest.get(getRequest);
        rest.checkHttpStatus(getResponse);

        String address = null;

        StatusLine statusLine = getResponse.getStatusLine();
        // The address is read only for statuses below 300, and null is returned otherwise.
        // getString throws JSONException if the body has no address key.
        if (statusLine.getStatusCode() < 300) {
            JSONObject json = rest.getJSONObject(getResponse.getEntity());
            address = json.getString("address");
        }

        return address;
    }
}
