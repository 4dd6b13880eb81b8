/*
 * Drives the app's sign-in screen: a login form plus four bottom-anchored dialogs for two-step
 * registration, secret-answer verification and password reset. onCreate starts a GCM registration,
 * builds every view and dialog once, wires their listeners and loads the secret-question list that
 * fills both question spinners. Each server call is an AsyncTask that copies form fields in
 * onPreExecute, makes a ClearRestAPI request in doInBackground and reacts on the UI thread in
 * onPostExecute. Registration runs checkUser, then registerUser; recovery runs verifySecretAnswer,
 * which stores a security token in an activity field that resetPassword later sends. A successful
 * login or registration writes the profile to the USER_DATA preferences, seeds uUtilities and
 * SecurityHelper, and replaces this screen with InboxActivity.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pririZa.clear.R;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.CheckUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.ResetPasswordRequest;
import net.galvilin.clear.AndroidRestClient.Models.SecretQuestion;
import net.galvilin.clear.AndroidRestClient.Models.SecurityTokenResponse;
import net.galvilin.clear.AndroidRestClient.Models.User;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;
import net.galvilin.clear.AndroidRestClient.Models.UserLogin;


/**
 * Login entry screen. The view fields below belong to the main form or to one of the dialogs, and
 * the nested AsyncTask classes are inner classes, so they read and update these fields directly
 * from onPreExecute and onPostExecute.
 */
public class HomeActivity extends Activity {

    /**
     * Log tag used by the password-recovery tasks; it holds the simple class name.
     */
    private String TAG = HomeActivity.class.getSimpleName();

    /**
     * Reader for the USER_DATA preferences file; it supplies the remembered username and the
     * stored GCM registration id that is sent as device id.
     */
    SharedPreferences shp;
    /**
     * One editor shared by storeLoginUserInSharedPrefs and the GCM task; each of them calls commit
     * right after its own puts.
     */
    SharedPreferences.Editor shpeditor;
    /**
     * Name of the preferences file that onCreate opens in private mode.
     */
    private String LogedUserInfo = "USER_DATA";

    Context applicationContext;
    /**
     * Pool obtained from uUtilities; every REST task except the GCM registration is started on it
     * with executeOnExecutor.
     */
    ThreadPoolExecutor executor;
    TextView logoTxt;
    Button loginBtn, newUserBtn, forgotPasswordBtn;
    EditText usernameET, passwordET;
    /**
     * Set by verifySecretAnswer and read by resetPassword; it stays null until a verification
     * succeeds and is not cleared in this class after a reset.
     */
    String securityToken = null;

    //  ///////////// *GCM * /////////////
    private static String GCMProjectId = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Created lazily by registerToGcm the first time it runs.
     */
    GoogleCloudMessaging gcmObj;
    /**
     * Registration id returned by GCM; it is written from the background thread and also saved
     * under GCM_Registered_id.
     */
    String regId;
    NotificationManager mNotificationManager;


    //  ////////////* REGISTER DIALOG COMPONENTS */////////////////
    Dialog registerDialog, registerFinalStepDialog, forgotPasswordDialog, resetPasswordDialog;
    ImageView registerDialogXIV, registerFinalStepDialogDialogXIV, forgotPasswordDialogXIV;
    TextView registerDialogTitle, registerFinalStepDialogTittle, forgotPasswordDialogTittle;

    //  **  DIALOG REGISTER ***
    EditText registerDialogFirstnameET, registerDialogLastnameET, registerDialogUsernameET, registerDialogPasswordET, registerDialogRetyprePasswordET;
    Button registerDialogNextBtn;
    //  **  DIALOG FINAL STEP **
    EditText registerFinalStepDialogEmailAdressET, registerFinalStepDialogQuestionAnswerET;
    Spinner registerFinalStepDialogSelectQuestionSpinner;
    Button registerFinalStepDoneBtn;
    //  ******* END ******* //

    //  ** DIALOG FORGOT PASSWORD **
    EditText forgotPasswordDialogUsernameET, forgotPasswordDialogQuestionAnswerET;
    Spinner forgotPasswordDialogSecretQuestionSpinner;
    Button forgotPasswordDialogResetPasswordBtn;

    EditText etResetPasswordUsername, etResetPassword, etResetConfirmPassword;
    ImageView ivResetPasswordClose;
    TextView tvResetPasswordTitle;
    Button btnResetPassword;


    //  ////////////* END *////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);





        // The context and preferences must be ready before registerToGcm, whose background thread
        // writes through shpeditor, and before initialiseUIComponents, which prefills the username
        // from shp.
        applicationContext = getApplicationContext();
        shp = getSharedPreferences(LogedUserInfo, MODE_PRIVATE);
        // getSharedPreferences returns the same preferences object for the same name, so values
        // committed through this editor are visible through shp.
        shpeditor = getSharedPreferences(LogedUserInfo, MODE_PRIVATE).edit();
        executor = uUtilities.getPoolExecutor();


        // Started with execute, so it runs on the default AsyncTask executor rather than the pool.
        // Login and registration read the id it stores and send an empty device id if they run
        // before it finishes.
        new registerToGcm().execute();

        // Views and dialogs must exist before listeners are attached, so initialiseUIComponents
        // has to run first.
        initialiseUIComponents();
        putListenersToUIComponents();


