/*
 * Closes the dialog whose button was pressed and does nothing else. PayThruActivity uses it for
 * the invalid-email dialog, so the user stays on the receiver screen and can correct the address.
 */
package com.alrodor.paythru;

import android.content.DialogInterface;

/**
 * Generalized dialog listener to merely dismiss
 * the given dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity on which operations are executed.
     */
    private PayThruActivity activity;
    
    /**
     * Initialize a new listener on the given PayThruActivity.
     *
     * @param activity This is the activity on which we operate.
     */
    DismissClickListener(PayThruActivity activity) {
        this.activity = activity;
    }

    /**
     * Simply dismiss the given dialog.
     *
     * @param dialog This is the dialog that is being dismissed.
     * @param which This is the button which triggered the dismiss.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
	   // Unlike FinishClickListener, this does not finish the activity.
	   dialog.dismiss();
    }
}
