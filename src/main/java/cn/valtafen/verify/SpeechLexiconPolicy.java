/*
 * Decides whether every English word in a text appears in a word list read from a UTF-8 stream.
 * load keeps the first space-separated token of each line, lowercased, when it is letters with
 * optional inner apostrophes, and throws if none are kept. supports checks every such word found
 * in the normalized text.
 */
package cn.valtafen.verify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeechLexiconPolicy {
    private static final Pattern WORD =
            Pattern.compile("[a-z]+(?:'[a-z]+)*");

    private final Set<String> words = new HashSet<>();

    static SpeechLexiconPolicy load(InputStream input) throws IOException {
        SpeechLexiconPolicy lexicon = new SpeechLexiconPolicy();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int space = line.indexOf(' ');
            // Lines without a space, or starting with one, are skipped.
            if (space < 1) continue;
            String word = line.substring(0, space).toLowerCase(Locale.US);
            if (WORD.matcher(word).matches()) lexicon.words.add(word);
        }
        if (lexicon.words.isEmpty()) {
            throw new IOException("Empty English pronunciation dictionary");
        }
        return lexicon;
    }

    static String normalize(String text) {
        return text.replace('\u2019', '\'').toLowerCase(Locale.US);
    }

    boolean supports(String text) {
        Matcher matcher = WORD.matcher(normalize(text));
        // Text with no Latin letters has no matches and is supported; "Don’t stop" is checked as
        // "don't" and "stop".
        while (matcher.find()) {
            if (!words.contains(matcher.group())) return false;
        }
        return true;
    }
}
