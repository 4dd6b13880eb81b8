/*
 * Loads, edits and submits the signed-in user's billing details and card, and subscribes the user
 * to a plan through a REST client and the Braintree card SDK. onCreate starts two background
 * loads, one for the billing record and one for the country list. Each load sets its own finish
 * flag, and the form is filled and faded in only once both flags are true. Submitting either sends
 * the card fields to Braintree, or charges a stored card directly. When Braintree returns a nonce
 * in onPaymentMethodNonceCreated, the payment and billing-save tasks start. Fields such as
 * drawerlayout, shp and shpeditor are not declared here and so come from uActivity; the username
 * for every endpoint is read from shp.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Country;
import net.galvilin.clear.AndroidRestClient.Models.GetBillingResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetBillingTokenResponse;
import net.galvilin.clear.AndroidRestClient.Models.PaymentInformation;
import net.galvilin.clear.AndroidRestClient.Models.PaymentResponse;
import net.galvilin.clear.AndroidRestClient.Models.UpdateBillingResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserBilling;
import net.galvilin.clear.AndroidRestClient.Models.UserPaymentMethod;
import net.galvilin.clear.AndroidRestClient.Models.UserPlanData;

/**
 * The activity is its own Braintree nonce and error listener, so the fragment created from
 * thisActivity in GetClientToken reports back through onPaymentMethodNonceCreated and onError.
 */
public class BillingActivity extends uActivity implements PaymentMethodNonceCreatedListener, BraintreeErrorListener {

    /**
     * Holds the nonce from the last card tokenization. It is written in
     * onPaymentMethodNonceCreated just before makePayment starts, and makePayment reads it in
     * doInBackground when there is no stored card.
     */
    public static String nonce = "";


    /**
     * Set to the application context in onCreate, and set again by the SpinnerFontAdapter
     * constructor to the context passed to it. Used for the plan redirect and a toast.
     */
    static Context context;
    private String TAG = "BillingActivity";
    /**
     * Set in onCreate and used as the owner for toasts, the delete confirmation dialog and
     * BraintreeFragment.newInstance.
     */
    static Activity thisActivity;

    /**
     * A full-width dialog anchored to the bottom of the screen. Its save, cancel and close
     * controls are wired in putListenersToUIComponents.
     */
    Dialog saveDataDialog;
    Toolbar toolbar;
    RelativeLayout toolbarBackBtn;
    TextView toolbartitle, toolbarUsernameTV;
    private float menuX = 0;

    ProgressBar loading;

    public EditText first_name, last_name, card_nr, card_cvc, adr1, adr2, card_city, card_post_code, state, phone;
    public TextView regularMonthlySubscription, total;
    public Spinner month, Year, Country;

    /**
     * Read in inicialiseUIComponents and by the submit button. An empty plan makes submit redirect
     * to PlansActivity, and a non-empty one is sent as the plan name in makePayment.
     */
    public static String choosenPlan = "";
    /**
     * Shown as the price when a plan is already chosen. For example, 9.99 is shown as "USD 9.99"
     * in both price labels.
     */
    public static Double subscriptionPrice = 0.0;

    Button saveBtn,cancelBtn, submitBrainTreeBtn;
    ImageView closeDialog;

    /**
     * The billing record from the server. It is an empty UserBilling when the server answers with
     * error code 2. After a successful updateUserBilling it is replaced by the saved record, and
     * haveChangedData compares the form against it.
     */
    UserBilling currentBilling;


    RelativeLayout cc_detail,cc_detail_masked;
    TextView cc_masked_number;
    ImageView cc_delete;

    boolean isSaveDialogOpen;


    /**
     * Each of the two startup loads sets its own flag. The form is filled and shown only once both
     * are true, which is checked after each load.
     */
    boolean getBillingFinished;
    boolean getCountryListFinished;

    /**
     * The stored credit-card method picked by displayPaymentMethodDetails. While it is set, submit
     * skips card tokenization and charges its identifier. It is reset to null when the stored
     * methods are cleared.
     */
    UserPaymentMethod defaultPaymentMethod;


    /**
     * BrainTree
     */

    private String token;

    /**
     * Created once and refilled from the form on each submit or save. The same builder is passed
     * to Card.tokenize once the client token arrives.
     */
    CardBuilder cardBuilder;

    /**
     * Created from the client token in GetClientToken and bound to thisActivity, so Braintree
     * callbacks reach this activity.
     */
    BraintreeFragment mBraintreeFragment;


