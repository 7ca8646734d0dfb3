/*
 * Stand-in for the PayPal payment library's payment, a billing service that is
 * not rebuilt here: only the members PayThru calls.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class l {

    BigDecimal amount;
    String currency;
    String recipient;
    int paymentType;

    public void a(BigDecimal amount) {
        this.amount = amount;
    }

    public void a(String currency) {
        this.currency = currency;
    }

    public void b(String recipient) {
        this.recipient = recipient;
    }

    public void a(int paymentType) {
        this.paymentType = paymentType;
    }
}
