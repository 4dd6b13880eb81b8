package com.teldavik.bwsip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teldavik.bwsip.constants.BWOutputRoute;
import com.teldavik.bwsip.constants.BWTransport;
import com.teldavik.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_qos_flag;
import org.pjsip.pjsua2.pj_qos_type;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_state;

/**
 * This class is an interface between the PJSIP native library and your code. You must call
 * <b>BWPhone.getInstance().initialize()</b> to start the PJSIP/PJSUA libraries. To close the
 * PJSIP/PJSUA libraries you must call <b>BWPhone.getInstance().close()</b>.
 */
public class BWPhone{
	static{
		// The native pjsua2 library is loaded once, when the class is first used, so it is in
		// place before any Endpoint or other pjsua2 object is built here.
		System.loadLibrary("pjsua2");
	}
	
	/**
	 * The list of STUN servers to use during the library initialization.
	 */
	public StringVector stunServers;
	
	/**
	 * The list of NAME servers to use. Empty means that the system will use the default servers.
	 */
	public StringVector nameServers;
	
	/**
	 * The context used for the keep-alive. When this property is set the keep-alive is considered
	 * active (see <b>isKeepAliveActive</b> and <b>setKeepAlive</b>).
	 */
	public Context context;
	protected Endpoint endpoint;
	private BWLogWriter logWriter;
	private int logLevel;
	private long clientPort;
	private BWTransport transportType;
	private TransportConfig transportCfg;
	private String transportTag;
	private EpConfig endpointCfg;
	private String userAgent;
	private boolean srvResolution;
	private static BWPhone instance;
	private float inputVolume;
	private float outputVolume;
	public List<BWAccount> accounts;
	protected Handler handler;
	
