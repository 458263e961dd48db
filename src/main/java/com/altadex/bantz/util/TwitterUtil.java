package com.altadex.bantz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.altadex.bantz.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in through OAuth 1.0a with twitter4j. The request and access tokens are fetched
 * off the main thread; the callbacks come on the main thread.
 */
public class TwitterUtil {

    public interface TwitterLoginCallback {
        void onSuccess(String token, String secret, long uid);

        void onFailed(String description);

        void onCanceled();
    }

    private static final int REQUEST_CODE_AUTHORIZE = 140;

    private static TwitterUtil instance;

    public static TwitterUtil getInstance(Context context) {
        if (instance == null)
            instance = new TwitterUtil(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The signed-in user's token, null when signed out.
     */
    private AccessToken accessToken;

    private TwitterUtil(Context context) {
        this.context = context;
    }

    public LoginManager getLoginManager(TwitterLoginCallback callback) {
        return new LoginManager(callback);
    }

    public void logout() {
        accessToken = null;
    }

    public class LoginManager {
        private final TwitterLoginCallback callback;
        private Twitter twitter;
        private RequestToken requestToken;

        LoginManager(TwitterLoginCallback callback) {
            this.callback = callback;
        }

        /**
         * Fetches a request token and opens Twitter's authorization page for a result. A failed
         * fetch ends in onFailed.
         */
        public void login(final Fragment fragment) {
            // A twitter4j instance takes its consumer key only once, so each attempt gets its own.
            final Twitter t = new TwitterFactory().getInstance();
            t.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
                    context.getString(R.string.twitter_consumer_secret));
            twitter = t;
            requestToken = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final RequestToken token = t.getOAuthRequestToken();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!fragment.isAdded())
                                    return;
                                requestToken = token;
                                fragment.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(token.getAuthenticationURL())), REQUEST_CODE_AUTHORIZE);
                            }
                        });
                    } catch (TwitterException e) {
                        fail(e);
                    }
                }
            }).start();
        }

        /**
         * Takes the authorization result: its data is the callback URL, whose oauth_verifier is
         * exchanged for the access token. Anything else counts as cancelled. Returns false for
         * other request codes.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE_AUTHORIZE)
                return false;

            final String verifier = resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? data.getData().getQueryParameter("oauth_verifier") : null;
            if (verifier == null || requestToken == null) {
                callback.onCanceled();
                return true;
            }

            final Twitter t = twitter;
            final RequestToken token = requestToken;
            requestToken = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AccessToken at = t.getOAuthAccessToken(token, verifier);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                accessToken = at;
                                callback.onSuccess(at.getToken(), at.getTokenSecret(), at.getUserId());
                            }
                        });
                    } catch (TwitterException e) {
                        fail(e);
                    }
                }
            }).start();
            return true;
        }

        private void fail(final TwitterException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(e.getMessage());
                }
            });
        }
    }
}
