/*
 * Listens for report-view-updated broadcasts and tells one ReportViewLoader to reload when the
 * broadcast carries that loader's report view id. The constructor registers the receiver through
 * the loader's context at once, so an instance starts receiving as soon as it is built.
 */
package com.fenrovan.spot.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.loaders.ReportViewLoader;

//
// Notifies a ReportViewLoader when its report view has been updated.
//
public class ReportViewObserver extends BroadcastReceiver {

	//
	// Constants
	//
	private static final String TAG = "ReportViewObserver";

	//
	// Instance Variables
	//
	private ReportViewLoader loader;
	private int reportViewId;

	//
	// Initializers
	//
	public ReportViewObserver(ReportViewLoader reportViewLoader, int reportViewId) {
		this.loader = reportViewLoader;
		this.reportViewId = reportViewId;

		IntentFilter filter = new IntentFilter();
		filter.addAction(SpotConstants.REPORT_VIEW_UPDATED);
		this.loader.getContext().registerReceiver(this, filter);
	}

	//
	// Override Implementation
	//
	@Override
	public void onReceive(Context context, Intent intent) {
		SpotLogger.d(TAG, "Observed report view updated broadcast, notifying loader");
		// A broadcast without the id extra reads as 0, so it only matches an observer built with
		// id 0.
		int updatedReportViewId = intent.getIntExtra(SpotConstants.REPORT_VIEW_ID, 0);
		if (this.reportViewId == updatedReportViewId) {
			loader.onContentChanged();
		}
	}
}
