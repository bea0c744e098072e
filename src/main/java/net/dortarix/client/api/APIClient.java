/*
 * Client for the provider's HTTP API, kept as one shared instance with static state for zones
 * (locations) and account status. Each call builds a JSON body, usually carrying the client token,
 * and sends it through request. It stores what the answer carries in config, locations or status
 * and in the default shared preferences, then reports a numeric code through result, or an error
 * code through fail. LoadConfig restores that state at start, and NewInstallSync obtains the token
 * that most other calls need. Async variants run the same work on a new thread, and Flush on the
 * pool cancels requests in flight without reporting them.
 */
package net.dortarix.client.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.R;
import net.dortarix.client.core.VpnStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's API: JSON POSTs to api_url + call name. Sync calls throw on failure; every call
 * reports its result code to the result listener.
 */
public class APIClient {
    /**
     * Preference keys under which the token, config text, install time, zones JSON and account
     * status JSON persist between runs.
     */
    private static final String PREF_TOKEN = "api_client_token";
    private static final String PREF_PROFILE = "api_openvpn_config";
    private static final String PREF_INSTALL_TIME = "api_install_time";
    private static final String PREF_ZONES = "api_zones";
    private static final String PREF_STATUS = "api_account_status";

    private static final APIClient instance = new APIClient();
    public static Locations locations = new Locations();
    public static AccountStatus status = new AccountStatus();
    /**
     * Shared by every request so that one Flush can cancel all calls in flight at once.
     */
    public static HttpInterruptableRequestPool httpInterruptableRequestPool = new HttpInterruptableRequestPool();
    /**
     * Set through setRequestLocationUpdate; while true, getZones re-selects the locally chosen
     * zone after loading the server's list, and a successful changeZoneSync clears it.
     */
    private static boolean needLocationUpdate = false;
    private static boolean needUiUpdate = false;

    private final Config config = new Config();
    /**
     * Global listener that receives every result code, after any per-call listener.
     */
    private OnRequestResultListener resultListener;

    public interface OnRequestResultListener {
        void onRequestResult(int resultCode, String message);
    }

    /**
     * The requests in flight. Flush() disconnects them; each then throws InterruptedException.
     */
    public static class HttpInterruptableRequestPool {
        /**
         * A connection stays here from the moment request opens it until request removes it. Flush
         * emptying the set is how request tells a cancellation from an ordinary I/O failure.
         */
        private final Set<HttpURLConnection> connections = new HashSet<HttpURLConnection>();

        synchronized void add(HttpURLConnection connection) {
            connections.add(connection);
        }

        /**
         * Returns false when Flush already removed the connection, which request reads as a
         * cancellation.
         */
        synchronized boolean remove(HttpURLConnection connection) {
            return connections.remove(connection);
        }

        public synchronized void Flush() {
            for (HttpURLConnection connection : connections) {
                // Disconnecting makes a thread blocked in that request's read or write fail with
                // an IOException.
                connection.disconnect();
            }
            // Clearing the set is what makes the later remove in request return false.
            connections.clear();
        }
    }

    public static APIClient getInstance() {
        return instance;
    }

    public static boolean isNeedLocationUpdate() {
        return needLocationUpdate;
    }

    public static void setRequestLocationUpdate(boolean need) {
        needLocationUpdate = need;
    }

    public static void setNeedUiUpdate() {
        needUiUpdate = true;
    }

