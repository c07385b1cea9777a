package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the outside PayPal payment library. It takes no payment: checkout opens
 * PayPalActivity with the payment's subtotal, and that screen answers unpaid.
 */
public class PayPal {

    /** The library's one instance, null until initWithAppID */
    private static PayPal instance = null;
    /** Language of the library's screens */
    private String language;
    /** Flag indicating if a shipping address is asked for */
    private boolean shippingEnabled;

    public static PayPal initWithAppID(Context context, String appID, int environment) {
        // The context, app ID and environment are ignored here, while the real library uses them
        // to set itself up.
        instance = new PayPal();
        return instance;
    }

    public static PayPal getInstance() {
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        // Style and text type are ignored, unlike the real library, which uses them to pick the
        // button's look.
        return new CheckoutButton(context);
    }

    public Intent checkout(PayPalPayment payment, Context context) {
        return new Intent(context, PayPalActivity.class).putExtra("subtotal", payment.subtotal);
    }
}
