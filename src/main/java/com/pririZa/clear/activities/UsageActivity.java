/*
 * Shows the signed-in user's plan usage. It binds the layout and the navigation drawer views, then
 * fetches usage from the REST API on a background executor and writes messages and minutes as
 * "left/total" into two text views. onCreate must bind the toolbar and get the executor before
 * inicialiseUIComponents runs, because that method looks up views inside the toolbar and starts
 * the first fetch. onResume starts another fetch and refreshes the drawer's name and status text
 * from the preferences held in shp. Fields such as shp, drawerlayout and the menu buttons are not
 * declared here, so they come from uActivity.
 */
package com.pririZa.clear.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uUtilities;

import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;

public class UsageActivity extends uActivity{

    /**
     * Set in onCreate to the application context, not the activity; being static, it is shared by
     * every instance and keeps the last value assigned.
     */
    static Context context;

    //TOOLBAR UI COMPONENTS
    Toolbar toolbar;

    Dialog EditStatusDialog, EditPrivacyDialog;

    //Editar estado
    RelativeLayout availableStatus, awayStatus, busyStatus;
    ImageView closeStatus;

    //Editar reglas de privacidad
    ImageView closePrivacy;
    LinearLayout EditPrivacyListCantainer;
    boolean enabledRingtone, enabledVibration;
    RelativeLayout[] PrivacyLevelView;
    ProgressBar EditPrivacyProgressBar;
    ThreadPoolExecutor executor;

    RelativeLayout toolbarBackBtn;
    TextView toolbartitle;
    TextView toolbarUsernameTV;


    //Usage info
    private TextView messagesInfo, minutesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_activity);

        context = getApplicationContext();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Removes the toolbar's default content insets so its custom child views start at the
        // edge.
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);

        // Must be assigned before inicialiseUIComponents, which launches getUsageInfo on this
        // executor; executeOnExecutor with a null executor would throw.
        executor = uUtilities.getPoolExecutor();

        inicialiseUIComponents();
        // Runs after binding because it sets a listener on toolbarBackBtn, which stays null until
        // inicialiseUIComponents has run.
        putListenersToUIComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String shpStatusName = shp.getString("status_name", "Error");

        // messagesInfo is bound during onCreate, so this guard only skips the fetch before
        // binding; on a first launch this fetch runs in addition to the one started from
        // inicialiseUIComponents.
        if(messagesInfo != null)
            new getUsageInfo().executeOnExecutor(executor);


        userMenuStatusTV.setText(shpStatusName);
        userMenuNameTV.setText(shp.getString("first_name","")+" "+shp.getString("last_name",""));
    }

    private void inicialiseUIComponents(){

        messagesInfo = (TextView) findViewById(R.id.messagesUsageTV);
        minutesInfo = (TextView) findViewById(R.id.minutesUsageTV);

        drawerlayout=(DrawerLayout)findViewById(R.id.DrawerLayout);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);

        toolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);

        // The title shows the stored plan name, or an empty string when none is stored.
        toolbartitle.setText(shp.getString("PlanName",""));

        //Make corrections to space in between title and arrow
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + this.getResources().getDimension(com.pririZa.clear.R.dimen.toolbar_menu_button_move_dim));

        userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
        profilePicture = (ImageView) findViewById(R.id.profile_photo);

        // Stays null when no profile picture is available, and setImageBitmap(null) then leaves
        // the view without an image.
        Bitmap bitmap = null;
        if(uUtilities.getMyProfilePicture() != null){
            bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
        }

        profilePicture.setImageBitmap(bitmap);

        profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
        // Picks the rounded border drawable that matches the stored status; any other value,
        // including the empty default, leaves the background unchanged.
        switch(shp.getString("status_name","")){
            case "Available":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_available));
                break;
            case "Away":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_away));
                break;
            case "Busy":
                profilePictureBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_picture_rounded_busy));
                break;
        }

        //Menu principal

        inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn= (RelativeLayout) findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) findViewById(com.pririZa.clear.R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) findViewById(com.pririZa.clear.R.id.myAccount);
        settingsBtn = (RelativeLayout) findViewById(com.pririZa.clear.R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) findViewById(com.pririZa.clear.R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) findViewById(com.pririZa.clear.R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) findViewById(com.pririZa.clear.R.id.inviteMenuBtn);

        userMenuNameTV.setText(shp.getString("first_name","")+" "+shp.getString("last_name",""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));

        // The request runs on the executor, and onPostExecute later applies its result on the UI
        // thread.
        new getUsageInfo().executeOnExecutor(executor);

    }


    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();

        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes this activity and returns to whatever lies below it on the back
                // stack.
                finish();
            }
        });
    }

    /**
     * Fetches plan usage off the main thread. onPreExecute builds the client on the UI thread,
     * doInBackground makes the blocking GET, and onPostExecute applies the result; AsyncTask makes
     * the response written in doInBackground visible in onPostExecute.
     */
    class getUsageInfo extends AsyncTask<Void,Void,Void>{

        ClearHttpResponse response;
        ClearRestAPI api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The path embeds the stored username, so username u1 gives /plans/u1/plan/usage;
            // GetPlanUsageResponse.class matches the cast applied to the content in onPostExecute.
            response = api.get("/plans/"+shp.getString("username","")+"/plan/usage", null,
                    GetPlanUsageResponse.class);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Views are updated only when the transport error code is 0 and the HTTP status is
            // 200; otherwise they keep their previous text.
            if(response.getErrorCode() == 0 &&
                    response.getResponseCode() == 200){

                GetPlanUsageResponse planResponse = (GetPlanUsageResponse) response.getContent();
                // A nonzero error code in the body matches no case, so the views again keep their
                // text.
                switch(planResponse.getErrorCode()){
                    case 0:

                        // Shows remaining over total, so 40 messages left of 100 gives "40/100";
                        // minutes use plain string concatenation for the same format.
                        messagesInfo.setText(String.valueOf(planResponse.getMessagesLeft())+"/"+String.valueOf(planResponse.getTotalMessages()));
                        minutesInfo.setText(planResponse.getMinutesLeft()+"/"+planResponse.getTotalMinutes());

                        break;
                }
            }

        }
    }
}
