/*
 * Binds a list of Report objects to rows, caching each row's view lookups in a ReportTileHolder
 * stored as the row's tag. setReports replaces the contents. getView either inflates a new row
 * with a fresh holder or reuses a recycled row's holder, then hands the report to it.
 */
package com.fenrovan.spot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.ui.ReportTileHolder;

import java.util.List;

public class ReportListAdapter extends ArrayAdapter<Report> {

    /**
     * Stored for callers; nothing in this adapter reads it when binding rows.
     */
    boolean scrolling;

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean getScrolling() {
        return this.scrolling;
    }

    private final LayoutInflater inflator;

    public ReportListAdapter(Context context) {
        // The layout given here is never inflated, because getView supplies its own rows.
        super(context, android.R.layout.simple_list_item_2);

        this.inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setReports(List<Report> array) {
        // Null leaves the adapter empty; ArrayAdapter notifies observers on each clear and add by
        // default.
        clear();
        if (array != null) {
            for (Report report : array) {
                add(report);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View current = null;
        Report report = getItem(position);

        ReportTileHolder viewHolder;
        if (convertView == null) {
            current = inflator.inflate(R.layout.fragment_report_list_item, parent, false);
            viewHolder = new ReportTileHolder(current, false);
            current.setTag(viewHolder);
        } else {
            current = convertView;
            // Relies on every recycled view having been created by this method, so its tag is a
            // ReportTileHolder.
            viewHolder = (ReportTileHolder) current.getTag();
        }

        if (report != null) {
            setReportViewState(report, viewHolder, position);
        }

        return current;
    }

    /**
     * Binding is delegated wholly to the holder; the position argument is not used here.
     */
    public void setReportViewState(Report report, ReportTileHolder viewState, int pos) {
        viewState.setReport(report);
    }
}
