/*
 * Brings up BWPhone over TCP under Robolectric and resets the app-wide VoIP registration state to
 * NOT_REGISTERED. It then adds an account through ClearSipPhone and expects that state to read
 * REGISTERED as soon as addAcc returns. The phone is closed after each test.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pririZa.clear.Constants;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.teldavik.bwsip.BWPhone;
import com.teldavik.bwsip.constants.BWTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registering the app's VoIP account reaches InboxFragment.notifyLocalAccountRegistrationState. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldavik.bwsip") // Robolectric then skips BWPhone's System.loadLibrary
public class ClearSipAccountTest {

    @After
    public void closePhone() {
        // Closing after each test lets the next one set the transport and initialize the phone
        // again.
        BWPhone.getInstance().close();
    }

    @Test
    public void registeringReportsRegistered() throws Exception {
        BWPhone.getInstance().setTransportType(BWTransport.TCP);
        BWPhone.getInstance().initialize();
        // Reset first so a REGISTERED state left over from elsewhere cannot make the test pass.
        uCallUtilities.setVoipRegState(Constants.RegistrationState.NOT_REGISTERED);

        AccountConfig cfg = new AccountConfig();
        cfg.setIdUri("sip:42@203.0.113.10");
        cfg.getRegConfig().setRegistrarUri("sip:203.0.113.10:5070;transport=tcp");
        // The state is read straight after addAcc with no waiting, so registration is expected to
        // be reported during that call.
        ClearSipAccount account = new ClearSipPhone().addAcc(cfg);

        assertNotNull(account);
        assertEquals(Constants.RegistrationState.REGISTERED, uCallUtilities.getVoipRegState());
    }
}
