package net.dortarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.dortarix.client.activities.MainActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.AccountStatus;
import net.dortarix.client.api.Locations;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.stubs.ApiServer;
import net.dortarix.stubs.Device;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app on the device with the stand-in API server, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT = 18089;
    private static ApiServer server;
    private static int serverCap = -1;
    Device device;

    /** Runs the stand-in server with this daily cap, or none when cap is below 0. */
    static void useServer(int cap) throws Exception {
        if (server != null && cap != serverCap) {
            server.stop();
            server = null;
        }
        if (server == null && cap >= 0)
            server = ApiServer.start(PORT, cap);
        serverCap = cap;
    }

    @Before
    public void setUp() throws Exception {
        useServer(500);
        // The app's classes keep their static state from one test to the next, as a process would.
        APIClient.locations = new Locations();
        APIClient.status = new AccountStatus();
        APIClient.setRequestLocationUpdate(false);
        VpnStatus.updateStateString("DISCONNECTED", "");
        for (Object[] f : new Object[][] {{TimeNotification.class, "alarmCreated", false},
                {MainActivity.class, "mLastSelectedTabIndex", 0}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        device = new Device();
        device.setNetwork(true);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        useServer(-1);
    }

    /** Signs the install up as the first Connect does, before the app is opened. */
    void signUp() throws Exception {
        APIClient.getInstance().LoadConfig(device.app);
        APIClient.getInstance().NewInstallSync(device.app);
    }

    void waitForLevel(VpnStatus.ConnectionStatus level) {
        device.waitFor(() -> VpnStatus.getLastLevel() == level, 30000);
        assertEquals(level, VpnStatus.getLastLevel());
    }

    void waitForText(String text) {
        assertTrue(text + " not in\n" + device.screen(), device.waitFor(() -> device.screen().contains(text), 20000));
    }

    String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    Intent nextOutside(String action) {
        for (Intent i : device.outside)
            if (action.equals(i.getAction()))
                return i;
        throw new AssertionError("no " + action + " in " + device.outside);
    }
}
