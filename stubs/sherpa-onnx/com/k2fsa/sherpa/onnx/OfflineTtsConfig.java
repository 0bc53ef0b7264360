// Stand-in for the sherpa-onnx offline TTS engine, which no registry here serves: the engine settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    String ruleFsts = "";
    int maxNumSentences = 1;

    public void setModel(OfflineTtsModelConfig value) { model = value; }
    public void setRuleFsts(String value) { ruleFsts = value; }
    public void setMaxNumSentences(int value) { maxNumSentences = value; }
}
