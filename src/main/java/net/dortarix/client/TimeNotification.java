/*
 * Keeps a persistent account-status notification and drives its refresh with a one-shot alarm that
 * reschedules itself. CreateAlarm schedules a broadcast back to this receiver. onReceive then
 * reschedules it ten minutes ahead, makes sure the config has a token, renews account status, and
 * shows or removes the notification according to getShowNotifications. The static alarmCreated
 * flag stops repeat CreateAlarm calls from moving the alarm until it has fired. CreateNotification
 * and ShowNotificationMessage share notification id 2, so the connect progress message and the
 * status message replace each other.
 */
package net.dortarix.client;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.dortarix.client.activities.MainActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.ApiDeviceStateReceiver;
import net.dortarix.client.api.Config;
import net.dortarix.client.core.VpnStatus;

public class TimeNotification extends BroadcastReceiver {

    /**
     * Static and in memory only: after a process restart it is false again, so the next
     * CreateAlarm schedules anew.
     */
    private static boolean alarmCreated = false;
    public static int ACCOUNT_STATUS_NOTIFICATION = 2;
    public static int MIN_ALARM_TIMEOUT_SEC = 10;
    /**
     * In seconds: 600, so ten minutes between regular refreshes, while MIN_ALARM_TIMEOUT_SEC gives
     * a 10-second first alarm.
     */
    public static int DEFAULT_ALARM_TIMEOUT_SEC = 10*60;


    public static void CreateAlarm(Context context, int timeout) {
        if (!alarmCreated) {
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, TimeNotification.class);
                // Request code 0 makes every call address the same alarm, and FLAG_CANCEL_CURRENT
                // together with am.cancel leaves only the newly scheduled one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(pendingIntent);
                // Converts seconds to milliseconds on wall-clock time, so a timeout of 600 becomes
                // 600000 ms. RTC does not wake the device, so delivery may be late while it
                // sleeps.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + timeout * 1000, pendingIntent);
                alarmCreated = true;
            } catch (Exception ex) {
                // A failure is only logged and leaves alarmCreated false, so a later call tries
                // again.
                Log.d("DORTARIX", ex.getMessage());
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Clearing the flag first is what lets CreateAlarm schedule the next run; without it the
        // chain of alarms would stop after this one.
        synchronized (this) {
            alarmCreated = false;
            CreateAlarm(context, DEFAULT_ALARM_TIMEOUT_SEC);
        }
        Config config = APIClient.getInstance().getConfig();
        if (config != null) {
            // Reloads the stored config when the client token is missing or empty.
            if (config.clientToken == null || config.clientToken.length() == 0)
                APIClient.getInstance().LoadConfig(DortaRixApplication.getAppContext());
            // needRenew is sampled before renewAccountStatus is called, and the branch below uses
            // that earlier value.
            boolean needRenew = APIClient.status.isNeedRenew();
                APIClient.getInstance().renewAccountStatus();
                if (!needRenew)
                    if (getShowNotifications())
                        CreateNotification(context);
                    else
                        CancelNotification(context);
                else {
                    // When status needs renewing, zones and account status are fetched only while
                    // the VPN is fully connected or fully disconnected, not mid-connect. The
                    // notification is updated only when that request reports result code 4.
                    if ((VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) || (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED)) {
                        APIClient.getInstance().getZones();
                        APIClient.getInstance().getAccountStatus(new APIClient.OnRequestResultListener() {
                            @Override
                            public void onRequestResult(int resultCode, String message) {
                                switch (resultCode) {
                                    case 4:
                                        if (getShowNotifications())
                                            CreateNotification(context);
                                        else
                                            CancelNotification(context);
                                        break;
                                }
                            }
                        });
                    }
                }
        }
    }

