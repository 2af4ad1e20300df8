/*
 * Shows a list of Alert objects as tiles, marking unseen ones and showing a link area only for
 * alerts that have a URL. setAlerts swaps in a new list on the UI thread and keeps the alerts
 * field in step with the ArrayAdapter's own contents, since the row count comes from the latter
 * while getItem reads the former.
 */
package com.fenrovan.spot.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.Alert;

import java.util.List;

public class AlertsAdapter extends ArrayAdapter<Alert> {

    protected Activity context;
    /**
     * Backs getItem; stays null until setAlerts has run, so rows cannot be bound before then.
     */
    protected List<Alert> alerts;

    public AlertsAdapter(Activity context) {
        super(context, 0);
        this.context = context;
    }

    public void setAlerts(final List<Alert> alerts) {
        // Adapter contents are changed on the UI thread, where an attached list view reads them.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertsAdapter.this.alerts = alerts;
                AlertsAdapter.this.clear();
                for (Alert alert : AlertsAdapter.this.alerts) {
                    AlertsAdapter.this.add(alert);
                }
                AlertsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public Alert getItem(int pos) {
        return alerts.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Alert alert = getItem(position);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.fragment_alert_tile, parent, false);
        }
        LinearLayout tile = (LinearLayout) view.findViewById(R.id.alert_tile);
        // Every bound field is reset on each call, so a recycled row never keeps an earlier
        // alert's color or link visibility. Unseen alerts get a red background.
        tile.setBackgroundColor(alert.getWasSeen() ? Color.TRANSPARENT : Color.RED);

        TextView title = (TextView) view.findViewById(R.id.alert_title);
        TextView description = (TextView) view.findViewById(R.id.alert_description);

        title.setText(alert.getTitle());
        description.setText(alert.getDescription());

        RelativeLayout link = (RelativeLayout) view.findViewById(R.id.alert_link_layout);
        link.setVisibility((alert.getUrl() == null) ? View.GONE : View.VISIBLE);

        return view;
    }
}
