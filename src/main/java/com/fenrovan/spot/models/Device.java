/*
 * Holds four device strings behind plain getters and setters. Reporter.getSignatureString joins
 * all four into the registration signature, so a change to any of them makes
 * shouldUpdateReporterRegistration return true.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.ModelBase;

/**
 * The device a reporter registers from.
 */
public class Device implements ModelBase {

    /**
     * A null field is formatted as "null" in that signature, the same as in the empty Device used
     * when a reporter has none.
     */
    private String rememberToken;
    private String systemName;
    private String systemVersion;
    private String model;

    public String getRememberToken() {
        return rememberToken;
    }

    public void setRememberToken(String rememberToken) {
        this.rememberToken = rememberToken;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

}
