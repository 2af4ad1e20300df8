/*
 * Supplies a base URL, an SQLite database name and version with create and upgrade callbacks, an
 * Android Context and a log tag.
 */
package com.fenrovan.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface Domain {

    public String getBaseURL();

    public String getDatabaseName();

    public int getDatabaseVersion();

    public void onCreateDatabase(SQLiteDatabase db);

    public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    public Context getContext();

    public String getTag();

}
