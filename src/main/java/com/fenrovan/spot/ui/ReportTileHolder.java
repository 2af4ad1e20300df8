/*
 * Holds the views of one report row and fills them from a Report. setReport sets the title, shows
 * or hides the description and thumbnail, and hands the status line to setStatusTextView, which is
 * static so any TextView can use it. The status line joins the upper-cased status label, either
 * the report's status message or an optional "Updated" marker, and a relative time, then colours
 * the label part with spans. Timestamps are matched with a tolerance rather than exactly.
 */
package com.fenrovan.spot.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Report;
import com.fenrovan.util.imageloader.ImageLoader;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class ReportTileHolder {

	public static final String TAG = "ReportTileHolder";
	
	public static Bitmap imagePlaceholder = null;
	
	/**
	 * Match tolerance in milliseconds: 2,000,000 ms is 33 minutes 20 seconds.
	 */
	static long DATE_MSEC_DELTA_FOR_MATCH = 2000000;
	
	public RelativeLayout imageLayout;
	public ImageView image;
	public TextView name;
	public TextView address;
	public TextView description;
	public TextView status;
	
	public Report report;
	
	boolean showTicket = true;
	
	/**
	 * Views are looked up once in the row view, and showTicket is kept for setStatusTextView.
	 */
	public ReportTileHolder(View view, boolean showTicket) {
		
		imageLayout = (RelativeLayout) view.findViewById(R.id.report_thumb_layout);
		image = (ImageView) view.findViewById(R.id.report_thumb);
		name = (TextView) view.findViewById(R.id.report_title);
		description = (TextView) view.findViewById(R.id.report_description);
		status = (TextView) view.findViewById(R.id.report_status);		
		
		this.showTicket = showTicket;
	}
	
	public TextView getNameTextView() {
		return name;
	}
	
	public Report getReport() {
		return report;
	}
	
	public void setReport (Report report) {
		
		this.report = report;

		name.setText(report.getName());

        String reportDescription = report.getDescription();
        // A null or empty description hides the view with GONE, so it takes no space in the row.
        if (reportDescription != null && reportDescription.length() > 0) {
            description.setText(report.getDescription());
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

		setStatusTextView(status, report, showTicket);

		// Without a submitted photo the whole thumbnail layout is hidden, not just the image.
		if (!report.hasSubmittedPhoto()) {			
			imageLayout.setVisibility(View.GONE);
		} else {
			String imageUrl = report.getSubmittedPhotoVariantUrl("preview");
            // The image view is tagged with this report's id, and the same id is given to
            // ImageLoader along with the placeholder.
            image.setTag(report.getId());
			ImageLoader.start(imageUrl, image, Spot.iconPlaceholder, false, report.getId());
			imageLayout.setVisibility(View.VISIBLE);
		}
	}

    public static boolean areDatesEqualToTheMinute(Date date1, Date date2) {

        // Two nulls count as equal, exactly one null as unequal; otherwise the absolute gap is
        // compared with the tolerance, e.g. 10:00 against 10:30 is 1,800,000 ms and matches, 10:00
        // against 10:40 is 2,400,000 ms and does not.
        if ((date1 == null) &&(date2 == null)) {
            return true;
        }

        if ((date1 == null) || (date2 == null)) {
            return false;
        }

        long date1MS = date1.getTime();
        long date2MS = date2.getTime();
        long msDelta = date1MS - date2MS;

        // Make msDelta absolute value
        if (msDelta < 0)
            msDelta = -msDelta;

        // Time stamps rarely match to the millisecond, so accept any difference within the allowed delta
        return msDelta <= DATE_MSEC_DELTA_FOR_MATCH;
    }

	public static void setStatusTextView(TextView statusTextView, Report report, boolean showTicket) {

        String statusText = report.getStatusLabel().toUpperCase();

        String statusMessage = "";

        // A non-blank status message wins, prefixed with a space; otherwise the " Updated" marker
        // is used unless the update time lines up with a lifecycle date.
        if (report.getStatusMessage() != null && report.getStatusMessage().trim().length() > 0) {
            statusMessage = String.format(" %s", report.getStatusMessage());
        } else {

            String updatedLabel = " Updated";

            Date updatedAt = report.getStatusUpdatedAt();
            // If the status update falls within the tolerance of submission, opening or closing,
            // the status itself explains the change, so the "Updated" marker is dropped.
            boolean wasSubmitted = areDatesEqualToTheMinute(updatedAt, report.getSubmittedAt());
            boolean wasOpened = areDatesEqualToTheMinute(updatedAt, report.getOpenedAt());
            boolean wasClosed = areDatesEqualToTheMinute(updatedAt,report.getClosedAt());

            //  Set update label specifically to report creation, open, or close
            if (wasSubmitted || wasOpened || wasClosed) {
                updatedLabel = "";
            }

            statusMessage = updatedLabel;
        }

        // Add date in pretty format
        PrettyTime prettyTime = new PrettyTime();
        // PrettyTime turns the update time into a relative phrase such as "3 hours ago".
        String statusUpdatedAgo = prettyTime.format(report.getStatusUpdatedAt());

        // Set new status text combining message and updated text
        String newText = String.format("  %s %s %s", statusText, statusMessage, statusUpdatedAgo);

        // Then set background color for spannable object
        final Spannable spannable = new SpannableString(newText);
        // The text starts with two spaces, so the label sits at indices 2 to 1+length; for "OPEN"
        // (length 4) the background covers 0-7, the spaces, label and one trailing space, and the
        // white text covers 0-6, the spaces and label.
        spannable.setSpan(new BackgroundColorSpan(getStatusLabelColor(report.getStatus())), 0, 3 + statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 2 + statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        statusTextView.setText(spannable);
        statusTextView.setMaxLines(2);
	}

	public static int getStatusLabelColor(String reportStatus) {
		// Any status other than "open" or "closed" keeps the default colour; the status must be
		// non-null.
		int color = Spot.instance.getResources().getColor(R.color.status_default);
		if (reportStatus.equals("open")) {
			color = Spot.instance.getResources().getColor(R.color.status_open);
		} else if (reportStatus.equals("closed")) {
			color = Spot.instance.getResources().getColor(R.color.status_closed);
		}
		return color;
	}

}
