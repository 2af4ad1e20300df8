/*
 * Reads and maintains report rows in a SQLite table through the RecordFactory base, which supplies
 * findMany, the table name, the db handle and TAG. Queries pass values as bound arguments and
 * order by status_updated_at, newest first. Favorite state lives in an is_favorite column that
 * setFavoritesFlags clears and rebuilds from an id set, saving through the shared
 * Spot.reportRecord store. deserializeFromCursor maps one row onto a Report, parsing ISO 8601 date
 * text and JSON text columns and building its Contact and Location.
 */
package com.fenrovan.spot.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrovan.models.ModelBase;
import com.fenrovan.models.records.RecordFactory;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.DateUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRecordFactory extends RecordFactory {

    public ReportRecordFactory(SQLiteDatabase db) {
        super(db, Report.class);
    }

    public ArrayList<Report> findRecent(int limit) {
        // Only rows with shared = 1 are returned, newest status first.
        return super.findMany("shared = ?", new String[]{"1"}, "status_updated_at DESC", limit);
    }

    public ArrayList<Report> findAuthored(String reporterId, int limit) {
        return this.findMany("reporter_id = ?", new String[]{reporterId}, "status_updated_at DESC", limit);
    }

    public ArrayList<Report> findFavorites(int limit) {
        // Reads the stored is_favorite column, unlike the Set overload below, which matches ids.
        return this.findMany("is_favorite = ?", new String[]{"1"}, "status_updated_at DESC", limit);
    }


    @Override
    public Report findById(String id) {
        // Asks for at most one row; an unknown id gives null.
        ArrayList<ModelBase> results = this.findMany("id = ?", new String[]{id}, null, 1);
        if (results != null && results.size() > 0) {
            return (Report) results.get(0);
        }
        return null;
    }

    public void setFavoritesFlagInReport(String reportId, boolean flag) {
        try {
            // Loads the report, sets its flag in memory, then writes it back; if no row matches,
            // nothing is saved or logged.
            ArrayList<ModelBase> reports = this.findMany("id = ?", new String[]{reportId}, null, 1);
            if (reports != null && reports.size() > 0) {
                for (Object o : reports) {
                    Report report = (Report) o;
                    report.setIsFavorite(flag);
                }
                Spot.reportRecord.save(reports);
                SpotLogger.d(TAG, String.format("%d report(s) %sfavorited", reports.size(), flag ? "" : "not "));
            }
        } catch (Exception e) {
            System.out.println();
        }
    }

    public void setFavoritesFlags(Set<String> reportIds) {
        // First clears the flag on the currently flagged reports, up to 100, so ids absent from
        // the new set stop being favorites.
        ArrayList<Report> reports = findFavorites(100);
        for (Report report : reports) {
            report.setIsFavorite(false);
        }
        Spot.reportRecord.save(reports);

        // An empty set leaves the reset in place with nothing flagged again.
        if (reportIds.size() > 0) {
            // Bind the ids as query arguments instead of embedding them in the SQL.
            StringBuilder placeholders = new StringBuilder();
            String[] args = new String[reportIds.size()];
            int count = 0;
            for (String reportId : reportIds) {
                // One placeholder per id, e.g. three ids give "?, ?, ?", with args filled in the
                // same iteration order.
                placeholders.append(count == 0 ? "?" : ", ?");
                args[count] = String.valueOf(reportId);
                count += 1;
            }

            try {
                String s = String.format(Locale.US, "id IN ( %s )", placeholders);
                // At most 100 matching reports are flagged again.
                reports = this.findMany(s, args, "status_updated_at DESC", 100);
                for (Report report : reports) {
                    report.setIsFavorite(true);
                }
                Spot.reportRecord.save(reports);
                SpotLogger.d(TAG, String.format("%d report(s) favorited", reports.size()));
            } catch (Exception e) {
                SpotLogger.e(TAG, String.format("Failed to favorite reports: %s", e.getMessage()));
            }
        }
    }

    public ArrayList<Report> findFavorites(Set<String> reportIds, int limit) {
        // A null or empty set returns an empty list without running a query.
        if (reportIds == null || reportIds.size() == 0) {
            return new ArrayList<>();
        }

        StringBuilder whereQuery = new StringBuilder();
        String[] args = new String[reportIds.size()];

        whereQuery.append("id in (");
        int count = 0;
        for (String reportId : reportIds) {
            count += 1;
            whereQuery.append("?");
            args[count - 1] = String.valueOf(reportId);
            // Commas go only between placeholders, so two ids give "id in (?,?)".
            if (count < reportIds.size()) {
                whereQuery.append(",");
            }
        }
        whereQuery.append(")");

        return this.findMany(whereQuery.toString(), args, "status_updated_at DESC", limit);
    }

    public void cullOldReports(String reporterId) {
        // Deletes a row only when it falls outside all three keep-sets: the reporter's 100 newest
        // reports, the 100 newest favorites and the 100 newest reports overall, each ranked by
        // status_updated_at. The one bound argument fills reporter_id; the limits are formatted
        // into the SQL.
        String sql = String.format(Locale.US, "id NOT IN (SELECT id FROM reports WHERE reporter_id == ? ORDER BY status_updated_at DESC LIMIT %d)" +
                " AND id NOT IN (SELECT id FROM reports WHERE is_favorite == \"1\" ORDER BY status_updated_at DESC LIMIT %d)" +
                " AND id NOT IN (SELECT id FROM reports ORDER BY status_updated_at DESC LIMIT %d)", 100, 100, 100);
        try {
            // db.delete returns the number of rows removed, which is logged.
            int count = db.delete(getSQLTableName(), sql, new String[]{String.valueOf(reporterId)});
            SpotLogger.d(TAG, String.format("%d report(s) deleted", count));
        } catch (Exception e) {
            System.out.println();
        }
    }

    @Override
    protected void deserializeFromCursor(ModelBase record, Cursor cursor) throws Exception {
        Report report = (Report) record;
        report.setId(cursor.getString(cursor.getColumnIndex("id")));
        report.setCreatedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("created_at"))));
        report.setSubmittedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("submitted_at"))));
        // opened_at and closed_at are read only when the column exists and holds a value, so a
        // cursor without them, or a null value, leaves those dates unset.
        if ((cursor.getColumnIndex("opened_at") != -1) && (cursor.getString(cursor.getColumnIndex("opened_at")) != null)) {
            report.setOpenedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("opened_at"))));
        }
        if ((cursor.getColumnIndex("closed_at") != -1) && (cursor.getString(cursor.getColumnIndex("closed_at")) != null)) {
            report.setClosedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("closed_at"))));
        }
        report.setUpdatedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("updated_at"))));
        report.setStatusUpdatedAt(DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex("status_updated_at"))));
        report.setReporterId(cursor.getString(cursor.getColumnIndex("reporter_id")));
        report.setServiceId(cursor.getString(cursor.getColumnIndex("service_id")));
        report.setShortUrl(cursor.getString(cursor.getColumnIndex("short_url")));
        report.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        report.setStatusLabel(cursor.getString(cursor.getColumnIndex("status_label")));
        report.setStatusMessage(cursor.getString(cursor.getColumnIndex("status_message")));
        report.setReportedVia(cursor.getString(cursor.getColumnIndex("reported_via")));
        report.setTicket(cursor.getString(cursor.getColumnIndex("ticket")));
        // shared is stored as an integer; only 1 maps to true.
        report.setShared((cursor.getInt(cursor.getColumnIndex("shared")) == 1));
        report.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        report.setPhotoFilename(cursor.getString(cursor.getColumnIndex("photo_filename")));
        report.setPhotoImageUrl(cursor.getString(cursor.getColumnIndex("photo_image_url")));
        // A Contact is attached only when at least one of its four fields is non-null, so rows
        // without contact data keep getContact null and isValid skips contact checks unless the
        // service requires them.
        Contact contact = new Contact();
        contact.setEmail(cursor.getString(cursor.getColumnIndex("contact_email")));
        contact.setFirstName(cursor.getString(cursor.getColumnIndex("contact_first_name")));
        contact.setLastName(cursor.getString(cursor.getColumnIndex("contact_last_name")));
        contact.setPhone(cursor.getString(cursor.getColumnIndex("contact_phone")));
        if (contact.getFirstName() != null || contact.getLastName() != null || contact.getEmail() != null || contact.getPhone() != null) {
            report.setContact(contact);
        }
        // A Location is always attached, even when every column is null, so isValid never reports
        // a missing location for stored rows.
        Location location = new Location();
        location.setAddress(cursor.getString(cursor.getColumnIndex("location_address")));
        String s = cursor.getString(cursor.getColumnIndex("location_coordinates"));
        if (s != null) {
            // Coordinates are stored as JSON array text; malformed text throws out of this method,
            // as do the details and photos parses below.
            location.setCoordinates(new JSONArray(s));
        }
        location.setPropertyBuildingFloorAndSpaceCodes(
                cursor.getString(cursor.getColumnIndex("location_property_code")),
                cursor.getString(cursor.getColumnIndex("location_building_code")),
                cursor.getString(cursor.getColumnIndex("location_floor_code")),
                cursor.getString(cursor.getColumnIndex("location_space_code")));
        report.setLocation(location);
        s = cursor.getString(cursor.getColumnIndex("details"));
        if (s != null) {
            report.setDetails(new JSONObject(s));
        }
        s = cursor.getString(cursor.getColumnIndex("photos"));
        if (s != null) {
            report.setPhotos(new JSONArray(s));
        }
        s = cursor.getString(cursor.getColumnIndex("closed_by_name"));
        if (s != null) {
            report.setClosedByName(s);
        }
        s = cursor.getString(cursor.getColumnIndex("closed_by_description"));
        if (s != null) {
            report.setClosedByDescription(s);
        }
    }
}
