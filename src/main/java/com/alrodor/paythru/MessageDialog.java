/*
 * Builds the final dialogs of a payment flow: a message plus a single OK button that, through
 * FinishClickListener, dismisses the dialog and finishes the owning activity.
 */
package com.alrodor.paythru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Common message dialog, built from the given message,
 * and an okay button labeled "OK" (retrieved from the
 * resources) which dismisses the dialog AND finishes
 * the parent activity.
 */
public final class MessageDialog extends AlertDialog {
    
    /**
     * Parent activity (used by the FinishClickListener):
     */
    Activity activity;

    /**
     * Initialize a simple message dialog on the given activity.
     *
     * @param activity This is the owner PayThruActivity.
     * @param msg This is the message to present to the user.
     */
    public MessageDialog(Activity activity, String msg) {
        super(activity);
        // FinishClickListener reads this field when clicked to find the activity to finish.
        this.activity = activity;
        // Extract button text from the resources
        String okText = activity.getResources().getString(R.string.paythru_dialog_button_ok);
        // Set message and button, and make sure we cannot be canceled...
        this.setMessage(msg);
        // The dialog is not cancelable, so back cannot close it; the only way out is OK, which
        // always finishes the activity.
        this.setCancelable(false);
        this.setButton(DialogInterface.BUTTON_POSITIVE, okText, new FinishClickListener(this));
    }
}
