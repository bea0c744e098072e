/*
 * Serves as a static registry of subscription plans: the known SKU ids with their name and
 * description resources, plus the list of plans built from the store inventory. An UpgradePlan is
 * built either from a store SKU with an optional purchase, taking its price and localized texts
 * from the registry, or from the account subscription JSON, where missing keys fall back to
 * defaults. toJSON writes id, title, description, payment system and the upgrade flag, the same
 * keys fromJSONString reads. Price, currency, SKU and purchase therefore do not pass through JSON.
 */
package net.dortarix.client.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dortarix.client.R;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.api.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class UpgradePlans {
	public static final ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Declared before the static block below, so the map exists when CreateSku runs; moving that
	 * block above these fields would hit a null map.
	 */
	private static Map<String, PlanDescription> descriptionMap = new HashMap<String, UpgradePlans.PlanDescription>();

	/**
	 * Shared and mutable: PurchaseChecker clears and refills it, and getPlanList hands out this
	 * same list.
	 */
	private static ArrayList<UpgradePlan> PlanList = new ArrayList<UpgradePlan>();
	public static String DEFAULT_PAYMENT_SYSTEM = "googleplay";
	
	static {
		CreateSku("net.dortarix.month", R.string.plan_month_name, R.string.plan_month_description);
		CreateSku("net.dortarix.year", R.string.plan_year_name, R.string.plan_year_description);
	}

	public static void clear() {
		UpgradePlans.PlanList.clear();
	}
	
	public static void add(UpgradePlan plan) {
		UpgradePlans.PlanList.add(plan);
	}
	
	public static ArrayList<UpgradePlan> getPlanList(){
		return UpgradePlans.PlanList;
	}
	
	/**
	 * Linear search by exact SKU id; returns null when no plan matches.
	 */
	public static UpgradePlan get(String sku) {
		for (UpgradePlan plan: UpgradePlans.PlanList) {
			if (plan.sku.id.compareTo(sku) == 0) {
				return plan;
			}
		}
		return null;
	}

	public static PlanDescription getDescription(String id) {
		return UpgradePlans.descriptionMap.get(id);
	}

	/**
	 * Assigned in the static block at the end of the class, which runs after the earlier static
	 * block because static blocks run in textual order.
	 */
	private static final ArrayList<UpgradePlan> blankArray;

	public static ArrayList<String> getSkus() {
		return UpgradePlans.ids;
	}

	/**
	 * Keeps ids and descriptionMap in step; a repeated id would appear twice in ids while the map
	 * keeps the last description.
	 */
	private static void CreateSku(String id, int NameResId, int DescriptionResId) {
		ids.add(id);
		UpgradePlans.descriptionMap.put(id, new PlanDescription(id, NameResId, DescriptionResId));
	}

	@Deprecated
	public static ArrayList<UpgradePlan> getBlankArray() {
		return UpgradePlans.blankArray;
	}
	
	public static class PlanDescription {
		public final String ID;
		public final int NameResId;
		public final int DescriptionResId;
		public PlanDescription(String id, int NameResId, int DescriptionResId) {
			this.ID = id;
			this.NameResId = NameResId;
			this.DescriptionResId = DescriptionResId;
		}
	}

	public static class UpgradePlan {
		private static final String upgradbleIds[] = {"265769","271961","0","1",""};
		private boolean blank;
		private float Price;
		private String Currency;
		private Sku sku;
		private Purchase purchase = null;
		private boolean purchased = false; // standing of google play
		private boolean expired = false; // standing of google play
		private boolean canceled = false; // standing of google play
		private boolean canUpgrade = true;
		
		private String ID;
		private String Description;
		private String Name;
		private String paymentSystem;
		
		/**
		 * A blank plan leaves every other field unset, so getPaymentSystem returns "" and the
		 * other getters can return null.
		 */
		public UpgradePlan() {
			this.blank = true;
		}
		
		public UpgradePlan(Context context, Sku sku, Purchase purchase) {
			this.sku = sku;
			this.blank = false;
			this.ID = sku.id;
			this.Currency = sku.detailedPrice.currency;
			// Store amounts are in micro-units: 4990000 becomes 4.99.
			this.Price = sku.detailedPrice.amount / 1000000.F;
			if (purchase != null) {
				if (purchase.state == Purchase.State.PURCHASED) {
					this.purchased = true;
				}
				if (purchase.state == Purchase.State.EXPIRED) {
					this.expired = true;
				}
				if (purchase.state == Purchase.State.CANCELLED) {
					this.canceled = true;
				}
			}

			try {
				// An id with no registered description makes this throw, and the catch leaves Name
				// and Description null.
				PlanDescription planDescription = UpgradePlans.getDescription(this.ID);
						
				this.Name = context.getString(planDescription.NameResId);
				this.Description = context.getString(planDescription.DescriptionResId);
				
			} catch (Exception e) {
				
			}
			// Any non-null purchase marks the plan purchased, whatever its state, while the
			// expired and canceled flags set above stay as they are.
			if (purchase != null) {
				this.purchase = purchase;
				this.purchased = true;
			}
			
			this.paymentSystem = UpgradePlans.DEFAULT_PAYMENT_SYSTEM;
		}
		
		public void fromJSONString(String source) throws JSONException{
			JSONObject object = new JSONObject(source);

			// Each absent key gets a default instead of throwing.
			if (object.has(Config.ACCOUNT_SUBSCRIPTION_ID)) {
				this.ID = object.getString(Config.ACCOUNT_SUBSCRIPTION_ID);
			} else {
				this.ID = "";
			}
			
			if (object.has(Config.ACCOUNT_SUBSCRIPTION_TITLE)) {
				this.Name = object.getString(Config.ACCOUNT_SUBSCRIPTION_TITLE);
			} else {
				this.Name = DortaRixApplication.getAppContext().getString(R.string.plan_unknown);
			}

			if (object.has(Config.ACCOUNT_SUBSCRIPTION_DESCRIPTION)) {
				this.Description = object.getString(Config.ACCOUNT_SUBSCRIPTION_DESCRIPTION);
			} else {
				this.Description = "";
			}
			
			if (object.has(Config.ACCOUNT_SUBSCRIPTION_SYSTEM)) {
				this.paymentSystem = object.getString(Config.ACCOUNT_SUBSCRIPTION_SYSTEM);
			} else {
				this.paymentSystem = UpgradePlans.DEFAULT_PAYMENT_SYSTEM;
			}

			if (object.has(Config.ACCOUNT_SUBSCRIPTION_UPGRADABLE)) {
				this.canUpgrade = object.getBoolean(Config.ACCOUNT_SUBSCRIPTION_UPGRADABLE);
			} else {
				this.canUpgrade = true;
			}
			
			// Resets the store-only fields, so a reused plan keeps no earlier SKU or purchase.
			this.Currency = "USD";
			this.Price = 0;
			this.blank = false;
			this.purchase = null;
			this.sku = null;
		}
		
		@Override
		public String toString() {
			String result = "{}";
			try {
				JSONObject object = toJSON();
				
				result = object.toString();
			} catch (JSONException je){
			}
			return result;
		}
		
		public JSONObject toJSON() throws JSONException {
			JSONObject object = new JSONObject();
			
			object.put(Config.ACCOUNT_SUBSCRIPTION_ID, this.ID);
			object.put(Config.ACCOUNT_SUBSCRIPTION_TITLE, this.Name);
			object.put(Config.ACCOUNT_SUBSCRIPTION_DESCRIPTION, this.Description);
			object.put(Config.ACCOUNT_SUBSCRIPTION_SYSTEM, this.paymentSystem);
			object.put(Config.ACCOUNT_SUBSCRIPTION_UPGRADABLE, this.canUpgrade);
			
			return object;
		}
		
		public boolean getUpgradable() {
			return this.canUpgrade;
		}
		
		public int compareTo(UpgradePlan plan){
			// Orders plans by ID text; "net.dortarix.month" sorts before "net.dortarix.year".
			return this.ID.compareTo(plan.ID);
		}
		
		public void setBlank(boolean blank){
			this.blank = blank;
		}
		
		public boolean getBlank() {
			return this.blank;
		}
		
		public float getPrice() {
			return this.Price;
		}

		public String getCurrency() {
			return this.Currency;
		}
		
		public String getID() {
			return this.ID;
		}
		
		public String getDescription() {
			return this.Description;
		}

		public String getName() {
			return this.Name;
		}
		
		public Purchase getPurchase() {
			return this.purchase;
		}
		
		public boolean getPurchased() {
			return this.purchased;
		}
		
		public boolean getExpired() {
			return this.expired;
		}
		
		public boolean getCanceled() {
			return this.canceled;
		}
		
		public Sku getSku() {
			return this.sku;
		}
		
		public String getPaymentSystem() {
			String result = "";
			// Null only on a plan built with the no-argument constructor.
			if (this.paymentSystem != null) {
				result = this.paymentSystem;
			}
			return result;
		}
	}

	static {
		// Holds a single blank plan.
		blankArray = new ArrayList<UpgradePlan>();
		blankArray.add(new UpgradePlan());
	}
}
