// Stand-in for the sherpa-onnx offline TTS engine, which no registry here serves: one synthesised clip.
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() { return samples; }
    public int getSampleRate() { return sampleRate; }
}
