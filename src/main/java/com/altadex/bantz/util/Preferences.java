/*
 * Stores and reads the last download time as a long in default shared preferences, under a
 * resource-defined key; commit writes synchronously, and 0 is returned when unset.
 */
package com.altadex.bantz.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.altadex.bantz.R;

public class Preferences {
	public static void setLastDownloadTime(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putLong(context.getString(R.string.key_last_download_time), time).commit();
	}
	
	public static long getLastDownloadTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getLong(context.getString(R.string.key_last_download_time), 0);
	}
}
