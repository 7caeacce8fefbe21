/*
 * Keeps two runtime receivers alive for as long as the service exists. When the screen turns off,
 * the first starts the lock activity; when the phone starts ringing, the second re-sends that
 * state as an app broadcast carrying call_state. Both are registered in onCreate and removed in
 * onDestroy. The sticky start mode asks the system to recreate the service after it is killed,
 * which registers the receivers again.
 */
package com.privolor.photo.lock.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.privolor.photo.lock.activity.LockScreenActivity;
import com.privolor.photo.lock.util.PrefUtil;

/**
 * While it runs, the screen turning off shows LockScreenActivity, and a ringing call is passed on
 * to it as the broadcast "broadCastName", on which it unlocks.
 */
public class LockScreenService extends Service {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LockScreenActivity sets is_lockactivity while it shows, so only one is started.
            if (!PrefUtil.getBoolean(context, "is_lockactivity", false)) {
                Intent lock = new Intent(context, LockScreenActivity.class);
                // A service has no activity task of its own, so the start needs
                // FLAG_ACTIVITY_NEW_TASK.
                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lock);
            }
        }
    };

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other phone state, such as idle or off-hook, is ignored.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                Intent relay = new Intent("broadCastName");
                // call_state here is always CALL_STATE_RINGING.
                relay.putExtra("call_state", TelephonyManager.CALL_STATE_RINGING);
                sendBroadcast(relay);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters exactly the two objects registered in onCreate; the two methods must stay in
        // step.
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
