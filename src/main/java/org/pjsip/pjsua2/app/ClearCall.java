package org.pjsip.pjsua2.app;

import android.util.Log;

import com.pririZa.clear.Fragments.InboxFragment;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * A call between app users. Every state change is passed to InboxFragment, which shows it on the
 * call screen.
 */
public class ClearCall extends Call {

    public ClearCall(ClearSipAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
            InboxFragment.notifyVoipCallStateChange(getInfo().getState());
        } catch (Exception e) {
            Log.e("ClearCall", "Error reading the call state", e);
        }
    }
}
