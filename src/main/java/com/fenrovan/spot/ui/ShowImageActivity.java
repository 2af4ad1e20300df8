/*
 * Shows one image on its own screen. The image URL, title and optional description come from the
 * launch extras, and PhotoViewAttacher makes the image zoomable. The toolbar shows the title, and
 * Up or onBackClicked simply finishes. Image loading is handed to ImageLoader with the target
 * view.
 */
package com.fenrovan.spot.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.util.imageloader.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowImageActivity extends AppCompatActivity {

    public static final String TAG = "ShowImageActivity";

    public static final int DEFAULT_ZOOM = 18;

    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

    private ImageView mImageView;
    private Toast mCurrentToast;
    private PhotoViewAttacher mAttacher;

    private String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.drawable.branding_logo);
        myToolbar.setLogoDescription(R.string.app_name);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        Presenter.setSubtitleTextColor(this);

        // get image url, title and description from Extras
        Bundle extras = getIntent().getExtras();
        // The activity expects extras with at least the image URL. The title and description keys
        // may be absent.
        imageUrl = extras.getString(SpotConstants.IMAGE_URL);
        String imageTitle = extras.getString(SpotConstants.IMAGE_TITLE);
        String imageDescription = extras.getString(SpotConstants.IMAGE_DESCRIPTION);
        ab.setTitle(imageTitle);

        // Set Image View
        mImageView = (ImageView) findViewById(R.id.image_view);

        // The view's tag and the last argument passed to ImageLoader.start are the same string, so
        // change them together.
        mImageView.setTag("1");
        ImageLoader.start(imageUrl, mImageView, null, false, "1");

        // Set Photo Text
        TextView photoText = (TextView) findViewById(R.id.photo_text);
        // Without a description the text is emptied and the view keeps the visibility set in the
        // layout; only a present description forces it visible.
        if ( imageDescription != null) {
            photoText.setText(imageDescription);
            photoText.setVisibility(View.VISIBLE);
        } else {
            photoText.setText("");
        }

        // Make the image zoomable
        mAttacher = new PhotoViewAttacher(mImageView);

        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackClicked(View v) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; every item, handled or not, is reported as consumed.
        if (item.getItemId() == android.R.id.home ) {
            finish();
        }
        return true;
    }

    /**
     * Cancels any toast still showing before the new one, so repeated calls replace the message
     * instead of queueing several.
     */
    private void showToast(CharSequence text) {
        if (null != mCurrentToast) {
            mCurrentToast.cancel();
        }

        mCurrentToast = Toast.makeText(ShowImageActivity.this, text, Toast.LENGTH_SHORT);
        mCurrentToast.show();
    }

    /**
     * Tap callback registered with the attacher. x and y are the tap position as fractions of the
     * photo's size.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
        }
    }

}
