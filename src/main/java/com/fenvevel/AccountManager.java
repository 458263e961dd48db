package com.fenvevel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvevel.model.FormTag;
import com.fenvevel.model.StrUtil;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The chat account: logins, the user with its form tags, password and credits. The user, with its
 * login token, is kept in preferences, so a login survives a restart. Listeners are called on the
 * main thread.
 */
public class AccountManager {

    public interface AccountListener {
        void onLoggingIn();

        void onUserChanged(User user);

        void onLoginFail(Exception e);

        void onPasswordChange(boolean success, Exception e);

        void onPasswordReset(boolean success, Exception e);

        /**
         * A question was refused for lack of credit.
         */
        void onInsufficientCredit();

        /**
         * put tells a sent result from a fetched one.
         */
        void onFormTags(FormTag[] tags, Exception e, boolean put);
    }

    public interface CreditCallback {
        void onResult(boolean success);
    }

    static class UserWrapper extends ResultWrapper {
        User user;
    }

    static class TagsHolder extends ResultWrapper {
        boolean put;
        FormTag[] tags;
    }

    private static final String PREF_USER = "user";

    private final KES session;
    private final Context context;
    private final SharedPreferences preferences;
    private final ArrayList<AccountListener> listeners = new ArrayList<>();
    private User user = new User();
    private boolean loggingIn = false;
    private int tagUpdates = 0;

    AccountManager(KES session, Context context) {
        this.session = session;
        this.context = context;
        preferences = context.getSharedPreferences("kes", Context.MODE_PRIVATE);
        String saved = preferences.getString(PREF_USER, null);
        if (saved != null) {
            try {
                user = new User(new JSONObject(saved));
            } catch (JSONException e) {
                preferences.edit().remove(PREF_USER).apply();
            }
        }
    }