    /**
     * Index 0 is a placeholder entry, so spinner positions match list indices one to one. Position
     * 0 therefore means no country is chosen, which isdataValid rejects.
     */
    List<Country> CountryList;

    /**
     * Payment methods from the last successful load. Set to null after a delete so that
     * displayPaymentMethodDetails switches back to the card entry form.
     */
    List<UserPaymentMethod> mPaymentMethods;

    /**
     * Starts with no token and both load flags false. Every flag must begin false, because the
     * form is revealed only after both loads report in.
     */
    public BillingActivity()
    {
        token = "";
        cardBuilder = new CardBuilder();
        isSaveDialogOpen = false;
        getBillingFinished = false;
        getCountryListFinished = false;
    }




    /**
     * Sets up the views and listeners and hides the content behind the progress bar. It then
     * starts the billing and country loads, whose results reveal the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        context = getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar); // this method sets the content of toolbar to be the support actionbar
        thisActivity = this;

        // This object is the request body that ChangeYourPlan posts.
        currentInformation = new PaymentInformation();

        inicialiseUIComponents();




        // Must run after inicialiseUIComponents, because the listeners are attached to views found
        // there and those fields are null before it.
        putListenersToUIComponents();






        // The content stays hidden until both loads have finished. The last one to finish fades it
        // in.
        drawerlayout.setVisibility(RelativeLayout.GONE);
        loading.setVisibility(RelativeLayout.VISIBLE);

        // Both loads are started together. Each completion checks both flags, so the form is only
        // shown once billing data and countries are both available.
        new getUserBilling().execute();
        new getCountryList().execute();

    }



    /**
     * Closes the navigation drawer one second after the activity is paused, so the drawer is
     * closed when the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                drawerlayout.closeDrawers();
            }
        }, 1000);
    }

    /**
     * Looks up the toolbar, the side menu, the billing form views and the save dialog. It also
     * sets the toolbar title, the profile picture and the status border, and fills in the
     * subscription price.
     */
    private void inicialiseUIComponents() {
        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
        toolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);

