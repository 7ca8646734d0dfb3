/*
 * Drives PayThruActivity through both ends of a payment in one Robolectric process: the same class
 * is started once as sender, from com.alrodor.ACTIVITY, and once as receiver, from a
 * com.alrodor.MSG start message. Messages the app sends come out as started services, which sent()
 * pops and checks. Messages from the other phone go in through deliver(), which broadcasts them
 * typed x-alrodor/ plus their type. Dialogs are read through ShadowDialog's latest dialog, and
 * each helper that triggers work ends with idle(), so tasks posted to the main looper run before
 * the asserts.
 */
package com.alrodor.paythru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.CheckoutScreen;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of PayThru's two ends; the test plays the Alrodor client on both phones.
 */
@RunWith(RobolectricTestRunner.class)
public class PayThruActivityTest {

    /**
     * The prefix of every message type, as in com.alrodor.paythru.start.
     */
    private static final String P = "com.alrodor.paythru.";
    private static final String CANCELLED = "The payment was cancelled.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each started screen maps to its controller, so leave() and newIntent can drive that screen's
     * lifecycle later.
     */
    private final Map<Activity, ActivityController<PayThruActivity>> controllers = new HashMap<>();

    @Before
    public void setUpContacts() {
        // +4611 is Anna; +4699 is not a contact
        Robolectric.setupContentProvider(ContactNameResolverTest.Contacts.class, "com.android.contacts");
    }

