package com.fenrovan.spot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Hands a received push message (com.google.android.c2dm.intent.RECEIVE) to the application */
public class GCMReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
  if (intent.getExtras() != null) {
    Spot.instance.handleGCMNotification(intent.getExtras());
  }
}

}
