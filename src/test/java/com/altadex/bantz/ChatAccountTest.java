/*
 * Tests the chat account against a local HTTP backend at UP, through the app's screens under
 * Robolectric. kes() calls that backend directly to create or change state the app then has to
 * react to, such as tags, answers, registrations and server-side logouts. The helpers find the
 * chat tab's child fragment and wait in different ways. waitForChild steps the main looper one
 * task at a time so a short-lived fragment such as KESLoginFragment can be seen, while
 * waitForChat, openChat, settle and waitFor poll and lay out the screen to different degrees. The
 * login state kept by KES.shared() carries over between steps, and setServerURL(DOWN) cuts the app
 * off from the backend.
 */
package com.altadex.bantz;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altadex.bantz.adapter.OnboardingAdapter;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.fragment.ChangePswFragment;
import com.altadex.bantz.fragment.ChatFragment;
import com.altadex.bantz.fragment.ChatParentFragment;
import com.altadex.bantz.fragment.KESLoginFragment;
import com.altadex.bantz.fragment.SettingsFragment;
import com.fenvevel.KES;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.altadex.bantz.TestUtil.click;
import static com.altadex.bantz.TestUtil.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the chat account (KES session, logins, form tags) as the app's screens use it. */
@RunWith(RobolectricTestRunner.class)
public class ChatAccountTest {

    /** Nothing listens there: with it, the chat backend is down for the app (until KES.setup). */
    static final String DOWN = "http://127.0.0.1:1/";
    /**
     * Every URL that kes() builds starts with this base.
     */
    static final String UP = "http://127.0.0.1:8087/";

    /** Calls the KES stand-in as the backend's other clients do; request is "GET path" or "POST path". */
    static JSONObject kes(String request, String... params) throws Exception {
        // params are name/value pairs: an even index is a name and the next entry is its
        // URL-encoded value, and an odd count throws at params[i + 1]. Each pair is prefixed with
        // '&', so ("token", "a b") gives "&token=a+b".
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        // "GET questions" strips 4 characters to leave the path "questions" and appends "?" plus
        // the form, giving "questions?&token=…". "POST tags" strips 5 characters and sends the
        // form as the body instead.
        boolean get = request.startsWith("GET ");
        HttpURLConnection c = (HttpURLConnection) new URL(UP + request.substring(get ? 4 : 5) + (get ? "?" + form : "")).openConnection();
        if (!get) {
            // setDoOutput must be set before getOutputStream, or the request cannot carry a body.
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        }
        // For a status of 400 or more, getInputStream throws, so the error stream is read instead.
        // Either body is parsed as JSON, which lets callers check a failed login for "token". The
        // "\\A" delimiter reads the whole stream as a single token.
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
        return new JSONObject(in.useDelimiter("\\A").next());
    }

