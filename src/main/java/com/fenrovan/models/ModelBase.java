/*
 * Marker interface; fields whose type implements it are handled as nested models.
 */
package com.fenrovan.models;

public interface ModelBase {

}
