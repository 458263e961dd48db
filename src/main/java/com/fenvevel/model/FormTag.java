package com.fenvevel.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One answer of the user's profile form: the question's classification id, the answer, and the
 * tag's id on the backend (null until the backend has stored it).
 */
public class FormTag {
    public int classification_id;
    public String tag_value;
    public Integer tag_id;

    public FormTag() {
    }

    public FormTag(JSONObject json) {
        classification_id = json.optInt("classification_id");
        tag_value = json.optString("tag_value", null);
        tag_id = json.has("tag_id") ? json.optInt("tag_id") : null;
    }

    /**
     * A null array gives null.
     */
    public static FormTag[] fromJSON(JSONArray array) {
        if (array == null) return null;
        FormTag[] tags = new FormTag[array.length()];
        for (int i = 0; i < tags.length; i++) tags[i] = new FormTag(array.optJSONObject(i));
        return tags;
    }
}
