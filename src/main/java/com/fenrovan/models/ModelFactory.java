/*
 * Reflects each model class once into a static metadata map, then copies fields between model
 * instances and a SerializationSource or DeserializationSource through public getters and setters.
 * The constructor registers the class; serialize and deserialize look metadata up by the
 * instance's runtime class and dispatch on each attribute's declared type. Nested models recurse:
 * a JSONSource gets a child object per nested model, while other sources flatten nested fields
 * into prefixed names in the same row. toJSON and fromJSON wrap these walks in a JSONSource and
 * log failures instead of rethrowing.
 */
package com.fenrovan.models;

import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.Inflector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelFactory<T extends Model> {

    public static final String TAG = "ModelFactory";

    /**
     * Shared by every factory and model type, so each class is reflected once per process.
     */
    protected static Map<Class<? extends ModelBase>, MetaModel<? extends ModelBase>> metaModels = new HashMap<Class<? extends ModelBase>, MetaModel<? extends ModelBase>>();
    protected HashMap<String, T> cachedModels = new HashMap<String, T>();

    protected Class<T> modelClass;
    protected MetaModel<? extends ModelBase> metaModel;

    public ModelFactory(Class<T> modelClass) {
        this.modelClass = modelClass;

        // Registration must run first; afterwards the map holds an entry for modelClass, whether
        // added now or by an earlier factory.
        register(modelClass);
        this.metaModel = metaModels.get(modelClass);
    }

    public JSONArray toJSON(ArrayList<T> models) {
        return null;
    }

    /**
     * Writes with nulls false, so a null field leaves no key; on failure the error is logged and
     * the partly filled object is still returned.
     */
    public JSONObject toJSON(T model) {
        JSONObject json = new JSONObject();
        try {
            serialize(model, new JSONSource(json), null, false);
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Failed to deserailize model: %s)", e.getMessage()));
        }
        return json;
    }

    /**
     * Each element goes through the single-object fromJSON, so a failing element is added as null
     * or as a partly set model; an element that is not an object throws and aborts the list.
     */
    public ArrayList<T> fromJSON(JSONArray array) throws JSONException {
        ArrayList<T> models = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            models.add(fromJSON(array.getJSONObject(i)));
        }
        return models;
    }

    /**
     * Needs a public no-argument constructor; if newInstance fails the result is null, and if
     * deserialize fails midway the instance keeps only the fields set before the failure.
     */
    public T fromJSON(JSONObject json) {
        T model = null;
        try {
            model = modelClass.newInstance();
            deserialize(model, new JSONSource(json), null);
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Failed to deserailize model: %s", e.getMessage()));
        }
        return model;
    }

    /**
     * Records metadata for modelClass and, depth first, for each nested model type its fields
     * hold; only fields declared on the class itself are read, not inherited ones.
     */
    private void register(Class<? extends ModelBase> modelClass) {

        // Returns if model metadata already registered
        if (metaModels.containsKey(modelClass)) return;

        // Parse and construct list of attributes and relationships
        ArrayList<MetaAttribute> attributes = new ArrayList<MetaAttribute>();

        // Add non-transient, non-static attributes and nested models
        for (Field field : modelClass.getDeclaredFields()) {
            // A field is kept only when neither bit is set; a private static final field has
            // STATIC set, masks to nonzero and is skipped.
            if ((field.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) == 0) {
                MetaAttribute metaAttribute = new MetaAttribute(field);
                attributes.add(metaAttribute);
                if (metaAttribute.isModel()) {
                    register((Class<? extends ModelBase>) metaAttribute.getField().getType());
                }
            }
        }

        MetaModel metaModel = new MetaModel(modelClass, attributes);
        metaModels.put(modelClass, metaModel);
    }

    /**
     * Finds a public setter named set plus the camelized field name whose single parameter is
     * exactly the field type; if none exists NoSuchMethodException ends the whole walk.
     */
    protected void setAttributeValue(MetaAttribute attribute, ModelBase instance, Object value) throws Exception {
        String methodName = "set" + Inflector.camelize(attribute.getField().getName());
        Method method = instance.getClass().getMethod(methodName, attribute.getField().getType());
        method.invoke(instance, value);
    }

    /**
     * Same convention for the no-argument getter; primitive results come back boxed, so an int
     * field yields an Integer.
     */
    protected Object getFieldValue(MetaAttribute attribute, ModelBase instance) throws Exception {
        String methodName = "get" + Inflector.camelize(attribute.getField().getName());
        Method method = instance.getClass().getMethod(methodName, (Class[]) null);
        return method.invoke(instance, (Object[]) null);
    }

    /**
     * @param instance : model instance to be queried and written to the source
     * @param source   : destination source to write data to
     * @param parentId : destination parent Id prefix for field name (SQL source)
     * @param nulls    : whether null field values are written
     * @throws Exception
     */
    protected void serialize(ModelBase instance, SerializationSource source, String parentId, boolean nulls) throws Exception {

        // Gets meta-model of this instance
        MetaModel metaModel = metaModels.get(instance.getClass());

        // Iterate over all meta-attributes gathering the fieldValue
        Object fieldValue;
        ArrayList<MetaAttribute> metaAttributes = metaModel.getMetaAttributes();
        for (MetaAttribute attribute : metaAttributes) {
            String fieldName = attribute.getName();
            if ((fieldName.compareToIgnoreCase("$change") == 0) || (fieldName.compareToIgnoreCase("serial_version_uid") == 0)) {
                continue;
            }
            // Flattened nested fields gain the parent prefix: parentId owner and attribute name
            // city give owner_city.
            if (parentId != null) {
                fieldName = parentId + "_" + fieldName;
            }
            fieldValue = getFieldValue(attribute, instance);
            // With nulls true a null value is still passed on, so SQL sinks store an explicit
            // null.
            if (!nulls && (fieldValue == null)) {
                continue;
            }
            // Dispatch is on the exact declared type, so fields such as Integer or long match no
            // branch and only reach the warning at the end.
            if (attribute.getType() == String.class) {
                source.putString(fieldName, (String) fieldValue);
            } else if (attribute.getType() == boolean.class) {
                source.putBoolean(fieldName, fieldValue == null ? false : (Boolean) fieldValue);
            } else if (attribute.getType() == int.class) {
                source.putInt(fieldName, (Integer) fieldValue);
            } else if (attribute.getType() == double.class) {
                source.putDouble(fieldName, (Double) fieldValue);
            } else if (attribute.getType() == Date.class) {
                source.putDate(fieldName, (Date) fieldValue);
            } else if (attribute.getType() == JSONObject.class) {
                source.putJSONObject(fieldName, (JSONObject) fieldValue);
            } else if (attribute.getType() == JSONArray.class) {
                source.putJSONArray(fieldName, (JSONArray) fieldValue);
            } else if (attribute.isModel()) {
                // Only a JSONSource itself gets a child object; any other sink takes the flattened
                // path.
                if (source.getClass() == JSONSource.class) {
                    JSONObject json = new JSONObject();
                    serialize((ModelBase) fieldValue, new JSONSource(json), null, nulls);
                    source.putJSONObject(fieldName, json);
                } else {
                    // A null nested model becomes a default instance so its prefixed columns are
                    // still written.
                    if (fieldValue == null) {
                        fieldValue = attribute.getType().newInstance();
                    }
                    // The prefix is the attribute's own name, not the already prefixed fieldName,
                    // so a model two levels down is prefixed only by its immediate parent
                    // attribute.
                    serialize((ModelBase) fieldValue, source, attribute.getName(), nulls);
                }
            } else {
                SpotLogger.w(TAG, "Attribute " + attribute.getName() + " not serialized.");
            }
        }
    }

    /**
     * @param instance : model instance to be queried and written to the source
     * @param source   : source to read data from
     * @param parentId : parent id prefix for field name (SQL source)
     * @throws Exception
     */
    protected void deserialize(ModelBase instance, DeserializationSource source, String parentId) throws Exception {

        // Gets meta-model of this instance
        MetaModel metaModel = metaModels.get(instance.getClass());

        // Iterate over all meta-attributes gathering the fieldValue
        Object fieldValue;
        ArrayList<MetaAttribute> metaAttributes = metaModel.getMetaAttributes();
        for (MetaAttribute attribute : metaAttributes) {
            String fieldName = attribute.getName();
            if (fieldName.compareToIgnoreCase("$change") == 0) {
                continue;
            }
            if (parentId != null) {
                fieldName = parentId + "_" + fieldName;
            }
            // Absent keys leave the field unchanged, except nested models read from a cursor:
            // their columns carry the parent prefix, so no column has the bare attribute name and
            // the recursion must run regardless.
            if (!source.hasField(fieldName) && !(attribute.isModel() && (source.getClass() == SQLCursorSource.class))) {
                continue;
            }

            fieldValue = null;
            if (attribute.getType() == String.class) {
                fieldValue = source.getString(fieldName);
            } else if (attribute.getType() == boolean.class) {
                // An unreadable boolean becomes false and is logged; other primitive read failures
                // propagate.
                try {
                    fieldValue = source.getBoolean(fieldName);
                } catch (Exception ex) {
                    fieldValue = false;
                    SpotLogger.e(TAG, String.format("Failed to deserialize model boolean field (%s) - setting boolean to false: %s", fieldName, ex.getMessage()));
                }
            } else if (attribute.getType() == int.class) {
                fieldValue = source.getInt(fieldName);
            } else if (attribute.getType() == double.class) {
                fieldValue = source.getDouble(fieldName);
            } else if (attribute.getType() == Date.class) {
                // An unreadable date stays null, so the setter is skipped and the field keeps its
                // value.
                try {
                    fieldValue = source.getDate(fieldName);
                } catch (Exception ex) {
                    SpotLogger.e(TAG, String.format("Failed to deserialize model date field (%s) - setting date to null: %s", fieldName, ex.getMessage()));
                }
            } else if (attribute.getType() == JSONObject.class) {
                fieldValue = source.getJSONObject(fieldName);
            } else if (attribute.getType() == JSONArray.class) {
                fieldValue = source.getJSONArray(fieldName);
            } else if (attribute.isModel()) {
                // A nested instance is always created and assigned, even when a cursor row holds
                // none of its columns.
                ModelBase model = (ModelBase) attribute.getType().newInstance();
                fieldValue = model;
                if (source.getClass() == JSONSource.class) {
                    deserialize(model, new JSONSource(source.getJSONObject(fieldName)), null);
                } else {
                    deserialize(model, source, attribute.getName());
                }
            } else {
                SpotLogger.w(TAG, "Attribute " + attribute.getName() + " not deserialized.");
            }
            // Null results, such as JSON nulls read as strings, skip the setter and leave the
            // existing value.
            if (fieldValue != null) {
                setAttributeValue(attribute, instance, fieldValue);
            }
        }
    }

}
