package com.altadex.bantz;

import android.content.DialogInterface;

import com.fenvevel.KES;

class LogoutClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The onboarding flag is cleared before logout, so onboarding runs again on the next
        // sign-in.
        PreferenceUtils.setOnboardingComplete(activity, false);
        KES.shared().getAccountManager().logout();
    }
}
