package com.teldavik.bwsip;

import android.util.Log;

import com.teldavik.bwsip.constants.BWCallState;
import com.teldavik.bwsip.constants.BWSipResponse;
import com.teldavik.bwsip.delegates.BWCallDelegate;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * A call of a BWAccount. For an outgoing call set the remote URI ("number@realm") and call
 * <b>makeCall</b>; incoming calls are handed to the account delegate. State changes are passed to
 * the delegate on the BWPhone handler thread until the call is closed.
 */
public class BWCall {
	Call myCall;
	private BWAccount account;
	private BWCallDelegate delegate;
	private String remoteUri;
	private BWCallState lastState;
	private boolean muted;
	
	public BWCall(BWAccount account) {
		this(account, -1);
	}
	
	BWCall(BWAccount account, int callId) {
		this.account = account;
		myCall = new BWPjCall(account.account, callId);
		lastState = BWCallState.NULL;
		if (callId != -1) {
			try {
				CallInfo ci = myCall.getInfo();
				remoteUri = ci.getRemoteUri();
				lastState = BWCallState.get(ci.getState().swigValue());
			} catch (Exception e) {
				Log.e("BWSip", "Error reading the incoming call", e);
			}
		}
		account.calls.add(this);
	}
	
	public void setDelegate(BWCallDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Sets the URI to call, with or without the "sip:" scheme, e.g. "+15551234567@example.com".
	 */
	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}
	
	public String getRemoteUri() {
		return remoteUri;
	}
	
	public String getLocalUri() {
		try {
			return myCall.getInfo().getLocalUri();
		} catch (Exception e) {
			return null;
		}
	}
	
	public BWCallState getLastState() {
		return lastState;
	}
	
	/**
	 * Calls the remote URI over the BWPhone transport.
	 */
	public void makeCall() {
		String uri = remoteUri.startsWith("sip:") ? remoteUri : "sip:" + remoteUri;
		String transport = BWPhone.getInstance().getTransportTag();
		if (transport != null)
			uri += ";transport=" + transport;
		try {
			myCall.makeCall(uri, new CallOpParam(true));
		} catch (Exception e) {
			Log.e("BWSip", "Error making the call", e);
		}
	}
	
	/**
	 * Answers an incoming call with the given response (OK accepts it).
	 */
	public void answerCall(BWSipResponse response) {
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.swigToEnum(response.getValue()));
		try {
			myCall.answer(prm);
		} catch (Exception e) {
			Log.e("BWSip", "Error answering the call", e);
		}
	}
	
	public void hangupCall() {
		try {
			myCall.hangup(new CallOpParam());
		} catch (Exception e) {
			Log.e("BWSip", "Error hanging up the call", e);
		}
	}
	
	/**
	 * Releases the call: it leaves its account and no further states reach the delegate.
	 */
	public void close() {
		delegate = null;
		account.calls.remove(this);
	}
	
	public void dialDTMF(String digits) {
		try {
			myCall.dialDtmf(digits);
		} catch (Exception e) {
			Log.e("BWSip", "Error dialing DTMF", e);
		}
	}
	
	public boolean isMuted() {
		return muted;
	}
	
	/**
	 * Mutes or unmutes the microphone on this call: the transmit level of its active audio media
	 * goes to 0, or back to the BWPhone output volume.
	 */
	public void setMute(boolean mute) {
		muted = mute;
		try {
			CallMediaInfoVector cmiv = myCall.getInfo().getMedia();
			for (int i = 0; i < cmiv.size(); i++) {
				CallMediaInfo cmi = cmiv.get(i);
				if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
						&& cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
					AudioMedia.typecastFromMedia(myCall.getMedia(i)).adjustTxLevel(
						mute ? 0 : BWPhone.getInstance().getOutputVolume());
			}
		} catch (Exception e) {
			Log.e("BWSip", "Error setting mute", e);
		}
	}
	
	private class BWPjCall extends Call {
		BWPjCall(org.pjsip.pjsua2.Account account, int callId) {
			super(account, callId);
		}
		
		@Override
		public void onCallState(OnCallStateParam prm) {
			try {
				lastState = BWCallState.get(getInfo().getState().swigValue());
			} catch (Exception e) {
				Log.e("BWSip", "Error reading the call state", e);
				return;
			}
			if (lastState == BWCallState.DISCONNECTED)
				account.calls.remove(BWCall.this);
			account.post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null)
						delegate.onCallStateChanged(BWCall.this);
				}
			});
		}
	}
}
