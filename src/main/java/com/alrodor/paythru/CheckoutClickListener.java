/*
 * Handles presses on the checkout button by asking the activity, reached through the holder's
 * thread, to validate the amount and send the start request; the outcome selects which dialog is
 * shown.
 */
package com.alrodor.paythru;

import android.view.View;

/**
 * onClick-listener for the PayPal CheckoutButton returned by the
 * Background setup thread. This requires a reference to the holder
 * instance to know about the parent Activity responsible for the
 * button layout.
 */
final class CheckoutClickListener implements View.OnClickListener {
    
    /**
     * This is the holder instance for the laid out PayPal button
     * in the main thread.
     */
    private ButtonInstallRunnable holder;

    /**
     * Initialize a new listener for the given holder.
     *
     * @param holder This is the holder instance.
     */
    CheckoutClickListener(ButtonInstallRunnable holder) {
        this.holder = holder;
    }

    /**
     * This is the callback method when the PayPal button is pressed.
     * We send the payment request to the remote end and wait, or
     * tell the user that the amount is invalid.
     */
    @Override
    public final void onClick(View v) {
        // startPaymentRequest returns true only after the amount parsed as a positive number and
        // the start message was sent, so the wait dialog appears only then. A blank, zero,
        // negative or non-numeric amount shows the invalid-amount dialog instead.
        if (holder.thread.activity.startPaymentRequest()) {
            holder.thread.activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_WAIT);
        } else {
            holder.thread.activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_INVALID_AMT);
        }
    }
}
