package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Web pages opened from the dashboard's menu, and the links followed inside them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The menu action is performed by id rather than by clicking a view, so no menu has to be
     * shown, and the dashboard's shadow records the Intent it starts instead of launching
     * anything.
     */
    private static WebActivity openFromDashboardMenu(DashboardActivity dashboard, int itemId) {
        ((Toolbar) dashboard.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // getNextStartedActivity takes the Intent off the shadow's queue, so each call sees only
        // what this menu action started; if nothing was started it returns null and the next line
        // throws.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the WebActivity through its lifecycle up to visible, so the URL it loads
        // along the way is recorded before the caller checks it.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void menuPagesLoadTheirUrls() {
        HostedSpot.idleUntilSynced();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // items and pages are parallel arrays: items[i] must open the page titled pages[i][0] at
        // pages[i][1]. A new menu page therefore needs an entry in both arrays at the same index.
        int[] items = {R.id.menu_item_legal, R.id.menu_item_privacy_policy, R.id.menu_item_product, R.id.menu_item_developer};
        String[][] pages = {
                {"Legal", "https://www.fortworth.example.gov/myfw/terms-of-use"},
                {"Privacy Policy", "https://www.fortworth.example.gov/myfw/privacy-policy"},
                {"About MyFW", "https://www.fortworth.example.gov/myfw"},
                {"Developer", "https://www.fenrovan.example.com"}};
        for (int i = 0; i < items.length; i++) {
            WebActivity web = openFromDashboardMenu(dashboard, items[i]);
            assertEquals(pages[i][0], web.getSupportActionBar().getTitle().toString());
            WebView webView = web.findViewById(R.id.webView);
            assertEquals(pages[i][1], shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            // The app id from settings must be the whole user-agent string, not something added to
            // the default one.
            assertEquals(Spot.settings.getAppId(), webView.getSettings().getUserAgentString());
        }
    }

    @Test
    public void linksLoadInPlaceAndIntentLinksOpenTheirApp() {
        HostedSpot.idleUntilSynced();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        WebActivity web = openFromDashboardMenu(dashboard, R.id.menu_item_product);
        WebView webView = web.findViewById(R.id.webView);
        // Each check below calls the client directly and expects true, which means the activity
        // handled the URL itself instead of letting the WebView navigate to it.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.fortworth.example.gov/myfw/faq"));
        // An http(s) link is handled by loading it into the same WebView, which the shadow records
        // as the last loaded URL.
        assertEquals("https://www.fortworth.example.gov/myfw/faq", shadowOf(webView).getLastLoadedUrl());

        // An intent:// link starts the app it names
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://maps?q=City+Hall#Intent;scheme=geo;package=com.example.maps;end"));
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals("com.example.maps", started.getPackage());
        assertEquals("geo://maps?q=City+Hall", started.getDataString());

        // A link naming one of the app's own screens opens only what a browser may open
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://settings#Intent;scheme=spot;component=com.fenrovan.spot/.ui.EditSettingsActivity;end"));
        started = shadowOf(web).getNextStartedActivity();
        // The component named in the link is removed and the browsable category is added, so the
        // system resolves the Intent only among activities that accept browsable intents.
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No such app: its fallback page, else a message
        shadowOf(Spot.instance).checkActivities(true);
        // The latest dialog is captured first so that assertSame can prove the fallback case
        // opened no new dialog.
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fwww.fortworth.example.gov%2Fscanner;end"));
        // S.browser_fallback_url is a URL-encoded string extra, and its decoded value is loaded
        // into the WebView in place of the missing app.
        assertEquals("https://www.fortworth.example.gov/scanner", shadowOf(webView).getLastLoadedUrl());
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        // The same missing app without a fallback extra gives an alert dialog, and the WebView
        // stays on the page it loaded before.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application Not Found", shadowOf(dialog).getTitle().toString());
        assertEquals("https://www.fortworth.example.gov/scanner", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pagesGetTheLocationOnlyWhenTheUserAllows() {
        HostedSpot.idleUntilSynced();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        WebView webView = openFromDashboardMenu(dashboard, R.id.menu_item_product).findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Each answer records true only when the page is allowed and the choice is not retained,
        // so a retained grant would show up as false.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow && !retain);
        chrome.onGeolocationPermissionsShowPrompt("https://www.fortworth.example.gov", callback);
        assertTrue("nothing granted before the user answers", answers.isEmpty());
        // The negative button answers the first prompt and the positive button answers the second;
        // idling the main looper then runs any callback the clicks posted before the list is
        // compared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("https://www.fortworth.example.gov", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: false is for the refused first prompt and true for the accepted
        // second one.
        assertEquals(List.of(false, true), answers);
    }
}
