package com.mibetia.dict.util;

import java.util.Locale;

/**
 * Cleans up a word before it is looked up or spoken.
 */
public class WordNormalizer {
    /**
     * Matches (...) and [...] without nesting. For example, "go (went)" becomes "go  ".
     */
    private static final String BRACKETED = "\\([^)]*\\)|\\[[^\\]]*\\]";

    /** Lower-cased and trimmed. */
    public static String normalize(String word) {
        // Locale.ROOT keeps case mapping independent of the device language, such as its Turkish
        // dotted i.
        return word.trim().toLowerCase(Locale.ROOT);
    }

    /** Without bracketed parts and punctuation, spaces collapsed, lower-cased and trimmed. */
    public static String normalizeForSearch(String word) {
        // Letters, marks, digits, apostrophes, hyphens and spaces are kept. For example, "Run
        // (v.), to!" gives "run to".
        return normalize(word.replaceAll(BRACKETED, " ").replaceAll("[^\\p{L}\\p{M}\\p{N}'\\- ]", " ").replaceAll("\\s+", " "));
    }

    /** Without bracketed parts and stress marks, trimmed. */
    public static String normalizeForSpeech(String word) {
        // Only the combining acute and grave accents go. Case and inner spacing are kept.
        return word.replaceAll(BRACKETED, " ").replaceAll("[\u0301\u0300]", "").trim();
    }
}
