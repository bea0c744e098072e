/*
 * Runs as an activity with no screen of its own: it loads the store inventory through the checkout
 * library, rebuilds the shared UpgradePlans list from the subscription products, then finishes
 * itself. For each subscription SKU it looks for a purchased purchase, otherwise an expired one.
 * If the current account status allows upgrading, that purchase's JSON goes to the API client for
 * registration. Checkout starts in onCreate and stops in onDestroy.
 */
package net.dortarix.client.billing;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nonnull;

import net.dortarix.client.R;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.VpnStatus;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class PurchaseChecker extends Activity {
	boolean isInventoryLoaded = false;
	@Nonnull
	private final ActivityCheckout mCheckout = Checkout.forActivity(this, DortaRixApplication.getInstance().getCheckout());	
	@Nonnull
	private Inventory mInventory;
	InventoryLoadedListener mInventoryLoadedListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCheckout.start();
		if (!isInventoryLoaded) {
			startLoadInventory();
		}
	}

	private void startLoadInventory() {
		mInventory = mCheckout.loadInventory();
		mInventoryLoadedListener = new InventoryLoadedListener();
		mInventory.whenLoaded(mInventoryLoadedListener);		
	}
	
	@Override
	protected void onDestroy() {
		mCheckout.stop();
		isInventoryLoaded = false;
		super.onDestroy();
	}

	public class InventoryLoadedListener implements Inventory.Listener {
		@Override
		public void onLoaded(@Nonnull Inventory.Products products) {
			final Inventory.Product product = products.get(ProductTypes.SUBSCRIPTION);
			// The list is cleared before the supported check, so an unsupported subscription type
			// leaves it empty.
			UpgradePlans.clear();
			if ( product.supported ) {
				isInventoryLoaded = true;
				for (Sku sku : product.getSkus()) {
					// needs to process subscriptions
					Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
					if (purchase == null) {
						purchase = product.getPurchaseInState(sku, Purchase.State.EXPIRED);
					}
					if (purchase!=null) {
						try {
							String payload = purchase.toJson(true);
							if (APIClient.status.getSubscriptionUpgradable()) {
								APIClient.getInstance().registerPurchase(PurchaseChecker.this, payload);
							}
							new UpgradePlans.UpgradePlan(PurchaseChecker.this, sku, purchase);	
						} catch (Exception e) {
							VpnStatus.logError(R.string.api_error_runtime, "DORTARIX:Inventory.onLoaded", e.getMessage());
						}
					} 
					// Every SKU gets a plan, with a null purchase when none was found.
					UpgradePlans.UpgradePlan plan = new UpgradePlans.UpgradePlan(PurchaseChecker.this, sku, purchase);
					UpgradePlans.add(plan);
				}
			}
			// The check has no screen of its own: it ends once the inventory is processed.
			finish();
		}
	}	
	
	private void reloadInventory(){
		// Reuses the same listener, so a reload rebuilds the plan list the same way.
		mInventory.load().whenLoaded(mInventoryLoadedListener);
	}
}
