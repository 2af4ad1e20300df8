/*
 * Opens the app's SQLite database and manages its schema through the record factories, creating
 * one table each for alerts, service categories, services, reporters and reports. A schema version
 * change does not migrate rows: onUpgrade drops all five tables, clears the saved reporter id and
 * reports timestamp, and recreates the tables empty.
 */
package com.fenrovan.spot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrovan.models.records.RecordFactory;
import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.ReportRecordFactory;
import com.fenrovan.spot.models.Reporter;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.models.ServiceCategory;

public class SpotDatabase extends SQLiteOpenHelper {
  public static final String TAG = "SQLiteOpenHelper";

  public SpotDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                      int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    SpotLogger.i(TAG, "Creating database");
    new RecordFactory<Alert>(db, Alert.class).createTable();
    new RecordFactory<ServiceCategory>(db, ServiceCategory.class).createTable();
    new RecordFactory<Service>(db, Service.class).createTable();
    new RecordFactory<Reporter>(db, Reporter.class).createTable();
    new ReportRecordFactory(db).createTable();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    SpotLogger.w(TAG, "Upgrading database");
    new ReportRecordFactory(db).dropTable();
    new RecordFactory<Reporter>(db, Reporter.class).dropTable();
    new RecordFactory<Service>(db, Service.class).dropTable();
    new RecordFactory<ServiceCategory>(db, ServiceCategory.class).dropTable();
    new RecordFactory<Alert>(db, Alert.class).dropTable();
    // Clears settings that referred to the dropped rows; Spot.onCreate creates Spot.settings
    // before it opens the database, so the field is set here.
    Spot.settings.setReporterId(null);
    Spot.settings.setReportsUpdatedAt(null);
    onCreate(db);
  }
}
