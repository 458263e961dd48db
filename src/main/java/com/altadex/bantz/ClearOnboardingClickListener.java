package com.altadex.bantz;

import android.content.DialogInterface;

import com.fenvevel.KES;

class ClearOnboardingClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    ClearOnboardingClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored onboarding answers are wiped in both preferences and the data controller, the
        // flag is reset, and then the account is logged out.
        PreferenceUtils.deleteOnboardingAnswers(activity);
        PreferenceUtils.setOnboardingComplete(activity, false);
        activity.dataController.clearOnboardingAnswers();
        KES.shared().getAccountManager().logout();
    }
}
