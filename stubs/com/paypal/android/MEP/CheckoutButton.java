/*
 * Stand-in for the PayPal payment library's checkout button, a billing service
 * that is not rebuilt here: a plain button with a word on it.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public final class CheckoutButton extends Button {

    public CheckoutButton(Context context) {
        super(context);
        setText("PayPal");
    }
}
