// Stand-in for Urban Airship's PushManager (the push service can't be had here): keeps the
// user-notifications flag, and deliverPush plays the service's part by handing a received push's
// extras to the listener the app registered.
package com.urbanairship.push;

import android.os.Bundle;

public class PushManager {

    public interface PushListener {
        void onPushReceived(Bundle extras);
    }

    private boolean userNotificationsEnabled = false;
    private PushListener pushListener;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setPushListener(PushListener listener) {
        pushListener = listener;
    }

    /**
     * Delivers a push to the app's listener; without one the push is dropped.
     */
    public void deliverPush(Bundle extras) {
        if (pushListener != null)
            pushListener.onPushReceived(extras);
    }
}
