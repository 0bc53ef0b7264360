// Stand-in for the sherpa-onnx offline TTS engine, which no registry here serves: the Matcha model paths.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsMatchaModelConfig {
    String acousticModel = "", vocoder = "", tokens = "", lexicon = "";

    public void setAcousticModel(String value) { acousticModel = value; }
    public void setVocoder(String value) { vocoder = value; }
    public void setTokens(String value) { tokens = value; }
    public void setLexicon(String value) { lexicon = value; }
}
