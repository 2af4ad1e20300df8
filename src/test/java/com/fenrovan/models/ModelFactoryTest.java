/*
 * Checks how the app maps models between JSON, its objects and SQLite, after a normal start.
 * Before each test the app must have registered and finished syncing, so the tables and the
 * server's services, alerts and reports are already stored. Tests read raw rows through Spot.db
 * and the column helper, parse and serialize through Spot's resource factories, and save and query
 * through its record classes. The report helper builds minimal reports for saving. Within a test
 * the steps depend on one another: the favorites test changes flags step by step, and each
 * assertion expects the flags left by the step before it.
 */
package com.fenrovan.models;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.Contact;
import com.fenrovan.spot.models.Device;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.spot.models.Service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ModelFactory / RecordFactory mapping through the app's own factories, after the app started
 * and synced with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelFactoryTest {

    @Before
    public void synced() {
        // Without this wait the queries below would race the background sync and could find empty
        // tables or missing records.
        HostedSpot.idleUntilSynced();
    }

    @Test
    public void tablesAndSyncedRecordsKeepTheServerTypes() {
        // sqlite_master has one row per schema object, and the filter keeps only tables.
        // containsAll passes even if other tables exist.
        List<String> tables = column("SELECT name FROM sqlite_master WHERE type = 'table'");
        assertTrue(tables.containsAll(asList("alerts", "service_categories", "services", "reporters", "reports")));
        // The nested location and contact objects are flattened into prefixed columns such as
        // location_space_code, so the report table has no nested structure.
        List<String> columns = column("SELECT name FROM pragma_table_info('reports')");
        assertTrue(columns.containsAll(asList("location_coordinates", "location_space_code", "contact_first_name",
                "is_favorite", "status_updated_at")));

        // JSON booleans, arrays and dates -> SQLite -> back
        Service place = Service.find("401");
        // JSON true and false must come back as Java booleans after a trip through SQLite, which
        // has no boolean column type.
        assertTrue(place.getPlace());
        assertFalse(place.getShareable());
        assertTrue(place.getActive());
        // The detail definitions are a JSON array kept in one column and parsed again on read.
        // This service has two entries.
        assertEquals(2, place.getDetailDefinitions().length());
        assertFalse(Service.find("203").getActive());
        assertTrue(Service.find("201").getContactRequiredOnSubmit());
        // The server's timestamp text must come back as a Date equal to that exact instant.
        assertEquals(Date.from(Instant.parse("2026-10-01T15:00:00Z")), Service.find("203").getUpdatedAt());
        Alert inactive = null;
        // Alert offers all() but no lookup by id, so the loop picks the alert itself. If the id
        // were missing, inactive would stay null and the next line would throw.
        for (Alert alert : Alert.all()) {
            if (alert.getId().equals("9002")) inactive = alert;
        }
        assertFalse(inactive.getActive());
        assertFalse(inactive.getWasSeen());

        Report report = Report.find("41006");
        // Each location code is read from its own flattened column, in the order property,
        // building, floor, space.
        assertEquals(asList("FWDT", "CL", "ML", "M20"), asList(report.getLocation().getPropertyCode(),
                report.getLocation().getBuildingCode(), report.getLocation().getFloorCode(), report.getLocation().getSpaceCode()));
        // The latitude is the first element of the coordinates pair. The 1e-9 tolerance allows for
        // double rounding.
        assertEquals(32.7548, report.getLocation().getLatitude(), 1e-9);
        assertEquals(Date.from(Instant.parse("2026-12-06T18:00:00Z")), report.getOpenedAt());
        assertNull(report.getClosedAt());
        // A report stored without contact columns gives a null contact, not an empty Contact
        // object.
        assertNull(report.getContact());
        // optBoolean returns false for a missing key, so this passes only if details kept urgent
        // as true.
        assertTrue(report.getDetails().optBoolean("urgent"));
    }

    @Test
    public void reportRoundTripThroughJSONAndSQLite() throws Exception {
        // The JSON covers explicit nulls, nested objects, a photos array, and timestamps in two
        // zone notations.
        JSONObject json = new JSONObject("{\"id\": \"60001\", \"service_id\": \"401\", \"reporter_id\": \"7001\","
                + " \"status\": \"open\", \"description\": null,"
                + " \"location\": {\"address\": \"500 W 3rd St\", \"coordinates\": [32.7548, -97.3338],"
                + "   \"property_code\": \"FWDT\", \"building_code\": \"CL\", \"floor_code\": \"ML\", \"space_code\": \"M20\"},"
                + " \"contact\": {\"first_name\": \"Ana\", \"email\": \"ana@example.com\"},"
                + " \"details\": {\"issue\": \"leak\", \"urgent\": true},"
                + " \"photos\": [{\"title\": \"Submitted Photo\", \"image_url\": \"http://h/1.jpg\"}],"
                + " \"created_at\": \"2026-12-06T15:45:00Z\", \"submitted_at\": \"2026-12-06T09:45:00-0600\","
                + " \"updated_at\": \"2026-12-07T10:15:00Z\", \"status_updated_at\": \"2026-12-06T18:00:00Z\","
                + " \"closed_at\": null}");
        Report parsed = (Report) Spot.reportResource.fromJSON(json);
        // A JSON null must become a Java null, not the text "null".
        assertNull(parsed.getDescription());
        assertNull(parsed.getClosedAt());
        assertTrue(parsed.getShared());   // missing keys keep the model's defaults
        assertFalse(parsed.getIsFavorite());
        // 15:45 at Z and 09:45 at -0600 are the same instant, so the two parsed Dates must be
        // equal.
        assertEquals(parsed.getCreatedAt(), parsed.getSubmittedAt());
        // save returns true only when the row was written.
        assertTrue(Spot.reportRecord.save(parsed));

        // A raw query bypasses the model, to check the stored column layout itself.
        Cursor c = Spot.db.rawQuery("SELECT location_building_code, location_coordinates, contact_email, contact_phone,"
                + " shared, is_favorite FROM reports WHERE id = '60001'", null);
        assertTrue(c.moveToFirst());
        assertEquals("CL", c.getString(0));
        // The coordinates are stored as JSON array text in a single column.
        assertEquals(32.7548, new JSONArray(c.getString(1)).getDouble(0), 1e-9);
        assertEquals("ana@example.com", c.getString(2));
        // A contact field absent from the JSON is stored as SQL NULL.
        assertTrue(c.isNull(3));
        // Booleans are stored as 1 and 0. shared got its default true, and is_favorite its default
        // false.
        assertEquals(1, c.getInt(4));
        assertEquals(0, c.getInt(5));
        c.close();

        Report stored = Report.find("60001");
        assertEquals("open", stored.getStatus());
        assertEquals("Ana", stored.getContact().getFirstName());
        assertNull(stored.getContact().getLastName());
        assertEquals("500 W 3rd St", stored.getLocation().getAddress());
        assertEquals(-97.3338, stored.getLocation().getLongitude(), 1e-9);
        assertEquals("M20", stored.getLocation().getSpaceCode());
        assertEquals("leak", stored.getDetails().getString("issue"));
        // getPhotoUrl(0) returns the image_url of the first entry in the photos array.
        assertEquals("http://h/1.jpg", stored.getPhotoUrl(0));
        assertEquals(Date.from(Instant.parse("2026-12-06T15:45:00Z")), stored.getSubmittedAt());
        assertEquals(parsed.getStatusUpdatedAt(), stored.getStatusUpdatedAt());
        assertNull(stored.getClosedAt());

        // The reporter as it is sent: nested objects, no null keys; and back from SQLite
        Reporter reporter = new Reporter();
        // The last name and phone are null, to check below that null fields are left out of the
        // sent JSON.
        reporter.setContact(Contact.createContact("Ana", null, "ana@example.com", null));
        Device device = new Device();
        device.setRememberToken("token-1");
        reporter.setDevice(device);
        reporter.addFavorite("41001");
        JSONObject sent = Spot.reporterResource.toJSON(reporter);
        // The id was never set, so toJSON omits the key rather than writing null.
        assertFalse(sent.has("id"));
        assertEquals("ana@example.com", sent.getJSONObject("contact").getString("email"));
        assertFalse(sent.getJSONObject("contact").has("last_name"));
        assertEquals("token-1", sent.getJSONObject("device").getString("remember_token"));
        // The favorites set is sent as a JSON array of ids.
        assertEquals("[\"41001\"]", sent.getJSONArray("favorites").toString());
        Reporter back = (Reporter) Spot.reporterResource.fromJSON(sent);
        // The signatures must match after toJSON and fromJSON, so the sent form loses no field the
        // signature uses.
        assertEquals(reporter.getSignatureString(), back.getSignatureString());

        // A reporter read back signs as it did when saved (else its registration is updated each start)
        Reporter bare = new Reporter();
        // This reporter has only an id and a username, to check that empty nested parts also read
        // back with the same signature.
        bare.setId("r1");
        bare.setUsername("u");
        assertTrue(Spot.reporterRecord.save(bare));
        reporter.setId("r2");
        assertTrue(Spot.reporterRecord.save(reporter));
        assertEquals(bare.getSignatureString(), Spot.reporterRecord.findById("r1").getSignatureString());
        Reporter read = Spot.reporterRecord.findById("r2");
        assertEquals(reporter.getSignatureString(), read.getSignatureString());
        // Favorites read back from SQLite as a set of ids.
        assertEquals(new HashSet<>(asList("41001")), read.getFavoriteIds());
        // findById returns a Reporter with a null id for an unknown id, not null, so getId here
        // does not throw.
        assertNull(Spot.reporterRecord.findById("nobody").getId());
    }

    @Test
    public void favoritesAuthoredAndCulledReports() {
        // After the flags are set, findFavorites returns 41004 before 41002.
        Spot.reportRecord.setFavoritesFlags(new HashSet<>(asList("41002", "41004")));
        assertEquals(asList("41004", "41002"), ids(Spot.reportRecord.findFavorites(100)));
        // Calling it again with a smaller set clears 41002, so the call replaces the flags instead
        // of adding to them.
        Spot.reportRecord.setFavoritesFlags(new HashSet<>(asList("41004")));
        assertEquals(asList("41004"), ids(Spot.reportRecord.findFavorites(100)));
        Spot.reportRecord.setFavoritesFlagInReport("41001", true);
        Spot.reportRecord.setFavoritesFlagInReport("41004", false);
        assertEquals(asList("41001"), ids(Spot.reportRecord.findFavorites(100)));
        // This overload looks reports up by the given ids, whatever their flag. The unknown id
        // "none" is skipped, and the result order does not follow the input set.
        assertEquals(asList("41003", "41005"), ids(Spot.reportRecord.findFavorites(new HashSet<>(asList("41005", "41003", "none")), 100)));
        // An empty id set gives an empty list, not every report.
        assertTrue(Spot.reportRecord.findFavorites(new HashSet<String>(), 100).isEmpty());

        assertEquals(asList("41001", "41006", "41004"), ids(Spot.reportRecord.findAuthored("7001", 100)));
        // The limit caps the result, so only one of this reporter's reports comes back.
        assertEquals(asList("41003"), ids(Spot.reportRecord.findAuthored("7002", 1)));

        // Culling keeps the newest 100, the reporter's own and the favorites
        String me = Spot.settings.getReporterId();
        List<Report> old = new ArrayList<>();
        // Makes 110 reports by another reporter, one minute apart, so old0 is the oldest and
        // old109 the newest.
        for (int i = 0; i < 110; i++) {
            old.add(report("old" + i, "9999", Instant.parse("2020-01-01T00:00:00Z").plusSeconds(60L * i)));
        }
        // These two are older than every other report, so only the reporter rule and the favorite
        // rule can keep them.
        old.add(report("mine", me, Instant.parse("2019-01-01T00:00:00Z")));
        old.add(report("favorite", "9999", Instant.parse("2019-01-01T00:00:00Z")));
        Spot.reportRecord.save(old);
        Spot.reportRecord.setFavoritesFlagInReport("favorite", true);
        Spot.reportRecord.cullOldReports(me);
        List<String> left = column("SELECT id FROM reports");
        // 102 is the newest 100 plus "mine" and "favorite". old16 stays and old15 goes, so old16
        // to old109 fill 94 of those 100, and the other six are newer synced reports such as 41001
        // and 41005.
        assertEquals(102, left.size());
        assertTrue(left.containsAll(asList("mine", "favorite", "41001", "41005", "old109", "old16")));
        assertFalse(left.contains("old15"));
    }

    /** A model with a constant, and a nested model that is itself a Model */
    public static class Box implements Model {
        /**
         * A static final field in the mapped class. The factory must still map Box with it
         * present.
         */
        public static final String KIND = "box";
        private String id;
        /**
         * The owner is itself a Model, so it is serialized as a nested JSON object, not as a flat
         * value.
         */
        private Reporter owner;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public Reporter getOwner() { return owner; }
        public void setOwner(Reporter owner) { this.owner = owner; }
    }

    @Test
    public void constantsAreNoAttributesAndModelFieldsNest() throws Exception {
        Box box = new Box();
        box.setId("b1");
        box.setOwner(new Reporter());
        box.getOwner().setUsername("u");
        ModelFactory<Box> factory = new ModelFactory<>(Box.class);
        JSONObject json = factory.toJSON(box);
        assertEquals("b1", json.getString("id"));
        assertEquals("u", json.getJSONObject("owner").getString("username"));
        // fromJSON rebuilds the nested Reporter from the inner object.
        assertEquals("u", factory.fromJSON(json).getOwner().getUsername());
    }

    @Test
    public void datesKeepLatinDigitsInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under an Arabic (Egypt) default locale, locale-sensitive number formatting can produce
        // non-Latin digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            String sent = Spot.reportResource.toJSON(report("x", "1", Instant.parse("2026-12-06T18:00:00Z"))).getString("created_at");
            // The regex requires ASCII digits throughout. The day may be one later because the
            // offset follows the default time zone. Time is eight characters of HH:mm:ss, and the
            // offset has four digits with no colon.
            assertTrue(sent, sent.matches("2026-12-0[67]T[0-9:]{8}[-+][0-9]{4}"));
        } finally {
            // Restoring the default locale in finally keeps the change from leaking into later
            // tests, even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    /**
     * Only the fields needed for saving are set. All four timestamps share one instant, so culling
     * order depends only on time.
     */
    private static Report report(String id, String reporterId, Instant time) {
        Report report = new Report();
        report.setId(id);
        report.setServiceId("101");
        report.setReporterId(reporterId);
        report.setStatus("open");
        Date date = Date.from(time);
        report.setCreatedAt(date);
        report.setSubmittedAt(date);
        report.setUpdatedAt(date);
        report.setStatusUpdatedAt(date);
        return report;
    }

    private static List<String> ids(List<Report> reports) {
        // The list keeps the query's order, so the assertions check order as well as membership.
        List<String> ids = new ArrayList<>();
        for (Report report : reports) {
            ids.add(report.getId());
        }
        return ids;
    }

    /**
     * Collects the first column of every row as text. The cursor is closed only after all rows
     * have been read.
     */
    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        Cursor cursor = Spot.db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
