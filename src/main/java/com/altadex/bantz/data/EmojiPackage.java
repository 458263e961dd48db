/*
 * Parse "Package" record describing an emoji package: platform, store product id, GIF flag, tab
 * icons, image and emoji list. getQuery returns packages in ascending orderNumberIndex. isVisible
 * combines a platform filter with the stored visibility flag.
 */
package com.altadex.bantz.data;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;
import java.util.Locale;

@ParseClassName("Package")
public class EmojiPackage extends ParseObject {

	public EmojiPackage() {
	}

	public String getPlatform() {
		return getString("platform");
	}

	public String getProductID() {
		String id = getString("productId");
		// An empty productId is turned into null, so callers only need a null check.
		return TextUtils.isEmpty(id) ? null : id;
	}

	public boolean isPackageGIF() {
		return getBoolean("isPackageGIF");
	}

	public String getPackageName() {
		return getString("packageName");
	}

	@Override
	public Date getCreatedAt() {
		// Read with getDate like any other stored field.
		return getDate("createdAt");
	}

	@Override
	public Date getUpdatedAt() {
		return getDate("updatedAt");
	}

	public boolean validFlag = false;

	// Packages of all platforms are stored together on the server,
	// so the results are filtered here by platform
	public boolean isVisible() {
		String platform = getPlatform();
		// A null or empty platform applies to every platform and is left to the stored flag.
		// Otherwise "Android" lower-cases to "android" and passes the filter, while "ios" returns
		// false.
		if (!TextUtils.isEmpty(platform)) {
			platform = platform.toLowerCase(Locale.ENGLISH);
			// Packages set to a platform other than android are never visible
			if (!"android".equals(platform)) {
				return false;
			}
		}
		return getBoolean("isVisible");
	}

	public boolean isNew() {
		return getBoolean("isNew");
	}

	public int getOrderNumberIndex() {
		return getInt("orderNumberIndex");
	}

	public ParseFile getTabIconActive() {
		return getParseFile("tabIconActive");
	}

	public ParseFile getTabIconInactive() {
		return getParseFile("tabIconInactive");
	}

	public ParseFile getImage() {
		return getParseFile("image");
	}

	public List<Emoji> getEmojis() {
		return getList("emojis");
	}

	public static ParseQuery<EmojiPackage> getQuery() {
		// The ascending orderNumberIndex order lets callers show packages in the list order given
		// by the server.
		return ParseQuery.getQuery(EmojiPackage.class).orderByAscending("orderNumberIndex");
	}

}
