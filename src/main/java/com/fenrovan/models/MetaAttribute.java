package com.fenrovan.models;

import com.fenrovan.util.Inflector;

import java.lang.reflect.Field;

/**
 * Reflection metadata for one model field: its Java field, its inflected key name and its declared
 * type.
 */
public class MetaAttribute {

    // Attribute decorations
    Field field;                // Reference to Java field

    // Attribute attributes
    String name;                // Inflected name of attribute
    Class<?> type;              // Class type of attribute
    boolean isModel = false;    // Is this a model attribute

    public MetaAttribute(Field field) {
        this.field = field;
        register(field);
    }

    public Field getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isModel() {
        return isModel;
    }

    /**
     * Only the interfaces the field's type declares directly are checked. A type that gets
     * ModelBase only through a superclass is not marked as a nested model.
     */
    private void register(Field field) {
        name = Inflector.underscore(field.getName());
        type = field.getType();
        Class[] interfaces = type.getInterfaces();
        for (Class c : interfaces) {
            if (ModelBase.class.isAssignableFrom(c)) {
                isModel = true;
            }
        }
    }

}
