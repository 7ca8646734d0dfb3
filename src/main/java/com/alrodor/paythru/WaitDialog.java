/*
 * Shows an indeterminate spinner with a message while one side waits for the other.
 * PayThruActivity creates it in onCreateDialog and keeps it so MessageReceiver can dismiss it.
 */
package com.alrodor.paythru;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Common spinning progress dialog used to block on remote party;
 * used at the sending and receiving end.
 */
public final class WaitDialog extends ProgressDialog {

    /**
     * Initialize a new wait dialog on the given activity.
     *
     * @param activity This is the owner of the dialog.
     * @param msg This is the message to present to the user.
     */
    public WaitDialog(Activity activity, String msg) {
        super(activity);
	   this.setMessage(msg);
	   // Cancelable so that back can abort the wait, which fires the cancel listener the activity
	   // attaches.
	   this.setCancelable(true);
	   this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
