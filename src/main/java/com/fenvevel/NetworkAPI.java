/*
 * Each backend endpoint is a static method that sends a request through DataFetcher's get or post
 * and turns the JSON answer into model objects. Parameters go as alternating name and value
 * strings after the path. The login and registration calls read the whole answer as a User; the
 * other calls send the session token and pick a named array or object out of the answer. Failures
 * come out as KESNetworkException or IOException; FeedManager runs these calls through
 * NetworkService, which keeps a thrown exception in the result wrapper.
 */
package com.fenvevel;

import com.fenvevel.model.FormTag;
import com.fenvevel.model.PhotoComment;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;
import com.fenvevel.net.DataFetcher.KESNetworkException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The chat backend's calls, one method each. They block: call them off the main thread.
 */
class NetworkAPI {

    /**
     * No parameters are sent; the answer itself is the user, with the token that later calls pass
     * back.
     */
    static User loginAnonymous() throws KESNetworkException, IOException {
        return new User(DataFetcher.post("login/anonymous"));
    }

    static User loginEmail(String email, String password) throws KESNetworkException, IOException {
        return new User(DataFetcher.post("login/email", "email", email, "password", password));
    }

    static User registerEmail(String email, String password, String firstName, String lastName, String userName) throws KESNetworkException, IOException {
        return new User(DataFetcher.post("register/email", "email", email, "password", password,
                "first_name", firstName, "last_name", lastName, "user_name", userName));
    }

    static User loginFacebook(String token, String uid) throws KESNetworkException, IOException {
        return new User(DataFetcher.post("login/facebook", "token", token, "uid", uid));
    }

    static User loginTwitter(String token, String secret, String uid) throws KESNetworkException, IOException {
        return new User(DataFetcher.post("login/twitter", "token", token, "secret", secret, "uid", uid));
    }

    static void logout(String token) throws KESNetworkException, IOException {
        DataFetcher.post("logout", "token", token);
    }

    static User getUser(String token) throws KESNetworkException, IOException {
        return new User(DataFetcher.get("user", "token", token));
    }

    /**
     * The backend adds count once per orderID.
     */
    static User addCredits(String token, String orderID, String productID, int count) throws KESNetworkException, IOException {
        // Numbers go as decimal strings, because every parameter value here is a String: a count
        // of 5 is sent as "5".
        return new User(DataFetcher.post("credits", "token", token, "order_id", orderID,
                "product_id", productID, "count", Integer.toString(count)));
    }

    /**
     * api_id is the session's token.
     */
    static void changeEmailPassword(String api_id, String email, String password, String newpassword) throws KESNetworkException, IOException {
        DataFetcher.post("password/change", "api_id", api_id, "email", email, "password", password, "newpassword", newpassword);
    }

    static void resetEmailPassword(String api_id, String email) throws KESNetworkException, IOException {
        DataFetcher.post("password/reset", "api_id", api_id, "email", email);
    }

    static FormTag[] getTags(String token) throws KESNetworkException, IOException {
        return FormTag.fromJSON(DataFetcher.get("tags", "token", token).optJSONArray("tags"));
    }

    /**
     * Sends the tags as parallel arrays (index i of each is one tag) and returns all the user's tags.
     */
    static FormTag[] putTags(String token, int[] classification_id, String[] tag_value, int[] tag_id) throws KESNetworkException, IOException {
        // The request is built at run time: the token pair, then three pairs per tag under
        // repeated names. Two tags give 2 + 2 × 6 = 14 strings.
        ArrayList<String> params = new ArrayList<>();
        params.add("token");
        params.add(token);
        // classification_id sets the count, so tag_value and tag_id must be at least as long, or
        // indexing past their end throws.
        for (int i = 0; i < classification_id.length; i++) {
            params.add("classification_id");
            params.add(Integer.toString(classification_id[i]));
            params.add("tag_value");
            // A null answer is sent as an empty value.
            params.add(tag_value[i] == null ? "" : tag_value[i]);
            params.add("tag_id");
            params.add(Integer.toString(tag_id[i]));
        }
        // fromJSON returns null when the answer has no "tags" array.
        return FormTag.fromJSON(DataFetcher.post("tags", params.toArray(new String[0])).optJSONArray("tags"));
    }

    /**
     * The user's questions, newest first, with ids up to maxID (all when null).
     */
    static PhotoComment[] getQuestions(String token, Integer maxID, int limit) throws KESNetworkException, IOException {
        // A null maxID passes null as the max_id value.
        JSONArray array = DataFetcher.get("questions", "token", token,
                "max_id", maxID == null ? null : maxID.toString(), "limit", Integer.toString(limit)).optJSONArray("questions");
        // The answer must carry a "questions" array; otherwise optJSONArray gives null and
        // length() throws a NullPointerException.
        PhotoComment[] result = new PhotoComment[array.length()];
        // Items keep the backend's order, newest first.
        for (int i = 0; i < result.length; i++) result[i] = new PhotoComment(array.optJSONObject(i));
        return result;
    }

    /**
     * Answers the posted "question" and the "user" with the credit it cost taken off.
     */
    static JSONObject postQuestion(String token, PhotoComment p) throws KESNetworkException, IOException {
        // The type goes by its enum name, such as "Post". Privacy goes as "true" or "false", and
        // coordinates go through Double.toString, so 12.5 becomes "12.5".
        return DataFetcher.post("questions", "token", token, "message", p.message, "type", p.type.name(),
                "private", Boolean.toString(p.isPrivate), "photo_url", p.photoURL,
                "longitude", Double.toString(p.longitude), "latitude", Double.toString(p.latitude),
                "parent_id", p.parentID == null ? null : p.parentID.toString());
    }

    static void deleteQuestion(String token, int id) throws KESNetworkException, IOException {
        DataFetcher.post("questions/delete", "token", token, "id", Integer.toString(id));
    }

    static User markAsRead(String token, int id) throws KESNetworkException, IOException {
        // Only the answer's "user" object is read, which carries the user's unread count after the
        // change.
        return new User(DataFetcher.post("questions/read", "token", token, "id", Integer.toString(id)).optJSONObject("user"));
    }

    static String[] getSuggestedQuestions(String token) throws KESNetworkException, IOException {
        JSONArray array = DataFetcher.get("questions/suggested", "token", token).optJSONArray("questions");
        String[] result = new String[array.length()];
        // optString turns non-string entries into their text form and gives an empty string for a
        // null entry.
        for (int i = 0; i < result.length; i++) result[i] = array.optString(i);
        return result;
    }
}