    public static boolean getNeedUiUpdate() {
        return needUiUpdate;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = ApiDeviceStateReceiver.getCurrentNetworkInfo(DortaRixApplication.getAppContext());
        // getActiveNetworkInfo returns null when no network is active, so that case counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    public void setResultListener(OnRequestResultListener listener) {
        resultListener = listener;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Restores the state saved by earlier calls. Without a stored token, clientToken stays null,
     * and getZones and getAccountStatus return at once.
     */
    public void LoadConfig(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        config.clientToken = prefs.getString(PREF_TOKEN, null);
        // On a first run no install time is stored, so the current time is used; it is persisted
        // only once NewInstallSync succeeds.
        config.installTime = new Date(prefs.getLong(PREF_INSTALL_TIME, System.currentTimeMillis()));
        setProfile(prefs.getString(PREF_PROFILE, null));
        try {
            if (prefs.contains(PREF_ZONES)) {
                locations.fromJSONString(prefs.getString(PREF_ZONES, null));
            }
            if (prefs.contains(PREF_STATUS)) {
                status.fromJSONString(prefs.getString(PREF_STATUS, null));
                // Marks the session start at load time, as takeStatus does after a fresh answer.
                status.setStartSession();
            }
        } catch (JSONException e) {
            // Corrupt stored JSON is logged, and the state already loaded is kept.
            VpnStatus.logException(e);
        }
    }

    /**
     * Registers this install and stores the returned token and OpenVPN config. It reports code 0
     * on success and 1000 on failure, and rethrows the exception so the caller can react.
     */
    public void NewInstallSync(Context context) throws Exception {
        try {
            JSONObject body = new JSONObject();
            body.put(Config.PLATFORM, Config.PLATFORM_NAME);
            // Sent in seconds since the epoch, while the preference keeps milliseconds.
            body.put(Config.INSTALL_TIME, config.installTime.getTime() / 1000);
            body.put(Config.DEVICE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Asks for the OpenVPN config in the same answer, so one call yields a usable profile.
            body.put(Config.INCLUDE_CONFIG, true);
            JSONObject answer = request("install", body);
            config.clientToken = answer.getString(Config.CLIENT_TOKEN);
            setProfile(answer.getString(Config.OPENVPN_CONFIG));
            // Persisted only after both token and config were parsed, so an answer missing either
            // leaves the preferences untouched.
            prefs().edit().putString(PREF_TOKEN, config.clientToken).putString(PREF_PROFILE, config.openvpnConfig)
                    .putLong(PREF_INSTALL_TIME, config.installTime.getTime()).apply();
            result(null, 0, null);
        } catch (Exception e) {
            fail(null, 1000, e);
            throw e;
        }
    }

    /**
     * Refreshes the zone list in the background and reports code 1, or 1002 on error.
     */
    public void getZones() {
        // as MainActivity does: before the first sign-up there is nothing to ask
        if (config.clientToken == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The selection is read before the new list replaces it, so that it can be
                    // restored below.
                    Locations.Location chosen = locations.getSelected();
                    takeZones(request("zones", tokenBody()));
                    // a zone chosen here waits for the next Connect to reach the server
                    if (needLocationUpdate && chosen != null) {
                        // Re-selects the locally chosen zone by id in the freshly loaded list and
                        // saves it again.
                        locations.setSelected(chosen.id);
                        storeZones(DortaRixApplication.getAppContext());
                    }
                    result(null, 1, null);
                } catch (Exception e) {
                    fail(null, 1002, e);
                }
            }
        }).start();
    }

    /**
     * Asks the server to switch to zone id and reports code 2. It then also reports code 9 when
     * reconnect is set and the last level is LEVEL_CONNECTED; failures report 1002 and rethrow.
     */
    public void changeZoneSync(int id, boolean reconnect) throws Exception {
        try {
            JSONObject body = tokenBody();
            body.put(Config.LOCATION_ZONE, id);
            takeZones(request("zone", body));
            // The server now holds the choice, so getZones no longer re-applies the local one.
            needLocationUpdate = false;
            result(null, 2, null);
            if (reconnect && VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                result(null, 9, null);
            }
        } catch (Exception e) {
            fail(null, 1002, e);
            throw e;
        }
    }

    /**
     * Runs changeZoneSync on a thread between codes 5 and 6, so listeners see the start and end of
     * the change; 6 is sent even when the change failed.
     */
    public void changeZone(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                result(null, 5, null);
                try {
                    changeZoneSync(id, true);
                } catch (Exception e) {
                    // reported by changeZoneSync
                }
                result(null, 6, null);
            }
        }).start();
    }

    /**
     * Selects a zone only on the device, without a request; code 3 follows at once on the calling
     * thread.
     */
    public void changeCachedZone(Context context, int id) {
        locations.setSelected(id);
        storeZones(context);
        result(null, 3, null);
    }

    public void getAccountStatusSync() throws Exception {
        getAccountStatusSync(null, false);
    }

    public void getAccountStatus(OnRequestResultListener listener) {
        getAccountStatus(listener, false);
    }

    /**
     * includeConfig also refreshes the stored OpenVPN config. Without a token, nothing is sent and
     * no code is reported.
     */
    public void getAccountStatus(final OnRequestResultListener listener, final boolean includeConfig) {
        if (config.clientToken == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getAccountStatusSync(listener, includeConfig);
                } catch (Exception e) {
                    // reported by getAccountStatusSync
                }
            }
        }).start();
    }

    /**
     * Reports code 4 on success or 1002 on failure, to the given listener and then to the global
     * one.
     */
    private void getAccountStatusSync(OnRequestResultListener listener, boolean includeConfig) throws Exception {
        try {
            JSONObject body = tokenBody();
            body.put(Config.INCLUDE_CONFIG, includeConfig);
            JSONObject answer = request("account", body);
            if (includeConfig) {
                // Replaces the profile that LaunchVPN starts next.
                setProfile(answer.getString(Config.OPENVPN_CONFIG));
                prefs().edit().putString(PREF_PROFILE, config.openvpnConfig).apply();
            }
            takeStatus(answer);
            result(listener, 4, null);
        } catch (Exception e) {
            fail(listener, 1002, e);
            throw e;
        }
    }

    public void renewAccountStatus() {
        // Asks the server only when the cached status needs renewing; the answer arrives on
        // another thread.
        if (status.isNeedRenew()) {
            getAccountStatus(null);
        }
    }

    public long getTrialRemainingMins() {
        // Remaining trial time in whole minutes. With renew 3600 and 3000 seconds elapsed, this
        // gives (3600 - 3000) / 60 = 10; once elapsed passes renew, the result is clamped to 0.
        return Math.max(0, (status.renew - status.getSecondsElapsed()) / 60);
    }

    /**
     * Sends a Google Play purchase payload and takes the returned account status; code 8 on
     * success, 1008 on failure.
     */
    public void registerPurchase(Context context, final String payload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = tokenBody();
                    body.put(Config.PURCHASE_PAYMENT_SYSTEM, Config.PAYMENT_SYSTEM_GOOGLEPLAY);
                    body.put(Config.PURCHASE_PAYLOAD, payload);
                    takeStatus(request("purchase", body));
                    result(null, 8, null);
                } catch (Exception e) {
                    fail(null, 1008, e);
                }
            }
        }).start();
    }

    /**
     * Links this install to an account: 7 with the account name, or 1002 with the server's error.
     */
    public void bind(final String email, final String password, final OnRequestResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = tokenBody();
                    body.put(Config.BIND_EMAIL, email);
                    body.put(Config.BIND_PASSWORD, password);
                    // The message passed with code 7 is the account name from the answer.
                    result(listener, 7, request("bind", body).getString(Config.CLIENT_CONNECTED_ACCOUNT));
                } catch (Exception e) {
                    fail(listener, 1002, e);
                }
            }
        }).start();
    }

    /**
     * Keeps the raw text and its VpnProfile in step; null clears both.
     */
    private void setProfile(String openvpnConfig) {
        config.openvpnConfig = openvpnConfig;
        // CONFIG_NAME names the file the profile writes into the cache folder, so each new config
        // overwrites the previous file.
        config.vpnProfile = openvpnConfig == null ? null : new VpnProfile(Config.CONFIG_NAME, openvpnConfig);
    }

    private void takeZones(JSONObject answer) throws JSONException {
        // The whole answer is parsed as the locations JSON.
        locations.fromJSONString(answer.toString());
        storeZones(DortaRixApplication.getAppContext());
    }

    private void storeZones(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ZONES, locations.toString()).apply();
    }

    private void takeStatus(JSONObject answer) throws JSONException {
        // As in takeZones, the answer itself is the status JSON; it is saved in its re-serialized
        // form.
        status.fromJSONString(answer.toString());
        status.setStartSession();
        prefs().edit().putString(PREF_STATUS, status.toString()).apply();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(DortaRixApplication.getAppContext());
    }

    private JSONObject tokenBody() throws JSONException {
        return new JSONObject().put(Config.CLIENT_TOKEN, config.clientToken);
    }

    private void result(OnRequestResultListener listener, int code, String message) {
        // The global listener is read once into a local, so a concurrent setResultListener cannot
        // change it between the check and the call.
        OnRequestResultListener main = resultListener;
        if (listener != null) {
            listener.onRequestResult(code, message);
        }
        if (main != null) {
            main.onRequestResult(code, message);
        }
    }

    // A cancelled request (Flush) is not reported.
    private void fail(OnRequestResultListener listener, int code, Exception e) {
        // An InterruptedException marks a request cancelled by Flush or an interrupted thread; it
        // is neither logged nor reported. Any other failure is logged and reported with the
        // exception's message.
        if (!(e instanceof InterruptedException)) {
            VpnStatus.logError(R.string.api_error_runtime, "DORTARIX:APIClient", e.getMessage());
            result(listener, code, e.getMessage());
        }
    }

    /**
     * POSTs body to api_url + call, registered in the pool while in flight. An answer with a
     * non-empty "error" throws an Exception with that text.
     */
    private JSONObject request(String call, JSONObject body) throws Exception {
        // A thread that is already interrupted does not open a connection.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
        URL url = new URL(DortaRixApplication.getAppContext().getString(R.string.api_url) + call);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // Registered before any I/O, so a Flush during connect, write or read also cancels this
        // request.
        httpInterruptableRequestPool.add(connection);
        String text;
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The \A delimiter makes next return the whole response body as one token.
            text = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            // Still in the pool means a genuine network failure, which is rethrown as is. Absent
            // means Flush disconnected it, so the failure becomes an InterruptedException.
            if (httpInterruptableRequestPool.remove(connection)) {
                throw e;
            }
            throw new InterruptedException(e.getMessage());
        }
        // Flush() took it out of the pool: cancelled, even if the answer got through
        if (!httpInterruptableRequestPool.remove(connection)) {
            throw new InterruptedException("cancelled");
        }
        JSONObject answer = new JSONObject(text);
        // optString yields an empty string when the field is absent, so only a non-empty error
        // counts as a failure.
        String error = answer.optString(Config.COMMON_ERROR);
        if (error.length() > 0) {
            throw new Exception(error);
        }
        return answer;
    }
}
