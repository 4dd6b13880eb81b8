/*
 * Drives the settings, plans and billing screens under Robolectric against the server that
 * AppTestBase provides, then checks both what the screens show and what the server's store saved.
 * Each test starts with annie registered, logged in and on the Free plan. subscribe chains
 * openPlans, billingFor, fillCard and the Submit click, and the usage, stored-card and gate tests
 * build on it. StandInPayments decides whether a new card's payment goes through: subscribe
 * switches it to pay before submitting, and the @After switches it back to decline so a paid state
 * never carries into the next test. The gate tests open the dialer and Compose screens and read
 * the title of the newest alert dialog.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.StandInPayments;
import com.google.gson.reflect.TypeToken;
import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.R;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.SendSmsMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.SmsMessage;
import net.galvilin.clear.AndroidRestClient.Models.UserPaymentMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;

/** Plans, usage and billing (Settings → Usage / Plans → Billing), and the plan gates on phone calls and SMS. */
public class BillingJobsTest extends AppTestBase {

    /**
     * Runs before each test; register and logIn come from AppTestBase, so every test starts with
     * annie's session open and her plan still Free, as the decline tests assert.
     */
    @Before
    public void newUserOnTheFreePlan() {
        register("annie", "secret1", "5550001111");
        logIn("annie", "secret1");
    }

    @After
    public void cardsDeclinedAgain() {
        // pay() in subscribe and in the refused-payment test would otherwise leave payments
        // succeeding for whichever test runs next.
        StandInPayments.decline();
    }

    private Store.User annie() {
        // Reads annie's record straight from the server's store, so planName assertions check what
        // the server saved, not what a screen displays.
        return server.store.byUserName("annie");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Settings → Plans, with the server's plans listed. */
    private static PlansActivity openPlans() {
        // setup() takes the activity through create, start and resume; the click records a started
        // intent, which next turns into the PlansActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.plansBtn).performClick();
        PlansActivity plans = next(settings);
        ListView list = plans.findViewById(R.id.PlansListCantainer);
        // The adapter is set only once the plans arrive from the server; populateItems then lays
        // out the rows so getChildCount and getChildAt see them.
        idleUntil("plans", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return plans;
    }

    /** Taps the plan's row and waits for the billing form to load. */
    private static BillingActivity billingFor(String plan) {
        PlansActivity plans = openPlans();
        ListView list = plans.findViewById(R.id.PlansListCantainer);
        // Compares each row's plan_title text exactly, so the name passed in must match the title
        // as displayed, including case.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.plan_title)).getText().toString().equals(plan)) row.performClick();
        }
        // next takes the BillingActivity that the row tap started, and loaded waits until its form
        // has filled in.
        return loaded(next(plans));
    }

    private static BillingActivity loaded(BillingActivity billing) {
        // The DrawerLayout becomes visible only when the form has loaded, so the tests treat that
        // as the load signal; before then the fields may still be empty.
        idleUntil("billing form", () -> billing.findViewById(R.id.DrawerLayout).getVisibility() == View.VISIBLE);
        return billing;
    }

    /**
     * Fills every field of the card form; spinners are set by position, so 3, 2 and 1 are adapter
     * indices, and Country index 1 is the first entry after the placeholder.
     */
    private static void fillCard(BillingActivity b) {
        ((EditText) b.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) b.findViewById(R.id.last_name)).setText("Payer");
        ((EditText) b.findViewById(R.id.card_nr)).setText("4111111111111111");
        ((EditText) b.findViewById(R.id.card_cvc)).setText("123");
        ((Spinner) b.findViewById(R.id.month)).setSelection(3);
        ((Spinner) b.findViewById(R.id.Year)).setSelection(2);
        ((EditText) b.findViewById(R.id.adr1)).setText("1 Main St");
        ((EditText) b.findViewById(R.id.card_city)).setText("Springfield");
        ((EditText) b.findViewById(R.id.card_post_code)).setText("12345");
        ((EditText) b.findViewById(R.id.state)).setText("IL");
        ((Spinner) b.findViewById(R.id.Country)).setSelection(1);
        ((EditText) b.findViewById(R.id.phone)).setText("5550001111");
    }

