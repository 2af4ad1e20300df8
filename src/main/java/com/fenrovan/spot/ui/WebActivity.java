package com.fenrovan.spot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.MenuUtil;

import java.net.URISyntaxException;

public class WebActivity extends AppCompatActivity {

    // Constants
    public static final String TAG = "WebActivity";
    /**
     * Intent extra keys: callers put the page URL and the toolbar title under these before
     * starting the activity.
     */
    public static final String WEB_URL = "WEB_URL";
    public static final String WEB_TITLE = "WEB_TITLE";

    // Members
    final Activity activity = this;
    String url;
    String title;
    WebView webView;
    /**
     * True from the moment a load or reload starts until onPageFinished fires; updateAnimation and
     * the animation's repeat callback read it to decide whether the spinner runs.
     */
    private boolean loadingPage = false;
    /**
     * Set only once the options menu exists; startAnimating returns early while it is still null.
     */
    MenuItem refreshItem;
    ImageView refreshView;
    Animation rotationAnimation;

    /*
     * Lifecycle Events
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getDefaultUrl();
        title = getActionbarTitle();
        initializeActionBar();
        initializeWebView();
        // The flag is raised before loading, so if the menu is created while the page is still
        // loading, updateAnimation starts the spinner.
        loadingPage = true;
        webView.loadUrl(url);
    }

    protected void initializeActionBar() {
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.drawable.branding_logo);
        myToolbar.setLogoDescription(R.string.app_name);
        setSupportActionBar(myToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which closes the
        // screen instead of going back in the WebView.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getActionbarTitle());
    }

    protected void initializeWebView() {
        webView = findViewById(R.id.webView);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Replaces the whole user-agent string with the app id from the shared settings, rather
        // than appending to the default one.
        settings.setUserAgentString(Spot.settings.getAppId());
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web database data lives in a private app directory; the geolocation database path below
        // is built by plain string concatenation under the files directory.
        String cacheDirPath = getApplicationContext().getDir("web-database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(cacheDirPath);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getApplicationContext().getFilesDir().getPath() + "/data/data/spot_webview_client");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The page's location request gets an answer whichever way the user leaves the
                // dialog: OK grants, and Cancel or backing out denies. The last argument false
                // means the choice is not retained, so the page is asked again next time.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(origin + " wants to use your location")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Every link is routed to handleUrlLoading. It always returns true, so the WebView
            // never navigates on its own and ordinary URLs are loaded back into it explicitly.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the loading state; the spinner notices this at its next rotation repeat
                // rather than stopping at once.
                loadingPage = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * Menu Options
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_web, menu);
        MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
        // The menu is created after onCreate has already started the load, so this is the first
        // point where the spinner can be attached; updateAnimation starts it if the page is still
        // loading.
        refreshItem = menu.findItem(R.id.menu_refresh);
        updateAnimation();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves with RESULT_CANCELED regardless of the WebView's history.
            setResult(RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == R.id.menu_refresh) {
            refresh();
        }
        return true;
    }

    /*
     * Click Handlers
     */

    public void onBackClicked(View view) {
        // Unlike onBackPressed, this never leaves the activity; at the first page it does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /*
     * Events
     */

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the screen only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Methods
     */

    protected void refresh() {
        // Raising the flag before reload lets updateAnimation start the spinner; onPageFinished
        // clears it when the reloaded page is done.
        loadingPage = true;
        webView.reload();
        updateAnimation();
    }

    protected String getDefaultUrl() {
        return getIntent().getStringExtra(WEB_URL);
    }

    protected String getActionbarTitle() {
        return getIntent().getStringExtra(WEB_TITLE);
    }

    protected boolean handleUrlLoading(WebView view, String url) {
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding CATEGORY_BROWSABLE and clearing the component and selector means the
                // intent resolves only through activity filters that accept browsable links, not
                // through a class named in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // Launching fails, for example, when no installed app matches. The link's
                    // browser_fallback_url extra, when present, is then loaded in this WebView
                    // instead.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
            }
            // Reached when the URI cannot be parsed, or when no app took the intent and the link
            // carried no fallback URL.
            new AlertDialog.Builder(this)
                    .setTitle("Application Not Found")
                    .setMessage("We could not find the application to launch this URL")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        } else {
            view.loadUrl(url);
        }
        return true;
    }

    public void updateAnimation() {
        SpotLogger.v(TAG, "Updating animation...");
        // Starts the spinner only while a page is loading, and only if the animation was never
        // created or reports that it has ended.
        if (loadingPage && (rotationAnimation == null || rotationAnimation.hasEnded())) {
            startAnimating();
        }
    }

    public void startAnimating() {
        SpotLogger.v(TAG, "Starting animation...");
        if (refreshItem == null)
            return;

        // Cache the refresh view.
        if (refreshView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The refresh view and the rotation animation are created once here and reused on
            // every later refresh.
            refreshView = (ImageView) inflater.inflate(R.layout.actionview_refresh, null);
        }

        // Cache the animation.
        if (rotationAnimation == null) {
            rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            // With INFINITE repeats, onAnimationRepeat fires after every turn, and that is where
            // the spinner checks whether loading has finished.
            rotationAnimation.setRepeatCount(Animation.INFINITE);
            rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (!loadingPage) {
                        // Once loading is over, the spinner is removed at the end of a full turn
                        // and the menu item falls back to its ordinary look.
                        refreshView.clearAnimation();
                        refreshItem.setActionView(null);
                    }
                }
            });
        }

        refreshView.startAnimation(rotationAnimation);
        // Using the spinning view as the item's action view replaces the refresh icon while the
        // page loads.
        refreshItem.setActionView(refreshView);
    }
}
