package com.github.melrevia.common.util;

import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

public final class XssUtils {

    /**
     * Pretty printing is off, so the cleaner adds no line breaks or indentation to the text.
     */
    private static final Document.OutputSettings OUTPUT_SETTINGS = new Document.OutputSettings().prettyPrint(false);

    private XssUtils() {

    }

    /**
     * Removes markup and script from a plaintext; text without markup comes back unchanged
     *
     * @param plaintext the text to clean, may be null
     * @return the text without markup, null for null
     */
    public static String strip(String plaintext) {
        if (Objects.isNull(plaintext)) {
            return null;
        }
        String text;
        String clean = plaintext;
        // Repeats until a round changes nothing. For example, '&lt;b&gt;Tom' becomes '<b>Tom' in
        // the first round and 'Tom' in the second.
        do {
            text = clean;
            // the cleaner escapes '&', '<' and '>' of the text, which is kept as plaintext; markup
            // that was hidden behind entities is then cleaned in the next round
            clean = Parser.unescapeEntities(Jsoup.clean(text, "", Safelist.none(), OUTPUT_SETTINGS), false);
        } while (!clean.equals(text));
        return clean;
    }
}
