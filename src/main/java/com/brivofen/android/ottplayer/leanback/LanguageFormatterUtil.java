/*
 * Turns an ISO 639 language code into that language's name in its own language, with the first
 * letter in upper case. Bibliographic three-letter codes go through a fixed table and become
 * terminology codes before a Locale is built. Any code not in the table goes to Locale unchanged.
 */
package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class LanguageFormatterUtil {
    /**
     * Maps 20 bibliographic codes to their terminology forms; keys are lowercase.
     */
    private static HashMap<String, String> ISO639_2B_TO_ISO639_2T = new HashMap<>();

    static {
        ISO639_2B_TO_ISO639_2T.put("alb", "sqi");
        ISO639_2B_TO_ISO639_2T.put("arm", "hye");
        ISO639_2B_TO_ISO639_2T.put("baq", "eus");
        ISO639_2B_TO_ISO639_2T.put("tib", "bod");
        ISO639_2B_TO_ISO639_2T.put("bur", "mya");
        ISO639_2B_TO_ISO639_2T.put("cze", "ces");
        ISO639_2B_TO_ISO639_2T.put("chi", "zho");
        ISO639_2B_TO_ISO639_2T.put("wel", "cym");
        ISO639_2B_TO_ISO639_2T.put("ger", "deu");
        ISO639_2B_TO_ISO639_2T.put("dut", "nld");
        ISO639_2B_TO_ISO639_2T.put("gre", "ell");
        ISO639_2B_TO_ISO639_2T.put("per", "fas");
        ISO639_2B_TO_ISO639_2T.put("fre", "fra");
        ISO639_2B_TO_ISO639_2T.put("geo", "kat");
        ISO639_2B_TO_ISO639_2T.put("ice", "isl");
        ISO639_2B_TO_ISO639_2T.put("mac", "mkd");
        ISO639_2B_TO_ISO639_2T.put("mao", "mri");
        ISO639_2B_TO_ISO639_2T.put("may", "msa");
        ISO639_2B_TO_ISO639_2T.put("rum", "ron");
        ISO639_2B_TO_ISO639_2T.put("slo", "slk");
    }

    public static String toIso639Part2T(String tc) {
        // The key is lowercased, so "GER" also maps to "deu"; codes not in the table come back in
        // their original case.
        String replacement = ISO639_2B_TO_ISO639_2T.get(tc.toLowerCase());
        return replacement != null ? replacement : tc;
    }

    public static String formatLanguage(String lang) {
        Locale newLoc = new Locale(toIso639Part2T(lang));

        // The language is named in its own locale, so "ger" becomes "deu" and then "Deutsch".
        String language = newLoc.getDisplayLanguage(newLoc);

        // Returns null when Locale gives no display name.
        if (TextUtils.isEmpty(language))
            return null;
        // Upper-cases only the first character, so "français" becomes "Français".
        return (Character.toUpperCase(language.charAt(0)) + language.substring(1));
    }
}
