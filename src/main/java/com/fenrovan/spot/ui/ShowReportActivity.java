/*
 * Shows one report, looked up by the id in the launching intent's extras. It fills the title, the
 * service and address line, a photo pager with an indicator, the description, the details, and a
 * coloured status line, and offers share, favorite and call actions in the menu. A Runnable posted
 * on the pager area advances the photos every five seconds. Swipes share the same index and make
 * the next timed step do nothing. If no report is found, only the title is set; every initializer
 * and the timer are skipped, and menu preparation stops early.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.spot.models.Details;
import com.fenrovan.spot.models.Location;
import com.fenrovan.spot.models.Report;
import com.fenrovan.util.DialogUtils;
import com.fenrovan.util.MenuUtil;
import com.fenrovan.util.SimpleGestureFilter;
import com.fenrovan.util.SimpleGestureListener;
import com.fenrovan.util.imageloader.ImageAndTextLoaderHandler;
import com.fenrovan.util.imageloader.ImageLoader;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ShowReportActivity extends AppCompatActivity implements SimpleGestureListener {

    public static final String TAG = "ShowReportActivity";

    /**
     * Swipes stop at the first or last photo instead of wrapping; the timer passes true so its
     * cycle restarts from the first photo.
     */
    private final boolean WRAP_ON_SWIPE = false;
    /**
     * Means no photo has been shown yet; initializeViewPager replaces it with 0, so the first
     * timed step moves to photo 1.
     */
    private final int REPORT_IMAGE_NONE = -1;
    private int currentReportImageIndex = REPORT_IMAGE_NONE;
    private int reportImageCount = 0;
    /**
     * Added to the index on each step. A right swipe sets it to -1 for a single step, and
     * updatePhotoImage puts it back to +1 straight after using it.
     */
    private int reportImageDirection = +1;

    private Report report;

    /**
     * The pager adapter reads the photo count, URLs and names back through this getter.
     */
    public Report getReport() { return this.report; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_report);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.drawable.branding_logo);
        myToolbar.setLogoDescription(R.string.app_name);
        setSupportActionBar(myToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        Presenter.setSubtitleTextColor( this );

        // Find report info
        Bundle extras = getIntent().getExtras();

        // Missing extras make extras null, so getString throws; that and any failure in
        // Report.find are logged here, and the report stays null.
        try {
            this.report = Report.find(extras.getString(SpotConstants.REPORT_ID));
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Error getting ReportId from Intent Extras: %s", e.getMessage()));
        }

        // A null report leaves every view as inflated and starts no timer.
        if (this.report == null ) {

            // Not found
            actionBar.setTitle("Report Not Found");

        } else {

            // A ticket such as 123 gives the title " #123" with its leading space; without a
            // ticket a fixed string resource is used.
            actionBar.setTitle(this.report.getTicket() != null ? String.format(" #%s", this.report.getTicket()) : getString(R.string.label_no_ticket_title));

            // Initialize the views
            initializeServiceAndAddressField();
            // Must run before the timer starts: it sets the index to 0 and creates the swipe
            // detector.
            initializeViewPager();
            initializeDescriptionField();
            initializeDetailsFields();
            initializeStatusField();
            initializeContactField();

            // Start cycling through the report photos.
            startPhotoSwitchingTimer();

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only created when the report has photos; while null, touches skip swipe detection.
     */
    private SimpleGestureFilter detector = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Each touch on the activity reaches the detector before normal dispatch, so swipes are
        // seen even when a child view consumes the event.
        if ( detector != null ) {
            this.detector.onTouchEvent(me);
        }
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            // Direction stays +1, so this advances one photo. The skip flag makes the next timer
            // tick only reschedule, which gives the user a full extra interval on the chosen
            // photo.
            case SimpleGestureFilter.SWIPE_LEFT :
                // Move to the next photo
                this.skipNextAutoPhotoSwitch = true;
                updatePhotoImage(WRAP_ON_SWIPE);
                break;
            // Without wrapping, a right swipe on the first photo leaves index 0, and nothing
            // changes.
            case SimpleGestureFilter.SWIPE_RIGHT :
                // Move to the previous photo
                this.reportImageDirection = -1;
                this.skipNextAutoPhotoSwitch = true;
                updatePhotoImage(WRAP_ON_SWIPE);
                break;
        }
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_show_report, menu);
        MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With no report, share and call stay as the menu resource defines them.
        if ( this.report == null ) return true;

        updateFavoriteMenuItem(menu.findItem(R.id.menu_toggle_favorite));

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        if ( shareItem != null ) {
            // Sharing needs a short URL to send, and calling is offered only for reports with a
            // ticket.
            boolean visible = (this.report.getShortUrl() != null);
            shareItem.setVisible(visible);
        }

        MenuItem item = menu.findItem(R.id.menu_item_call_311);
        if ( item != null ) {
            boolean visible = (this.report.getTicket() != null);
            item.setVisible(visible);
        }

        return true;
    }

    /**
     * Used both when the menu is prepared and right after a toggle, so the icon and title follow
     * the service's stored state.
     */
    private void updateFavoriteMenuItem(MenuItem menuItem) {
        if ( menuItem == null ) return;
        if ( this.report == null ) return;

        boolean favorite = Spot.service.getIsFavorite(this.report);
        if (favorite) {
            menuItem.setIcon(R.drawable.ic_star);
            menuItem.setTitle(getString(R.string.label_remove_from_favorites));
        } else {
            menuItem.setIcon(R.drawable.ic_star_border);
            menuItem.setTitle(getString(R.string.label_add_to_favorites));
        }
        // The action bar shows the condensed title beside the icon (withText): keep it the same
        menuItem.setTitleCondensed(menuItem.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up just closes this screen; no parent activity is started.
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;

        } else if (item.getItemId() == R.id.menu_item_call_311) {

            // Ask for the call permission; the call is placed once it is granted.
            askPermissionForCall311();
            return true;

        } else if (item.getItemId() == R.id.menu_item_share) {

            String template = "Check out %s %s";
            // When the report's reporter id matches the stored one, the text reads "Submitted
            // <name> <short url>"; otherwise it reads "Check out <name> <short url>".
            if (this.report.getReporterId() != null && this.report.getReporterId().compareTo(Spot.settings.getReporterId()) == 0) {
                template = "Submitted %s %s";
            }
            String shareMessage = String.format(template, this.report.getName(), this.report.getShortUrl());

            // Initializing intent to host different activities like SMS etc..
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // The chooser lets the user pick any app that accepts plain-text sends.
            startActivity(Intent.createChooser(shareIntent, "Share report"));
            return true;

        } else if (item.getItemId() == R.id.menu_toggle_favorite) {

            // Update the service.
            boolean isFavorite = Spot.service.getIsFavorite(this.report);
            // Reads the current state from the service and stores the opposite, so repeated taps
            // alternate.
            Spot.service.setFavorite(this.report, !isFavorite);

            // Update the menu item
            updateFavoriteMenuItem(item);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackClicked(View view) {
        finish();
    }

    private void initializeServiceAndAddressField() {
        // Needs both a service and a location on the report; if either is null this throws out of
        // onCreate.
        String addressText = String.format("%s at %s",this.report.getService().getName(), this.report.getLocation().getAddress());
        TextView serviceAndAddressText = (TextView)findViewById(R.id.report_service_and_address);
        serviceAndAddressText.setText(addressText);
    }

    /**
     * Set by swipes and cleared by the next timer tick.
     */
    private boolean skipNextAutoPhotoSwitch = false;

    private void startPhotoSwitchingTimer() {
        if (this.report == null ) return;
        if ( !this.report.hasPhoto() ) return;
        if ( this.report.getPhotosCount() == 0 ) return;
        // Keeps a second onCreate-style call from posting a second chain of ticks.
        if ( runnablePhotoSwitcher != null ) return; // Already created

        // Posting on this view runs each tick on the UI thread, where the pager can be changed.
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.report_view_pager_area);
        runnablePhotoSwitcher = new Runnable() {
            @Override
            public void run() {

                boolean reschedule;

                // A skipped tick clears the flag but keeps the chain alive by rescheduling.
                if ( skipNextAutoPhotoSwitch ) {
                    skipNextAutoPhotoSwitch = false;
                    reschedule = true;
                } else {
                    // The chain stops once updatePhotoImage returns false, for example with a
                    // single photo.
                    reschedule = updatePhotoImage(true);
                }

                if (reschedule) {
                    // Reschedule the runnable after a delay of 5 seconds
                    rl.postDelayed(runnablePhotoSwitcher, 5000);
                }
            }
        };

        // Schedule the first switch after 5 seconds
        rl.postDelayed(runnablePhotoSwitcher, 5000);
    }

    private Runnable runnablePhotoSwitcher = null;

    /**
     * Returns whether the timer should keep running. Trace with 3 photos at index 2, direction +1:
     * newIndex 3; with wrap it becomes 3 % 3 = 0 and the pager moves. Without wrap it is clamped
     * to 2, which equals the current index, so it returns true because there is more than one
     * photo.
     */
    private boolean updatePhotoImage(boolean wrap) {
        if (this.report == null ) return false;

        int photosCount = this.report.getPhotosCount();
        if ( photosCount == 0 ) return false;

        // From the initial -1 with direction +1 this gives 0.
        int newIndex = this.currentReportImageIndex + this.reportImageDirection;

        // Auto-reset direction after moving backwards
        if ( this.reportImageDirection == -1 ) {
            // Reset before the bounds checks so a backward move lasts exactly one step.
            this.reportImageDirection = 1;
        }

        // Moved before the first photo.
        if ( newIndex < 0 ) {
            // Backwards from photo 0 goes to the last photo when wrapping, or stays at 0
            // otherwise.
            newIndex = wrap ? photosCount - 1 : 0;
        }

        // Moved past the last photo.
        if ( newIndex >= photosCount ) {
            newIndex = wrap ? newIndex % photosCount : photosCount - 1;
        }

        // Final bound
        if ( newIndex < 0 || newIndex > photosCount - 1 ) {
            this.currentReportImageIndex = 0;
            return false;
        }

        // Change only if the new is new.
        if ( this.currentReportImageIndex == newIndex ) {
            // With one photo, index 0 + 1 wraps back to 0, reaches here and returns false, so auto
            // switching ends.
            return (photosCount > 1); // It's only true if we have more than 1
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The pager shows the new page before the index is stored; later steps start from the
        // stored index.
        viewPager.setCurrentItem(newIndex);
        this.currentReportImageIndex = newIndex;

        return true;
    }

    private void initializeViewPager() {
        if (this.report == null ) return;
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        int imageCount = this.report.getPhotosCount();

        if ( imageCount == 0 ) {
            // With no photos, the pager is hidden and no detector is created, so swipes are
            // ignored.
            viewPager.setVisibility(View.GONE);
            return;
        }

        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
        // The adapter takes its page count from the report through this activity, so it must be
        // set before the pager asks for pages.
        imagePagerAdapter.setShowReportActivity(this);
        viewPager.setAdapter(imagePagerAdapter);
        this.currentReportImageIndex = 0;
        viewPager.setCurrentItem(this.currentReportImageIndex);
        viewPager.setVisibility(View.VISIBLE);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.view_pager_indicator);
        indicator.setViewPager(viewPager);
        // A single photo needs no page dots.
        indicator.setVisibility(imageCount == 1 ? View.GONE : View.VISIBLE);

        if ( this.detector == null ) {
            this.detector = new SimpleGestureFilter(this, this);
        }
    }

    private void initializeDescriptionField() {
        if (this.report == null ) return;

        // Show report description
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (this.report.getDescription() != null) {
            descriptionText.setText(this.report.getDescription());
        } else {
            // Zero height collapses the text view but leaves it in the layout.
            descriptionText.setHeight(0);
        }
    }

    /**
     * Builds one line of "label: value" pairs joined by " | ", in the order of the service's
     * definitions. Labels ending in ".", "!" or "?" get only a space, for example "Is it blocking?
     * Yes | Size: Large".
     */
    private void initializeDetailsFields() {
        if (this.report == null ) return;

        try {
            List<DetailDefinition> detailDefinitions = this.report.getService().getDefinitions();

            // Show report details
            String details = "";
            if (this.report.getDetails() != null) {
                // Only keys present both in the report and in the definitions are shown.
                Details reportDetails = new Details(this.report.getDetails());
                for (DetailDefinition detailDefinition : detailDefinitions) {
                    String key = detailDefinition.getName();
                    if (reportDetails.has(key)) {
                        String value = reportDetails.getFormattedValue(key, detailDefinition);

                        // Requires kind and as to be non-null; a null here throws and is handled
                        // by the catch below.
                        if (detailDefinition.getKind().compareToIgnoreCase("Number") == 0 && detailDefinition.getAs().compareToIgnoreCase("integer") == 0 && value.compareToIgnoreCase("-1") == 0) {

                            // Integer number fields with a value of -1 are not shown.
                            value = null;
                        }

                        if (value != null) {
                            if (details.length() > 0) {
                                details += " | ";
                            }
                            String fieldTitle = detailDefinition.getLabel();
                            String terminator = fieldTitle.matches(".*[.!?]$") ? " " : ": ";
                            details += fieldTitle + terminator + value;
                        }
                    }
                }
            }

            // Show the service place if applicable
            if ( this.report.getService().getPlace() ) {

                Location location = this.report.getLocation();
                String buildingLabel = getString(R.string.label_place_building);
                String buildingCode = location.getBuildingCode();
                String buildingName = Spot.place.buildingNameForCode(location.getBuildingCode());

                String floorLabel = getString(R.string.label_place_floor);
                String floorCode = location.getFloorCode();
                String floorName = Spot.place.floorNameForCodes(buildingCode, floorCode);

                String spaceLabel = getString(R.string.label_place_space);
                String spaceCode = location.getSpaceCode();
                String spaceName = Spot.place.spaceNameForCodes(buildingCode, floorCode, spaceCode);

                details += String.format("\n\n%s: %s | %s: %s | %s: %s",
                        buildingLabel, buildingName,
                        floorLabel, floorName,
                        spaceLabel, spaceName);
            }

            TextView detailsText = (TextView)findViewById(R.id.details_text);
            if (details.length() > 0) {
                detailsText.setText(details);
            } else {
                detailsText.setHeight(0);
            }
        } catch ( Exception e ) {
            TextView detailsText = (TextView)findViewById(R.id.details_text);
            if ( detailsText != null ) {
                detailsText.setHeight(0);
            }
            SpotLogger.e(TAG, String.format("Error setting up detail fields: %s", e.getMessage()));
        }
    }

    private void initializeContactField() {
        if (this.report == null ) return;

        // Contact info is never shown
        TextView contactText = (TextView)findViewById(R.id.contact_text);
        contactText.setVisibility(View.GONE);
    }

    /**
     * Two null dates count as equal, but a single null does not. The bound is inclusive: with 480
     * minutes the limit is 28,800,000 ms, and an exactly eight-hour gap counts as equal. The
     * 60000L literal keeps the multiplication in long.
     */
    static public boolean areDatesEqualWithinTime(Date d1, Date d2, int diffMinutes) {
        if ( d1 == null && d2 == null ) return true;
        if ( d1 == null || d2 == null ) return false;

        long diffInMilis = d1.getTime() - d2.getTime();

        return ( Math.abs(diffInMilis) <= (diffMinutes * 60000L) );
    }

    public void initializeStatusField() {
        if (this.report == null ) return;
        TextView status = (TextView)findViewById(R.id.report_status);
        String statusLabel = this.report.getStatusLabel().toUpperCase();
        String updated;
        // A blank status message is replaced by " Updated", unless the update is within eight
        // hours of submission, opening or closing. With a null update time, any other null date
        // also counts as a match.
        if ((this.report.getStatusMessage() == null) || (this.report.getStatusMessage().trim().length() <= 0)) {
            Date updatedAt = this.report.getStatusUpdatedAt();
            Date submittedAt = this.report.getSubmittedAt();
            Date openedAt = this.report.getOpenedAt();
            Date closedAt = this.report.getClosedAt();
            // Show "Updated" only if the status change is not close to submission, opening or closing.
            boolean updatedAtMatches = areDatesEqualWithinTime(updatedAt, submittedAt, 60*8) ||
                    areDatesEqualWithinTime(updatedAt, openedAt, 60*8) ||
                    areDatesEqualWithinTime(updatedAt, closedAt, 60*8);
            updated = updatedAtMatches ? "" : " Updated";
        } else {
            // A non-blank message is shown instead of the "Updated" wording.
            updated = String.format(" %s", this.report.getStatusMessage());
        }
        PrettyTime pt = new PrettyTime();
        // Relative wording such as "3 days ago", counted from the status update time.
        String when = pt.format(this.report.getStatusUpdatedAt());

        // For status "open" the text is "  OPEN  Updated 3 days ago", with the label upper-cased.
        String message = String.format("  %s %s %s", statusLabel, updated, when);
        Spannable spanRange = new SpannableString(message);
        // The background covers indices 0 to len+3 exclusive. For OPEN (4) that is the two leading
        // spaces, the label and one trailing space, which pads it like a badge.
        spanRange.setSpan(new BackgroundColorSpan(getStatusLabelColor(this.report.getStatus())), 0, statusLabel.length()+3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The white text covers one character less, only the leading spaces and the label.
        spanRange.setSpan(new ForegroundColorSpan(Color.WHITE), 0, statusLabel.length()+2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        status.setText(spanRange);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Until this is set, getCount returns 0 and the pager shows nothing.
         */
        ShowReportActivity showReportActivity;

        public void setShowReportActivity(ShowReportActivity activity) {
            this.showReportActivity = activity;
        }

        public ShowReportActivity getShowReportActivity() { return this.showReportActivity; }

        @Override
        public int getCount() {
            if ( this.showReportActivity == null ) return 0;
            Report report = this.showReportActivity.getReport();
            return ( report != null ) ? report.getPhotosCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by the root layout returned from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            Report report = this.showReportActivity.getReport();
            if ( report == null ) return null;

            // Get the URLs for this photo
            final String url = report.getPreviewLargePhotoUrl(position);
            final String name = report.getPhotoName(position);
            if (url == null || url.length() == 0) {
                return null;
            }

            RelativeLayout viewLayout = (RelativeLayout)((LayoutInflater)container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_show_report_image, null);

            ImageView imageView = (ImageView)viewLayout.findViewById(R.id.photo_view);
            TextView textView = (TextView)viewLayout.findViewById(R.id.photo_text);
            // A tap opens the full photo URL, not the preview, along with its name and
            // description.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Report report = ImagePagerAdapter.this.showReportActivity.getReport();
                    String url = report.getPhotoUrl(position);
                    String name = report.getPhotoName(position);
                    String description = report.getPhotoDescription(position);
                    Presenter.presentImageActivity( ShowReportActivity.this, url, name, description );
                }
            });

            imageView.setBackgroundColor(Color.TRANSPARENT);
            ImageAndTextLoaderHandler imageAndTextLoaderHandler = new ImageAndTextLoaderHandler(imageView, position, textView, name);
            imageView.setTag(position);
            ImageLoader.start( url, imageAndTextLoaderHandler, position );

            // The page has to be added to the container here, because the pager expects
            // instantiateItem to do so.
            container.addView(viewLayout, 0);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Only a grant leads to runCallTo311; denials, including permanent ones, are only logged.
     */
    public void askPermissionForCall311() {
        RuntimePermission.askPermission(this, Manifest.permission.CALL_PHONE).ask(new PermissionListener() {
            @Override
            public void onAccepted(@NonNull RuntimePermission request, @NonNull List<String> accepted) {
                Log.i(TAG, "Call Phone Permission Asking: all permissions already granted or just granted");
                runCallTo311();
            }

            @Override
            public void onDenied(@NonNull RuntimePermission request, @NonNull List<String> denied, @NonNull List<String> foreverDenied) {
                for ( String permission : denied ) {
                    Log.i(TAG, "Call Phone Permission Asking: permission denied: " + permission);
                }
                for ( String permission : foreverDenied ) {
                    Log.i(TAG, "Call Phone Permission Asking: permission FOREVER denied: " + permission);
                }
            }
        });
    }

    public void runCallTo311() {
        // Devices without the telephony feature get a short toast instead of the call dialog. Any
        // exception while checking or opening the dialog shows the same toast.
        runOnUiThread(() -> {
            try {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Toast.makeText(ShowReportActivity.this, getString(R.string.message_no_telephone_available), Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.Call311HotlineDialog(ShowReportActivity.this);
                }
            } catch (Exception e) {
                Toast.makeText(ShowReportActivity.this, getString(R.string.message_no_telephone_available), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null or empty counts as open, and "open" and "closed" must match exactly in lower case;
     * anything else, such as "Open", gets the default colour. It reads resources from the
     * application instance, so it works without an activity.
     */
    public static int getStatusLabelColor(String status) {
        if ( (status == null) || (status.compareTo("") == 0) )
            return Spot.instance.getResources().getColor(R.color.status_open);
        if (status.equals("open"))
            return Spot.instance.getResources().getColor(R.color.status_open);
        if ( status.equals("closed") )
            return Spot.instance.getResources().getColor(R.color.status_closed);
        return Spot.instance.getResources().getColor(R.color.status_default);
    }

}
