/*
 * Parse "Banner" record pointing to an EmojiPackage, with an image, order index and visibility
 * flag read directly from stored fields.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Banner")
public class Banner extends ParseObject {

	public Banner() {
	}

	public EmojiPackage getPackage() {
		return (EmojiPackage)getParseObject("package");
	}

	public ParseFile getImage() {
		return getParseFile("image");
	}

	public int getOrderNumberIndex() {
		return getInt("orderNumberIndex");
	}

	public static ParseQuery<Banner> getQuery() {
		return ParseQuery.getQuery(Banner.class);
	}

	public boolean isVisible() {
		return getBoolean("isVisible");
	}

}
