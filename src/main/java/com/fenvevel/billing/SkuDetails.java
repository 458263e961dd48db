package com.fenvevel.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON
 * (productId, price_amount_micros, price_currency_code).
 */
public class SkuDetails {
    private final String sku;
    private final long priceMicros;
    private final String currency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        priceMicros = o.getLong("price_amount_micros");
        currency = o.getString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
