/*
 * Gives fragments the same side menu as uActivity. onCreate stores the host activity's user-data
 * preferences in a static field. putListenersToUIComponents passes the fragment's menu views to
 * uActivity.putMenuListeners with finishOnNavigate false, so menu navigation never finishes the
 * host activity. The view fields must be set before that call.
 */
package com.pririZa.clear.AbstractClasses;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririZa.clear.Constants;

/**
 * Fragment counterpart of uActivity: the same side-menu fields and listeners. Navigating from the
 * menu leaves the host screen open.
 */
public abstract class uFragment extends Fragment {
    /**
     * Separate from uActivity.shp and reassigned by each fragment's onCreate.
     */
    public static SharedPreferences shp;

    protected DrawerLayout drawerlayout;
    protected RelativeLayout toolbarMenuBtn, userMenuProfileBtn, profilePictureBorder, relative1;
    protected ImageView toolbarMenuArrowIV, profilePicture;
    protected TextView userMenuNameTV, userMenuStatusTV;
    protected RelativeLayout inboxMenuBtn, dialerMenuBtn, contactsBtn, composeBtn, MyAccountBtn,
            settingsBtn, faqsBtn, deleteinboxMenuitem, inviteFriendsBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shp = getActivity().getSharedPreferences(Constants.General.USER_DATA, Context.MODE_PRIVATE);
    }

    protected void putListenersToUIComponents() {
        // The host activity starts the target screens and is passed as the activity to finish,
        // which false prevents here.
        uActivity.putMenuListeners(getActivity(), false, drawerlayout, toolbarMenuBtn, userMenuProfileBtn, MyAccountBtn,
                inboxMenuBtn, dialerMenuBtn, contactsBtn, composeBtn, settingsBtn, faqsBtn, deleteinboxMenuitem,
                inviteFriendsBtn);
    }
}
