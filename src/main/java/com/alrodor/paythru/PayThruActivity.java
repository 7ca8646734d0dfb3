/*
 * Drives one payment between two devices, either as the sender, who picks a currency and amount
 * and later pays, or as the receiver, who accepts by entering a payee address or declines.
 * onCreate picks the role from the launch intent's action, builds that role's screen and registers
 * a MessageReceiver for the types that role expects. The two sides exchange com.alrodor.SEND_MSG
 * intents through startService, each carrying the launch correlator. Dialogs are created through
 * showDialog and onCreateDialog, and most finish the activity when dismissed.
 */
package com.alrodor.paythru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Sender flow: the checkout button calls startPaymentRequest, an accept message launches checkout,
 * and onActivityResult reports the outcome. Receiver flow: onAcceptClick or onDeclineClick
 * answers, then waits for done, ok, cancel or fail.
 */
public class PayThruActivity extends Activity {

    /**
     * MessageReceiver passes this request code to startActivityForResult, and onActivityResult
     * ignores any other code.
     */
    static final int REQUEST_PAYPAL_CHECKOUT = 1;

    static final String LOGTAG = "PayThruActivity";

    // Handler for scheduling runnables to run on the UI thread.
    Handler handler;

    // Wait dialog shown while waiting for the remote party
    WaitDialog waitDialog;

    // Currency being sent/received
    String currency;

    // PayPal amount
    String amount;

    // The recipient of the payment
    String recipient;

    // Broadcast receiver is initialized in onCreate and used to watch
    // for PayThru Alrodor-messages, like an incoming accept message.
    private MessageReceiver messageReceiver;

    // Remote number is set at Activity initialization as the
    // number of remote Alrodor client participating in PayThru
    // payment.
    private String remoteNumber;

    // Contact, for name lookup, where applicable
    private ContactNameResolver contact;

    // Correlator is set at activity initialization from the launching
    // intent and is used when sending Alrodor-messages back to the
    // remote client.
    private String correlator;

    // This boolean is used when handling PayPal-cancel; it is
    // set when the PayPal UI is launched.
    boolean paypalLaunched = false;

    // The activity flow is different at sender and receiver so
    // we use this to distinguish paths.
    boolean isSender;

    // Currency stuff
    private String[] currencyGlyphs;
    /**
     * These are parallel arrays: index i of currencyValues is a currency code and the same index
     * of currencyGlyphs is its symbol. The spinner position also indexes currencyValues, so the
     * values, glyphs and labels resources must share one order.
     */
    private String[] currencyValues;

    /**
     * showDialog keeps the dialog it creates for each id, so onCreateDialog runs once per id for
     * the activity's life, and texts such as the remote name or amount are fixed at first display.
     */
    static final int ACTIVITY_DIALOG_PAYPAL_OK     = 1;
    static final int ACTIVITY_DIALOG_PAYPAL_CANCEL = 2;
    static final int ACTIVITY_DIALOG_PAYPAL_FAIL   = 3;
    static final int ACTIVITY_DIALOG_DECLINE       = 4;
    static final int ACTIVITY_DIALOG_DONE          = 5;
    static final int ACTIVITY_DIALOG_WAIT          = 6;
    static final int ACTIVITY_DIALOG_INVALID_AMT   = 7;
    static final int ACTIVITY_DIALOG_BUSY          = 8;
    static final int ACTIVITY_DIALOG_INVALID_EMAIL = 9;

    /**
     * Extra key for the payee address in the accept message; onAcceptClick writes it and
     * MessageReceiver reads it.
     */
    static final String SENDER_RECIPIENT = "paythru.recipient";

    /**
     * Build Alrodor-message intent (to deliver)
     */
    final Intent buildMessageIntent(String msgType) {
        // Every reply uses action send_to_app and the launch correlator, which ties it to the
        // current session; onNewIntent replaces the correlator afterwards to answer a different
        // caller.
        Log.d(LOGTAG, "Building Alrodor-message type: " + msgType);
        Intent send = new Intent("com.alrodor.SEND_MSG");
        send.putExtra("action", "send_to_app");
        send.putExtra("type", msgType);
        send.putExtra("correlator", correlator);
        return send;
    }

    /**
     * Send cancel message but without setting the activity state.
     */
    final void sendCancelMessage() {
        Log.d(LOGTAG, "Send cancel Alrodor-message");
        // Used both when the local wait dialog is cancelled and when checkout returns cancelled;
        // the caller shows the dialog.
        startService(buildMessageIntent("com.alrodor.paythru.paypal.cancel"));
    }

