package com.teldavik.bwsip;

import android.util.Log;

import com.teldavik.bwsip.constants.BWSipResponse;
import com.teldavik.bwsip.delegates.BWAccountDelegate;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * A SIP account on a registrar (realm). Set the registrar, credentials and intervals, then call
 * <b>connect</b> to add the account to the BWPhone and register it. Registration results and
 * incoming calls are passed to the delegate on the BWPhone handler thread.
 */
public class BWAccount {
	/**
	 * The calls of this account that are not disconnected or closed yet.
	 */
	List<BWCall> calls;
	Account account;
	private BWPhone phone;
	private BWAccountDelegate delegate;
	private boolean iceEnabled;
	private String registrar;
	private String username;
	private String password;
	private int registrationRetryInterval;
	private int registrationInterval;
	private BWSipResponse lastState;
	private boolean registrationActive;
	private int registrarInterval;
	
	public BWAccount(BWPhone phone) {
		this.phone = phone;
		calls = new ArrayList<BWCall>();
		registrationRetryInterval = 300;
		registrationInterval = 300;
	}
	
	public void setDelegate(BWAccountDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setIceEnabled(boolean iceEnabled) {
		this.iceEnabled = iceEnabled;
	}
	
	/**
	 * Sets the registrar domain (realm), e.g. "example.com". It is also the domain of the account.
	 */
	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}
	
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public void setRegistrationRetryInterval(int seconds) {
		registrationRetryInterval = seconds;
	}
	
	public void setRegistrationInterval(int seconds) {
		registrationInterval = seconds;
	}
	
	/**
	 * Creates the account in the library with the current settings, which registers it, and adds
	 * it to the BWPhone.
	 */
	public void connect() {
		String transport = phone.getTransportTag() == null ? "" : ";transport=" + phone.getTransportTag();
		AccountConfig cfg = new AccountConfig();
		cfg.setIdUri("sip:" + username + "@" + registrar);
		cfg.getRegConfig().setRegistrarUri("sip:" + registrar + transport);
		cfg.getRegConfig().setTimeoutSec(registrationInterval);
		cfg.getRegConfig().setRetryIntervalSec(registrationRetryInterval);
		cfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", username, 0, password));
		cfg.getNatConfig().setIceEnabled(iceEnabled);
		account = new BWPjAccount();
		phone.addAccount(this);
		try {
			account.create(cfg);
		} catch (Exception e) {
			Log.e("BWSip", "Error connecting the account", e);
		}
	}
	
	/**
	 * Removes the account from the library (which unregisters it) and from the BWPhone.
	 */
	public void close() {
		if (account != null) {
			account.delete();
			account = null;
		}
		registrationActive = false;
		phone.removeAccount(this);
	}
	
	/**
	 * Sends a new registration (renew true) or an unregistration (renew false).
	 */
	public void updateRegistration(boolean renew) {
		try {
			account.setRegistration(renew);
		} catch (Exception e) {
			Log.e("BWSip", "Error updating the registration", e);
		}
	}
	
	/**
	 * The response of the registrar to the last (un)registration, null before the first one.
	 */
	public BWSipResponse getLastState() {
		return lastState;
	}
	
	public boolean isRegistrationActive() {
		return registrationActive;
	}
	
	/**
	 * The registration interval granted by the registrar, in seconds.
	 */
	public int getRegistrationRegistrarInterval() {
		return registrarInterval;
	}
	
	/**
	 * Runs a delegate callback on the BWPhone handler thread (or here while it has none).
	 */
	void post(Runnable callback) {
		if (phone.handler != null)
			phone.handler.post(callback);
		else
			callback.run();
	}
	
	private class BWPjAccount extends Account {
		@Override
		public void onRegState(OnRegStateParam prm) {
			int code = prm.getCode().swigValue();
			lastState = BWSipResponse.get(code);
			registrarInterval = (int) prm.getExpiration();
			registrationActive = code / 100 == 2 && prm.getExpiration() > 0;
			post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null)
						delegate.onRegStateChanged(BWAccount.this);
				}
			});
		}
		
		@Override
		public void onIncomingCall(OnIncomingCallParam prm) {
			final BWCall call = new BWCall(BWAccount.this, prm.getCallId());
			post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null)
						delegate.onIncomingCall(call);
				}
			});
		}
	}
}
