package us.cytador.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

import app.data.SessionStore;

/**
 * HHFirebaseInstanceIdService:
 *
 * This service class handles any refreshes to the service token.
 */
public class HHFirebaseInstanceIdService extends FirebaseInstanceIdService {

    // CONSTANTS
    String TAG = "HHFIREBASEINSTANCE";

    /**
     * This only raises a flag. The new token is sent later by whatever code checks
     * SessionStore.fcmDeviceTokenNeedsRefresh.
     */
    @Override
    public void onTokenRefresh() {

        // Flag the session so the device token gets re-sent.
        SessionStore.instance.fcmDeviceTokenNeedsRefresh = true;
        Log.d(TAG, "NEEDS REFRESH!");

    }

}
