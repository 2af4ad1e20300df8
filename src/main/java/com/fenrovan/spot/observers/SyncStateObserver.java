/*
 * Spins the refresh menu item's action view while Spot.service reports a sync in progress, and
 * stops it once syncing ends. Sync-state broadcasts and setRefreshItem both lead into
 * updateAnimation, which only ever starts the spin; stopping happens inside the animation listener
 * at each repeat. startListening and stopListening are meant to be called in pairs, counted by
 * registeredCount, and a stop with no matching start is reported to Crashlytics instead of
 * unregistering.
 */
package com.fenrovan.spot.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.SpotLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SyncStateObserver extends BroadcastReceiver {

    //
    // Constants
    //
    private static final String TAG = "ReportViewObserver";

    //
    // Class implementation
    //
    Context context;
    MenuItem refreshItem;
    Animation rotationAnimation;
    ImageView refreshView;
    /**
     * Counts startListening calls not yet matched by stopListening; stopListening unregisters only
     * while this is above zero.
     */
    int registeredCount = 0;

    public SyncStateObserver(Context context) {
        this.context = context;
    }

    //
    // BroadcastReceiver override
    //
    @Override
    public void onReceive(Context context, Intent intent) {
        SpotLogger.d(TAG, "Observed sync state change");
        updateAnimation();
    }

    //
    // Custom methods
    //
    public void setRefreshItem(MenuItem refreshItem) {
        this.refreshItem = refreshItem;
        // Re-evaluates right away so a sync already running when the menu is built shows the
        // spinner without waiting for the next broadcast.
        updateAnimation();
    }

    public void updateAnimation() {
        SpotLogger.v(TAG, "Updating animation...");

        if (Spot.service == null) {
            return;
        }

        if (Spot.service.isSyncing()) {
            // Starts only when no animation exists yet or the previous one has ended, so repeated
            // broadcasts during one sync do not restart it.
            if (rotationAnimation == null || rotationAnimation.hasEnded()) {
                startAnimating();
            }
        }
    }

    public void startAnimating() {
        SpotLogger.v(TAG, "Starting animation...");

        // With no menu item there is nothing to attach the view to; setRefreshItem comes back here
        // through updateAnimation.
        if (refreshItem == null) {
            return;
        }

        // The action view and the animation are built lazily once and then reused, so the listener
        // below is attached a single time.
        if (refreshView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            refreshView = (ImageView) inflater.inflate(R.layout.actionview_refresh, null);
        }

        if (rotationAnimation == null) {
            rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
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
                    // Checked at each repeat, so the spin ends after a whole turn; clearing the
                    // animation and removing the action view brings back the item's normal icon.
                    if (!Spot.service.isSyncing()) {
                        refreshView.clearAnimation();
                        refreshItem.setActionView(null);
                    }
                }
            });
        }

        refreshView.startAnimation(rotationAnimation);
        refreshItem.setActionView(refreshView);
    }

    public void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SpotConstants.SYNC_STATE_CHANGED);
        context.registerReceiver(this, filter);
        registeredCount++;
    }

    public void stopListening() {

        if (registeredCount > 0) {
            context.unregisterReceiver(this);
            registeredCount--;
        } else {
            try {
                Exception e = new Exception();
                e.fillInStackTrace();
                e.initCause(new Throwable("SyncStateObserver stopping unstarted Listener"));
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ee) {

            }
        }
    }
}