    /** Starts PayThru as the Alrodor client does, through the manifest's filters. */
    private PayThruActivity start(Intent intent) throws InterruptedException {
        // Fails early if the manifest's filters would not send this intent to PayThruActivity, so
        // a broken filter shows up here rather than as a missing screen.
        assertEquals(PayThruActivity.class.getName(), app.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        ActivityController<PayThruActivity> controller = Robolectric.buildActivity(PayThruActivity.class, intent).setup();
        // getAllStackTraces lists only live threads; joining each CheckoutSetupThread ensures that
        // the work it posts is queued before idle() runs it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CheckoutSetupThread) thread.join();
        }
        idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The sender's screen in a call with Anna. */
    private PayThruActivity sender() throws InterruptedException {
        // Both ends use correlator c1, as the two phones in one call would.
        return start(new Intent("com.alrodor.ACTIVITY").putExtra("correlator", "c1")
                .putExtra("com.alrodor.remote_number", "+4611"));
    }

    /** The receiver's screen in a call with +4699, who offers 12.50 EUR. */
    private PayThruActivity receiver() throws InterruptedException {
        // The start message's MIME type has the same x-alrodor/ form that deliver() uses for later
        // messages.
        return start(new Intent("com.alrodor.MSG").setType("x-alrodor/" + P + "start")
                .putExtra("paythru.currency", "EUR").putExtra("paythru.amount", "12.50")
                .putExtra("correlator", "c1").putExtra("com.alrodor.remote_number", "+4699"));
    }

    private void leave(Activity activity) {
        // Runs the rest of the lifecycle, so this screen's broadcast receiver is gone before the
        // next screen starts; otherwise a later deliver() would reach both screens.
        controllers.get(activity).pause().stop().destroy();
    }

    /** The sender picks a currency, types an amount and clicks the PayPal button. */
    private static void request(PayThruActivity sender, int currency, String amount) {
        ((Spinner) sender.findViewById(R.id.paythru_sender_currency)).setSelection(currency);
        ((EditText) sender.findViewById(R.id.paythru_sender_amount)).setText(amount);
        checkoutButton(sender).performClick();
        idle();
    }

    private static CheckoutButton checkoutButton(PayThruActivity sender) {
        LinearLayout layout = (LinearLayout) sender.findViewById(R.id.paythru_sender_layout);
        // The button is taken as the layout's last child, so the activity must add it after the
        // layout's other views.
        return (CheckoutButton) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static void accept(PayThruActivity receiver, String email) {
        ((EditText) receiver.findViewById(R.id.paythru_receiver_recipient)).setText(email);
        receiver.findViewById(R.id.paythru_receiver_accept).performClick();
        idle();
    }

    /** The sender asks 12.50 EUR, the receiver accepts for bob: PayPal's checkout starts. */
    private IntentForResult checkout(PayThruActivity sender) {
        // Index 1 is EUR, as requestSendsStartAppAndWaits asserts; the start message must be
        // popped before the receiver's reply is played.
        request(sender, 1, "12.5");
        sent("start");
        deliver(message("accept").putExtra("paythru.recipient", "bob@example.com"));
        return shadowOf(sender).getNextStartedActivityForResult();
    }

    /** PayPal's checkout, started as above, ends with the given result. */
    private void checkoutEnds(PayThruActivity sender, int result) {
        // The result is fed straight back without running CheckoutScreen, so any code can be
        // tested, such as 2, which the tests expect to mean a failed payment.
        shadowOf(sender).receiveResult(checkout(sender).intent, result, new Intent());
        idle();
    }

    /** The next message that the app hands the Alrodor client. */
    private Intent sent(String type) {
        // Each call pops the oldest started service, so calls must follow the app's sending order;
        // if nothing was sent, the result is null and getAction throws NullPointerException.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals("com.alrodor.SEND_MSG", send.getAction());
        assertEquals(P + type, send.getStringExtra("type"));
        return send;
    }

    private static Intent message(String type) {
        // A bare message carrying only its full type; callers add any other extras.
        return new Intent().putExtra("type", P + type);
    }

    /** The Alrodor client delivers a message from the other phone. */
    private void deliver(Intent message) {
        // putExtras copies the type and all other extras of the message into the broadcast.
        app.sendBroadcast(new Intent("com.alrodor.MSG")
                .setType("x-alrodor/" + message.getStringExtra("type")).putExtras(message));
        idle();
    }

    private static Dialog dialog() {
        // The last dialog shown by any screen, or null if none has been shown, as
        // busyAnswerGoesToTheNewCaller relies on.
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog that the given screen shows last. */
    private static String shown(Activity owner) {
        // The owner check ties the dialog to the expected end, since both screens may show dialogs
        // in one test.
        assertSame(owner, dialog().getOwnerActivity());
        assertTrue(dialog().isShowing());
        // android.R.id.message is an AlertDialog's message view, so this reads only such dialogs.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pressOk() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("PayThru", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void senderScreenNamesContactAndPutsPayPalButtonInPlace() throws Exception {
        // Currency index 2 is saved beforehand, so the spinner must open on Pound sterling.
        prefs().edit().putInt("paythru.currency", 2).commit();
        PayThruActivity sender = sender();
        assertEquals("Send a PayPal payment to Anna", text(sender, R.id.paythru_sender_prompt));
        Spinner currencies = (Spinner) sender.findViewById(R.id.paythru_sender_currency);
        assertEquals(4, currencies.getCount());
        assertEquals("Pound sterling (GBP)", currencies.getSelectedItem().toString());
        assertNull(sender.findViewById(R.id.paythru_paypal_progress));
        assertEquals("PayPal", checkoutButton(sender).getText().toString());
    }

    @Test
    public void requestSendsStartAppAndWaits() throws Exception {
        PayThruActivity sender = sender();
        request(sender, 1, "12.5");
        Intent start = sent("start");
        assertEquals("start_app", start.getStringExtra("action"));
        assertEquals("EUR", start.getStringExtra("paythru.currency"));
        // A typed 12.5 goes out padded to two decimals, 12.50.
        assertEquals("12.50", start.getStringExtra("paythru.amount"));
        assertEquals("c1", start.getStringExtra("correlator"));
        // The chosen index is saved for the next time the sender screen opens.
        assertEquals(1, prefs().getInt("paythru.currency", 0));
        assertEquals("Waiting for Anna…", shown(sender));
    }

    @Test
    public void emptyNonNumericZeroAndNegativeAmountsAreRefused() throws Exception {
        PayThruActivity sender = sender();
        for (String amount : new String[] {"", "ten", "0", "-1"}) {
            request(sender, 0, amount);
            assertEquals(amount, "Enter an amount above zero.", shown(sender));
            // Each refusal leaves a dialog, which is dismissed so that the next round's shown()
            // reads a fresh one.
            dialog().dismiss();
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void receiverScreenShowsOfferAndSavedRecipient() throws Exception {
        prefs().edit().putString("paythru.recipient", "bob@example.com").commit();
        PayThruActivity receiver = receiver();
        // +4699 is not a contact, so the number itself names the caller.
        assertEquals("+4699 wants to send you a PayPal payment of", text(receiver, R.id.paythru_receiver_msg));
        assertEquals("€12.50 EUR", text(receiver, R.id.paythru_receiver_amount));
        assertEquals("bob@example.com", text(receiver, R.id.paythru_receiver_recipient));
    }

    @Test
    public void acceptSavesAndSendsRecipientAndWaits() throws Exception {
        PayThruActivity receiver = receiver();
        // The surrounding spaces must be trimmed in both the sent message and the saved
        // preference.
        accept(receiver, " bob@example.com ");
        Intent accept = sent("accept");
        assertEquals("send_to_app", accept.getStringExtra("action"));
        assertEquals("c1", accept.getStringExtra("correlator"));
        assertEquals("bob@example.com", accept.getStringExtra("paythru.recipient"));
        assertEquals("bob@example.com", prefs().getString("paythru.recipient", null));
        assertEquals("Waiting for +4699…", shown(receiver));
    }

    @Test
    public void invalidEmailsAreRefusedAndTheDialogOnlyDismisses() throws Exception {
        PayThruActivity receiver = receiver();
        for (String email : new String[] {"", "@example.com", "www.bob@example.com", "bob smith@example.com", "bob@example"}) {
            accept(receiver, email);
            assertEquals(email, "Enter a valid e-mail address.", shown(receiver));
            pressOk();
            assertFalse(dialog().isShowing());
        }
        // OK on the error dialog only closes it; unlike the end-of-session dialog in
        // messageDialogOkFinishesAndLeavingUnregisters, it leaves the screen open.
        assertFalse(receiver.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void declineIsAnsweredDoneAtBothEnds() throws Exception {
        PayThruActivity receiver = receiver();
        PayThruActivity sender = sender();
        request(sender, 1, "12.5");
        sent("start");
        // The wait dialog is kept now, because dialog() will return the decline message
        // afterwards.
        Dialog wait = dialog();
        receiver.findViewById(R.id.paythru_receiver_decline).performClick();
        // Each message one end sends is popped with sent() and handed to the other end with
        // deliver(), so the decline reaches the sender and the sender's done reply reaches the
        // receiver.
        deliver(sent("decline"));
        assertFalse(wait.isShowing());
        assertEquals("Anna declined the payment.", shown(sender));
        deliver(sent("done"));
        assertEquals("You declined; +4699 has been told.", shown(receiver));
    }

    @Test
    public void acceptStartsPayPalCheckoutForTheRecipient() throws Exception {
        PayThruActivity sender = sender();
        IntentForResult checkout = checkout(sender);
        // waitDialog is read straight from the activity; accepting must close it before checkout
        // starts.
        assertFalse(sender.waitDialog.isShowing());
        assertEquals(PayThruActivity.REQUEST_PAYPAL_CHECKOUT, checkout.requestCode);
        assertEquals(CheckoutScreen.class.getName(), checkout.intent.getComponent().getClassName());
        assertEquals("12.50", checkout.intent.getStringExtra("amount"));
        assertEquals("EUR", checkout.intent.getStringExtra("currency"));
        assertEquals("bob@example.com", checkout.intent.getStringExtra("recipient"));
    }

    @Test
    public void paidCheckoutIsReportedAtBothEnds() throws Exception {
        PayThruActivity receiver = receiver();
        PayThruActivity sender = sender();
        // RESULT_OK counts as paid; the sender must then send paypal.ok, which carries the payment
        // to the receiver's report.
        checkoutEnds(sender, Activity.RESULT_OK);
        assertEquals("You paid Anna €12.50 EUR.", shown(sender));
        deliver(sent("paypal.ok"));
        assertEquals("+4699 paid you €12.50 EUR.", shown(receiver));
    }

    @Test
    public void unpaidAndFailedCheckoutsAreReportedAtBothEnds() throws Exception {
        PayThruActivity sender = sender();
        checkoutEnds(sender, Activity.RESULT_CANCELED);
        assertEquals(CANCELLED, shown(sender));
        Intent cancel = sent("paypal.cancel");
        // The same sender runs a second checkout, which ends with code 2 this time.
        checkoutEnds(sender, 2);
        assertEquals("The PayPal payment failed.", shown(sender));
        Intent fail = sent("paypal.fail");
        // The cancel and fail messages are kept and delivered after the sender has left, so only
        // the new receiver screen gets them.
        leave(sender);

        PayThruActivity receiver = receiver();
        deliver(cancel);
        assertEquals(CANCELLED, shown(receiver));
        deliver(fail);
        assertEquals("The PayPal payment failed.", shown(receiver));
    }

    @Test
    public void cancellingTheWaitTellsTheOtherEnd() throws Exception {
        PayThruActivity receiver = receiver();
        accept(receiver, "bob@example.com");
        sent("accept");
        // Cancelling the wait dialog, as the back key would, must end the session locally and send
        // paypal.cancel with the same correlator.
        dialog().cancel();
        idle();
        assertEquals(CANCELLED, shown(receiver));
        assertEquals("c1", sent("paypal.cancel").getStringExtra("correlator"));
    }

    @Test
    public void senderShowsTheOtherEndsCancelOnlyBeforePayPalStarted() throws Exception {
        PayThruActivity waiting = sender();
        request(waiting, 0, "5");
        // While the sender still waits for an answer, the other end's cancel is shown.
        deliver(message("paypal.cancel"));
        assertEquals(CANCELLED, shown(waiting));
        leave(waiting);

        PayThruActivity paying = sender();
        checkout(paying);
        Dialog before = dialog();
        deliver(message("paypal.cancel"));
        // Once checkout has started, a cancel from the other end must leave the latest dialog
        // unchanged.
        assertSame(before, dialog());
    }

    @Test
    public void busyAnswerGoesToTheNewCaller() throws Exception {
        PayThruActivity running = receiver();
        // singleTask sends a second start to the running screen's onNewIntent instead of creating
        // another screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(running.getComponentName(), 0).launchMode);
        // A caller with correlator c2 arrives while session c1 is open: the reply is a busy
        // message for c2, while the open screen keeps its offer and shows no dialog.
        controllers.get(running).newIntent(new Intent("com.alrodor.ACTIVITY")
                .putExtra("correlator", "c2").putExtra("com.alrodor.remote_number", "+4611"));
        Intent busy = sent("busy");
        assertEquals("c2", busy.getStringExtra("correlator"));
        assertNull(dialog());
        assertFalse(running.isFinishing());
        assertEquals("€12.50 EUR", text(running, R.id.paythru_receiver_amount));

        // The busy message is then delivered to a fresh sender to check how the caller shows it.
        PayThruActivity caller = sender();
        request(caller, 0, "5");
        deliver(busy);
        assertEquals("Anna is busy with another payment. Try again later.", shown(caller));
    }

    @Test
    public void messageDialogOkFinishesAndLeavingUnregisters() throws Exception {
        PayThruActivity sender = sender();
        // OK on a busy message's dialog finishes the screen, but its receiver stays registered
        // until leave() destroys the screen.
        deliver(message("busy"));
        pressOk();
        assertFalse(dialog().isShowing());
        assertTrue(sender.isFinishing());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        leave(sender);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
