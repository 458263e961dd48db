package com.fenvevel.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Talks to the Play in-app billing service: setup, inventory, purchase and consumption. The
 * service is the stand-in in stubs/java, which answers in-process; results reach the listeners
 * on the main thread, and none arrive after dispose().
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final String[] RESPONSE_DESC = {"OK", "User canceled", "Unknown",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    public static String getResponseDesc(int code) {
        if (code == IABHELPER_BAD_RESPONSE)
            return "Bad response received";
        return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : "Unknown response code " + code;
    }

    public interface OnIabFinishedListener<T> {
        void onIabFinished(IabResult result, T data);
    }

    /** A paid purchase; the store keeps it owned until it is consumed. */
    public static class Purchase {
        public final String sku;
        public final String orderId;
        public final String token;

        Purchase(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            sku = o.getString("productId");
            orderId = o.getString("orderId");
            token = o.getString("purchaseToken");
        }
    }

    /** Details of the products the store offers, and the owned purchases by product id. */
    public static class Inventory {
        public final ArrayList<SkuDetails> details = new ArrayList<>();
        public final HashMap<String, Purchase> purchases = new HashMap<>();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InAppBillingService service = null;
    private boolean disposed = false;

    public void startSetup(OnIabFinishedListener<Void> listener) {
        service = InAppBillingService.find();
        int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : service.isBillingSupported();
        if (response != BILLING_RESPONSE_RESULT_OK)
            service = null;
        post(listener, new IabResult(response, null), null);
    }

    public void dispose() {
        disposed = true;
        service = null;
    }

    /**
     * Lists the store's whole catalogue, since the store may offer products (such as one that
     * unlocks every package) that the app doesn't name.
     */
    public void queryInventory(OnIabFinishedListener<Inventory> listener) {
        Inventory inventory = new Inventory();
        Bundle owned = service.getPurchases();
        int response = owned.getInt("RESPONSE_CODE");
        try {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    Purchase purchase = new Purchase(json);
                    inventory.purchases.put(purchase.sku, purchase);
                }
                Bundle details = service.getSkuDetails();
                response = details.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    for (String json : details.getStringArrayList("DETAILS_LIST"))
                        inventory.details.add(new SkuDetails(json));
                }
            }
        } catch (JSONException e) {
            response = IABHELPER_BAD_RESPONSE;
        }
        post(listener, new IabResult(response, null), response == BILLING_RESPONSE_RESULT_OK ? inventory : null);
    }

    /** Runs the store's purchase; the purchase is null unless the result is a success. */
    public void launchPurchaseFlow(String sku, OnIabFinishedListener<Purchase> listener) {
        Bundle result = service.buy(sku);
        int response = result.getInt("RESPONSE_CODE");
        Purchase purchase = null;
        try {
            if (response == BILLING_RESPONSE_RESULT_OK)
                purchase = new Purchase(result.getString("INAPP_PURCHASE_DATA"));
        } catch (JSONException e) {
            response = IABHELPER_BAD_RESPONSE;
        }
        post(listener, new IabResult(response, null), purchase);
    }

    /** A purchase whose consumption fails stays owned, so the next inventory lists it again. */
    public void consume(Purchase purchase) {
        service.consumePurchase(purchase.token);
    }

    private <T> void post(final OnIabFinishedListener<T> listener, final IabResult result, final T data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    listener.onIabFinished(result, data);
            }
        });
    }
}
