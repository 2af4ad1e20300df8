/*
 * Static helpers that open the app's screens with Intents, either handing a URL to an outside
 * viewer or starting in-app activities with extras keyed by SpotConstants. Several launchers
 * branch: a non-empty URL sends the user to the browser, and the in-app screen is used only
 * otherwise. Service selection first passes the ensure* gates in order (connection, registration,
 * at least one service); each gate shows a short toast and returns false when its condition fails.
 * The remaining helpers map a report view id or status string to a label or map marker hue, tint
 * the action bar subtitle, and compose a feedback email with app, server and device details.
 */
package com.fenrovan.spot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.models.Contact;
import com.fenrovan.spot.models.Report;
import com.fenrovan.spot.models.Service;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class Presenter {

	/**
	 * Request codes for activities started for a result; EDIT_CONTACT_INFO is the one passed in
	 * presentEditContactActivity, so the caller's onActivityResult can match on it.
	 */
	public static final int SELECT_SERVICE = 1001;
	public static final int EDIT_CONTACT_INFO = 1002;
	public static final int SUBMIT_REPORT = 1003;

	/**
	 * ACTION_VIEW lets the system choose the app for the URL; startActivity throws
	 * ActivityNotFoundException if no installed app handles it.
	 */
	public static void presentWebActivityInBrowser(Context from, String webUrl) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(webUrl));
		from.startActivity(webIntent);
	}

	public static void presentWebActivity(Context from, String webUrl, String webTitle) {
		Intent i = new Intent(from, WebActivity.class);
		i.putExtra(WebActivity.WEB_URL, webUrl);
		i.putExtra(WebActivity.WEB_TITLE, webTitle);
		from.startActivity(i);
	}

	public static void presentReportsActivity(Context context, int reportViewId, String serviceReportWebUrl, String title) {
		// A null or empty URL both fall through to the in-app list, which receives reportViewId
		// and uses it to choose its opening tab.
		if (serviceReportWebUrl != null && serviceReportWebUrl.length() > 0) {
			presentWebActivityInBrowser(context, serviceReportWebUrl);
		} else {
			Intent i = new Intent(context, ReportsActivity.class);
			i.putExtra(SpotConstants.REPORT_VIEW_ID, reportViewId);
			context.startActivity(i);
		}
	}

	public static void presentSelectServiceActivity(Activity from, String serviceName) {

		// The gates run in this order and stop at the first failure, so an offline, unregistered
		// user sees only the connection toast.
		if (!ensureOnline(from)) {
			return;
		}

		if (!ensureRegistered(from)) {
			return;
		}

		if (!ensureServices(from)) {
			return;
		}

		Intent i = new Intent(from, ServiceListActivity.class);
		// The extra is added only when a name is given.
		if (serviceName != null) {
			i.putExtra(SpotConstants.SERVICE_NAME_TO_USE, serviceName);
		}
		from.startActivity(i);
	}

	public static void presentShowReportActivity(Context from, Report report) {
		Intent i = new Intent(from, ShowReportActivity.class);
		// Only the report id goes into the Intent, not the Report object.
		i.putExtra(SpotConstants.REPORT_ID, report.getId());
		from.startActivity(i);
	}
	
	public static void presentImageActivity(Context from, String imageUrl, String imageTitle, String imageDescription) {
		Intent i = new Intent(from, ShowImageActivity.class);
		i.putExtra(SpotConstants.IMAGE_URL, imageUrl);
		i.putExtra(SpotConstants.IMAGE_TITLE, imageTitle);
		i.putExtra(SpotConstants.IMAGE_DESCRIPTION, imageDescription);
		from.startActivity(i);
	}

	public static void presentEditContactActivity(Activity from, String contactUrl, String title) {
		if (contactUrl != null && contactUrl.length() > 0) {
			presentWebActivityInBrowser(from, contactUrl);
		} else {
			// Fields are prefilled from the stored contact; when none is stored, every extra is
			// put as null.
			Intent i = new Intent(from, EditContactActivity.class);
			final Contact contact = Spot.service.getContactInfo();
			i.putExtra(SpotConstants.CONTACT_FIRST_NAME, contact != null ? contact.getFirstName() : null);
			i.putExtra(SpotConstants.CONTACT_LAST_NAME, contact != null ? contact.getLastName() : null);
			i.putExtra(SpotConstants.CONTACT_EMAIL, contact != null ? contact.getEmail() : null);
			i.putExtra(SpotConstants.CONTACT_PHONE, contact != null ? contact.getPhone() : null);
			// Started for a result so the caller gets the edit back under EDIT_CONTACT_INFO.
			from.startActivityForResult(i, Presenter.EDIT_CONTACT_INFO);
		}
	}

	/**
	 * Recipients, cc and subject come from string resources, and the send is wrapped in a chooser
	 * so the user picks the mail app.
	 */
	public static void sendFeedbackActivity(Activity fromActivity) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { fromActivity.getString(R.string.account_feedback_to) });
		i.putExtra(Intent.EXTRA_CC, new String[] { fromActivity.getString(R.string.account_feedback_cc) });
		i.putExtra(Intent.EXTRA_SUBJECT, fromActivity.getString(R.string.account_feedback_subject));

		String currentHostname = Spot.settings.getUnexpandedHost();

		if (currentHostname != null) {
			// Underscores in the host become hyphens before it goes into the body, e.g. "my_host"
			// becomes "my-host"; a null host is kept and prints as "null".
			currentHostname = currentHostname.replace('_', '-');
		}

        String appName = Spot.instance.getResources().getString(R.string.account_app_name);
        try {
            // The resource text is URL-decoded, so "%20" or "+" become spaces; if decoding throws,
            // the raw resource text is kept.
            appName = URLDecoder.decode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

		// Leave the first line blank for their comments
		String body = String.format("\n\n\nApp Name: %s\nVersion: %s\nBuild: %d\nServer: %s\nDevice: %s\nSystem: Android %s\n%s\n\n", 
                appName,
				Spot.instance.getAppVersion(),
				Spot.instance.getAppCode(),
				currentHostname,
				Spot.instance.getSystemModel(),
				Spot.instance.getSystemVersion(),
				Spot.settings.getReporterId());

		// The body starts with blank lines ahead of the app, version, build, server, device,
		// system and reporter-id lines.
		i.putExtra(Intent.EXTRA_TEXT, body);
		fromActivity.startActivity(Intent.createChooser(i, "Send Feedback"));
	}

	public static void presentEditSettingsActivity(Activity from) {
		Intent i = new Intent(from, EditSettingsActivity.class);
		from.startActivity(i);
	}

	public static void presentMapReportsActivity(Activity from, int reportViewId) {
        try {
            // Any exception while building or starting the Intent is caught and printed, so the
            // user simply stays on the current screen.
            Intent i = new Intent(from, MapReportsActivity.class);
            i.putExtra(SpotConstants.REPORT_VIEW_ID, reportViewId);
            from.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public static void presentAlertListActivity(Activity from) {
		Intent i = new Intent(from, AlertListActivity.class);
		from.startActivity(i);
	}

	// UI Validation 
	
	public static boolean ensureOnline(Context context) {
		// Each gate returns true when its condition holds; otherwise it toasts the matching
		// message and returns false.
		if (!Spot.instance.isOnline()) {
			Toast.makeText(context, context.getString(R.string.message_connection_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean ensureRegistered(Context context) {
		if (!Spot.settings.isRegistered()) {
			Toast.makeText(context, context.getString(R.string.message_registration_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean ensureServices(Context context) {
		// A null list and an empty list both count as having no services.
		List<Service> services = Service.all();
		if (services == null || services.isEmpty()) {
			Toast.makeText(context, context.getString(R.string.message_services_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static String getReportViewName(Context context, int reportViewId) {
		// Recents is the default for any id other than authored or favorites, including 0.
		String reportViewName = context.getString(R.string.label_recents);
		if (reportViewId == R.id.reports_authored) {
			reportViewName = context.getString(R.string.label_authored);
		} else if (reportViewId == R.id.reports_favorites) {
			reportViewName = context.getString(R.string.label_favorites);
		}
		return reportViewName;
	}

    public static void setSubtitleTextColor(Activity activity) {
        // Runs only on API 11 and up; the platform's subtitle view is found by resource name, and
        // if the id or view is missing nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TextView actionbarSubTitle = (TextView) activity.findViewById(Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android"));
            if (actionbarSubTitle != null) {
                actionbarSubTitle.setTextColor(Color.WHITE);
            }
        }
    }

    public static float getMarkerColor(Report report) {
        // "open" gives green, "closed" gives azure, and any other status gives orange; the status
        // must be non-null.
        if (report.getStatus().equals("open")) {
            return BitmapDescriptorFactory.HUE_GREEN;
        } else if (report.getStatus().equals("closed")) {
            return BitmapDescriptorFactory.HUE_AZURE;
        } else {
            return BitmapDescriptorFactory.HUE_ORANGE;
        }
    }
}
