/*
 * Checks report rules against the services and places the app holds after idleUntilSynced. The
 * tests cover which messages Report.isValid gives for missing or bad fields, how Place selects
 * building, floor and space and maps codes to names, how Details shows values through a
 * DetailDefinition, and how a SyncResult reads a server JSON answer. Small helpers build a Report
 * for a service id, a Location from coordinates, and find a service's definition by name; errors()
 * also checks that isValid's boolean agrees with its list. Tests work on the shared Spot.place and
 * Spot.reportResource, so a selection made in one step carries into the next within a test.
 */
package com.fenrovan.spot.models;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.Spot;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of a new report (validation, place selection), how detail values are shown and
 * how a sync answer is read; with the services and places synced from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void synced() {
        HostedSpot.idleUntilSynced();
    }

    @Test
    public void validationMessages() throws Exception {
        // Service 101 with nothing set gives three messages in this order: content, location, then
        // the required size detail.
        Report pothole = report("101", null);
        assertEquals(asList("Photo or description required.", "Location required.", "Size is required."), errors(pothole));
        // Whitespace-only text counts as no description, coordinates of (0, 0) count as no
        // location but with a longer message, and details without size still miss it.
        pothole.setDescription("   ");
        pothole.setLocation(at(0.0, 0.0));
        pothole.setDetails(new JSONObject("{\"depth_inches\": 3}"));
        assertEquals(asList("Photo or description required.", "Location required.  Please set the location of the problem.",
                "Size is required."), errors(pothole));
        // Real text, real coordinates and a size clear all three messages.
        pothole.setDescription("Deep hole");
        pothole.setLocation(at(32.7486, -97.3296));
        pothole.setDetails(new JSONObject("{\"size\": \"small\"}"));
        assertEquals(Collections.emptyList(), errors(pothole));
        // A photo file alone meets the photo-or-description rule; the only error left is the
        // contact's incomplete e-mail.
        pothole.setDescription(null);
        pothole.setPhotoFile(new java.io.File("photo.jpg"));
        pothole.setContact(Contact.createContact("Ana", null, "ana@", null));
        assertEquals(asList("Please enter a valid e-mail address in the Reporter section."), errors(pothole));

        // A required integer Number is missing when the form gives -1 or no number
        Report grass = report("301", "Tall grass");
        grass.setLocation(at(32.74, -97.36));
        grass.setDetails(new JSONObject("{\"height_inches\": -1}"));
        // The message names the field by its label, not by its key height_inches.
        assertEquals(asList("Grass height (inches) is required."), errors(grass));
        grass.setDetails(new JSONObject("{\"height_inches\": \"tall\"}"));
        assertEquals(asList("Grass height (inches) is required."), errors(grass));
        grass.setDetails(new JSONObject("{\"height_inches\": 30}"));
        assertEquals(Collections.emptyList(), errors(grass));

        // A place service needs building, floor and space; the picker's location has them
        Report leak = report("401", "Leak");
        // Plain coordinates are not enough for this place service, even with its issue detail
        // filled.
        leak.setDetails(new JSONObject("{\"issue\": \"leak\"}"));
        leak.setLocation(at(32.7548, -97.3338));
        assertEquals(asList("Location required.  Please select a building, floor and space."), errors(leak));
        Place place = Spot.place;
        // The && chain stops at the first false setter, so a name missing from the synced places
        // fails the assert.
        assertTrue(place.setBuildingName("Central Library") && place.setFloorName("Main Level") && place.setSpaceName("Reading Room"));
        leak.setLocation(place.getSelectedLocation());
        assertEquals(Collections.emptyList(), errors(leak));

        // Contact required on submit
        Report trash = report("201", "Missed");
        trash.setLocation(at(32.7555, -97.3308));
        trash.setDetails(new JSONObject("{\"cart_type\": \"yard\", \"collection_day\": \"2026-12-01T13:00:00Z\"}"));
        // Service 201 needs contact details: none at all gives the first message, an e-mail with
        // no name gives the second, and a name with a phone number passes.
        assertEquals(asList("This service requires your contact information.  Please complete the Reporter section."), errors(trash));
        trash.setContact(Contact.createContact(null, null, "ana@example.com", null));
        assertEquals(asList("This service requires your name and an e-mail address or phone number.  Please complete the Reporter section."),
                errors(trash));
        trash.setContact(Contact.createContact("Ana", null, null, "817-555-0100"));
        assertEquals(Collections.emptyList(), errors(trash));
    }

    @Test
    public void placeSelection() {
        Place place = Spot.place;
        // Buildings come in the order of the synced data, not alphabetically: City Hall before
        // Central Library.
        assertArrayEquals(new String[]{"City Hall", "Central Library"}, place.buildingArray());
        // Matching is case-insensitive: 'city hall' selects City Hall.
        assertTrue(place.setBuildingName("city hall"));
        assertArrayEquals(new String[]{"1st Floor", "2nd Floor"}, place.floorArrayForSelectedBuilding());
        assertTrue(place.setFloorName("2nd Floor"));
        assertArrayEquals(new String[]{"Council Chamber", "Conference Room A"}, place.spaceArrayForSelectedBuildingAndFloor());
        assertTrue(place.setSpaceName("Conference Room A"));
        Location location = place.getSelectedLocation();
        // The selected location carries property, building, floor and space codes, plus the
        // building's address and latitude.
        assertEquals(asList("FWDT", "CH", "02", "215"), asList(location.getPropertyCode(), location.getBuildingCode(),
                location.getFloorCode(), location.getSpaceCode()));
        assertEquals("100 Fort Worth Trail, Fort Worth, TX 76102", location.getAddress());
        assertEquals(32.7617, location.getLatitude(), 1e-9);

        // Another building clears floor and space, and moves to the building
        assertTrue(place.setBuildingName("Central Library"));
        assertNull(place.getFloorName());
        assertNull(place.getSpaceName());
        assertNull(place.getSelectedLocation().getSpaceCode());
        assertEquals(-97.3338, place.getSelectedLocation().getLongitude(), 1e-9);
        // '2nd Floor' belongs to City Hall, so it is rejected once Central Library is selected.
        assertFalse(place.setFloorName("2nd Floor"));
        assertTrue(place.setFloorName("Main Level"));
        assertTrue(place.setSpaceName("Restrooms"));
        // Another space, then another floor, in the selected building
        assertTrue(place.setSelectedBuildingFloorAndSpace("Central Library", "Main Level", "Reading Room"));
        assertEquals("M20", place.getSelectedLocation().getSpaceCode());
        assertTrue(place.setSelectedBuildingAndFloor("Central Library", "Lower Level"));
        assertEquals("Lower Level", place.getFloorName());
        // An unknown building returns false and also clears the current building, so nothing stays
        // selected.
        assertFalse(place.setBuildingName("Town Hall"));
        assertNull(place.getBuildingName());

        // Names shown for a report's codes
        assertEquals("Central Library", place.buildingNameForCode("CL"));
        assertEquals("Lower Level", place.floorNameForCodes("CL", "LL"));
        assertEquals("Reading Room", place.spaceNameForCodes("CL", "ML", "M20"));
        // A space looked up under the wrong building code gives null, so the codes must match as a
        // whole path.
        assertNull(place.spaceNameForCodes("CH", "ML", "M20"));

        // The places file written by the sync, with a selection, as the next start loads it
        place.setBuildingName("City Hall");
        place.setFloorName("1st Floor");
        place.setSpaceName("Water Billing");
        assertTrue(place.save());
        // A new Place is pointed at the path the start checks in getFilesDir, so load reads what
        // save just wrote.
        Place loaded = new Place();
        loaded.setFilename(Spot.instance.getFilesDir() + "/" + Spot.settings.getPlaceDatabaseName());
        assertTrue(loaded.load());
        assertArrayEquals(place.buildingArray(), loaded.buildingArray());
        assertTrue(loaded.isValidPlace());
        // Space 114 and the longitude match the selection saved above.
        assertEquals("114", loaded.getSelectedLocation().getSpaceCode());
        assertEquals(-97.3355, loaded.getSelectedLocation().getLongitude(), 1e-9);
    }

    @Test
    public void formattedDetailValues() throws Exception {
        // One Details object holds each kind of value: text, booleans, a number, a valid and an
        // invalid timestamp, a list as an index-keyed object, as an array and as a single string,
        // and a value no definition lists.
        Details details = new Details(new JSONObject("{\"size\": \"large\", \"in_traffic_lane\": true, \"depth_inches\": 5,"
                + " \"vehicle_seen\": false, \"noticed_at\": \"2026-12-01T13:00:00Z\", \"bad_date\": \"yesterday\","
                + " \"debris\": {\"0\": \"tires\", \"3\": \"household\"}, \"debris_array\": [\"household\", \"tires\"],"
                + " \"debris_one\": \"furniture\", \"unknown\": \"huge\"}"));
        DetailDefinition size = definition("101", "size");
        DetailDefinition debris = definition("202", "debris");
        // A value in the definition's list is shown by its label; 'huge' is not in the size list,
        // so its raw text is returned.
        assertEquals("Larger than a tire", details.getFormattedValue("size", size));
        assertEquals("huge", details.getFormattedValue("unknown", size));
        assertEquals("Yes", details.getFormattedValue("in_traffic_lane", definition("101", "in_traffic_lane")));
        assertEquals("No", details.getFormattedValue("vehicle_seen", definition("202", "vehicle_seen")));
        // A key absent from the details gives null.
        assertNull(details.getFormattedValue("offensive", definition("302", "offensive")));
        // A number is shown as its decimal text.
        assertEquals("5", details.getFormattedValue("depth_inches", definition("101", "depth_inches")));
        Date noticed = Date.from(Instant.parse("2026-12-01T13:00:00Z"));
        // The timestamp is shown in the default locale and time zone with a medium date and short
        // time, matching the DateFormat the assertion builds; text that does not parse as a date
        // is returned as it is.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(noticed),
                details.getFormattedValue("noticed_at", definition("102", "noticed_at")));
        assertEquals("yesterday", details.getFormattedValue("bad_date", definition("102", "noticed_at")));
        // List values shown by their labels, in the order of the list
        assertEquals("Tires, Household trash", details.getFormattedValue("debris", debris));
        assertEquals("Tires, Household trash", details.getFormattedValue("debris_array", debris));
        assertEquals("Furniture", details.getFormattedValue("debris_one", debris));
        // labels is shorter than values: 'large' at index 1 has no label, so its raw value is
        // shown.
        DetailDefinition unlabelled = new DetailDefinition(new JSONObject("{\"name\": \"size\", \"kind\": \"SingleValueList\","
                + " \"values\": [\"small\", \"large\"], \"labels\": [\"Small\"]}"));
        assertEquals("large", details.getFormattedValue("size", unlabelled));
    }

    @Test
    public void syncResultParsing() throws Exception {
        ReportResourceFactory factory = Spot.reportResource;
        // SyncResult is an inner class, so it is built on the factory instance; the first argument
        // becomes lastUpdated.
        ReportResourceFactory.SyncResult result = factory.new SyncResult("2026-12-09T22:40:00Z", new JSONObject(
                "{\"alert_title\": null, \"alert_message\": \"Roads closed\", \"clear_cache\": true, \"spot_geocoder\": false,"
                + " \"string_max_length\": 300, \"services\": [{\"id\": \"900\", \"name\": \"Test\", \"place\": true}]}"));
        // A JSON null gives a null title rather than the text 'null'; absent keys such as
        // alert_url, text_max_length and reports also give null, while string_max_length becomes
        // an Integer.
        assertNull(result.alertTitle);
        assertEquals("Roads closed", result.alertMessage);
        assertNull(result.alertUrl);
        assertTrue(result.clearCache);
        assertFalse(result.spotGeocoder);
        assertEquals(Integer.valueOf(300), result.stringMaxLength);
        assertNull(result.textMaxLength);
        // Each service's place flag is read from the services array.
        assertTrue(result.services.get(0).getPlace());
        assertNull(result.reports);
        assertEquals("2026-12-09T22:40:00Z", result.lastUpdated);

        // spot_geocoder switches how the factory reverse-geocodes
        Location library = at(32.7548, -97.3338);
        // While the flag is off, getAddressForLocation returns null for these coordinates.
        assertFalse(factory.useSpotGeocoder);
        assertNull(factory.getAddressForLocation(library));
        // Building a result with spot_geocoder true sets useSpotGeocoder on the factory itself,
        // and an absent clear_cache reads as false.
        result = factory.new SyncResult(null, new JSONObject("{\"alert_title\": \"Closure\", \"spot_geocoder\": true}"));
        assertEquals("Closure", result.alertTitle);
        assertFalse(result.clearCache);
        assertTrue(factory.useSpotGeocoder);
        // With the flag on, the same coordinates resolve to a street address.
        assertEquals("500 W 3rd St, Fort Worth, TX 76102", factory.getAddressForLocation(library));
    }

    private static Report report(String serviceId, String description) {
        // The description may be null, as the first pothole in validationMessages passes it.
        Report report = new Report();
        report.setServiceId(serviceId);
        report.setDescription(description);
        return report;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location();
        location.setCoordinatesByLatLon(latitude, longitude);
        return location;
    }

    /**
     * Collects isValid's messages and fails the test if the returned boolean disagrees with
     * whether any message was added.
     */
    private static List<String> errors(Report report) {
        List<String> errors = new ArrayList<>();
        boolean valid = report.isValid(errors);
        assertEquals(errors.isEmpty(), valid);
        return errors;
    }

    private static DetailDefinition definition(String serviceId, String name) {
        // Scans the service's definitions for the name; a name that is not found throws an
        // AssertionError carrying that name, which fails the test.
        for (DetailDefinition definition : Service.find(serviceId).getDefinitions()) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        throw new AssertionError(name);
    }
}
