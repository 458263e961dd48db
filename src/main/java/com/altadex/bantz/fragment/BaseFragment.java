package com.altadex.bantz.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base fragment class
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Get string title
     *
     * @param context as Context
     * @return string value
     */
    public abstract String getTitle(Context context);
}
