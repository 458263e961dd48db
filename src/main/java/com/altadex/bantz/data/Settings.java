/*
 * Parse model for Settings rows, each of which holds a key with an integer value, a minimum value
 * and an error message.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Settings")
public class Settings extends ParseObject {
    public static final String FIELD_AGE = "max_age";
    public static final String FIELD_MAX_QUESTIONS = "max_question";

    public String getKey(){
        return getString("key");
    }

    public String getErrorMessage(){
        return getString("errorMessage");
    }

    /**
     * Parse's getInt gives 0 when the field is missing, so an absent value or minimum reads as 0.
     */
    public int getValue(){
        return getInt("value");
    }

    public int getMinValue(){
        return getInt("minValue");
    }

    public static ParseQuery<Settings> getQuery() {
        return ParseQuery.getQuery(Settings.class);
    }
}
