/*
 * Reads services from SQLite through RecordFactory, either all of them or one category's active
 * ones.
 */
package com.fenrovan.spot.models;

import android.database.sqlite.SQLiteDatabase;

import com.fenrovan.models.records.RecordFactory;

import java.util.ArrayList;

public class ServiceRecordFactory extends RecordFactory {

    public ServiceRecordFactory(SQLiteDatabase db) {
        super(db, Service.class);
    }

    public ArrayList<Service> findAll() {
        return findMany(null, null, "position", 100);
    }

    public ArrayList<Service> findByCategory(String serviceCategoryId) {
        // The category id is bound to the placeholder, and only rows with active = 1 are kept,
        // ordered by position, up to 100.
        return findMany("service_category_id = ? AND active = 1", new String[] {serviceCategoryId}, "position", 100);
    }

}
