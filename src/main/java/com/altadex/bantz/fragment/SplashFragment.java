/*
 * Builds its view in code rather than from a layout: a white vertical LinearLayout that centres a
 * 32sp title with the app's name above an indeterminate spinner.
 */
package com.altadex.bantz.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altadex.bantz.R;

/**
 * Shown over the whole screen while start-up runs: the app's name and a progress spinner.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        // Being clickable, the layout takes every touch, so nothing underneath reacts while the
        // splash covers it.
        layout.setClickable(true);

        TextView title = new TextView(getContext());
        title.setText(R.string.app_name);
        title.setTextSize(32);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        layout.addView(new ProgressBar(getContext()));
        return layout;
    }
}
