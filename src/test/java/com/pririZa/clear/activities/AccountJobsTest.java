/*
 * Drives the account flows through their real screens against the backend whose records sit in
 * `server.store`, then checks both that record and the "USER_DATA" shared preferences. Tests click
 * views and wait with idleUntil for the asynchronous answer: a toast, a finishing activity or a
 * changed store field. They follow each hand-off to the next screen with next. The helpers reset
 * ShadowToast before acting, so a toast from an earlier step cannot end a wait. Failure cases
 * repoint the `http.proxyPort` system property, and PhoneContacts answers contact queries from
 * static rows that the test sets before registering it.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.R;
import com.pririZa.clear.encryption.RsaUtils;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.gson.reflect.TypeToken;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.backend.Store;

/** The account jobs (login, registration, password reset, session, settings, profile) driven from their screens. */
public class AccountJobsTest extends AppTestBase {

    // ---- login, push registration ----

    @Test
    public void logInOpensTheInboxWithTheSessionAndKeys() {
        register("alice", "secret1", "5550001111");
        HomeActivity home = home();
        ((EditText) home.findViewById(R.id.usernameET)).setText("alice");
        ((EditText) home.findViewById(R.id.passwordET)).setText("secret1");
        home.findViewById(R.id.loginBtn).performClick();
        // The login screen finishes only when it hands off to the next screen, so this wait marks
        // a successful login.
        idleUntil("login", home::isFinishing);
        assertTrue(next(home) instanceof InboxActivity);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("has_user_logged_in", false));
        assertEquals("alice", prefs.getString("username", ""));
        Store.User alice = server.store.byUserName("alice");
        // The store id is cast to int to match the int preference, and the default of 0 makes a
        // missing key fail.
        assertEquals((int) alice.id, prefs.getInt("user_id", 0));
        // the push registration id of HomeActivity went with the login
        assertEquals(prefs.getString("GCM_Registered_id", null), alice.deviceId);
        // Requiring a non-null id with this prefix keeps the equality above from passing with both
        // sides null.
        assertTrue(alice.deviceId.startsWith("APA91"));
        RsaUtils rsa = new RsaUtils(RuntimeEnvironment.getApplication());
        // Key exchange finishes after login in the background, so both the server's copy of the
        // app key and the device's copy of the server key must exist before comparing.
        idleUntil("keys", () -> alice.publicKey != null && rsa.getServerPublicKey() != null);
        assertEquals(rsa.getPublicKey(), alice.publicKey);
    }

    @Test
    public void logInChecksAndRejections() {
        register("alice", "secret1", "5550001111");
        HomeActivity home = home();
        // An empty username and a three-character password are rejected with their own toasts, a
        // wrong password yields the server's rejection, and then an unreachable server is tried.
        assertEquals("Please insert an username", loginToast(home, "", "secret1"));
        assertEquals("You have inserted a very short password", loginToast(home, "alice", "abc"));
        assertEquals("Not valid credentials", loginToast(home, "alice", "wrong-pw"));
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the server is unreachable
        assertEquals("No internet connection available!", loginToast(home, "alice", "secret1"));
        // None of the four failures moved the login screen on.
        assertFalse(home.isFinishing());
    }

    // ---- registration ----

    @Test
    public void registerCreatesTheUserAndLogsIn() {
        HomeActivity home = home();
        registerStepOne(home, "carol", "pass123", "pass123");
        Dialog finalStep = home.registerFinalStepDialog;
        assertTrue(finalStep.isShowing());
        Spinner questions = (Spinner) finalStep.findViewById(R.id.register_final_step_choose_questionSpinner);
        assertEquals(4, questions.getCount());
        // Index 2 of the four questions is stored as question id 3, one more than the spinner
        // position.
        questions.setSelection(2);
        // The trailing space is trimmed before sending, as the stored email shows.
        text(finalStep, R.id.register_final_step_email_adressET, "carol@mail.org "); // as a keyboard leaves it
        text(finalStep, R.id.register_final_step_question_answerET, "Smith");
        finalStep.findViewById(R.id.register_final_step_doneBtn).performClick();
        idleUntil("registration", home::isFinishing);
        assertEquals("Registered successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(next(home) instanceof InboxActivity);
        Store.User carol = server.store.byUserName("carol");
        // The server receives SecurityHelper.hash of the password, not the typed text.
        assertEquals(SecurityHelper.hash("pass123"), carol.password);
        assertEquals("carol@mail.org", carol.email);
        assertEquals(3, carol.secretQuestionId);
        assertEquals("Smith", carol.secretAnswer);
        assertEquals("carol", prefs().getString("username", ""));
    }

    @Test
    public void registerFieldChecksAndTakenName() {
        register("alice", "secret1", "5550001111");
        HomeActivity home = home();
        registerStepOne(home, "alice", "pass123", "pass123");
        // Whether the name is taken is known only after the server answers, so this waits for that
        // toast.
        idleUntil("check", () -> "Cannot register, username already exists!".equals(ShadowToast.getTextOfLatestToast()));
        registerStepOne(home, "dave", "pass123", "pass124");
        // These checks are local, and registerStepOne has already waited for their toast.
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        registerStepOne(home, "dave", "pass", "pass");
        // "pass" has 4 characters, one short of the minimum of 5.
        assertEquals("Password too short, must be atleast 5 characters long", ShadowToast.getTextOfLatestToast());
        registerStepOne(home, "dave", "pass123", "pass123");
        Dialog finalStep = home.registerFinalStepDialog;
        text(finalStep, R.id.register_final_step_email_adressET, "dave@nowhere");
        text(finalStep, R.id.register_final_step_question_answerET, "x");
        finalStep.findViewById(R.id.register_final_step_doneBtn).performClick();
        // The address is rejected on the device, so no request goes out and "dave" is never
        // created.
        assertEquals("Email address is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.byUserName("dave"));
    }

    // ---- forgot password ----

    @Test
    public void forgotPasswordResetsItWithTheRightAnswer() {
        register("alice", "secret1", "5550001111"); // question 1, answer "blue"
        HomeActivity home = home();
        assertEquals("Could not verify security answer", verifyAnswer(home, "alice", "red"));
        // The right answer opens the reset dialog instead of showing a toast, so the returned
        // value is not checked.
        verifyAnswer(home, "alice", "blue");
        Dialog reset = home.resetPasswordDialog;
        assertTrue(reset.isShowing());
        // The username from the forgot-password dialog is carried into the reset dialog.
        assertEquals("alice", ((EditText) reset.findViewById(R.id.etResetPasswordUsername)).getText().toString());
        text(reset, R.id.etResetPassword, "newpass1");
        text(reset, R.id.etResetConfirmPassword, "newpass1");
        reset.findViewById(R.id.btnResetPassword).performClick();
        idleUntil("reset", () -> "Your password has been reset.".equals(ShadowToast.getTextOfLatestToast()));
        // After the reset, the old password is refused.
        assertEquals("Not valid credentials", loginToast(home, "alice", "secret1"));
        assertTrue(logIn("alice", "newpass1") instanceof InboxActivity);
    }


    // ---- session start, contacts import ----

    @Test
    public void sessionStartFetchesThePlanRegistersVoipAndAsksOnceToImport() {
        register("alice", "secret1", "5550001111");
        // Clearing recorded dialogs makes the latest alert dialog the import prompt raised by this
        // login.
        ShadowAlertDialog.reset();
        logIn("alice", "secret1");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to import your contacts?", shadowOf(prompt).getTitle().toString());
        // Declining the import does not stop the rest of the session start, which still registers
        // a VoIP account.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil("VoIP registration", () -> uCallUtilities.getVoipAccount() != null);
        // the next launch (StarterActivity, a user logged in) fetches the plan again and does not ask again
        server.store.byUserName("alice").planName = "Premium";
        ShadowAlertDialog.reset();
        Activity inbox = next(Robolectric.buildActivity(StarterActivity.class).setup().get());
        assertTrue(inbox instanceof InboxActivity);
        idleUntil("plan", () -> "Premium".equals(prefs().getString("PlanName", "")));
        // No alert dialog since the reset means the import question is asked only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void importContactsFromThePromptAndFromSettings() {
        register("bobby", "secret2", "5550002222");
        register("alice", "secret1", "5550001111");
        // Bob B's formatted number carries the digits of bobby's phone, and the loop below expects
        // it linked to bobby's id; Zed's number matches no user and gets -1.
        PhoneContacts.rows = new String[][]{{"Bob B", "(555) 000-2222"}, {"Zed", "555-999-8888"}};
        // Registering the provider under the contacts authority routes the app's contact query to
        // PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        ShadowAlertDialog.reset();
        Activity inbox = logIn("alice", "secret1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the started intent in place, and the get below takes it off.
        idleUntil("import", () -> shadowOf(inbox).peekNextStartedActivity() != null);
        assertEquals(ContactsActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        List<Contact> contacts = contactsOf("alice");
        assertEquals(2, contacts.size());
        for (Contact c : contacts) {
            assertEquals(c.getFirstName().equals("Bob B") ? server.store.byUserName("bobby").id : -1, c.getUserId());
        }
        // The second import lists Bob B again plus the new Eve, so the expected total of 3 (2 kept
        // plus Eve) shows that Bob B is not added twice.
        PhoneContacts.rows = new String[][]{{"Bob B", "(555) 000-2222"}, {"Eve", "5557776666"}};
        SettingsActivity settings = start(new Intent(inbox, SettingsActivity.class));
        settings.findViewById(R.id.importPhoneContactsBtn).performClick();
        idleUntil("import", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(ContactsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, contactsOf("alice").size());
    }

    // ---- settings: status, privacy, logout ----

    @Test
    public void settingsChangeStatusAndPrivacy() {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        // A profile picture is set so the settings header draws it with the status background
        // checked below.
        uUtilities.setMyProfilePicture(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        SettingsActivity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertEquals(R.drawable.profile_picture_rounded_available,
                shadowOf(settings.findViewById(R.id.userMenuFoto).getBackground()).getCreatedFromResId());
        Store.User alice = server.store.byUserName("alice");
        settings.findViewById(R.id.editStatusBtn).performClick();
        assertTrue(settings.EditStatusDialog.isShowing());
        settings.EditStatusDialog.findViewById(R.id.editStatusBusyItem).performClick();
        idleUntil("status", () -> !settings.EditStatusDialog.isShowing());
        // Busy reaches the server as its name, shows in lower case, and is stored on the device as
        // id "3".
        assertEquals("Busy", alice.statusName);
        assertEquals("busy", ((TextView) settings.findViewById(R.id.editStatus_statusTV)).getText().toString());
        assertEquals("3", prefs().getString("status_id", ""));

        // The privacy list fills after a server answer, so the click waits until all six children
        // exist and index 4 is present.
        idleUntil("privacy levels", () -> settings.EditPrivacyListCantainer.getChildCount() == 6);
        settings.findViewById(R.id.privacyLevelBtn).performClick();
        assertTrue(settings.EditPrivacyDialog.isShowing());
        settings.EditPrivacyListCantainer.getChildAt(4).performClick(); // the third level's row
        idleUntil("privacy", () -> !settings.EditPrivacyDialog.isShowing());
        // The third level is sent as id 3, shown as "private" and stored as "3".
        assertEquals(3, alice.privacyLevelId);
        assertEquals("private", ((TextView) settings.findViewById(R.id.privacyLevel_statusTV)).getText().toString());
        assertEquals("3", prefs().getString("privacy_level_id", ""));
    }

    @Test
    public void logOutSetsAwayAndEndsTheSession() {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        SettingsActivity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.logoutSettingsBtn).performClick();
        // Logout first sets the status to Away on the server and only then ends the session and
        // finishes.
        idleUntil("logout", settings::isFinishing);
        Store.User alice = server.store.byUserName("alice");
        assertEquals("Away", alice.statusName);
        assertFalse(alice.loggedIn);
        assertFalse(prefs().getBoolean("has_user_logged_in", true));
        // The username is cleared to "", and the null default would make a missing key fail
        // instead.
        assertEquals("", prefs().getString("username", null));
        assertTrue(next(settings) instanceof HomeActivity);
    }

    @Test
    public void logOutWithTheServerUnreachableKeepsTheSession() {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        SettingsActivity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // The session starts normally, and only the logout call meets the unreachable server.
        System.setProperty("http.proxyPort", "1");
        ShadowToast.reset();
        settings.findViewById(R.id.logoutSettingsBtn).performClick();
        idleUntil("failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occured while changing your status.", ShadowToast.getTextOfLatestToast());
        // Exactly one toast: the failed status change is reported once and nothing else follows.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(settings.isFinishing());
        // Since Away could not be set, the device keeps the user logged in.
        assertTrue(prefs().getBoolean("has_user_logged_in", false));
    }

    // ---- profile, password, picture, FAQ ----

    @Test
    public void editProfileKeepsWhatWasNotTouched() {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        // Each editAccount builds a fresh activity that loads the profile as it is at that moment.
        EditAccountActivity edit = editAccount();
        ((EditText) edit.findViewById(R.id.first_name)).setText("Alicia");
        ((EditText) edit.findViewById(R.id.user_email)).setText("alicia@mail.org");
        ((EditText) edit.findViewById(R.id.user_phone)).setText("5553334444");
        // Leaving through the back button is what saves the edits.
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        idleUntil("save", edit::isFinishing);
        Store.User alice = server.store.byUserName("alice");
        assertEquals("Alicia", alice.firstName);
        assertEquals("alicia@mail.org", alice.email);
        assertEquals("5553334444", alice.phone);
        assertEquals("Alicia", prefs().getString("first_name", ""));
        // no Bandwidth number here: the phone shows "invalid number" and is not sent as ""
        EditAccountActivity again = editAccount();
        assertEquals("invalid number", ((EditText) again.findViewById(R.id.user_phone)).getText().toString());
        ((EditText) again.findViewById(R.id.last_name)).setText("Smith");
        again.findViewById(R.id.toolbar_back_btn).performClick();
        idleUntil("save", again::isFinishing);
        assertEquals("Smith", alice.lastName);
        // The phone kept its earlier value even though the field showed "invalid number".
        assertEquals("5553334444", alice.phone);
        // nothing changed: nothing is sent
        EditAccountActivity unchanged = editAccount();
        // The server value is changed after the form loaded, so if anything were sent, lastName
        // would be overwritten back; it staying "Server" proves nothing went out.
        alice.lastName = "Server";
        unchanged.findViewById(R.id.toolbar_back_btn).performClick();
        assertEquals("No changes are made !", ShadowToast.getTextOfLatestToast());
        assertTrue(unchanged.isFinishing());
        assertEquals("Server", alice.lastName);
    }

    @Test
    public void changePasswordNeedsTheOldOneAndTheNewOneLogsIn() {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        EditAccountActivity edit = editAccount();
        // The change-password button opens the dialog that the changePassword helper fills.
        edit.findViewById(R.id.change_pas_BTN).performClick();
        assertTrue(edit.EditPasswordDialog.isShowing());
        // A wrong old password gets the generic error toast.
        assertEquals("An error occured while changing your password.", changePassword(edit, "wrong11", "newpass1", "newpass1"));
        // A confirmation that differs from the new password is refused with its own toast.
        assertEquals("New password doesn't match Confirm pasword", changePassword(edit, "secret1", "newpass1", "newpass2"));
        assertEquals("Password changed Successfuly!", changePassword(edit, "secret1", "newpass1", "newpass1"));
        assertEquals(SecurityHelper.hash("newpass1"), server.store.byUserName("alice").password);
        // A new login screen checks the credentials against the server, where the old password now
        // fails.
        assertEquals("Not valid credentials", loginToast(home(), "alice", "secret1"));
        assertTrue(logIn("alice", "newpass1") instanceof InboxActivity);
    }

    @Test
    public void ownPictureIsShownFromTheServerAndAChosenOneUploaded() throws Exception {
        register("alice", "secret1", "5550001111");
        logIn("alice", "secret1");
        Store.User alice = server.store.byUserName("alice");
        // The server holds a 64-pixel picture and a 32-pixel thumbnail, so the width seen below
        // tells which one was fetched.
        alice.picture = jpeg(64, 48);
        alice.pictureThumb = jpeg(32, 24);
        alice.pictureType = "image/jpeg";
        // Clearing the cached picture makes the edit screen load it from the server.
        uUtilities.setMyProfilePicture(null);
        EditAccountActivity edit = editAccount();
        idleUntil("preview", () -> uUtilities.getMyProfilePicture() != null);
        assertEquals(32, uUtilities.getMyProfilePicture().getWidth());

        edit.findViewById(R.id.profile_photo_account).performClick();
        // Tapping the photo starts a chooser for a result instead of a plain activity.
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The name has two dots, and the stored name is expected in full, inner dot included.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.photo.jpg");
        Files.write(picked.toPath(), jpeg(800, 600));
        // Robolectric's MIME map starts empty, so "jpg" is mapped to let the picked file's type be
        // resolved from its extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        ShadowToast.reset();
        // The chosen file comes back as the result of the chooser request.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil("upload", () -> "Profile picture Canged Succesfuly".equals(ShadowToast.getTextOfLatestToast()));
        // The server gets the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), alice.picture);
        assertEquals("holiday.photo.jpg", alice.pictureName);
        // The 800-pixel-wide pick is kept on the device 500 pixels wide.
        assertEquals(500, uUtilities.getMyProfilePicture().getWidth());
    }

    @Test
    public void faqOpensItsPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("http://app.example/faq-2/", shadowOf((WebView) help.findViewById(R.id.wv_faq)).getLastLoadedUrl());
    }

    // ---- connectivity check ----

    @Test
    public void connectivityChecksEndWithTheService() throws Exception {
        // Port 0 picks a free port; pointing the proxy port there makes every check of the service
        // connect to this socket.
        try (ServerSocket checks = new ServerSocket(0)) {
            // The first check must arrive within 20 seconds, or accept throws and the test fails.
            checks.setSoTimeout(20000);
            System.setProperty("http.proxyPort", String.valueOf(checks.getLocalPort()));
            ServiceController<InternetStatusService> service =
                    Robolectric.buildService(InternetStatusService.class).create().startCommand(0, 1);
            Socket check = checks.accept();
            service.destroy(); // while the first check waits for its answer
            // The first check gets an empty 204 answer and the connection closes, letting that
            // check finish after the service is gone.
            check.getOutputStream().write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            check.close();
            // From here on each poll waits only 100 ms, because a connection is not expected.
            checks.setSoTimeout(100);
            // Twenty rounds of 5 seconds advance the main looper by 100 s in all, and any
            // connection accepted in a round means the ended service checked again.
            for (int i = 0; i < 20; i++) { // 100 s on the checks' clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                try {
                    checks.accept().close();
                    fail("checked again after the service ended");
                } catch (SocketTimeoutException expected) {
                }
            }
        }
    }

    // ---- helpers ----

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The screen is returned only once a push registration id is stored, because login sends
        // that id.
        idleUntil("push registration", () -> prefs().contains("GCM_Registered_id"));
        return home;
    }

    static void text(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Taps login with these credentials and returns the toast it ends with. */
    static String loginToast(HomeActivity home, String user, String password) {
        // Clearing toasts first makes the wait below end on this login's answer.
        ShadowToast.reset();
        ((EditText) home.findViewById(R.id.usernameET)).setText(user);
        ((EditText) home.findViewById(R.id.passwordET)).setText(password);
        home.findViewById(R.id.loginBtn).performClick();
        // The latest toast is returned, so if the login shows several, the last one counts.
        idleUntil("login answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fills the first registration dialog and taps next. */
    static void registerStepOne(HomeActivity home, String user, String password, String retype) {
        ShadowToast.reset();
        home.findViewById(R.id.newUserBtn).performClick();
        Dialog d = home.registerDialog;
        text(d, R.id.register_dialog_firstnameET, "First");
        text(d, R.id.register_dialog_lastnameET, "Last");
        text(d, R.id.registerUsrNameEditText, user);
        text(d, R.id.registerPasswordEditText, password);
        text(d, R.id.registerRetypePasswordEditText, retype);
        d.findViewById(R.id.registerNextBTN).performClick();
        // Step one ends either with a toast (a rejection) or with the final-step dialog showing
        // (accepted).
        idleUntil("step one", () -> ShadowToast.getTextOfLatestToast() != null || home.registerFinalStepDialog.isShowing());
    }

    /** Answers the secret question in the forgot-password dialog; returns the toast, if any. */
    static String verifyAnswer(HomeActivity home, String user, String answer) {
        ShadowToast.reset();
        home.findViewById(R.id.forgotPasswordBtn).performClick();
        Dialog d = home.forgotPasswordDialog;
        Spinner questions = (Spinner) d.findViewById(R.id.forgot_password_select_questionSpinner);
        // The questions arrive from the server, so the selection waits for all four.
        idleUntil("questions", () -> questions.getCount() == 4);
        // Position 0 is the first question, the one register answered.
        questions.setSelection(0);
        text(d, R.id.forgot_password_username_ET, user);
        text(d, R.id.forgot_password_answer_secret_questionET, answer);
        d.findViewById(R.id.forgot_password_reset_passwordBtn).performClick();
        // On success the reset dialog shows and no toast appears, so the returned value is null.
        idleUntil("verification", () -> ShadowToast.getTextOfLatestToast() != null || home.resetPasswordDialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    static EditAccountActivity editAccount() {
        return Robolectric.buildActivity(EditAccountActivity.class).setup().get();
    }

    /** Fills the password dialog, taps change and returns the toast it ends with. */
    static String changePassword(EditAccountActivity edit, String old, String now, String confirm) {
        ShadowToast.reset();
        text(edit.EditPasswordDialog, R.id.old_pas, old);
        text(edit.EditPasswordDialog, R.id.new_pas, now);
        text(edit.EditPasswordDialog, R.id.confirm_pas, confirm);
        edit.EditPasswordDialog.findViewById(R.id.change_pas).performClick();
        // The answer may come from a local check or from the server, so this waits for the toast
        // either way.
        idleUntil("password answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size is encoded as JPEG at quality 90, which gives real
        // image bytes of known dimensions.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static List<Contact> contactsOf(String user) {
        // The contact list is read directly from the server's REST endpoint for that user, not
        // from the screen.
        ClearHttpResponseList list = new ClearRestAPI().getList("/users/" + user + "/contacts", null,
                new TypeToken<List<Contact>>() {}.getType());
        return (List<Contact>) list.getContent();
    }

    /** The device's phone contacts, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static, so a test can set the rows before the provider is built, and every instance
         * serves the same rows; it must be set before any query.
         */
        static String[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all rows in these two columns, whatever the projection,
            // selection or order asks.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored: inserts give no URI, and deletes and updates report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
