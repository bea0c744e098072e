/*
 * Hosts the main screen: a three-page pager (connect, locations, settings) with tabs, a toolbar, a
 * remaining-traffic banner and an upgrade button. It registers itself as the APIClient result
 * listener and maps numeric result codes to UI work, posting each through runOnUiThread. A Timer
 * created in onResume posts ShowRemaining every minute until onPause cancels it, and each VPN
 * state change posts the same refresh. Views are updated from the static APIClient.status and
 * APIClient.locations objects. The static tab index and StatusReceived flag outlive recreation of
 * the activity.
 */
package net.dortarix.client.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.dortarix.client.LaunchVPN;
import net.dortarix.client.NotificationService;
import net.dortarix.client.R;
import net.dortarix.client.TimeNotification;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.Config;
import net.dortarix.client.api.Locations;
import net.dortarix.client.billing.PurchaseChecker;
import net.dortarix.client.core.LogItem;
import net.dortarix.client.core.OpenVPNService;
import net.dortarix.client.core.VpnStatus;
import net.dortarix.client.fragments.Connect;
import net.dortarix.client.fragments.LocationFragment;
import net.dortarix.client.fragments.SettingsFragment;

public class MainActivity extends AppCompatActivity implements APIClient.OnRequestResultListener, VpnStatus.StateListener {


	/**
	 * These select getTime's output: NONE gives an empty string, ISO gives "yyyy-MM-dd HH:mm:ss "
	 * and any other value uses the device's short time format.
	 */
	public static final int TIME_FORMAT_NONE = 0;
	public static final int TIME_FORMAT_SHORT = 1;

	public static final int TIME_FORMAT_ISO = 2;
	/**
	 * Gates onRequestResult. It becomes true in onCreate after the listener is set and the config
	 * loaded, and false in onDestroy, so results outside that window are dropped.
	 */
	private boolean created = false;
	/**
	 * Snapshot of the VPN log buffer, rebuilt on every support click and read by getLogStr.
	 */
	private Vector<LogItem> allEntries = new Vector<>();

	private ViewPager mViewPager;
	private Toolbar mToolbar;
	private TabLayout mTabLayout;
	private Connect mConnectFragment;
	private LocationFragment mLocationFragment;
	private SettingsFragment mSettingsFragment;
	private View groupRemainingToday;

	private View moreLocations;
	private PagerAdapter mPagerAdapter;
	/**
	 * Static so it survives recreation. onResume moves the pager back to it,
	 * toggleActionBarIfNeeded switches on it, and ShowRemaining skips re-showing the banner while
	 * it is 1 (locations).
	 */
	private static int mLastSelectedTabIndex = 0;
	/**
	 * Static and reset in every onCreate. Only result code 4 sets it, and ShowRemaining changes no
	 * banner text until it is true.
	 */
	private static boolean StatusReceived = false;
	private TextView mTextRemainingToday;
	private Button mBtnUpgrade;

	private Timer mTimer;
	private UpdateUITimerTask mTimerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		initToolbar();


		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		// The order of the addFragment calls below must match these positions 0, 1 and 2, because
		// the restore tags, tab 1's title and the tab-index switch all assume connect, locations,
		// settings.
		mConnectFragment = (Connect) restoredOr(0, Connect.newInstance(null, null));
		mLocationFragment = (LocationFragment) restoredOr(1, LocationFragment.newInstance());
		mSettingsFragment = (SettingsFragment) restoredOr(2, SettingsFragment.newInstance());
		FragmentManager m = getSupportFragmentManager();
		mPagerAdapter = new PagerAdapter(m);
		mPagerAdapter.addFragment(mConnectFragment,getString(R.string.tab_connect));
		mPagerAdapter.addFragment(mLocationFragment,getString(R.string.tab_locations));
		mPagerAdapter.addFragment(mSettingsFragment,getString(R.string.tab_settings));

		mViewPager.setAdapter(mPagerAdapter);

		mTabLayout = (TabLayout)findViewById(R.id.tabLayout);

		mTabLayout.setupWithViewPager(mViewPager);

		mTextRemainingToday = (TextView) findViewById(R.id.textMbRemainig);
		groupRemainingToday = findViewById(R.id.groupRemainingToday);
		moreLocations = findViewById(R.id.textMoreLocations);