    /** Subscribes to the plan with a new card, the Braintree stand-in turned to paid by this test. */
    static BillingActivity subscribe(String plan) {
        // Has to run before the Submit click, because the payment made by that click takes this
        // nonce and succeeds.
        StandInPayments.pay("tokencc_test_nonce_1111");
        BillingActivity billing = billingFor(plan);
        fillCard(billing);
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        // The activity finishes once the payment succeeds, but the saved billing record can arrive
        // later, hence the second wait.
        idleUntil("payment", billing::isFinishing);
        // Waiting for the last name "Payer" that fillCard typed ensures currentBilling holds the
        // record this subscription just saved.
        idleUntil("billing saved", () -> billing.currentBilling != null && "Payer".equals(billing.currentBilling.getCreditCardLastName()));
        return billing;
    }

    // --- J19 usage ---

    @Test
    public void usageShowsThePlanAndWhatIsLeftOfIt() {
        subscribe("Basic");
        SmsMessage sms = new SmsMessage();
        sms.setFrom("annie");
        sms.setTo("5559998888");
        sms.setContent("hi");
        // Error code 0 means the server accepted the text, so one of Basic's 100 messages is used
        // up: the screen should read 99/100 while minutes stay at 100/100.
        assertEquals(0, new ClearRestAPI().post("/messages/sms", sms, null, SendSmsMessageResponse.class).getErrorCode());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.UsageBtn).performClick();
        UsageActivity usage = next(settings);
        // The usage screen opens before its numbers arrive, so the test waits for the exact text
        // rather than reading it once.
        idleUntil("usage", () -> text(usage, R.id.messagesUsageTV).equals("99/100"));
        assertEquals("100/100", text(usage, R.id.minutesUsageTV));
        assertEquals("Basic", text(usage, R.id.toolbar_title)); // the plan now in force, not the one of the login
    }

    // --- J20 plans ---

    @Test
    public void plansListTheServersPlansAndATapOpensBillingForIt() {
        PlansActivity plans = openPlans();
        ListView list = plans.findViewById(R.id.PlansListCantainer);
        // The server offers three plans: row 1 is Premium with its price and description, and row
        // 0 carries the Recommended mark.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Premium", ((TextView) row.findViewById(R.id.plan_title)).getText().toString());
        assertTrue(visibleTexts(row).contains("$19.99"));
        assertTrue(visibleTexts(row).contains("1000 text messages and 1000 minutes of calls to phone numbers a month"));
        assertTrue(visibleTexts(list.getChildAt(0)).contains("Recommended"));

        row.performClick();
        BillingActivity billing = loaded(next(plans));
        // choosenPlan is a static field that the row tap sets; it outlives the activity and the
        // test, which is why another test clears it first.
        assertEquals("Premium", BillingActivity.choosenPlan);
        // The total pairs a currency code with the tapped plan's price, so Premium at 19.99 shows
        // "USD 19.99".
        assertEquals("USD 19.99", text(billing, R.id.total));
    }

    // --- J21 subscribe ---

    @Test
    public void aNewCardIsDeclinedByTheStandInAndNothingIsPaid() {
        // pay() is never called here, so StandInPayments declines the new card.
        BillingActivity billing = billingFor("Basic");
        Spinner countries = billing.findViewById(R.id.Country);
        assertEquals(11, countries.getAdapter().getCount()); // the placeholder and the server's countries
        fillCard(billing);
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        // The toast appears asynchronously; String.valueOf turns a missing toast into "null", so
        // startsWith never throws while the test waits.
        idleUntil("declined", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error : "));
        assertEquals("Error : Credit card was declined\n", ShadowToast.getTextOfLatestToast());
        // A declined card leaves the activity open and the plan unchanged, both in the server's
        // store and under "PlanName" in the activity's shared preferences.
        assertFalse(billing.isFinishing());
        assertEquals("Free", annie().planName);
        assertEquals("Free", billing.shp.getString("PlanName", ""));

        // The form is back with what the user typed, and a second Submit reaches the stand-in again.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.DrawerLayout).getVisibility());
        // After the error the loading view is hidden again and the typed card number is still in
        // its field.
        assertEquals(View.GONE, billing.findViewById(R.id.loading).getVisibility());
        assertEquals("4111111111111111", text(billing, R.id.card_nr));
        // Clears the first decline's toast, so the wait below can only be satisfied by a toast
        // from the second Submit.
        ShadowToast.reset();
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        idleUntil("declined again", () -> "Error : Credit card was declined\n".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, billing.findViewById(R.id.DrawerLayout).getVisibility());
        assertEquals("Free", annie().planName);
    }

    @Test
    public void aPaidNewCardChangesThePlanAndSavesTheBilling() {
        BillingActivity billing = subscribe("Basic");
        // subscribe has already waited for the saved record, so the success toast and the new plan
        // can be checked at once.
        assertEquals("Subscription successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Basic", annie().planName);
        assertEquals("Basic", billing.shp.getString("PlanName", ""));

        // The record and the stored card load into the form the next time.
        BillingActivity again = loaded(Robolectric.buildActivity(BillingActivity.class).setup().get());
        // This new BillingActivity gets no plan tap, so its fields, including Country at position
        // 1, come from the record and card that subscribe saved.
        assertEquals("Ann", text(again, R.id.first_name));
        assertEquals("1 Main St", text(again, R.id.adr1));
        assertEquals(1, ((Spinner) again.findViewById(R.id.Country)).getSelectedItemPosition());
        // The stored card shows only the last four digits of the number fillCard typed, behind six
        // asterisks.
        assertEquals("******1111", text(again, R.id.cc_masked_number));
        assertTrue(again.findViewById(R.id.cc_detail_masked).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutAChosenPlanBillingSendsTheUserToThePlans() {
        BillingActivity.choosenPlan = ""; // as on a fresh start of the app, before any plan was tapped
        BillingActivity billing = loaded(Robolectric.buildActivity(BillingActivity.class).setup().get());
        // With no chosen plan, the total shows the current plan's price: Free at 0.0 gives "USD
        // 0.0".
        idleUntil("current plan price", () -> text(billing, R.id.total).equals("USD 0.0"));
        // The missing plan is caught before any payment is attempted, so the toast and the
        // PlansActivity intent are checked without waiting.
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        assertEquals("You need to select a plan first", ShadowToast.getTextOfLatestToast());
        assertEquals(PlansActivity.class.getName(), shadowOf(billing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaymentTheServerRefusesIsNoSubscription() {
        StandInPayments.pay("tokencc_processor_declined"); // a nonce the server refuses at payment
        BillingActivity billing = billingFor("Premium");
        fillCard(billing);
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        // A refusal by the server produces a different toast from a card decline, which is how the
        // two failure paths are told apart.
        idleUntil("refused", () -> "Error processing data - please check your card details".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(billing.isFinishing());
        assertEquals("Free", annie().planName);
    }

    @Test
    public void plansAndBillingCloseWhenTheServerFailsOnLoad() {
        // The server is stopped before either activity is built, so both load requests fail and
        // each screen has to finish itself.
        server.stop();
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        idleUntil("closed", () -> plans.isFinishing() && billing.isFinishing());
    }

    // --- J21 stored card, J22 delete ---

    @Test
    public void theStoredCardPaysForAnotherPlan() {
        subscribe("Basic");
        StandInPayments.decline(); // the stored card needs no new nonce
        BillingActivity billing = billingFor("Premium");
        // After a subscription, tapping another plan shows the stored card in masked form, and
        // Submit pays with it even though StandInPayments is set to decline.
        assertEquals("******1111", text(billing, R.id.cc_masked_number));
        billing.findViewById(R.id.submitBrainTreeBtn).performClick();
        idleUntil("payment", billing::isFinishing);
        assertEquals("Subscription successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Premium", annie().planName);
        assertEquals("Premium", billing.shp.getString("PlanName", ""));
    }

    @Test
    public void deletingTheStoredCardAfterConfirmingCancelsTheSubscription() {
        subscribe("Basic");
        BillingActivity billing = billingFor("Premium");
        // Deleting asks for confirmation first; the dialog is the support-library AlertDialog, so
        // it is fetched through ShadowDialog rather than ShadowAlertDialog.
        billing.findViewById(R.id.cc_delete).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's texts are matched exactly, including their leading and trailing spaces.
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains(" Confirm Delete ?"));
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("This will cancel your subscription also !! "));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, the empty card form (cc_detail) replaces the masked-card view.
        idleUntil("card form", () -> billing.findViewById(R.id.cc_detail).getVisibility() == View.VISIBLE
                && billing.findViewById(R.id.DrawerLayout).getVisibility() == View.VISIBLE);
        assertTrue(billing.findViewById(R.id.cc_detail_masked).getVisibility() == View.GONE);
        assertEquals("Free", annie().planName);
        // The server's list of payment methods for annie is empty, so the card is removed on the
        // server as well as from the screen.
        assertTrue(((List<?>) new ClearRestAPI().getList("/billing/annie/paymentMethod", null,
                new TypeToken<List<UserPaymentMethod>>() {}.getType()).getContent()).isEmpty());
    }

    // --- the plan gates ---

    /** The title of the dialog a tap of the dialer's call button shows for a phone number, or null. */
    private static String dialerCall(String number) {
        // Without this reset, getLatestAlertDialog could return a dialog left over from an earlier
        // call, and null would no longer mean that no dialog was shown.
        ShadowAlertDialog.reset();
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        ((EditText) dialer.findViewById(R.id.toolbar_title)).setText(number);
        dialer.findViewById(R.id.dialer_but_call).performClick();
        return dialogTitle();
    }

    /** The title of the dialog Compose shows on sending a text to a phone number, or null. */
    private static String composeSms(String number) {
        ShadowAlertDialog.reset();
        // messagesRemaining is static; -1 marks "not loaded yet", and the wait below relies on the
        // screen replacing it with the server's count before the send.
        ComposeMessageActivity.messagesRemaining = -1;
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        idleUntil("messages left", () -> ComposeMessageActivity.messagesRemaining != -1);
        ((EditText) compose.findViewById(R.id.compose_message_search_contactsET)).setText(number);
        ((EditText) compose.findViewById(R.id.composeMessageTextfieldET)).setText("hello");
        compose.findViewById(R.id.compose_message_send_btn).performClick();
        return dialogTitle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was created or the latest one is no longer showing, so an
        // action the gate lets through reads as null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void aFreePlanShowsThePlanDialogForPhoneCallsAndSmsAPaidOneDoesNot() {
        // On the Free plan, both a phone call and a text to a phone number are stopped by the
        // upgrade dialog.
        assertEquals("Upgrade your plan", dialerCall("5559998888"));
        assertEquals("Upgrade your plan", composeSms("5559998888"));

        subscribe("Basic");
        // Once Basic is paid for, sending a text shows a different dialog titled "CAUTION:" in
        // place of the upgrade dialog.
        assertEquals("CAUTION:", composeSms("5559998888"));
        // The next session start registers the paid plan's calling account; then the call is placed.
        Robolectric.buildActivity(InboxActivity.class).setup();
        // The calling account lives in a static field of uCallUtilities; until it exists the
        // dialer cannot place the call, so the test waits for it before dialing.
        idleUntil("calling account", () -> com.pririZa.clear.uUtilities.uCallUtilities.getbWAccount() != null);
        assertNull(dialerCall("5559998888"));
    }
}
