package com.fenvevel.billing;

/** Utility class for managing SkuDetails from the IabHelper.
 */
public class CreditItem implements Comparable<CreditItem> {
    public String productId;
    public int quantity;
    /** The price of the item in currency units. 
     */
    public double price;
    public String currency;

    /** Has this item been bought?
     */
    public boolean purchased = false;

    public CreditItem () {}

    /**
     * Make a new CreditItem with the appropriate product id, quantity 
     * currency and price. Note that some test ids are special.
     *
     * @param skuDetails set everything from this structire.
     * @param creditPrefix use this prefix to calculate the quantity for products 
     * that are not test products.
     */
    public CreditItem (SkuDetails skuDetails, String creditPrefix) {
        productId = skuDetails.getSku();
        // Ids that are neither the test id nor prefixed keep a quantity of 1.
        quantity = 1;
        if (productId.equals ("android.test.purchased")) {
            quantity = 1;
        } else if (productId.startsWith(creditPrefix)) {
            // The suffix is the count. With prefix "credits_", "credits_50" gives 50. A
            // non-numeric suffix throws NumberFormatException.
            quantity = Integer.valueOf(productId.substring(creditPrefix.length()));
        }
        // Micros to units, so 1990000 becomes 1.99.
        price = skuDetails.getPriceMicros() / 1000000.0;
        currency = skuDetails.getCurrency();
    }

    @Override
    public int compareTo(CreditItem another) {
        // Orders by quantity only, so different products with equal quantities compare as equal.
        return quantity == another.quantity ? 0 : (quantity > another.quantity ? 1 : -1);
    }
}
