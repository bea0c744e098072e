/*
 * Shows the subscription plans sold through in-app billing, a login form and the account's current
 * plan, and starts purchases. onCreate starts the Checkout billing object and its purchase flow,
 * adds the login fragment and then loads the inventory, but only once the VPN status is settled at
 * connected or not connected. InventoryLoadedListener rebuilds the shared UpgradePlans list, sends
 * any existing purchase to the server and shows either the plan list or the single owned plan.
 * Choosing a plan calls purchase, and PurchaseListener then registers the purchase or refreshes
 * the account status before reloading the inventory.
 */
package net.dortarix.client.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import javax.annotation.Nonnull;

import net.dortarix.client.R;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.adapters.PremiumPlansAdapter;
import net.dortarix.client.adapters.PremiumPlansViewHolder;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.billing.UpgradePlans;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.client.fragments.LoginFragment;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

/**
 * Receives taps on plans in the list, results from the login fragment, clicks on the selected-plan
 * panel and VPN state changes.
 */
public class AccountActivity extends AppCompatActivity implements PremiumPlansAdapter.OnItemSelectedListener,
        LoginFragment.OnFragmentInteractionListener, View.OnClickListener,
        VpnStatus.StateListener
{

    private ScrollView loginForm;
    private ProgressBar loginProgress;
    private RecyclerView recyclerView;
    private LinearLayout layoutSelectedPlan, layoutSubsUnavailable;
    private RelativeLayout layoutUpgraded;
    private PremiumPlansAdapter recyclerAdapter;
    private PremiumPlansViewHolder viewHolder;

    /**
     * Read from the "login" intent extra; it sets the toolbar title and, when no purchase is
     * found, hides the plan list after loading.
     */
    boolean isLoginActivity = false;
    /**
     * Set only when the billing service reports subscriptions as supported. loadInventoryChecked
     * and updateState check it so that they start no load once one has finished; onDestroy clears
     * it.
     */
    boolean isInventoryLoaded = false;
    /**
     * The plan shown in the selected-plan panel; onClick reads it to decide what a tap does.
     */
    UpgradePlans.UpgradePlan selectedPlan;

    @Nonnull
    private final ActivityCheckout mCheckout;

    /**
     * Assigned in startLoadInventory; reloadInventory reuses it with mInventoryLoadedListener.
     */
    @Nonnull
    private Inventory mInventory;

    InventoryLoadedListener mInventoryLoadedListener;


    public AccountActivity()
    {
        // Binds the application's shared Checkout to this activity, which is why the field can be
        // final.
        mCheckout = Checkout.forActivity(this, DortaRixApplication.getInstance().getCheckout());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        isLoginActivity = getIntent().getBooleanExtra("login", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(isLoginActivity)
            toolbar.setTitle(R.string.title_activity_login);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);

        layoutUpgraded = (RelativeLayout) findViewById(R.id.upgradedFragment);
        layoutSelectedPlan = (LinearLayout) findViewById(R.id.selectedPlan);
        layoutSubsUnavailable = (LinearLayout) findViewById(R.id.subsUnavailable);
        loginForm = (ScrollView) findViewById(R.id.login_form);

        LayoutInflater inflater = getLayoutInflater();
        // With attachToRoot true, inflate returns layoutSelectedPlan itself, so the view holder
        // wraps the whole panel and not only the inflated row.
        View v = inflater.inflate(R.layout.item_plan, layoutSelectedPlan, true);

        inflater = getLayoutInflater();
        inflater.inflate(R.layout.item_nodata, layoutSubsUnavailable);

        viewHolder = PremiumPlansViewHolder.newInstance(v, null);
        layoutUpgraded.setVisibility(View.GONE);

        loginProgress = (ProgressBar) findViewById(R.id.login_progress);
        // The list stays hidden and the spinner shows until InventoryLoadedListener has results.
        recyclerView.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);

        // The purchase flow must exist before purchase() runs, because it passes
        // mCheckout.getPurchaseFlow(); onDestroy tears both down in reverse order.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());

        layoutSelectedPlan.setOnClickListener(this);

        // After a recreation the fragment manager restores the login fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            Fragment loginFragment = LoginFragment.newInstance(false);
            getSupportFragmentManager().beginTransaction().add(R.id.login_fragment, loginFragment).disallowAddToBackStack().commit();
        }

        loadInventoryChecked();

    }

    /**
     * The inventory loads at once only when the last VPN level is connected or not connected. In
     * any other level this activity registers as a state listener, and updateState starts the load
     * when the level settles.
     */
    private void loadInventoryChecked()
    {
        if (!isInventoryLoaded)
        {
            if( (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) ||
                    (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED))
                startLoadInventory();
            else
                VpnStatus.addStateListener(this);
        }
    }

    private void startLoadInventory() {
        // Each call creates a new inventory request; the listener is kept so reloadInventory can
        // reuse it.
        mInventory = mCheckout.loadInventory();
        mInventoryLoadedListener = new InventoryLoadedListener();
        mInventory.whenLoaded(mInventoryLoadedListener);
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The blank placeholders fill the list until the real plans arrive.
        recyclerAdapter = new PremiumPlansAdapter(UpgradePlans.getBlankArray());
        recyclerView.setAdapter(recyclerAdapter);

        recyclerAdapter.setOnItemSelectedListener(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // When a hardware keyboard appears, the login form scrolls to its bottom; post delays this
        // until after the new layout pass.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

            loginForm.post(new Runnable() {
                public void run() {
                    loginForm.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // hard keyboard hidden
        }
    }


    @Override
    public void onItemSelected(int position)
    {
        // The adapter may be showing the blank placeholder array, so the position is checked
        // against the real plan list, and blank entries are never purchased.
        if (position < UpgradePlans.getPlanList().size()) {
            UpgradePlans.UpgradePlan plan = UpgradePlans.getPlanList().get(position);
            if (!plan.getBlank()) {
                purchase(plan.getSku());
            }

        }
    }


    /**
     * Replaces the plan list with the single-plan panel. For the default payment system an expired
     * plan shows a renew state, a canceled one a canceled state and any other an upgraded state;
     * every other payment system gets the uncancelable state.
     */
    public void onUpgraded(UpgradePlans.UpgradePlan plan)
    {
        recyclerView.setVisibility(View.GONE);

        viewHolder.setItemData(plan);

        layoutSelectedPlan.setVisibility(View.VISIBLE);
        layoutSubsUnavailable.setVisibility(View.GONE);

        layoutUpgraded.setVisibility(View.VISIBLE);

        if (plan.getPaymentSystem().compareTo(UpgradePlans.DEFAULT_PAYMENT_SYSTEM) == 0) {
            if (plan.getExpired())
                viewHolder.setNeedRenew();
            else if (plan.getCanceled())
                viewHolder.setUpgradedCanceled();
            else
                viewHolder.setUpgraded();
        }
        else {
            viewHolder.setUpgradedUncancalable();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checkout needs the billing result to finish the purchase flow and call PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {

        // Removed here whether or not loadInventoryChecked added it.
        VpnStatus.removeStateListener(this);

        mCheckout.destroyPurchaseFlow();
        mCheckout.stop();
        isInventoryLoaded = false;
        super.onDestroy();
    }


    /**
     * Shows the spinner again and reloads the same inventory; onLoaded then rebuilds the list and
     * the selected plan.
     */
    private void reloadInventory()
    {
        recyclerView.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        mInventory.load().whenLoaded(mInventoryLoadedListener);
    }


    private void purchase(@Nonnull Sku sku)
    {
        Log.d("ZEN", "Purchasing " + sku.toString() + "...");
        VpnStatus.logDebug("DORTARIX: Purchasing sku: " + sku.toString());

        // The purchase request is sent only once billing is ready; the client token from the API
        // config goes with it as the payload.
        mCheckout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.purchase(sku, APIClient.getInstance().getConfig().clientToken, mCheckout.getPurchaseFlow());
            }
        });
    }

    /**
     * On a successful login the account status is fetched with the flag set to true. The callback
     * switches to the UI thread before touching views, then marks the session as started and shows
     * the plan; the zones are fetched as well.
     */
    @Override
    public void onFragmentInteraction(int result) {
        if( result == RESULT_OK )
        {
            APIClient.getInstance().getAccountStatus(new APIClient.OnRequestResultListener() {
                @Override
                public void onRequestResult(final int code, final String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            APIClient.status.setStartSession();
                            ForceDisplayAccountStatus();
                        }
                    });
                }
            }, true);
            APIClient.getInstance().getZones();
        }
    }

    /**
     * Shows the server-reported plan only when one exists and can no longer be upgraded; otherwise
     * the current view is left as it is.
     */
    public void ForceDisplayAccountStatus() {
        if( APIClient.status.plan != null )
            if( !APIClient.status.getSubscriptionUpgradable() ) {
                selectedPlan = APIClient.status.plan;
                onUpgraded(APIClient.status.plan);
            };

    }

    public void onClick(View v) {
        if( v == layoutSelectedPlan ) {
            if( selectedPlan != null ) {
                // An expired plan with a SKU starts a new purchase, and the store or website page
                // below still opens afterwards.
                if( selectedPlan.getExpired() )
                    if( selectedPlan.getSku() != null )
                        purchase(selectedPlan.getSku());

                // Plans from the default payment system open this app's store page through a
                // market URI; others open the service website.
                if (selectedPlan.getPaymentSystem().compareTo(UpgradePlans.DEFAULT_PAYMENT_SYSTEM) == 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(i);
                }
                else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vpn-service.example/")));
                }
            }
        }
    }

    /**
     * Called for every VPN state change. Once the level is connected or not connected and nothing
     * is loaded yet, the load is posted to the UI thread, because the views it touches belong
     * there.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        if( (!isInventoryLoaded) &&
                ((level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED ) ||
                 (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED ))
         )
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoadInventory();
                }
            });
        }
    }

    public class PurchaseListener implements RequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase result) {
            Log.d("PURCHASE", result.sku);

            VpnStatus.logDebug("DORTARIX: Purchase sku: " + result.sku);

            try {
                String payload = result.toJson(true);
                // While the subscription can still be upgraded, the purchase JSON is sent to the
                // server; otherwise the account status and zones are refreshed instead.
                if (APIClient.status.getSubscriptionUpgradable())
                    APIClient.getInstance().registerPurchase(AccountActivity.this, payload);
                else {
                    APIClient.getInstance().getAccountStatus(null, true);
                    APIClient.getInstance().getZones();
                }
            }
            catch(Exception e) {
                VpnStatus.logError(R.string.api_error_runtime, "DORTARIX:PurchaseListener.onSuccess", e.getMessage());
            }
            finally {
                // Runs even after an exception, so the inventory reloads after every successful
                // purchase.
                onPurchased(false);
            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Only ITEM_ALREADY_OWNED is handled, and onPurchased(true) does nothing; all other
            // errors are ignored.
            switch (response) {
                case ResponseCodes.ITEM_ALREADY_OWNED:
                    onPurchased(true);
                    break;
            }
        }

        private void onPurchased(boolean alreadyOwned) {
            if (!alreadyOwned) {
                reloadInventory();
            }
        }
    }

    public class InventoryLoadedListener implements Inventory.Listener
    {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // Only the subscription product type is read; other product types are not shown.
            final Inventory.Product product = products.get(ProductTypes.SUBSCRIPTION);
            UpgradePlans.UpgradePlan selected = null;

            // UpgradePlans is static and shared, so it is cleared first; otherwise each reload
            // would add the plans again.
            UpgradePlans.clear();

            if (product.supported) {

                isInventoryLoaded = true;

                for (Sku sku : product.getSkus()) {
                    // For each SKU the first purchase found is taken, in the order cancelled,
                    // purchased, expired. A SKU that is both cancelled and purchased is therefore
                    // shown as cancelled.
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.CANCELLED);
                    if( purchase == null )
                        purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if( purchase == null )
                        purchase = product.getPurchaseInState(sku, Purchase.State.EXPIRED);
                    if (purchase != null) {
                        try {
                            String payload = purchase.toJson(true);
                            if (APIClient.status.getSubscriptionUpgradable())
                                APIClient.getInstance().registerPurchase(AccountActivity.this, payload);

                            // Overwritten by each later SKU that has a purchase, so the last such
                            // SKU becomes the selected plan.
                            selected = new UpgradePlans.UpgradePlan(AccountActivity.this, sku, purchase);
                        }
                        catch (Exception e) {
                            VpnStatus.logError(R.string.api_error_runtime, "DORTARIX:Inventory.onLoaded", e.getMessage());
                        }
                    }
                    // Every SKU becomes a list entry, with a null purchase when none was found.
                    UpgradePlans.UpgradePlan plan = new UpgradePlans.UpgradePlan(AccountActivity.this, sku, purchase);
                    UpgradePlans.add(plan);

                }

                // With no SKUs at all, the blank array keeps the list from being empty.
                if (UpgradePlans.getPlanList().size() == 0)
                    recyclerAdapter.setItemList(UpgradePlans.getBlankArray());
                else
                    recyclerAdapter.setItemList(UpgradePlans.getPlanList());

                recyclerView.setVisibility(View.VISIBLE);
                loginProgress.setVisibility(View.GONE);
            }
            else {
                // Without subscription support the upgraded panel shows in place of the list, and
                // isInventoryLoaded stays false.
                recyclerView.setVisibility(View.GONE);
                loginProgress.setVisibility(View.GONE);
                layoutUpgraded.setVisibility(View.VISIBLE);
            }

            // With no purchase found, login mode hides the list and the plan shown comes from the
            // server status; otherwise the found purchase becomes the selected plan.
            if( selected == null ) {
                if (isLoginActivity) {
                    recyclerView.setVisibility(View.GONE);
                    layoutSubsUnavailable.setVisibility(View.GONE);
                    layoutUpgraded.setVisibility(View.VISIBLE);
                }
                ForceDisplayAccountStatus();
            }
            else {
                selectedPlan = selected;
                onUpgraded(selected);
            }
        }


    }

}
