/*
 * Shows the list of services grouped by category and opens a new report for the one the user
 * picks. onCreate reads an optional service name from the Intent extras and builds one section per
 * non-empty category. If that name matches a service, onResume opens its report after a short
 * delay without waiting for a tap. A tap either opens the report directly or first shows the
 * service's confirmation dialog. A successful report closes this screen with RESULT_OK. The
 * options menu offers a 311 call, which asks for CALL_PHONE permission first.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.models.ServiceCategory;
import com.fenrovan.util.DialogUtils;
import com.fenrovan.util.MenuUtil;
import com.fenrovan.widgets.SectionedAdapter;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;

import java.util.List;

public class ServiceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "ServiceListActivity";

    ListView listView;
    /**
     * Sectioned list adapter whose category header rows are TextViews. A recycled header view is
     * reused and only its caption changes; a new one is inflated only when none is passed in.
     */
    SectionedAdapter adapter = new SectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView,
                ViewGroup parent) {
            TextView result = (TextView) convertView;
            if (convertView == null) {
                result = (TextView) getLayoutInflater().inflate(
                        R.layout.fragment_list_header, null);
            }
            if (result != null) {
                result.setText(caption);
            }
            return (result);
        }
    };
    /**
     * Service name taken from the launch extras. It stays null when the extras or the key are
     * absent.
     */
    String serviceName;
    /**
     * Service to open automatically on the next onResume. It is cleared there so that it opens
     * only once.
     */
    Service serviceToSelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // get serviceName from Extras, if any
        try {
            // When the Intent has no extras, this call throws, the catch only logs it, and
            // serviceName stays null.
            serviceName = extras.getString(SpotConstants.SERVICE_NAME_TO_USE);
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Error getting serviceName from Intent Extras: %s", e.getMessage()));
        }
        // get serviceToSelect
        try {
            if (serviceName != null) {
                // If the lookup throws, the error is logged and serviceToSelect stays null, so the
                // list simply shows with nothing opened.
                serviceToSelect = Service.findByName(serviceName);
            }
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Error getting serviceToSelect from serviceName %s from Intent Extras: %s", serviceName, e.getMessage()));
        }

        String headerText = getString(R.string.account_service_list_header_text);
        String footerText = getString(R.string.account_service_list_footer_text);
        setContentView(R.layout.activity_service_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setTitle("Choose Service");
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        List<ServiceCategory> categories = ServiceCategory.all();
        // Categories with no services are skipped, so no section header appears without rows under
        // it.
        for (ServiceCategory category : categories) {
            List<Service> services = Service.byCategory(category.getId());
            if (services.size() > 0) {
                ServicesAdapter sectionAdapter = new ServicesAdapter(this);
                sectionAdapter.setServices(services);
                adapter.addSection(category.getName(), sectionAdapter);
            }
        }

        // ADD HEADER
        if (headerText != null && headerText.length() > 0) {
            TextView headerView = (TextView) getLayoutInflater().inflate(R.layout.activity_service_list_header, null);
            listView.addHeaderView(headerView);
            headerView.setClickable(true);
            headerView.setText(headerText);
        }
        // ADD FOOTER
        if (footerText != null && footerText.length() > 0) {
            TextView footerView = (TextView) getLayoutInflater().inflate(R.layout.activity_service_list_footer, null);
            listView.addFooterView(footerView);
            footerView.setClickable(true);
            footerView.setText(footerText);
        }

        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fields are cleared before the delayed launch. Returning from NewReportActivity triggers
        // onResume again, and this keeps the report from reopening.
        if( serviceToSelect != null ) {
            final Handler handler = new Handler();
            final Intent newReportActivity = new Intent(this, NewReportActivity.class);
            newReportActivity.putExtra("service_id", serviceToSelect.getId());
            serviceName = null;
            serviceToSelect = null;

            // Run Delayed
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(newReportActivity, Presenter.SUBMIT_REPORT);
                };
            };
            // Launches the report 500 ms after resume instead of immediately.
            handler.postDelayed(myRunnable, 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String phoneNumber = getString(R.string.account_311_number);
        // The menu, and with it the 311 call item, is inflated only when a 311 number is
        // configured. An empty string leaves the menu blank.
        if ( ! phoneNumber.isEmpty() ) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_service_list, menu);
            MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation leaves with RESULT_CANCELED, the same as onBackClicked. Every item returns
        // true as handled, including unknown ones.
        if (item.getItemId() == android.R.id.home ) {
            setResult(RESULT_CANCELED);
            finish();
        } else if ( item.getItemId() == R.id.menu_item_call_311) {
            askPermissionForCall311();
        }
        return true;
    }

    /**
     * Shows the hotline dialog on the UI thread, whichever thread calls this. Devices without the
     * telephony feature, or any exception during the check, get the same "no telephone" toast
     * instead.
     */
    public void runCallTo311() {
        runOnUiThread(() -> {
            try {
                PackageManager pm = getPackageManager();
                boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                if (hasTelephony) {
                    DialogUtils.Call311HotlineDialog(ServiceListActivity.this);
                } else {
                    Toast.makeText( ServiceListActivity.this, getString(R.string.message_no_telephone_available), Toast.LENGTH_SHORT).show();
                }
            } catch ( Exception e ) {
                Toast.makeText( ServiceListActivity.this, getString(R.string.message_no_telephone_available), Toast.LENGTH_SHORT).show();
            }

        });
    }
    /**
     * Opens the call flow only once CALL_PHONE is granted. A denial, temporary or permanent, is
     * only logged and the user sees nothing.
     */
    public void askPermissionForCall311() {
        RuntimePermission.askPermission(ServiceListActivity.this, Manifest.permission.CALL_PHONE)
                .ask(new PermissionListener() {
                    @Override
                    public void onAccepted(RuntimePermission runtimePermission, List<String> accepted) {
                        Log.i(TAG, "Call Phone Permission Asking: all permissions already granted or just granted");
                        runCallTo311();
                    }
                    @Override
                    public void onDenied(RuntimePermission runtimePermission, List<String> denied, List<String> foreverDenied) {
                        for (String denyPermission : denied) {
                            Log.i(TAG, "Call Phone Permission Asking: permission denied: "+denyPermission);
                        }
                        for (String foreverDenyPermission : foreverDenied) {
                            Log.i(TAG, "Call Phone Permission Asking: permission FOREVER denied: "+foreverDenyPermission);
                        }
                    }
                });
    }


    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int i,
            long l) {

        // Header and footer rows report a negative id from the list's wrapping adapter, so they
        // return before any lookup.
        if (l < 0) {
            // This is a header item
            return;
        }

        // The row id is used as the index into the sectioned adapter to fetch the Service.
        final Service service = (Service)adapter.getItem((int) l);
        if ( service == null ) { return; }

        // Check for Service Confirmation
        String confirmation = service.getConfirmation();
        if (confirmation != null && confirmation.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(service.getName());
            builder.setMessage(confirmation).setCancelable(false);
            final ServiceListActivity thisActivity = this;
            // A null confirmation type shows only "Ok"; "ok" and "cancel" can appear together in
            // one type string. For example, "ok,cancel" gives both buttons and "cancel" alone
            // gives only Cancel. setCancelable(false) means the back key does not dismiss the
            // dialog.
            if ( service.getConfirmationType() == null
                    || service.getConfirmationType().contains("ok") ) {
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent reportActivity = new Intent(thisActivity, NewReportActivity.class);
                        reportActivity.putExtra("service_id", service.getId());
                        startActivityForResult(reportActivity, Presenter.SUBMIT_REPORT);
                    }
                });
            }
            if ( service.getConfirmationType() != null
                    && service.getConfirmationType().contains("cancel") ) {
                // Cancel does nothing beyond closing the dialog, leaving the user on the list.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            }
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Intent reportActivity = new Intent(this, NewReportActivity.class);
            reportActivity.putExtra("service_id", service.getId());
            startActivityForResult(reportActivity, Presenter.SUBMIT_REPORT);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (Presenter.SUBMIT_REPORT): {
                // A successful report passes RESULT_OK up and closes this list as well. Any other
                // result keeps the list open so the user can pick again.
                if ( resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }

}
