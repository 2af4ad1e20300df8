package com.fenrovan.models.records;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrovan.models.MetaAttribute;
import com.fenrovan.models.MetaModel;
import com.fenrovan.models.Model;
import com.fenrovan.models.ModelBase;
import com.fenrovan.models.ModelFactory;
import com.fenrovan.models.SQLContentSource;
import com.fenrovan.models.SQLCursorSource;
import com.fenrovan.spot.SpotLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores models of type T in the SQLite table named after the model's plural name, with one row
 * per model keyed by the text column "id".
 */
public class RecordFactory<T extends Model> extends ModelFactory<T> {

    protected SQLiteDatabase db;

    public static final String TAG = "RecordFactory";
    /**
     * Passed to insert as the column SQLite may set to NULL when the values are empty, so a model
     * with no serialized fields still produces a row.
     */
    protected static final String NULL_COLUMN_HACK = "id";

    public RecordFactory(SQLiteDatabase db, Class<T> type) {
        super(type);
        this.db = db;
    }

    public T findById(String id) {
        return findOne("id = ?", new String[] { id });
    }

    public T findByName(String name) {
        return locateOne("name = ?", new String[] { name });
    }

    public ArrayList<T> findAll(int limit) {
        // The table must have a status_updated_at column. Rows come newest first, and at most
        // limit of them are returned.
        return findMany(null, null, "status_updated_at DESC", limit );
    }

    /**
     * Creates or updates a list of models in the resource.
     * @param elements The models to save.
     * @return True if the models were saved, false otherwise.
     */
    public synchronized boolean save(List<T> elements) {
        // Each element is saved on its own. A failure on one is logged inside save(T), and the
        // remaining elements are still saved.
        for(int iElement = 0; iElement < elements.size(); iElement++) {
            save(elements.get(iElement));
        }
        return true;
    }

    /**
     * Creates or updates a model in the resource.
     * @param element The model to save.
     * @return True if the model was saved, false otherwise.
     */
    public synchronized boolean save(T element) {
        boolean success = false;
        try {
            ContentValues values = new ContentValues();
            // Serializes the element's fields, including id, into column values, so the same
            // values serve both the update and the insert.
            serialize(element, new SQLContentSource(values), null, true);
            success = upsert(getSQLTableName(), 
                    NULL_COLUMN_HACK,
                    values,
                    new String[] { "id" },
                    new String[] { element.getId() });
        } catch(Exception ex) {
            SpotLogger.e(TAG, String.format("Error saving model: %s", ex.getMessage()));
        }
        return success;
    }


    /**
     * Deletes the model in the resource.
     * @param element The model to delete.
     * @return True if the model was deleted, false otherwise.
     */
    public synchronized boolean delete(T element) {
        // True only when a row with the element's id existed and was removed.
        long affectedRows = db.delete(getSQLTableName(), "id = ?", new String[] {element.getId()});
        return affectedRows > 0;
    }


    /**
     * Deletes all models in the resource.
     * @return True if the models were deleted, false otherwise.
     */
    public synchronized boolean deleteAll() {
        // This is pretty dangerous...
        long affectedRows = db.delete(getSQLTableName(), null, null);
        return affectedRows >= 0;
    }

    public synchronized void createTable() {
        db.execSQL(getCreateTableSQL());
    }

    public synchronized void dropTable() {
        db.execSQL(getDropTableSQL());
    }

    protected void deserializeFromCursor(ModelBase model, Cursor cursor) throws Exception {
        deserialize(model, new SQLCursorSource(cursor), null);
    }

