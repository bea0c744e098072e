/*
 * Exercises the main screen and the app's background parts against the test API server: the tabs
 * and account lines, the settings switches, the support mail, the status notification and its
 * alarm, boot handling, the CheckVPN dialogs, and network changes. Most tests sign the install up
 * first and then launch the main activity. They read the screen as text through waitForText, or
 * inspect notifications, alarms, preferences and VpnStatus levels directly. Account states that
 * the server would not send are forced by feeding JSON to APIClient.status.
 */
package net.dortarix.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;

import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.client.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1, 7 and 10 to 15: start, status, settings, support, notification, boot, dialogs, network. */
public class AppTest extends AppTestBase {

    @Test
    public void startShowsTheTabsAndTheAccountStatus() throws Exception {
        signUp();
        device.launchMain();
        TabLayout tabs = device.top().findViewById(R.id.tabLayout);
        assertEquals("Connect", tabs.getTabAt(0).getText());
        assertEquals("Locations:FR", tabs.getTabAt(1).getText());
        assertEquals("Settings", tabs.getTabAt(2).getText());
        waitForText("textMbRemainig: 500 MB left");
        // With 500 MB left on a capped plan, the upgrade button is visible on the Connect tab.
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.buttonUpgrade).getVisibility());
        // On Locations the upgradable account sees the hint in place of the traffic line.
        device.tap("Locations:FR");
        // The Locations tab shows the more-locations hint and hides the remaining-traffic group.
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.textMoreLocations).getVisibility());
        assertEquals(View.GONE, device.top().findViewById(R.id.groupRemainingToday).getVisibility());
        device.tap("Connect");
        device.tap("buttonUpgrade");
        assertTrue(device.top() instanceof AccountActivity);
    }

    @Test
    public void startWithoutNetworkSaysSo() {
        // With the network off and no sign-up, launching must still show the no-network message
        // instead of an account line.
        device.setNetwork(false);
        device.launchMain();
        waitForText(device.app.getString(R.string.api_no_network_available));
    }

    @Test
    public void unlimitedAndEmptyAccountsShowTheirLines() throws Exception {
        signUp();
        device.launchMain();
        waitForText("500 MB left");
        // A null cap means unlimited traffic, so the line shows the trial time left from renew:
        // 7500 is 7200 + 300, read as 2 hours 5 minutes.
        APIClient.status.fromJSONString("{\"canConnect\":true,\"error\":\"\",\"renew\":7500,\"bandwidth\":"
                + "{\"cap\":null,\"remaining\":0,\"rx\":0,\"tx\":0},\"subscription\":{\"id\":\"trial\",\"title\":\"Trial\"}}");
        device.tap("Settings");
        waitForText("textMbRemainig: Unlimited traffic: 2 hours 5 minutes of trial left");
        // With canConnect false and 6000000 bytes received, about 5.7 MiB against a cap of 5, the
        // Connect tab puts the can't-connect message in the traffic line.
        APIClient.status.fromJSONString("{\"canConnect\":false,\"error\":\"\",\"renew\":60,\"bandwidth\":"
                + "{\"cap\":5,\"remaining\":0,\"rx\":6000000,\"tx\":0}}");
        APIClient.status.setStartSession();
        device.tap("Connect");
        waitForText("textMbRemainig: " + device.app.getString(R.string.api_cant_connect));
    }

    @Test
    public void settingsShowTokenAndSwitchTheNotification() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Settings");
        String token = APIClient.getInstance().getConfig().clientToken;
        // Settings show only the part of the client token before its first hyphen.
        waitForText("Support token " + token.split("-")[0]);
        waitForText("Version 0.5.5");
        waitForText("No account, Free");
        // The notification switch starts on, so the first tap removes the notification and the
        // second tap posts it again.
        device.tap("Show the status notification");
        assertTrue(device.notifications().isEmpty());
        device.tap("Show the status notification");
        assertEquals(1, device.notifications().size());
        device.tap("Start the VPN when the device starts");
        // This is the same preference that the boot test sets by hand to make a boot start the
        // VPN.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("restartvpnonboot", false));
    }

    @Test
    public void contactSupportMailsTheTokenAndTheLog() throws Exception {
        signUp();
        VpnStatus.logDebug("a line of the log");
        device.launchMain();
        device.tap("Settings");
        device.tap("Contact support");
        // The mail leaves the app wrapped in a chooser intent, and the mail itself is carried as
        // its EXTRA_INTENT.
        Intent mail = nextOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@dortarix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the whole token, not just the prefix shown in settings, plus lines from
        // VpnStatus's log.
        assertTrue(body, body.contains("Token: " + APIClient.getInstance().getConfig().clientToken));
        assertTrue(body, body.contains("a line of the log"));
    }

    @Test
    public void statusAlarmPostsTheNotificationWhoseActionConnectsAndCancels() throws Exception {
        signUp();
        device.launchMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        // Launching schedules the first status alarm within 10 seconds. Once it fires, the next
        // alarm is set more than 500 seconds ahead.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(first.triggerAtTime - System.currentTimeMillis() <= 10000);
        alarms.fireAlarm(first);
        device.settle();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() > 500000);
        Notification n = device.notifications().get(0);
        // The notification's title is the can-connect string, and its text repeats the traffic
        // line.
        assertEquals(device.app.getString(R.string.api_can_connect), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("500 MB left", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        device.tapNotificationAction(device.app.getString(R.string.vpn_launch_title));
        // The test only waits for the level to leave not-connected, so it does not depend on how
        // far the connection gets within 5 seconds.
        assertTrue(device.waitFor(() -> VpnStatus.getLastLevel() != ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
        device.tapNotificationAction(device.app.getString(R.string.cancel_connection));
        waitForLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void bootStartsTheServiceAndWithTheSwitchOnTheVpn() throws Exception {
        signUp();
        // A boot with the switch off schedules the status alarm but leaves the VPN disconnected.
        // With restartvpnonboot set, the next boot brings the VPN up to connected.
        device.boot();
        assertNotNull(shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("restartvpnonboot", true).commit();
        device.boot();
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);
    }

    @Test
    public void checkVpnDialogsButtons() throws Exception {
        signUp();
        // The extras select the dialog: reconnect with a message shows that message, and OK closes
        // it with no activity left on top.
        device.launch(new Intent(device.app, CheckVPN.class).putExtra("reconnect", true).putExtra("message", "Zone changed"));
        waitForText("Zone changed");
        device.tap(device.app.getString(android.R.string.ok));
        assertNull(device.top());
        device.launch(new Intent(device.app, CheckVPN.class).putExtra("reconnect", true));
        // Without a message, the reconnect dialog's button reconnects the VPN.
        device.tap(device.app.getString(R.string.zen_reconnect));
        waitForLevel(ConnectionStatus.LEVEL_CONNECTED);

        // For the upgrade offer, both back and ignore close the dialog, while the upgrade button
        // opens AccountActivity.
        device.launch(new Intent(device.app, CheckVPN.class).putExtra("upgrade", true));
        device.back();
        assertNull(device.top());
        device.launch(new Intent(device.app, CheckVPN.class).putExtra("upgrade", true));
        device.tap(device.app.getString(R.string.api_offer_upgrate_btn_ignore));
        assertNull(device.top());
        device.launch(new Intent(device.app, CheckVPN.class).putExtra("upgrade", true));
        device.tap(device.app.getString(R.string.api_offer_upgrate_btn_upgrade));
        assertTrue(device.top() instanceof AccountActivity);
    }

    @Test
    public void networkChangesShowOrCancelTheNotification() throws Exception {
        signUp();
        device.launchMain();
        // Losing the network cancels the status notification and getting it back posts it again,
        // both checked with no wait.
        device.setNetwork(false);
        assertTrue(device.notifications().isEmpty());
        device.setNetwork(true);
        assertEquals(1, device.notifications().size());
    }
}
