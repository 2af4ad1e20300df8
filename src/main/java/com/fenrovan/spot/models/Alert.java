/*
 * An alert record with static helpers that delegate to the shared Spot.alertRecord store. An alert
 * starts out active and unseen. save copies the seen state of alerts already stored onto the
 * incoming ones before writing them, so a refresh does not clear the flag. markAllSeen sets the
 * flag on every stored alert.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.Model;
import com.fenrovan.spot.Spot;

import java.util.Date;
import java.util.List;

/**
 * A message from the city, listed under the dashboard's Alerts menu item.
 */
public class Alert implements Model {

    /**
     * Returns all alerts, newest first.
     */
    public static List<Alert> all() {
        // The store orders by created_at descending and passes a limit of 100.
        return Spot.alertRecord.findAll();
    }

    /**
     * True if any stored alert is active.
     */
    public static boolean hasActiveAlerts() {
        return Spot.alertRecord.countActive() > 0;
    }

    public static void markAllSeen() {
        Spot.alertRecord.markAllSeen();
    }

    /**
     * Saves alerts from the server; an alert already seen on this device stays seen.
     */
    public static boolean save(List<Alert> alerts) {
        // Each alert is looked up by id, costing one query per alert before the save. The flag is
        // only ever set to true here, never cleared, so an incoming alert already marked seen
        // stays seen.
        for (Alert alert : alerts) {
            Alert stored = Spot.alertRecord.findById(alert.getId());
            if (stored != null && stored.getWasSeen()) {
                alert.setWasSeen(true);
            }
        }
        // Returns the store's result of saving the whole list.
        return Spot.alertRecord.save(alerts);
    }

    public static boolean deleteAll() {
        return Spot.alertRecord.deleteAll();
    }

    private String id;
    private Date createdAt;
    private Date updatedAt;
    private String title;
    private String description;
    private String url;
    /**
     * An alert built without setActive counts as active, and so makes hasActiveAlerts true.
     */
    private boolean active = true;
    private boolean wasSeen = false;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getWasSeen() {
        return wasSeen;
    }

    public void setWasSeen(boolean wasSeen) {
        this.wasSeen = wasSeen;
    }

}
