/*
 * Robolectric tests that drive the chat tab's account screen, AccountFragment, through e-mail
 * registration and login, Facebook and Twitter login, and logout, against a backend at KES_URL.
 * Each test starts the app with openAccounts, taps views, and polls with TestUtil.waitFor while
 * the app's requests run. The tests also call the backend directly through kes and answer, to
 * create accounts and to check tokens. For Facebook, GraphHost takes over the JVM's https handling
 * to answer the SDK's /me request; its static token is shared with restore, which turns those
 * answers off after each test.
 */
package com.altadex.bantz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.altadex.bantz.fragment.AccountFragment;
import com.altadex.bantz.fragment.ChatFragment;
import com.altadex.bantz.fragment.ChatParentFragment;
import com.altadex.bantz.fragment.KESLoginFragment;
import com.altadex.bantz.util.TwitterUtil;
import com.facebook.AccessToken;
import com.fenvevel.KES;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accounts screen (AccountFragment as the chat's login screen) against the KES stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Base of the requests the tests send to the backend themselves; paths are appended to it
     * without a separator.
     */
    private static final String KES_URL = "http://127.0.0.1:8087/";
    private MainActivity activity;

    /**
     * Runs before openAccounts in every test, so the chat tab shows AccountFragment; restore puts
     * KESLoginFragment back.
     */
    @Before
    public void useAccountScreen() {
        AppCfg.chatInitFragment = AccountFragment.class;
    }

    @After
    public void restore() {
        AppCfg.chatInitFragment = KESLoginFragment.class;
        // Turns GraphHost's own Graph answers off, so https requests in later tests pass through
        // to the JVM handler.
        GraphHost.token = null;
    }

    private Fragment chatChild() {
        // The account screen and the chat both sit in ChatParentFragment's chatFragmentHolder, so
        // a switch from login to chat shows up here.
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag(ChatParentFragment.FRAGMENT_TAG);
        return parent.getChildFragmentManager().findFragmentById(R.id.chatFragmentHolder);
    }

    /** Main screen, Chat tab, then past the 2 s after which the social screen is re-shown. */
    private AccountFragment openAccounts() {
        activity = TestUtil.startToMainScreen().get();
        activity.findViewById(R.id.tabChat).performClick();
        // Lays the views out after the delay, so the fragment's buttons can be found and clicked.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        TestUtil.layout(activity);
        return (AccountFragment) chatChild();
    }

    /** Taps the button twice, as a user may: the second tap finds the form already open. */
    private View openForm(AccountFragment account, int button, String tag) {
        // Idling the main looper after each tap lets the fragment transaction that tap started
        // finish before the next tap.
        for (int tap = 0; tap < 2; tap++) {
            account.getView().findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        return account.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private static EditText field(View form, int id, String text) {
        // Returns the field so a test can read its error or change its text later.
        EditText field = (EditText) form.findViewById(id);
        field.setText(text);
        return field;
    }

    private void waitForChat() {
        // Polls for up to 20 s until the chat fragment has replaced the account screen, which
        // follows a login the backend accepted.
        TestUtil.waitFor("the chat", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return chatChild() instanceof ChatFragment;
            }
        }, 20000);
    }

    /** The showing dialog of the given kind (the error dialog or the progress dialog), else null. */
    private static Dialog shown(boolean progress) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so progress true picks the progress
            // dialog and false picks any other alert dialog; a dialog that was shown and then
            // hidden again is skipped.
            if (dialog.isShowing() && dialog instanceof AlertDialog && (dialog instanceof ProgressDialog) == progress)
                return dialog;
        }
        return null;
    }

    private static AlertDialog waitForError() {
        TestUtil.waitFor("the error dialog", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return shown(false) != null;
            }
        }, 20000);
        return (AlertDialog) shown(false);
    }

    private static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** A request to the KES stand-in: a POST of the form, or a GET without one. */
    private static HttpURLConnection kes(String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(KES_URL + path).openConnection();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        // Names go in raw and only values are URL-encoded; writing a body turns
        // HttpURLConnection's request from GET into POST, so an empty form stays a GET.
        if (form.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        return c;
    }

    private static JSONObject answer(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        // The \A delimiter matches only the start of the input, so next returns the whole body as
        // one token.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static String newAccount() throws Exception {
        // nanoTime makes each address new, so a run does not collide with accounts already in the
        // backend.
        String email = "login" + System.nanoTime() + "@example.com";
        // answer fails the test unless the backend replies 200 to the registration.
        answer(kes("register/email", "email", email, "password", "secret1",
                "first_name", "Lo", "last_name", "Gin", "user_name", "login"));
        return email;
    }

    private void loginWithEmail(AccountFragment account, String email, String password) {
        View form = openForm(account, R.id.btLoginEmail, "loginEmail");
        field(form, R.id.edEmail, email);
        field(form, R.id.edPassword, password);
        form.findViewById(R.id.btLogin).performClick();
    }

    @Test
    public void registersWithEmailAfterCheckingEveryField() {
        AccountFragment account = openAccounts();
        View form = openForm(account, R.id.btRegisterEmail, "registerEmail");
        // The first submit, with every field empty, must mark each required field with the same
        // message.
        form.findViewById(R.id.btRegisterEmail).performClick();
        String required = activity.getString(R.string.login_email_message);
        for (int id : new int[]{R.id.edFirstName, R.id.edLastName, R.id.edUserName, R.id.edEmail, R.id.edPassword})
            assertEquals(required, ((EditText) form.findViewById(id)).getError().toString());

        field(form, R.id.edFirstName, "Reg");
        field(form, R.id.edLastName, "Ister");
        field(form, R.id.edUserName, "reg");
        field(form, R.id.edEmail, "reg" + System.nanoTime() + "@example.com");
        EditText password = field(form, R.id.edPassword, "secret1");
        // Passwords that differ must mark both password fields, leave the e-mail without error and
        // start no request, which is checked as no progress dialog.
        EditText confirm = field(form, R.id.edConfirmPassword, "secret2");
        form.findViewById(R.id.btRegisterEmail).performClick();
        String mismatch = activity.getString(R.string.login_email_password_mismatch);
        assertEquals(mismatch, password.getError().toString());
        assertEquals(mismatch, confirm.getError().toString());
        assertNull(((EditText) form.findViewById(R.id.edEmail)).getError());
        assertNull(shown(true));

        // With matching passwords the registration goes through, and the new user becomes the
        // logged-in user.
        confirm.setText("secret1");
        form.findViewById(R.id.btRegisterEmail).performClick();
        waitForChat();
        assertEquals("Reg", KES.shared().getAccountManager().getUser().first_name);
    }

    @Test
    public void registrationRefusedByTheBackendShowsItsMessage() throws Exception {
        // Registers the address first, so the form's later submit of it is refused by the backend.
        String email = newAccount();
        AccountFragment account = openAccounts();
        View form = openForm(account, R.id.btRegisterEmail, "registerEmail");
        for (int id : new int[]{R.id.edFirstName, R.id.edLastName, R.id.edUserName})
            field(form, id, "Dup");
        field(form, R.id.edEmail, email);
        field(form, R.id.edPassword, "secret1");
        field(form, R.id.edConfirmPassword, "secret1");
        form.findViewById(R.id.btRegisterEmail).performClick();
        assertEquals("This e-mail is already registered", message(waitForError()));
        // After the refusal the progress dialog is gone and the account screen stays in place.
        assertNull(shown(true));
        assertTrue(chatChild() instanceof AccountFragment);
    }

    @Test
    public void logsInWithEmailShowingFieldAndBackendErrors() throws Exception {
        String email = newAccount();
        AccountFragment account = openAccounts();
        // Empty fields: both must get the required message, and no request may be sent.
        loginWithEmail(account, "", "");
        View form = account.getChildFragmentManager().findFragmentByTag("loginEmail").getView();
        String required = activity.getString(R.string.login_email_message);
        assertEquals(required, ((EditText) form.findViewById(R.id.edEmail)).getError().toString());
        assertEquals(required, ((EditText) form.findViewById(R.id.edPassword)).getError().toString());
        assertNull(shown(true));

        field(form, R.id.edEmail, email);
        field(form, R.id.edPassword, "wrong1");
        form.findViewById(R.id.btLogin).performClick();
        AlertDialog alert = waitForError();
        assertEquals("Wrong e-mail or password", message(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        field(form, R.id.edPassword, "secret1");
        form.findViewById(R.id.btLogin).performClick();
        waitForChat();
        assertEquals(email, KES.shared().getAccountManager().getUser().email);
    }

    /** Sends the Facebook login activity's answer for the request it was started with. */
    private void facebookAnswers(Intent login, String token) throws Exception {
        // The request the SDK packed into the launch intent is needed to build a result that
        // matches it.
        Serializable request = login.getSerializableExtra("request");
        Intent data = null;
        if (token != null) {
            // createTokenResult is not public, so reflection builds the result the login activity
            // would return; the result is then put under the extra that activity's result uses.
            Method result = Class.forName("com.facebook.AuthorizationClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            data = new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result.invoke(null, request,
                    AccessToken.createFromExistingAccessToken(token, null, null, null, Arrays.asList("public_profile"))));
        }
        // A null token answers as a cancel with no data; idling the looper then runs the SDK's
        // callbacks on the main thread.
        shadowOf(activity).receiveResult(login, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        ShadowLooper.idleMainLooper();
    }

    private Intent facebookLoginStarted() {
        // Advances the main looper 400 ms, so work the click scheduled within that time has run
        // before the started activity is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        return login;
    }

    /**
     * Plays Facebook's Graph host (graph.facebook.com) while token is set, answering me to that
     * token's /me request: the JVM's own https
     * connection can't send the SDK's GET requests (it streams them as a body), so https URLs come
     * here, and all but the Graph host's go on to the JVM's handler unchanged.
     */
    private static final class GraphHost extends URLStreamHandler implements URLStreamHandlerFactory {
        /**
         * Static, so restore can clear token; a null token makes every https request pass through.
         */
        static String token, me;
        /**
         * URL.setURLStreamHandlerFactory may be called only once in a JVM, so the first instance
         * is kept, and later calls to answer only change token and me.
         */
        private static GraphHost installed;
        private final URL jvmHttps;

        private GraphHost() throws IOException {
            // Built before the factory is installed, so this URL carries the JVM's own https
            // handler. new URL(jvmHttps, spec) keeps that handler for any https spec, which is how
            // requests pass through without coming back here.
            jvmHttps = new URL("https://graph.facebook.com/");
        }

        static void answer(String accessToken, String json) throws IOException {
            if (installed == null)
                URL.setURLStreamHandlerFactory(installed = new GraphHost());
            token = accessToken;
            me = json;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null leaves every other protocol to the JVM's default handlers.
            return "https".equals(protocol) ? this : null;
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            // Requests with an explicit proxy always pass through, even those to the Graph host.
            return new URL(jvmHttps, url.toExternalForm()).openConnection(proxy);
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (token == null || !url.getHost().equals("graph.facebook.com"))
                return new URL(jvmHttps, url.toExternalForm()).openConnection();
            // The token must be followed by another query parameter: a query of
            // access_token=fb-token-4711&fields=id matches, while one ending in the token does
            // not. Other Graph requests get an empty JSON object.
            boolean mine = url.getPath().endsWith("/me") && url.getQuery().contains("access_token=" + token + "&");
            final byte[] body = (mine ? me : "{}").getBytes("UTF-8");
            // A connection with no network behind it: connect and disconnect do nothing, the
            // status is always 200, and each getInputStream call starts the body from its first
            // byte.
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }

                @Override
                public int getResponseCode() {
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(body);
                }
            };
        }
    }

    @Test
    public void facebookLoginShowsProgressAllowsRetryAndLogsInWithTheHandedBackToken() throws Exception {
        AccountFragment account = openAccounts();
        View button = account.getView().findViewById(R.id.btFacebook);
        button.performClick();
        Dialog progress = shown(true);
        // A cancelled login, sent as no token, must hide the progress dialog.
        facebookAnswers(facebookLoginStarted(), null);
        assertFalse(progress.isShowing());

        // Graph's /me fails at first: the failure ends the login too.
        GraphHost.answer("fb-token-4711", "{\"error\":{\"message\":\"Service unavailable\",\"code\":2}}");
        button.performClick();
        facebookAnswers(facebookLoginStarted(), "fb-token-4711");
        // The failed /me answer must close the progress dialog within 20 s.
        TestUtil.waitFor("the failure", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return !progress.isShowing();
            }
        }, 20000);

        // Again: the session opens with the token handed back before.
        GraphHost.answer("fb-token-4711", "{\"id\":\"4711\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}");
        button.performClick();
        assertTrue(progress.isShowing());
        // Unlike the earlier tries, no login activity result is sent here; the 400 ms advance only
        // lets the click's scheduled work run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitForChat();
        // The app's login is the backend's account for Facebook user 4711.
        assertEquals(answer(kes("login/facebook", "token", "fb-token", "uid", "4711")).getInt("id"),
                answer(kes("user?token=" + KES.shared().getAccountManager().getUser().token)).getInt("id"));
    }

    @Test
    public void twitterFailureShowsItsMessageAndCancelResetsTheButton() {
        AccountFragment account = openAccounts();
        View button = account.getView().findViewById(R.id.btTwitter);
        button.performClick();
        Dialog progress = shown(true);
        // No Twitter answer is set up, so the error dialog must name the Twitter API host.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        AlertDialog alert = waitForError();
        assertTrue(message(alert), message(alert).contains("api.twitter.com"));
        assertFalse(progress.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        button.performClick();
        assertTrue(progress.isShowing());
        // The browser comes back without a verifier (TwitterUtil's authorize request code).
        account.onActivityResult(140, Activity.RESULT_CANCELED, null);
        // The cancelled browser result must close the progress dialog, and the next click must
        // show it again.
        assertFalse(progress.isShowing());
        button.performClick();
        assertTrue(progress.isShowing());
    }

    @Test
    public void logoutLeavesTheBackendAndTwitter() throws Exception {
        String email = newAccount();
        AccountFragment account = openAccounts();
        loginWithEmail(account, email, "secret1");
        waitForChat();
        // Kept so the backend can be asked about this token after logout.
        final String token = KES.shared().getAccountManager().getUser().token;
        // A Twitter session is written straight into TwitterUtil's private accessToken field, so
        // logout has one to clear.
        Field twitterToken = TwitterUtil.class.getDeclaredField("accessToken");
        twitterToken.setAccessible(true);
        twitterToken.set(TwitterUtil.getInstance(activity), new twitter4j.auth.AccessToken("1-tw", "tw-secret"));

        AccountFragment.logout(activity);
        TestUtil.waitFor("the accounts screen and the backend logout", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // This override of holds declares no checked exception, so the request's
                // IOException is rethrown as an AssertionError, which fails the test.
                try {
                    // A 401 for the old token shows that the backend has ended the session.
                    return chatChild() instanceof AccountFragment
                            && kes("user?token=" + token).getResponseCode() == 401;
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        }, 20000);
        // Logout must also have cleared the Twitter token.
        assertNull(twitterToken.get(TwitterUtil.getInstance(activity)));
    }
}