    /**
     * 
     * locateOne gets a single model from the database.
     * @param selection The where clause
     * @param selectionArgs The values for the where clause
     * @return The model, or null if there was no match
     */
    protected T locateOne(String selection, String[] selectionArgs) {
        // Returns null when no row matches, unlike findOne, which returns an empty instance.
        T model;
        try {
            model = modelClass.newInstance();
        } catch (Exception ex) {
            // catch reflection exception.
            SpotLogger.e(TAG, String.format("Error finding model: %s", ex.getMessage()));
            return null;
        }
        T found = null;
        Cursor cursor = null;
        try {
            cursor = db.query(getSQLTableName(), null, selection, selectionArgs, null, null, null);
            // Grab first match
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                deserializeFromCursor(model, cursor);
                found = model;
            }
        } catch (Exception ex) {
            // A failed query or read still hands back the created instance
            SpotLogger.e(TAG, String.format("Error finding model: %s", ex.getMessage()));
            if (cursor != null) {
                cursor.close();
            }
            return model;
        }
        try {
            cursor.close();
        } catch (Exception ex) {
            SpotLogger.e(TAG, String.format("Error finding model: %s", ex.getMessage()));
        }
        return found;
    }

    /**
     *
     * findOne gets a single model from the database.
     * @param selection The where clause
     * @param selectionArgs The values for the where clause
     * @return A model
     */
    protected T findOne(String selection, String[] selectionArgs) {
        // When no row matches or the query fails, this is a fresh instance whose fields were never
        // read from the database. It is null only if instantiation failed.
        T model = null;
        Cursor cursor = null;
        try {
            model = modelClass.newInstance();
            cursor = db.query(getSQLTableName(), null, selection, selectionArgs, null, null, null);
            if(cursor.moveToFirst()) {
                deserializeFromCursor(model, cursor);
            }
        } catch (Exception ex) {
            SpotLogger.e(TAG, String.format("Error finding model: %s", ex.getMessage()));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    /**
     * 
     * findMany finds models in the database and returns a list of them.
     * @param selection The where clause
     * @param selectionArgs The values for the where clause
     * @param orderBy The sort order
     * @param limit The maximum number of models
     * @return A list of models
     */
    protected ArrayList<T> findMany(String selection, String[] selectionArgs, String orderBy, int limit ) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            // The limit is passed as text because SQLiteDatabase.query takes LIMIT as a string.
            cursor = db.query(getSQLTableName(), null, selection, selectionArgs, null, null, orderBy, String.valueOf(limit));
            for (boolean has_more = cursor.moveToFirst(); has_more; has_more = cursor.moveToNext()) {
                T model = modelClass.newInstance();
                deserializeFromCursor(model, cursor);
                list.add(model);
            }
        } catch (Exception ex) {
            // If a failure happens partway through the cursor, the models read before it stay in
            // the returned list.
            SpotLogger.e(TAG, String.format("Model findMany failed : %s", ex.getMessage()));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    protected synchronized boolean upsert(String table, String nullColumnHack, ContentValues values, String[] whereColumns, String [] whereValues) {
        int affectedRows;
        long insertID;
        // Updates first and inserts only when no row matched, so an existing id is overwritten
        // instead of causing a primary key conflict.
        affectedRows = db.update(table, 
                values,
                buildWhereClause(whereColumns),
                whereValues);
        // db.insert returns -1 on failure, so the result is true when the update touched rows or
        // the insert produced a row id.
        insertID = affectedRows <= 0 ? db.insert(table, nullColumnHack, values) : affectedRows;
        return insertID >= 0;
    }

    protected String buildWhereClause(String [] columns) {
        String clause = "";
        for(int iColumn = 0; iColumn < columns.length; iColumn++) {
            // For {"id", "name"} this builds "id = ? AND name = ?". The number of columns must
            // match the number of where values.
            clause += String.format(iColumn < columns.length - 1 ? "%s = ? AND " : "%s = ?", columns[iColumn]);
        }
        return clause;
    }

    protected String getSQLTableName() {
        return metaModel.getPluralModelName();
    }

    protected String getCreateTableSQL() {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE ");
        str.append(getSQLTableName());
        str.append(" (");
        try {
            appendColumnDefinitionSQL(str, metaModel.getMetaAttributes(), null);
        } catch (Exception ex) {
            SpotLogger.e(TAG, ex.getMessage());
        }
        // Every column definition ends with ", ", so the last comma and its trailing space are cut
        // before closing. For example, "(id text primary key, name text null, " becomes "(id text
        // primary key, name text null);".
        int last = str.toString().lastIndexOf(',');
        str.delete(last, last + 2);
        str.append(");");
        return str.toString();
    }

    protected void appendColumnDefinitionSQL(StringBuilder builder, ArrayList<MetaAttribute> attributes, String prefix) {
        for (MetaAttribute attribute : attributes) {
            // Attributes named "$change", in any case, get no column.
            if(attribute.getName().compareToIgnoreCase("$change") == 0) {
                continue;
            } else if (attribute.isModel()) {
                // Nested models are flattened into this table. Their attributes become columns
                // prefixed with the nested model's singular name, for example "owner_name".
                MetaModel<? extends ModelBase> nestedModel = metaModels.get(attribute.getType());
                appendColumnDefinitionSQL(builder, nestedModel.getMetaAttributes(), nestedModel.getSingularModelName());
            } else {
                if(prefix != null) {
                    builder.append(String.format("%s_", prefix));
                }
                builder.append(attribute.getName());
                builder.append(" ");
                if (attribute.getType() == String.class) {
                    // Only the top-level String id is the primary key. An id inside a nested model
                    // is an ordinary nullable text column.
                    if (attribute.getName().compareTo("id") == 0 && prefix == null) {
                        builder.append("text primary key");
                    } else {
                        builder.append("text null");
                    }
                } else if (attribute.getType() == int.class) {
                    builder.append("integer null");
                } else if (attribute.getType() == boolean.class) {
                    builder.append("integer null");
                } else if (attribute.getType() == double.class) {
                    builder.append("float null");
                } else if (attribute.getType() == Date.class) {
                    builder.append("text null");
                } else if (attribute.getType() == JSONObject.class) {
                    builder.append("text null");
                } else if (attribute.getType() == JSONArray.class) {
                    builder.append("text null");
                } else {
                    // The column name is still written, followed by ", ", so the column is created
                    // without a declared type.
                    SpotLogger.e(TAG, "Unable to create column for field " + attribute.getName() + ".");
                }
                builder.append(", ");
            }
        }
    }

    protected String getDropTableSQL() {
        return "DROP TABLE IF EXISTS " + getSQLTableName();
    }
}
