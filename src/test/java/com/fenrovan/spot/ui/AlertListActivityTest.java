/*
 * Robolectric tests of the alert list, reached through the intent the dashboard's Alerts menu item
 * starts or by building the activity directly. The first test follows three synced alerts: each is
 * red until seen, tapping marks one seen and opens its page if it has one, and leaving marks the
 * rest seen in a way that survives another sync. The second test calls the adapter's setAlerts
 * from a worker thread and checks the list keeps its old count until the main looper runs. The
 * helpers read rows from the adapter and the seen flags from the stored Alert models.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.adapters.AlertsAdapter;
import com.fenrovan.spot.models.Alert;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The alerts list opened from the dashboard's Alerts menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertListActivityTest {

    /**
     * Passes a null convertView so each call inflates a fresh row from the adapter's current data,
     * never a recycled row built before a click.
     */
    private static View tile(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The cast assumes the adapter gives the tile a plain ColorDrawable background; any other
     * drawable throws ClassCastException and fails the test.
     */
    private static int color(View tile) {
        return ((ColorDrawable) tile.findViewById(R.id.alert_tile).getBackground()).getColor();
    }

    /**
     * Scans the adapter's items in order and returns the first matching title, so tests do not
     * depend on the sort order of the synced alerts.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Alert) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                return i;
            }
        }
        // A missing fixture fails with the title in the message, not with an index error later.
        throw new AssertionError("no alert " + title);
    }

    @Test
    public void unseenAlertsStandOutUntilTappedOrLeft() {
        HostedSpot.idleUntilSynced();
        // The dashboard is built and its menu used so that AlertListActivity starts from the exact
        // intent the dashboard produces.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Toolbar toolbar = dashboard.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_alerts, 0);
        AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The synced data holds three alerts, and none has been seen yet.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("unseen alerts are highlighted", Color.RED, color(tile(list, i)));
        }

        // Tapping an alert marks it seen and opens its page
        int bulk = position(list, "Bulk trash collection delayed");
        View view = tile(list, bulk);
        assertEquals("Bulk trash collection in north Fort Worth is running one day behind this week.",
                ((TextView) view.findViewById(R.id.alert_description)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.alert_link_layout).getVisibility());
        // The position doubles as the row id, and the tapped view is the one built from that
        // position.
        list.performItemClick(view, bulk, bulk);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.fortworthtexas.gov/departments/code-compliance/solid-waste", web.getStringExtra(WebActivity.WEB_URL));
        // A new row is built because the view tapped above still holds the colour it had before
        // the click.
        assertEquals(Color.TRANSPARENT, color(tile(list, bulk)));
        // seen() reads Alert.all(), so this checks the stored flag and not only the row's colour.
        assertEquals(List.of("Bulk trash collection delayed"), seen());

        // An alert without a page is only marked seen
        int parade = position(list, "Main Street closed for parade");
        assertEquals(View.GONE, tile(list, parade).findViewById(R.id.alert_link_layout).getVisibility());
        list.performItemClick(tile(list, parade), parade, parade);
        // Null means the click queued no activity start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, seen().size());
        // The alert nobody tapped is still highlighted after the other two are marked.
        assertEquals(Color.RED, color(tile(list, position(list, "Thanksgiving collection schedule"))));

        // Leaving marks them all seen, and a new sync keeps them seen
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item finishes the activity, and by then the last unseen alert is marked too,
        // which gives three.
        assertTrue(activity.isFinishing());
        assertEquals(3, seen().size());
        // Runs a fresh sync and waits for it, and the seen count must still be three.
        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        assertEquals(3, seen().size());
        // Guards against the sync having emptied the table, since an empty table would also leave
        // nothing unseen.
        assertFalse(Alert.all().isEmpty());
    }

    /** A shorter list set off the UI thread: until its refresh runs, the list still reads the rows it counts. */
    @Test
    public void shorterListSetInTheBackground() throws Exception {
        HostedSpot.idleUntilSynced();
        ListView list = Robolectric.buildActivity(AlertListActivity.class).setup().get().findViewById(R.id.list_view);
        AlertsAdapter adapter = (AlertsAdapter) list.getAdapter();
        // A one-element view of the stored alerts becomes the new, shorter list.
        List<Alert> one = Alert.all().subList(0, 1);
        Thread sync = new Thread(() -> adapter.setAlerts(one));
        sync.start();
        // join makes sure setAlerts has returned before the assertions, so only the posted refresh
        // is still pending.
        sync.join();
        // The count stays at three because the change reaches the adapter only when the main
        // looper runs its refresh.
        assertEquals(3, adapter.getCount());
        // Reading the last old row must not throw while the count is still three; this is the
        // promise the test's own comment states.
        tile(list, 2);
        // Running the main looper's queued tasks applies the refresh, and the count drops to one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertEquals(one.get(0).getTitle(), adapter.getItem(0).getTitle());
    }

    /**
     * Collects the titles of alerts whose stored wasSeen flag is set, in the order Alert.all()
     * returns them.
     */
    private static List<String> seen() {
        List<String> titles = new ArrayList<>();
        for (Alert alert : Alert.all()) {
            if (alert.getWasSeen()) {
                titles.add(alert.getTitle());
            }
        }
        return titles;
    }
}
