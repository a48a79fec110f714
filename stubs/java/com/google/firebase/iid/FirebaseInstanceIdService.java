// Stand-in for the old Firebase base class FirebaseInstanceIdService, which no served Firebase version has.
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Hands the served service's onNewToken on to onTokenRefresh, as the old base class called it.
 */
public class FirebaseInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        onTokenRefresh();
    }

    public void onTokenRefresh() {
    }
}
