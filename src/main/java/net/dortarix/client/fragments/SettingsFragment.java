/*
 * Shows the app's settings screen from an XML preference resource and reacts to its entries.
 * onCreate fills the account summary (stored account name plus subscription name) and a
 * support-token line. Clicking the account entry opens AccountActivity for a result.
 * onActivityResult shows the returned name, then refreshes it with the subscription name once an
 * account-status request answers. The notification and auto-start toggles log analytics events,
 * and the notification toggle also creates or cancels the time notification.
 */
package net.dortarix.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import net.dortarix.client.R;
import net.dortarix.client.TimeNotification;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.core.VpnStatus;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener  {

    private View view;
    Preference accountPreference;
    Preference autoStartPreference;
    private Button btnContactSupport;
    /**
     * Built once in onCreate with the extra "login" set to true, then reused on every account
     * click.
     */
    Intent LoginIntent;
    Preference shownotificationsPreference;
    Preference versionPreference;

    private final static int COLOR_DARK_GREEN = 0xFF27AE60;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoginIntent = new Intent(getContext(), AccountActivity.class);
        LoginIntent.putExtra("login", true);

        // The preferences must be loaded before the findPreference calls below; otherwise those
        // return nothing and registering the listeners fails.
        this.addPreferencesFromResource(R.xml.pref_settings);
        accountPreference= this.findPreference("account");
        autoStartPreference= this.findPreference("restartvpnonboot");
        shownotificationsPreference=  this.findPreference("shownotifications");
        versionPreference=  this.findPreference("versionName");

        accountPreference.setOnPreferenceClickListener(this);
        autoStartPreference.setOnPreferenceChangeListener(this);
        shownotificationsPreference.setOnPreferenceChangeListener(this);

        accountPreference.setWidgetLayoutResource(R.layout.pref_textbutton);
        String defaultAccountName = getString(R.string.settings_connected_account_default_name);
        SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored "account" key the default name string is used, so the summary reads the
        // default name, then ", ", then the subscription name.
        String account = sharedprefs.getString("account", defaultAccountName) + ", "+ APIClient.status.getSubscriptionName();
        accountPreference.setSummary(account );


        // The edit widget replaces the plain button only when an account name has already been
        // stored.
        if(sharedprefs.contains("account")){
            accountPreference.setWidgetLayoutResource(R.layout.pref_textbuttonedit);
        }

        Context context = DortaRixApplication.getAppContext();
        versionPreference.setSummary(context.getString(R.string.version_name) + " 0.5.5");
        String token = "no token";
        // Keeps the part of the client token before its first dash, so "ab12-cd34" shows "ab12",
        // and a token without a dash shows whole; if the config or token is null, "no token"
        // stays.
        try {
            token = APIClient.getInstance().getConfig().clientToken.split("-")[0];
        } catch (NullPointerException e) {

        }
        versionPreference.setTitle(context.getString(R.string.support_token) + " " + token );

    }

    /**
     * Repeats the summary logic of onCreate, so it relies on onCreate having already set
     * accountPreference.
     */
    public void Update(){
        String defaultAccountName = getString(R.string.settings_connected_account_default_name);
        SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String account = sharedprefs.getString("account", defaultAccountName) + ", "+ APIClient.status.getSubscriptionName();
        accountPreference.setSummary(account );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Return the view of the layout fragment.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }



    @Override
    public boolean onPreferenceClick(final Preference preference) {




        // A compareTo result of 0 is what selects the account entry; any other clicked preference
        // is still reported as handled.
        if (preference.compareTo(accountPreference) == 0) {
            Answers.getInstance().logCustom(new CustomEvent("Click Link Account") );
            // Request code 1 is not checked later; onActivityResult acts on any result that
            // carries data.
            startActivityForResult(LoginIntent,1);
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.compareTo(shownotificationsPreference) == 0)
        {



            if (newValue instanceof Boolean ) {
                Boolean value = (Boolean)newValue;
                // The notification appears only when it is switched on while the VPN is not
                // connected; switching it on while connected, or switching it off, cancels it.
                if(value && VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED){
                    TimeNotification.CreateNotification(DortaRixApplication.getAppContext());
                }else{
                    TimeNotification.CancelNotification(DortaRixApplication.getAppContext());
                }


                if(value)
                    Answers.getInstance().logCustom(new CustomEvent("Switch Notifications On") );
                else
                    Answers.getInstance().logCustom(new CustomEvent("Switch Notifications Off"));
            }
        }

        if (preference.compareTo(autoStartPreference) == 0) {


            if (newValue instanceof Boolean ) {
                Boolean value = (Boolean)newValue;
                if(value)
                    Answers.getInstance().logCustom(new CustomEvent("Switch AutoStart On") );
                else
                    Answers.getInstance().logCustom(new CustomEvent("Switch AutoStart Off"));
            }
        }

        // Returning true lets the new toggle value be saved even when it is not a Boolean.
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {






        // Without returned data, as when the account screen closes with no result, the summary and
        // widget stay as they were.
        if (data != null) {
            final String account = data.getStringExtra("account");
            // Until the status request answers, the summary shows only the account name, without
            // the subscription.
            accountPreference.setSummary(account);
            accountPreference.setWidgetLayoutResource(R.layout.pref_textbuttonedit);
                    APIClient.getInstance().getAccountStatus( new APIClient.OnRequestResultListener() {
                        @Override
                        public void onRequestResult(int resultCode, String message) {

                            // The request's result code and message are ignored; the subscription
                            // name is read from the shared APIClient status after the request
                            // completes.
                            final String account1 = account + ", " + APIClient.status.getSubscriptionName();
                            // The callback may arrive off the main thread, so the summary is set
                            // on the UI thread, unless the fragment has left its activity by then.
                            android.app.Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    accountPreference.setSummary(account1);

                                }
                            });
                        }
                    });

        }
    }

}
