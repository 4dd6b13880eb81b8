// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// an audio port of the conference bridge. There is no audio: connecting ports and changing
// levels have no effect.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
    }

    public void adjustRxLevel(float level) throws Exception {
    }

    public void adjustTxLevel(float level) throws Exception {
    }
}