	private BWPhone() {
		stunServers = new StringVector();
		nameServers = new StringVector();
		context = null;
		logLevel = 0;
		clientPort = 0;
		transportType = BWTransport.UDP;
		userAgent = "BWSip Framework v1.0";
		srvResolution = true;
		inputVolume = 1;
		outputVolume = 1;
		accounts = new ArrayList<BWAccount>();
		
		// This is the default STUN entry. Callers can change stunServers before initialize, which
		// passes the list to the UA config as it is.
		stunServers.add("stun.registration.provider.example");
		
		// Background thread with its own looper for the handler
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Looper.prepare must run before the Handler is created, because a Handler built
				// on a thread without a looper throws.
				Looper.prepare();
				// The handler is assigned on the background thread, so it can still be null right
				// after the constructor returns.
				handler = new Handler();
				// loop blocks for the life of this thread, so messages posted to handler keep
				// running on it.
				Looper.loop();
			}
		}).start();
	}
	
	/**
	 * Returns the (singleton) BWPhone instance.
	 * @return The BWPhone instance.
	 */
	public static BWPhone getInstance() {
        if (instance == null) {
            instance = new BWPhone();
        }
		
        return instance;
    }
	
	/**
	 * Initializes the BWPhone with all the parameters already stipulated, and with default values
	 * for those parameters that haven't been modified. After all the custom configuration has been
	 * set then call this method at least once.
	 */
	public void initialize() {
		try {
			// The order matters: libCreate, then build the config, then libInit, then create the
			// transport, then libStart. The transport and libStart both need the library already
			// initialized.
			endpoint = new Endpoint();
			endpoint.libCreate();
			endpointCfg = new EpConfig();
			endpointCfg.getUaConfig().setUserAgent(userAgent);
			
			// Set the STUN servers to use
			endpointCfg.getUaConfig().setStunServer(stunServers);
			
			// Set the Google name servers only if SRV resolution is on
			if (hasSrvResolution()) {
				// The returned list is appended to, so it must be mutable. The public resolvers go
				// after the system ones, and the contains checks keep them from appearing twice in
				// this list.
				List<String> servers = Util.getNameServers();
				if (!servers.contains("8.8.8.8"))
					servers.add("8.8.8.8");
				if (!servers.contains("8.8.4.4"))
					servers.add("8.8.4.4");
				for (String server : servers)
					nameServers.add(server);
			}
			
			// Set the name servers
			endpointCfg.getUaConfig().setNameserver(nameServers);
			
			// Set the log configuration
			logWriter = new BWLogWriter();
			// The writer is kept in a field so close can delete it after the library is destroyed.
			endpointCfg.getLogConfig().setWriter(logWriter);
			// logLevel is read only here, so setLogLevel has no effect once initialize has run.
			endpointCfg.getLogConfig().setLevel(logLevel);
			
			endpoint.libInit(endpointCfg);
			
			// Create the transport and start the library
			transportCfg = new TransportConfig();
			transportCfg.setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE);
			// The DSCP flag must be set, or dscp_val is not applied. 46 is the Expedited
			// Forwarding class usually used for voice.
			transportCfg.getQosParams().setFlags((short)pj_qos_flag.PJ_QOS_PARAM_HAS_DSCP.swigValue());
			transportCfg.getQosParams().setDscp_val((short)46);
			// The default port 0 lets the system choose a free local port.
			transportCfg.setPort(clientPort);
			// transportCfg must be fully set before this call, because createTransport reads it.
			createTransport();
			endpoint.libStart();
		} catch (Exception e) {
			// Failures here are only logged. Callers learn the outcome through isInitialized.
			Log.e("BWSip", "Error initializing the BWPhone", e);
		}
	}
	
	/**
	 * Does nothing unless the library is running. It appends the system servers and the public
	 * fallbacks that nameServers does not hold yet and passes the config to libInit again.
	 * Exceptions from libInit are ignored.
	 */
	public void updateNameServers() {
		if (isInitialized()) {
			List<String> servers = Util.getNameServers();
			for (String server : servers)
				if (!nameServers.contains(server))
					nameServers.add(server);
			if (!nameServers.contains("8.8.8.8"))
				nameServers.add("8.8.8.8");
			if (!nameServers.contains("8.8.4.4"))
				nameServers.add("8.8.4.4");
			
			// Set the name servers
			endpointCfg.getUaConfig().setNameserver(nameServers);
			try {
				endpoint.libInit(endpointCfg);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Determines whether the BWPhone is initialized or not. This method should always be called
	 * before doing anything else.
	 * @return true if the BWPhone is initialized, false otherwise.
	 */
	public boolean isInitialized() {
		boolean isReady = false;
		// Only the RUNNING state counts, so a library that was created but failed before libStart
		// reports false.
		if (endpoint != null && endpoint.libGetState() == pjsua_state.PJSUA_STATE_RUNNING)
			isReady = true;
		return isReady;
	}
	
	/**
	 * transportTag is set only after transportCreate returns. If that call throws, the tag keeps
	 * its previous value, which is null before the first success.
	 */
	public void createTransport() throws Exception {
		switch (transportType) {
			case UDP : endpoint.transportCreate(
				pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportCfg);
				transportTag = "udp";
				break;
			case TCP : endpoint.transportCreate(
				pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportCfg);
				transportTag = "tcp";
				break;
			case TLS : endpoint.transportCreate(
				pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportCfg);
				transportTag = "tls";
				break;
		}
	}
	
	/**
	 * Closes the PJSUA libs. Only call this method when you are sure you won't need the library
	 * anymore, because you must call <b>initialize</b> afterwards if you want to use any BWPhone
	 * functionality again.
	 */
	public void close() {
		if (endpoint != null) {
			try {
				// libDestroy runs before delete. delete still runs if libDestroy throws, because
				// the exception is caught.
				endpoint.libDestroy();
			} catch (Exception e) {
				Log.e("BWSip", "Error closing the BWPhone", e);
			}
		}
		if (endpoint != null) {
			endpoint.delete();
		}
		// Clearing endpoint makes isInitialized return false and lets close be called again.
		endpoint = null;
		// Accounts are only removed from the list here, not deleted.
		accounts.clear();
		if (logWriter != null) {
			logWriter.delete();
			logWriter = null;
		}
	}
	
	/**
	 * Sets the output route for the audio.
	 * @param context - The activity context.
	 * @param outputRoute - The route to set.
	 */
	public void setAudioOutputRoute(Context context, BWOutputRoute outputRoute) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Every route other than LOUDSPEAKER goes to the default branch. Bluetooth SCO is turned
		// off in both branches.
		switch (outputRoute) {
			case LOUDSPEAKER:
				am.setSpeakerphoneOn(true);
				am.setBluetoothScoOn(false);
				break;
			default:
				am.setSpeakerphoneOn(false);
				am.setBluetoothScoOn(false);
				break;
		}
	}
	
	/**
	 * Returns the current log level for the library.
	 * @return The current log level.
	 */
	public int getLogLevel() {
		return logLevel;
	}
	
	/**
	 * Sets the log level for the library. This method must be called before the BWPhone is
	 * initialized (<b>initialize</b> method).
	 * @param logLevel - The log level to set.
	 */
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	/**
	 * Returns the client port currently set for the library.
	 * @return The client port.
	 */
	public long getClientPort() {
		return clientPort;
	}
	
	/**
	 * Sets the client port to use for the library. This method must be called before the BWPhone
	 * is initialized (<b>initialize</b> method).
	 * @param clientPort - The client port to set.
	 */
	public void setClientPort(long clientPort) {
		this.clientPort = clientPort;
	}
	
	/**
	 * Returns the transport type used by the library.
	 * @return The transport type.
	 */
	public BWTransport getTransportType() {
		return transportType;
	}
	
	/**
	 * Sets the transport type to use for the library. This method must be called before the
	 * BWPhone is initialized (<b>initialize</b> method).
	 * @param transportType - The transport type to set.
	 */
	public void setTransportType(BWTransport transportType) {
		this.transportType = transportType;
	}
	
	public String getTransportTag() {
		return transportTag;
	}
	
	/**
	 * Returns the user agent used by the library.
	 * @return The user agent.
	 */
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Sets the user agent to use in the SIP protocol. This method must be called before the
	 * BWPhone is initialized (<b>initialize</b> method).
	 * @param userAgent - The user agent to set.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Determines whether the library is set to resolve the DOMAIN or not (if so, the system and
	 * Google name servers are configured on initialization).
	 * @return True if the library is resolving the DOMAIN, false otherwise.
	 */
	public boolean hasSrvResolution() {
		return srvResolution;
	}
	
	/**
	 * Sets whether the library must try to resolve the DOMAIN or not. This method must be called
	 * before the BWPhone is initialized (<b>initialize</b> method).
	 * @param srvResolution - Whether to resolve the DOMAIN or not.
	 */
	public void setSrvResolution(boolean srvResolution) {
		this.srvResolution = srvResolution;
	}
	
	/**
	 * Returns true if the keep alive is active for the library, that is, if a context is set.
	 * @return True if the keep-alive is active, false otherwise.
	 */
	public boolean isKeepAliveActive() {
		return context != null;
	}
	
	/**
	 * Sets (enables or disables) the keep-alive for the library by storing the given context.
	 * @param context - The activity context if enabling the keep-alive, null if disabling it.
	 */
	public void setKeepAlive(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the input volume level for the calls.
	 * @return The input volume level.
	 */
	public float getInputVolume() {
		return inputVolume;
	}
	
	/**
	 * Sets (changes) the input volume for calls. Input volume refers to the volume of the remote
	 * party.
	 * @param volume - The new input volume.
	 */
	public void setInputVolume(float volume) {
		// The stored level is also applied to current calls. Only audio media that are ACTIVE or
		// REMOTE_HOLD are changed, and each call has its own try, so one failing call does not
		// stop the rest.
		inputVolume = volume;
		
		// Apply the change immediately to any active call's input volume
		List<BWCall> calls = getCallList();
		for (BWCall call : calls) {
			try {
				CallInfo ci = call.myCall.getInfo();
				CallMediaInfoVector cmiv = ci.getMedia();
				for (int i = 0; i < cmiv.size(); i++) {
					CallMediaInfo cmi = cmiv.get(i);
					if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (
						cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
						cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
					{
						// Index i in the media info vector is the same index getMedia expects.
						Media m = call.myCall.getMedia(i);
						AudioMedia am = AudioMedia.typecastFromMedia(m);
						// A level of 1 leaves the received audio unchanged, and 0 mutes it.
						am.adjustRxLevel(volume);
					}
				}
			} catch (Exception e) {
				Log.e("BWSip", "Error setting input volume", e);
			}
		}
	}
	
	/**
	 * Returns the output volume level for the calls.
	 * @return The output volume level.
	 */
	public float getOutputVolume() {
		return outputVolume;
	}
	
	/**
	 * Sets (changes) the output volume for calls. Output volume refers to the volume of the local
	 * party.
	 * @param volume - The new output volume.
	 */
	public void setOutputVolume(float volume) {
		outputVolume = volume;
		
		// Apply the change immediately to any active call's output volume
		List<BWCall> calls = getCallList();
		for (BWCall call : calls) {
			try {
				CallInfo ci = call.myCall.getInfo();
				CallMediaInfoVector cmiv = ci.getMedia();
				for (int i = 0; i < cmiv.size(); i++) {
					CallMediaInfo cmi = cmiv.get(i);
					if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (
						cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
						cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
					{
						Media m = call.myCall.getMedia(i);
						AudioMedia am = AudioMedia.typecastFromMedia(m);
						// A level of 1 leaves the transmitted audio unchanged, and 0 mutes it.
						am.adjustTxLevel(volume);
					}
				}
			} catch (Exception e) {
				Log.e("BWSip", "Error setting output volume", e);
			}
		}
	}
	
	/**
	 * Matching uses equals. An equal account is replaced in its current position, otherwise the
	 * account is appended, so the list holds no duplicates.
	 */
	protected void addAccount(BWAccount account) {
		int index = accounts.indexOf(account);
		if (index == -1) {
			accounts.add(account);
		} else {
			accounts.set(index, account);
		}
	}
	
	protected void removeAccount(BWAccount account) {
		accounts.remove(account);
	}
	
	/**
	 * Returns a new list holding the calls of every account, in account order.
	 */
	private List<BWCall> getCallList() {
		// Get all the calls from all the accounts
		List<BWCall> calls = new ArrayList<BWCall>();
		for (BWAccount account : accounts)
			calls.addAll(account.calls);
		return calls;
	}
	
	private class BWLogWriter extends LogWriter {
		@Override
		public void write(LogEntry entry) {
			// Every pjsua2 entry is logged at info level, whatever its own level.
			Log.i("PJSUA2", entry.getMsg());
		}
	}
}
