/*
 * Shows every stored Alert in a list, marks a tapped alert as seen and opens its URL in the in-app
 * web view. The adapter is filled once in onCreate from Alert.all(). Leaving through the action
 * bar's up button marks all alerts seen, while onBackClicked leaves without doing so; both exits
 * set RESULT_CANCELED.
 */
package com.fenrovan.spot.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.adapters.AlertsAdapter;
import com.fenrovan.spot.models.Alert;

public class AlertListActivity extends AppCompatActivity implements android.widget.AdapterView.OnItemClickListener {

    //
    // Constants
    //
    public static final String TAG = "AlertListActivity";

    //
    // Fields
    //
    private AlertsAdapter alertsAdapter = null;
    ListView listView = null;

    //
    // Activity Overrides
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.drawable.branding_logo);
        toolbar.setLogoDescription(R.string.app_name);

        setSupportActionBar(toolbar);

        //
        // Allow back navigation in the action bar
        //
        ActionBar actionBar = getSupportActionBar();
        // Shows the fixed title with an up arrow, whose tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle("Alerts");

        //
        // Configure the listview
        //
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        //
        // Setup the adapter
        //
        alertsAdapter = new AlertsAdapter(this);
        alertsAdapter.setAlerts(Alert.all());

        listView.setAdapter(alertsAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back button pressed
        if (item.getItemId() == android.R.id.home) {
            //
            // Mark all alerts viewed
            //
            Alert.markAllSeen();
            //
            // Set result to zero
            //
            setResult(RESULT_CANCELED);
            this.finish();
        }
        // Returns true for every item, so no menu selection falls through to default handling.
        return true;
    }

    public void onBackClicked() {
        // Set result to zero
        setResult(RESULT_CANCELED);
        this.finish();
    }

    //
    // ListView ClickListener
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as the adapter index, so negative ids are dropped before the cast.
        if (id < 0) {
            return;
        }

        Alert alert = alertsAdapter.getItem((int) id);
        if (alert != null) {
            //
            // Mark viewed and set the flag on the Alert
            //
            alert.setWasSeen(true);
            // The flag is saved through Spot.alertRecord so it outlasts this screen, then the row
            // is invalidated so it redraws.
            Spot.alertRecord.save(alert);
            // Trigger a redraw of the alert view
            view.invalidate();
            //
            // Click the alert
            //
            String url = alert.getUrl();
            // Alerts without a URL are only marked seen; nothing opens.
            if (url != null) {
                Presenter.presentWebActivity(this, url, null);
            }
        }
    }
}
