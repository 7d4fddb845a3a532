/*
 * Holds one fixed-length block of 16-bit samples, with a recorded flag and a volume field.
 */
package com.qualavik.mylittlepet.voice;

public class AudioFrame {
    public boolean recorded;

    public short[] samples;
    public short volumeValue;

    public AudioFrame( int length ) {
        samples = new short[length];
    }

    public void calcVolumeValue() {

    }
}
