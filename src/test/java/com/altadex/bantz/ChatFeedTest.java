/*
 * Drives the chat screen under Robolectric and checks it against the backend that the kes calls
 * reach. Those calls seed tags, credits, questions and operator answers, and read back what the
 * app posted. Each test starts the activity and opens the chat through openChat or chatWith. It
 * then acts through the input row with send, type or tap, and polls with waitFor or waitForRow
 * until the feed shows the expected rows. Setting DataFetcher to DOWN makes requests fail, which
 * is how the retry paths are reached, and each test that does so sets UP again before its next
 * step.
 */
package com.altadex.bantz;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altadex.bantz.adapter.ChatAdapter;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.fragment.ChatFragment;
import com.fenvevel.FeedCache;
import com.fenvevel.FeedManager;
import com.fenvevel.KES;
import com.fenvevel.model.PhotoComment;
import com.fenvevel.net.DataFetcher;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import payment.lib.DeviceInfo;

import static com.altadex.bantz.ChatAccountTest.DOWN;
import static com.altadex.bantz.ChatAccountTest.UP;
import static com.altadex.bantz.ChatAccountTest.back;
import static com.altadex.bantz.TestUtil.dialog;
import static com.altadex.bantz.ChatAccountTest.kes;
import static com.altadex.bantz.ChatAccountTest.openChat;
import static com.altadex.bantz.ChatAccountTest.settle;
import static com.altadex.bantz.ChatAccountTest.start;
import static com.altadex.bantz.ChatAccountTest.text;
import static com.altadex.bantz.ChatAccountTest.user;
import static com.altadex.bantz.ChatAccountTest.waitFor;
import static com.altadex.bantz.ChatAccountTest.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: onboarding and the question feed on the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatFeedTest {

    /**
     * The auto-response shown under a posted question until an operator answers it; waitForRow
     * compares against it to tell that a post went through.
     */
    static final String WAIT = "Thanks for your question! I will answer it soon.";
    /**
     * Shown in place of an answer when the backend refuses a post; such a row then offers resend
     * and delete.
     */
    static final String FAILED = "Something went wrong. Please try again.";

    /** Types into the chat's input row and taps Send, without running the main looper. */
    static void send(ChatFragment chat, String text) {
        ((EditText) chat.rvDynamicLayout.findViewById(R.id.edMesage)).setText(text);
        // Not running the looper lets a test inspect the new row before the post's reply arrives,
        // as the pending-row check in the credit test does.
        chat.rvDynamicLayout.findViewById(R.id.btSend).performClick();
    }

    /**
     * Sends as send does, then settles with no extra delay, so validation dialogs and the next
     * onboarding question are in place when the caller checks them.
     */
    static void type(MainActivity activity, ChatFragment chat, String text) {
        send(chat, text);
        settle(activity, 0);
    }

    /**
     * Clicks the button inside the input-area row that holds the given text, such as Skip or a
     * suggested question, then settles.
     */
    static void tap(MainActivity activity, ChatFragment chat, String button) {
        TestUtil.rowWithText(chat.rvDynamicLayout, button).findViewById(R.id.button).performClick();
        settle(activity, 0);
    }

    /**
     * Reads the operator-message text of a feed row; on a row with no such view, such as a pending
     * question, getText on null throws NullPointerException.
     */
    static String answer(View row) {
        return ((TextView) row.findViewById(R.id.tvOperatorMessage)).getText().toString();
    }

    /**
     * The description passed to waitFor names both the question and the answer, so a timeout
     * reports which row never matched.
     */
    static void waitForRow(MainActivity activity, final ChatFragment chat, final String question, final String answer) {
        waitFor(activity, question + " answered by " + answer, new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // An AssertionError while finding the row, or a NullPointerException from a row
                // with no answer view, counts as not yet, so polling goes on instead of failing
                // the test.
                try {
                    return answer(TestUtil.rowWithText(chat.rvFeed, question)).equals(answer);
                } catch (AssertionError | NullPointerException e) {
                    return false;
                }
            }
        });
    }

    /**
     * Logs in through the Chat tab, gives the account on the backend a finished onboarding, the
     * credits and the questions given, and opens the chat on its feed (not laid out yet).
     */
    static ChatFragment chatWith(MainActivity activity, int credits, int questions) throws Exception {
        openChat(activity);
        // The first visit only logs in; going back leaves the main screen ready while the account
        // is seeded through user().token.
        back(activity);
        String token = user().token;
        // Posts the three form tags in one call, which is what the onboarding wait below counts.
        kes("POST tags", "token", token, "classification_id", "35", "tag_value", "Anna", "classification_id", "36",
                "tag_value", "30", "classification_id", "37", "tag_value", "http://127.0.0.1:1337/parse/files/bantz/me.png");
        // Each seeded question spends one credit, so buying credits plus questions leaves exactly
        // credits: chatWith(activity, 1, 1) buys two, posts one, and the counter reads 1.
        credit(credits + questions);
        for (int i = 1; i <= questions; i++)
            kes("POST questions", "token", token, "message", "Question " + i);
        // The chat screen starts from the user the app has, and fetches it anew for the next visit.
        activity.findViewById(R.id.tabChat).performClick();
        // Waits up to 20 s for the refetched user to carry all three tags, so the reopened chat
        // starts from a user that has them.
        TestUtil.waitFor("the user's tags", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return user().extra_parameters != null && user().extra_parameters.length == 3;
            }
        }, 20000);
        waitForChat(activity);
        // The chat opened here started from the user before the refetch; leaving it and reopening
        // gives the fragment that is returned.
        back(activity);
        activity.findViewById(R.id.tabChat).performClick();
        return waitForChat(activity);
    }

    @Test
    public void onboardingAsksInOrderChecksAnswersAndEndsWithTheClosingQuestion() throws Exception {
        MainActivity activity = start();
        final ChatFragment chat = openChat(activity);
        // A fresh start shows only the first onboarding question.
        assertEquals(1, chat.rvFeed.getAdapter().getItemCount());
        // Records the start position of every insertion; the final list of exactly [1, 2, 3] shows
        // that the refused answers added no rows and that each question landed at the next
        // position.
        final List<Integer> inserted = new ArrayList<>();
        chat.rvFeed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        final View first = TestUtil.rowWithText(chat.rvFeed, "Hi, I am your talent! What is your name?");
        // Passes once the avatar view in the first row has a drawable set.
        waitFor(activity, "the author's avatar", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return ((ImageView) first.findViewById(R.id.ivAvatarOperator)).getDrawable() != null;
            }
        });

        // A name containing a digit is refused with a dialog that repeats the entry.
        type(activity, chat, "Ann3");
        assertDialogShows(activity.getString(R.string.dialog_onboarding_name_message, "Ann3"));
        ShadowDialog.getLatestDialog().dismiss();
        // The answer is stored as typed, in lower case, while the next question shows the name
        // capitalized; tags() later reads 35:anna.
        type(activity, chat, "anna");
        settle(activity, 1500);
        TestUtil.rowWithText(chat.rvFeed, "Nice to meet you, Anna! How old are you?");

        // 5 lies below the 13 to 99 range the dialog names, so it is refused like the bad name.
        type(activity, chat, "5");
        assertDialogShows("Please enter an age from 13 to 99.");
        ShadowDialog.getLatestDialog().dismiss();
        type(activity, chat, "30");
        settle(activity, 1500);
        TestUtil.rowWithText(chat.rvFeed, "Send me a picture of yourself, Anna.");

        // Skipping the picture leaves its tag with an empty value, which tags() renders as 37
        // followed by a colon and a blank.
        tap(activity, chat, "Skip");
        waitFor(activity, "the closing question", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // Three answered questions plus the closing one make four rows.
                return chat.rvFeed.getAdapter().getItemCount() == 4;
            }
        });
        TestUtil.rowWithText(chat.rvFeed, "Thanks Anna! Now ask me anything.");
        assertEquals(Arrays.asList(1, 2, 3), inserted); // each new question at its own position
        assertEquals("35:anna 36:30 37: ", tags());

        // One credit, so the backend accepts the suggested question that the closing row offers.
        credit(1);
        tap(activity, chat, "Where do you get your ideas?");
        // After the first question the feed is backed by ChatAdapter, and onboarding is stored as
        // complete.
        assertTrue(chat.rvFeed.getAdapter() instanceof ChatAdapter);
        waitForRow(activity, chat, "Where do you get your ideas?", WAIT);
        assertTrue(PreferenceUtils.getOnboardingComplete(activity));
    }

    /** A question the server sends without actions is left out; the others load and saved answers come back. */
    @Test
    public void aQuestionWithoutActionsIsLeftOutAndSavedAnswersStillComeBack() throws Exception {
        MainActivity activity = start();
        type(activity, openChat(activity), "anna");
        // A question saved with text, server key and order index but no actions; loading is
        // expected to drop it.
        OnboardingQuestion bare = new OnboardingQuestion();
        bare.put("question", "No actions");
        bare.put("serverKey", "98");
        bare.put("orderNumberIndex", 9);
        bare.save();
        try {
            // A new process and an emptied query cache make DataController load the questions
            // again instead of reusing what this run already holds.
            TestUtil.newProcess();
            ParseQuery.clearAllCachedResults();
            DataController data = DataController.getInstance(TestUtil.startToMainScreen().get());
            assertEquals("anna", data.getQuestionByServerKey("35").getAnswer());
            assertNull(data.getQuestionByServerKey("98"));
        } finally {
            bare.delete();
            ParseQuery.clearAllCachedResults();
            TestUtil.newProcess();
        }
    }

    /** The form tags on the backend, as "35:value 36:value ...". */
    static String tags() throws Exception {
        // Concatenates each tag as id, colon, value and a trailing space, in the order the backend
        // returns them; no tags give an empty string.
        JSONArray tags = kes("GET tags", "token", user().token).getJSONArray("tags");
        String s = "";
        for (int i = 0; i < tags.length(); i++)
            s += tags.getJSONObject(i).getInt("classification_id") + ":" + tags.getJSONObject(i).getString("tag_value") + " ";
        return s;
    }

    static void credit(int count) throws Exception {
        // A fresh random order_id for each call, so no two credit posts share one; the count goes
        // as a string, like every other kes argument shown.
        kes("POST credits", "token", user().token, "order_id", UUID.randomUUID().toString(), "product_id", "questionpack10",
                "count", Integer.toString(count));
    }

    static void assertDialogShows(String text) {
        // Searches the latest dialog's window for the text and uses the text as the failure
        // message.
        assertTrue(text, TestUtil.findText(dialog().getWindow().getDecorView(), text) != null);
    }

    @Test
    public void answersSurviveReopeningTheChatAndAFailedFormTagPostOffersRetry() throws Exception {
        MainActivity activity = start();
        ChatFragment chat = openChat(activity);
        type(activity, chat, "anna");
        back(activity);
        // After leaving and reopening, the feed is rebuilt from the stored answers: the typed name
        // and the question after it are back.
        chat = openChat(activity);
        TestUtil.rowWithText(chat.rvFeed, "anna");
        TestUtil.rowWithText(chat.rvFeed, "Nice to meet you, Anna! How old are you?");
        tap(activity, chat, "Skip");
        // Gives the picture question time to appear before the server goes down.
        settle(activity, 1500);

        DataFetcher.setServerURL(DOWN);
        // With the server down, skipping the picture fails to post the tags, so the picture row at
        // position 2 (after name at 0 and age at 1) shows its retry holder.
        tap(activity, chat, "Skip");
        final RecyclerView feed = chat.rvFeed;
        waitFor(activity, "the retry row", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                View last = feed.getLayoutManager().findViewByPosition(2);
                return last != null && last.findViewById(R.id.holderRetry) != null
                        && last.findViewById(R.id.holderRetry).getVisibility() == View.VISIBLE;
            }
        });
        DataFetcher.setServerURL(UP);
        // Clicking the row retries now that the server is up; success adds the closing question as
        // the fourth row.
        feed.getLayoutManager().findViewByPosition(2).performClick();
        waitFor(activity, "the closing question", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return feed.getAdapter().getItemCount() == 4;
            }
        });
        // Both skipped answers leave empty values; only the name is stored.
        assertEquals("35:anna 36: 37: ", tags());
    }

    @Test
    public void feedShowsTheAutoResponseUntilTheOperatorAnswersThenMarksItRead() throws Exception {
        MainActivity activity = start();
        // No credits and two seeded questions, so both rows exist and neither has an operator
        // answer yet.
        ChatFragment chat = chatWith(activity, 0, 2);
        settle(activity, 0);
        assertEquals(WAIT, answer(TestUtil.rowWithText(chat.rvFeed, "Question 1")));
        assertEquals(WAIT, answer(TestUtil.rowWithText(chat.rvFeed, "Question 2")));
        // The first page loads again, as for each new chat screen: the chat stays on its feed.
        final FeedCache.FeedArray feed = KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).getCache();
        final PhotoComment newest = feed.get(0);
        KES.shared().getFeedManager(null).feed(FeedManager.FeedType.My).load();
        waitFor(activity, "the first page again", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return feed.get(0) != newest;
            }
        });
        // The reload must leave the chat on ChatAdapter.
        assertTrue(chat.rvFeed.getAdapter() instanceof ChatAdapter);

        String token = user().token;
        // Index 1 of the backend list is the older question, so this answer lands on Question 1,
        // as the checks after reopening show.
        int id = kes("GET questions", "token", token).getJSONArray("questions").getJSONObject(1).getInt("id");
        kes("POST operator/answer", "question_id", Integer.toString(id), "text", "Thanks for asking, Anna!");
        // The operator answer counts as one unread item until the app has shown it.
        assertEquals(1, kes("GET user", "token", token).getInt("unread_count"));

        back(activity);
        // The reopened chat fetches the feed again and shows the answer; opening it brings the
        // unread count to 0 in both the app's user and the backend.
        chat = openChat(activity);
        assertEquals("Thanks for asking, Anna!", answer(TestUtil.rowWithText(chat.rvFeed, "Question 1")));
        assertEquals(WAIT, answer(TestUtil.rowWithText(chat.rvFeed, "Question 2")));
        waitFor(activity, "the answer marked read", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return user().unread_count == 0;
            }
        });
        assertEquals(0, kes("GET user", "token", token).getInt("unread_count"));
    }

    @Test
    public void postingWithCreditGoesPendingThenPostedAndWithoutCreditOpensThePaymentForm() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(DeviceInfo.PHONE_NUMBER_PERMISSION);
        final ChatFragment chat = chatWith(activity, 1, 1);
        settle(activity, 0);
        // chatWith's balance of one: two credits bought, one spent on the seeded question.
        assertEquals("1", text(activity, R.id.tvCredit));

        send(chat, "Do you like cats?");
        TestUtil.layout(activity);
        // Sent without settling and laid out at once, the new row has no operator-message view
        // yet, so it is still pending.
        assertNull(TestUtil.rowWithText(chat.rvFeed, "Do you like cats?").findViewById(R.id.tvOperatorMessage));
        // Once posted, the row gets the auto-response and the credit is spent in both the app and
        // the backend.
        waitForRow(activity, chat, "Do you like cats?", WAIT);
        assertEquals("0", text(activity, R.id.tvCredit));
        assertEquals(0, kes("GET user", "token", user().token).getInt("balance"));

        // With no credit left, the app opens the payment form instead of posting, and the feed
        // keeps its two rows.
        type(activity, chat, "And dogs?");
        assertDialogShows(activity.getString(R.string.payment_phone_label));
        assertEquals(2, chat.rvFeed.getAdapter().getItemCount());
    }

    /** Scrolls to the oldest row and lays it out (binding a footer there asks for the next page). */
    static View oldestRow(MainActivity activity, ChatFragment chat) {
        // Rows run from newest at 0 to oldest at the highest index; while more pages remain, that
        // last row is the footer.
        int last = chat.rvFeed.getAdapter().getItemCount() - 1;
        chat.rvFeed.scrollToPosition(last);
        TestUtil.layout(activity);
        return chat.rvFeed.getLayoutManager().findViewByPosition(last);
    }

    @Test
    public void olderQuestionsLoadPageByPageAndAFailedPageOffersRetry() throws Exception {
        final MainActivity activity = start();
        // 22 questions need more than the first page, so reaching the end asks for another page.
        final ChatFragment chat = chatWith(activity, 0, 22);
        settle(activity, 0);
        DataFetcher.setServerURL(DOWN);
        // Single-element arrays let the anonymous condition record values that the test reads
        // after the wait.
        final boolean[] loading = new boolean[1];
        final View[] footer = new View[1];
        waitFor(activity, "a failed page", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                footer[0] = oldestRow(activity, chat);
                // The progress bar may show for only one poll, so the flag is or-ed in and stays
                // true once seen.
                loading[0] |= footer[0].findViewById(R.id.progress) != null
                        && footer[0].findViewById(R.id.progress).getVisibility() == View.VISIBLE;
                return footer[0].findViewById(R.id.btRetry) != null
                        && footer[0].findViewById(R.id.btRetry).getVisibility() == View.VISIBLE;
            }
        });
        // The footer showed progress before it failed.
        assertTrue(loading[0]);
        DataFetcher.setServerURL(UP);
        footer[0].findViewById(R.id.btRetry).performClick();
        settle(activity, 2000);
        // Each poll scrolls to the bottom again, and binding a new footer asks for the next page,
        // until Question 1, the oldest, is the last row.
        waitFor(activity, "the oldest question", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return TestUtil.findText(oldestRow(activity, chat), "Question 1") != null;
            }
        });
        // 22 rows for 22 questions means every page is in and no footer remains.
        assertEquals(22, chat.rvFeed.getAdapter().getItemCount());
    }

    @Test
    public void aRefusedPostOffersResendAndDelete() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(DeviceInfo.PHONE_NUMBER_PERMISSION);
        final ChatFragment chat = chatWith(activity, 1, 1);
        settle(activity, 0);
        String token = user().token;
        // The credit the app still counts is spent elsewhere: the backend refuses the next question.
        kes("POST questions", "token", token, "message", "Asked elsewhere");
        // The app still counts one credit, so it posts, but the backend refuses and the row shows
        // FAILED.
        type(activity, chat, "Lost question?");
        waitForRow(activity, chat, "Lost question?", FAILED);
        View row = TestUtil.rowWithText(chat.rvFeed, "Lost question?");
        assertEquals(activity.getString(R.string.chat_item_resend), ((TextView) row.findViewById(R.id.tvRetry)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btDeleteQUestion).getVisibility());
        // A refused post also opens the payment form.
        assertDialogShows(activity.getString(R.string.payment_phone_label));
        ShadowDialog.getLatestDialog().dismiss();

        // Two credits: one for the resend and one for the next question posted from the backend,
        // which leaves the app's following post refused again.
        credit(2);
        // Clicking the refused row resends it.
        row.performClick();
        waitForRow(activity, chat, "Lost question?", WAIT);

        kes("POST questions", "token", token, "message", "Asked elsewhere again");
        type(activity, chat, "Delete me?");
        waitForRow(activity, chat, "Delete me?", FAILED);
        TestUtil.rowWithText(chat.rvFeed, "Delete me?").findViewById(R.id.btDeleteQUestion).performClick();
        settle(activity, 0);
        // Delete removes the refused question from the feed entirely.
        assertNull(TestUtil.findText(chat.rvFeed, "Delete me?"));
    }
}
