/*
 * Checks that each state string the daemon reports maps to its connection level, both as the last
 * level and as the level passed to a registered listener. It also checks that log lines written to
 * a cache directory are read back, in order, when VpnStatus is set up again on the same directory.
 */
package net.dortarix.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.dortarix.client.core.LogItem;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.client.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16 and the states that the daemon reports. */
@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {

    @Test
    public void statesMapToTheirLevels() {
        // Several daemon states share a level, and any string not listed, such as SOMETHING, falls
        // to UNKNOWN_LEVEL.
        String[][] map = {{"CONNECTING", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET"}, {"WAIT", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET"},
                {"RECONNECTING", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET"}, {"AUTH", "LEVEL_CONNECTING_SERVER_REPLIED"},
                {"GET_CONFIG", "LEVEL_CONNECTING_SERVER_REPLIED"}, {"ASSIGN_IP", "LEVEL_CONNECTING_SERVER_REPLIED"},
                {"ADD_ROUTES", "LEVEL_CONNECTING_SERVER_REPLIED"}, {"CONNECTED", "LEVEL_CONNECTED"},
                {"AUTH_FAILED", "LEVEL_AUTH_FAILED"}, {"VPN_SETLOCATIONS", "LEVEL_SETLOCATION"},
                {"EXITING", "LEVEL_NOTCONNECTED"}, {"DISCONNECTED", "LEVEL_NOTCONNECTED"}, {"SOMETHING", "UNKNOWN_LEVEL"}};
        // A one-element array lets the anonymous listener record the level it received so the loop
        // can read it.
        final ConnectionStatus[] told = new ConnectionStatus[1];
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                told[0] = level;
            }
        };
        VpnStatus.addStateListener(listener);
        // VpnStatus is static, so the finally removes the listener and resets the state to
        // disconnected before the next test runs.
        try {
            for (String[] m : map) {
                VpnStatus.updateStateString(m[0], "");
                assertEquals(m[0], m[1], VpnStatus.getLastLevel().name());
                assertEquals(m[0], m[1], told[0].name());
            }
        } finally {
            VpnStatus.removeStateListener(listener);
            VpnStatus.updateStateString("DISCONNECTED", "");
        }
    }

    @Test
    public void theLogIsReadBackAfterARestart() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        VpnStatus.initLogCache(cache);
        VpnStatus.logDebug("first line");
        VpnStatus.logError(R.string.api_error_runtime, "where", "what went wrong");
        // Setting up on the same directory again acts as a restart, so the buffer must come back
        // from the files written above.
        VpnStatus.initLogCache(cache);
        LogItem[] log = VpnStatus.getlogbuffer();
        assertEquals(2, log.length);
        assertEquals("first line", log[0].getString(RuntimeEnvironment.getApplication()));
        // The error comes back formatted from its resource and its two arguments.
        assertEquals("where: what went wrong", log[1].getString(RuntimeEnvironment.getApplication()));
        // Log times must not go backwards from one entry to the next.
        assertTrue(log[0].getLogtime() <= log[1].getLogtime());
    }
}
