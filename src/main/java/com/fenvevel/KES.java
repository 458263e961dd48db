package com.fenvevel;

import android.content.Context;

import com.altadex.bantz.R;
import com.fenvevel.net.DataFetcher;

/**
 * The chat SDK's session, one per app: {@link #setup(Context)} it from the Application, then
 * reach it through {@link #shared()}. It talks to the chat backend at the string resource
 * kes_server_url.
 */
public class KES {
    private static KES shared;

    private final Context context;
    private final AccountManager accountManager;
    private FeedManager feedManager;
    private BillingManager billingManager;

    private KES(Context context) {
        this.context = context;
        accountManager = new AccountManager(this, context);
    }

    /**
     * Makes a new session, which finds a login kept from an earlier run.
     */
    public static void setup(Context context) {
        DataFetcher.setServerURL(context.getString(R.string.kes_server_url));
        shared = new KES(context.getApplicationContext());
    }

    public static KES shared() {
        return shared;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * The session has one feed manager; context is only taken when it is made (null: the
     * session's own).
     */
    public FeedManager getFeedManager(Context context) {
        if (feedManager == null) feedManager = new FeedManager(this, context != null ? context.getApplicationContext() : this.context);
        return feedManager;
    }

    public BillingManager getBillingManager() {
        if (billingManager == null) billingManager = new BillingManager(this, context);
        return billingManager;
    }
}
