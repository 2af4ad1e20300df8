/*
 * String keys and numeric constants shared between components, so that senders and receivers use
 * identical names. Spot, for example, passes a report's id to ShowReportActivity under REPORT_ID,
 * and the receiving side must read the same key.
 */
package com.fenrovan.spot;

public class SpotConstants {
/**
 * Location keys cover starting and chosen coordinates, a reverse-geocoded position and address,
 * and whether geocoding has been done.
 */
public static final String STARTING_COORDINATES = "com.fenrovan.spot.STARTING_COORDINATES";
public static final String LOCATION_COORDINATES = "com.fenrovan.spot.LOCATION_COORDINATES";
public static final String REVERSE_GEOCODED_LOCATION_LAT = "com.fenrovan.spot.REVERSE_GEOCODED_LOCATION_LAT";
public static final String REVERSE_GEOCODED_LOCATION_LNG = "com.fenrovan.spot.REVERSE_GEOCODED_LOCATION_LNG";
public static final String REVERSE_GEOCODED_ADDRESS = "com.fenrovan.spot.REVERSE_GEOCODED_ADDRESS";
public static final String LOCATION_ADDRESS = "com.fenrovan.spot.LOCATION_ADDRESS";
public static final String LOCATION_REVERSE_GEOCODED = "com.fenrovan.spot.LOCATION_REVERSE_GEOCODED";
/**
 * These keys use the com.fenrovan.Spot prefix with a capital S; matching is by exact string, so
 * both ends must use the constant rather than retype the value.
 */
public static final String IS_FAVORITE = "com.fenrovan.Spot.IsFavorite";
public static final String REPORTS_UPDATED = "com.fenrovan.Spot.ReportsUpdatedEvent";
public static final String FAVORITE_UPDATED = "com.fenrovan.Spot.FavoriteUpdatedEvent";
public static final String SYNC_STATE = "com.fenrovan.Spot.SyncState";
public static final String SYNC_STATE_CHANGED = "com.fenrovan.Spot.SyncStateChangedEvent";
public static final String REPORT_ID = "com.fenrovan.spot.REPORT_ID";
public static final String REPORT_UPDATED = "com.fenrovan.spot.REPORT_UPDATED";
public static final String REPORT_VIEW_ID = "com.fenrovan.spot.REPORT_VIEW_ID";
public static final String REPORT_VIEW_UPDATED = "com.fenrovan.spot.REPORT_VIEW_UPDATED";
public static final String SUBMIT_REPORT_RESULT = "com.fenrovan.spot.SUBMIT_REPORT_RESULT";

/**
 * Contact, image and result keys use the lowercase com.fenrovan.spot prefix, like the location
 * keys.
 */
public static final String CONTACT_FIRST_NAME = "com.fenrovan.spot.FIRST_NAME";
public static final String CONTACT_LAST_NAME = "com.fenrovan.spot.LAST_NAME";
public static final String CONTACT_EMAIL = "com.fenrovan.spot.EMAIL";
public static final String CONTACT_PHONE = "com.fenrovan.spot.PHONE";
public static final String IMAGE_DESCRIPTION = "com.fenrovan.spot.IMAGE_DESCRIPTION";
public static final String IMAGE_TITLE = "com.fenrovan.spot.IMAGE_TITLE";
public static final String IMAGE_URL = "com.fenrovan.spot.IMAGE_URL";
public static final String SERVICE_NAME_TO_USE = "com.fenrovan.spot.SERVICE_NAME_TO_USE";

public static final String ERROR_MESSAGE = "com.fenrovan.spot.ERROR_MESSAGE";
public static final String SUCCESS = "com.fenrovan.spot.SUCCESS";

/**
 * Report view constants reuse the generated R.id values rather than separate numbers.
 */
public static final int REPORT_VIEW_AUTHORED = R.id.reports_authored;
public static final int REPORT_VIEW_FAVORITES = R.id.reports_favorites;
public static final int REPORT_VIEW_RECENTS = R.id.reports_recents;

/**
 * Numeric report cap of 100, exposed for other components to apply.
 */
public static final int MAX_REPORTS = 100;
}
