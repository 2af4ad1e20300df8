/*
 * Shows a title and message as an indefinite red Snackbar over the given view, sized to show every
 * line. Touching the alert dismisses it and opens an optional URL with an ACTION_VIEW intent.
 */
package com.fenrovan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrovan.spot.R;
import com.google.android.material.snackbar.Snackbar;

public class AlertSnack {

    public static void display(final Context context, final View parentView, final String title, final String message, final String url) {
        // Get the line count from text.
        String text = (title + "\n\n" + message);
        // Counts lines across any line-ending style. split drops trailing empty pieces, so title A
        // with message B\nC gives 4 lines, while an empty message gives just 1.
        final int lines = text.split("\r\n|\r|\n").length;

        // Use a Snackbar for alerts.
        final Snackbar snackbar = Snackbar.make(parentView, text, Snackbar.LENGTH_INDEFINITE);
        // The empty listener only makes the DISMISS button appear; the Snackbar dismisses itself
        // when its action is tapped.
        snackbar.setAction("DISMISS", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.alert_white));
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setSingleLine(false);
        textView.setMinLines(lines);
        textView.setEllipsize(null);
        snackbarView.setOnTouchListener(new View.OnTouchListener() {
            // Shared by every touch event on this Snackbar, so only the first event of a gesture
            // dismisses it and opens the URL; the later move and up events do nothing.
            private boolean wasTouched = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If we haven't been touched yet, then dismiss the alert and display any URL that exists.
                if (wasTouched == false) {
                    snackbar.dismiss();
                    if (url != null && !url.isEmpty()) {
                        try {
                            Uri myUri = Uri.parse(url);
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri);
                            // A failure to launch, such as no app handling the URI, is ignored;
                            // the alert has already been dismissed.
                            context.startActivity(myIntent);
                        } catch (Exception e) {
                        }
                    }
                    wasTouched = true;
                }
                // Returning true consumes each touch, so the Snackbar view's own onTouchEvent is
                // not called.
                return true;
            }
        });
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.alert_red));
        snackbar.show();
    }
}
