/*
 * Starts or toggles the VPN from an activity with no screen. A view intent goes to
 * ConnectionManager.Switch and the activity ends. Otherwise VpnService.prepare decides whether the
 * user must grant the VPN permission first. Either the system dialog's answer or an immediate
 * RESULT_OK reaches onActivityResult, which starts OpenVPNService with the profile stored by
 * APIClient.
 */
package net.dortarix.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;

import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.OpenVPNService;
import net.dortarix.client.core.VpnStatus;

/**
 * No UI. ACTION_MAIN: asks for the VPN permission and starts the stored profile.
 * ACTION_VIEW (the notification's action): connects or cancels like the Connect button.
 */
public class LaunchVPN extends Activity {
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            ConnectionManager.Switch(this, false);
            finish();
            return;
        }
        // prepare returns null when the permission is already granted; the result path is then
        // called directly, so both cases share one exit.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VpnProfile profile = APIClient.getInstance().getConfig().vpnProfile;
        // With the permission but no profile yet, nothing is started and no state is changed.
        if (resultCode == RESULT_OK && profile != null) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile);
            startService(intent);
        } else if (resultCode != RESULT_OK) {
            // permission refused: leave the "setting location" state
            VpnStatus.updateStateString("DISCONNECTED", "");
        }
        finish();
    }
}
