/*
 * Returns the first tag whose classification_id, written as a decimal string, equals key; returns
 * null for a null array or no match.
 */
package com.altadex.bantz.util;

import com.fenvevel.model.FormTag;

public class KESUtil {
	public static FormTag getFormTagByServerKey(FormTag[] tags, String key) {
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				FormTag tag = tags[i];
				if (Integer.toString(tag.classification_id).equals(key)) {
					return tag;
				}
			}
			
			return null;
		} else {
			return null;
		}
	}
}
