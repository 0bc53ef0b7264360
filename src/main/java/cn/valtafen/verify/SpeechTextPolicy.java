/*
 * Cuts text into trimmed, non-empty pieces of at most 140 characters. Each piece ends after the
 * last break character in its window when that break lies more than 30 characters in, and
 * otherwise at the hard limit.
 */
package cn.valtafen.verify;

import java.util.ArrayList;
import java.util.List;

/** Splits long speech text into segments, preferring sentence breaks. */
final class SpeechTextPolicy {
    private static final int MAXIMUM = 140;
    private static final String BREAKS = "。！？!?；;\n .";

    static List<String> segments(String source) {
        List<String> result = new ArrayList<>();
        int start = 0;
        while (start < source.length()) {
            int end = Math.min(source.length(), start + MAXIMUM);
            if (end < source.length()) {
                int boundary = -1;
                // For example, with "。" at index 99 and no later break before 140, the first piece
                // is characters 0 to 99; a space also counts, so English text usually splits
                // between words.
                for (int index = start + 1; index < end; index++) {
                    if (BREAKS.indexOf(source.charAt(index)) >= 0) boundary = index + 1;
                }
                if (boundary > start + 30) end = boundary;
                // A hard cut that would split a surrogate pair moves back by one, so the whole
                // pair goes to the next piece.
                if (end < source.length()
                        && Character.isHighSurrogate(source.charAt(end - 1))
                        && Character.isLowSurrogate(source.charAt(end))) {
                    end--;
                }
            }
            String segment = source.substring(start, end).trim();
            if (!segment.isEmpty()) result.add(segment);
            start = end;
        }
        return result;
    }
}
