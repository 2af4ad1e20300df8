/*
 * SQLite queries for alerts, built on the generic record factory and using the db and table name
 * it provides.
 */
package com.fenrovan.spot.models;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenrovan.models.records.RecordFactory;

import java.util.ArrayList;

public class AlertRecordFactory extends RecordFactory {

    public AlertRecordFactory(SQLiteDatabase db) {
        super(db, Alert.class);
    }

    @Override
    public Alert findById(String id) {
        // Limit 1: returns the first row with the id, or null when none matches.
        ArrayList<Alert> results = findMany("id = ?", new String[]{id}, null, 1);
        if (results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    public ArrayList<Alert> findAll() {
        return findMany(null, null, "created_at DESC", 100);
    }

    public long countActive() {
        // Counts rows whose active column is 1.
        return DatabaseUtils.queryNumEntries(db, getSQLTableName(), "active = ?", new String[]{"1"});
    }

    public synchronized void markAllSeen() {
        ContentValues values = new ContentValues();
        values.put("was_seen", 1);
        // With no where clause every row is updated; synchronized keeps two calls on this factory
        // from overlapping.
        db.update(getSQLTableName(), values, null, null);
    }

}
