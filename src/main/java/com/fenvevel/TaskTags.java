package com.fenvevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevel.model.FormTag;
import com.fenvevel.net.DataFetcher;

import java.io.IOException;

/**
 * Use the following pattern to invoke network operations.
 * <pre>
 * Intent intent = new Intent (TaskTags.ACTION);
 * // Stuff extra details into the intent as appropriate
 * NetworkService.execute (mContext, intent);
 * </pre>
 *
 */
class TaskTags extends NetworkExecutable <AccountManager.TagsHolder> {
    /**
     * The action string is this class's fully qualified name, so it stays distinct from other
     * actions as long as class names do.
     */
    public static final String ACTION = TaskTags.class.getName();

    public static final String TAG_PUT = "put";
    public static final String TAG_TOKEN = "token";
    public static final String TAG_ID = "id";
    public static final String TAG_VALUE = "value";
    public static final String TAG_TAGID = "tagid";

    /**
     * No put flag is set here, so onExecute reads it as false and fetches the tags instead of
     * sending them.
     */
    static void get (Context context, String token) {
        Intent intent = new Intent (TaskTags.ACTION);
        intent.putExtra (TAG_TOKEN, token);
        NetworkService.execute (context, intent);
    }

    /**
     * <p>Puts and updates the tags on the server.
     *
     * @param context a valid context not necessarily the task owner's.
     * @param token a valid, non-null, non-empty authentication token
     * @param tags add or update these tags. 
     */
    static void put (Context context, String token, FormTag [] tags) {
        // A null array also fails here with a NullPointerException, thrown when its length is
        // read.
        if (tags.length == 0) throw new NullPointerException("Form tags are required");

        Intent intent = new Intent (TaskTags.ACTION);
        intent.putExtra (TAG_TOKEN, token);
        intent.putExtra (TAG_PUT, true);
        // Tags travel as three parallel arrays of equal length, and index i in each describes
        // tags[i].
        int [] classification_id = new int [tags.length];
        String [] tag_value = new String [tags.length];
        int [] tag_id = new int [tags.length];
        for (int i = 0; i < tags.length; ++i) {
            classification_id[i] = tags[i].classification_id;
            tag_value[i] = tags[i].tag_value;
            if (tags [i].tag_id != null) {
                tag_id[i] = tags [i].tag_id;
            } else {
                // -1 marks a tag that has no id yet
                tag_id[i] = -1;
            }
        }
        intent.putExtra (TAG_ID, classification_id);
        intent.putExtra (TAG_VALUE, tag_value);
        intent.putExtra (TAG_TAGID, tag_id);
        NetworkService.execute(context, intent);
    }

    @Override
    protected AccountManager.TagsHolder getResultWrapper() {
        return new AccountManager.TagsHolder();
    }

    @Override
    protected void onExecute(Context context, Intent intent, AccountManager.TagsHolder wrapper) throws DataFetcher.KESNetworkException, IOException, InterruptedException {
        Bundle bundle = intent.getExtras();
        String token = bundle.getString(TAG_TOKEN);
        // A missing flag defaults to false, so intents built by get() fetch.
        wrapper.put = bundle.getBoolean(TAG_PUT, false);
        if (!wrapper.put) {
            wrapper.tags = NetworkAPI.getTags(token);
        } else {
            // The arrays are passed in the same order put() filled them, keeping each tag's fields
            // aligned by index.
            wrapper.tags = NetworkAPI.putTags(token, bundle.getIntArray(TAG_ID), bundle.getStringArray(TAG_VALUE), bundle.getIntArray(TAG_TAGID));
        }
    }

    @Override
    protected void run(Context context, KES session, AccountManager.TagsHolder wrapper) {
        // Fetched and sent results both go through this update, and the wrapper's put flag tells
        // them apart.
        session.getAccountManager().updateFormTags(wrapper, true);
    }
}
