// Stand-in for the sherpa-onnx offline TTS engine, which no registry here serves: the model settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsMatchaModelConfig matcha = new OfflineTtsMatchaModelConfig();
    int numThreads = 1;
    boolean debug;
    String provider = "cpu";

    public void setMatcha(OfflineTtsMatchaModelConfig value) { matcha = value; }
    public void setNumThreads(int value) { numThreads = value; }
    public void setDebug(boolean value) { debug = value; }
    public void setProvider(String value) { provider = value; }
}
