// Stand-in for the sherpa-onnx offline TTS engine, which no registry here serves and whose native
// model can't run in this JVM. It checks that the configured model files exist, reads the lexicon,
// and "speaks" each syllable of the text as a short tone: its pitch follows the syllable's
// pronunciation in the lexicon (or the character itself), its length the requested speed.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OfflineTts {
    private static final int SAMPLE_RATE = 16000;
    private final Map<String, String> lexicon = new HashMap<>();

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {
        OfflineTtsMatchaModelConfig matcha = config.model.matcha;
        String files = String.join(",", matcha.acousticModel, matcha.vocoder, matcha.tokens, matcha.lexicon, config.ruleFsts);
        for (String path : files.split(",")) {
            if (!new File(path).isFile()) throw new IllegalArgumentException("Missing model file " + path);
        }
        try {
            for (String line : Files.readAllLines(new File(matcha.lexicon).toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2) lexicon.put(parts[0].toLowerCase(Locale.ROOT), parts[1]);
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("Unreadable lexicon", error);
        }
    }

    public int sampleRate() { return SAMPLE_RATE; }
    public int numSpeakers() { return 1; }
    public void release() { lexicon.clear(); }

    public GeneratedAudio generate(String text, int speaker, float speed) {
        String[] words = text.trim().toLowerCase(Locale.ROOT)
                .split("(?<=\\p{IsHan})|(?=\\p{IsHan})|[^\\p{L}\\p{N}']+");
        int syllable = (int) (SAMPLE_RATE * 0.18f / Math.max(0.25f, speed));
        float[] samples = new float[Math.max(1, words.length) * syllable];
        int offset = 0;
        for (String word : words) {
            if (word.isEmpty()) continue;
            String sound = lexicon.getOrDefault(word, word);
            double frequency = 140 + Math.floorMod(sound.hashCode(), 160);
            for (int index = 0; index < syllable; index++) {
                double envelope = Math.sin(Math.PI * index / syllable);
                samples[offset + index] = (float) (0.4 * envelope
                        * Math.sin(2 * Math.PI * frequency * index / SAMPLE_RATE));
            }
            offset += syllable;
        }
        float[] spoken = new float[offset];
        System.arraycopy(samples, 0, spoken, 0, offset);
        return new GeneratedAudio(spoken, SAMPLE_RATE);
    }
}
