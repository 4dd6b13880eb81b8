/*
 * Tests end to end, against the replacement backend, how a chat's one encryption key is stored and
 * shared. Each test registers users and switches between them with onOwnPhone, which wipes the
 * previous user's local data. It sends through the chat or Compose screens, runs the pending key
 * syncs, and checks that each participant's chat shows every message. The helpers read
 * ChatFragment's static state, so every step waits for loading to end before the next one reads
 * the list.
 */
package com.pririZa.clear.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.R;
import com.pririZa.clear.activities.ChatActivity;
import com.pririZa.clear.activities.ComposeMessageActivity;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A chat's one key: a reply or a group message before the key sync, and Compose to a conversation that exists. */
public class ConversationKeyTest extends AppTestBase {

    /**
     * Every user here has the password "secret1". This also waits until ChatFragment has finished
     * loading.
     */
    private Activity onOwnPhone(String user) {
        Activity inbox = onOwnPhone(user, "secret1");
        settleChat();
        return inbox;
    }

    /**
     * settle drains the pools and the main looper. The extra wait also requires ChatFragment's
     * loading flag to be clear, so lists read afterwards are complete.
     */
    private static void settleChat() {
        settle();
        idleUntil("messages loaded", () -> !ChatFragment.isLoadingMessages);
    }

    private static Activity openChat(String participant) {
        return openChat(participant, -1);
    }

    /**
     * A group of -1 opens a one-to-one chat. Otherwise the participant string lists the group's
     * other members, comma separated. isSms is static, so it is reset here.
     */
    private static Activity openChat(String participant, long group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("participant", participant).putExtra("groupChatId", group);
        ChatFragment.isSms = false;
        Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        settleChat();
        return chat;
    }

    /**
     * The newest message is at index 0. A positive id there is taken as the server having accepted
     * it.
     */
    private static void reply(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.single_chat_text_Field)).setText(text);
        chat.findViewById(R.id.singe_chat_send_message_containerBtn).performClick();
        idleUntil("sent", () -> ChatFragment.listOfMessageViews.get(0).getId() > 0);
        settleChat();
    }

    /** The texts of all the chat's rows, laid out or not. */
    private static List<String> shown(Activity chat) {
        ListView list = chat.findViewById(R.id.single_chat_list);
        List<String> texts = new ArrayList<>();
        // getView with a null convertView builds a fresh row for each position. visibleTexts then
        // keeps only the texts that are shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(visibleTexts(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    private void compose(Activity inbox, String to, String text) {
        inbox.findViewById(R.id.compose_toolbar_btn).performClick();
        ComposeMessageActivity c = next(inbox);
        settleChat();
        ((EditText) c.findViewById(R.id.compose_message_search_contactsET)).setText(to);
        ((EditText) c.findViewById(R.id.composeMessageTextfieldET)).setText(text);
        c.findViewById(R.id.compose_message_send_btn).performClick();
        idleUntil("sent", c::isFinishing);
    }

    @Test
    public void theReceiverRepliesBeforeAndAfterHisKeySync() {
        register("alice", "secret1", "5550001111");
        register("brian", "secret1", "5550002222");
        onOwnPhone("alice");
        reply(openChat("brian"), "hello brian");

        onOwnPhone("brian");
        Activity chat = openChat("alice");
        reply(chat, "before my key came"); // no key on this phone yet: the message's own key is not kept
        assertTrue(SecurityKey.listAll(SecurityKey.class).isEmpty());
        syncKeys();
        // The chat is reopened after the sync so that it reloads with the key that is now stored.
        chat = openChat("alice");
        assertTrue(shown(chat).containsAll(List.of("hello brian", "before my key came")));
        reply(chat, "with my key");

        // The sender is back on a wiped phone and also needs a sync before the receiver's replies
        // can be read.
        onOwnPhone("alice");
        syncKeys();
        assertTrue(shown(openChat("brian")).containsAll(List.of("hello brian", "before my key came", "with my key")));
    }

    @Test
    public void composeToAnExistingConversationKeepsBothMessagesReadable() {
        register("alice", "secret1", "5550001111");
        register("brian", "secret1", "5550002222");
        Activity inbox = onOwnPhone("alice");
        compose(inbox, "brian", "first from compose");
        compose(inbox, "brian", "second from compose");
        assertTrue(shown(openChat("brian")).containsAll(List.of("first from compose", "second from compose")));
        // Exactly one key row after two Compose sends: the second send reused the conversation's
        // key.
        assertEquals(1, SecurityKey.listAll(SecurityKey.class).size());

        onOwnPhone("brian");
        syncKeys();
        assertTrue(shown(openChat("alice")).containsAll(List.of("first from compose", "second from compose")));
    }

    @Test
    public void aMemberSendsInTheGroupBeforeAndAfterHisKeySync() {
        // Each phone number is "555000" plus the four digits, for example "5550001111".
        for (String[] u : new String[][]{{"alice", "1111"}, {"brian", "2222"}, {"carol", "3333"}}) register(u[0], "secret1", "555000" + u[1]);
        for (String name : new String[]{"brian", "carol"}) {
            AddContact c = new AddContact();
            c.setUserName(name);
            c.setFirstName(name);
            c.setLastName("Contact");
            // Makes the other two users contacts of the first user directly on the backend, so
            // that Compose lists them.
            new ClearRestAPI().addContactWithPhoto("/users/alice/contacts", c, null, null, null, null);
        }
        // Clears the cached contact list, so the wait below sees the list loaded after login.
        uUtilities.setContactList(null);
        Activity inbox = onOwnPhone("alice");
        idleUntil("contacts", () -> uUtilities.getContactList() != null);
        inbox.findViewById(R.id.compose_toolbar_btn).performClick();
        ComposeMessageActivity c = next(inbox);
        settleChat();
        ListView contacts = c.findViewById(R.id.settings_list);
        // Clicking every contact row selects all of them, so the send creates a group.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
        ((EditText) c.findViewById(R.id.composeMessageTextfieldET)).setText("hello group");
        c.findViewById(R.id.compose_message_send_btn).performClick();
        idleUntil("group made", c::isFinishing);
        // The finished Compose screen started the group chat. Its groupChatId extra is used to
        // reopen the chat as each member.
        long group = shadowOf(c).getNextStartedActivity().getLongExtra("groupChatId", -1);

        onOwnPhone("brian");
        reply(openChat("alice, carol", group), "before my key came"); // the group key has not reached this phone
        syncKeys();
        Activity chat = openChat("alice, carol", group);
        assertTrue(shown(chat).containsAll(List.of("hello group", "before my key came")));
        reply(chat, "with my key");

        onOwnPhone("carol");
        syncKeys();
        assertTrue(shown(openChat("alice, brian", group)).containsAll(List.of("hello group", "before my key came", "with my key")));
    }
}
