/*
 * Parse "Author" record exposing the stored "isTalent" flag and "authorImage" file; getQuery
 * builds an unfiltered query.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Author")
public class Author extends ParseObject {

	public Author() {
	}

	public boolean isTalent() {
		return getBoolean("isTalent");
	}

	public ParseFile getImage() {
		return getParseFile("authorImage");
	}

	public static ParseQuery<Author> getQuery() {
		return ParseQuery.getQuery(Author.class);
	}

}