        // Shifts the menu button along the x-axis by a dimension resource, added to its current
        // translation.
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX()+ getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));

        toolbartitle.setText("Billing");


        userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
        profilePicture = (ImageView) findViewById(R.id.profile_photo);
        // The profile picture is cropped with a size argument of 200 before it is shown in the
        // menu header.
        Bitmap profilePictureBitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(),200);
        profilePicture.setImageBitmap(profilePictureBitmap);

        profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);

        // Picks the border drawable that matches the stored status text. Any other status,
        // including a missing one, keeps the layout's default background.
        switch (shp.getString("status_name","")) {
            case "Available":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_available));
                break;
            case "Away":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_away));
                break;
            case "Busy":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_busy));
                break;
            default:
                break;
        }




        inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount);
        settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);


        // The menu header shows "first last" from the preferences. A missing status shows "Error".
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));


        loading = (ProgressBar) findViewById(R.id.loading);

        first_name = (EditText) findViewById(R.id.first_name);
        last_name = (EditText) findViewById(R.id.last_name);
        card_nr = (EditText) findViewById(R.id.card_nr);
        card_cvc = (EditText) findViewById(R.id.card_cvc);
        adr1 = (EditText) findViewById(R.id.adr1);
        adr2 = (EditText) findViewById(R.id.adr2);
        card_city = (EditText) findViewById(R.id.card_city);
        card_post_code = (EditText) findViewById(R.id.card_post_code);
        state = (EditText) findViewById(R.id.state);
        phone = (EditText) findViewById(R.id.phone);

        regularMonthlySubscription = (TextView) findViewById(R.id.regularMonthlySubscription);
        total = (TextView) findViewById(R.id.total);



        month = (Spinner) findViewById(R.id.month);
        Year = (Spinner) findViewById(R.id.Year);
        Country = (Spinner) findViewById(R.id.Country);


        cc_detail_masked = (RelativeLayout) findViewById(R.id.cc_detail_masked);
        cc_detail = (RelativeLayout) findViewById(R.id.cc_detail);
        cc_masked_number = (TextView) findViewById(R.id.cc_masked_number);
        cc_delete = (ImageView) findViewById(R.id.cc_delete);


        // Save dialog elements
        saveDataDialog = new Dialog(this, R.style.UpAndDownDialogSlideAnim);
        saveDataDialog.setContentView(R.layout.dialog_save_billing);

        // The width, gravity and dim amount are set directly on the window's attributes object,
        // giving a full-width dialog at the bottom of the screen over a 60% dimmed backdrop.
        saveDataDialog.getWindow().getAttributes().width =  WindowManager.LayoutParams.MATCH_PARENT;
        saveDataDialog.getWindow().getAttributes().gravity =  Gravity.BOTTOM;

        saveDataDialog.getWindow().getAttributes().dimAmount = 0.6f;


        closeDialog = (ImageView) saveDataDialog.findViewById(R.id.CloseDialog);
        saveBtn = (Button) saveDataDialog.findViewById(R.id.SaveBtn);
        cancelBtn = (Button) saveDataDialog.findViewById(R.id.CancelBtn);



        submitBrainTreeBtn = (Button) findViewById(R.id.submitBrainTreeBtn);



        // With a plan already chosen, both labels show its price straight away. Otherwise the
        // user's current plan price is fetched from the server.
        if(choosenPlan!="")
        {
              regularMonthlySubscription.setText("USD " + subscriptionPrice);
              total.setText("USD " + subscriptionPrice);
        }
        else
        {
            new GetUserCurrentPlan().execute();
        }


    }

    /**
     * Wires the toolbar back button, the submit button, the save dialog buttons and the
     * stored-card delete icon, after the base class wires the shared menu.
     */
    @Override
    protected void putListenersToUIComponents() {


        super.putListenersToUIComponents();

        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        submitBrainTreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {




                // Without a plan there is nothing to charge, so the user is told and sent to
                // PlansActivity instead.
                if ((choosenPlan==null || choosenPlan.isEmpty()))
                {
                    Toast.makeText(thisActivity, "You need to select a plan first", Toast.LENGTH_SHORT).show();
                    uUtilities.sendToActivity(null, context, thisActivity, PlansActivity.class);
                }
                else
                {
                    // The form is hidden while the request runs. onError and a failed makePayment
                    // bring it back.
                    loading.setVisibility(RelativeLayout.VISIBLE);
                    drawerlayout.setVisibility(RelativeLayout.INVISIBLE);

                    // This indexes CountryList with the spinner position, so it relies on the
                    // country list having loaded.
                    Log.d(TAG," country  = "+CountryList.get(Country.getSelectedItemPosition()).getName());

                    // No stored card means the typed card must first be tokenized. The client
                    // token request runs first, and its result starts Card.tokenize. With a stored
                    // card, the payment is made at once with that card's identifier.
                    if(defaultPaymentMethod == null)
                    {
                        cardBuilder.cardNumber(card_nr.getText().toString());
                        cardBuilder.cvv(card_cvc.getText().toString());
                        // The spinner position itself is sent as the month, so position 3 is sent
                        // as "3". The year uses the selected item's text instead.
                        cardBuilder.expirationMonth(String.valueOf(month.getSelectedItemPosition()));
                        cardBuilder.expirationYear(Year.getSelectedItem().toString());
                        cardBuilder.postalCode(card_post_code.getText().toString());
                        // The country name comes from the CountryList entry at the spinner's
                        // position. This works because the adapter is built over the same list in
                        // the same order.
                        cardBuilder.countryName(CountryList.get(Country.getSelectedItemPosition()).getName());

                        cardBuilder.firstName(first_name.getText().toString());
                        cardBuilder.lastName(last_name.getText().toString());
                        cardBuilder.streetAddress(adr1.getText().toString());



                        new GetClientToken().execute();
                    }
                    else
                    {
                        new makePayment().execute();
                    }

                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no stored card, fills the builder the same way submit does and
                // requests a client token. Unlike submit, this path does not check for a chosen
                // plan and takes countryName from the state field.
                if(defaultPaymentMethod == null)
                {
                    cardBuilder.cardNumber(card_nr.getText().toString());
                    cardBuilder.cvv(card_cvc.getText().toString());
                    cardBuilder.expirationMonth(String.valueOf(month.getSelectedItemPosition()));
                    cardBuilder.expirationYear(Year.getSelectedItem().toString());
                    cardBuilder.postalCode(card_post_code.getText().toString());
                    cardBuilder.countryName(state.getText().toString());

                    cardBuilder.firstName(first_name.getText().toString());
                    cardBuilder.lastName(last_name.getText().toString());
                    cardBuilder.streetAddress(adr1.getText().toString());
                    new GetClientToken().execute();
                }
            }
        });

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        // Asks for confirmation before removing the stored card. Confirming starts
        // deletePaymentMethod with that card's identifier, and cancelling only dismisses the
        // dialog.
        cc_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // create an alert builder


                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setMessage("This will cancel your subscription also !! ")
                        .setTitle(" Confirm Delete ?");


                // Add the buttons
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User confirmed the delete

                        if(defaultPaymentMethod !=null)
                        {
                            // The identifier travels as the task's first parameter and becomes the
                            // last segment of the delete path.
                            new deletePaymentMethod().execute(defaultPaymentMethod.getPaymentMethodIdentifier());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog

                        dialog.dismiss();

                    }
                });

                // Create the AlertDialog
                AlertDialog dlg = builder.create();
                dlg.show();



            }
        });
    }

    /**
     * Attaches the country adapter and copies currentBilling into the form fields. It is called
     * once both loads are done, because the adapter reads CountryList.
     */
    public void initializeBillingElements()
    {
        SpinnerFontAdapter spinner_faa = new SpinnerFontAdapter(getApplicationContext());

        Country.setAdapter(spinner_faa);


        if(currentBilling!=null)
        {
            first_name.setText(currentBilling.getCreditCardFirstName());
            last_name.setText(currentBilling.getCreditCardLastName());

            adr1.setText(currentBilling.getAddressOne());
            adr2.setText(currentBilling.getAddressTwo());
            card_city.setText(currentBilling.getCity());
            card_post_code.setText(currentBilling.getPostalCode());
            state.setText(currentBilling.getStateOrProvince());
            phone.setText(currentBilling.getPhoneNumber());

            // The stored country id is used directly as the spinner position. With the placeholder
            // at index 0, id 5 selects CountryList entry 5.
            Country.setSelection(currentBilling.getCountryId());


        }
    }

    /**
     * Returns true when any of the eight name, address, city, postal code, state or phone fields
     * differs from currentBilling. Card number, CVC, expiry and country are not compared, and
     * currentBilling must be non-null. For example, changing only the phone number returns true.
     */
    private boolean haveChangedData()
    {
        return ! (  (first_name .getText().toString().equals(currentBilling.getCreditCardFirstName()  ))    &&
                (last_name .getText().toString().equals(currentBilling.getCreditCardLastName()   ))      &&
                (adr1 .getText().toString().equals(currentBilling.getAddressOne())     )                  &&
                (adr2 .getText().toString().equals(currentBilling.getAddressTwo() )   )                   &&
                (card_city .getText().toString().equals(currentBilling.getCity() )    )                   &&
                (card_post_code .getText().toString().equals(currentBilling.getPostalCode() )         ) &&
                (state.getText().toString().equals(currentBilling.getStateOrProvince() ) )        &&
                (phone.getText().toString().equals(currentBilling.getPhoneNumber() )));



    }

    /**
     * Returns true only when every rule holds: first name, last name and first address line have
     * at least 2 characters, the card number has exactly 16 characters, the CVC has exactly 3, and
     * no spinner is on its placeholder position 0. For example, a 15-digit card number or the
     * "Country" placeholder makes it false.
     */
    private boolean isdataValid()
    {
        return !(first_name.getText().toString().length()<2)                 &&
                !(last_name.getText().toString().length()<2)                 &&
                (card_nr.getText().toString().length()==16)                  &&
                (card_cvc.getText().toString().length()==3)                  &&
                !(adr1.getText().toString().length()<2)                      &&
                !(month.getSelectedItemPosition()==0)                        &&
                !(Year.getSelectedItemPosition()==0)                         &&
                !(Country.getSelectedItemPosition()==0) ;


    }

    /**
     * Braintree reports tokenization failures here. For a response error, the messages nested
     * under the first field error are joined and shown. Whatever the error type, the form is faded
     * back in.
     */
    @Override
    public void onError(Exception error) {
        if (error instanceof ErrorWithResponse) {
            ErrorWithResponse errorResponse = (ErrorWithResponse) error;

            Log.d(TAG," >>>>> BT Error " + error.getMessage()+ " "+ errorResponse.getErrorResponse()+ " "+errorResponse.describeContents());
            List<BraintreeError> fieldErrors = errorResponse.getFieldErrors();
            // Only the first top-level field error is read. Each nested message is appended with a
            // trailing newline, so two messages show on two lines of the toast.
            BraintreeError first = fieldErrors.get(0);

            List<BraintreeError> nestedErrors = first.getFieldErrors();
            StringBuffer sb = new StringBuffer();
            for(BraintreeError err : nestedErrors)
            {
                sb.append(err.getMessage() + "\n");
            }
            Toast.makeText(thisActivity, "Error : " + sb, Toast.LENGTH_LONG).show();
        }
        // The form is faded back in so the user can correct the card details and retry.
        loading.setVisibility(RelativeLayout.GONE);
        drawerlayout.setAlpha(0f);
        drawerlayout.setVisibility(RelativeLayout.VISIBLE);
        drawerlayout.animate().alpha(1.0f);
    }


    /**
     * The nonce is stored in the static field before makePayment starts, because that task reads
     * it in doInBackground. The billing save is started alongside the payment and does not wait
     * for the payment's result.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {

        nonce = paymentMethodNonce.getNonce();

        new makePayment().execute();
        new updateUserBilling().execute();

    }

    /**
     * Chooses between the masked stored-card view and the card entry form, based on
     * mPaymentMethods. It then marks billing as loaded and reveals the form if the countries are
     * ready too.
     */
    private void displayPaymentMethodDetails() {

        if(mPaymentMethods!=null && mPaymentMethods.size()>0)
        {
           // only the first payment method is considered
           for (UserPaymentMethod userPaymentMethod : mPaymentMethods) {
                // A matching entry is shown as six asterisks before its identifier, so "1234" is
                // displayed as "******1234". It also becomes the card that submit will charge.
                if (userPaymentMethod.getPaymentMethod().equalsIgnoreCase("Credit Card")) {
                    String cc_last4 = userPaymentMethod.getPaymentMethodIdentifier();

                    cc_detail.setVisibility(RelativeLayout.GONE);
                    cc_detail_masked.setVisibility(RelativeLayout.VISIBLE);
                    cc_masked_number.setText("******" + cc_last4);
                    defaultPaymentMethod = userPaymentMethod;
                }
                break;
            }
        }
        else
        {
            // A null or empty list shows the entry form and clears the stored card, so the next
            // submit goes through tokenization.
            cc_detail_masked.setVisibility(RelativeLayout.GONE);
            cc_detail.setVisibility(RelativeLayout.VISIBLE);
            defaultPaymentMethod = null;
        }

        // The billing flag is set here, and not in getUserBilling, for users with a billing
        // record, because their load ends only after the payment methods arrive.
        getBillingFinished = true;
        if(getBillingFinished && getCountryListFinished )
        {
            initializeBillingElements();
            loading.setVisibility(RelativeLayout.GONE);
            drawerlayout.setAlpha(0f);
            drawerlayout.setVisibility(RelativeLayout.VISIBLE);
            drawerlayout.animate().alpha(1.0f);
        }
    }


    /**
     * Deletes one stored payment method on the server. On success it clears the local list and
     * redraws, which brings back the card entry form. On failure it shows an error toast and hides
     * the progress bar.
     */
    private class deletePaymentMethod extends AsyncTask<String, Void, String>
    {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
            loading.setVisibility(RelativeLayout.VISIBLE);
            drawerlayout.setVisibility(RelativeLayout.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... param) {


            String paymentmethodId = param[0];
            // The path is /billing/{username}/paymentMethod/{id}. A missing username preference
            // gives an empty segment.
            clearHttpResponse = api.delete("/billing/" + shp.getString("username", "")+"/paymentMethod/"+paymentmethodId,null   ,ClearHttpResponse.class  );
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Success requires no client-side error code and an HTTP 200 response. Anything else
            // counts as a failed delete.
            if(clearHttpResponse.getErrorCode()==0 && clearHttpResponse.getResponseCode()==200  )
            {

                mPaymentMethods = null;
                displayPaymentMethodDetails();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error deleting card ", Toast.LENGTH_SHORT).show();
                loading.setVisibility(RelativeLayout.GONE);
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Loads the user's stored payment methods after a billing record is found, then hands them to
     * displayPaymentMethodDetails. On failure it only shows and logs the error codes, so the form
     * stays hidden.
     */
    private class getUserPaymentMethods extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponseList clearHttpResponseList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }
        @Override
        protected String doInBackground(Void... params) {
            // Gson needs a TypeToken to keep the List<UserPaymentMethod> element type, which
            // erasure would otherwise drop.
            Type listType = new TypeToken<List<UserPaymentMethod>>() {}.getType();

            clearHttpResponseList = api.getList("/billing/" + shp.getString("username", "")+"/paymentMethod",null   ,listType  );
            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            if(clearHttpResponseList.getErrorCode() == 0 && clearHttpResponseList.getResponseCode()  == 200)
            {
                mPaymentMethods = new ArrayList<>();
                mPaymentMethods.addAll((ArrayList<UserPaymentMethod>) clearHttpResponseList.getContent());
                displayPaymentMethodDetails();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error retriving user payment method details = " +clearHttpResponseList.getErrorCode()+" res"+clearHttpResponseList.getResponseCode()+ " eermsg="+ clearHttpResponseList.getErrorMessage(), Toast.LENGTH_SHORT).show();
                Log.e("debug","getUserPaymentMethods err=" +clearHttpResponseList.getErrorCode()+" res"+clearHttpResponseList.getResponseCode()+ " eermsg="+ clearHttpResponseList.getErrorMessage());
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Built in onCreate and read only by ChangeYourPlan as its request body.
     */
    PaymentInformation currentInformation;

    /**
     * Subscribes the user to choosenPlan. A new card is charged by POSTing the nonce to
     * /billing/{username}/payment. A stored card is charged by PUTting its identifier to
     * /plans/{username}/change. On success it saves the returned plan name and closes the
     * activity.
     */
    private class makePayment extends AsyncTask<Void, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(Void... param) {


            PaymentInformation paymentInformation = new PaymentInformation();
            paymentInformation.setPlanName(choosenPlan);

            if(defaultPaymentMethod == null)
            {
                paymentInformation.setNonce(nonce);
                clearHttpResponse = api.post("/billing/" + shp.getString("username", "") + "/payment", paymentInformation, null, PaymentResponse.class);
            }
            else
            {
                paymentInformation.setPaymentMethodIdentifier(defaultPaymentMethod.getPaymentMethodIdentifier());
                clearHttpResponse = api.put("/plans/" + shp.getString("username", "")+"/change",paymentInformation   , null, PaymentResponse.class  );
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The body cast is evaluated only after the transport checks pass, because &&
            // short-circuits. A payment counts as successful only if the body's own error code is
            // also 0.
            if(clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode()  == 200
                    && ((PaymentResponse) clearHttpResponse.getContent()).getErrorCode() == 0)
            {
                PaymentResponse paymentResponse = (PaymentResponse) clearHttpResponse.getContent();


                Toast.makeText(thisActivity, "Subscription successful", Toast.LENGTH_SHORT).show();


                shpeditor.putString("PlanName", paymentResponse.getPlanName());
                // commit writes the plan name synchronously, before finish ends the activity.
                shpeditor.commit();
                finish();
            }
            else
            {
                // On failure the form fades back in, so the user can check the card details and
                // retry.
                loading.setVisibility(RelativeLayout.GONE);
                drawerlayout.setAlpha(0f);
                drawerlayout.setVisibility(RelativeLayout.VISIBLE);
                drawerlayout.animate().alpha(1.0f);
                Toast.makeText(thisActivity, "Error processing data - please check your card details", Toast.LENGTH_LONG).show();
            }



        }
    }

    /**
     * Fetches the user's current plan and shows its price in both labels. For example, a plan
     * price of 5.0 is shown as "USD 5.0". A failed or empty response leaves the labels unchanged.
     */
    private class GetUserCurrentPlan extends AsyncTask<Void, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(Void... param) {


            clearHttpResponse = api.get("/plans/" + shp.getString("username", "")+"/current", null, UserPlanData.class);

            return  null;

        }

        @Override
        protected void onPostExecute(String result) {

            if(clearHttpResponse.getErrorCode() == 0  && clearHttpResponse.getResponseCode() == 200)
            {
            UserPlanData userPlanData = (UserPlanData) clearHttpResponse.getContent();
            if(userPlanData!=null)
            {
                regularMonthlySubscription.setText("USD " + userPlanData.getPlanPrice());
                total.setText("USD " + userPlanData.getPlanPrice());
            }

            }



        }
    }

    /**
     * Fetches a Braintree client token from /billing/token and builds the Braintree fragment from
     * it. It then either tokenizes the card in cardBuilder or, when a stored card is set, starts
     * makePayment.
     */
    private class GetClientToken extends AsyncTask<Void, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(Void... param)
        {

            clearHttpResponse = api.get("/billing/token", null, GetBillingTokenResponse.class);

            return null;
        }

        @Override
        @SuppressLint("ShowToast")
        protected void onPostExecute(String result) {
            if(clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode()  == 200)
            {
                GetBillingTokenResponse response = (GetBillingTokenResponse) clearHttpResponse.getContent();
                // Error code 1 in the body means the server has no such user, and in that case no
                // fragment is created.
                if(response.getErrorCode()  == 1)
                {
                    Toast.makeText(context,"The user does not exist!",Toast.LENGTH_SHORT);
                }
                else
                {
                    token = response.getToken();

                    try {
                        // newInstance can throw for a token it cannot use. The exception is only
                        // logged.
                        mBraintreeFragment = BraintreeFragment.newInstance(thisActivity, token);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG,"Error initializing BT ",ex);
                    }



                    if(defaultPaymentMethod == null)
                        Card.tokenize(mBraintreeFragment, cardBuilder);
                    else
                        new makePayment().execute();

                }
            }
        }
    }

    /**
     * Posts currentInformation to /plan/{username} and maps the body's error code to a user
     * message. Codes 0 to 10 each have a message, and any other code shows nothing.
     */
    private class ChangeYourPlan extends AsyncTask<String,String,String>
    {
        ClearHttpResponse clearHttpResponse;
        PaymentResponse paymentResponse;
        ClearRestAPI restApi;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            clearHttpResponse = restApi.post("/plan/" + shp.getString("username", ""),currentInformation,null,PaymentResponse.class);


            return  null;
        }

        @Override
        protected void onPostExecute(String result)
        {

            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                paymentResponse = (PaymentResponse) clearHttpResponse.getContent();

                switch(paymentResponse.getErrorCode())
                {
                    case 0:
                        Toast.makeText(getApplicationContext(),"DONE",Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(),"The request was not completed because this user does not exists.",Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(getApplicationContext(),"The request was not completed because the user's plan is invalid.",Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(getApplicationContext(),"The request was not completed because the new plan is the same as the actual plan.",Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        Toast.makeText(getApplicationContext(),"The request was not completed you have inserted an invalid billing information.",Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                    case 8:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        Toast.makeText(getApplicationContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                        break;
                }


            }



            super.onPostExecute(result);
        }
    }
    /**
     * Saves the form's billing fields to the server with a PUT to /billing/{username}/billing. On
     * success it replaces currentBilling with the record returned; on failure it only logs.
     */
    private class updateUserBilling extends AsyncTask<Integer, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        int isBack;
        UserBilling userBilling;

        @Override
        protected void onPreExecute() {

            // The form is read in onPreExecute because that runs on the UI thread. doInBackground
            // runs on a worker thread, where the views must not be read.
            userBilling = new UserBilling();
            userBilling.setId(0L);
            userBilling.setUserName(shp.getString("username", "error"));
            userBilling.setCreditCardFirstName(first_name.getText().toString());
            userBilling.setCreditCardLastName(last_name.getText().toString());
            userBilling.setAddressOne(adr1.getText().toString());
            userBilling.setAddressTwo(adr2.getText().toString());
            userBilling.setCity(card_city.getText().toString());
            userBilling.setPostalCode(card_post_code.getText().toString());
            userBilling.setStateOrProvince(state.getText().toString());
            userBilling.setPhoneNumber(phone.getText().toString());
            // Country id and name both come from the CountryList entry at the spinner position. At
            // position 0 these are the placeholder's values.
            userBilling.setCountryId(CountryList.get(Country.getSelectedItemPosition()).getId() );
            userBilling.setCountryName((CountryList.get(Country.getSelectedItemPosition()).getName() ) );

            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            clearHttpResponse = api.put("/billing/" + shp.getString("username", "error") + "/billing", userBilling,null, UpdateBillingResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            UpdateBillingResponse updateBillingResponse = new UpdateBillingResponse();
            boolean savedSuccessful = false;
            Log.d(TAG, clearHttpResponse.getErrorMessage());

            // currentBilling is replaced only when the transport succeeds, the body is present and
            // its error code is 0.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {

                updateBillingResponse = (UpdateBillingResponse) clearHttpResponse.getContent();
                if ((updateBillingResponse != null) && (updateBillingResponse.getErrorCode() == 0)) {
                    currentBilling = updateBillingResponse.getBilling();
                    savedSuccessful = true;
                }
            }
            if(!savedSuccessful)
            {
                Log.e(TAG, "Error saving User billing data");
            }
            super.onPostExecute(result);
        }



    }



    /**
     * Spinner adapter over CountryList that draws each country name in the Quicksand font. getItem
     * returns the position, and getItemId returns the country's id, so position 0 gives the
     * placeholder's id, -1.
     */
    private class SpinnerFontAdapter extends BaseAdapter {


        /**
         * The font is loaded from the app's assets once for each adapter instance and reused for
         * every row.
         */
        private Typeface QuickSand_Regular = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Regular.otf");
        private LayoutInflater inflater;

        public SpinnerFontAdapter(Context cntx) {


            context = cntx;


            inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return CountryList.size();
        }


        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return CountryList.get(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled views are reused, and a row is inflated only when none is given. The font
            // and text are set on every call, because a recycled view may still show another
            // country.
            TextView txt = (TextView) view;
            if (txt == null) {
                txt = (TextView) inflater.inflate(R.layout.spinner_item, null);
                txt.setGravity(Gravity.LEFT);
                txt.setTextColor(Color.BLACK);
            }

            txt.setTypeface(QuickSand_Regular);
            txt.setText(CountryList.get(position).getName());
            return txt;
        }


    }

    /**
     * Fetches the user's billing record from /billing/{username}. Error code 2 means there is no
     * record yet, so an empty one is used and billing is marked loaded. Error code 0 keeps the
     * record and moves on to loading payment methods. A transport failure closes the activity.
     */
    private class getUserBilling extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            clearHttpResponse = api.get("/billing/" + shp.getString("username", "error"), null, GetBillingResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            if(clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode()  == 200)
            {
                GetBillingResponse billingResponse = (GetBillingResponse) clearHttpResponse.getContent();

                if(billingResponse.getErrorCode()==2)
                {
                    currentBilling = new UserBilling();
                    getBillingFinished = true;
                }
                else if (billingResponse.getErrorCode() ==0)
                {
                    currentBilling = billingResponse.getBilling();


                    // Billing is not marked loaded on this path. displayPaymentMethodDetails does
                    // that once the payment methods arrive.
                    new getUserPaymentMethods().execute();



                }
            }
            else
            {
                Log.e("debug","GetBillingResponse err=" +clearHttpResponse.getErrorCode()+" res"+clearHttpResponse.getResponseCode()+ " eermsg="+ clearHttpResponse.getErrorMessage());
                finish();
            }

            super.onPostExecute(result);

            // Whichever load sees both flags true fills the form and fades the content in from
            // fully transparent.
            if(getBillingFinished && getCountryListFinished )
            {
                initializeBillingElements();
                loading.setVisibility(RelativeLayout.GONE);
                drawerlayout.setAlpha(0f);
                drawerlayout.setVisibility(RelativeLayout.VISIBLE);
                drawerlayout.animate().alpha(1.0f);
            }
        }
    }

    /**
     * Fetches the country list from /countries. On success it puts the placeholder first and sets
     * the country flag. On failure it logs and closes the activity, because the form cannot work
     * without countries.
     */
    private class getCountryList extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponseList clearHttpResponseList;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {



            Type listType = new TypeToken<List<Country>>() {}.getType();

            clearHttpResponseList = api.getList("/countries",null   ,listType  );
            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            if(clearHttpResponseList.getErrorCode() == 0 && clearHttpResponseList.getResponseCode()  == 200)
            {
                CountryList = new ArrayList<>();
                // The placeholder sits at index 0 and has id -1. Spinner position 0 therefore
                // stands for no country chosen.
                CountryList.add(new Country(-1,"Country","-1"));
                CountryList.addAll((ArrayList<Country>) clearHttpResponseList.getContent());
                getCountryListFinished = true;
            }
            else
            {
                Log.e("debug","GetCounryListResponse err=" +clearHttpResponseList.getErrorCode()+" res"+clearHttpResponseList.getResponseCode()+ " eermsg="+ clearHttpResponseList.getErrorMessage());
                finish();
            }

            super.onPostExecute(result);

            if(getBillingFinished && getCountryListFinished )
            {
                initializeBillingElements();
                loading.setVisibility(RelativeLayout.GONE);
                drawerlayout.setAlpha(0f);
                drawerlayout.setVisibility(RelativeLayout.VISIBLE);
                drawerlayout.animate().alpha(1.0f);
            }
        }
    }

}
