package com.pririZa.clear.activities;

import android.os.Bundle;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.R;

/**
 * Hosts ChatFragment, which reads the chat to show ("participant", "shownParticipant",
 * "groupChatId", "sendSms", "content") from this activity's intent.
 */
public class ChatActivity extends uActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.chat_fragment_container, new ChatFragment()).commit();
        }
    }
}
