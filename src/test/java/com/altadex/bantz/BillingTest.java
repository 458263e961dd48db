/*
 * Exercises the purchase flows of MainActivity under Robolectric, driving real clicks and reading
 * the resulting views, dialogs and toasts. Carrier-billing tests answer a phone-number form whose
 * outcome follows the static paid flag of CarrierBillingService, while store tests install an
 * InAppBillingService with products and set its own paid flag. The helpers locate the Gems package
 * row, the visible form, the emoji grid and the chat's billing panel, re-reading views after each
 * step because rows and fragments are rebuilt. The paid flags, the installed store and the AppCfg
 * switches are static and so outlive a test, which is why resetBilling restores them after each
 * one. restart tears the activity down and starts a new process to check that a purchase is still
 * owned.
 */
package com.altadex.bantz;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.altadex.bantz.data.DataController;
import com.altadex.bantz.fragment.ChatFragment;
import com.altadex.bantz.fragment.EmojiGridFragment;
import com.altadex.bantz.util.PermissionController;
import com.android.vending.billing.InAppBillingService;
import com.carrierbilling.CarrierBillingService;
import com.fenvevel.BillingManager;
import com.fenvevel.FeedCache;
import com.fenvevel.FeedManager;
import com.fenvevel.KES;
import com.fenvevel.model.PhotoComment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases: carrier billing (DCB) and, with AppCfg.enableDCB off, the Play billing manager. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Runs after every test. The static state each test changes is put back before
     * TestUtil.newProcess, so the next test starts unpaid, with no store installed, carrier
     * billing enabled and onboarding on.
     */
    @After
    public void resetBilling() throws Exception {
        CarrierBillingService.setPaid(false);
        InAppBillingService.setPaid(false);
        // Installing null removes any store a test put in place;
        // startsWithThePlayStoreBoundAndWithoutAnyBillingService depends on that absence to see
        // InitFailed.
        InAppBillingService.install(null);
        AppCfg.enableDCB = true;
        AppCfg.hasOnboarding = true;
        TestUtil.newProcess();
    }

    /**
     * Granting the permission on the application's shadow lets a purchase click go straight to the
     * form. The first test grants it only after it has checked the path in which the permission
     * was never granted.
     */
    private static void grantPhoneNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
    }

    /**
     * Runs the pending main-looper tasks and then lays the activity out, so that RecyclerView rows
     * reflect any state those tasks changed before a test reads them.
     */
    private static void idle(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        TestUtil.layout(activity);
    }

    /** Ends the activity and starts the app again as a new process, to the main screen. */
    private static MainActivity restart(ActivityController<MainActivity> controller) throws Exception {
        // The full pause, stop and destroy comes before newProcess, so what the restarted main
        // screen shows comes from a fresh start and not from the old activity.
        controller.pause().stop().destroy();
        TestUtil.newProcess();
        return TestUtil.startToMainScreen().get();
    }

    /**
     * Looks up the row in rvPackages with the text "Gems" on each call. Callers do not keep the
     * returned view, because a rebind can replace it.
     */
    private static View gems(MainActivity activity) {
        return TestUtil.rowWithText((RecyclerView) activity.findViewById(R.id.rvPackages), "Gems");
    }

    private static String price(View view) {
        return ((TextView) view.findViewById(R.id.tvPackagePrice)).getText().toString();
    }

    /**
     * Depth-first search in child order. It returns root itself when root matches, otherwise the
     * first match under it, and null when nothing matches, including when root is a plain View
     * with no children.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The payment form that is showing; it holds one phone number field. */
    private static Dialog form() {
        // getLatestDialog returns the most recently created dialog. The isShowing check fails if
        // that dialog was already dismissed, and requiring a view with id 4 rejects dialogs
        // without one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(4));
        return dialog;
    }

    /**
     * A null phone leaves the field untouched, so a number filled in by an earlier attempt is
     * submitted, while "" clears the field to trigger the required-field check. Idling afterwards
     * runs the work the click posted, including the payment result.
     */
    private static void submit(Dialog form, String phone) {
        if (phone != null)
            find(form.findViewById(9), EditText.class).setText(phone);
        // The view with id 4 is the control that submit clicks to send the form.
        form.findViewById(4).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking the Gems row pushes its grid on top. The cast fails the test if anything else ends
     * up on top.
     */
    private static EmojiGridFragment openGrid(MainActivity activity) {
        gems(activity).performClick();
        idle(activity);
        return (EmojiGridFragment) TestUtil.top(activity);
    }

    /** Opens the Chat tab (anonymous login) and waits for the chat, with the given input row. */
    private static ChatFragment openChat(final MainActivity activity, final int inputView) {
        // Set before the tab click, so the chat opens with this setting; resetBilling turns it
        // back on afterwards.
        AppCfg.hasOnboarding = false;
        activity.findViewById(R.id.tabChat).performClick();
        // A one-element array lets the anonymous Condition store the fragment it finds, because
        // captured locals must be final.
        final ChatFragment[] chat = new ChatFragment[1];
        TestUtil.waitFor("the chat", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // Each poll lays the activity out so the RecyclerView creates its rows. The chat
                // fragment is looked up again every time because its parent, and the fragment
                // itself, may not exist yet.
                TestUtil.layout(activity);
                Fragment parent = activity.getSupportFragmentManager().findFragmentByTag("ChatParentFragment");
                chat[0] = parent == null ? null : (ChatFragment) parent.getChildFragmentManager().findFragmentByTag("ChatFragment");
                // The chat counts as ready when its progress bar is GONE and the requested row
                // view exists: R.id.edMesage for the question field or R.id.tvPrice for payment
                // rows. The wait gives up after 30000 ms.
                return chat[0] != null && chat[0].getView() != null
                        && chat[0].getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                        && chat[0].rvDynamicLayout.findViewById(inputView) != null;
            }
        }, 30000);
        return chat[0];
    }

    /**
     * The KES feed manager's cached My feed. Tests count its entries to tell whether a held
     * question was posted.
     */
    private static FeedCache.FeedArray myQuestions() {
        return KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).getCache();
    }

    private static TextView billingStatus(ChatFragment chat) {
        return (TextView) chat.getView().findViewById(R.id.creditStatus);
    }

    /**
     * Returns one of the View.VISIBLE, INVISIBLE or GONE constants for the view with that id
     * inside the chat.
     */
    private static int visibility(ChatFragment chat, int id) {
        return chat.getView().findViewById(id).getVisibility();
    }

    @Test
    public void dcbPackagePurchaseUnlocksTheGridAndStaysBoughtAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        // An interrupted permission dialog answers with empty arrays: a cancellation, no form.
        gems(activity).findViewById(R.id.btPurchase).performClick();
        // Delivers a permission result with empty arrays directly to the activity. The assertNull
        // that follows shows that no dialog of any kind was created.
        activity.onRequestPermissionsResult(PermissionController.PermissionCodes.DCB_REQUEST, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // With the permission granted, the same click now opens the payment form.
        grantPhoneNumber();
        gems(activity).findViewById(R.id.btPurchase).performClick();
        ShadowLooper.idleMainLooper();
        Dialog form = form();

        // An empty number keeps the form open with a field error and shows no toast, so no payment
        // was attempted.
        submit(form, "");
        assertTrue(form.isShowing());
        assertEquals("This field is required", find(form.findViewById(9), EditText.class).getError().toString());
        assertNull(ShadowToast.getLatestToast());

        // Unpaid, a submission closes the form and the failure toast names the number. The package
        // row then shows package_unavailable instead of a price.
        submit(form, "+441234567890");
        assertFalse(form.isShowing());
        assertEquals("Payment failed: The operator did not confirm the payment for +441234567890.",
                ShadowToast.getTextOfLatestToast());
        idle(activity);
        assertEquals(activity.getString(R.string.package_unavailable), price(gems(activity)));

        // Paid, from the grid's buy overlay; the form keeps the number given before.
        CarrierBillingService.setPaid(true);
        EmojiGridFragment grid = openGrid(activity);
        // A VISIBLE buy layer means the grid is still locked.
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.layerBuy).getVisibility());
        grid.getView().findViewById(R.id.btPurchase).performClick();
        ShadowLooper.idleMainLooper();
        form = form();
        // The form is filled with the number from the failed attempt, so submit(form, null) sends
        // that number.
        assertEquals("+441234567890", find(form.findViewById(9), EditText.class).getText().toString());
        submit(form, null);
        idle(activity);
        // After the paid purchase the buy layer is INVISIBLE, which unlocks the grid.
        assertEquals(View.INVISIBLE, grid.getView().findViewById(R.id.layerBuy).getVisibility());
        // Its stickers answer taps again.
        GridView stickers = (GridView) grid.getView().findViewById(R.id.gvEmojis);
        // performItemClick returns true only when an item click listener handled the tap.
        assertTrue(stickers.performItemClick(stickers.getChildAt(0), 0, 0));
        ShadowLooper.idleMainLooper();
        // Pops twice to get back to the package list before the Gems row is read again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle(activity);
        assertEquals(activity.getString(R.string.package_open), price(gems(activity)));

        // The paid flag is cleared before the restart, so package_open afterwards comes from the
        // purchase already made and not from a new payment.
        CarrierBillingService.setPaid(false);
        activity = restart(controller);
        assertEquals(activity.getString(R.string.package_open), price(gems(activity)));
        assertEquals(View.INVISIBLE, openGrid(activity).getView().findViewById(R.id.layerBuy).getVisibility());
    }

    @Test
    public void dcbQuestionCreditPostsTheHeldQuestion() {
        grantPhoneNumber();
        MainActivity activity = TestUtil.startToMainScreen().get();
        ChatFragment chat = openChat(activity, R.id.edMesage);
        // Collects every tvCredit text after each change, so a short-lived value such as "1" is
        // still seen after the display moves on to "0".
        final ArrayList<String> balances = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tvCredit)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                balances.add(s.toString());
            }
        });
        final EditText input = (EditText) chat.rvDynamicLayout.findViewById(R.id.edMesage);
        input.setText("Will it rain?");
        // With no credit, sending opens the payment form; form() fails if it does not.
        chat.rvDynamicLayout.findViewById(R.id.btSend).performClick();
        ShadowLooper.idleMainLooper();
        submit(form(), "+441234567890");
        // A failed payment posts nothing and keeps the typed text, so the paid retry below sends
        // the same question.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed"));
        assertEquals(0, myQuestions().size());
        assertEquals("Will it rain?", input.getText().toString());

        CarrierBillingService.setPaid(true);
        chat.rvDynamicLayout.findViewById(R.id.btSend).performClick();
        ShadowLooper.idleMainLooper();
        submit(form(), null);
        // Posting happens asynchronously, so the test polls for up to 20000 ms for one entry in
        // the Posted state.
        TestUtil.waitFor("the question posted", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return myQuestions().size() == 1 && myQuestions().get(0).status == PhotoComment.PostStatus.Posted;
            }
        }, 20000);
        assertEquals("Will it rain?", myQuestions().get(0).message);
        // The credit arrives (1), then the posted question spends it.
        assertTrue(balances.toString(), balances.contains("1"));
        // The last balance shown must be "0", after the "1" checked above.
        assertEquals("0", balances.get(balances.size() - 1));
    }

    @Test
    public void startsWithThePlayStoreBoundAndWithoutAnyBillingService() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        // With no store installed the billing manager reports InitFailed and the package shows
        // package_unavailable.
        assertEquals(BillingManager.BillingStatus.InitFailed, activity.getBillingStatus());
        assertEquals(activity.getString(R.string.package_unavailable), price(gems(activity)));

        controller.pause().stop().destroy();
        // Store prices are given in millionths: 990000 with "EUR" is shown as 0.99 EUR through
        // package_paid. The store is installed before the new activity starts so that the new
        // start picks it up.
        InAppBillingService.install(new InAppBillingService().addProduct("pack_gems", 990000, "EUR"));
        activity = TestUtil.startToMainScreen().get();
        assertEquals(BillingManager.BillingStatus.Idle, activity.getBillingStatus());
        assertEquals(String.format(activity.getString(R.string.package_paid), 0.99, "EUR"), price(gems(activity)));
    }

    @Test
    public void playPathWithoutStorePriceShowsUnavailableDialog() {
        // Turning carrier billing off sends purchases to the store path, where no store is
        // installed in this test.
        AppCfg.enableDCB = false;
        MainActivity activity = TestUtil.startToMainScreen().get();
        gems(activity).findViewById(R.id.btPurchase).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_message_item_unavailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void playPackagePurchaseIsOwnedThroughTheStoreInventory() throws Exception {
        AppCfg.enableDCB = false;
        // Only pack_gems is offered, at 990000, which is 0.99 EUR.
        InAppBillingService store = new InAppBillingService().addProduct("pack_gems", 990000, "EUR");
        InAppBillingService.install(store);
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        // Unpaid: a failed package purchase is no failed credit payment, the store is idle again.
        gems(activity).findViewById(R.id.btPurchase).performClick();
        idle(activity);
        assertSame(BillingManager.BillingStatus.Idle, activity.getBillingStatus());
        // Same click, now paid, which makes the package owned.
        InAppBillingService.setPaid(true);
        gems(activity).findViewById(R.id.btPurchase).performClick();
        idle(activity);
        assertEquals(activity.getString(R.string.package_open), price(gems(activity)));

        // The store installed above stays in place across the restart, because install is static
        // and only resetBilling clears it.
        assertEquals(activity.getString(R.string.package_open), price(gems(restart(controller))));
    }

    @Test
    public void unlimitedProductInTheStoreOffersSingleOrAllAndAllUnlocksEveryPackage() throws Exception {
        AppCfg.enableDCB = false;
        // Offering "unlimited" alongside a package makes the purchase click show a choice dialog.
        // 4990000 is 4.99 EUR, and the all-button text is formatted from that value.
        InAppBillingService.install(new InAppBillingService().addProduct("pack_gems", 990000, "EUR")
                .addProduct("unlimited", 4990000, "EUR"));
        InAppBillingService.setPaid(true);
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        gems(activity).findViewById(R.id.btPurchase).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.format(activity.getString(R.string.dialog_purchase_btsingle), "Gems", "EUR", 0.99),
                ((TextView) dialog.findViewById(R.id.btPurchaseSingle)).getText().toString());
        assertEquals(String.format(activity.getString(R.string.dialog_purchase_btall), "EUR", 4.99),
                ((TextView) dialog.findViewById(R.id.btPurchaseAll)).getText().toString());
        // Choosing all closes the dialog and opens Gems; after the restart below, Gems is still
        // owned.
        dialog.findViewById(R.id.btPurchaseAll).performClick();
        idle(activity);
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.package_open), price(gems(activity)));

        assertEquals(activity.getString(R.string.package_open), price(gems(restart(controller))));
    }

    @Test
    public void chatBillingPanelShowsTheStoreStatus() {
        // No store and no carrier billing: the chat shows the billing panel with the initfail
        // status, with no action buttons and no progress.
        AppCfg.enableDCB = false;
        MainActivity activity = TestUtil.startToMainScreen().get();
        ChatFragment chat = openChat(activity, R.id.tvPrice);
        assertEquals(View.VISIBLE, visibility(chat, R.id.holderBilling));
        assertEquals(activity.getString(R.string.credit_status_initfail), billingStatus(chat).getText().toString());
        assertEquals(View.GONE, visibility(chat, R.id.holderButtons));
        assertEquals(View.GONE, visibility(chat, R.id.creditProgress));
    }

    @Test
    public void unpaidCreditPurchaseShowsFailureWithRetryAndContinue() {
        AppCfg.enableDCB = false;
        // Three question packs: 990000, 2490000 and 6990000, which are 0.99, 2.49 and 6.99 EUR.
        InAppBillingService.install(new InAppBillingService().addProduct("questionpack1", 990000, "EUR")
                .addProduct("questionpack3", 2490000, "EUR").addProduct("questionpack10", 6990000, "EUR"));
        MainActivity activity = TestUtil.startToMainScreen().get();
        ChatFragment chat = openChat(activity, R.id.tvPrice);
        assertEquals(View.GONE, visibility(chat, R.id.holderBilling));
        // One payment row for each of the three installed products.
        assertEquals(3, chat.rvDynamicLayout.getAdapter().getItemCount());
        View pack3 = TestUtil.rowWithText(chat.rvDynamicLayout, "3 questions");
        // The row price uses "%.2f %s", so 2490000 becomes "2.49 EUR".
        assertEquals(String.format("%.2f %s", 2.49, "EUR"), ((TextView) pack3.findViewById(R.id.tvPrice)).getText().toString());

        // Unpaid, the pack click shows processing_fail with the Retry and Continue buttons.
        pack3.performClick();
        idle(activity);
        assertEquals(View.VISIBLE, visibility(chat, R.id.holderBilling));
        assertEquals(activity.getString(R.string.credit_status_processing_fail), billingStatus(chat).getText().toString());
        assertEquals(View.VISIBLE, visibility(chat, R.id.holderButtons));
        // Retry reports the pending orders: there are none, so the store is idle again.
        chat.getView().findViewById(R.id.btCreditRetry).performClick();
        idle(activity);
        assertEquals(View.GONE, visibility(chat, R.id.holderBilling));
        assertSame(BillingManager.BillingStatus.Idle, activity.getBillingStatus());

        // A second failed attempt brings the buttons back. Continue hides the panel and leaves the
        // balance at 0.
        pack3.performClick();
        idle(activity);
        assertEquals(View.VISIBLE, visibility(chat, R.id.holderButtons));
        chat.getView().findViewById(R.id.btCreditContinue).performClick();
        idle(activity);
        assertEquals(View.GONE, visibility(chat, R.id.holderBilling));
        assertEquals(0, KES.shared().getAccountManager().getUser().balance);
    }

    @Test
    public void paidPlayCreditIsReportedToTheBackendAndConsumed() {
        AppCfg.enableDCB = false;
        InAppBillingService store = new InAppBillingService().addProduct("questionpack1", 990000, "EUR")
                .addProduct("questionpack3", 2490000, "EUR").addProduct("questionpack10", 6990000, "EUR");
        InAppBillingService.install(store);
        // Paid before the app starts, so the pack click completes a purchase.
        InAppBillingService.setPaid(true);
        final MainActivity activity = TestUtil.startToMainScreen().get();
        final ChatFragment chat = openChat(activity, R.id.tvPrice);
        TestUtil.rowWithText(chat.rvDynamicLayout, "3 questions").performClick();
        // The processing status shows until the chat backend has taken the credits.
        assertEquals(activity.getString(R.string.credit_status_processing), billingStatus(chat).getText().toString());
        // Waits up to 20000 ms for the balance to reach 3, the pack size, and for the billing
        // panel to close.
        TestUtil.waitFor("the credits", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                TestUtil.layout(activity);
                return KES.shared().getAccountManager().getUser().balance == 3
                        && visibility(chat, R.id.holderBilling) == View.GONE;
            }
        }, 20000);
        // Nothing is left pending once the backend has recorded the order.
        assertEquals(0, KES.shared().getBillingManager().getPendingOrders().size());
        // Consumed: the store owns nothing, so the same pack can be bought again.
        assertEquals(0, store.getPurchases().getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        // A positive balance gives the question field back in place of the payment rows.
        assertNotNull(chat.rvDynamicLayout.findViewById(R.id.edMesage));
    }
}
