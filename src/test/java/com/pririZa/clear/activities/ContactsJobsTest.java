/*
 * Drives the contacts screens end to end against the test server: the contact list, the profile
 * and quick popup screens, and adding, editing, photo changing, blocking, deleting and messaging
 * contacts. Each test registers three users, seeds contacts through the REST client, opens a
 * screen and clicks through it, then checks the visible text, the toasts and what the server now
 * holds. Screens that read a static currentContact are opened only after that field is set, and
 * asynchronous loads are awaited with idleUntil before any assertion. Private helpers build
 * contacts and JPEG files, lay out list views and read contacts back from the server.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ImportContactsByPhone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Contacts jobs: the list, profile and popup, add, edit, photo, block, delete and message. */
public class ContactsJobsTest extends AppTestBase {

    // --- the jobs, as a user works them ---

    @Test
    public void contactsListShowsStatusesSearchesAndJumpsByLetter() {
        users();
        server.store.byUserName("annie").statusName = "Away";
        // A real JPEG is written to the cache dir so the photo upload below has a file to send.
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "carl.jpg"));
        AddContact carl = contact("", "Carl", "Phone", "5551234567");
        // The same path and name pair is passed for both file arguments of the upload.
        new ClearRestAPI().addContactWithPhoto("/users/alice/contacts/", carl, photo.getPath(), "carl.jpg", photo.getPath(), "carl.jpg");
        addContact("alice", "bobby", "Bob", "Builder", "");
        addContact("alice", "annie", "Anna", "Smith", "");
        // Carl and cora have no user name and are reached only by phone number.
        long cora = addContact("alice", "", "cora", "Cell", "5551239999");
        ContactsActivity contacts = openContacts(4);
        ListView list = contacts.findViewById(R.id.settings_list);

        // Each letter section shows the letter and then its contact count, so C shows 2 for Carl
        // and cora. Carl sorts before cora, so the ordering ignores case. Rows with an app user
        // add the user name on a second line.
        assertEquals(List.of("A", "1", "Anna Smith", "annie", "B", "1", "Bob Builder", "bobby", "C", "2", "Carl Phone",
                "cora Cell"), visibleTexts(list));
        // Anna's status was set to Away, Bob keeps the default Available, and Carl has no app
        // user, so he gets the unknown border.
        assertEquals(R.drawable.profile_picture_rounded_away, border(list.getChildAt(0)));
        assertEquals(R.drawable.profile_picture_rounded_available, border(list.getChildAt(1)));
        assertEquals(R.drawable.profile_picture_rounded_unknown, border(list.getChildAt(2)));
        assertEquals(48, thumbnailWidth(list.getChildAt(1))); // no photo: the default picture
        // The stored thumbnail is 200 px wide even though the uploaded JPEG was only 40 by 30.
        assertEquals(200, thumbnailWidth(list.getChildAt(2))); // Carl's photo, cropped round

        EditText search = contacts.findViewById(R.id.compose_message_search_contactsET);
        // The search ignores case: "CO" matches "cora Cell" but not "Carl Phone".
        search.setText("CO");
        assertEquals(List.of("C", "2", "cora Cell"), visibleTexts(layout(list)));
        search.setText("");
        // getCount counts contacts only, so the letter headers are part of the rows and not
        // separate adapter items.
        assertEquals(4, list.getCount());

        letter(contacts, "C").performClick();
        // The 100 px height makes the list short enough to scroll. Clicking C jumps to Carl, who
        // is at index 2 after Anna and Bob.
        assertEquals(2, layout(list, 100).getFirstVisiblePosition());
        // The full-height layout is restored so that every row is a child again.
        layout(list);

        // Index 3 is cora, the last row.
        shadowOf(list).performItemClick(3);
        ProfileActivity profile = next(contacts);
        assertEquals(cora, ProfileActivity.currentContact.getId());
        idleUntil("the profile", () -> text(profile, R.id.tvProfileFirstLastName).equals("cora Cell"));
    }

    @Test
    public void profileAndQuickPopupShowTheContact() {
        users();
        long bob = addContact("alice", "bobby", "Bob", "Builder", "");
        ImportContactsByPhone phoneBook = new ImportContactsByPhone();
        phoneBook.setFirstName("Imre");
        phoneBook.setLastName("");
        phoneBook.setPhoneNumber("555-111-2222");
        new ClearRestAPI().post("/users/alice/importcontacts", List.of(phoneBook), null, null);
        logInAlice();

        // An imported phone-book entry: no emails, no app user.
        Contact imported = uUtilities.getContactList().get(1);
        ProfileActivity importedProfile = openProfile(imported.getId());
        assertEquals("Imre", text(importedProfile, R.id.tvProfileFirstLastName).trim());
        // The dashes in "555-111-2222" are stripped before the number is formatted for display.
        assertEquals(uUtilities.parsePhoneNumber("5551112222"), text(importedProfile, R.id.tvProfilePhoneNumber));
        assertEquals(View.GONE, ((View) importedProfile.findViewById(R.id.tvProfileWorkEmailAddress).getParent()).getVisibility());
        // Block is disabled because no app user stands behind an imported entry.
        assertFalse(importedProfile.findViewById(R.id.BlockProfileCantainer).isEnabled());

        ProfileActivity profile = openProfile(bob);
        assertEquals("bobby", text(profile, R.id.tvProfileUsername));
        assertEquals("(Available)", text(profile, R.id.tvProfileStatus));
        assertEquals(R.drawable.profile_picture_rounded_available, border(profile.findViewById(R.id.picture_border)));
        assertTrue(profile.findViewById(R.id.BlockProfileCantainer).isEnabled());
        assertTrue(profile.findViewById(R.id.ProfileEditCantainer).isEnabled());

        // From an inbox avatar, as InboxFragment opens it: a known contact by id ...
        ProfilePicturePopupActivity popup = openPopup(contactWithId(bob));
        idleUntil("the popup", () -> text(popup, R.id.contact_status_name).equals("(Available)"));
        assertEquals("bobby", text(popup, R.id.contact_username));
        popup.findViewById(R.id.moreCantainer).performClick();
        // The "more" button closes the popup as it opens the full profile.
        assertTrue(popup.isFinishing());
        ProfileActivity more = next(popup);
        assertEquals(bob, ProfileActivity.currentContact.getId());
        idleUntil("the profile", () -> text(more, R.id.tvProfileUsername).equals("bobby"));

        // ... and someone who is no contact (id -1), shown by phone number; "more" offers to add them.
        Contact stranger = contactWithId(-1);
        stranger.setPhoneNumber("5557654321");
        ProfilePicturePopupActivity strangerPopup = openPopup(stranger);
        assertEquals("5557654321", text(strangerPopup, R.id.contact_username));
        strangerPopup.findViewById(R.id.moreCantainer).performClick();
        // For a stranger, "more" goes straight to the new-contact form with the phone number
        // prefilled.
        EditContactProfileActivity edit = next(strangerPopup);
        assertEquals("New Contact", text(edit, R.id.toolbar_title));
        assertEquals("5557654321", text(edit, R.id.user_phone));
    }

    @Test
    public void addContactWithAPhoto() {
        users();
        ContactsActivity contacts = openContacts(0);
        contacts.findViewById(R.id.contacts_add_new).performClick();
        EditContactProfileActivity edit = next(contacts);
        assertEquals("New Contact", text(edit, R.id.toolbar_title));

        pickPhoto(edit, "portrait.jpg");
        type(edit, R.id.first_name, "Dora");
        type(edit, R.id.last_name, "Dial");
        // The leading country code 1 and the spaces are dropped, so "+1 555 123 4567" is stored as
        // 5551234567 (see the assertion below).
        type(edit, R.id.user_phone, "+1 555 123 4567");
        edit.findViewById(R.id.addNewContactBtn).performClick();
        idleUntil("the add", edit::isFinishing);
        assertEquals("The contact was added successfuly.", ShadowToast.getTextOfLatestToast());

        Contact dora = onlyContact("alice");
        assertEquals("5551234567", dora.getPhoneNumber());
        // A user id of -1 means no registered user has this number.
        assertEquals(-1, dora.getUserId());
        assertNotNull(picture("alice", dora.getId()));
        ProfileActivity profile = next(edit);
        idleUntil("the profile", () -> text(profile, R.id.tvProfilePhoneNumber).equals(uUtilities.parsePhoneNumber("5551234567")));
        assertEquals("Dora Dial", text(profile, R.id.tvProfileFirstLastName));
        idleUntil("the refreshed list", () -> ((ListView) contacts.findViewById(R.id.settings_list)).getCount() == 1);
    }

    @Test
    public void addContactWithoutAPhotoIsLinkedToTheAppUser() {
        users();
        ContactsActivity contacts = openContacts(0);
        EditContactProfileActivity edit = newContactScreen(contacts);
        type(edit, R.id.first_name, "Bob");
        type(edit, R.id.last_name, "Builder");
        // The server links the contact to bobby by matching the phone number registered for him in
        // users().
        type(edit, R.id.user_phone, "555 000 2222"); // bobby's number, no user name typed
        edit.findViewById(R.id.addNewContactBtn).performClick();
        idleUntil("the add", edit::isFinishing);

        Contact bob = onlyContact("alice");
        assertEquals("bobby", bob.getContactUserName());
        assertEquals(server.store.byUserName("bobby").id, bob.getUserId());
        assertNull(picture("alice", bob.getId()));
        ProfileActivity profile = next(edit);
        idleUntil("the profile", () -> text(profile, R.id.tvProfileStatus).equals("(Available)"));
        assertEquals("bobby", text(profile, R.id.tvProfileClearUsername));
    }

    @Test
    public void addAnUnknownNumberFromAChat() {
        users();
        logInAlice();
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        chat.putExtra("participant", "5557654321");
        chat.putExtra("shownParticipant", "5557654321");
        ChatActivity chatActivity = start(chat);
        TextView name = chatActivity.findViewById(R.id.single_chat_participant);
        // The raw number 5557654321 is shown formatted as (555) 765-4321.
        assertEquals("(555) 765-4321", name.getText().toString());
        name.performClick();
        ProfileActivity profile = next(chatActivity);
        // The profile screen finishes once it finds no contact with this number, and hands over to
        // the new-contact form.
        idleUntil("the lookup", profile::isFinishing);
        EditContactProfileActivity edit = next(profile);
        assertEquals("New Contact", text(edit, R.id.toolbar_title));
        assertEquals("5557654321", text(edit, R.id.user_phone));

        type(edit, R.id.first_name, "Sam");
        type(edit, R.id.last_name, "Stranger");
        edit.findViewById(R.id.addNewContactBtn).performClick();
        idleUntil("the add", edit::isFinishing);
        assertEquals("5557654321", onlyContact("alice").getPhoneNumber());
    }

    @Test
    public void editContactAfterConfirmingWithATenDigitPhone() {
        users();
        long carl = addContact("alice", "", "Carl", "Phone", "5551234567");
        logInAlice();
        ProfileActivity profile = openProfile(carl);
        profile.findViewById(R.id.ProfileEditCantainer).performClick();
        EditContactProfileActivity edit = next(profile);
        assertEquals("Edit Contact", text(edit, R.id.toolbar_title));
        assertEquals("Carl", text(edit, R.id.first_name));

        type(edit, R.id.contact_username, "Carly");
        type(edit, R.id.last_name, "Fone");
        // This entry has 12 digits, so it is rejected after the confirm dialog and the contact
        // stays unchanged.
        type(edit, R.id.user_phone, "1 555 765 43210");
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        answer("Do you really want to update this contact?", DialogInterface.BUTTON_POSITIVE);
        // The screen stays open, so the user can correct the number.
        assertEquals("Please Enter only 10 digit in number", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Phone", onlyContact("alice").getLastName());

        type(edit, R.id.user_phone, "555 765 4321");
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        answer("Do you really want to update this contact?", DialogInterface.BUTTON_POSITIVE);
        idleUntil("the update", edit::isFinishing);
        assertEquals("The contact was updated successfuly.", ShadowToast.getTextOfLatestToast());
        // A successful update closes both the edit screen and the profile it came from, then opens
        // a fresh profile.
        assertTrue(profile.isFinishing());
        Contact saved = onlyContact("alice");
        assertEquals("Fone", saved.getLastName());
        assertEquals("5557654321", saved.getPhoneNumber());
        // The contact_username field is saved as the contact's custom user name.
        assertEquals("Carly", saved.getCustomUserName());
        ProfileActivity reopened = next(edit);
        idleUntil("the profile", () -> text(reopened, R.id.tvProfileFirstLastName).equals("Carl Fone"));
        assertEquals("Carly", text(reopened, R.id.tvProfileUsername));
    }

    @Test
    public void editFromThePopupAndChangeThePhoto() {
        users();
        long carl = addContact("alice", "", "Carl", "Phone", "5551234567");
        logInAlice();
        ProfileActivity.thisActivity = null; // no profile screen opened yet in this process
        ProfilePicturePopupActivity popup = openPopup(contactWithId(carl));
        idleUntil("the popup", () -> text(popup, R.id.contact_username).equals("Carl"));
        popup.findViewById(R.id.ProfileEditCantainer).performClick();
        EditContactProfileActivity edit = next(popup);

        pickPhoto(edit, "carl.jpg");
        // Picking a photo uploads it at once, before any save, so the test waits for the server's
        // preview to appear.
        idleUntil("the upload", () -> picture("alice", carl) != null);
        // The locally cached thumbnail for Carl is updated as well.
        assertNotNull(uUtilities.getContactThumbnails().get(carl).getThumbnail());

        type(edit, R.id.first_name, "Carlos");
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        answer("Do you really want to update this contact?", DialogInterface.BUTTON_POSITIVE);
        idleUntil("the update", edit::isFinishing);
        assertEquals("Carlos", onlyContact("alice").getFirstName());
        ProfileActivity profile = next(edit);
        idleUntil("the profile", () -> text(profile, R.id.tvProfileFirstLastName).equals("Carlos Phone"));
    }

    @Test
    public void blockAContactFromTheProfileOrThePopup() {
        users();
        long bob = addContact("alice", "bobby", "Bob", "Builder", "");
        long annie = addContact("alice", "annie", "Anna", "Smith", "");
        logInAlice();
        ProfileActivity profile = openProfile(bob);
        profile.findViewById(R.id.BlockProfileCantainer).performClick();
        idleUntil("the block", profile::isFinishing);
        assertEquals("User was blocked successfully!", ShadowToast.getTextOfLatestToast());
        // Once alice has blocked bobby, bobby gets error code 5 when he tries to add alice back.
        assertEquals(5, addContactCode("bobby", "alice", "Alice", "Tester", ""));

        ProfilePicturePopupActivity popup = openPopup(contactWithId(annie));
        idleUntil("the popup", () -> text(popup, R.id.contact_username).equals("annie"));
        popup.findViewById(R.id.BlockProfileCantainer).performClick();
        idleUntil("the block", popup::isFinishing);
        assertEquals(5, addContactCode("annie", "alice", "Alice", "Tester", ""));

        ProfileActivity again = openProfile(bob);
        again.findViewById(R.id.BlockProfileCantainer).performClick();
        // Blocking an already blocked contact only shows a toast and leaves the profile open.
        idleUntil("the answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already blocked"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void deleteAContact() {
        users();
        addContact("alice", "bobby", "Bob", "Builder", "");
        addContact("alice", "", "Carl", "Phone", "5551234567");
        ContactsActivity contacts = openContacts(2);
        shadowOf((ListView) contacts.findViewById(R.id.settings_list)).performItemClick(0);
        ProfileActivity profile = next(contacts);
        idleUntil("the profile", () -> text(profile, R.id.tvProfileUsername).equals("bobby"));
        profile.findViewById(R.id.profile_delete_toolbar_btn).performClick();
        idleUntil("the delete", profile::isFinishing);
        assertEquals("The contact was deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Carl", onlyContact("alice").getFirstName());
        ListView list = contacts.findViewById(R.id.settings_list);
        idleUntil("the refreshed list", () -> list.getCount() == 1);
        // After bobby is deleted, the C section counts 1.
        assertEquals(List.of("C", "1", "Carl Phone"), visibleTexts(layout(list)));
    }

    @Test
    public void messageAContactFromTheProfileOrThePopup() {
        users();
        long bob = addContact("alice", "bobby", "Bob", "Builder", "");
        long carl = addContact("alice", "", "Carl", "Phone", "5551234567");
        logInAlice();
        ProfileActivity profile = openProfile(bob);
        profile.findViewById(R.id.send_messageCantainer).performClick();
        // Sending a message closes the profile and starts the chat with the contact's user name as
        // the participant.
        assertTrue(profile.isFinishing());
        Intent toBob = shadowOf(profile).getNextStartedActivity();
        assertEquals("bobby", toBob.getStringExtra("participant"));
        ChatActivity chat = start(toBob);
        assertEquals("bobby", text(chat, R.id.single_chat_participant));

        ProfilePicturePopupActivity popup = openPopup(contactWithId(carl));
        idleUntil("the popup", () -> text(popup, R.id.contact_username).equals("Carl"));
        popup.findViewById(R.id.send_messageCantainer).performClick();
        Intent toCarl = shadowOf(popup).getNextStartedActivity();
        // Carl has no user name, so his phone number becomes the chat participant.
        assertEquals("5551234567", toCarl.getStringExtra("participant"));
        assertEquals(ChatActivity.class.getName(), toCarl.getComponent().getClassName());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void addShowsTheServersAnswersAndNeedsSomethingFilled() {
        users();
        addContact("alice", "bobby", "Bob", "Builder", "");
        // annie blocks alice, which produces the "blocked you" case below.
        new ClearRestAPI().post("/users/annie/block/alice", null, null, null);
        ContactsActivity contacts = openContacts(1);
        EditContactProfileActivity edit = newContactScreen(contacts);

        edit.findViewById(R.id.addNewContactBtn).performClick();
        // An empty form is rejected locally, before any request is sent.
        assertEquals("Please fill all the required fields!", ShadowToast.getTextOfLatestToast());

        // Each row holds the user name, first name, last name, phone number and the expected end
        // of the toast text. The fifth row uses alice's own number, 5550001111.
        String[][] cases = {
                {"nobody", "No", "Body", "", "Please make sure that you are a valid user."},
                {"bobby", "", "Builder", "", "Please make sure that the 'First Name' is filled."},
                {"bobby", "Bob", "", "", "Please make sure that the 'Last Name' is filled."},
                {"alice", "Me", "Myself", "", "You cannot add yourself as a contact."},
                {"", "Me", "Again", "5550001111", "You cannot add yourself as a contact."},
                {"annie", "Anna", "Smith", "", "This user has blocked you."},
                {"bobby", "Bob", "Again", "", "This user is already in your contact list."},
        };
        for (String[] c : cases) {
            // The reset clears the previous toast, so the wait below only ends on this row's
            // answer.
            ShadowToast.reset();
            type(edit, R.id.contact_username, c[0]);
            type(edit, R.id.first_name, c[1]);
            type(edit, R.id.last_name, c[2]);
            type(edit, R.id.user_phone, c[3]);
            edit.findViewById(R.id.addNewContactBtn).performClick();
            idleUntil("the answer to " + c[0], () -> ShadowToast.getTextOfLatestToast() != null);
            // endsWith is used because the toast may put a prefix before the server's message.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(c[4]));
        }
        assertFalse(edit.isFinishing());
        // None of the cases added a contact, so only bobby remains.
        assertEquals(1, contacts("alice").size());
    }

    @Test
    public void editBackArrowWithoutChangesOrAnsweringNoSavesNothing() {
        users();
        long carl = addContact("alice", "", "Carl", "Phone", "5551234567");
        logInAlice();
        EditContactProfileActivity unchanged = editScreen(carl);
        unchanged.findViewById(R.id.toolbar_back_btn).performClick();
        assertTrue(unchanged.isFinishing());
        // When nothing was changed, back leaves at once and no confirm dialog is shown. editScreen
        // reset the dialog shadow, so a null here refers to this screen only.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        EditContactProfileActivity edit = editScreen(carl);
        type(edit, R.id.last_name, "Fone");
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        answer("Do you really want to update this contact?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        // Answering no also closes the screen, and the last name stays Phone.
        assertEquals("Phone", onlyContact("alice").getLastName());
    }

    @Test
    public void backOnAContactWithoutALastNameLeavesWithoutAsking() {
        users();
        ImportContactsByPhone phoneBook = new ImportContactsByPhone(); // a phone-book entry with no last name
        phoneBook.setFirstName("Imre");
        phoneBook.setPhoneNumber("555-111-2222");
        new ClearRestAPI().post("/users/alice/importcontacts", List.of(phoneBook), null, null);
        logInAlice();
        // Imre is the only contact, so he is at index 0.
        EditContactProfileActivity edit = editScreen(uUtilities.getContactList().get(0).getId());
        assertEquals("", text(edit, R.id.last_name));
        edit.findViewById(R.id.toolbar_back_btn).performClick();
        assertTrue(edit.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRowReusedFromAnUnknownStatusShowsTheBorderAgain() {
        users();
        server.store.byUserName("annie").statusName = "Offline";
        addContact("alice", "annie", "Anna", "Smith", "");
        addContact("alice", "bobby", "Bob", "Builder", "");
        ContactsActivity contacts = openContacts(2);
        ListView list = contacts.findViewById(R.id.settings_list);
        // Anna's status is Offline, so her row hides the border icon.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.compose_message_contact_icon).getVisibility());
        // Anna's row scrolls away and is reused for Bob, who is available.
        assertEquals(R.drawable.profile_picture_rounded_available, border(list.getAdapter().getView(1, row, list)));
    }

    @Test
    public void aPhoneBookEntryWithoutAFirstNameIsListed() {
        users();
        addContact("alice", "bobby", "Bob", "Builder", "");
        ImportContactsByPhone phoneBook = new ImportContactsByPhone();
        phoneBook.setFirstName("");
        phoneBook.setLastName("Plumber");
        phoneBook.setPhoneNumber("555-444-3333");
        new ClearRestAPI().post("/users/alice/importcontacts", List.of(phoneBook), null, null);
        ContactsActivity contacts = openContacts(2);
        ListView list = contacts.findViewById(R.id.settings_list);
        // An empty first name gives the display name " Plumber" and a header of a single space,
        // which sorts before B. The phone-book entry has no user name line.
        assertEquals(List.of(" ", "1", " Plumber", "B", "1", "Bob Builder", "bobby"), visibleTexts(layout(list)));
        // the dialer's and Compose's contact lists file it the same way
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        assertTrue(visibleTexts(layout((ListView) dialer.findViewById(R.id.contactsList))).contains(" Plumber"));
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        assertTrue(visibleTexts(layout((ListView) compose.findViewById(R.id.settings_list))).contains(" Plumber"));
    }

    // --- helpers ---

    private void users() {
        // alice's number, 5550001111, is used by the add-yourself case.
        register("alice", "secret1", "5550001111");
        register("bobby", "secret2", "5550002222");
        register("annie", "secret3", "5550003333");
    }

    /** Logs alice in; the inbox loads her contacts, as when the app starts. */
    private Activity logInAlice() {
        // The list is cleared so that the wait below only passes once the inbox has loaded it
        // afresh.
        uUtilities.setContactList(null);
        Activity inbox = logIn("alice", "secret1");
        idleUntil("the contacts", () -> uUtilities.getContactList() != null);
        return inbox;
    }

    /** Opens the contacts screen from the inbox's side menu. */
    private ContactsActivity openContacts(int count) {
        Activity inbox = logInAlice();
        inbox.findViewById(R.id.contactsMenuBtn).performClick();
        ContactsActivity contacts = next(inbox);
        // The wait ends only when the adapter holds exactly count contacts, so callers must pass
        // the number they seeded.
        idleUntil("the list", () -> ((ListView) contacts.findViewById(R.id.settings_list)).getCount() == count);
        // The layout pass creates the row views that the tests then read with getChildAt.
        layout(contacts.findViewById(R.id.settings_list));
        return contacts;
    }

    private EditContactProfileActivity newContactScreen(ContactsActivity contacts) {
        contacts.findViewById(R.id.contacts_add_new).performClick();
        return next(contacts);
    }

    private ProfileActivity openProfile(long id) {
        // ProfileActivity reads its contact from this static field, so it must be set before the
        // activity is started.
        ProfileActivity.currentContact = contactWithId(id);
        ProfileActivity profile = start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // The edit button being enabled is taken as the sign that the profile has finished
        // loading.
        idleUntil("the profile", () -> profile.findViewById(R.id.ProfileEditCantainer).isEnabled());
        return profile;
    }

    private EditContactProfileActivity editScreen(long id) {
        // The reset ensures that getLatestAlertDialog only sees dialogs raised on this screen.
        ShadowAlertDialog.reset();
        ProfileActivity profile = openProfile(id);
        profile.findViewById(R.id.ProfileEditCantainer).performClick();
        return next(profile);
    }

    private ProfilePicturePopupActivity openPopup(Contact contact) {
        ProfilePicturePopupActivity.currentContact = contact;
        return start(new Intent(RuntimeEnvironment.getApplication(), ProfilePicturePopupActivity.class));
    }

    private static Contact contactWithId(long id) {
        // Only the id is set, and the screens look up the rest of the contact from it.
        Contact c = new Contact();
        c.setId(id);
        return c;
    }

    private static File jpeg(File file) {
        // The file is a solid-color 40 by 30 image saved at JPEG quality 90. A write failure fails
        // the test through an AssertionError.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Picks an image file in the screen's file chooser. */
    private static void pickPhoto(Activity screen, String name) {
        File file = jpeg(new File(screen.getCacheDir(), name));
        screen.findViewById(R.id.edit_account_photo).performClick();
        // Clicking the photo starts a chooser for a result. That pending request is answered with
        // RESULT_OK and the file's URI, as if the user had picked it.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is checked first, so the wrong dialog fails the test before a
        // button is clicked.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // The always-true condition is the same idiom that layout uses before it measures.
        idleUntil("the answer", () -> true);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView letter(ContactsActivity contacts, String letter) {
        android.view.ViewGroup index = contacts.findViewById(R.id.side_index);
        for (int i = 0; i < index.getChildCount(); i++) {
            // The side index is scanned for a child whose text equals the letter. If none matches,
            // an AssertionError naming the letter is thrown.
            if (((TextView) index.getChildAt(i)).getText().toString().equals(letter)) return (TextView) index.getChildAt(i);
        }
        throw new AssertionError(letter);
    }

    /** The drawable resource a row's (or view's) picture border was given. */
    private static int border(View v) {
        // Takes either the icon or border view itself or a row that contains the icon.
        View b = v.getId() == R.id.compose_message_contact_icon || v.getId() == R.id.picture_border ? v
                : v.findViewById(R.id.compose_message_contact_icon);
        assertEquals(View.VISIBLE, b.getVisibility());
        // Returns the resource id that the background drawable was created from, such as
        // R.drawable.profile_picture_rounded_available.
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /** Lays the list out (tall enough for every row, or the given height). */
    private static int thumbnailWidth(View row) {
        // Reads the pixel width of the bitmap in the row's profile_photo image. The cast fails if
        // that drawable is not a BitmapDrawable.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.profile_photo))
                .getDrawable()).getBitmap().getWidth();
    }

    private static ListView layout(ListView list) {
        // At 2000 px tall, every seeded row fits and is laid out.
        return layout(list, 2000);
    }

    private static ListView layout(ListView list, int height) {
        idleUntil("layout", () -> true);
        // The list is measured and laid out at exactly 480 px wide, because child views and
        // getFirstVisiblePosition only reflect a completed layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static long addContact(String owner, String user, String first, String last, String phone) {
        AddContactResponse a = (AddContactResponse) addContactResponse(owner, user, first, last, phone).getContent();
        // An error code of 0 means the add succeeded. The id of the new contact is returned.
        assertEquals(0, a.getErrorCode());
        return a.getNewContact().getId();
    }

    private static int addContactCode(String owner, String user, String first, String last, String phone) {
        // The code is returned without a check, so tests can assert an expected failure code.
        return ((AddContactResponse) addContactResponse(owner, user, first, last, phone).getContent()).getErrorCode();
    }

    private static ClearHttpResponse addContactResponse(String owner, String user, String first, String last, String phone) {
        // The null arguments send the contact without a photo.
        return new ClearRestAPI().addContactWithPhoto("/users/" + owner + "/contacts/", contact(user, first, last, phone),
                null, null, null, null);
    }

    private static AddContact contact(String user, String first, String last, String phone) {
        AddContact c = new AddContact();
        c.setUserName(user);
        c.setFirstName(first);
        c.setLastName(last);
        // Both emails are sent as empty strings.
        c.setWorkEmail("");
        c.setPersonalEmail("");
        c.setPhoneNumber(phone);
        return c;
    }

    /** The owner's contacts as the server holds them. */
    @SuppressWarnings("unchecked")
    private static List<Contact> contacts(String owner) {
        // Gson's TypeToken keeps the generic list type for deserializing. The result is copied
        // into an ArrayList.
        return new ArrayList<>((List<Contact>) new ClearRestAPI().getList("/users/" + owner + "/contacts", null,
                new com.google.gson.reflect.TypeToken<List<Contact>>() {}.getType()).getContent());
    }

    private static Contact onlyContact(String owner) {
        List<Contact> all = contacts(owner);
        // Fails unless the owner has exactly one contact.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static byte[] picture(String owner, long id) {
        try {
            // Fetches the preview image. Tests treat a null result as no picture stored, and an
            // IOException fails the test.
            return new ClearRestAPI().downloadFile("/users/" + owner + "/contacts/" + id + "/picture/preview", null, null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
