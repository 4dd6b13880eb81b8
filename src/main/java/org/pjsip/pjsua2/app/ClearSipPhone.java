package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.AccountConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoIP phone for calls between app users. It holds the SIP accounts only: the pjsua2
 * Endpoint (one per process) is created and started by BWPhone, so none is created here.
 */
public class ClearSipPhone {
    public List<ClearSipAccount> accList = new ArrayList<ClearSipAccount>();

    /**
     * Creates an account with the given config and adds it to the list. Returns null if the
     * library refuses it (for example when BWPhone has not started the library).
     */
    public ClearSipAccount addAcc(AccountConfig cfg) {
        ClearSipAccount acc = new ClearSipAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            return null;
        }
        accList.add(acc);
        return acc;
    }
}
