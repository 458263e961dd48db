/*
 * Parse "Emoji" record with an image, an order index and a name.
 */
package com.altadex.bantz.data;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Emoji")
public class Emoji extends ParseObject {

	public Emoji() {
	}

	public int getOrderNumberIndex() {
		return getInt("orderNumberIndex");
	}

	public ParseFile getImage() {
		return getParseFile("image");
	}

	public String getName() {
		String name = getString("name");
		// A missing or empty name becomes "unknown", so callers never receive null or "".
		if (TextUtils.isEmpty(name)) {
			name = "unknown";
		}
		return name;
	}

	public static ParseQuery<Emoji> getQuery() {
		return ParseQuery.getQuery(Emoji.class);
	}
}