    static User user() {
        return KES.shared().getAccountManager().getUser();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text field of the latest dialog (the one given to its builder's setView). */
    static EditText field() {
        // The appcompat custom frame holds the view passed to setView, and its first child is
        // expected to be the EditText; the cast fails otherwise.
        return (EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    /** The main screen, with onboarding answers of earlier tests (kept in a singleton) cleared. */
    static MainActivity start() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        // Cleared after the start, so answers kept from earlier tests do not decide what the chat
        // shows.
        DataController.getInstance(activity).clearOnboardingAnswers();
        return activity;
    }

    static Fragment chatChild(MainActivity activity) {
        // Returns null until ChatParentFragment is added; afterwards the child in
        // chatFragmentHolder may be the login screen or the chat.
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag(ChatParentFragment.FRAGMENT_TAG);
        return parent == null ? null : parent.getChildFragmentManager().findFragmentById(R.id.chatFragmentHolder);
    }

    /** Runs the main looper one task at a time until the chat holds a child of this type. */
    static void waitForChild(MainActivity activity, Class<?> type) throws InterruptedException {
        // Running one task at a time lets the loop check the child after each step. idleMainLooper
        // would run everything, so a KESLoginFragment could be replaced before the loop ever saw
        // it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!type.isInstance(chatChild(activity))) {
            // Fails after 20000 ms and names the type it was waiting for.
            assertTrue("no " + type.getSimpleName(), System.currentTimeMillis() < end);
            // When the looper is idle, the loop sleeps so background work has time to post its
            // next task.
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
        }
    }

    /** Waits until the chat screen has its data (onboarding or the feed), without laying it out. */
    static ChatFragment waitForChat(final MainActivity activity) {
        // Only the progress bar is checked, with no layout, so RecyclerView rows may not exist
        // yet. The idle afterwards runs what is already posted.
        TestUtil.waitFor("the chat screen", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                Fragment f = chatChild(activity);
                return f instanceof ChatFragment && f.getView() != null
                        && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        }, 20000);
        ShadowLooper.idleMainLooper();
        return (ChatFragment) chatChild(activity);
    }

    /** Taps the Chat tab and waits for the chat screen, laid out. */
    static ChatFragment openChat(MainActivity activity) {
        activity.findViewById(R.id.tabChat).performClick();
        ChatFragment chat = waitForChat(activity);
        // A 0 ms settle only runs tasks that are already due, then lays the chat out.
        settle(activity, 0);
        return chat;
    }

    /** Advances the clock, then lays the screen out twice, running what each layout posts. */
    static void settle(MainActivity activity, int millis) {
        // The clock moves on by millis and tasks due by then run. A second layout pass is needed
        // because tasks run after the first pass can change the views again.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 2; i++) {
            TestUtil.layout(activity);
            ShadowLooper.idleMainLooper();
        }
    }

