package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Turns a three-letter ISO 639-2 language code into the language's name in that language itself.
 */
public class LanguageFormatterUtil {
    /**
     * Maps bibliographic (B) codes to terminology (T) codes. Codes with a single form are absent.
     */
    private static HashMap ISO639_2B_TO_ISO639_2T = new HashMap();

    static {
        ISO639_2B_TO_ISO639_2T.put(new String("alb"), new String("sqi"));
        ISO639_2B_TO_ISO639_2T.put(new String("arm"), new String("hye"));
        ISO639_2B_TO_ISO639_2T.put(new String("baq"), new String("eus"));
        ISO639_2B_TO_ISO639_2T.put(new String("tib"), new String("bod"));
        ISO639_2B_TO_ISO639_2T.put(new String("bur"), new String("mya"));
        ISO639_2B_TO_ISO639_2T.put(new String("cze"), new String("ces"));
        ISO639_2B_TO_ISO639_2T.put(new String("chi"), new String("zho"));
        ISO639_2B_TO_ISO639_2T.put(new String("wel"), new String("cym"));
        ISO639_2B_TO_ISO639_2T.put(new String("ger"), new String("deu"));
        ISO639_2B_TO_ISO639_2T.put(new String("dut"), new String("nld"));
        ISO639_2B_TO_ISO639_2T.put(new String("gre"), new String("ell"));
        ISO639_2B_TO_ISO639_2T.put(new String("per"), new String("fas"));
        ISO639_2B_TO_ISO639_2T.put(new String("fre"), new String("fra"));
        ISO639_2B_TO_ISO639_2T.put(new String("geo"), new String("kat"));
        ISO639_2B_TO_ISO639_2T.put(new String("ice"), new String("isl"));
        ISO639_2B_TO_ISO639_2T.put(new String("mac"), new String("mkd"));
        ISO639_2B_TO_ISO639_2T.put(new String("mao"), new String("mri"));
        ISO639_2B_TO_ISO639_2T.put(new String("may"), new String("msa"));
        ISO639_2B_TO_ISO639_2T.put(new String("rum"), new String("ron"));
        ISO639_2B_TO_ISO639_2T.put(new String("slo"), new String("slk"));
    }

    /**
     * The lookup ignores case, but an unmapped code comes back unchanged in its original case.
     * Example: "GER" gives "deu" and "bul" stays "bul". tc must not be null.
     */
    public static String toIso639Part2T(String tc) {
        String replacement = (String) ISO639_2B_TO_ISO639_2T.get(tc.toLowerCase());
        return replacement != null ? replacement : tc;
    }

    public static String formatLanguage(String lang) {
        Locale newLoc = new Locale(toIso639Part2T(lang));

        // The name is given in the language itself, not in the device locale.
        String language = newLoc.getDisplayLanguage(newLoc);

        // An empty code gives an empty name, and callers get null for it.
        if (TextUtils.isEmpty(language))
            return null;
        // Only the first character is upper-cased, e.g. "français" becomes "Français".
        return (Character.toUpperCase(language.charAt(0)) + language.substring(1));
    }
}
