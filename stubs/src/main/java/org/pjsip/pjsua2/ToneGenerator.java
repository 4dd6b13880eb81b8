// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// tone generator port. There is no audio, so nothing is heard.
package org.pjsip.pjsua2;

public class ToneGenerator extends AudioMedia {

    public void createToneGenerator() throws Exception {
        Endpoint.running();
    }

    public void play(ToneDescVector tones, boolean loop) throws Exception {
    }

    public void stop() throws Exception {
    }
}
