// Stand-in for Google Play's in-app billing service (IInAppBillingService), which Checkout binds:
// subscriptions are supported, every asked SKU has a price, nothing is owned, every purchase is refused (unpaid).
package net.dortarix.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

public class BillingService extends IInAppBillingService.Stub {
    /** What Checkout 0.7.5 binds (Billing$DefaultServiceConnector): this action in this package. */
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0; // OK, for "subs" and "inapp"
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            // the store's price table: a year costs 39.99, any other plan 4.99
            long micros = id.endsWith(".year") ? 39990000 : 4990000;
            details.add(String.format(Locale.US, "{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"$%.2f\","
                    + "\"price_amount_micros\":%d,\"price_currency_code\":\"USD\",\"title\":\"%s\",\"description\":\"%s\"}",
                    id, type, micros / 1e6, micros, id, id));
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // USER_CANCELED (1): what the store answers when the buyer does not pay; BILLING_UNAVAILABLE (3)
        // would wrongly say that the store cannot sell at all. Checkout reports it to onError.
        return response(1);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // ITEM_NOT_OWNED: it owns nothing
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
