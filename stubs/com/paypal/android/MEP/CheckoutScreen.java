/*
 * Stand-in for the PayPal payment library's checkout screen, a billing service
 * that is not rebuilt here: it takes no payment and answers unpaid at once.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public final class CheckoutScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