    /**
     * Builds the notification only when status, config and a non-empty client token are all
     * present; otherwise any current notification is left as it is.
     */
    public static void CreateNotification(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context);
        if (APIClient.status != null) {
            Config config = APIClient.getInstance().getConfig();
            if (config != null) {
                if (config.clientToken != null && config.clientToken.length() != 0) {
                    // The title follows canConnect. The text shows remaining traffic when cap is
                    // positive, and the unlimited text for a cap of zero or -1.
                    if (APIClient.status.canConnect) {
                        nbuilder.setContentTitle(context.getString(R.string.api_can_connect));
                        if (APIClient.status.cap > 0)
                            nbuilder.setContentText(context.getString(R.string.api_traffic_left, APIClient.status.getRemaining()));
                        else
                            nbuilder.setContentText(context.getString(R.string.api_traffic_unlimited_nodata));
                    } else {
                        nbuilder.setContentTitle(context.getString(R.string.api_cant_connect));
                        nbuilder.setContentText(context.getString(R.string.api_no_traffic_lect));
                    }

                    // Ongoing stops the user from swiping it away, and alert-once keeps later
                    // updates under the same id silent.
                    nbuilder.setOnlyAlertOnce(true);
                    nbuilder.setOngoing(true);
                    nbuilder.setContentIntent(getMainPendingIntent(context));
                    nbuilder.setSmallIcon(R.drawable.fa_unlock);
                    jbNotificationExtras(context, false, nbuilder);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        lpNotificationExtras(nbuilder);
                    Notification notification = nbuilder.getNotification();
                    nm.notify(ACCOUNT_STATUS_NOTIFICATION, notification);
                }
            }
        }
    }

    /**
     * Shown during a connect attempt with the plug icon. It replaces the status notification
     * because it uses the same id, and it needs only a non-null status, not a token.
     */
    public static void ShowNotificationMessage(Context context, String message, String title) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context);
        if (APIClient.status != null) {
            nbuilder.setContentTitle(title);
            nbuilder.setContentText(message);
            nbuilder.setOnlyAlertOnce(true);
            nbuilder.setOngoing(true);
            nbuilder.setContentIntent(getMainPendingIntent(context));
            nbuilder.setSmallIcon(R.drawable.fa_plug);
            jbNotificationExtras(context, false, nbuilder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                lpNotificationExtras(nbuilder);
            Notification notification = nbuilder.getNotification();
            nm.notify(ACCOUNT_STATUS_NOTIFICATION, notification);
        }
    }

    /**
     * Adds the connect or cancel action button. The priority change goes through reflection and
     * runs only when lowpriority is true, which both callers in this class leave false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void jbNotificationExtras(Context context, boolean lowpriority, NotificationCompat.Builder nbuilder) {
        try {
            if (lowpriority) {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriority.invoke(nbuilder, NotificationCompat.PRIORITY_MIN);
            }

            // Both buttons use the same LaunchVPN intent; only the label and icon change with the
            // current VPN level.
            PendingIntent startVPNPending = getStartVPNPendingIntent(context);
            if (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                nbuilder.addAction(R.drawable.fa_plug, context.getString(R.string.vpn_launch_title), startVPNPending);
            else
                nbuilder.addAction(R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.cancel_connection), startVPNPending);

        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                | IllegalAccessException e) {
            // A reflection failure happens before the button is added, so it is logged and the
            // notification goes out without the action.
            VpnStatus.logException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void lpNotificationExtras(NotificationCompat.Builder nbuilder) {
        // Lollipop-only calls that mark it as a service notification and keep it off other
        // devices.
        nbuilder.setCategory(Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    public static void CancelNotification(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(ACCOUNT_STATUS_NOTIFICATION);
    }

    static PendingIntent getMainPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Get pending intent for starting from notification

        PendingIntent startLW = PendingIntent.getActivity(context, 0, intent, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return startLW;
    }

    /**
     * Opens LaunchVPN with ACTION_VIEW in a new task, because notification actions fire outside
     * any activity.
     */
    static PendingIntent getStartVPNPendingIntent(Context context) {
        Intent intent = new Intent(context, LaunchVPN.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Get pending intent for starting from notification

        PendingIntent startLW = PendingIntent.getActivity(context, 0, intent, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return startLW;
    }

    /**
     * Starts from the "shownotifications" preference, which defaults to on, and turns it off when
     * the VPN level is anything but not connected or when there is no current network info. A
     * network that exists but is not connected leaves the value unchanged. For example, preference
     * on with the VPN connected gives false.
     */
    public static boolean getShowNotifications() {
        Context context = DortaRixApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showNotifications = prefs.getBoolean("shownotifications", true);
        if (VpnStatus.getLastLevel() != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
            showNotifications = false;
        NetworkInfo networkInfo = ApiDeviceStateReceiver.getCurrentNetworkInfo(context);
        if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
            showNotifications &= true;
        } else if (networkInfo == null) {
            showNotifications = false;
        }
        return showNotifications;
    }
}
