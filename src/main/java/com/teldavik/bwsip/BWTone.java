package com.teldavik.bwsip;

import android.os.Handler;
import android.util.Log;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.ToneDesc;
import org.pjsip.pjsua2.ToneDescVector;
import org.pjsip.pjsua2.ToneGenerator;

/**
 * This class is useful when you need to play/stop any tones (ringback, digits or any other).
 */
public class BWTone {
	/**
	 * This field is static, so all BWTone instances share one pjsua generator, created by the
	 * first constructor call.
	 */
	private static ToneGenerator pjsuaToneGen;
	private android.media.ToneGenerator androidToneGen;
	private boolean ringbackPlaying;
	
	/**
	 * Constructs a BWTone object. Remember that you must initialize the BWPhone before instantiating
	 * an object of BWTone.
	 */
	public BWTone() {
		// The constructor throws unless the library is in the RUNNING state.
		if (!BWPhone.getInstance().isInitialized())
			throw new IllegalStateException("The BWPhone is not initialized yet!");
		
		if (pjsuaToneGen == null) {
			try {
				pjsuaToneGen = new ToneGenerator();
				pjsuaToneGen.createToneGenerator();
			} catch (Exception e) {
				Log.e("BWSip", "Error initializing the tone", e);
			}
		}
	}
	
	/**
	 * Starts the ringback tone. It plays until the ringback is stopped (stopRingback).
	 */
	public void startRingback() {
		BWPhone phone = BWPhone.getInstance();
		ToneDesc toneDesc = new ToneDesc();
		// This is 440 Hz plus 480 Hz, on for 2 s and off for 4 s, so one cycle lasts 6 s. The true
		// passed to play repeats it until stopped.
		toneDesc.setFreq1((short)440);
		toneDesc.setFreq2((short)480);
		toneDesc.setOn_msec((short)2000);
		toneDesc.setOff_msec((short)4000);
		ToneDescVector toneDescVector = new ToneDescVector();
		toneDescVector.add(toneDesc);
		try {
			pjsuaToneGen.play(toneDescVector, true);
			
			AudDevManager mgr = phone.endpoint.audDevManager();
			
			// Sending the generator to the playback device lets the local user hear the ringback.
			pjsuaToneGen.startTransmit(mgr.getPlaybackDevMedia());
			mgr.getCaptureDevMedia().startTransmit(pjsuaToneGen);
			
			// The flag is set only if every step above succeeded.
			ringbackPlaying = true;
		} catch (Exception e) {
			Log.e("BWSip", "Error starting the ringback tone", e);
		}
	}
	
	/**
	 * Stops the ringback tone. It starts playing when calling startRingback.
	 */
	public void stopRingback() {
		BWPhone phone = BWPhone.getInstance();
		if (pjsuaToneGen != null) {
			try {
				pjsuaToneGen.stop();
				
				AudDevManager mgr = phone.endpoint.audDevManager();
				pjsuaToneGen.stopTransmit(mgr.getPlaybackDevMedia());
				mgr.getCaptureDevMedia().stopTransmit(pjsuaToneGen);
				
				// The flag is cleared only when stopping and disconnecting all succeed.
				ringbackPlaying = false;
			} catch (Exception e) {
				Log.e("BWSip", "Error stopping the ringback tone", e);
			}
		}
	}
	
	/**
	 * Returns true or false depending on whether the ringback tone is playing or not.
	 * @return True if the ringback tone is playing, false otherwise.
	 */
	public boolean isRingbackPlaying() {
		return ringbackPlaying;
	}
	
	// DTMF methods when the user wants to play a digit until he stops manually
	
	/**
	 * Plays a digit until you call stopDigit. See playDigit alternative method for short tones.
	 * @param digit - the actual digit to play (0-9, *, #)
	 */
	public void startDigit(String digit) {
		// A volume of 1 is full volume.
		startDigit(digit, 1);
	}
	
