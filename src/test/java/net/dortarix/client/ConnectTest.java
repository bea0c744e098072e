/*
 * Follows the Connect button from the first tap: signing the install up, connecting and
 * disconnecting, the no-traffic upgrade offer, a failed sign-up, and cancelling while the API
 * calls or the daemon are still busy. useServer sets the test server's daily cap before launch: 0
 * leaves no traffic and -1 runs no server at all. Progress is read from VpnStatus levels and from
 * the Connect button's state text on screen.
 */
package net.dortarix.client;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.client.core.VpnStatus.ConnectionStatus;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Test;

/** Jobs 2 to 5: the first Connect, no traffic left, Cancel, Disconnect. */
public class ConnectTest extends AppTestBase {

    @Test
    public void firstConnectSignsUpConnectsAndDisconnects() {
        device.launchMain();
        device.tap("btnConnect");
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);
        assertNotNull(APIClient.getInstance().getConfig().clientToken);
        waitForText("btnConnect: [connected]");
        waitForText("textConnectedLocation: connected through FR");
        waitForText("textMbRemainig: 500 MB left");

        device.tap("btnConnect");
        waitForLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
        waitForText("btnConnect: [disconnected]");
    }

    @Test
    public void noTrafficLeftOffersUpgradeAndStaysDisconnected() throws Exception {
        // A daily cap of 0 leaves no traffic, so Connect offers the upgrade instead of connecting.
        useServer(0);
        device.launchMain();
        device.tap("btnConnect");
        waitForText(device.app.getString(R.string.api_offer_upgrade_no_traffic));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        device.tap(device.app.getString(R.string.api_offer_upgrate_btn_upgrade));
        assertTrue(device.top() instanceof AccountActivity);
    }

    @Test
    public void signUpErrorShowsItsDialog() throws Exception {
        // With no server listening, the sign-up fails, its error dialog appears and the level
        // returns to not connected.
        useServer(-1);
        device.launchMain();
        device.tap("btnConnect");
        waitForText(device.app.getString(R.string.zen_error_cant_create_user).trim());
        waitForLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void cancelDuringTheApiCallsAbortsThem() throws Exception {
        // Stops the test server so that the port is free for the silent socket below.
        useServer(-1);
        // A server that takes the sign-up and never answers.
        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(PORT)) {
            // The accept loop keeps every connection open without ever answering. It ends only
            // when closing the socket at the end of the try makes accept throw.
            Thread t = new Thread(() -> {
                try {
                    while (true)
                        held.add(silent.accept());
                } catch (Exception closed) {
                }
            });
            t.start();
            device.launchMain();
            device.tap("btnConnect");
            // The wait for a held socket makes sure the sign-up request has really reached the
            // server before the cancel tap.
            waitForLevel(ConnectionStatus.LEVEL_SETLOCATION);
            assertTrue(device.waitFor(() -> !held.isEmpty(), 5000));
            // The second tap cancels. Afterwards no dialog may appear and no token may be stored,
            // because the sign-up never got an answer.
            device.tap("btnConnect");
            waitForLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
            device.sleep(500);
            assertTrue(device.dialogs().isEmpty());
            assertNull(APIClient.getInstance().getConfig().clientToken);
        }
    }

    @Test
    public void cancelWhileTheDaemonConnectsStopsIt() throws Exception {
        signUp();
        // A profile whose peer never answers keeps the daemon connecting.
        String text = APIClient.getInstance().getConfig().openvpnConfig.replaceAll("remote 127.0.0.1 \\d+", "remote 127.0.0.1 9");
        device.launchMain();
        // The profile is set after launchMain and before the tap, so that Connect starts the
        // daemon with this changed profile.
        APIClient.getInstance().getConfig().vpnProfile = new VpnProfile("DortaRix", text);
        device.tap("btnConnect");
        // In static-key mode the daemon assigns its address, then waits for the peer.
        waitForLevel(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        // Tapping while the daemon waits for its peer stops it, and the button returns to
        // disconnected.
        device.tap("btnConnect");
        waitForLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
        waitForText("btnConnect: [disconnected]");
    }
}
