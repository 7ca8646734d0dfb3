/*
 * Dispatches incoming com.alrodor.MSG broadcasts to PayThruActivity by their type extra, either
 * showing result dialogs or, on accept, launching the checkout activity. One class serves both
 * roles, and the IntentFilter chosen in onCreate decides which types arrive. The sender sees
 * accept, decline, paypal.cancel and busy; the receiver sees done, paypal.ok, paypal.cancel and
 * paypal.fail. Activity fields are read and written directly, which relies on delivery on the main
 * thread, as registerReceiver without a handler gives.
 */
package com.alrodor.paythru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.paypal.android.MEP.l;
import com.paypal.android.MEP.s;

import java.math.BigDecimal;

/**
 * Common broadcast message intent receiver (used at both sender
 * and receiver end). Registered with the IntentFilter constructed
 * in the onCreate-method (depending on sender/receiver role).
 */
final class MessageReceiver extends BroadcastReceiver {

    /**
     * Owning activity; every state change and dialog goes through it.
     */
    private PayThruActivity activity;

    /**
     * Create a new receiver broadcast receiver on the given instance
     * of PayThruActivity.
     *
     * @param activity This is the PayThruActivity instance.
     */
    MessageReceiver(PayThruActivity activity) {
        this.activity = activity;
    }

    /**
     * Handle received Alrodor-message according to what action and what
     * type it has. The action should always be
     * <code>com.alrodor.MSG</code>(as set up in the IntentFilter)
     * and the message type can be any of the pre-defined PayThru
     * message-types used by the framework.
     *
     * @param context Context in which the broadcast is running.
     * @param intent The received message as an intent.
     *
     * @see android.content.BroadcastReceiver#onReceive(Context,Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.alrodor.MSG".equals(action)) {
            final String msgType = intent.getStringExtra("type");
            Log.d(PayThruActivity.LOGTAG, "Received message type: " + msgType);

            // This arrives at the sender when the remote user accepted and supplied the payee
            // address.
            if ("com.alrodor.paythru.accept".equals(msgType)) {
                // Close the wait-dialog
                activity.waitDialog.dismiss();
                // Load the PayPal Activity to process the send of money
                // Set the recipient to the received info (may differ from
                // what we had if user at remote edited the text field)
                activity.recipient = intent.getStringExtra(PayThruActivity.SENDER_RECIPIENT);

                Log.i(PayThruActivity.LOGTAG, "start PayPal activity to transfer " + activity.amount + " of " + activity.currency + " to " + activity.recipient);
                // startPaymentRequest already normalized amount to two decimals, so BigDecimal
                // gets a string that parsed before; currency is the spinner choice made there.
                l payment = new l();
                payment.a(new BigDecimal(activity.amount));
                payment.a(activity.currency);
                payment.b(activity.recipient);
                payment.a(2);
                Intent paypalIntent = s.a().a(payment, activity);
                // Set before launching, so a later paypal.cancel message is ignored at the sender,
                // and its own onActivityResult reports the cancel instead.
                activity.paypalLaunched = true;
                activity.startActivityForResult(paypalIntent, PayThruActivity.REQUEST_PAYPAL_CHECKOUT);
            } else if ("com.alrodor.paythru.decline".equals(msgType)) {
                Log.i(PayThruActivity.LOGTAG, "Received decline Alrodor-payment");
                // Close the wait-dialog
                activity.waitDialog.dismiss();
                // Send message back to sender
                Log.d(PayThruActivity.LOGTAG, "Send Done Alrodor-message");
                // A decline is acknowledged with a done message, so the receiver shows its done
                // dialog. The decline dialog here then finishes this activity on OK.
                activity.startService(activity.buildMessageIntent("com.alrodor.paythru.done"));
                activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_DECLINE);
            } else if ("com.alrodor.paythru.done".equals(msgType)) {
                Log.d(PayThruActivity.LOGTAG, "Received Done Alrodor-message");
                activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_DONE);
            } else if ("com.alrodor.paythru.paypal.ok".equals(msgType)) {
                activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_PAYPAL_OK);
            } else if ("com.alrodor.paythru.paypal.cancel".equals(msgType)) {
                // Once PayPal was launched at the sender end, the sender
                // shows the cancel dialog from the PayPal result instead.
                if (!activity.isSender || !activity.paypalLaunched) {
                    activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_PAYPAL_CANCEL);
                }
            } else if ("com.alrodor.paythru.paypal.fail".equals(msgType)) {
                activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_PAYPAL_FAIL);
            } else if ("com.alrodor.paythru.busy".equals(msgType)) {
                activity.showDialog(PayThruActivity.ACTIVITY_DIALOG_BUSY);
            } else {
                // Unknown types and actions are only logged; no dialog appears and the activity
                // keeps waiting.
                Log.w(PayThruActivity.LOGTAG, "Unknown message type: " + msgType);
            }
        } else {
            Log.w(PayThruActivity.LOGTAG, "Unknown action: " + action);
        }
    }
}
