// Stand-in for Crashlytics Answers (Fabric can't be had here): only the members the app calls.
// Events are written to the log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }
}
