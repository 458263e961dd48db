package com.fenvevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvevel.billing.CreditItem;
import com.fenvevel.billing.IabHelper;
import com.fenvevel.billing.IabResult;

import java.util.ArrayList;

/**
 * Play Store purchases of credits and packages. Credit products (those starting with the credit
 * prefix) are reported to the chat backend; their purchase stays owned in the store, and listed
 * in getPendingOrders(), until the backend confirms it, and is consumed then.
 */
public class BillingManager {

    public enum BillingStatus { Idle, Init, InitFailed, InventoryFail, PaymentProcess, PaymentFail, Disconnected }

    public interface BillingListener {
        void onPurchased(int quantity);

        void onStatus(BillingStatus status);

        void onCreditList(ArrayList<CreditItem> creditList);

        void onItemPurchased(String productID);
    }

    /** A paid credit purchase the chat backend has not confirmed yet. */
    public static class PendingOrder {
        public final String orderID;
        public final String productID;
        public final int count;
        final IabHelper.Purchase purchase;

        PendingOrder(IabHelper.Purchase purchase, int count) {
            this.purchase = purchase;
            orderID = purchase.orderId;
            productID = purchase.sku;
            this.count = count;
        }
    }

    private final KES session;
    private String creditPrefix;
    private IabHelper helper = null;
    private BillingListener listener = null;
    private final ArrayList<PendingOrder> pendingOrders = new ArrayList<>();

    BillingManager(KES session, Context context) {
        this.session = session;
    }

    /**
     * The key is for checking the store's signatures; the stand-in store signs nothing. The credit
     * list holds the store's whole catalogue, which covers the app's products and those it
     * doesn't name, such as one that unlocks every package.
     */
    public void init(String key, String creditPrefix, String[] products) {
        this.creditPrefix = creditPrefix;
    }

    public void onStart(Activity activity, BillingListener billingListener) {
        listener = billingListener;
        final IabHelper iabHelper = new IabHelper();
        helper = iabHelper;
        setStatus(BillingStatus.Init);
        iabHelper.startSetup(new IabHelper.OnIabFinishedListener<Void>() {
            @Override
            public void onIabFinished(IabResult result, Void data) {
                if (result.isFailure()) {
                    helper = null;
                    setStatus(BillingStatus.InitFailed);
                } else {
                    iabHelper.queryInventory(inventoryListener);
                }
            }
        });
    }

    IabHelper.OnIabFinishedListener<IabHelper.Inventory> inventoryListener = new IabHelper.OnIabFinishedListener<IabHelper.Inventory>() {
        @Override
        public void onIabFinished(IabResult result, IabHelper.Inventory inventory) {
            if (result.isFailure()) {
                setStatus(BillingStatus.InventoryFail);
                return;
            }
            ArrayList<CreditItem> creditList = new ArrayList<>();
            for (int i = 0; i < inventory.details.size(); i++) {
                CreditItem item = new CreditItem(inventory.details.get(i), creditPrefix);
                item.purchased = inventory.purchases.containsKey(item.productId);
                creditList.add(item);
            }
            // Credit purchases still owned were paid but never confirmed by the backend.
            for (IabHelper.Purchase purchase : inventory.purchases.values()) {
                if (purchase.sku.startsWith(creditPrefix))
                    addPending(purchase);
            }
            if (listener != null)
                listener.onCreditList(creditList);
            processPendingCredits();
        }
    };

    public void onStop(Activity activity) {
        if (helper != null)
            helper.dispose();
        helper = null;
        listener = null;
    }

    /** Purchases come straight from the stand-in store, never through an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void buyCredits(Activity activity, final String productID) {
        if (helper == null) {
            setStatus(BillingStatus.Disconnected);
            return;
        }
        setStatus(BillingStatus.PaymentProcess);
        helper.launchPurchaseFlow(productID, new IabHelper.OnIabFinishedListener<IabHelper.Purchase>() {
            @Override
            public void onIabFinished(IabResult result, IabHelper.Purchase purchase) {
                if (result.isFailure()) {
                    setStatus(productID.startsWith(creditPrefix) ? BillingStatus.PaymentFail : BillingStatus.Idle);
                } else if (productID.startsWith(creditPrefix)) {
                    addPending(purchase);
                    processPendingCredits();
                } else {
                    if (listener != null)
                        listener.onItemPurchased(productID);
                    setStatus(BillingStatus.Idle);
                }
            }
        });
    }

    public ArrayList<PendingOrder> getPendingOrders() {
        return pendingOrders;
    }

    /** Reports the pending orders to the backend one by one; a failure stops at PaymentFail. */
    public void processPendingCredits() {
        if (pendingOrders.isEmpty()) {
            setStatus(BillingStatus.Idle);
            return;
        }
        setStatus(BillingStatus.PaymentProcess);
        final PendingOrder order = pendingOrders.get(0);
        session.getAccountManager().addCredits(order.orderID, order.productID, order.count, new AccountManager.CreditCallback() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    setStatus(BillingStatus.PaymentFail);
                    return;
                }
                // A second run for the same order (Retry pressed twice) stops here.
                if (!pendingOrders.remove(order))
                    return;
                if (helper != null)
                    helper.consume(order.purchase);
                if (listener != null)
                    listener.onPurchased(order.count);
                processPendingCredits();
            }
        });
    }

    private void addPending(IabHelper.Purchase purchase) {
        for (int i = 0; i < pendingOrders.size(); i++) {
            if (pendingOrders.get(i).orderID.equals(purchase.orderId))
                return;
        }
        // "questionpack10" with prefix "questionpack" is 10 credits.
        pendingOrders.add(new PendingOrder(purchase, Integer.parseInt(purchase.sku.substring(creditPrefix.length()))));
    }

    private void setStatus(BillingStatus status) {
        if (listener != null)
            listener.onStatus(status);
    }
}