	/**
	 * Plays a digit until you call stopDigit. See playDigit alternative method for short tones.
	 * @param digit - the actual digit to play (0-9, *, #)
	 * @param volume - the volume in which to play the digit
	 */
	public void startDigit(String digit, float volume) {
		// Allow a volume between 0 and 1 only
		if (volume < 0)
			volume = 0;
		else if (volume > 1)
			volume = 1;
		
		// A digit still sounding is stopped and its generator released first.
		stopDigit();
		// The volume, clamped to 0..1, is scaled to the 0..100 range of the Android generator. For
		// example, 0.5 becomes 50.
		androidToneGen = new android.media.ToneGenerator(
			android.media.AudioManager.STREAM_VOICE_CALL, (int)(volume * 100));
		// Integer.MAX_VALUE as the duration keeps the tone going until stopDigit.
		androidToneGen.startTone(getToneCode(digit), Integer.MAX_VALUE);
	}
	
	/**
	 * Stops a digit that has been started using startDigit.
	 */
	public void stopDigit() {
		if (androidToneGen != null) {
			androidToneGen.stopTone();
			// release frees the generator, and setting the field to null makes a second stopDigit
			// call do nothing.
			androidToneGen.release();
			androidToneGen = null;
		}
	}
	
	// DTMF methods when the user does not need to control the "on" state of the digit
	
	/**
	 * Plays a digit once for a short time.
	 * @param digit - the actual digit to play (0-9, *, #)
	 */
	public void playDigit(String digit) {
		// The default is 200 ms at full volume.
		playDigit(digit, 200, 1);
	}
	
	/**
	 * Plays a digit once for a short time.
	 * @param digit - the actual digit to play (0-9, *, #)
	 * @param volume - the volume in which to play the digit
	 */
	public void playDigit(String digit, float volume) {
		playDigit(digit, 200, volume);
	}
	
	/**
	 * Plays a digit once for a given duration.
	 * @param digit - the actual digit to play (0-9, *, #)
	 * @param duration - duration in milliseconds
	 */
	public void playDigit(String digit, int duration) {
		playDigit(digit, duration, 1);
	}
	
	/**
	 * Plays a digit once for a given duration.
	 * @param digit - the actual digit to play (0-9, *, #)
	 * @param duration - duration in milliseconds
	 * @param volume - the volume in which to play the digit
	 */
	public void playDigit(String digit, int duration, float volume) {
		// Allow a volume between 0 and 1 only
		if (volume < 0)
			volume = 0;
		else if (volume > 1)
			volume = 1;
		
		// Create the tone, start it and control the delay
		final android.media.ToneGenerator tone = new android.media.ToneGenerator(
			android.media.AudioManager.STREAM_VOICE_CALL, (int)(volume * 100));
		tone.startTone(getToneCode(digit), duration);
		// new Handler() binds to the calling thread's looper, so this must be called on a thread
		// that has one. The generator is released once the tone's duration has passed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tone.release();
 			}
		}, duration);
	}
	
	private int getToneCode(String digit) {
		// Any string not listed, including letters, plays the DTMF A tone. A null digit throws.
		int tone = android.media.ToneGenerator.TONE_DTMF_A;
		if (digit.equals("0"))
			tone = android.media.ToneGenerator.TONE_DTMF_0;
		else if (digit.equals("1"))
			tone = android.media.ToneGenerator.TONE_DTMF_1;
		else if (digit.equals("2"))
			tone = android.media.ToneGenerator.TONE_DTMF_2;
		else if (digit.equals("3"))
			tone = android.media.ToneGenerator.TONE_DTMF_3;
		else if (digit.equals("4"))
			tone = android.media.ToneGenerator.TONE_DTMF_4;
		else if (digit.equals("5"))
			tone = android.media.ToneGenerator.TONE_DTMF_5;
		else if (digit.equals("6"))
			tone = android.media.ToneGenerator.TONE_DTMF_6;
		else if (digit.equals("7"))
			tone = android.media.ToneGenerator.TONE_DTMF_7;
		else if (digit.equals("8"))
			tone = android.media.ToneGenerator.TONE_DTMF_8;
		else if (digit.equals("9"))
			tone = android.media.ToneGenerator.TONE_DTMF_9;
		else if (digit.equals("#"))
			tone = android.media.ToneGenerator.TONE_DTMF_P;
		else if (digit.equals("*"))
			tone = android.media.ToneGenerator.TONE_DTMF_S;
		return tone;
	}
}
