/*
 * Long-lived service that, on each start, registers one connectivity-change receiver, loads the
 * API config and schedules the first account-status alarm. The receiver is registered on the
 * application context and kept in mDeviceStateReceiver. That way repeated onStartCommand calls add
 * no duplicates, and onDestroy removes it. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package net.dortarix.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.ApiDeviceStateReceiver;

public class NotificationService extends Service {
    ApiDeviceStateReceiver mDeviceStateReceiver;

    public class LocalBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    /**
     * Binding returns this local binder, which gives in-process clients the service instance
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = DortaRixApplication.getAppContext();
        registerDeviceStateReceiver();
        // Config loading and the first alarm are skipped when the app context is not yet set.
        if (context != null) {
            APIClient.getInstance().LoadConfig(context);
            TimeNotification.CreateAlarm(context, TimeNotification.MIN_ALARM_TIMEOUT_SEC);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterDeviceStateReceiver();
        super.onDestroy();
    }

    /**
     * Synchronized with unregister so a start and a destroy cannot interleave on the field. The
     * null check makes repeat calls do nothing.
     */
    public synchronized void registerDeviceStateReceiver() {
        if (mDeviceStateReceiver == null) {
            Log.d("DORTARIX", "registerDeviceStateReceiver:" + mDeviceStateReceiver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mDeviceStateReceiver = new ApiDeviceStateReceiver();
            DortaRixApplication.getAppContext().registerReceiver(mDeviceStateReceiver, filter);
        }
    }

    public synchronized void unregisterDeviceStateReceiver() {
        Log.d("DORTARIX", "unregisterDeviceStateReceiver:" + mDeviceStateReceiver);
        if (mDeviceStateReceiver != null) {
            // An IllegalArgumentException from the system is ignored. The field is cleared either
            // way, so a later register works again.
            try {
                DortaRixApplication.getAppContext().unregisterReceiver(mDeviceStateReceiver);
            } catch (IllegalArgumentException ignore) {

            }
        }
        mDeviceStateReceiver = null;
    }
}
