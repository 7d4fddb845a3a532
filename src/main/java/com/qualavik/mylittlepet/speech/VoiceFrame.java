package com.qualavik.mylittlepet.speech;

public class VoiceFrame {
    public boolean recorded;

    public short[] samples;
    public short volumeValue;

    /**
     * Allocates a zero-filled sample buffer; recorded stays false until the samples are filled.
     */
    public VoiceFrame( int length ) {
        samples = new short[length];
    }

    public void calcVolumeValue() {

    }
}