    /**
     * Reads and validates the sender's amount, saves the chosen currency, and sends the start
     * message that opens the receiver's screen. It returns true only when that message was sent.
     */
    final boolean startPaymentRequest() {
        boolean init = false;
        Spinner currencySpinner = (Spinner) findViewById(R.id.paythru_sender_currency);
        currency = currencyValues[currencySpinner.getSelectedItemPosition()];
        int currencyIndex = currencySpinner.getSelectedItemPosition();
        // The currency choice is saved before the amount is checked, so it is remembered even when
        // the amount is invalid; onCreate restores it as the spinner selection.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PayThru", MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("paythru.currency", currencyIndex);
        ed.commit();
        EditText amountField = (EditText) findViewById(R.id.paythru_sender_amount);
        amount = amountField.getText().toString();
        if (amount == null || amount.length() == 0) {
            Log.w(LOGTAG, "Missing/empty amount specified");
            // No amount specified
            init = false;
        } else {
            try {
                BigDecimal bd = new BigDecimal(amount);
                // signum is 1 only for strictly positive values, so "0", "0.00" and "-5" are
                // rejected here.
                if (bd.signum() != 1) {
                    Log.w(LOGTAG, "Zero or negative amount: " + amount);
                    return false;
                }
                // The amount is normalized to two decimals with half-even rounding: "7" becomes
                // "7.00", "12.345" becomes "12.34" and "12.355" becomes "12.36". The receiver
                // displays this string, and MessageReceiver later parses it for the payment.
                amount = bd.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
            } catch (NumberFormatException nfe) {
                Log.w(LOGTAG, "Invalid number specified: " + amount);
                return false;
            }
            Log.i(LOGTAG, "Send Alrodor-message to start PayPal button at remote, " + currency + " " + amount);
            // Unlike buildMessageIntent, this uses action start_app and carries currency and
            // amount, which the receiver's onCreate reads from its launch intent.
            Intent send = new Intent("com.alrodor.SEND_MSG");
            send.putExtra("action", "start_app");
            send.putExtra("type", "com.alrodor.paythru.start");
            send.putExtra("paythru.currency", currency);
            send.putExtra("paythru.amount", amount);
            send.putExtra("correlator", correlator);
            startService(send);
            init = true;            
        }        
        return init;
    }
    
    /**
     * The raw number, then "Unknown", are used only when no resolver exists; once onCreate has
     * built one, its getName result is returned as is.
     */
    private String getRemoteName() {
        return (contact == null) ?
            ((remoteNumber == null) ? "Unknown" : remoteNumber) :
            contact.getName();
    }
    
    /**
     * onClick callback for the accept button used when payment is
     * initiated from receiving end. This is configured in the
     * layout xml files.
     */
    public void onAcceptClick(View v) {
        Log.i(LOGTAG, "Accept clicked; check email address");

        // First we check the entered email for valid
        boolean isValid = false;
        EditText recipientField = (EditText) findViewById(R.id.paythru_receiver_recipient);
        // The trimmed text is saved to preferences before validation, so even an address that
        // fails the checks is prefilled next time.
        String email = recipientField.getText().toString().trim();
        recipient = email;

        // Save entered recipient
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PayThru", MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("paythru.recipient", email);
        ed.commit();

        // Check for valid email
        if (recipient == null || recipient.length() == 0) {
            isValid = false;
        } else if (Pattern.compile("^\\.|^\\@").matcher(recipient).find()) {
            isValid = false;
        } else if (Pattern.compile("^www\\.").matcher(recipient).find()) {
            isValid = false;
        } else if (Pattern.compile("[^A-Za-z0-9\\.\\@_\\-~#]+").matcher(recipient).find()) {
            isValid = false;
        } else {
            isValid = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                    .matcher(recipient).matches();
        }
        
        if (isValid) {
            // The address travels in the accept message, and the sender uses it as the payee,
            // replacing its own recipient value.
            Intent send = buildMessageIntent("com.alrodor.paythru.accept");
            send.putExtra(SENDER_RECIPIENT, email);
            Log.i(LOGTAG, "Send accept message for " + email);
            startService(send);
            showDialog(ACTIVITY_DIALOG_WAIT);
        } else {
            Log.i(LOGTAG, "Invalid email address entered:" + email);
            // Besides the wait dialog, this is the only cancelable dialog, and its OK only
            // dismisses it, leaving the form open for another try.
            showDialog(ACTIVITY_DIALOG_INVALID_EMAIL);
        }
    }

