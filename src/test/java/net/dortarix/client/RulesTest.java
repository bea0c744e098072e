/*
 * Checks, without the UI, the rules the other tests depend on: how AccountStatus reads its JSON,
 * how Locations sorts, selects and round-trips through JSON, and how UpgradePlan is built from a
 * store Sku or from server JSON. The status helper builds every AccountStatus from the same fixed
 * object, changing only the bandwidth part and any extra fields.
 */
package net.dortarix.client;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import net.dortarix.client.api.AccountStatus;
import net.dortarix.client.api.Locations;
import net.dortarix.client.billing.UpgradePlans;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solovyev.android.checkout.Sku;

/** The rules that the jobs rest on: account status, zones and plans. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Splices the fragments into a status object with canConnect true and renew 3600. A non-empty
     * rest must begin with a comma, as in the subscription fields passed below.
     */
    private static AccountStatus status(String bandwidth, String rest) throws JSONException {
        AccountStatus s = new AccountStatus();
        s.fromJSONString("{\"canConnect\":true,\"error\":\"\",\"renew\":3600,\"bandwidth\":" + bandwidth + rest + "}");
        s.setStartSession();
        return s;
    }

    @Test
    public void accountStatusReadsCapRemainingAndSubscription() throws Exception {
        AccountStatus unlimited = status("{\"cap\":null,\"remaining\":0,\"rx\":0,\"tx\":0}", "");
        // A null cap reads as -1, remaining is also -1, and no warning is due.
        assertEquals(-1, unlimited.cap);
        assertEquals(-1, unlimited.getRemaining());
        assertFalse(unlimited.getNeedWarn());

        // 100 MiB received, 50 MiB sent: the larger counts against a 500 MB cap.
        AccountStatus limited = status("{\"cap\":500,\"remaining\":0,\"rx\":104857600,\"tx\":52428800}",
                ",\"subscription\":{\"id\":\"free\",\"title\":\"Free\",\"canUpgrade\":false}");
        // Worked through: 500 - max(100, 50) = 400.
        assertEquals(400, limited.getRemaining());
        assertEquals("Free", limited.getSubscriptionName());
        assertFalse(limited.getSubscriptionUpgradable());

        AccountStatus noPlan = status("{\"cap\":500,\"remaining\":0,\"rx\":0,\"tx\":0}", "");
        AccountStatus brokenPlan = status("{\"cap\":500,\"remaining\":0,\"rx\":0,\"tx\":0}", ",\"subscription\":\"x\"");
        // A missing subscription and one given as a string instead of an object both leave plan
        // null, count as upgradable, and use the no-name string.
        for (AccountStatus s : new AccountStatus[] {noPlan, brokenPlan}) {
            assertNull(s.plan);
            assertTrue(s.getSubscriptionUpgradable());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.plan_no_name), s.getSubscriptionName());
        }
    }

    @Test
    public void accountStatusNeedsRenewOnlyWhenDue() throws Exception {
        // A fresh status needs renewing, but one that has just been loaded with renew 3600 does
        // not.
        assertTrue(new AccountStatus().isNeedRenew());
        assertFalse(status("{\"cap\":1,\"remaining\":0,\"rx\":0,\"tx\":0}", "").isNeedRenew());
    }

    @Test
    public void locationsSortAvailableFirstThenByName() {
        // A new Locations already holds its own entries, including fr and jp. The two added
        // entries must land among them, with available Germany ahead of unavailable United States
        // even though it was added second.
        Locations l = new Locations();
        l.add(new Locations.Location(9, "us", "United States", false));
        l.add(new Locations.Location(4, "de", "Germany", true));
        l.sort();
        assertEquals("fr", l.getISO(0));
        assertEquals("de", l.getISO(1));
        assertEquals("jp", l.getISO(2));
        assertEquals("us", l.getISO(3));
    }

    @Test
    public void locationsSelection() {
        Locations l = new Locations();
        // A new list has id 3 selected. Selecting another id clears the old flag, and an unknown
        // id leaves nothing selected instead of keeping the previous choice.
        assertEquals(3, l.getSelected().id);
        l.setSelected(6);
        assertEquals(6, l.getSelected().id);
        assertFalse(l.getLocationById(3).selected);
        l.setSelected(42);
        assertNull(l.getSelected());
        // getSelected goes by the selected flags, so setting one by hand is enough for it to be
        // found.
        l.getLocationById(3).selected = true;
        assertEquals(3, l.getSelected().id);
    }

    @Test
    public void locationsSurviveJsonAndKeepOldListOnBrokenJson() throws Exception {
        Locations l = new Locations();
        l.setSelected(6);
        Locations copy = new Locations();
        // toString produces the JSON that fromJSONString reads back, including the selection and
        // each entry's availability.
        copy.fromJSONString(l.toString());
        assertEquals(l.toString(), copy.toString());
        assertEquals(6, copy.getSelected().id);
        assertFalse(copy.getLocationById(6).available);

        try {
            // A zone with only an id and a title makes fromJSONString throw, and the list from
            // before the call must stay unchanged.
            copy.fromJSONString("{\"zones\":[{\"id\":1,\"title\":\"Nowhere\"}],\"current\":1}");
            fail();
        } catch (JSONException expected) {
        }
        assertEquals(l.toString(), copy.toString());
    }

    @Test
    public void upgradePlanFromSkuAndFromServerJson() throws Exception {
        // Sku.fromJson is called through reflection to build a store item from JSON in the store's
        // format.
        Method fromJson = Sku.class.getDeclaredMethod("fromJson", String.class, String.class);
        fromJson.setAccessible(true);
        Sku sku = (Sku) fromJson.invoke(null, "{\"productId\":\"net.dortarix.year\",\"price\":\"$39.99\","
                + "\"price_amount_micros\":39990000,\"price_currency_code\":\"USD\",\"title\":\"Year\",\"description\":\"\"}", "subs");
        UpgradePlans.UpgradePlan plan = new UpgradePlans.UpgradePlan(RuntimeEnvironment.getApplication(), sku, null);
        // 39990000 price micros give 39.99, and the currency code passes through unchanged.
        assertEquals(39.99f, plan.getPrice(), 0.001f);
        assertEquals("USD", plan.getCurrency());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.plan_year_name), plan.getName());
        assertFalse(plan.getPurchased());

        UpgradePlans.UpgradePlan server = new UpgradePlans.UpgradePlan();
        // An empty JSON object must yield the defaults asserted below, not an exception.
        server.fromJSONString("{}");
        assertEquals("", server.getID());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.plan_unknown), server.getName());
        assertEquals(UpgradePlans.DEFAULT_PAYMENT_SYSTEM, server.getPaymentSystem());
        assertTrue(server.getUpgradable());
        assertEquals(0f, server.getPrice(), 0f);
        assertFalse(server.getBlank());
    }
}
