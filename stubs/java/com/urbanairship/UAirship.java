// Stand-in for Urban Airship's UAirship (the push service can't be had here): only what the app
// calls. takeOff makes the shared instance; its PushManager keeps the user-notifications flag and
// hands received pushes to the app's listener.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();

    /**
     * Each call replaces the shared instance, so a new Application gets its own.
     */
    public static void takeOff(Application application) {
        sharedAirship = new UAirship();
    }

    public static UAirship shared() {
        if (sharedAirship == null)
            throw new IllegalStateException("takeOff must be called first");
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
