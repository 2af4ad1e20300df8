/*
 * Reaches the full-image screen the way a user does. From a ReportsActivity, Presenter builds the
 * Intent for report 41005, ShowReportActivity is built from it, and tapping the photo on the
 * pager's first page yields the Intent that builds ShowImageActivity. The test waits for the
 * bitmap, checks its size and the hidden caption, then sends a double tap and waits for the image
 * matrix to scale up. scale reads the horizontal scale factor from that matrix.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.R;
import com.fenrovan.spot.models.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The full image of a report's photo, zoomable, opened by tapping the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

    @Test
    public void showsTheFullImageZoomable() {
        HostedSpot.idleUntilSynced();
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        // Each step uses the Intent the previous activity started, so the extras reach
        // ShowImageActivity as the app sets them.
        Presenter.presentShowReportActivity(reports, Report.find("41005"));
        ShowReportActivity report = Robolectric.buildActivity(ShowReportActivity.class,
                shadowOf(reports).getNextStartedActivity()).setup().get();
        ViewPager pager = report.findViewById(R.id.view_pager);
        pager.getChildAt(0).findViewById(R.id.photo_view).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();

        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        assertEquals("Submitted Photo", activity.getSupportActionBar().getTitle().toString());
        // The caption view is hidden and empty on this screen, while the action bar shows the
        // photo title.
        assertEquals(View.GONE, activity.findViewById(R.id.photo_text).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.photo_text)).getText().toString());
        ImageView image = activity.findViewById(R.id.image_view);
        // The bitmap loads asynchronously; the wait ends once a BitmapDrawable holds a bitmap,
        // here 640 by 480.
        HostedSpot.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // PhotoViewAttacher drives the image through its matrix; a double tap zooms in
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        // The scale before the taps is the baseline, and the zoom must raise it by more than half.
        float before = scale(image);
        long t = SystemClock.uptimeMillis();
        // Two DOWN and UP pairs at the same point, at t, t+50, t+100 and t+150 ms, form a double
        // tap.
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        HostedSpot.idleUntil(() -> scale(image) > before * 1.5f);
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // getValues fills the nine values of the 3 by 3 matrix; MSCALE_X is the horizontal scale,
        // 1.0 for an identity matrix.
        return values[Matrix.MSCALE_X];
    }
}
