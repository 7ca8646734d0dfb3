/*
 * Runs on the main thread after CheckoutSetupThread posts it through the activity's handler, and
 * places the prebuilt checkout button into the sender layout. It reaches the activity through the
 * thread's field. It attaches a CheckoutClickListener that keeps a reference back to this holder,
 * then swaps out the progress view. Android views may only be touched on the main thread, so this
 * work cannot be done in the setup thread itself.
 */
package com.alrodor.paythru;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.paypal.android.MEP.CheckoutButton;

/**
 * Holder for the PayPal CheckoutButton generated in the background
 * thread. The button is installed in the layout of the parent
 * activity on the main thread.
 */
final class ButtonInstallRunnable implements Runnable {

    /**
     * Background setup thread.
     */
    final CheckoutSetupThread thread;
    
    /**
     * The generated PayPal button as a View (CheckoutButton is a View).
     */
    private CheckoutButton button;

    /**
     * Create a new holder with a reference to the background thread.
     */
    ButtonInstallRunnable(CheckoutSetupThread thread, CheckoutButton button) {
        this.thread = thread;
        this.button = button;
    }

    /**
     * Have the main thread lay out the View for the PayPal button.
     */
    @Override
    public final void run() {
        // The layout is looked up when this runs, so the sender content view must already be set;
        // onCreate sets it before starting the setup thread.
        LinearLayout mainLayout = (LinearLayout) thread.activity.findViewById(R.id.paythru_sender_layout);
        LinearLayout.LayoutParams params = new
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
	   // Add onClick-listener or we never get there..
	   button.setOnClickListener(new CheckoutClickListener(this));
	   // Remove progress bar and add the button in-place
	   mainLayout.removeView(thread.activity.findViewById(R.id.paythru_paypal_progress));
	   // addView appends the button as the last child of the layout, so it takes the progress
	   // view's place only when that view was the last child.
	   mainLayout.addView(button);
    }
}
