/*
 * Android VpnService that owns at most one OpenVpnManagementThread, the object running the daemon.
 * Starting it with a profile extra launches a new daemon and stops any previous one. Binding with
 * START_SERVICE gives in-process callers the service itself, so they can call stopVPN or
 * getManagement. The management thread calls daemonEnded when its daemon exits, and every access
 * to the current instance is synchronized on the service.
 */
package net.dortarix.client.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;

/**
 * Runs the OpenVPN daemon for the profile it is started with (EXTRA_PROFILE); one at a time.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "net.dortarix.client.START_SERVICE";
    public static final String EXTRA_PROFILE = "net.dortarix.client.PROFILE";
    /** The daemon's file name in the app's native library folder. */
    public static String DAEMON = "libopenvpn.so";

    private final IBinder mBinder = new LocalBinder();
    private OpenVpnManagementThread mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra changes nothing.
        VpnProfile profile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile != null) {
            // a new start replaces the running VPN; the old daemon's end is not reported
            if (mManagement != null)
                mManagement.stopVPN(true);
            try {
                mManagement = new OpenVpnManagementThread(this, profile);
            } catch (IOException e) {
                mManagement = null;
                VpnStatus.logException(e);
                VpnStatus.updateStateString("NOPROCESS", "");
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public synchronized OpenVPNManagement getManagement() {
        return mManagement;
    }

    synchronized void daemonEnded(OpenVpnManagementThread management) {
        // Compares by identity, so a replaced daemon that ends late does not clear its successor.
        if (mManagement == management)
            mManagement = null;
    }

    public synchronized void stopVPN() {
        if (mManagement != null)
            mManagement.stopVPN(false);
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopVPN();
        super.onRevoke();
    }
}
