/*
 * Stand-in for the mobile operator's carrier-billing (DCB) service, which charges a purchase to
 * the phone bill and can't be had here. Every charge answers unpaid, with the operator's message,
 * unless test code calls setPaid(true); a paid charge gets a new order id.
 */
package com.carrierbilling;

import java.util.UUID;

public class CarrierBillingService {
    private static boolean paid = false;

    public static class Charge {
        public final boolean paid;
        public final String orderID;
        public final String message;

        Charge(boolean paid, String orderID, String message) {
            this.paid = paid;
            this.orderID = orderID;
            this.message = message;
        }
    }

    /** Test code only: true makes charges succeed. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Whether the operator bills this service; it bills every one. */
    public static boolean isSupported(String serviceName) {
        return true;
    }

    public static Charge charge(String msisdn, String productID, String description) {
        if (!paid)
            return new Charge(false, null, "The operator did not confirm the payment for " + msisdn + ".");
        return new Charge(true, "DCB-" + UUID.randomUUID(), "Paid: " + description);
    }
}
