/*
 * Holds reflected metadata for one model class: the class, its attribute list and names derived
 * from the simple class name. ModelFactory builds one per registered class and reads its
 * attributes when serializing and deserializing.
 */
package com.fenrovan.models;

import com.fenrovan.util.Inflector;

import java.util.ArrayList;

public class MetaModel<T extends ModelBase> {

    private Class<T> modelClass;
    private ArrayList<MetaAttribute> metaAttributes;

    // Model decorations
    private String shortClassName;       // Short class name
    private String singularModelName;    // Inflected model name
    private String pluralModelName;      // Plural model name

    public MetaModel(Class<T> modelClass, ArrayList<MetaAttribute> metaAttributes) {
        this.modelClass = modelClass;
        this.metaAttributes = metaAttributes;
        shortClassName = modelClass.getSimpleName();
        // The plural is built from the underscored form, not from the raw simple class name.
        singularModelName = Inflector.underscore(shortClassName);
        pluralModelName = Inflector.pluralize(singularModelName);
    }

    public Class<? extends ModelBase> getModelClass() {
        return modelClass;
    }

    public String getSingularModelName() {
        return singularModelName;
    }

    public String getPluralModelName() {
        return pluralModelName;
    }

    public ArrayList<MetaAttribute> getMetaAttributes() {
        return metaAttributes;
    }

}
