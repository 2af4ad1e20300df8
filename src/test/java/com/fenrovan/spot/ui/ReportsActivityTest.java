/*
 * Drives the reports screen through Robolectric the way a user reaches it. openFromDashboard
 * clicks a dashboard button, captures the Intent that click starts and builds ReportsActivity from
 * it, so each test sees the extras the dashboard sets. tab finds a tab's ListFragment by the
 * report view id stored in its arguments. ids turns a list adapter into report ids for comparison
 * with the Report model's queries. favorite and submitOwnReport change data through Spot.service
 * and are static so ShowReportActivityTest can reuse them.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Location;
import com.fenrovan.spot.models.Report;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The report lists (tabs Recent / My Reports / Favorites) as the dashboard opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    /** Opens the reports screen the way the dashboard's button for that report view does. */
    private static ReportsActivity openFromDashboard(int buttonId) {
        // Called before the dashboard is built because the tests then read Report.recents() and
        // server state and expect the synced reports to be present.
        HostedSpot.idleUntilSynced();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(buttonId).performClick();
        // Under Robolectric the click launches nothing; the shadow records the started Intent,
        // which is checked for its target class and then used to build the reports screen.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ReportsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
    }

    private static ListFragment tab(ReportsActivity activity, int reportViewId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Bundle.getInt returns 0 for a missing key, so a fragment without this key matches
            // only if reportViewId is 0; the first matching fragment wins.
            if (fragment.getArguments() != null && fragment.getArguments().getInt("com.fenrovan.spot.REPORT_VIEW_ID") == reportViewId) {
                return (ListFragment) fragment;
            }
        }
        // Failing here, rather than returning null, makes a missing tab show up at this point
        // instead of as a later NullPointerException.
        throw new AssertionError("no list for view " + reportViewId);
    }

    private static List<String> ids(ListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to Report, so the adapter must hold Report objects; the list keeps
            // the adapter's position order.
            ids.add(((Report) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /** Marks a favorite as the report's menu does; waits until the server has it and the update is over. */
    static void favorite(String reportId) {
        Spot.service.setFavorite(Report.find(reportId), true);
        // First waits for the server's favorites to contain the id, then for syncing to end, so
        // callers read lists only after the whole update.
        HostedSpot.idleUntil(() -> EditContactActivityTest.serverReporter().optString("favorites").contains(reportId));
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
    }

    /** Submits a report (not shared) through SpotService, as the new report form does. */
    static void submitOwnReport() {
        Report report = new Report();
        // Service id 302 is the one the service list opens for Graffiti, which is why
        // ShowReportActivityTest expects a share text of "Submitted Graffiti at ...".
        report.setServiceId("302");
        report.setDescription("Tags on the library wall.");
        // Left unshared; the tests then find it through Report.authored() and the My Reports tab.
        report.setShared(false);
        Location location = new Location();
        location.setAddress("500 W 3rd St, Fort Worth, TX 76102");
        location.setCoordinatesByLatLon(32.7548, -97.3338);
        report.setLocation(location);
        Spot.service.submitReport(report);
    }

    @Test
    public void recentTabListsSyncedReportsAndOpensTheTappedOne() {
        ReportsActivity activity = openFromDashboard(R.id.reports_recents);
        TabLayout tabs = activity.findViewById(R.id.my_tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Favorites", tabs.getTabAt(2).getText().toString());

        ListFragment recents = tab(activity, R.id.reports_recents);
        // The list fills asynchronously, so the test waits for a first row before reading ids.
        HostedSpot.idleUntil(() -> recents.getListAdapter().getCount() > 0);
        List<String> shown = ids(recents.getListAdapter());
        // The tab must show exactly Report.recents() in the same order, including at least the six
        // seeded report ids.
        assertEquals(Report.recents().stream().map(Report::getId).collect(Collectors.toList()), shown);
        assertTrue(shown.containsAll(List.of("41001", "41002", "41003", "41004", "41005", "41006")));

        // Tapping a report opens it
        int position = shown.indexOf("41004");
        // position is also passed as the item id; the click must start ShowReportActivity with the
        // tapped report's id as an extra.
        ListView list = recents.getListView();
        list.performItemClick(recents.getListAdapter().getView(position, null, list), position, position);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowReportActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("41004", show.getStringExtra("com.fenrovan.spot.REPORT_ID"));

        // The map shows the tab's report view
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_map).isVisible());
        // The map must receive the id of the tab it was opened from; the default 0 of getIntExtra
        // would reveal a missing extra.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_map, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapReportsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(R.id.reports_recents, map.getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
    }

    @Test
    public void favoritesAndMyReportsTabsReloadWhenTheirViewIsUpdated() {
        ReportsActivity activity = openFromDashboard(R.id.reports_favorites);
        ListFragment favorites = tab(activity, R.id.reports_favorites);
        ListFragment authored = tab(activity, R.id.reports_authored);
        // The screen is opened on Favorites, yet both fragments exist; waiting until favorites is
        // shown and My Reports has an adapter makes the reloads below observable.
        HostedSpot.idleUntil(() -> favorites.isVisible() && authored.getListAdapter() != null);

        // Marking a favorite broadcasts the favorites view: its list loads again
        favorite("41002");
        // A count of 1 shows the favorites list started empty and reloaded after favorite(),
        // without the screen being reopened.
        HostedSpot.idleUntil(() -> favorites.getListAdapter().getCount() == 1);
        assertEquals("41002", ((Report) favorites.getListAdapter().getItem(0)).getId());

        // A submitted report is the reporter's own: My Reports loads again
        submitOwnReport();
        // submitOwnReport does not wait, so this wait covers the server round trip and the reload;
        // exactly one row means there were no authored reports before.
        HostedSpot.idleUntil(() -> authored.getListAdapter().getCount() == 1);
        Report mine = (Report) authored.getListAdapter().getItem(0);
        // The submitted report comes back with the reporter id from settings, which is what makes
        // it the reporter's own.
        assertEquals(Spot.settings.getReporterId(), mine.getReporterId());
        assertEquals("Tags on the library wall.", mine.getDescription());

        // The map opened from this tab shows the favorites
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Because the activity was opened on Favorites, the map's extra must be reports_favorites
        // rather than reports_recents.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_map, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.id.reports_favorites, map.getIntExtra("com.fenrovan.spot.REPORT_VIEW_ID", 0));
    }

    /** A shorter list set from a background sync: until its refresh runs, the adapter reads the rows it counts. */
    @Test
    public void reportsAdapterTakesAShorterListFromTheBackground() throws Exception {
        HostedSpot.idleUntilSynced();
        ReportsAdapter adapter = new ReportsAdapter(Robolectric.buildActivity(ReportsActivity.class).setup().get());
        // A copy of Report.recents() is passed, so the adapter's list is separate from the
        // one-item list set later.
        adapter.setReports(new ArrayList<>(Report.recents()));
        ArrayList<Report> one = new ArrayList<>(Report.recents().subList(0, 1));
        Thread sync = new Thread(() -> adapter.setReports(one));
        sync.start();
        sync.join();
        // Index 5 needs at least six recent reports; after join the background call has returned,
        // yet position 5 still yields the old sixth report.
        assertEquals(Report.recents().get(5).getId(), adapter.getItem(5).getId());
        // Running the main looper lets the pending refresh apply the one-item list, after which
        // the count and first item match it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertEquals(one.get(0).getId(), adapter.getItem(0).getId());
    }
}
