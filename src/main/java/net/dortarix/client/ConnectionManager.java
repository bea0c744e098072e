/*
 * Toggles the VPN through one Switch entry point shared by the main screen and the notification,
 * and keeps one connect attempt at a time through the static Connecting flag guarded by
 * ConnectionLock. When idle and not connected, Switch claims the flag and Connect runs a worker
 * thread. That thread makes sure the config has a token and profile, applies a pending location
 * change and checks remaining traffic, then launches LaunchVPN or shows the CheckVPN upgrade
 * dialog. A second Switch while the flag is held acts as a cancel: it interrupts the worker,
 * flushes the interruptible request pool, releases the flag, and then disconnects or restores the
 * status notification.
 */
package net.dortarix.client;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.Locations;
import net.dortarix.client.core.VpnStatus;

public class ConnectionManager {
    /**
     * The latest connect worker. It is compared with the current thread at the end of run, so an
     * older, cancelled worker does not release a flag that a newer one holds.
     */
    private static Thread ConnectionThread = null;
    /**
     * True from the moment Switch claims a connect until the worker launches the VPN, fails or is
     * cancelled. Every read and write holds ConnectionLock.
     */
    private static boolean Connecting = false;
    private static final Object ConnectionLock = new Object();


    private static VpnStatus.ConnectionStatus GetConnectionStatus() {
        return VpnStatus.getLastLevel();
    }

    public static void Switch(final Context context, boolean fromMainScreen) {
        boolean connect = false;
        // The test and the claim happen under one lock, so two quick taps cannot both start a
        // connect.
        synchronized (ConnectionLock) {
            if (Connecting) {
                connect = false;
            }
            else {
                connect = true;
                Connecting = true;
            }
        }
        if (connect) {
            if (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (fromMainScreen)
                    Answers.getInstance().logCustom(new CustomEvent("Click Connect (Main)"));
                else
                    Answers.getInstance().logCustom(new CustomEvent("Click Connect (Notification)"));
                Connect(context);
            }
            else {
                Answers.getInstance().logCustom(new CustomEvent("Click Disconnect (Main)"));
                    Disconnect(context);
                // This branch claimed the flag only to order itself against other taps, so it
                // releases it right after DisconnectVPN is started.
                synchronized (ConnectionLock) {
                    Connecting = false;
                }
            }
        }
        else {
            if (fromMainScreen)
                Answers.getInstance().logCustom(new CustomEvent("Click Yellow Button"));
            // Resets a status stuck in the location step so the UI shows disconnected at once,
            // without waiting for the interrupted worker.
            if (GetConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_SETLOCATION)
                VpnStatus.updateStateString("DISCONNECTED", "");

            // The interrupt wakes the worker from blocking calls such as Thread.sleep, which then
            // throw and send it to its catch block.
            if (ConnectionThread != null) {
                ConnectionThread.interrupt();
            }
            APIClient.httpInterruptableRequestPool.Flush();
            synchronized (ConnectionLock) {
                Connecting = false;
            }

            // If the VPN is past the not-connected level it is torn down; otherwise only the
            // account notification is refreshed.
            if (VpnStatus.getLastLevel() != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                Disconnect(context);

            } else {

                if (TimeNotification.getShowNotifications()) {
                    TimeNotification.CreateNotification(DortaRixApplication.getAppContext());
                }
            }
        }
    }

    public static void Connect(final Context context) {
            ConnectionThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        VpnStatus.updateStateString("VPN_SETLOCATIONS","");
                        TimeNotification.ShowNotificationMessage(DortaRixApplication.getAppContext(), context.getString(R.string.api_setting_location),context.getString(R.string.app_name));
                        // A missing token or profile triggers a synchronous fresh install. If
                        // either field is still null afterwards, the attempt aborts through the
                        // catch block.
                        if (APIClient.getInstance().getConfig().clientToken == null || APIClient.getInstance().getConfig().vpnProfile == null) {
                            APIClient.getInstance().NewInstallSync(DortaRixApplication.getAppContext());
                            if (APIClient.getInstance().getConfig().clientToken == null || APIClient.getInstance().getConfig().vpnProfile == null) {
                                throw new Exception("No token");
                            }
                            APIClient.getInstance().getZones();
                        }

                        // Sends the selected location to the server before connecting. The
                        // one-second sleep is one point where a cancel's interrupt ends the
                        // attempt.
                        if (APIClient.isNeedLocationUpdate()) {
                            Locations.Location l = APIClient.locations.getSelected();
                            APIClient.getInstance().changeZoneSync(l.id, false);
                            Thread.sleep(1000);
                        }

                        APIClient.getInstance().getAccountStatusSync();
                        // A cap of -1 skips the traffic check, so only a capped account with
                        // remaining at or below zero is blocked. For example, cap 1000 and
                        // remaining 0 opens CheckVPN with the upgrade buttons and aborts.
                        if (((APIClient.status.remaining <= 0) && (APIClient.status.cap != -1))) {
                            String message = DortaRixApplication.getAppContext().getString(R.string.api_offer_upgrade_no_traffic);

                            Intent dialogIntent = new Intent(DortaRixApplication.getAppContext(), CheckVPN.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialogIntent.putExtra("message", message);
                            dialogIntent.putExtra("upgrade", true);
                            context.startActivity(dialogIntent);
                            throw new Exception("No traffic");
                        } else {
                            Intent intent = new Intent(DortaRixApplication.getAppContext(), LaunchVPN.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            // Connecting is already false here if a cancel arrived during the
                            // checks, so the VPN starts only when this attempt is still wanted.
                            synchronized (ConnectionLock) {
                                if (Connecting) {
                                    context.startActivity(intent);
                                }
                                Connecting = false;
                            }
                        }
                    } catch (Exception e) {
                        // Every failure, including a cancel's interrupt, clears the progress
                        // notification, marks the state disconnected and restores the account
                        // notification if allowed.
                        TimeNotification.CancelNotification(DortaRixApplication.getAppContext());
                        VpnStatus.updateStateString("DISCONNECTED", "");
                        if (TimeNotification.getShowNotifications()) {
                            TimeNotification.CreateNotification(DortaRixApplication.getAppContext());
                        }
                    }
                    // Reached on every path, so the flag is released when the thread ends, unless
                    // a cancel and a new tap have started another thread that now owns it.
                    synchronized (ConnectionLock) {
                        if (ConnectionThread == Thread.currentThread())
                            Connecting = false;
                    }
                }
            });
        ConnectionThread.start();
    }

    /**
     * Disconnecting is handed to the DisconnectVPN activity; no VPN state is changed here.
     */
    public static void Disconnect(Context context) {
        Intent intent = new Intent(context, DisconnectVPN.class);
        context.startActivity(intent);
    }
}
