package org.pjsip.pjsua2.app;

import com.pririZa.clear.Fragments.InboxFragment;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The user's SIP account for calls between app users. Registration results and incoming calls
 * are passed to InboxFragment.
 */
public class ClearSipAccount extends Account {
    public AccountConfig cfg;

    public ClearSipAccount(AccountConfig config) {
        cfg = config;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        InboxFragment.notifyLocalAccountRegistrationState(prm);
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        InboxFragment.acceptVoipCall(prm);
    }
}
