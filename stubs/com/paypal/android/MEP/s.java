/*
 * Stand-in for the PayPal payment library's entry point, a billing service that
 * is not rebuilt here: only the members PayThru calls. It takes no payment; its
 * checkout screen (CheckoutScreen) answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public final class s {

    private static s instance;

    /**
     * Set up the library once; a second set-up throws IllegalStateException.
     */
    public static synchronized s a(Context context, String appId, int env) {
        if (instance != null) {
            throw new IllegalStateException("PayPal library is already set up");
        }
        instance = new s();
        return instance;
    }

    /**
     * The instance set up before, or null.
     */
    public static synchronized s a() {
        return instance;
    }

    /**
     * Make a checkout button.
     */
    public CheckoutButton a(Context context, int style, int text) {
        // The style and text arguments are ignored here, so every button reads PayPal, while the
        // library's own button takes its look from them.
        return new CheckoutButton(context);
    }

    /**
     * The intent that starts the checkout screen for the given payment.
     */
    public Intent a(l payment, Context context) {
        Intent intent = new Intent(context, CheckoutScreen.class);
        intent.putExtra("amount", payment.amount.toPlainString());
        intent.putExtra("currency", payment.currency);
        intent.putExtra("recipient", payment.recipient);
        intent.putExtra("paymentType", payment.paymentType);
        return intent;
    }
}
