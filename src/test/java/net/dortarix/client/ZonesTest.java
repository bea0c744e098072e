/*
 * Checks the zone list by driving the app through the device helper against the stub API server:
 * which zones it lists and how each is marked, that a locked zone opens the account screen, and
 * that a chosen zone is sent on the next connect or, when already connected, moves the connection.
 * Each test begins on the main screen and waits for screen text or a connection level instead of
 * sleeping for a fixed time.
 */
package net.dortarix.client;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.adapters.LocationsAdapter;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.Locations;
import net.dortarix.client.core.VpnStatus.ConnectionStatus;

import org.junit.Test;

/** Job 6: the zones, chosen while disconnected, while connected, and locked. */
public class ZonesTest extends AppTestBase {

    @Test
    public void zonesArriveSortedWithTheCurrentOneChecked() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Locations:FR");
        waitForText("textName: Germany");
        LocationsAdapter adapter = (LocationsAdapter) ((RecyclerView) device.top().findViewById(R.id.recyclerView)).getAdapter();
        // Each row becomes its name, then * when it is not available and ! when it is selected.
        // The stub server puts every new install on zone 3, France, and marks Japan and the United
        // States as needing an upgrade, hence France!, Japan* and United States*.
        StringBuilder names = new StringBuilder();
        for (Locations.Location l : adapter.getmItemList())
            names.append(l.name).append(l.available ? "" : "*").append(l.selected ? "!" : "").append(',');
        assertEquals("France!,Germany,Netherlands,Japan*,United States*,", names.toString());
        String screen = device.screen();
        // The screen must show the same state: France's switch on, Germany's off, and Japan's name
        // followed at once by its premium label.
        assertTrue(screen, screen.contains("textName: France\nselectcountry: [on]\ntextName: Germany\nselectcountry: [off]"));
        assertTrue(screen, screen.contains("textName: Japan\ntextPremium:"));
    }

    @Test
    public void zonesOfTheFirstConnectReachTheListAfterARotation() {
        device.launchMain();
        // The rotation recreates the main activity before the first connect, so the zones from
        // that connect must reach the list of the new instance.
        device.rotate();
        device.tap("btnConnect");
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);
        device.tap("Locations:FR");
        waitForText("textName: Germany");
    }

    @Test
    public void lockedZoneOpensTheAccountScreen() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Locations:FR");
        waitForText("textName: Japan");
        device.tap("Japan");
        // Japan needs an upgrade, so the tap must open the account screen instead of choosing the
        // zone.
        assertTrue(device.top() instanceof AccountActivity);
    }

    @Test
    public void zoneChosenWhileDisconnectedIsSentOnConnectAndWhileConnectedReconnects() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Locations:FR");
        waitForText("textName: Germany");
        device.tap("Germany");
        waitForText("Locations:DE");
        // While disconnected, the choice is only kept and flagged; the flag has to clear once the
        // connect has sent it.
        assertTrue(APIClient.isNeedLocationUpdate());

        device.tap("Connect");
        device.tap("btnConnect");
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(APIClient.isNeedLocationUpdate());
        waitForText("textConnectedLocation: connected through DE");

        device.tap("Locations:DE");
        device.tap("Netherlands");
        // The server takes the zone (result 2), then the VPN is launched again (result 9).
        waitForText("Locations:NL");
        waitForText("textConnectedLocation: connected through NL");
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);
        // Once the reconnect is done, the progress shown during the zone change must be hidden
        // again.
        assertEquals(View.GONE, device.top().findViewById(R.id.locationChangeProgress).getVisibility());
    }
}
