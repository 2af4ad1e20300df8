/*
 * Models one reportable service as a plain bean, with static helpers that read and write the local
 * store through Spot.serviceRecord. Detail definitions are kept as the raw JSON array and become
 * DetailDefinition objects only when getDefinitions is called. ReportResourceFactory.create uses
 * them to decide which report details to post. The place flag makes that method also send location
 * codes, and byCategory returns only the active services of one category, as the
 * ServiceRecordFactory query filters.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.Model;
import com.fenrovan.spot.Spot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service implements Model {

    public static List<Service> all() {
        return Spot.serviceRecord.findAll();
    }

    public static List<Service> byCategory(String serviceCategoryId) {
        return Spot.serviceRecord.findByCategory(serviceCategoryId);
    }

    public static Service find(String serviceId) {
        return (Service) Spot.serviceRecord.findById(serviceId);
    }

    public static Service findByName(String name) {
        return (Service) Spot.serviceRecord.findByName(name);
    }

    public static boolean save(List<Service> services) {
        return Spot.serviceRecord.save(services);
    }

    public static boolean deleteAll() {
        return Spot.serviceRecord.deleteAll();
    }

    private String id;
    private Date createdAt;
    private Date updatedAt;
    private String serviceCategoryId;

    private String name;
    private String confirmation;
    private String confirmationType;
    private String notice;

    private boolean active;
    /**
     * place defaults to false, so location codes are left out of posted reports unless it is set.
     */
    private boolean place = false;

    private int position;
    /**
     * shareable defaults to true, and getShareable and isShareable both return it.
     */
    private boolean shareable = true;

    /**
     * Raw array from the service data; each element must be a JSON object describing one detail
     * field.
     */
    private JSONArray detailDefinitions;
    private boolean contactRequiredOnSubmit = false;
    private boolean verifyAddressOnSubmit = false;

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

    public String getServiceCategoryId() {
        return serviceCategoryId;
    }

    public void setServiceCategoryId(String serviceCategoryId) {
        this.serviceCategoryId = serviceCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public String getConfirmationType() {
        return confirmationType;
    }

    public void setConfirmationType(String confirmationType) {
        this.confirmationType = confirmationType;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * active is what findByCategory filters on, through the active = 1 condition in
     * ServiceRecordFactory.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getPlace() {
        return place;
    }

    public void setPlace(boolean place) {
        this.place = place;
    }

    public boolean getShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public boolean getContactRequiredOnSubmit() {
        return contactRequiredOnSubmit;
    }

    public void setContactRequiredOnSubmit(boolean contactRequiredOnSubmit) {
        this.contactRequiredOnSubmit = contactRequiredOnSubmit;
    }

    public boolean getVerifyAddressOnSubmit() {
        return verifyAddressOnSubmit;
    }

    public void setVerifyAddressOnSubmit(boolean verifyAddressOnSubmit) {
        this.verifyAddressOnSubmit = verifyAddressOnSubmit;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isShareable() {
        return shareable;
    }

    public JSONArray getDetailDefinitions() {
        return detailDefinitions;
    }

    /**
     * Builds a new list on every call, so adding to or removing from it leaves the service
     * unchanged, and a null array gives an empty list. opt returns the element at k, and the cast
     * throws ClassCastException for any element that is not a JSON object.
     */
    public List<DetailDefinition> getDefinitions() {
        List<DetailDefinition> result = new ArrayList<DetailDefinition>();
        if (detailDefinitions != null) {
            for (int k=0;k<detailDefinitions.length(); k++) {
                JSONObject detailDefinition = (JSONObject)detailDefinitions.opt(k);
                DetailDefinition definition = new DetailDefinition(detailDefinition);
                result.add(definition);
            }
        }
        return result;
    }

    /**
     * Stores the given array itself, so later changes to that array show up in getDefinitions.
     */
    public void setDetailDefinitions(JSONArray detailDefinitions) {
        this.detailDefinitions = detailDefinitions;
    }
}
