package com.fenvevel.model;

import com.fenvevel.FeedManager;
import com.fenvevel.KES;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question of the feed with the operator's responses. One written here starts with a negative
 * local id and status Pending; it gets the backend's id once it is posted.
 */
public class PhotoComment {
    public enum PostStatus {
        Pending,
        Error,
        Posted
    }

    public enum MessageType {
        Post
    }

    public static class Response {
        public String comment;
    }

    private final int id;
    public PostStatus status = PostStatus.Posted;
    /**
     * The error code of the last failed post, 0 when there was none or no code came with it.
     */
    public int postErrorCode;
    public String message;
    public Response[] responses;
    private boolean unread;
    private Object tag;

    // What the question was posted with, kept to send it again.
    public MessageType type = MessageType.Post;
    public boolean isPrivate;
    public String photoURL;
    public double longitude, latitude;
    public Integer parentID;

    public PhotoComment(int localID) {
        id = localID;
        status = PostStatus.Pending;
    }

    public PhotoComment(JSONObject json) {
        id = json.optInt("id");
        message = json.optString("message");
        unread = json.optBoolean("unread");
        JSONArray array = json.optJSONArray("responses");
        responses = new Response[array == null ? 0 : array.length()];
        for (int i = 0; i < responses.length; i++) {
            responses[i] = new Response();
            responses[i].comment = array.optJSONObject(i).optString("comment");
        }
    }

    public int getID() {
        return id;
    }

    /**
     * Every feed here orders its items by the question's id.
     */
    public int getID(FeedManager.FeedType type) {
        return id;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Tells the backend once that the responses were seen; its unread count drops.
     */
    public void markAsRead() {
        if (unread) {
            unread = false;
            KES.shared().getFeedManager(null).markAsRead(this);
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
