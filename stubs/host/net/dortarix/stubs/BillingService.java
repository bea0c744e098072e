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
        Bundle b = response(0, "DETAILS_LIST");
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            long micros = id.endsWith(".year") ? 39990000 : 4990000; // the store's prices: a year 39.99, else 4.99
            b.getStringArrayList("DETAILS_LIST").add(String.format(Locale.US, "{\"productId\":\"%s\",\"type\":\"%s\","
                    + "\"price\":\"$%.2f\",\"price_amount_micros\":%d,\"price_currency_code\":\"USD\",\"title\":\"%s\","
                    + "\"description\":\"%s\"}", id, type, micros / 1e6, micros, id, id));
        }
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return response(0, "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST");
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // USER_CANCELED: the store's answer when the buyer does not pay (BILLING_UNAVAILABLE would say that it
        // cannot sell at all); Checkout reports it to the purchase's onError.
        return response(1);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // ITEM_NOT_OWNED
    }

    private static Bundle response(int code, String... lists) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        for (String list : lists)
            b.putStringArrayList(list, new ArrayList<String>());
        return b;
    }
}
