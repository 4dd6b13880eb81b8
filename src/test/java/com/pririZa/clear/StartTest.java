/*
 * Checks that StarterActivity routes by login state. With no session it moves on to HomeActivity
 * with the login button visible. Once a registered user has logged in, the next launch goes
 * straight to InboxActivity.
 */
package com.pririZa.clear;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pririZa.clear.activities.HomeActivity;
import com.pririZa.clear.activities.InboxActivity;
import com.pririZa.clear.activities.StarterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void noOneLoggedInOpensTheLoginScreen() {
        Activity opened = next(Robolectric.buildActivity(StarterActivity.class).setup().get());
        assertTrue(opened instanceof HomeActivity);
        assertTrue(opened.findViewById(R.id.loginBtn).isShown());
    }

    @Test
    public void aLoggedInUserOpensTheInbox() {
        register("alice", "secret1", "5550001111");
        assertTrue(logIn("alice", "secret1") instanceof InboxActivity);
        Activity opened = next(Robolectric.buildActivity(StarterActivity.class).setup().get());
        assertTrue(opened instanceof InboxActivity);
    }
}
