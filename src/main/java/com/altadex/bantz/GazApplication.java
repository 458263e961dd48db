package com.altadex.bantz;

import android.app.Application;
import android.os.Bundle;

import com.altadex.bantz.data.Action;
import com.altadex.bantz.data.Author;
import com.altadex.bantz.data.AutoResponse;
import com.altadex.bantz.data.Banner;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.data.Payment;
import com.altadex.bantz.data.Settings;
import com.altadex.bantz.data.TalentApps;
import com.altadex.bantz.data.VendorApps;
import com.fenvevel.KES;
import com.parse.Parse;
import com.parse.ParseObject;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class GazApplication extends Application {

    /**
     * Kept by MainActivity's onStart/onStop; a push that arrives while it is false opens the app
     * from the background.
     */
    public static boolean mainActivityRunning = false;

    /**
     * Push extras: a package push carries the package's name, as deep links do; a chat-answer
     * push carries the KES event key.
     */
    public static final String PUSH_PACKAGE = "package_id";
    public static final String PUSH_KES = "kes_event";

    /**
     * Parse may be initialised only once per process, while a test host can create the
     * Application more than once.
     */
    private static boolean parseInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!parseInitialized) {
            parseInitialized = true;
            ParseObject.registerSubclass(Action.class);
            ParseObject.registerSubclass(Author.class);
            ParseObject.registerSubclass(AutoResponse.class);
            ParseObject.registerSubclass(Banner.class);
            ParseObject.registerSubclass(Emoji.class);
            ParseObject.registerSubclass(EmojiPackage.class);
            ParseObject.registerSubclass(OnboardingQuestion.class);
            ParseObject.registerSubclass(Payment.class);
            ParseObject.registerSubclass(Settings.class);
            ParseObject.registerSubclass(TalentApps.class);
            ParseObject.registerSubclass(VendorApps.class);
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .clientKey(getString(R.string.parse_client_key))
                    .server(getString(R.string.parse_server_url))
                    .build());
        }

        UAirship.takeOff(this);
        UAirship.shared().getPushManager().setPushListener(pushListener);

        KES.setup(this);
    }

    PushManager.PushListener pushListener = new PushManager.PushListener() {
        @Override
        public void onPushReceived(Bundle extras) {
            String packageID = extras.getString(PUSH_PACKAGE);
            if (packageID != null)
                MainActivity.openPackage(GazApplication.this, packageID, !mainActivityRunning);
            else if (extras.containsKey(PUSH_KES))
                MainActivity.kesEvent(GazApplication.this, null, !mainActivityRunning);
        }
    };
}
