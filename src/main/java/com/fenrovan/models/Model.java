/*
 * Adds a string id to ModelBase; ModelFactory only accepts types implementing this.
 */
package com.fenrovan.models;

public interface Model extends ModelBase {

    public String getId();

}
