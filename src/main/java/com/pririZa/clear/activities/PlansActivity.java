/*
 * Shows the list of plans. onCreate builds the toolbar and side menu, then fetches all plans on
 * the shared pool executor while a progress bar shows. On success the static PlansList is filled,
 * a PlanListAdapter is attached and the drawer layout fades in. On failure the error is logged and
 * the activity finishes. Tapping a row stores that plan's name and price in BillingActivity's
 * static fields and opens the billing screen.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Plan;

public class PlansActivity extends uActivity {

    static Context context;
    ProgressBar loading;
    Toolbar toolbar;
    /**
     * Set only when the fetch succeeds, and it gates building the list and revealing the screen.
     */
    boolean getPlansListFinished;

    RelativeLayout  toolbarBackBtn;
    TextView toolbartitle;
    ListView PlansListCantainer;

    /**
     * Static so the adapter and the fetch task share it. It stays null until a fetch succeeds, and
     * getCount relies on it being set first.
     */
    static List<Plan> PlansList;
    ThreadPoolExecutor executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        context = getApplicationContext();
        executor = uUtilities.getPoolExecutor();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // Views must be found before listeners are set and before the fetch result uses them.
        inicialiseUIComponents();
        putListenersToUIComponents();
        new getPlansList().executeOnExecutor(executor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void inicialiseUIComponents(){
        // drawerlayout and the menu views below are not declared here but inherited, and they are
        // filled here before super.putListenersToUIComponents runs.
        drawerlayout=(DrawerLayout) findViewById(R.id.DrawerLayout);
        toolbarMenuBtn =(RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        toolbarBackBtn =(RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
        toolbartitle=(TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarMenuArrowIV=(ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);

        toolbartitle.setText("Plans");
        // Shifts the menu button right by a dimension resource, added to whatever translation it
        // already has.
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX()+getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));

        //Inicializing elements from left slide Menu
        userMenuProfileBtn=(RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV =(TextView)findViewById(R.id.userMenuNameTV);
        userMenuStatusTV =(TextView)findViewById(R.id.userMenuStatusTV);
        inboxMenuBtn =(RelativeLayout)findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn =(RelativeLayout)findViewById(R.id.dialerMenuBtn);
        contactsBtn =(RelativeLayout)findViewById(R.id.contactsMenuBtn);
        composeBtn =(RelativeLayout)findViewById(R.id.composeMenuBtn);
        MyAccountBtn =(RelativeLayout)findViewById(R.id.myAccount);
        settingsBtn =(RelativeLayout)findViewById(R.id.settingsMenuBtn);
        faqsBtn =(RelativeLayout)findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem =(RelativeLayout)findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn =(RelativeLayout)findViewById(R.id.inviteMenuBtn);
        profilePicture = (ImageView)findViewById(R.id.profile_photo);
        //profile photo
        profilePictureBorder=(RelativeLayout)findViewById(R.id.userMenuFoto);

        // The status border is set only when a profile picture exists. A status other than the
        // three names keeps the layout's default background.
        if(uUtilities.getMyProfilePicture()!=null) {
            Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
            profilePicture.setImageBitmap(bitmap);

            profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
            switch (shp.getString("status_name","")){
                case "Available":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                    break;
                case "Away":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                    break;
                case "Busy":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                    break;

            }
        }

        //GET FROM SHARED PREFERENCES
        userMenuNameTV.setText(shp.getString("first_name","")+" "+shp.getString("last_name",""));
        // Falls back to "Error", the same text getstatus gives for an unknown code.
        userMenuStatusTV.setText(shp.getString("status_name","Error"));

        loading = (ProgressBar) findViewById(R.id.loading);
        // Stays visible until a successful fetch hides it.
        loading.setVisibility(View.VISIBLE);

        PlansListCantainer=(ListView)findViewById(R.id.PlansListCantainer);
        PlansListCantainer.setVisibility(View.VISIBLE);

    }

    @Override
    protected void putListenersToUIComponents() {
        // The base listeners are set first, then the back button, which just finishes this screen.
        super.putListenersToUIComponents();
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Maps a status code to its name, so 2 gives "Away". Codes other than 1 to 3 give "Error".
     */
    public String getstatus(int status){
        String s;
        switch (status){
            case 1:
                s="Available";
                break;
            case 2:
                s="Away";
                break;
            case 3:
                s="Busy";
                break;
            default:
                s="Error";
                break;
        }
        return s;
    }

    public void initializePlanElements(){
        // A new adapter over the current PlansList replaces any earlier one.
        PlanListAdapter planAdapter =new PlanListAdapter(getApplicationContext());
        PlansListCantainer.setAdapter(planAdapter);
        PlansListCantainer.invalidate();
    }

    public class PlanListAdapter extends BaseAdapter {

        Context context;
        private LayoutInflater inflater = null;

        public PlanListAdapter(Context cntx) {
            context = cntx;
            inflater = (LayoutInflater) cntx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Needs PlansList to be set, and the adapter is attached only after a successful
            // fetch.
            return PlansList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read PlansList directly, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {


            // A fresh row is inflated on every call and convertView is ignored, so the recommended
            // label shown for row 0 never carries into another row's view.
            final View vi = inflater.inflate(R.layout.plan_list_item, null);

            final TextView plan_bg=(TextView) vi.findViewById(R.id.plan_bg);
            TextView plan_title=(TextView) vi.findViewById(R.id.plan_title);
            TextView plan_description=(TextView) vi.findViewById(R.id.plan_description);

            TextView tv_planPrice=(TextView) vi.findViewById(R.id.plan_price);
            TextView tv_recommended=(TextView) vi.findViewById(R.id.plan_recommended);

            plan_title.setText(PlansList.get(position).getName());
            plan_description.setText(PlansList.get(position).getDescription());

            tv_planPrice.setText("$"+PlansList.get(position).getPrice());
            // The badge shows the first letter of the plan name, so "Basic" gives "B".
            plan_bg.setText(""+PlansList.get(position).getName().charAt(0));


            // The first plan in the server's order is marked recommended.
            if(position==0){
                tv_recommended.setVisibility(View.VISIBLE);
            }


                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Name and price pass to BillingActivity through static fields, which must
                        // be set before the activity starts.
                        BillingActivity.choosenPlan =PlansList.get(position).getName();
                        BillingActivity.subscriptionPrice = PlansList.get(position).getPrice();
                        Intent i = new Intent(context, BillingActivity.class);
                        startActivity(i);
                    }
                });


            return vi;

        }
    }

    /**
     * Fetches every plan. The TypeToken carries the List<Plan> element type so the response can be
     * parsed as a list of Plan.
     */
    private class getPlansList extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        ClearHttpResponseList clearHttpResponseList;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            clearHttpResponseList = api.getList("/plans/all",null,new TypeToken<List<Plan>>() {
            }.getType());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success needs error code 0 and HTTP 200. Otherwise the error is logged and the
            // screen closes without building the list.
            if (clearHttpResponseList.getErrorCode() == 0 && clearHttpResponseList.getResponseCode() == 200) {
                PlansList = (ArrayList<Plan>) clearHttpResponseList.getContent();
                getPlansListFinished=true;
            } else {
                Log.e("debug", "GetplansListResponse err=" + clearHttpResponseList.getErrorCode() + " res" + clearHttpResponseList.getResponseCode()+" eermsg="+clearHttpResponseList.getErrorMessage());
                finish();
            }
            super.onPostExecute(result);
            if (getPlansListFinished){
                initializePlanElements();
                // The progress bar is hidden at once and its alpha reset to 1, then the drawer
                // starts at alpha 0 and fades to 1.
                loading.animate().alpha(0);
                loading.setVisibility(View.GONE);
                loading.setAlpha(1);
                drawerlayout.setAlpha(0);
                drawerlayout.setVisibility(View.VISIBLE);
                drawerlayout.animate().alpha(1);
            }
        }
    }
}