    /** TestUtil.waitFor with the screen laid out before each check, and settled after. */
    static void waitFor(final MainActivity activity, String what, final TestUtil.Condition condition) {
        TestUtil.waitFor(what, new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // Laying out before each check means the condition sees the current rows and
                // visibilities.
                TestUtil.layout(activity);
                return condition.holds();
            }
        }, 20000);
        settle(activity, 0);
    }

    static void waitForToast(final String text) {
        TestUtil.waitFor("the toast " + text, new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // showedToast matches any toast shown with that text, not only the latest one.
                return ShadowToast.showedToast(text);
            }
        }, 20000);
    }

    static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chatTabLogsInAnonymouslyAndShowsTheChat() throws Exception {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        DataController.getInstance(activity).clearOnboardingAnswers();
        // "?" is shown before any login has given a balance.
        assertEquals("?", text(activity, R.id.tvCredit));
        activity.findViewById(R.id.tabChat).performClick();
        // Stepping waits until the login screen is seen, so the state is saved while the login is
        // still running.
        waitForChild(activity, KESLoginFragment.class);
        // The user leaves the app while the login runs; it ends with the state saved.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestUtil.waitFor("the login", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return user().isRegistered();
            }
        }, 20000);
        // The login finished while the activity was stopped; resuming must still lead to the chat,
        // with the credit now "0".
        controller.start().resume();
        waitForChat(activity);
        assertTrue(user().isRegistered());
        assertEquals("0", text(activity, R.id.tvCredit));
    }

    @Test
    public void loginWithTheBackendDownShowsTheAutoResponseText() {
        final MainActivity activity = start();
        // Set after start and before the tab click, so the login attempt goes to the closed port.
        DataFetcher.setServerURL(DOWN);
        activity.findViewById(R.id.tabChat).performClick();
        waitFor(activity, "the login error", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return chatChild(activity) instanceof KESLoginFragment && chatChild(activity).getView() != null
                        && chatChild(activity).getView().findViewById(R.id.tvError).getVisibility() == View.VISIBLE;
            }
        });
        // The error text is error_login formatted with ChatFeedTest.FAILED.
        assertEquals(activity.getString(R.string.error_login, ChatFeedTest.FAILED),
                ((TextView) chatChild(activity).getView().findViewById(R.id.tvError)).getText().toString());
        assertFalse(user().isRegistered());
    }

    @Test
    public void formTagWithoutAQuestionSendsTheUserToOnboardingAgain() throws Exception {
        MainActivity activity = start();
        // Opening the chat and backing out leaves an anonymously registered user with a token.
        openChat(activity);
        back(activity);
        String token = user().token;
        // A tag with classification 99 is posted under the user's token directly to the backend.
        // On the next open the app logs in again with a different token and shows the onboarding
        // adapter.
        kes("POST tags", "token", token, "classification_id", "99", "tag_value", "x");
        activity.findViewById(R.id.tabChat).performClick();
        waitForChild(activity, KESLoginFragment.class);
        ChatFragment chat = waitForChat(activity);
        assertNotEquals(token, user().token);
        assertTrue(chat.rvFeed.getAdapter() instanceof OnboardingAdapter);
    }

    @Test
    public void badgeShowsOneUntilOnboardingIsDoneThenTheUnreadCount() throws Exception {
        final MainActivity activity = start();
        final TextView badge = (TextView) activity.findViewById(R.id.tvUnreadCount);
        // The badge shows "1" until onboarding is done, and it is still "1" after opening and
        // leaving the chat.
        assertEquals("1", badge.getText().toString());
        openChat(activity);
        back(activity);
        assertEquals("1", badge.getText().toString());
        ChatFeedTest.chatWith(activity, 0, 2);
        back(activity);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        String token = user().token;
        // The first two questions are answered directly through the backend. getJSONObject(i)
        // throws if fewer than two questions exist.
        JSONArray questions = kes("GET questions", "token", token).getJSONArray("questions");
        for (int i = 0; i < 2; i++)
            kes("POST operator/answer", "question_id", questions.getJSONObject(i).getString("id"), "text", "Yes!");
        // Records only the texts shown while the badge is visible, each followed by a space. "2 1
        // " therefore means the count 2 was shown, then 1, before the badge was hidden.
        final StringBuilder shown = new StringBuilder();
        badge.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.append(badge.getVisibility() == View.VISIBLE ? s + " " : "");
            }
        });
        // The chat fetches the user as it opens, and marks the answers read as it shows them. The
        // badge is hidden before the fetch too, so the wait is for a count shown and hidden again.
        openChat(activity);
        waitFor(activity, "the answers marked read", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return shown.length() > 0 && badge.getVisibility() == View.INVISIBLE;
            }
        });
        assertEquals("2 1 ", shown.toString());
    }

    @Test
    public void settingsChangeNameSendsItsLettersAndAFailureShowsAToast() throws Exception {
        final MainActivity activity = start();
        ChatFeedTest.chatWith(activity, 0, 0);
        back(activity);
        activity.findViewById(R.id.ivToolbarSettings).performClick();
        ShadowLooper.idleMainLooper();
        View settings = TestUtil.top(activity).getView();
        settings.findViewById(R.id.btChangeName).performClick();
        // The dialog is filled with the current first name, "Anna".
        assertEquals("Anna", field().getText().toString());
        // Only "Bob" reaches the first tag, both in the app and, as checked below, on the backend.
        field().setText("Bob Marley");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity, "the new name", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return user().extra_parameters[0].tag_value.equals("Bob");
            }
        });
        assertEquals("Bob", kes("GET tags", "token", user().token).getJSONArray("tags").getJSONObject(0).getString("tag_value"));

        // The logout on the backend leaves the app holding a token that no longer works, so the
        // next name change fails and shows a toast.
        kes("POST logout", "token", user().token);
        settings.findViewById(R.id.btChangeName).performClick();
        field().setText("Carl");
        click(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Failed to update profile");
    }

    @Test
    public void settingsChangePasswordChecksItsFieldsAndLogOutForgetsTheLogin() throws Exception {
        final MainActivity activity = start();
        // A random address keeps each run's registration apart from earlier ones.
        String email = UUID.randomUUID() + "@example.com";
        kes("POST register/email", "email", email, "password", "secret1", "first_name", "Anna", "last_name", "B", "user_name", "anna");
        KES.shared().getAccountManager().loginEmail(email, "secret1"); // as the e-mail login screen does
        waitFor(activity, "the login", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return user().isRegistered();
            }
        });
        activity.findViewById(R.id.ivToolbarSettings).performClick();
        ShadowLooper.idleMainLooper();
        TestUtil.top(activity).getView().findViewById(R.id.btChangePassword).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(activity) instanceof ChangePswFragment);
        View form = TestUtil.top(activity).getView();
        EditText old = (EditText) form.findViewById(R.id.edOldPassword), password = (EditText) form.findViewById(R.id.edNewPassword),
                confirm = (EditText) form.findViewById(R.id.edConfirmPassword);
        View change = form.findViewById(R.id.btChangePassword);
        // With every field empty, the error lands on the old-password field.
        change.performClick();
        assertEquals(activity.getString(R.string.login_email_message), old.getError().toString());
        old.setText("wrong1");
        password.setText("secret2");
        confirm.setText("secret3");
        // The new and confirm values differ, so the error lands on the confirm field.
        change.performClick();
        assertEquals(activity.getString(R.string.login_email_password_mismatch), confirm.getError().toString());
        confirm.setText("secret2");
        // The fields now agree but the old password is wrong: the backend refuses, a toast appears
        // and the form stays on top.
        change.performClick();
        waitForToast("Error changing password");
        assertTrue(TestUtil.top(activity) instanceof ChangePswFragment);
        old.setText("secret1");
        // With the right old password the form closes back to settings, and the backend accepts
        // the new password at login.
        change.performClick();
        waitFor(activity, "the settings again", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return TestUtil.top(activity) instanceof SettingsFragment;
            }
        });
        assertTrue(kes("POST login/email", "email", email, "password", "secret2").has("token"));

        // Logging out shows a toast and leaves the user unregistered.
        TestUtil.top(activity).getView().findViewById(R.id.btLogout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(user().isRegistered());
    }

    @Test
    public void toolbarIconAsksToLogOutAndTheClearingChoiceWipesTheAnswers() {
        MainActivity activity = start();
        ChatFragment chat = openChat(activity);
        ChatFeedTest.type(activity, chat, "anna");
        back(activity);
        DataController data = DataController.getInstance(activity);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference key for question 35's answer is built from that question's order index.
        String stored = "onboarding_answer_value_" + data.getQuestionByServerKey("35").getOrderNumberIndex();

        // The positive choice logs out but keeps the answer, both in memory and in preferences.
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(user().isRegistered());
        assertEquals("anna", data.getQuestionByServerKey("35").getAnswer());
        assertEquals("anna", preferences.getString(stored, null));

        openChat(activity);
        back(activity);
        assertTrue(user().isRegistered());
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        // The neutral choice logs out and also clears the answer and its preference key.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(user().isRegistered());
        assertNull(data.getQuestionByServerKey("35").getAnswer());
        assertFalse(preferences.contains(stored));
    }

    @Test
    public void restartingTheAppKeepsTheLogin() throws Exception {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        openChat(controller.get());
        String token = user().token;
        controller.pause().stop().destroy();
        // A new process: the application sets the session up again.
        KES.setup(RuntimeEnvironment.getApplication());
        MainActivity activity = TestUtil.startToMainScreen().get();
        activity.findViewById(R.id.tabChat).performClick();
        // The token is compared once as soon as the chat child exists and again after the chat has
        // loaded, so no new login happened at either point.
        waitForChild(activity, ChatFragment.class);
        assertEquals(token, user().token);
        waitForChat(activity);
        assertEquals(token, user().token);
    }
}