    /**
     * Handle results back from the PayPal activity.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent intent) {
        // Check that it's our PayPal request which we are receiving result for
        if (requestCode == REQUEST_PAYPAL_CHECKOUT) {
            // Only the sender launches checkout, so this runs at the sender; each outcome is
            // reported to the receiver before the matching local dialog is shown.
            switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i(LOGTAG, "PayPal activity result: OK" +
                      ", payKey=" + intent.getStringExtra("com.paypal.android.PAY_KEY"));
                Log.d(LOGTAG, "Send OK Alrodor-message");
                startService(buildMessageIntent("com.alrodor.paythru.paypal.ok"));
                showDialog(ACTIVITY_DIALOG_PAYPAL_OK);
                break;
            case Activity.RESULT_CANCELED:
                Log.w(LOGTAG, "PayPal activity result: CANCELED");
                sendCancelMessage();
                showDialog(ACTIVITY_DIALOG_PAYPAL_CANCEL);
                break;
            // Result code 2 takes the failure path, which reads the error id and message extras
            // from the returned intent.
            case 2:
                // PayPal failure result
                Log.e(LOGTAG, "PayPal activity result: FAILURE" +
                      ", errID=" + intent.getStringExtra("com.paypal.android.ERROR_ID") +
                      " msg=" + intent.getStringExtra("com.paypal.android.ERROR_MESSAGE"));
                Log.d(LOGTAG, "Send Alrodor-message indicating PayPal failure");
                startService(buildMessageIntent("com.alrodor.paythru.paypal.fail"));
                showDialog(ACTIVITY_DIALOG_PAYPAL_FAIL);
                break;
            // Any other result code is ignored: nothing is sent, no dialog appears, and the
            // activity stays on screen.
            default:
                break;
            } // switch
        }
    }

    /**
     * Called when the main activity first created (when launched by user).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arrays for currencies
        currencyGlyphs = getResources().getStringArray(R.array.paythru_currency_glyphs);
        currencyValues = getResources().getStringArray(R.array.paythru_currency_values);

        Intent intent = getIntent();
        // With no launch intent nothing else is set up, so there is no layout or receiver, and
        // onDestroy then skips unregistering.
        if (intent != null) {
            
            // Correlator is set by the Alrodor framework in the
            // launching intent.
            correlator = intent.getStringExtra("correlator");

            // Remote number (as set by the Alrodor framework in the intent)
            // is used here for resolving the remote contact name (if any)
            // from the Address book and to tell the user about PayThru
            // payment progress.
            remoteNumber = intent.getStringExtra("com.alrodor.remote_number");

            // Log remote number just to make interpretation of logs easier
            Log.i(LOGTAG, "Process intent for remote number " + remoteNumber);

            // For UI purposes, retrieve contact at this stage
            contact = new ContactNameResolver(this, remoteNumber);

            IntentFilter filter = null;
            // Sending End UI
            if ("com.alrodor.ACTIVITY".equals(intent.getAction())) {
                Log.i(LOGTAG, "Initialize UI for sending");
                // isSender selects the wording of the ok dialog and decides whether a
                // paypal.cancel message is shown.
                isSender = true;
                setContentView(R.layout.paythru_sender);
                TextView prompt = (TextView) findViewById(R.id.paythru_sender_prompt);
                prompt.setText(getString(R.string.paythru_sender_prompt, getRemoteName()));
                
                Spinner currencySpinner = (Spinner) findViewById(R.id.paythru_sender_currency);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                                this, R.array.paythru_currency_labels, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySpinner.setAdapter(adapter);
                SharedPreferences settings = getApplicationContext().getSharedPreferences("PayThru", MODE_PRIVATE);
                // Restores the currency saved by startPaymentRequest; with no saved value the
                // first spinner entry is selected.
                int currencyIndex = settings.getInt("paythru.currency", 0);
                currencySpinner.setSelection(currencyIndex);

                // Handler used to install the PayPal button on the UI thread.
                handler = new Handler();

                // Launch a background thread to initialize the CheckoutButton
                // and install when done. This avoids blocking the UI while
                // doing lengthy SDK initializations.
                new CheckoutSetupThread(this).start();

                try {
                    // The sender listens for the receiver's accept, decline and cancel answers,
                    // and for busy from a receiver already handling another request.
                    filter = new IntentFilter("com.alrodor.MSG", "x-alrodor/com.alrodor.paythru.accept");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.decline");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.paypal.cancel");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.busy");
                } catch (IntentFilter.MalformedMimeTypeException e) {}

            // Receiving End UI 
            } else {
                Log.i(LOGTAG, "Initalize UI for receiving");
                isSender = false;
                currency = intent.getStringExtra("paythru.currency");
                amount = intent.getStringExtra("paythru.amount");
                setContentView(R.layout.paythru_receiver);
                EditText recipientField = (EditText) findViewById(R.id.paythru_receiver_recipient);
                SharedPreferences settings = getApplicationContext().getSharedPreferences("PayThru", MODE_PRIVATE);
                recipient = settings.getString("paythru.recipient", "");
                recipientField.setText(recipient);
                TextView msgView = (TextView) findViewById(R.id.paythru_receiver_msg);
                msgView.setText(getString(R.string.paythru_receiver_message, getRemoteName()));
                // The symbol is found from the received currency code's position in
                // currencyValues, so the code must be one of the configured values.
                String currencyGlyph = currencyGlyphs[Arrays.asList(currencyValues).indexOf(currency)];
                TextView amountView = (TextView) findViewById(R.id.paythru_receiver_amount);
                amountView.setText(getString(R.string.paythru_receiver_amount,
                                            currencyGlyph, amount, currency));
                try {
                    filter = new IntentFilter("com.alrodor.MSG", "x-alrodor/com.alrodor.paythru.done");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.paypal.ok");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.paypal.cancel");
                    filter.addDataType("x-alrodor/com.alrodor.paythru.paypal.fail");
                } catch (IntentFilter.MalformedMimeTypeException e) {}
            }
            Log.i(LOGTAG, "Register MsgReceiver instance");
            messageReceiver = new MessageReceiver(this);
            // Registered for the activity's whole life and removed in onDestroy; messages sent
            // before this point are not received.
            this.registerReceiver(messageReceiver, filter);
        } // Initialized state
    }

    /**
     * Create the dialog for the given id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Kept in waitDialog so MessageReceiver can dismiss it on accept or decline. Because it is
        // cancelable, back cancels it, and CancelDialogListener sends the cancel message.
        case ACTIVITY_DIALOG_WAIT:
            waitDialog = new WaitDialog(this, getString(R.string.paythru_dialog_wait, getRemoteName()));
            waitDialog.setOnCancelListener(new CancelDialogListener(this));
            dialog = waitDialog;
            break;
        case ACTIVITY_DIALOG_PAYPAL_OK:
            if (isSender) {
                // Both roles show the same values in different wording; at the sender they come
                // from startPaymentRequest, at the receiver from the launch intent.
                String currencyGlyph = currencyGlyphs[Arrays.asList(currencyValues).indexOf(currency)];
                dialog = new MessageDialog(this, getString(R.string.paythru_dialog_paypal_sender_ok,
                                                          getRemoteName(), currencyGlyph, amount, currency));
            } else {
                String currencyGlyph = currencyGlyphs[Arrays.asList(currencyValues).indexOf(currency)];
                dialog = new MessageDialog(this, getString(R.string.paythru_dialog_paypal_recipient_ok,
                                                           getRemoteName(), currencyGlyph, amount, currency));
            }
            break;
        case ACTIVITY_DIALOG_PAYPAL_CANCEL:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_paypal_cancel));
            break;
        case ACTIVITY_DIALOG_PAYPAL_FAIL:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_paypal_fail));
            break;
        case ACTIVITY_DIALOG_DECLINE:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_decline, getRemoteName()));
            break;
        case ACTIVITY_DIALOG_DONE:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_done, getRemoteName()));
            break;
        case ACTIVITY_DIALOG_INVALID_AMT:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_invalid_amount));
            break;
        case ACTIVITY_DIALOG_INVALID_EMAIL:
            // Built as a plain AlertDialog with DismissClickListener rather than as a
            // MessageDialog, so OK only closes it instead of finishing the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.paythru_dialog_invalid_email)
                    .setCancelable(true).setPositiveButton(R.string.paythru_dialog_button_ok,
                            new DismissClickListener(this));
            dialog = builder.create();
            break;
        case ACTIVITY_DIALOG_BUSY:
            dialog = new MessageDialog(this, getString(R.string.paythru_dialog_busy, getRemoteName()));
            break;
        default:
            // Unknown dialog id, this should not happen!
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * onClick-callback for the decline button used
     * when payment is initiated from receiving end.
     */
    public void onDeclineClick(View v) {
        Log.i(LOGTAG, "User has declined payment");
        Log.i(LOGTAG, "Send decline Alrodor-message");
        // Nothing else happens locally; the receiver stays on screen until the sender's done
        // message brings up the done dialog, whose OK finishes.
        startService(buildMessageIntent("com.alrodor.paythru.decline"));
    }

    @Override
    protected void onDestroy() {
        Log.i(LOGTAG, "Destroying activity");
        // The null check and reset make a second call harmless and skip unregistering when
        // onCreate never registered a receiver.
        if (messageReceiver != null) {
            Log.i(LOGTAG, "Unregister MsgReceiver instance");
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * If we are asked to start a new PayThru "activity" whilst
     * we are currently busy handling a previous request. We tell
     * the new caller that we are currently busy (so that the other
     * user may then decide to retry or not).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOGTAG, "onNewIntent(" + intent + ") - sending busy");
        Intent busy = buildMessageIntent("com.alrodor.paythru.busy");
        // The correlator is replaced with the new caller's, so the busy reply reaches that caller
        // while the current session continues unaffected.
        busy.putExtra("correlator", intent.getStringExtra("correlator"));
        startService(busy);
    }
}
