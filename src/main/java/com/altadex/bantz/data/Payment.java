/*
 * Parse model for one purchasable item of the Payment class. Title, subtitle, Android product ID,
 * highlight flag and order index come from stored fields. Price and currency are plain Java fields
 * set on the client, so ParseObject does not save them. getQuery lists payments by ascending
 * orderNumberIndex.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Payment")
public class Payment extends ParseObject {
    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Stays 0, and currency stays null, until the setters are called.
     */
    double price = 0;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    String currency = null;
    public String getTitle(){
        return getString("title");
    }

    public String getSubTitle(){
        return getString("subTitle");
    }

    public String getProductID(){
        return getString("productIdAndroid");
    }

    public boolean getHighlighted(){
        return getBoolean("highlighted");
    }

    public int getOrderNumberIndex(){
        return getInt("orderNumberIndex");
    }

    public static ParseQuery<Payment> getQuery() {
        return ParseQuery.getQuery(Payment.class)
                .orderByAscending("orderNumberIndex");
    }
}
