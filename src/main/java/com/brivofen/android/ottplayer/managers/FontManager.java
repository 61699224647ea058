/*
 * Resolves one of four font choices to a Montserrat regular or bold typeface loaded from app
 * resources, through one shared instance. Text views ask it for a type and get back a face.
 */
package com.brivofen.android.ottplayer.managers;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.brivofen.android.ottplayer.R;

public class FontManager {
    public enum FontType {
        REGULAR,
        BOLD,
        MONTSERRAT_REGULAR,
        MONTSERRAT_BOLD
    }

    /**
     * Created on the first getInstance call and reused afterwards; it holds no other state, so
     * every call on it behaves the same.
     */
    private static FontManager instance;

    public static FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * Each call loads the face through ResourcesCompat with the given context; nothing is cached
     * here.
     */
    public Typeface getFont(Context context, FontType fontType) {
        // BOLD and MONTSERRAT_BOLD yield the bold face. MONTSERRAT_REGULAR has no case and falls to
        // the default.
        switch (fontType) {
            case BOLD:
                return ResourcesCompat.getFont(context, R.font.montserrat_bold);
            case MONTSERRAT_BOLD:
                return ResourcesCompat.getFont(context, R.font.montserrat_bold);
            case REGULAR:
            default:
                return ResourcesCompat.getFont(context, R.font.montserrat_regular);
        }
    }
}
