/*
 * Prints what the app shows once it has started, with no assertions. It builds DashboardActivity,
 * waits for registration and sync, then collects the visible toolbar items, every button in the
 * home layout, the server banner, any snackbar and the latest toast. It then adds the synced
 * reporter id, services, recent reports and alerts, and prints them all as one block on standard
 * output.
 */
package com.fenrovan.spot;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.models.Alert;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Service;
import com.fenrovan.spot.ui.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Start command (README): launches Spot under Robolectric against the stand-in server, the way
 * Android does (application, bound SpotService, launcher activity), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotLauncher {

    @Test
    public void launch() {
        // setup() drives the activity through its start-up lifecycle to a resumed, visible state
        // before the sync is waited on.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        HostedSpot.idleUntilSynced();

        StringBuilder out = new StringBuilder("\n=== Spot dashboard ===\n");
        Toolbar toolbar = dashboard.findViewById(R.id.my_toolbar);
        out.append("toolbar logo: ").append(toolbar.getLogoDescription()).append('\n');
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Menu items hidden by the activity are skipped, so only what a user would see is
            // printed.
            if (menu.getItem(i).isVisible()) {
                out.append("menu: ").append(menu.getItem(i).getTitle()).append('\n');
            }
        }
        appendButtons(dashboard.findViewById(R.id.home_root), out);
        TextView banner = dashboard.findViewById(R.id.server_url_view);
        // The banner's text is printed only while it is visible.
        out.append("server banner: ").append(banner.getVisibility() == View.VISIBLE ? banner.getText() : "(hidden)").append('\n');
        // A snackbar is attached under the window's decor view, so it is looked up there. The
        // result is null when none is shown.
        TextView snackbar = dashboard.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        out.append("server alert: ").append(snackbar == null ? "(none)" : snackbar.getText()).append('\n');
        out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');

        out.append("=== Synced ===\n");
        out.append("reporter: ").append(Spot.settings.getReporterId()).append('\n');
        for (Service service : Service.all()) {
            out.append("service: ").append(service.getName()).append('\n');
        }
        for (Report report : Report.recents()) {
            out.append("report: ").append(report.getName()).append(" | ").append(report.getStatus()).append('\n');
        }
        for (Alert alert : Alert.all()) {
            out.append("alert: ").append(alert.getTitle()).append('\n');
        }
        System.out.println(out);
    }

    /**
     * Walks the view tree depth-first in child order, so buttons print in layout order.
     */
    private static void appendButtons(View view, StringBuilder out) {
        if (view instanceof Button) {
            out.append("button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
