/*
 * Holds a labelled list of reports. The label is an Android string resource id resolved through a
 * Context, and timestamp records when the list was built or last replaced.
 */
package com.fenrovan.spot.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportView {
    private int id;
    private List<Report> reports = new ArrayList<Report>();

    public long timestamp = new Date().getTime();

    public ReportView(int labelId, List<Report> reports) {
        this.id = labelId;
        this.reports = reports;
    }

    public ReportView(int labelId) {
        this.id = labelId;
    }

    public int getId() {
        return id;
    }

    public String getLabel(Context ctx) {
        return ctx.getString(id);
    }

    public List<Report> getReports() {
        return reports;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replacing the list also resets timestamp to the current time.
     */
    public void updateReports(List<Report> reports) {
        this.reports = reports;
        timestamp = new Date().getTime();
    }
}
