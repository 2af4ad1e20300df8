/*
 * Shows the reports of one report view as a list and loads them through a loader. onCreate reads
 * the view id from the arguments before onViewCreated starts loader 0, because onCreateLoader
 * builds the loader from that id. Each loaded result replaces the adapter's reports and reveals
 * the list. A loader reset clears the adapter. Tapping a row opens that report.
 */
package com.fenrovan.spot.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.adapters.ReportListAdapter;
import com.fenrovan.spot.loaders.ReportViewLoader;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.ReportView;
import com.fenrovan.spot.ui.Presenter;

/**
 * The list of the reports of one report view (argument com.fenrovan.spot.REPORT_VIEW_ID).
 */
public class ReportListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ReportView> {

    ReportListAdapter adapter;
    int reportViewId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportViewId = getArguments().getInt(SpotConstants.REPORT_VIEW_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ReportListAdapter(getActivity());
        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
        // initLoader reuses a loader that already exists after the view is recreated, instead of
        // building a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Report report = adapter.getItem(position);
        Presenter.presentShowReportActivity(getActivity(), report);
    }

    //
    // LoaderCallbacks
    //
    @Override
    public Loader<ReportView> onCreateLoader(int id, Bundle args) {
        return new ReportViewLoader(getActivity(), reportViewId);
    }

    @Override
    public void onLoadFinished(Loader<ReportView> loader, ReportView reportView) {
        adapter.setReports(reportView.getReports());
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<ReportView> loader) {
        // Passes null so the adapter stops holding the reports of the released result.
        adapter.setReports(null);
    }
}
