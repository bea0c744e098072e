/*
 * On any broadcast it receives, starts NotificationService, loads the API config and schedules the
 * account-status alarm. It also starts LaunchVPN in a new task, but only after boot completion or
 * a package replacement, and only when the "restartvpnonboot" preference is on.
 */
package net.dortarix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.dortarix.client.api.APIClient;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent notificationServiceIntent = new Intent(context, NotificationService.class);
        context.startService(notificationServiceIntent);
        APIClient.getInstance().LoadConfig(context);
        TimeNotification.CreateAlarm(context, TimeNotification.MIN_ALARM_TIMEOUT_SEC);

        String action = intent.getAction();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so auto-start happens only after the user has turned it on.
        boolean useStartOnBoot = prefs.getBoolean("restartvpnonboot", false);

        if ((Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
                && useStartOnBoot) {
            launchVPN(context);
        }
    }

    void launchVPN(Context context) {
        Intent startVpnIntent = new Intent(Intent.ACTION_MAIN);
        startVpnIntent.setClass(context, LaunchVPN.class);
        startVpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startVpnIntent);
    }
}
