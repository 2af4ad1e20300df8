/*
 * Array-backed list adapter for reports; setReports swaps the entire contents on the UI thread,
 * and getItem reads from the stored list.
 */
package com.fenrovan.spot.ui;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.fenrovan.spot.models.Report;

import java.util.ArrayList;

public class ReportsAdapter extends ArrayAdapter<Report> {
	
	protected Activity context;
	protected ArrayList<Report> reports;
	
	public ReportsAdapter (Activity context) {
		super(context, 0);
		this.context = context;
	}
	
	public void setReports(final ArrayList<Report> reports) {

		// Posting to the UI thread lets callers pass a list from a background thread.
		context.runOnUiThread (new Runnable() {
			@Override
			public void run() {
				ReportsAdapter.this.reports = reports;
				clear();
				for (Report report : ReportsAdapter.this.reports) {
					add(report);
				}
				notifyDataSetChanged();
			}
		});
	}	
	
	@Override
	public Report getItem(int position) {
		return reports.get(position);
	}
}