        // Close the inbox if it is still open
        try {
            // InboxFragment.thisActivity is a static reference; finishing it closes any inbox
            // screen still alive when this screen is created. Any exception is only logged.
            if (InboxFragment.thisActivity != null)
                InboxFragment.thisActivity.finish();

        } catch (Exception e) {
            Log.v("Clear", e.toString());
        }
    }

    //  ///////////// *GCM * /////////////
    // check if google playservices is installed in the device
    private boolean checkPlayServices() {
        // Returns true only when Play services reports SUCCESS. A user-recoverable problem shows
        // the resolution dialog; any other problem shows a toast and finishes this activity. Both
        // failure paths return false.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(applicationContext,
                        "This device doesn't support Play services, App will not work normally",
                        Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        } else {
            Toast.makeText(applicationContext,
                    "This device supports Play services, App will work normally",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }
    /* ## END ## */

    //  ////////////* INITIALISE UI COMPONENTS *////////////
    private void initialiseUIComponents() {
        // Both fonts are loaded from assets once here and applied to every label, field and button
        // below, including those inside the dialogs.
        Typeface QuickSand_Bold = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Bold.otf");
        Typeface QuickSand_Regular = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Regular.otf");

        //HOME ACTIVITY UI
        logoTxt = (TextView) findViewById(R.id.CLEARLOGO);
        usernameET = (EditText) findViewById(R.id.usernameET);
        // Prefills the last username saved by storeLoginUserInSharedPrefs; the default leaves the
        // field empty on first run.
        usernameET.setText(shp.getString("username", ""));
        passwordET = (EditText) findViewById(R.id.passwordET);
        // The password field is always emptied when the screen is built.
        passwordET.setText("");
        loginBtn = (Button) findViewById(R.id.loginBtn);
        newUserBtn = (Button) findViewById(R.id.newUserBtn);
        forgotPasswordBtn = (Button) findViewById(R.id.forgotPasswordBtn);

        logoTxt.setTypeface(QuickSand_Regular);
        usernameET.setTypeface(QuickSand_Regular);
        passwordET.setTypeface(QuickSand_Regular);
        loginBtn.setTypeface(QuickSand_Bold);
        newUserBtn.setTypeface(QuickSand_Bold);
        forgotPasswordBtn.setTypeface(QuickSand_Bold);

        //DIALOGS UI
        registerDialog = new Dialog(HomeActivity.this, R.style.UpAndDownDialogSlideAnim);
        // Each dialog is built once with its layout and then reused. cancel only hides a dialog,
        // so typed text survives between openings, and later tasks can still read fields of a
        // cancelled dialog.
        registerDialog.setContentView(R.layout.dialog_register);
        registerFinalStepDialog = new Dialog(HomeActivity.this, R.style.UpAndDownDialogSlideAnim);
        registerFinalStepDialog.setContentView(R.layout.dialog_register_final_step);

        forgotPasswordDialog = new Dialog(HomeActivity.this, R.style.UpAndDownDialogSlideAnim);
        forgotPasswordDialog.setContentView(R.layout.dialog_forgot_password);

        resetPasswordDialog = new Dialog(HomeActivity.this, R.style.UpAndDownDialogSlideAnim);
        resetPasswordDialog.setContentView(R.layout.dialog_reset_password);


        // The window attributes are edited in place: full screen width, anchored to the bottom,
        // and no dimming, because FLAG_DIM_BEHIND is masked out. The same three settings are
        // repeated for each dialog.
        registerDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        registerDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        registerDialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        registerFinalStepDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        registerFinalStepDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        registerFinalStepDialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        forgotPasswordDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        forgotPasswordDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        forgotPasswordDialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        resetPasswordDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        resetPasswordDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        resetPasswordDialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        //DIALOG REGISTER
        registerDialogXIV = (ImageView) registerDialog.findViewById(R.id.register_dialog_xIV);
        registerDialogTitle = (TextView) registerDialog.findViewById(R.id.registerTitleTV);
        registerDialogFirstnameET = (EditText) registerDialog.findViewById(R.id.register_dialog_firstnameET);
        registerDialogLastnameET = (EditText) registerDialog.findViewById(R.id.register_dialog_lastnameET);
        registerDialogUsernameET = (EditText) registerDialog.findViewById(R.id.registerUsrNameEditText);
        registerDialogPasswordET = (EditText) registerDialog.findViewById(R.id.registerPasswordEditText);
        registerDialogRetyprePasswordET = (EditText) registerDialog.findViewById(R.id.registerRetypePasswordEditText);
        registerDialogNextBtn = (Button) registerDialog.findViewById(R.id.registerNextBTN);

        registerDialogTitle.setTypeface(QuickSand_Bold);
        registerDialogFirstnameET.setTypeface(QuickSand_Regular);
        registerDialogLastnameET.setTypeface(QuickSand_Regular);
        registerDialogUsernameET.setTypeface(QuickSand_Regular);
        registerDialogPasswordET.setTypeface(QuickSand_Regular);
        registerDialogRetyprePasswordET.setTypeface(QuickSand_Regular);
        registerDialogNextBtn.setTypeface(QuickSand_Bold);
        //DIALOG FINAL STEP
        registerFinalStepDialogDialogXIV = (ImageView) registerFinalStepDialog.findViewById(R.id.register_final_step_x_iconIV);
        registerFinalStepDialogTittle = (TextView) registerFinalStepDialog.findViewById(R.id.final_step_Tv);
        registerFinalStepDialogEmailAdressET = (EditText) registerFinalStepDialog.findViewById(R.id.register_final_step_email_adressET);
        registerFinalStepDialogSelectQuestionSpinner = (Spinner) registerFinalStepDialog.findViewById(R.id.register_final_step_choose_questionSpinner);
        registerFinalStepDialogQuestionAnswerET = (EditText) registerFinalStepDialog.findViewById(R.id.register_final_step_question_answerET);
        registerFinalStepDoneBtn = (Button) registerFinalStepDialog.findViewById(R.id.register_final_step_doneBtn);
        //  ** Get secret questions when initialising UI Components **
        new getSecretQuestions().executeOnExecutor(executor);

        // The secret-question request was started before the forgot-password spinner is assigned
        // below. That works because onPostExecute runs on this UI thread only after this method
        // has returned.
        registerFinalStepDialogTittle.setTypeface(QuickSand_Bold);
        registerFinalStepDialogEmailAdressET.setTypeface(QuickSand_Regular);
        registerFinalStepDialogQuestionAnswerET.setTypeface(QuickSand_Regular);
        registerFinalStepDoneBtn.setTypeface(QuickSand_Bold);
        //FORGOT PASSWORD DIALOG

        forgotPasswordDialogXIV = (ImageView) forgotPasswordDialog.findViewById(R.id.forgot_password_x_iconIV);
        forgotPasswordDialogTittle = (TextView) forgotPasswordDialog.findViewById(R.id.forgot_passwod_Tv);
        forgotPasswordDialogUsernameET = (EditText) forgotPasswordDialog.findViewById(R.id.forgot_password_username_ET);
        forgotPasswordDialogSecretQuestionSpinner = (Spinner) forgotPasswordDialog.findViewById(R.id.forgot_password_select_questionSpinner);
        forgotPasswordDialogQuestionAnswerET = (EditText) forgotPasswordDialog.findViewById(R.id.forgot_password_answer_secret_questionET);
        forgotPasswordDialogResetPasswordBtn = (Button) forgotPasswordDialog.findViewById(R.id.forgot_password_reset_passwordBtn);

        forgotPasswordDialogTittle.setTypeface(QuickSand_Bold);
        forgotPasswordDialogUsernameET.setTypeface(QuickSand_Regular);
        forgotPasswordDialogQuestionAnswerET.setTypeface(QuickSand_Regular);
        forgotPasswordDialogResetPasswordBtn.setTypeface(QuickSand_Bold);

        //RESET PASSWORD
        tvResetPasswordTitle = (TextView) resetPasswordDialog.findViewById(R.id.tvResetPasswordTitle);
        ivResetPasswordClose = (ImageView) resetPasswordDialog.findViewById(R.id.ivResetPasswordClose);
        // verifySecretAnswer fills this field with the verified username, and resetPassword reads
        // the username back from it.
        etResetPasswordUsername = (EditText) resetPasswordDialog.findViewById(R.id.etResetPasswordUsername);
        etResetPassword = (EditText) resetPasswordDialog.findViewById(R.id.etResetPassword);
        etResetConfirmPassword = (EditText) resetPasswordDialog.findViewById(R.id.etResetConfirmPassword);
        btnResetPassword = (Button) resetPasswordDialog.findViewById(R.id.btnResetPassword);

        tvResetPasswordTitle.setTypeface(QuickSand_Bold);
        etResetPasswordUsername.setTypeface(QuickSand_Regular);
        etResetPassword.setTypeface(QuickSand_Regular);
        etResetConfirmPassword.setTypeface(QuickSand_Regular);
        btnResetPassword.setTypeface(QuickSand_Bold);


    }

    /* ## END ## */


    //  ////////////* PUT LISTENERS TO UI COMPONENTS *////////////
    private void putListenersToUIComponents() {
        // The focus listeners below share one pattern: the hint is cleared while the field has
        // focus and the label text comes back once the field loses focus.
        usernameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    usernameET.setHint("");
                else
                    usernameET.setHint("Username");

            }
        });
        passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    passwordET.setHint("");
                else
                    passwordET.setHint("Password");

            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login needs a non-empty username and a password of at least 5 characters. For
                // example, a 4-character password only shows the short-password toast and no
                // request is made.
                if (usernameET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please insert an username", Toast.LENGTH_LONG).show();
                else if (passwordET.getText().toString().length() < 5)
                    Toast.makeText(applicationContext, "You have inserted a very short password", Toast.LENGTH_LONG).show();
                else {
                    UserLogin newloginUser = new UserLogin();
                    newloginUser.setDeviceOs("android");
                    // The device id is the GCM id saved in preferences, or an empty string if
                    // registration has not stored one yet.
                    newloginUser.setDeviceId(shp.getString("GCM_Registered_id", ""));
                    newloginUser.setUserName(usernameET.getText().toString());
                    // The password is passed through SecurityHelper.hash before it is put in the
                    // request, so the UserLogin body carries only the hash.
                    newloginUser.setPassword(SecurityHelper.hash(passwordET.getText().toString()));
                    // Each click creates a new task instance, because an AsyncTask can be executed
                    // only once.
                    new loginUser(newloginUser).executeOnExecutor(executor);
                }

            }
        });
        newUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus from the login fields brings their hints back while the dialog
                // covers them.
                registerDialog.show();
                usernameET.clearFocus();
                passwordET.clearFocus();
            }
        });
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog.show();
                usernameET.clearFocus();
                passwordET.clearFocus();
            }
        });

        //OnCLick listeners for REGISTER DIALOG
        registerDialogXIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.cancel();
            }
        });
        // The register-dialog listeners test the field's own hasFocus() instead of the callback
        // flag; the hint toggles the same way.
        registerDialogFirstnameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerDialogFirstnameET.hasFocus())
                    registerDialogFirstnameET.setHint("");
                else
                    registerDialogFirstnameET.setHint("First name");

            }
        });
        registerDialogLastnameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerDialogLastnameET.hasFocus())
                    registerDialogLastnameET.setHint("");
                else
                    registerDialogLastnameET.setHint("Last name");

            }
        });
        registerDialogUsernameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerDialogUsernameET.hasFocus())
                    registerDialogUsernameET.setHint("");
                else
                    registerDialogUsernameET.setHint("Username");

            }
        });
        registerDialogPasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerDialogPasswordET.hasFocus())
                    registerDialogPasswordET.setHint("");
                else
                    registerDialogPasswordET.setHint("Password");

            }
        });
        registerDialogRetyprePasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerDialogRetyprePasswordET.hasFocus())
                    registerDialogRetyprePasswordET.setHint("");
                else
                    registerDialogRetyprePasswordET.setHint("Retype Password");

            }
        });
        registerDialogNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: each field must be
                // non-empty, the password must equal the retype, and then both must be at least 5
                // characters. Example: "abcd" typed twice passes the match check and reaches the
                // final else, which shows the too-short toast.
                if (registerDialogFirstnameET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please enter your first name", Toast.LENGTH_LONG).show();
                else if (registerDialogLastnameET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please enter your last name", Toast.LENGTH_LONG).show();
                else if (registerDialogUsernameET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please type a username", Toast.LENGTH_LONG).show();
                else if (registerDialogPasswordET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please type a password", Toast.LENGTH_LONG).show();
                else if (registerDialogRetyprePasswordET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please retype your password", Toast.LENGTH_LONG).show();
                else if (!(registerDialogPasswordET.getText().toString().equals(registerDialogRetyprePasswordET.getText().toString())))
                    Toast.makeText(applicationContext, "Passwords do not match", Toast.LENGTH_LONG).show();
                else if ((registerDialogPasswordET.getText().toString().length() >= 5) && (registerDialogRetyprePasswordET.getText().toString().length() >= 5)) {
                    //  ** Check if username exists **
                    new checkUser().executeOnExecutor(executor, registerDialogUsernameET.getText().toString());
                } else
                    Toast.makeText(applicationContext, "Password too short, must be atleast 5 characters long", Toast.LENGTH_LONG).show();
            }
        });

        //Onclick listener for REGISTER FINAL STEP DIALOG
        registerFinalStepDialogDialogXIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerFinalStepDialog.cancel();
            }
        });
        registerFinalStepDialogEmailAdressET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerFinalStepDialogEmailAdressET.hasFocus())
                    registerFinalStepDialogEmailAdressET.setHint("");
                else
                    registerFinalStepDialogEmailAdressET.setHint("Type email address");

            }
        });
        // Selection needs no handling; registerUser reads the selected question id from the
        // spinner when it starts.
        registerFinalStepDialogSelectQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        registerFinalStepDialogQuestionAnswerET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerFinalStepDialogQuestionAnswerET.hasFocus())
                    registerFinalStepDialogQuestionAnswerET.setHint("");
                else
                    registerFinalStepDialogQuestionAnswerET.setHint("Type the answer");

            }
        });

        // The email must be non-empty and, after trimming, must pass isValidEmailAddress; the
        // answer must be non-empty. Only then does registerUser run.
        registerFinalStepDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerFinalStepDialogEmailAdressET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please insert an email", Toast.LENGTH_LONG).show();
                else if (!isValidEmailAddress(registerFinalStepDialogEmailAdressET.getText().toString().trim()))
                    Toast.makeText(applicationContext, "Email address is not valid", Toast.LENGTH_LONG).show();
                else if (registerFinalStepDialogQuestionAnswerET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please answer the question", Toast.LENGTH_LONG).show();
                else
                    new registerUser().executeOnExecutor(executor);

            }
        });

        //Forgot password end dialog
        forgotPasswordDialogXIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog.cancel();
            }
        });
        forgotPasswordDialogUsernameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (forgotPasswordDialogUsernameET.hasFocus())
                    forgotPasswordDialogUsernameET.setHint("");
                else
                    forgotPasswordDialogUsernameET.setHint("Username");

            }
        });
        // verifySecretAnswer reads the chosen question id from this spinner when it starts.
        forgotPasswordDialogSecretQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        forgotPasswordDialogQuestionAnswerET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (forgotPasswordDialogQuestionAnswerET.hasFocus())
                    forgotPasswordDialogQuestionAnswerET.setHint("");
                else
                    forgotPasswordDialogQuestionAnswerET.setHint("Answer of the question");

            }
        });
        // Only the username and the answer are validated here; verifySecretAnswer sends them
        // together with the selected question id.
        forgotPasswordDialogResetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forgotPasswordDialogUsernameET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please enter your user name", Toast.LENGTH_LONG).show();
                else if (forgotPasswordDialogQuestionAnswerET.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please type your answer", Toast.LENGTH_LONG).show();
                else
                    new verifySecretAnswer().executeOnExecutor(executor);

            }
        });

        //RESET PASSWORD
        ivResetPasswordClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPasswordDialog.cancel();
            }
        });

        etResetPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (etResetPassword.hasFocus())
                    etResetPassword.setHint("");
                else
                    etResetPassword.setHint("Password");

            }
        });

        etResetConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (etResetConfirmPassword.hasFocus())
                    etResetConfirmPassword.setHint("");
                else
                    etResetConfirmPassword.setHint("Confirm Password");

            }
        });

        // Same rules as the register step: both entries non-empty and equal, and at least 5
        // characters long. For example, "1234" typed twice reaches the final else.
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etResetPassword.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please type a password", Toast.LENGTH_LONG).show();
                else if (etResetConfirmPassword.getText().toString().length() == 0)
                    Toast.makeText(applicationContext, "Please retype your password", Toast.LENGTH_LONG).show();
                else if (!(etResetPassword.getText().toString().equals(etResetConfirmPassword.getText().toString())))
                    Toast.makeText(applicationContext, "Passwords do not match", Toast.LENGTH_LONG).show();
                else if ((etResetPassword.getText().toString().length() >= 5) && (etResetConfirmPassword.getText().toString().length() >= 5)) {
                    // resetPassword sends the securityToken obtained by the verifySecretAnswer
                    // call that came before it.
                    new resetPassword().executeOnExecutor(executor);
                } else
                    Toast.makeText(applicationContext, "Password too short, must be atleast 5 characters long", Toast.LENGTH_LONG).show();


            }
        });

    }

    //  ////////////* METHODS USED IN HOME ACTIVITY *################
    /*
     * Regular expression to validate the email address entered
     */
    public boolean isValidEmailAddress(String email) {
        Pattern pattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        Matcher mat = pattern.matcher(email);
        return mat.matches();
    }

    /*
     * Store info about the current logged in user to shared preferences
     */

    private void storeLoginUserInSharedPrefs(UserClientData ucd) {
        // Persists the profile, seeds the static helpers, then opens InboxActivity and finishes
        // this screen. Both loginUser and registerUser end here on success.
        Intent intent;

        Log.e("DATA STORED", "user id " + ucd.getId());

        shpeditor.putBoolean("has_user_logged_in", true);
        shpeditor.putString("username", ucd.getUserName());
        shpeditor.putString("first_name", ucd.getFirstName());
        shpeditor.putString("last_name", ucd.getLastName());
        // For object values, String.valueOf writes the text "null" instead of skipping the key, so
        // readers of these entries may get that literal.
        shpeditor.putString("privacy_level_id", String.valueOf(ucd.getPrivacyLevelId()));
        shpeditor.putString("privacy_level_name", String.valueOf(ucd.getPrivacyLevelName()));
        shpeditor.putString("email", String.valueOf(ucd.getEmail()));
        shpeditor.putString("phone", String.valueOf(ucd.getPhone()));
        // When the server sends no VoIP password, sipPassword gets the fixed text in the else
        // branch. uUtilities below still receives the raw value, which may be null.
        if (ucd.getVoipPassword() != null) {
            shpeditor.putString("sipPassword", String.valueOf(ucd.getVoipPassword()));
        } else {
            shpeditor.putString("sipPassword","prove");
        }
        try {
            // Formatting a null join date throws. The catch then shows a toast and the login
            // continues without a join_date entry; the puts made before and after it are kept.
            DateFormat varDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            Date varJoinDate = ucd.getJoinDate();
            shpeditor.putString("join_date", varDateFormat.format(varJoinDate));



        } catch (Exception e1) {
            Toast.makeText(getApplicationContext(),"Login error : "+e1.toString(),Toast.LENGTH_SHORT).show();
        }
        shpeditor.putString("private_key", String.valueOf(ucd.getPrivateKey()));
        shpeditor.putString("status_id", String.valueOf(ucd.getStatusId()));
        shpeditor.putString("status_name", String.valueOf(ucd.getStatusName()));
        shpeditor.putString("plan_id", String.valueOf(ucd.getPlanId()));
        shpeditor.putString("PlanName", String.valueOf(ucd.getPlanName()));
        shpeditor.putString("plan_price", String.valueOf(ucd.getPlanPrice()));
        shpeditor.putInt("user_id", (int) ucd.getId());

        // commit writes synchronously, so the profile is stored before InboxActivity is started.
        shpeditor.commit();

        // Static copies of the id, username and SIP password for code that reads them from
        // uUtilities; the id is narrowed to int, as it is for user_id.
        uUtilities.setUserId((int) ucd.getId());
        uUtilities.setUsername(ucd.getUserName());
        uUtilities.setSipPassword(ucd.getVoipPassword());

        // SecurityHelper receives the application context before initKeys is called.
        SecurityHelper.context = applicationContext;
        SecurityHelper.initKeys();

        // Open activity
        intent = new Intent(applicationContext, InboxActivity.class);
        // The fromLogin extra is set to true. The finish call afterwards removes this screen, so
        // Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromLogin", true);
        Log.e("TAG USER LOGIN", "LOGIN SUCCESS");
        startActivity(intent);
        finish();

    }
    ///////////////////////////ASYNC TASK CLASS////////////////////////////////////
    /*
    //LOGIN USER
     */
    private class loginUser extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        UserClientData ucd;
        UserLogin newloginUser;
        SweetAlertDialog pDialog;
        ClearHttpResponse clearHttpResponse;

        /**
         * Takes a complete UserLogin whose password is already hashed; the login button and the
         * code-13 path of registerUser both build one.
         */
        public loginUser(UserLogin newloginUser) {
            this.newloginUser = newloginUser;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so it blocks input until onPostExecute
            // dismisses it.
            pDialog = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#F8B725"));
            pDialog.setTitleText("Logging in..");
            pDialog.setCancelable(false);
            pDialog.show();
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Runs off the UI thread. The response is kept in a field because the String result is
            // always null.
            clearHttpResponse = api.post("/users/login", newloginUser, null, UserClientData.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // errorCode is the REST client's own code and is separate from the HTTP status.
            int errorCode = clearHttpResponse.getErrorCode();

            // Only errorCode 0 together with HTTP 200 counts as success. Codes -1, -2 and -3 give
            // the timed-out toast; anything else, including code 0 with HTTP 500, falls through to
            // the no-connection toast.
            if (errorCode == 0 &&
                    clearHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ucd = (UserClientData) clearHttpResponse.getContent();
                // A body whose id is -1 is a rejection of the credentials; any other id is stored
                // and opens the inbox.
                if (ucd.getId() == -1)
                    Toast.makeText(applicationContext, "Not valid credentials", Toast.LENGTH_SHORT).show();
                else
                    storeLoginUserInSharedPrefs(ucd);
            }
            else if (errorCode == -1 ||
                    errorCode == -2 ||
                    errorCode == -3)
                Toast.makeText(applicationContext, "Request timed out. Please contact support. Error code " +
                        errorCode, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(applicationContext, "No internet connection available!", Toast.LENGTH_SHORT).show();

            super.onPostExecute(result);
        }
    }

    /*
         // get secret Question from Server
    */
    private class getSecretQuestions extends AsyncTask<Void, List<SecretQuestion>, String> {
        ClearRestAPI api;
        ClearHttpResponseList clearHttpResponseList;
        List<SecretQuestion> ListSQ;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The TypeToken captures List<SecretQuestion> so the list call can produce typed
            // elements.
            clearHttpResponseList = api.getList("/secretquestions", null, new TypeToken<List<SecretQuestion>>() {
            }.getType());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // On any failure nothing happens: both spinners stay without an adapter, so
            // registration and recovery have no question to pick.
            if (clearHttpResponseList.getErrorCode() == 0 && clearHttpResponseList.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ListSQ = (ArrayList<SecretQuestion>) clearHttpResponseList.getContent();
                for (SecretQuestion sq : ListSQ) {
                    sq.getText();
                }
                // Both spinners share one list instance, each through its own adapter; the
                // adapter's getItemId supplies the question id that the tasks send.
                registerFinalStepDialogSelectQuestionSpinner.setAdapter(new SpinnerFontAdapter(HomeActivity.this, ListSQ));
                forgotPasswordDialogSecretQuestionSpinner.setAdapter(new SpinnerFontAdapter(HomeActivity.this, ListSQ));
                super.onPostExecute(result);
            }

        }
    }


    /*
         check if user exists
    */
    private class checkUser extends AsyncTask<String, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // check if username exists
            clearHttpResponse = api.get("/users/check/" + params[0], null, CheckUserResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Only a successful request whose inner error code is 0 acts: a free username closes
            // the first dialog and opens the final step, and a taken one shows a toast. Other
            // inner codes and failed requests show nothing.
            if (clearHttpResponse.getErrorCode() == 0 &&
                    clearHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                CheckUserResponse checkUserResponse = (CheckUserResponse) clearHttpResponse.getContent();
                switch (checkUserResponse.getErrorCode()) {
                    case 0:
                        if (!checkUserResponse.isExist()) {
                            // cancel hides the first dialog without clearing it; registerUser
                            // later reads the names and password from those fields.
                            registerDialog.cancel();
                            registerFinalStepDialog.show();
                        } else
                            Toast.makeText(getApplicationContext(), "Cannot register, username already exists!", Toast.LENGTH_SHORT).show();
                        break;


                }

                super.onPostExecute(result);
            }
        }

    }


    /*
        //register user
     */
    private class registerUser extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        User newUser;
        SweetAlertDialog pDialog;
        UserClientData ucd;

        @Override
        protected void onPreExecute() {
            pDialog = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#F8B725"));
            pDialog.setTitleText("Registering..");
            pDialog.setCancelable(false);
            pDialog.show();
            // Disabled so a second tap cannot start another registration; onPostExecute enables it
            // again.
            registerFinalStepDoneBtn.setEnabled(false);
            newUser = new User();
            newUser.setId(77777L);
            // Every field is read here on the UI thread and copied into the User object before the
            // background request runs.
            newUser.setFirstName(registerDialogFirstnameET.getText().toString());
            newUser.setLastName(registerDialogLastnameET.getText().toString());
            newUser.setUserName(registerDialogUsernameET.getText().toString());

            // hash user password
            newUser.setPassword(SecurityHelper.hash(registerDialogPasswordET.getText().toString()));
            newUser.setEmail(registerFinalStepDialogEmailAdressET.getText().toString().trim());
            TelephonyManager varTelManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number needs the phone-state permission and can return null or an empty
            // string, depending on the SIM.
            newUser.setPhone(varTelManager.getLine1Number());
            // The question id comes from SpinnerFontAdapter.getItemId for the selected position
            // and is narrowed to int.
            newUser.setSecretQuestionId((int) registerFinalStepDialogSelectQuestionSpinner.getItemIdAtPosition(registerFinalStepDialogSelectQuestionSpinner.getSelectedItemPosition()));
            // setSecretQuestionText receives the typed answer, not the text of the question.
            newUser.setSecretQuestionText(registerFinalStepDialogQuestionAnswerET.getText().toString());
            newUser.setDeviceOs("android");
            shp.getString("GCM_Registered_id", "");
            newUser.setDeviceId(shp.getString("GCM_Registered_id", ""));
            // Both keys are sent as empty strings at registration.
            newUser.setPublicKey("");
            newUser.setPrivateKey("");
            api = new ClearRestAPI();
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            clearHttpResponse = api.post("/users", newUser, null, AddUserResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            registerFinalStepDoneBtn.setEnabled(true);
            // A transport or HTTP failure gets one generic toast; otherwise the inner error code
            // in AddUserResponse decides the outcome.
            if (!(clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                Toast.makeText(applicationContext, "An error occured while registering the new user.", Toast.LENGTH_LONG).show();
            } else {

                AddUserResponse addUserResponse = (AddUserResponse) clearHttpResponse.getContent();
                switch (addUserResponse.getErrorCode()) {
                    case 0:
                        ucd = addUserResponse.getUserData();
                        // Case 0 with a positive id logs the user in and leaves this screen; a
                        // non-positive id only shows a toast. In both cases the final dialog
                        // closes and the username, password and answer fields are cleared, while
                        // the first and last names are kept.
                        if (ucd.getId() > 0) {
                            Toast.makeText(applicationContext, "Registered successfully.", Toast.LENGTH_LONG).show();
                            storeLoginUserInSharedPrefs(ucd);
                        } else {
                            Toast.makeText(applicationContext, "An error occurred while registering the new user.", Toast.LENGTH_LONG).show();
                        }
                        registerFinalStepDialog.cancel();
                        usernameET.setText("");
                        registerDialogUsernameET.setText("");
                        registerDialogPasswordET.setText("");
                        registerDialogRetyprePasswordET.setText("");
                        registerFinalStepDialogEmailAdressET.setText("");
                        registerFinalStepDialogQuestionAnswerET.setText("");
                        break;
                    // Codes 1 to 4 report field rules with their own messages. Codes 6, 7, 8, 10,
                    // 11 and 12 share the generic retry text, 9 means the username is taken, and
                    // an unlisted code such as 5 shows nothing.
                    case 1:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, the field username contains spaces!", Toast.LENGTH_SHORT).show();

                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), "Cannot register, the username should be more than 3 characters!", Toast.LENGTH_SHORT).show();
                        break;

                    case 3:
                        Toast.makeText(getApplicationContext(), "Cannot register, the password contains spaces!", Toast.LENGTH_SHORT).show();
                        break;

                    case 4:
                        Toast.makeText(getApplicationContext(), "Cannot register, the field password should be more than 5 characters!", Toast.LENGTH_SHORT).show();
                        break;

                    case 6:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 7:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 8:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 9:
                        Toast.makeText(getApplicationContext(), "Cannot register, username already exists!", Toast.LENGTH_SHORT).show();
                        break;

                    case 10:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 11:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 12:
                        Toast.makeText(getApplicationContext(), "Cannot register, an error occurred, please try again!", Toast.LENGTH_SHORT).show();
                        break;

                    case 13:

                        // Code 13 closes the dialog and logs in with the registration credentials.
                        // The username and password are read into the UserLogin before those two
                        // fields are cleared, so that order must stay.
                        registerFinalStepDialog.cancel();
                        usernameET.setText("");
                        registerDialogRetyprePasswordET.setText("");
                        registerFinalStepDialogEmailAdressET.setText("");
                        registerFinalStepDialogQuestionAnswerET.setText("");

                        UserLogin newloginUser = new UserLogin();
                        newloginUser.setDeviceOs("android");
                        newloginUser.setDeviceId(shp.getString("GCM_Registered_id", ""));
                        newloginUser.setUserName(registerDialogUsernameET.getText().toString());
                        newloginUser.setPassword(SecurityHelper.hash(registerDialogPasswordET.getText().toString()));
                        registerDialogUsernameET.setText("");
                        registerDialogPasswordET.setText("");
                        // The login runs as a separate task after this one ends, reusing the
                        // loginUser flow and its progress dialog.
                        new loginUser(newloginUser).executeOnExecutor(executor);
                        break;
                }
            }

            super.onPostExecute(result);
        }

    }

    // Verify secret answer using current username
    private class verifySecretAnswer extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        User user;
        SweetAlertDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#F8B725"));
            pDialog.setTitleText("Verifying..");
            pDialog.setCancelable(false);
            pDialog.show();

            // Builds the verification body from the forgot-password dialog: the username, the
            // selected question id and the typed answer in the SecretQuestionText field.
            user = new User();
            user.setUserName(forgotPasswordDialogUsernameET.getText().toString());
            user.setSecretQuestionId((int) forgotPasswordDialogSecretQuestionSpinner.getItemIdAtPosition(forgotPasswordDialogSecretQuestionSpinner.getSelectedItemPosition()));
            user.setSecretQuestionText(forgotPasswordDialogQuestionAnswerET.getText().toString());
            user.setDeviceOs("android");

            api = new ClearRestAPI();
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {

            // verify security answer using user name
            Log.d(TAG, "/users/" + user.getUserName() + "/verifySecret");
            // The username goes into the URL path exactly as typed, and the same User object is
            // the POST body.
            clearHttpResponse = api.post("/users/" + user.getUserName() + "/verifySecret", user, null, SecurityTokenResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if (clearHttpResponse.getErrorCode() == 0 &&
                    clearHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SecurityTokenResponse securityTokenResponse = (SecurityTokenResponse) clearHttpResponse.getContent();
                // A token means the answer was accepted: it is saved for resetPassword, the reset
                // dialog opens and its username field is filled. A null token and a failed request
                // give the same toast.
                if (securityTokenResponse.getSecurityToken() != null) {
                    securityToken = securityTokenResponse.getSecurityToken();
                    resetPasswordDialog.show();
                    etResetPasswordUsername.setText(forgotPasswordDialogUsernameET.getText());
                } else {
                    Toast.makeText(applicationContext, "Could not verify security answer", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(applicationContext, "Could not verify security answer", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Reset the password using the security token
    private class resetPassword extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String username;
        SweetAlertDialog pDialog;
        ResetPasswordRequest resetPasswordRequest;

        @Override
        protected void onPreExecute() {
            pDialog = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#F8B725"));
            pDialog.setTitleText(" Sending data.. ");
            pDialog.setCancelable(false);
            pDialog.show();

            resetPasswordRequest = new ResetPasswordRequest();
            // Uses the token from the last successful verifySecretAnswer, or null if none has
            // succeeded.
            resetPasswordRequest.setSecurityToken(securityToken);
            // The new password is hashed the same way as at login and registration.
            resetPasswordRequest.setNewPassword(SecurityHelper.hash(etResetPassword.getText().toString()));
            // The username is read from the reset dialog, where verifySecretAnswer copied it.
            username = etResetPasswordUsername.getText().toString();

            api = new ClearRestAPI();
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "/users/" + username + "/passwordReset");
            // ClearHttpResponse.class is passed as the expected content type; afterwards only the
            // error code and the response code are checked.
            clearHttpResponse = api.post("/users/" + username + "/passwordReset", resetPasswordRequest, null, ClearHttpResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if (clearHttpResponse.getErrorCode() == 0 &&
                    clearHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Success closes both recovery dialogs; the forgot-password fields keep their
                // text.
                resetPasswordDialog.cancel();
                forgotPasswordDialog.cancel();
                Toast.makeText(applicationContext, "Your password has been reset.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(applicationContext, "Could not reset password. Please try after some time.", Toast.LENGTH_LONG).show();
            }
        }
    }

////////////// SPINNER ADAPTER /////////////////////

    private class SpinnerFontAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface QuickSand_Regular;
        String[] QUESTIONS;
        private List<SecretQuestion> ListOfSecretQuestions;

        /**
         * Adapts the secret-question list for a spinner and draws each row in the regular
         * Quicksand font. It keeps the list it is given, so both spinners show the same objects.
         */
        public SpinnerFontAdapter(HomeActivity content, List<SecretQuestion> sq) {
            mInflater = LayoutInflater.from(content);
            QuickSand_Regular = Typeface.createFromAsset(HomeActivity.this.getAssets(), "fonts/Quicksand-Regular.otf");
            QUESTIONS = getResources().getStringArray(R.array.questions_array);
            ListOfSecretQuestions = sq;
        }

        @Override
        public int getCount() {
            // The row count is the list size; an empty list gives an empty spinner.
            return ListOfSecretQuestions.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a SecretQuestion.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The question's server id is the row id, which getItemIdAtPosition hands to the
            // tasks. Example: if row 2 holds the question with id 7, selecting that row sends 7.
            return ListOfSecretQuestions.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given; otherwise spinner_item is inflated.
            // BaseAdapter's default getDropDownView calls getView, so the open dropdown uses the
            // same font and text.
            TextView spinnerTV = (TextView) convertView;
            if (spinnerTV == null) {
                spinnerTV = (TextView) mInflater.inflate(R.layout.spinner_item, null);
            }
            spinnerTV.setTypeface(QuickSand_Regular);
            spinnerTV.setText(ListOfSecretQuestions.get(position).getText());

            return spinnerTV;
        }
    }


    ////////////// GCM CONNECTION CLASS //////////
    private class registerToGcm extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Returns a message with either the id or the IOException text; onPostExecute ignores
            // it.
            String msg = "";
            try {
                if (gcmObj == null)
                    gcmObj = GoogleCloudMessaging.getInstance(applicationContext);

                // Blocking network call that obtains a registration id. An IOException leaves
                // regId unchanged and stores nothing.
                regId = gcmObj.register(GCMProjectId);
                msg = "Registration ID :" + regId;

                // Saved so that later logins and registrations send it as the device id.
                shpeditor.putString("GCM_Registered_id", regId);
                shpeditor.commit();

            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Logs only whether an id was obtained, not the id itself.
                Log.e("my key", "registered: " + (regId != null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
