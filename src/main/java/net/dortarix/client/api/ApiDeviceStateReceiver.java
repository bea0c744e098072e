/*
 * Reacts to connectivity broadcasts by showing or cancelling the time notification, following
 * TimeNotification's setting. It also provides the active-network lookup that APIClient uses.
 */
package net.dortarix.client.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dortarix.client.TimeNotification;

/**
 * Network changes (CONNECTIVITY_ACTION) show or cancel the status notification.
 */
public class ApiDeviceStateReceiver extends BroadcastReceiver {

    public static NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which isNetworkAvailable treats as offline.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TimeNotification.getShowNotifications())
            TimeNotification.CreateNotification(context);
        else
            TimeNotification.CancelNotification(context);
    }
}
