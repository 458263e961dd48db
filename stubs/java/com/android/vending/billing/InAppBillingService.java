/*
 * Stand-in for the Google Play in-app billing service (what the Play Store app serves to
 * IInAppBillingService clients), which can't be had here. It keeps a product catalogue and the
 * owned purchases in memory and answers like Play's API v3: Bundles with a RESPONSE_CODE and
 * JSON strings. No service is installed unless test code installs one, so the app normally finds
 * no billing service. A purchase answers unpaid (USER_CANCELED) unless test code calls
 * setPaid(true).
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static InAppBillingService installed = null;
    private static boolean paid = false;

    private final Map<String, String> products = new LinkedHashMap<>();
    /** Owned purchases by product id, as purchase JSON. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    /** The service the app can bind to, or null when none is installed. */
    public static InAppBillingService find() {
        return installed;
    }

    /** Test code only: installs (or with null removes) the store the app finds. */
    public static void install(InAppBillingService service) {
        installed = service;
    }

    /** Test code only: true makes purchases succeed as paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test code only: puts a product in the store's catalogue. */
    public InAppBillingService addProduct(String sku, long priceMicros, String currency) {
        Map<String, Object> details = new HashMap<>();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price_amount_micros", priceMicros);
        details.put("price_currency_code", currency);
        products.put(sku, new JSONObject(details).toString());
        return this;
    }

    public int isBillingSupported() {
        return RESULT_OK;
    }

    /** DETAILS_LIST holds the details of every product in the catalogue. */
    public Bundle getSkuDetails() {
        ArrayList<String> list = new ArrayList<>(products.values());
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    /** INAPP_PURCHASE_DATA_LIST holds every owned (not consumed) purchase. */
    public Bundle getPurchases() {
        ArrayList<String> list = new ArrayList<>();
        for (JSONObject purchase : owned.values())
            list.add(purchase.toString());
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
        return bundle;
    }

    /** The outcome of the store's purchase screen: INAPP_PURCHASE_DATA when paid. */
    public Bundle buy(String sku) {
        if (!products.containsKey(sku))
            return response(RESULT_ITEM_UNAVAILABLE);
        if (owned.containsKey(sku))
            return response(RESULT_ITEM_ALREADY_OWNED);
        if (!paid)
            return response(RESULT_USER_CANCELED);
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("productId", sku);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("purchaseState", 0);
        owned.put(sku, new JSONObject(purchase));
        Bundle bundle = response(RESULT_OK);
        bundle.putString("INAPP_PURCHASE_DATA", owned.get(sku).toString());
        return bundle;
    }

    public int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (purchaseToken.equals(entry.getValue().optString("purchaseToken"))) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
