package com.fenvevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat account as the backend last described it. Without a token the user is not registered
 * (not logged in).
 */
public class User {
    public String token;
    public String email;
    public String first_name;
    public int balance;
    public int unread_count;
    public int questionCount;
    public FormTag[] extra_parameters;
    /**
     * The failure of the last fetch of this user, null when it succeeded.
     */
    public Exception lastFetchResult;

    public User() {
    }

    public User(JSONObject json) {
        token = json.optString("token", null);
        email = json.optString("email", null);
        first_name = json.optString("first_name", null);
        balance = json.optInt("balance");
        unread_count = json.optInt("unread_count");
        questionCount = json.optInt("questionCount");
        extra_parameters = FormTag.fromJSON(json.optJSONArray("extra_parameters"));
    }

    public boolean isRegistered() {
        return token != null;
    }

    /**
     * The form {@link #User(JSONObject)} reads.
     */
    public JSONObject toJSON() {
        try {
            JSONArray tags = null;
            if (extra_parameters != null) {
                tags = new JSONArray();
                for (FormTag tag : extra_parameters) {
                    tags.put(new JSONObject().put("classification_id", tag.classification_id)
                            .put("tag_value", tag.tag_value).put("tag_id", tag.tag_id));
                }
            }
            return new JSONObject().put("token", token).put("email", email).put("first_name", first_name)
                    .put("balance", balance).put("unread_count", unread_count).put("questionCount", questionCount)
                    .put("extra_parameters", tags);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
