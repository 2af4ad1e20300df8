/*
 * Shows a confirmation dialog for phoning a number from the app's string resources, and starts a
 * call only when the positive button is pressed.
 */
package com.fenrovan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenrovan.spot.R;

public class DialogUtils {

    /**
     * Asks whether to call the city's 311 number, then dials it.
     * The caller holds the CALL_PHONE permission.
     */
    public static void Call311HotlineDialog(final Activity activity) {
        // The number is read once and used both in the formatted message and in the tel: URI, so
        // the number shown and the number dialed match.
        final String phoneNumber = activity.getString(R.string.account_311_number);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.message_call_311_format, phoneNumber))
                .setCancelable(true)
                .setPositiveButton(R.string.label_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL dials directly, which is why the permission above is
                        // required. Cancel or back only dismisses the dialog.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