    public void registerListener(AccountListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterListener(AccountListener listener) {
        listeners.remove(listener);
    }

    private AccountListener[] listeners() {
        return listeners.toArray(new AccountListener[listeners.size()]);
    }

    /**
     * Never null: before a login, an unregistered user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns the user known now. With fetch, a registered user is also fetched from the backend;
     * then onUserChanged follows, with a failure kept in the user's lastFetchResult.
     */
    public User getUser(boolean fetch) {
        if (fetch && user.isRegistered()) {
            user.lastFetchResult = null;
            NetworkService.execute(context, null, new UserTask() {
                @Override
                User call() throws DataFetcher.KESNetworkException, IOException {
                    return NetworkAPI.getUser(token);
                }

                @Override
                protected void run(Context context, KES session, UserWrapper wrapper) {
                    if (wrapper.exception == null) {
                        updateUser(token, wrapper.user);
                    } else if (StrUtil.strEqual(token, user.token)) {
                        user.lastFetchResult = wrapper.exception;
                        for (AccountListener l : listeners()) l.onUserChanged(user);
                    }
                }
            });
        }
        return user;
    }

    public void loginAnonymous() {
        login(new LoginTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.loginAnonymous();
            }
        });
    }

    public void loginEmail(final String email, final String password) {
        login(new LoginTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.loginEmail(email, password);
            }
        });
    }

    /**
     * Registers the account and logs in with it.
     */
    public void registerEmail(final String email, final String password, final String firstName, final String lastName, final String userName) {
        login(new LoginTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.registerEmail(email, password, firstName, lastName, userName);
            }
        });
    }

    public void loginFacebook(final String fbToken, final String uid) {
        login(new LoginTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.loginFacebook(fbToken, uid);
            }
        });
    }

    public void loginTwitter(final String twitterToken, final String secret, final String uid) {
        login(new LoginTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.loginTwitter(twitterToken, secret, uid);
            }
        });
    }

    /**
     * @throws IllegalStateException while another login runs.
     */
    private void login(LoginTask task) {
        if (loggingIn) throw new IllegalStateException("A login is already running");
        loggingIn = true;
        for (AccountListener l : listeners()) l.onLoggingIn();
        NetworkService.execute(context, null, task);
    }

    /**
     * Forgets the login at once (the user becomes unregistered) and tells the backend.
     */
    public void logout() {
        if (user.isRegistered()) {
            NetworkService.execute(context, null, new UserTask() {
                @Override
                User call() throws DataFetcher.KESNetworkException, IOException {
                    NetworkAPI.logout(token);
                    return null;
                }

                @Override
                protected void run(Context context, KES session, UserWrapper wrapper) {
                }
            });
        }
        setUser(new User());
    }

    /**
     * The answer comes through onPasswordChange.
     */
    public void changePassword(String email, String oldPassword, String newPassword) {
        TaskEmailPassword.changeEmailPassword(context, user.token, email, oldPassword, newPassword);
    }

    void postPasswordResult(UserWrapper wrapper) {
        boolean success = wrapper.exception == null;
        for (AccountListener l : listeners()) {
            if (wrapper.actionType == ResultWrapper.ActionType.ChangePassword)
                l.onPasswordChange(success, wrapper.exception);
            else
                l.onPasswordReset(success, wrapper.exception);
        }
    }

    /**
     * Adds or updates the tags on the backend; the answer comes through onFormTags.
     */
    public void putFormTags(FormTag[] tags) {
        tagUpdates++;
        TaskTags.put(context, user.token, tags);
    }

    public boolean isUpdatingFormTags() {
        return tagUpdates > 0;
    }

    void updateFormTags(TagsHolder holder, boolean notify) {
        if (holder.put) tagUpdates--;
        if (holder.exception == null && user.isRegistered()) {
            user.extra_parameters = holder.tags;
            save();
        }
        if (notify) {
            for (AccountListener l : listeners()) l.onFormTags(holder.tags, holder.exception, holder.put);
        }
    }

    /**
     * Asks the backend to add count credits for a paid order; a repeated orderID adds nothing
     * again. cb is called on the main thread, after onUserChanged on success.
     */
    public void addCredits(final String orderID, final String productID, final int count, final CreditCallback cb) {
        NetworkService.execute(context, null, new UserTask() {
            @Override
            User call() throws DataFetcher.KESNetworkException, IOException {
                return NetworkAPI.addCredits(token, orderID, productID, count);
            }

            @Override
            protected void run(Context context, KES session, UserWrapper wrapper) {
                if (wrapper.exception == null) updateUser(token, wrapper.user);
                cb.onResult(wrapper.exception == null);
            }
        });
    }

    void onInsufficientCredit() {
        for (AccountListener l : listeners()) l.onInsufficientCredit();
    }

    /**
     * Takes a fresh copy of the user that the backend sent for token, unless the login changed
     * meanwhile.
     */
    void updateUser(String token, User fresh) {
        if (token != null && token.equals(user.token)) {
            fresh.token = token;
            setUser(fresh);
        }
    }

    private void setUser(User newUser) {
        if (!StrUtil.strEqual(newUser.token, user.token)) {
            // Another account (or none): the old one's questions go.
            session.getFeedManager(null).clear();
        }
        user = newUser;
        save();
        for (AccountListener l : listeners()) l.onUserChanged(user);
    }

    private void save() {
        preferences.edit().putString(PREF_USER, user.isRegistered() ? user.toJSON().toString() : null).apply();
    }

    /**
     * A task whose network part answers a user; token is the login it was started with.
     */
    private abstract class UserTask extends NetworkExecutable<UserWrapper> {
        final String token = user.token;

        abstract User call() throws DataFetcher.KESNetworkException, IOException;

        @Override
        protected UserWrapper getResultWrapper() {
            return new UserWrapper();
        }

        @Override
        protected void onExecute(Context context, Intent intent, UserWrapper wrapper) throws DataFetcher.KESNetworkException, IOException {
            wrapper.user = call();
        }
    }

    private abstract class LoginTask extends UserTask {
        @Override
        protected void run(Context context, KES session, UserWrapper wrapper) {
            loggingIn = false;
            if (wrapper.exception == null) {
                setUser(wrapper.user);
            } else {
                for (AccountListener l : listeners()) l.onLoginFail(wrapper.exception);
            }
        }
    }
}
