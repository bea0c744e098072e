/*
 * Holds the process-wide instance and hands the application context and a shared billing setup to
 * static callers. The constructor stores the instance and builds the Billing and Checkout objects
 * for the subscription SKUs before onCreate runs. So getInstance, getBilling and getCheckout work
 * once the application object exists, while getAppContext stays null until onCreate. onCreate then
 * applies the PRNG fixes, sets up the VPN log cache and starts Crashlytics.
 */
package net.dortarix.client;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.dortarix.client.billing.UpgradePlans;
import net.dortarix.client.core.PRNGFixes;
import net.dortarix.client.core.VpnStatus;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

public class DortaRixApplication extends Application {

    @Nonnull
    private final Billing mBilling;
    @Nonnull
    private final Checkout mCheckout;

    /**
     * Static so receivers, services and worker threads can reach the app context without one of
     * their own. It is null before onCreate.
     */
    private static Context context;

    @Nonnull
    private static DortaRixApplication instance;

    public static DortaRixApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        PRNGFixes.apply();
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
        Fabric.with(this, new Crashlytics());

    }

    public static Context getAppContext() {
        return context;
    }

    @Nonnull
    public Checkout getCheckout() {
        return mCheckout;
    }

    @Nonnull
    public Billing getBilling() {
        return mBilling;
    }

    public DortaRixApplication() {
        instance = this;
        mBilling = new Billing(this, new Configuration());
        // Checkout learns the subscription products under the "subs" type, using the SKU list from
        // UpgradePlans.
        mCheckout = Checkout.forApplication(mBilling, Products.create().add("subs", UpgradePlans.getSkus()));
    }

    /**
     * An inner class rather than a static one, because getFallbackInventory reads the outer
     * mBilling.
     */
    private class Configuration extends Billing.DefaultConfiguration {
        @Override
        @Nonnull
        public String getPublicKey() {
            String s = null;
            try {
                s = "YOUR_BILLING_PUBLIC_KEY";
            } catch (IllegalArgumentException e) {
            }

            return s;
        }

        @Override
        @Nullable
        public Inventory getFallbackInventory(@Nonnull Checkout checkout, @Nonnull Executor onLoadExecutor) {
            // Falls back to the older Robotmedia purchase database only when one exists on the
            // device; otherwise it gives no fallback inventory.
            return RobotmediaDatabase.exists(mBilling.getContext()) ? new RobotmediaInventory(checkout, onLoadExecutor) : null;
        }
    }
}
