/*
 * Drives the upgrade screen and the account-link form against the API server started by
 * AppTestBase, checking both the screen text and what lands in preferences. Each test signs the
 * install up, opens the main activity and navigates by tapping views named by their text or id.
 * The bind result arrives on another thread, so stored results are polled with time limits instead
 * of being checked at once.
 */
package net.dortarix.client;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Date;

import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.LogItem;
import net.dortarix.client.core.VpnStatus;

import org.junit.Test;

/** Jobs 8 and 9: the upgrade screen with the store's plans, and linking an account. */
public class AccountTest extends AppTestBase {

    @Test
    public void upgradeScreenListsThePlansAndARefusedPurchaseKeepsThem() throws Exception {
        signUp();
        device.launchMain();
        waitForText("500 MB left");
        device.tap("buttonUpgrade");
        waitForText("upgradeTitle: Monthly\nupgradeCost: USD 4.99");
        waitForText("upgradeTitle: Yearly\nupgradeCost: USD 39.99");
        // Only the screen text before the notification section is compared, so a refused purchase
        // must leave the activity's content exactly as it was.
        String before = device.screen().split("== notification")[0];
        device.tap("Monthly");
        device.sleep(500);
        // The refused purchase keeps AccountActivity on top instead of closing it.
        assertTrue(device.top() instanceof AccountActivity);
        assertEquals(before, device.screen().split("== notification")[0]);
    }

    @Test
    public void linkingAnAccountShowsItInSettings() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Settings");
        device.tap("Account");
        assertTrue(device.top() instanceof AccountActivity);
        device.type("email", "user@example.org");
        device.tap("email_sign_in_button");
        // The e-mail is filled but the password is empty, so attemptLogin stops at the password
        // field, shows the required-field error and sends nothing.
        waitForText("(error: " + device.app.getString(R.string.login_error_field_required));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).contains("account"));

        device.type("password", "secret");
        device.tap("email_sign_in_button");
        // Polls for up to 10 seconds, because the bind answer is applied only after a thread hop
        // to the UI thread.
        assertTrue(device.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(device.app).contains("account"), 10000));
        device.back();
        waitForText("user@example.org, Free");

        // The status that a link asks for comes back after the user has left the app.
        Fragment settings = ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2");
        device.back();
        // The old Date is held by reference, so the wait below succeeds as soon as lastCheck is
        // replaced by a different object.
        Date before = APIClient.status.lastCheck;
        // Delivers the link result to the settings fragment after the user has gone back, and the
        // status check it starts must still update lastCheck within 10 seconds.
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("account", "user@example.org"));
        assertTrue(device.waitFor(() -> APIClient.status.lastCheck != before, 10000));
        device.sleep(500);
        // No log entry may mention the APIClient tag, so finishing that late request with no
        // activity shown must log nothing from APIClient.
        for (LogItem item : VpnStatus.getlogbuffer())
            assertFalse(item.getString(device.app), item.getString(device.app).contains("DORTARIX:APIClient"));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndChangesNothing() throws Exception {
        signUp();
        device.launchMain();
        device.tap("Settings");
        device.tap("Account");
        device.type("email", "user@example.org");
        device.type("password", "secret");
        device.tap("email_sign_in_button");
        assertTrue(device.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(device.app).contains("account"), 10000));
        // Clearing every preference and signing up again makes a fresh install, and only the
        // password is retyped before the second attempt.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().clear().commit();
        signUp();
        device.type("password", "wrong");
        device.tap("email_sign_in_button");
        // The server's refusal text appears as the password error, and no account is written,
        // since the preference was cleared above.
        waitForText("(error: Wrong password for user@example.org)");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).contains("account"));
    }
}
