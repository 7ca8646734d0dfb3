/*
 * Reacts when the user cancels the wait dialog, which PayThruActivity attaches in onCreateDialog.
 * The remote side is told first, then the local cancel message dialog is shown.
 */
package com.alrodor.paythru;

import android.content.DialogInterface;

/**
 * Cancel-listener for the wait dialog which is posted while
 * waiting for the remote user. We tell the PayThru framework
 * that this dialog is canceled and show the cancel dialog.
 */
final class CancelDialogListener implements DialogInterface.OnCancelListener {

    /**
     * The activity on which the listener operates.
     */
    private PayThruActivity activity;
    
    /**
     * Initialize a new CancelDialogListener on the given activity.
     *
     * @param activity This is owner activity of cancel listener.
     */
    CancelDialogListener(PayThruActivity activity) {
        this.activity = activity;
    }

    /**
     * Send cancel message through the PayThru framework to tell
     * the remote user of this action and post the cancel dialog.
     *
     * @param dialog This is the dialog to cancel.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // The cancel message is sent before the dialog is shown. That dialog is a MessageDialog
        // whose OK button finishes the activity, so no further local step follows.
        activity.sendCancelMessage();
        activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_PAYPAL_CANCEL);
    }
}
