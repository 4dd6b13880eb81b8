/*
 * Gives screens a shared right-hand side menu. onCreate opens the user-data preferences into
 * static fields and hands the application context to SecurityHelper, where uUtilities reads it to
 * restore the session. putListenersToUIComponents passes the subclass's menu views to the static
 * putMenuListeners, which uFragment also uses. Each navigation entry goes through openOnClick,
 * which closes the drawer, starts the target screen and may finish this one. Listeners attach to
 * whatever the fields hold at the time of the call, so the views must be looked up first.
 */
package com.pririZa.clear.AbstractClasses;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririZa.clear.Constants;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.activities.ComposeMessageActivity;
import com.pririZa.clear.activities.ContactsActivity;
import com.pririZa.clear.activities.DialerActivity;
import com.pririZa.clear.activities.EditAccountActivity;
import com.pririZa.clear.activities.HelpActivity;
import com.pririZa.clear.activities.InboxActivity;
import com.pririZa.clear.activities.SettingsActivity;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.DeleteInboxResponse;

/**
 * Base of the screens with the right-hand side menu. Subclasses look up the menu views into the
 * fields below and then call putListenersToUIComponents; a field left null is skipped.
 */
public abstract class uActivity extends AppCompatActivity {
    /**
     * Static and reassigned by every onCreate, so it holds the preferences handle of the most
     * recently created screen; all screens open the same file.
     */
    public static SharedPreferences shp;
    /**
     * Created from shp in each onCreate and shared by every screen through this static field.
     */
    public static SharedPreferences.Editor shpeditor;

    protected DrawerLayout drawerlayout;
    protected RelativeLayout toolbarMenuBtn, userMenuProfileBtn, profilePictureBorder;
    protected ImageView toolbarMenuArrowIV, profilePicture;
    protected TextView userMenuNameTV, userMenuStatusTV;
    protected RelativeLayout inboxMenuBtn, dialerMenuBtn, contactsBtn, composeBtn, MyAccountBtn,
            settingsBtn, faqsBtn, deleteinboxMenuitem, inviteFriendsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first; only then are the preferences opened and the context
        // published for the helpers.
        shp = getSharedPreferences(Constants.General.USER_DATA, MODE_PRIVATE);
        shpeditor = shp.edit();
        // uUtilities' session getters only fall back to the preferences when this context is set,
        // so it must be assigned before they are used.
        SecurityHelper.context = getApplicationContext();
    }

    protected void putListenersToUIComponents() {
        // Passing true makes the main entries replace this screen instead of stacking on it.
        putMenuListeners(this, true, drawerlayout, toolbarMenuBtn, userMenuProfileBtn, MyAccountBtn, inboxMenuBtn,
                dialerMenuBtn, contactsBtn, composeBtn, settingsBtn, faqsBtn, deleteinboxMenuitem, inviteFriendsBtn);
    }

    /**
     * Wires the side menu as CallActivity does: each item closes the drawer and opens its screen
     * (finishing this one when finishOnNavigate), "delete" empties the inbox on the server, and
     * "invite" shares the invitation text.
     */
    static void putMenuListeners(final Activity activity, final boolean finishOnNavigate, final DrawerLayout drawer,
                                 View menuBtn, View profileBtn, View myAccountBtn, View inboxBtn, View dialerBtn,
                                 View contactsBtn, View composeBtn, View settingsBtn, View faqsBtn,
                                 View deleteBtn, View inviteBtn) {
        // Both are required: with no drawer the menu button gets no listener at all.
        if (menuBtn != null && drawer != null) {
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the drawer on the right edge: a click while it is open closes it,
                    // otherwise it opens.
                    if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                        drawer.closeDrawers();
                    } else {
                        drawer.openDrawer(Gravity.RIGHT);
                    }
                }
            });
        }
        // Profile and account both open EditAccountActivity and always pass false, so Back returns
        // to this screen whatever finishOnNavigate says.
        openOnClick(activity, drawer, profileBtn, EditAccountActivity.class, false);
        openOnClick(activity, drawer, myAccountBtn, EditAccountActivity.class, false);
        // The remaining entries honour finishOnNavigate: true from uActivity replaces the screen,
        // false from uFragment keeps the host open.
        openOnClick(activity, drawer, inboxBtn, InboxActivity.class, finishOnNavigate);
        openOnClick(activity, drawer, dialerBtn, DialerActivity.class, finishOnNavigate);
        openOnClick(activity, drawer, contactsBtn, ContactsActivity.class, finishOnNavigate);
        openOnClick(activity, drawer, composeBtn, ComposeMessageActivity.class, finishOnNavigate);
        openOnClick(activity, drawer, settingsBtn, SettingsActivity.class, finishOnNavigate);
        openOnClick(activity, drawer, faqsBtn, HelpActivity.class, finishOnNavigate);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The username is read from the preferences at click time, not from
                    // uUtilities.
                    final String username = activity.getSharedPreferences(Constants.General.USER_DATA, MODE_PRIVATE).getString("username", "");
                    // The request runs off the UI thread; THREAD_POOL_EXECUTOR lets it run
                    // alongside other tasks instead of waiting in the serial queue.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The response is not inspected, so the drawer closes whatever the
                            // server answered.
                            new ClearRestAPI().delete("/messages/" + username, null, DeleteInboxResponse.class);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            // Runs on the UI thread; the null check is needed because only
                            // deleteBtn was checked above.
                            if (drawer != null) drawer.closeDrawers();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
        if (inviteBtn != null) {
            inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer closes before the chooser appears, so it is shut when the user
                    // comes back.
                    if (drawer != null) drawer.closeDrawers();
                    SharedPreferences prefs = activity.getSharedPreferences(Constants.General.USER_DATA, MODE_PRIVATE);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The body is a fixed invitation line, a blank line made of two line
                    // separators, and a closing greeting.
                    String shareBody = "I'd like to invite you to use 'ClearApp'. Here is the link: http://app-invite.example/invite/"
                            + System.getProperty("line.separator") + System.getProperty("line.separator") + "Have a nice day!";
                    // The subject uses the first_name and last_name preferences; a missing name
                    // becomes an empty string.
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "New invitation from " + prefs.getString("first_name", "") + " " + prefs.getString("last_name", "") + "!");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // createChooser makes the user pick the sharing app every time, even when a
                    // default exists.
                    activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });
        }
    }

    private static void openOnClick(final Activity activity, final DrawerLayout drawer, View button,
                                    final Class<?> target, final boolean finish) {
        // A null view means the screen has no such entry; it is skipped rather than failing.
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer != null) drawer.closeDrawers();
                // Started from the activity itself, so no new-task flag is needed; the application
                // context only names the target component.
                activity.startActivity(new Intent(activity.getApplicationContext(), target));
                // finish comes after startActivity so the new screen takes this one's place in the
                // back stack.
                if (finish) {
                    activity.finish();
                }
            }
        });
    }
}
