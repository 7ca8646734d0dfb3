/*
 * Runs on a worker thread started from the sender branch of onCreate. It obtains a CheckoutButton
 * and hands it to the main thread by posting a ButtonInstallRunnable on the activity's handler.
 * The handler must exist before start() is called, and onCreate creates it first.
 */
package com.alrodor.paythru;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.s;

/**
 * Background setup thread for PayPal CheckoutButton.
 * To avoid blocking the main thread while doing lengthy
 * initialization. The completion of the task is posted
 * to the main thread via a runnable which takes the
 * completed CheckoutButton instance as argument.
 */
final class CheckoutSetupThread extends Thread {
    
    /**
     * The activity which owns the button.
     */
    final PayThruActivity activity;

    /**
     * Initialize a new CheckoutSetupThread on the given activity.
     */
    CheckoutSetupThread(PayThruActivity activity) {
        this.activity = activity;
    }

    /**
     * The heavy-weight task is run here. We execute s.a(...) to
     * initialize the SDK code and then fetch the checkout button
     * from the initialized instance.
     */
    @Override
    public final void run() {
        s mEP = null;
        try {
            // If this call throws IllegalStateException, the catch falls back to the no-argument
            // s.a(). Any other exception ends the thread, and no button is posted.
            mEP = s.a(this.activity, "YOUR_PAYPAL_APP_ID", 1);
        } catch (IllegalStateException ise) {
            // Second run (cancel and run again) so it's already done here
            mEP = s.a();
        }
	   // Get the MPL button instance
	   final CheckoutButton launchButton = mEP.a(this.activity, 1, 0);
	   // Post the button on the UI thread
	   activity.handler.post(new ButtonInstallRunnable(this, launchButton));
    }
}
