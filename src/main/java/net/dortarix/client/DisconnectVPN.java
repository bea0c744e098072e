/*
 * Stops the running VPN without showing a screen: onCreate binds OpenVPNService with the
 * START_SERVICE action, the only action for which the service returns its local binder. When the
 * connection arrives, the callback calls stopVPN, unbinds and finishes the activity.
 */
package net.dortarix.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import net.dortarix.client.core.OpenVPNService;

/**
 * No UI: binds OpenVPNService, stops the VPN, unbinds and finishes.
 */
public class DisconnectVPN extends Activity {
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((OpenVPNService.LocalBinder) binder).getService().stopVPN();
            // Unbinding inside the callback means this activity holds no binding to the service
            // after the stop.
            unbindService(this);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
}