		// Start with the banner shown and the more-locations hint hidden; toggleActionBarIfNeeded
		// swaps them per tab later.
		groupRemainingToday.setVisibility(View.VISIBLE);
		moreLocations.setVisibility(View.GONE);
		mBtnUpgrade = (Button) findViewById(R.id.buttonUpgrade);
		mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent UpgradeIntent = new Intent(MainActivity.this, AccountActivity.class);
				startActivity(UpgradeIntent);
				Answers.getInstance().logCustom(new CustomEvent("Click Upgrade"));

			}
		});


		// Extending ViewPagerOnTabSelectedListener and calling super keeps the pager following tab
		// taps while the overrides add the extra work.
		mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager){
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The index is stored before toggleActionBarIfNeeded runs because that method
				// reads it.
				MainActivity.mLastSelectedTabIndex = tab.getPosition();
				MainActivity.this.toggleActionBarIfNeeded();
				super.onTabSelected(tab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				super.onTabUnselected(tab);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				super.onTabReselected(tab);
			}
		});


		// The listener is registered before the config load and the requests below, so their
		// results reach onRequestResult.
		APIClient.getInstance().setResultListener(this);
		APIClient.getInstance().LoadConfig(DortaRixApplication.getAppContext());
		Config config = APIClient.getInstance().getConfig();
		StatusReceived = false;
		created = true;

		// The offline dialog is only informational; startup continues past it either way.
		if(!APIClient.isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.api_no_network_available);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			builder.show();
		}

		startService(new Intent(this, NotificationService.class));
		TimeNotification.CreateAlarm(DortaRixApplication.getAppContext(), TimeNotification.MIN_ALARM_TIMEOUT_SEC);


		// Status and zones are requested only when the config holds both a token and a VPN
		// profile. Their results return as code 4 and codes 1 or 2.
		if((config.clientToken!= null) && (config.vpnProfile!=null)) {

			APIClient.getInstance().getAccountStatus(null);
			APIClient.getInstance().getZones();
		}
		// Runs directly on the UI thread during onCreate to label tab 1 from the selected
		// location, e.g. ISO code "de" gives the locations label followed by ":DE".
		ShowLocationTitleRunnable.run();


	}

	/**
	 * After a recreation the pager shows the fragments that the manager restored, found by the tag
	 * FragmentPagerAdapter gives each position, so the fields point at those.
	 */
	private Fragment restoredOr(int position, Fragment fresh) {
		// For position 1 the tag looks up "android:switcher:" plus the pager's id plus ":1".
		Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
		return restored != null ? restored : fresh;
	}

	public void onClickSupport(View view) {
		Answers.getInstance().logCustom(new CustomEvent("Click Support"));
		// Clearing first means each support message carries the current buffer once, not appended
		// to an earlier snapshot.
		allEntries.clear();
		Collections.addAll(allEntries, VpnStatus.getlogbuffer());

		String log = getLogStr();


		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The body starts with blank lines so the user can write above the separator. A missing
		// token is concatenated as the text "null".
		shareIntent.putExtra(Intent.EXTRA_TEXT, "\r\n\r\n---\r\nToken: " + APIClient.getInstance().getConfig().clientToken + "\r\nAttached log:\r\n---\r\n" + log);
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.dortarix_support_email)} );
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dortarix_log) );
		// The message/rfc822 type steers the chooser towards email apps.
		shareIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(shareIntent, getString(R.string.dortarix_contact_support)));
	}

	/**
	 * Builds one line per entry: ISO timestamp, a space, the localized message, then a newline,
	 * e.g. "2020-01-02 03:04:05 Connected\n". Empty buffer gives "".
	 */
	String getLogStr(){
		String str = "";
		for(LogItem entry : allEntries){
			str += getTime(entry, TIME_FORMAT_ISO) + entry.getString(this) + "\n";
		}
		return str;
	}


	/**
	 * Builds a new formatter on every call; the ISO pattern uses the default locale for digits.
	 */
	private String getTime(LogItem le, int timeMode) {
		String s="";

		if(timeMode!=TIME_FORMAT_NONE) {
			Date d = new Date(le.getLogtime());
			DateFormat timeformat;
			if (timeMode == TIME_FORMAT_ISO)
				timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			else
				timeformat = android.text.format.DateFormat.getTimeFormat(this);
			s =timeformat.format(d) + " ";
		}

		return s;
	}

	void ShowHideUpgradeButton() {
		// The plan is checked for null first, so the button shows only with a plan that reports
		// itself upgradable.
		if ((APIClient.status.plan != null) && (APIClient.status.getSubscriptionUpgradable())) {
			mBtnUpgrade.setVisibility(View.VISIBLE);
		} else {
			mBtnUpgrade.setVisibility(View.GONE);
		}
	}
	/**
	 * A cap of -1 selects the unlimited branch. With a cap and traffic left the amount is shown.
	 * At zero or below the text is cannot-connect if a token exists, else blank, and the upgrade
	 * button is forced visible, overriding ShowHideUpgradeButton above.
	 */
	void ShowRemaining() {
		long hours_left;
		long mins_left;

		ShowHideUpgradeButton();
		if(StatusReceived) {
			if (APIClient.status.cap != -1) {
				// limited traffic
				if (APIClient.status.getRemaining() > 0) {
					mTextRemainingToday.setText(getString(R.string.api_traffic_left
							,APIClient.status.getRemaining()
					));
				} else
				{
					if(APIClient.getInstance().getConfig().clientToken!=null) {
						mTextRemainingToday.setText((getString(R.string.api_cant_connect)));
					}
					else {
						mTextRemainingToday.setText("");
					}
					mBtnUpgrade.setVisibility(View.VISIBLE);
				}
			} else {
				// unlimited traffic
				hours_left = APIClient.getInstance().getTrialRemainingMins() / 60;
				mins_left = APIClient.getInstance().getTrialRemainingMins() % 60;
				if (APIClient.status.plan == null) {
					mTextRemainingToday.setText(getString(R.string.api_traffic_unlimited_nodata));
				} else {
					if (APIClient.status.getSubscriptionUpgradable())
						mTextRemainingToday.setText(
							getString(R.string.api_traffic_unlimited
									, hours_left
									, mins_left
							));
					else {
						mTextRemainingToday.setText(
								getString(R.string.api_traffic_unlimited_nodata));
					}
				}
			}
			// This only ever shows the banner; hiding it is left to HideRemaining.
			if(mLastSelectedTabIndex != 1) {
				groupRemainingToday.setVisibility(View.VISIBLE);

			}
		}
	}

	void HideRemaining() {
		groupRemainingToday.setVisibility(View.GONE);
	}


	/**
	 * Timer runs on its own thread, so it posts ShowRemaining to the UI thread rather than
	 * touching views.
	 */
	class UpdateUITimerTask extends TimerTask {
		public void run() {
			runOnUiThread(ShowRemainingRunnable);
		}
	}




	private final Runnable ShowRemainingRunnable = new Runnable() {
		public void run() {
			ShowRemaining();
		}
	};

	private final Runnable UpdateAccountRunnable = new Runnable() {
		public void run() {
			try {
				// Any exception from the settings refresh is discarded so it cannot propagate on
				// the UI thread.
				mSettingsFragment.Update();
			}
			catch (Exception e) {
				// do nothing
			}
		}
	};

	private final Runnable ShowLocationTitleRunnable = new Runnable() {
		public void run() {
			String newTitle;

			Locations.Location l = APIClient.locations.getSelected();
			newTitle = getString(R.string.tab_locations) + ":" + l.isoCode.toUpperCase();
			mTabLayout.getTabAt(1).setText(newTitle);
		}
	};



	/* Received notifications from Api client */
	public void onRequestResult(int code, final String message) {
		// Application context is kept because the activity launches below use it and add
		// FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires.
		final Context context = getApplicationContext();

		if(!created) return;


		switch (code) {

		case 0: {
			// Code 0 requests zones and status again, then opens PurchaseChecker.
			APIClient.getInstance().getZones();
			APIClient.getInstance().getAccountStatus(null);
			runOnUiThread(new Runnable() {	public void run() {
				Intent intent = new Intent(context, PurchaseChecker.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}});

			break;
		}

			// location list received
			case 1: {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							mLocationFragment.getRecyclerAdapter().setItemList(APIClient.locations.locationList);
							// update selected ZONE
							if(VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
								Locations.Location l = APIClient.locations.getSelected();
								String newTitle = getString(R.string.tab_locations) + ":" + l.isoCode.toUpperCase();
								mTabLayout.getTabAt(1).setText(newTitle);
								mConnectFragment.onLocationChanged();
							}


						}
						catch (Exception e) {
							// do nothing
						}
					}
				});

				break;
			}
			// location list and selected zone changed
			case 2: {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							mLocationFragment.getRecyclerAdapter().setItemList(APIClient.locations.locationList);
							Locations.Location l = APIClient.locations.getSelected();
							String newTitle = getString(R.string.tab_locations) + ":" + l.isoCode.toUpperCase();
							mTabLayout.getTabAt(1).setText(newTitle);
							mConnectFragment.onLocationChanged();
						}
						catch (Exception e) {
							// do nothing
						}
					}
				});

				break;
			}

		// setTitle for Locations tab
		case 3: {

			runOnUiThread(ShowLocationTitleRunnable);
			break;
		}

		// received AccountStatus
		case 4: {
			// Set before posting so the queued ShowRemaining sees it and fills the banner.
			StatusReceived = true;
				runOnUiThread(ShowRemainingRunnable);
				runOnUiThread(UpdateAccountRunnable);

			break;

		}
		// Codes 5 and 6 start and stop the locations fragment's updating.
		case 5:
			runOnUiThread(new Runnable(){
				public void run() {
					mLocationFragment.StartUpdate();
				}});
			break;
		case 6:
			runOnUiThread(new Runnable(){
				public void run() {
					mLocationFragment.StopUpdate();
				}});
			break;
		case 7:
		case 8:
			runOnUiThread(UpdateAccountRunnable);
			break;

		case 9:
			runOnUiThread(new Runnable() {
				public void run() {
					// Code 9 switches to the connect tab before launching LaunchVPN.
					mTabLayout.getTabAt(0).select();
					Intent intent = new Intent(context, LaunchVPN.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
			break;

		// Show user creation error
		case 1000:
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    String dlgMessage = getResources().getString(R.string.zen_error_cant_create_user);
                    // The server message is appended right after the resource text, with no
                    // separator added.
                    if(message!=null) dlgMessage += message;
                    android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    d.setTitle(R.string.zen_error_title);
                    d.setMessage(dlgMessage);
                    d.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    d.show();

                }
            });
			break;
        }

		case 1002: {

			runOnUiThread(new Runnable() {
				public void run() {
					android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					d.setTitle(R.string.zen_error_title);
					// Code 1002 shows the message as sent, with no prefix.
					d.setMessage(message);
					d.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					d.show();

				}
			});
			break;
		}

		// Show Upgrade subscription error
	case 1008:
		{
			runOnUiThread(new Runnable() {
				public void run() {
					String dlgMessage = getResources().getString(R.string.zen_error_upgrade_failed);
					if(message!=null) dlgMessage += message;
					android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					d.setTitle(R.string.zen_error_title);
					d.setMessage(dlgMessage);
					d.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					d.show();

				}
			});
			break;
		}
	}
	}


	@Override
	public void onDestroy() {
		// Cleared first so results arriving during teardown are ignored.
		created = false;
		APIClient.getInstance().setResultListener(null);
		VpnStatus.removeStateListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{

		super.onPause();
		// Mirrors the bind in onResume with the same connection object; both are guarded by the
		// same null check.
		if(mConnectFragment!=null)
			unbindService(mConnectFragment.getServiceConnection());
		VpnStatus.removeStateListener(this);

		// A cancelled java.util.Timer cannot schedule again, which is why onResume creates a new
		// Timer each time.
		mTimer.cancel();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Start timer
		mTimerTask = new UpdateUITimerTask();
		mTimer = new Timer();
		// First refresh one minute after resuming, then every minute.
		mTimer.schedule(mTimerTask, 60 * 1000, 60 * 1000);

		mViewPager.setCurrentItem(mLastSelectedTabIndex);
		if(mConnectFragment!=null) {
			Intent vpnServiceIntent = new Intent(this, OpenVPNService.class);
			vpnServiceIntent.setAction("net.dortarix.client.START_SERVICE");

			bindService(vpnServiceIntent, mConnectFragment.getServiceConnection(), Context.BIND_AUTO_CREATE);
		}
		VpnStatus.addStateListener(this);
	}

	/**
	 * The toolbar shows only on tab 0. On tab 1 an upgradable subscription hides the banner and
	 * shows the more-locations hint instead; other indices change nothing.
	 */
	public void toggleActionBarIfNeeded() {
		switch (mLastSelectedTabIndex) {
			case 0:
				mToolbar.setVisibility(View.VISIBLE);
				ShowRemaining();
				moreLocations.setVisibility(View.GONE);
				break;
			case 1:
				if (APIClient.status.getSubscriptionUpgradable()) {
					mToolbar.setVisibility(View.GONE);
					HideRemaining();
					moreLocations.setVisibility(View.VISIBLE);
				} else {
					mToolbar.setVisibility(View.GONE);
					ShowRemaining();
					moreLocations.setVisibility(View.GONE);
				}
				break;

			case 2:
				mToolbar.setVisibility(View.GONE);
				ShowRemaining();
				moreLocations.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setTitle(getString(R.string.app_name));
		try {
			mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		} catch (Resources.NotFoundException e) {
			// Ignore this exception
		}
	}
	static class PagerAdapter extends FragmentPagerAdapter {

		private final List<Fragment> fragmentList = new ArrayList<Fragment>();
		private final List<String> fragmentTitleList = new ArrayList<String>();

		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public void addFragment(Fragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);

		}

		/**
		 * Remove then insert at the same index keeps size and order, e.g. position 1 in [A,B,C]
		 * becomes [A,X,C].
		 */
		public void setTitle(int position, String newTitle) {
			fragmentTitleList.remove(position);
			fragmentTitleList.add(position,newTitle);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}

		// Make sure pages will be updated when required
		@Override
		public int getItemPosition(Object item) {
			// POSITION_NONE makes notifyDataSetChanged treat every page as changed, so the pager
			// re-queries all of them.
			return PagerAdapter.POSITION_NONE;
		}
	}

	// VPN Client Status change notification
	@Override
	public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {

		// The state arguments are ignored; any VPN state change just refreshes the banner on the
		// UI thread.
		runOnUiThread(ShowRemainingRunnable);

	}
}
