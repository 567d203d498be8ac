package com.ixlevia.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the SMS one-time code out of a message body: first a {@code #} followed by exactly
 * 5 digits; failing that, the first run of exactly 5 digits not adjacent to other digits.
 * Persian and Arabic-Indic digits are normalized to ASCII first.
 */
final class OtpParser {
    /**
     * The lookahead stops "#123456" from yielding "12345". Digits before the # are not checked.
     */
    private static final Pattern HASH = Pattern.compile("#(\\d{5})(?!\\d)");
    /**
     * Both lookarounds reject a run of six or more digits outright, rather than taking five digits
     * from it.
     */
    private static final Pattern LONE = Pattern.compile("(?<!\\d)(\\d{5})(?!\\d)");

    private OtpParser() {}

    /** The code in a message body, or null when none is found. */
    static String code(String body) {
        if (body == null) return null;
        StringBuilder normalized = new StringBuilder(body.length());
        for (int index = 0; index < body.length(); index++) {
            char ch = body.charAt(index);
            // Java's \d matches only ASCII digits here. Both digit ranges map by offset onto '0'
            // to '9', one char for one char, so the length is unchanged.
            if (ch >= '\u06f0' && ch <= '\u06f9') ch = (char) (ch - '\u06f0' + '0');
            else if (ch >= '\u0660' && ch <= '\u0669') ch = (char) (ch - '\u0660' + '0');
            normalized.append(ch);
        }
        String text = normalized.toString();
        Matcher hash = HASH.matcher(text);
        // The # form wins even when a lone five-digit run appears earlier in the text.
        if (hash.find()) return hash.group(1);
        Matcher lone = LONE.matcher(text);
        return lone.find() ? lone.group(1) : null;
    }
}
