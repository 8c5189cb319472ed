/*
 * Broadcast receiver that, on each delivered broadcast, classifies the device's active network as
 * Wi-Fi, cellular or none and logs the result. It holds a TysonService reference but only checks
 * it for null: with a null service, nothing beyond the received action is logged. No method on the
 * service is ever called.
 */
package com.dranero.reactnative.rntyson.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dranero.reactnative.rntyson.tyson.service.TysonService;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";
    private TysonService tysonService;

    public enum State {
        WIFI, CELLULAR, NO_NETWORK;
    }

    public ConnectivityReceiver(TysonService tysonService) {
        this.tysonService = tysonService;
    }


    /**
     * Connected Wi-Fi maps to WIFI and connected mobile to CELLULAR. A missing
     * ConnectivityManager, no active network, a disconnected network, or any other connected type
     * such as ethernet all map to NO_NETWORK.
     */
    private static State checkConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return State.NO_NETWORK;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        State state;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                state = State.WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                state = State.CELLULAR;
            } else {
                state = State.NO_NETWORK;
            }
        } else {
            state = State.NO_NETWORK;
        }

        Log.d("NetworkChangeObserver", "Network change, connection type is: " + state);

        return state;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Got connectivity state change: " + intent.getAction());

        if (tysonService != null) {
            State state = checkConnectivity(context);

            // Each case only logs a message; none changes any state.
            switch (state) {
                case WIFI:
                    Log.d(TysonService.class.toString(), "Enable prefetch, wifi");
                    break;
                case CELLULAR:
                    Log.d(TysonService.class.toString(), "Disable prefetch, cellular");
                    break;
                case NO_NETWORK:
                    Log.d(TysonService.class.toString(), "No network");
            }
        }
    }
}
