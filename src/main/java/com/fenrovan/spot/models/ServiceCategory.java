/*
 * Holds one category's fields. The static all, save and deleteAll methods pass straight through to
 * Spot.serviceCategoryRecord and return its results, so storage, ordering and failure handling all
 * live in that record.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.Model;
import com.fenrovan.spot.Spot;

import java.util.Date;
import java.util.List;

/**
 * A section of the service list.
 */
public class ServiceCategory implements Model {

    /**
     * Returns all service categories, ordered by position.
     */
    public static List<ServiceCategory> all() {
        return Spot.serviceCategoryRecord.findAll();
    }

    /**
     * Saves the whole list in one call; the boolean comes from the record.
     */
    public static boolean save(List<ServiceCategory> serviceCategories) {
        return Spot.serviceCategoryRecord.save(serviceCategories);
    }

    /**
     * Removes every stored category; callers use save afterwards to store a fresh list.
     */
    public static boolean deleteAll() {
        return Spot.serviceCategoryRecord.deleteAll();
    }

    private String id;
    private Date createdAt;
    private Date updatedAt;
    private String name;
    /**
     * The field that the ordering of all() depends on.
     */
    private int position;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
