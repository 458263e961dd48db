/*
 * Parse "AutoResponse" record holding a text, language, error code and author.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("AutoResponse")
public class AutoResponse extends ParseObject {

	public AutoResponse() {
	}

	public Author getAuthor() {
		return (Author)getParseObject("author");
	}

	public String getText() {
		return getString("text");
	}

	public String getLanguage() {
		return getString("language");
	}

	public int getErrorCode() {
		return getInt("errorCode");
	}

	public static ParseQuery<AutoResponse> getQuery() {
		ParseQuery<AutoResponse> q = ParseQuery.getQuery(AutoResponse.class);
		// Including "author" fetches each result's Author along with it, so getAuthor returns a
		// populated object.
		q.include("author");
		return q;
	}

}
