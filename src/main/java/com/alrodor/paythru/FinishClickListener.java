/*
 * Closes a MessageDialog and then ends its owning activity when OK is pressed, reaching the
 * activity through the dialog's package-visible field. It is the only way out of a MessageDialog,
 * since those dialogs are not cancelable.
 */
package com.alrodor.paythru;

import android.content.DialogInterface;

/**
 * Dialog listener to finish dialog triggered by the async
 * messages sent from remote; dismisses dialog and finishes
 * the activity.  This is used when the remote side has
 * accepted/declined/failed the payment and we inform the
 * user about this, presses OK to finish.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {

    /**
     * The dialog on which this listener lives.
     */
    private MessageDialog dialog;
    
    /**
     * Initialize a new Finish listener on the given MessageDialog.
     *
     * @param dialog This is the MessageDialog on which to operate.
     */
    FinishClickListener(MessageDialog dialog) {
	   // This field is kept apart from the onClick parameter, which names the clicked
	   // DialogInterface; the stored MessageDialog supplies the activity to finish.
	   this.dialog = dialog;
    }

    /**
     * Method called when the positive (end) button is clicked;
     * dismisses underlying dialog and finishes the activity.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
	   // Tell dialog to go bye-bye
	   dialog.dismiss();
	   // Finish the activity
	   this.dialog.activity.finish();
    }
}
