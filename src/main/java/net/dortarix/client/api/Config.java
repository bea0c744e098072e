/*
 * Gathers the JSON key names shared by the account, location and subscription parsers and
 * serializers, so reading and writing each mapping use the same strings. It also holds a few fixed
 * values such as the platform name and the openvpn config name and type. Some keys repeat the same
 * text in different groups, for example "error" and "paymentSystem", since each group reads its
 * own object. An instance carries client-side state: a VPN profile, the openvpn config text, the
 * client token and the install time.
 */
package net.dortarix.client.api;

import de.blinkt.openvpn.VpnProfile;

import java.util.Date;

public class Config {
	/*common keys*/
	public static final String COMMON_ERROR = "error";
	public static final String PLATFORM =  "platform";
	public static final String INSTALL_TIME =  "installTime";
	public static final String DEVICE_ID =  "deviceId";
	public static final String PLATFORM_NAME = "android";
	
	public static final String CLIENT_TOKEN =  "clientToken";
	public static final String INCLUDE_CONFIG =  "includeConfig";
	public static final String OPENVPN_CONFIG =  "openvpnConfig";
	
	/*config to bind*/
	public static final String BIND_EMAIL =  "email";
	public static final String BIND_PASSWORD = "password";

	/*account status*/
	public static final String CLIENT_CONNECTED_ACCOUNT =  "account";
	/**
	 * Read and written by AccountStatus at the top level of the account object.
	 */
	public static final String ACCOUNT_CAN_CONNECT =  "canConnect";
	public static final String ACCOUNT_BANDWIDTH =  "bandwidth";
	/**
	 * These four keys sit inside the nested bandwidth object.
	 */
	public static final String ACCOUNT_BANDWIDTH_CAP =  "cap";
	public static final String ACCOUNT_BANDWIDTH_REMAINING = "remaining";
	public static final String ACCOUNT_BANDWIDTH_RX =  "rx";
	public static final String ACCOUNT_BANDWIDTH_TX =  "tx";
	public static final String ACCOUNT_ERROR =  "error";
	public static final String ACCOUNT_RENEW =  "renew";
	
	
	public static final String ACCOUNT_SUBSCRIPTION =  "subscription";
	/**
	 * Keys inside the subscription object, shared by UpgradePlan.toJSON and fromJSONString.
	 */
	public static final String ACCOUNT_SUBSCRIPTION_ID = "id";
	public static final String ACCOUNT_SUBSCRIPTION_TITLE = "title";
	public static final String ACCOUNT_SUBSCRIPTION_DESCRIPTION = "description";
	public static final String ACCOUNT_SUBSCRIPTION_SYSTEM = "paymentSystem";
	public static final String ACCOUNT_SUBSCRIPTION_UPGRADABLE = "canUpgrade";

	/*openvpn config file*/
	public static final String CONFIG_NAME =  "DortaRix";
	public static final String CONFIG_TYPE =  "openvpn";
	
	/*settings*/
	public static final String SETTINGS_SENDLOGS =  "allowlogging";

	/*upgrades*/
	public static final String PURCHASE_PAYMENT_SYSTEM =  "paymentSystem";
	/**
	 * Same text as UpgradePlans.DEFAULT_PAYMENT_SYSTEM.
	 */
	public static final String PAYMENT_SYSTEM_GOOGLEPLAY =  "googleplay";
	public static final String PURCHASE_PAYLOAD =  "payload";
	
	/*locations*/
	public static final String LOCATIONS =  "zones";
	public static final String LOCATIONS_ID = "id";
	public static final String LOCATIONS_TITLE = "title";
	public static final String LOCATIONS_NEEDS_UPGRADE = "needsUpgrade";
	public static final String LOCATIONS_COUNTRY_CODE = "countryCode";
	public static final String LOCATIONS_LAT =  "lat";
	/**
	 * The longitude key's JSON text is "lon", not "lng".
	 */
	public static final String LOCATIONS_LNG =  "lon";
	public static final String LOCATION_ZONE =  "zone";
	/**
	 * Holds the id of the selected location, written and read by Locations.
	 */
	public static final String LOCATIONS_CURRENT =  "current";
	
	
	/*do not in api*/
	public VpnProfile vpnProfile;
	public String openvpnConfig;
	public String clientToken;
	public Date installTime;
			
	
}
