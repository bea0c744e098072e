/*
 * Holds one account's connection rights and traffic figures, parsed from server JSON by
 * fromJSONString and written back by toString, and tracks traffic within a VPN session. Parsing
 * stamps lastCheck, which isNeedRenew compares with the renew interval. setStartSession takes a
 * snapshot of remaining, and getRemaining subtracts current_session from that snapshot.
 * getNeedWarn tests that result against two thresholds, and a cap of -1 marks an unlimited plan,
 * which turns warnings off.
 */
package net.dortarix.client.api;

import java.util.Date;
import java.util.GregorianCalendar;

import net.dortarix.client.R;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.billing.UpgradePlans;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatus {
	
	public int cap;
	public int remaining;
	public boolean canConnect;
	public long rx;
	public long tx;
	public String error;
	public int renew;
	public UpgradePlans.UpgradePlan plan;
	public Date lastCheck;
	public int start_session_remaining = 0; // remaining at time of connection
	public int current_session = 0;
	
	public static final  int MIN_WARN_TRAFFIC_STEP_1 = 5;
	public static final  int MIN_WARN_TRAFFIC_STEP_2 = 0;
	/**
	 * Each flag lets its threshold fire once per session; setStartSession clears both.
	 */
	private Boolean warnedStep1 = false;
	private Boolean warnedStep2 = false;
	
	/**
	 * Makes the test-and-set of the warned flags in getNeedWarn atomic, so two concurrent callers
	 * can't both get true for the same step.
	 */
	private final Object Lock = new Object();
	
	@Override
	public String toString() {
		String result = "{}";
		try {			
			JSONObject bandwidth = new JSONObject();
			bandwidth.put(Config.ACCOUNT_BANDWIDTH_CAP, cap);
			bandwidth.put(Config.ACCOUNT_BANDWIDTH_REMAINING, remaining);
			bandwidth.put(Config.ACCOUNT_BANDWIDTH_RX, rx);
			bandwidth.put(Config.ACCOUNT_BANDWIDTH_TX, tx);
			
			JSONObject status = new JSONObject();
			status.put(Config.ACCOUNT_CAN_CONNECT, canConnect);
			status.put(Config.ACCOUNT_ERROR, error);
			status.put(Config.ACCOUNT_RENEW, renew);
			status.put(Config.ACCOUNT_BANDWIDTH, bandwidth);
			if(plan!=null){
				JSONObject subs = plan.toJSON();
				status.put(Config.ACCOUNT_SUBSCRIPTION, subs);
			}
			result = status.toString();
			
		} catch (JSONException je){
		}
		
		return result;
	}

	/**
	 * Throws if canConnect, error, renew or bandwidth with its cap, rx and tx is missing, and
	 * fields already assigned by then keep their new values. The remaining key is never read here
	 * but recomputed from the traffic.
	 */
	public void fromJSONString(String source) throws JSONException{
		JSONObject object = new JSONObject(source);
		this.canConnect = object.getBoolean(Config.ACCOUNT_CAN_CONNECT);
		this.error = object.getString(Config.ACCOUNT_ERROR);
		this.renew = object.getInt(Config.ACCOUNT_RENEW);
		
		JSONObject bandwidth = object.getJSONObject(Config.ACCOUNT_BANDWIDTH);
		if (bandwidth.getString(Config.ACCOUNT_BANDWIDTH_CAP).compareTo("null") == 0) {
			// unlimited
			this.cap = -1;
		} else {
			this.cap = bandwidth.getInt(Config.ACCOUNT_BANDWIDTH_CAP);
		}
		this.rx = bandwidth.getLong(Config.ACCOUNT_BANDWIDTH_RX);
		this.tx = bandwidth.getLong(Config.ACCOUNT_BANDWIDTH_TX);
		// Only a positive cap is metered; a cap of 0 also ends up with remaining -1.
		if (this.cap > 0) {
			// The larger direction counts, with integer division by 1024*1024: cap 1000, rx
			// 524288000 and tx 1000 give used 500 and remaining 500.
			long used = Math.max(this.rx,this.tx) / (1024*1024);
			this.remaining = (int)(this.cap - used);
		} else {
			// unlimited
			this.remaining = -1;
		}
		
		GregorianCalendar gc = new GregorianCalendar();
		this.lastCheck = gc.getTime();
		// A missing or unparsable subscription is caught here and leaves plan null instead of
		// failing the whole parse.
		try {
			JSONObject subscription = object.getJSONObject(Config.ACCOUNT_SUBSCRIPTION);
			this.plan = new UpgradePlans.UpgradePlan();
			this.plan.fromJSONString(subscription.toString());
			
		} catch (JSONException e) {
			this.plan = null;
		}
		
	}
	
	/**
	 * Call after a fresh fromJSONString so the snapshot holds the latest remaining; it also
	 * restarts both warning steps for the new session.
	 */
	public void setStartSession(){
		this.start_session_remaining = this.remaining;
		this.current_session = 0;
		this.warnedStep1 = false;
		this.warnedStep2 = false;
	}

	public long getSecondsElapsed(){
		GregorianCalendar gc = new GregorianCalendar();
		Date now = gc.getTime();
		// With no check yet, a full day is reported, so isNeedRenew is true for any renew under
		// 86400.
		long timespan = 24*60*60;
		if (this.lastCheck != null) {
			timespan = (now.getTime() - this.lastCheck.getTime()) / 1000;
		}
		return timespan;
	}
	
	public boolean isNeedRenew() {
		// renew is compared as seconds, the unit getSecondsElapsed returns.
		return getSecondsElapsed() > this.renew;
	}

	public int getRemaining() {
		// Counts from the setStartSession snapshot, not from remaining: a start of 100 and
		// current_session 97 give 3, which is within the step-1 limit.
		return this.start_session_remaining - this.current_session;
	}

	/**
	 * Fires at most once per threshold per session: first at 5 or less remaining, then at 0 or
	 * less. Hitting step 2 first also marks step 1, so step 1 can't fire afterwards. An unlimited
	 * plan (cap -1, remaining -1) never warns.
	 */
	public boolean getNeedWarn() {
		boolean result = false;
		if (this.cap == -1) {
			// unlimited
		} else if (getRemaining() <= MIN_WARN_TRAFFIC_STEP_2) {
			// warning step 2
			synchronized (this.Lock) {
				if (!warnedStep2) {
					warnedStep2 = true;
					warnedStep1 = true;
					result = true;
				}
			}
		} else if (getRemaining() <= MIN_WARN_TRAFFIC_STEP_1) {
			// warning step 1
			synchronized (this.Lock) {
				if (!warnedStep1) {
					warnedStep1 = true;
					result = true;
				}
			}
		}
		return result;
	}

	public int getUsed() {
		return this.current_session;
	}

	public boolean getSubscriptionUpgradable() {
		// With no plan known, upgrading is allowed by default, so PurchaseChecker still registers
		// purchases.
		boolean result = true;
		if (this.plan != null) {
			result = this.plan.getUpgradable();
		}
		return result;
	}

	public String getSubscriptionName(){
		if (this.plan != null) {
			return this.plan.getName();	
		} else {
			// Falls back to a localized placeholder read through the application context.
			return DortaRixApplication.getAppContext().getString(R.string.plan_no_name);
		}
			
	}

	private UpgradePlans.UpgradePlan getSubscription() {
		return this.plan;
	}
}
