/*
 * Reads service categories from SQLite through RecordFactory; findAll takes every row, ordered by
 * position, up to 100.
 */
package com.fenrovan.spot.models;

import android.database.sqlite.SQLiteDatabase;

import com.fenrovan.models.records.RecordFactory;

import java.util.ArrayList;

public class ServiceCategoryRecordFactory extends RecordFactory {

    public ServiceCategoryRecordFactory(SQLiteDatabase db) {
        super(db, ServiceCategory.class);
    }

    public ArrayList<ServiceCategory> findAll() {
        return findMany(null, null, "position", 100);
    }

}
