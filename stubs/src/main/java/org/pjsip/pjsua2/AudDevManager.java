// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// the sound device manager. There is no sound device: its ports carry no audio.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia playback = new AudioMedia();
    private final AudioMedia capture = new AudioMedia();

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }
}
