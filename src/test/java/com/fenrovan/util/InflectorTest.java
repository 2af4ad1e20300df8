package com.fenrovan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The names ModelFactory and RecordFactory derive from Java names: columns and JSON keys
 * (underscore), table names (pluralize) and accessor names (camelize).
 */
public class InflectorTest {

    /**
     * These names must match the server's JSON keys and the stored columns; a change in underscore
     * renames them all.
     */
    @Test
    public void underscoreGivesTheColumnAndKeyNames() {
        // Fields whose columns ReportRecordFactory reads by name and the server sends as keys
        assertEquals("status_updated_at", Inflector.underscore("statusUpdatedAt"));
        assertEquals("photo_image_url", Inflector.underscore("photoImageUrl"));
        assertEquals("is_favorite", Inflector.underscore("isFavorite"));
        assertEquals("contact_required_on_submit", Inflector.underscore("contactRequiredOnSubmit"));
        assertEquals("id", Inflector.underscore("id"));
        // Class names give the singular model names (and nested column prefixes)
        assertEquals("service_category", Inflector.underscore("ServiceCategory"));
        assertEquals("report", Inflector.underscore("Report"));
        // Acronyms and digits stay together; the field ModelFactory skips by this name
        assertEquals("serial_version_uid", Inflector.underscore("serialVersionUID"));
        // A run of capitals ends before the last capital that is followed by a lowercase letter:
        // HTMLParser gives html_parser.
        assertEquals("html_parser", Inflector.underscore("HTMLParser"));
        assertEquals("photo_url", Inflector.underscore("photoURL"));
        // Digits stay with the word before them: line2Address gives line2_address.
        assertEquals("line2_address", Inflector.underscore("line2Address"));
        // Hyphens become underscores.
        assertEquals("fort_worth", Inflector.underscore("fort-worth"));
    }

    @Test
    public void pluralizeGivesTheTableNames() {
        // The app's tables
        assertEquals("alerts", Inflector.pluralize(Inflector.underscore("Alert")));
        // A y after a consonant becomes ies: service_category gives service_categories.
        assertEquals("service_categories", Inflector.pluralize(Inflector.underscore("ServiceCategory")));
        assertEquals("services", Inflector.pluralize(Inflector.underscore("Service")));
        assertEquals("reporters", Inflector.pluralize(Inflector.underscore("Reporter")));
        assertEquals("reports", Inflector.pluralize(Inflector.underscore("Report")));
        // -y after a vowel, and the -es endings
        assertEquals("survey_keys", Inflector.pluralize("survey_key"));
        assertEquals("addresses", Inflector.pluralize("address"));
        assertEquals("boxes", Inflector.pluralize("box"));
        assertEquals("branches", Inflector.pluralize("branch"));
    }

    @Test
    public void camelizeGivesTheAccessorNames() {
        // ModelFactory calls "set"/"get" + camelize(field name)
        assertEquals("ServiceCategoryId", Inflector.camelize("serviceCategoryId"));
        assertEquals("IsFavorite", Inflector.camelize("isFavorite"));
        assertEquals("Id", Inflector.camelize("id"));
        // and it undoes underscore
        assertEquals("ServiceCategoryId", Inflector.camelize("service_category_id"));
        // camelize(underscore(x)) gives x back with its first letter capitalized.
        assertEquals("StatusUpdatedAt", Inflector.camelize(Inflector.underscore("statusUpdatedAt")));
        // Leading and trailing underscores are dropped: "_place_" gives "Place".
        assertEquals("Place", Inflector.camelize("_place_"));
    }
}
