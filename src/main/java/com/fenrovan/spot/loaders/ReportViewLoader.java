package com.fenrovan.spot.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.ReportView;
import com.fenrovan.spot.observers.ReportViewObserver;

//
// Loads the reports of a report view (recents, authored or favorites) off the main thread,
// and loads them again whenever SpotService broadcasts that the view has been updated.
//
public class ReportViewLoader extends AsyncTaskLoader<ReportView> {

	//
	// Constants
	//
	private static final String TAG = "ReportViewLoader";

	//
	// Instance Variables
	//
	private int reportViewId;
	private ReportView reportView;
	private ReportViewObserver observer;

	//
	// Initializers
	//
	public ReportViewLoader(Context context, int reportViewId) {
		super(context);
		this.reportViewId = reportViewId;
	}

	//
	// Override Implementation
	//
	@Override
	public ReportView loadInBackground() {
		SpotLogger.d(TAG, "Loading report view");
		return new ReportView(reportViewId, Report.byViewId(reportViewId));
	}

	@Override
	public void deliverResult(ReportView data) {
		if (isReset()) {
			return;
		}
		reportView = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (reportView != null) {
			deliverResult(reportView);
		}
		if (observer == null) {
			observer = new ReportViewObserver(this, reportViewId);
		}
		if (takeContentChanged() || reportView == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		reportView = null;
		if (observer != null) {
			getContext().unregisterReceiver(observer);
			observer = null;
		}
	}
}
