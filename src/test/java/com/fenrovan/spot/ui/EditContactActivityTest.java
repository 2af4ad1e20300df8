/*
 * Robolectric tests of the contact editor that the dashboard opens for a result from its reporter
 * button. openMyInfo records the request and builds the editor from the dashboard's intent. save
 * taps Save and, only if the editor finishes, hands its result back to the dashboard, doing by
 * hand what Android would do. serverReporter sends an empty update to the server and returns what
 * comes back, so tests can check what reached the server. The tests cover a rejected e-mail, a
 * saved contact reaching the server and filling the form again, a blank e-mail being accepted, and
 * the back action leaving the saved contact as it was.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.Contact;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing the reporter's contact info from the dashboard's My Info button.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    /**
     * Each test assigns this before calling openMyInfo, which clicks through it.
     */
    private DashboardActivity dashboard;
    /**
     * Kept so the result can be handed to the dashboard with the original intent, which is needed
     * both in save and in the cancel path.
     */
    private ShadowActivity.IntentForResult request;

    /**
     * Also checks the target class and request code, so every reopening goes through the same
     * for-result start.
     */
    private EditContactActivity openMyInfo() {
        dashboard.findViewById(R.id.reporter_button).performClick();
        request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(EditContactActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Presenter.EDIT_CONTACT_INFO, request.requestCode);
        return Robolectric.buildActivity(EditContactActivity.class, request.intent).setup().get();
    }

    /**
     * Sets all four fields on each call; empty and whitespace-only strings are entered as given.
     */
    private static void fill(EditContactActivity activity, String first, String last, String email, String phone) {
        ((EditText) activity.findViewById(R.id.edit_first_name_text)).setText(first);
        ((EditText) activity.findViewById(R.id.edit_last_name_text)).setText(last);
        ((EditText) activity.findViewById(R.id.edit_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_phone_text)).setText(phone);
    }

    private static String field(EditContactActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps Save and hands the result back to the dashboard, as Android does. */
    private void save(EditContactActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // The first menu item must be titled Save, so a reordered menu fails here rather than
        // tapping the wrong action.
        assertEquals("Save", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // When validation keeps the editor open, no result exists and the dashboard receives
        // nothing.
        if (activity.isFinishing()) {
            shadowOf(dashboard).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    /** What the server keeps of this reporter (an update with no changes answers with it). */
    static JSONObject serverReporter() {
        try {
            // Builds the reporter's update address from the configured host and the reporter id,
            // and uses HTTP Basic auth built from the stored username and password.
            HttpURLConnection put = (HttpURLConnection) new URL(Spot.settings.getHost() + "/reporters/v3/reporters/"
                    + Spot.settings.getReporterId() + ".json").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            String credentials = Spot.reporter.getUsername() + ":" + Spot.reporter.getPassword();
            put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            // Writing the empty reporter object sends a PUT with no changes, so the reply is the
            // stored record.
            put.getOutputStream().write("{\"reporter\": {}}".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = put.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Connection, HTTP error and JSON failures all become AssertionError, so callers need
            // no checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactIsCheckedSavedOnTheReporterAndSentToTheServer() {
        HostedSpot.idleUntilSynced();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        EditContactActivity edit = openMyInfo();
        // Before any save the form starts empty.
        assertEquals("", field(edit, R.id.edit_first_name_text));

        // An address with no dot after the at sign is rejected.
        fill(edit, "Maria", "Gonzales", "maria.gonzales@example", "817-555-0142");
        save(edit);
        assertFalse("a bad e-mail address is not saved", edit.isFinishing());
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        // A rejected save stores no contact at all.
        assertNull(Spot.service.getContactInfo());

        fill(edit, "Maria", "Gonzales", "maria.gonzales@example.com", "817-555-0142");
        save(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Contact contact = Spot.service.getContactInfo();
        assertEquals("Maria", contact.getFirstName());
        assertEquals("Gonzales", contact.getLastName());
        assertEquals("maria.gonzales@example.com", contact.getEmail());
        assertEquals("817-555-0142", contact.getPhone());
        // The server update runs in the background, so the test polls until the new e-mail shows
        // up there and then until the sync has finished, before reading the fields.
        HostedSpot.idleUntil(() -> serverReporter().toString().contains("maria.gonzales@example.com"));
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
        JSONObject sent = serverReporter().optJSONObject("contact");
        assertEquals("Maria", sent.optString("first_name"));
        assertEquals("maria.gonzales@example.com", sent.optString("email"));
        assertEquals("Gonzales", sent.optString("last_name"));
        assertEquals("817-555-0142", sent.optString("phone"));

        // Opened again, the form shows the saved contact
        EditContactActivity again = openMyInfo();
        assertEquals("Maria", field(again, R.id.edit_first_name_text));
        assertEquals("maria.gonzales@example.com", field(again, R.id.edit_email_text));
        assertEquals("817-555-0142", field(again, R.id.edit_phone_text));
    }

    @Test
    public void blankEmailIsAcceptedAndBackKeepsTheContact() {
        HostedSpot.idleUntilSynced();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        EditContactActivity edit = openMyInfo();
        // An e-mail of only spaces still passes validation, and the editor finishes.
        fill(edit, "James", "Whitfield", "  ", "817-555-0199");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals("817-555-0199", Spot.service.getContactInfo().getPhone());

        EditContactActivity back = openMyInfo();
        fill(back, "Someone", "Else", "", "");
        // The home item finishes the editor with RESULT_CANCELED, which throws away the names
        // typed in.
        shadowOf(back).clickMenuItem(android.R.id.home);
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        // The cancel is delivered by hand, as save does for success, and the stored first name
        // stays as it was.
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("James", Spot.service.getContactInfo().getFirstName());
        // Waits until no sync is running before the test ends.
        HostedSpot.idleUntil(() -> !Spot.service.isSyncing());
    }
}
