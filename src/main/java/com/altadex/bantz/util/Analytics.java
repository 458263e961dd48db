/*
 * Sends content-view events to Crashlytics Answers through one static call.
 */
package com.altadex.bantz.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class Analytics {

    public static void logContentView(ContentViewEvent event) {
        Answers.getInstance().logContentView(event);
    }
}
